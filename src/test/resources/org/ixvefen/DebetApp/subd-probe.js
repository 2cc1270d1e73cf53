// Probe functions of DpSubdIT (after data-probe.js and grid_probe.js): the new base's structure, the toolkit's functions

// the tables of dbstru.xml that the base lacks
function missingTables() {
	var tables = DB.getSTRUTables(), res = [];
	for (var i = 0; i < tables.length; i++)
		if (!App.isTable("^" + tables[i].table))
			res.push(tables[i].table);
	return res.join(",");
}

// a snapshot of a stored document through the toolkit: the year of its date plus a year, the days from its date
// to ten days later, the length of two characters from its number (MID, a function of the base on H2)
function toolkitSnap() {
	var id = storeDoc(), tk = DB.getSqlToolkit();
	var snap = App.getSnap("SELECT " + tk.sqlYear(tk.sqlDateAdd("FDAT", "1", "year")) + ", "
			+ tk.sqlDaysBWDates("FDAT", tk.sqlDateAdd("FDAT", "10", "day")) + ", " + tk.sqlLen(tk.sqlMid("FNUM", 1, 2))
			+ " FROM ^docs WHERE FWID = " + id);
	return Number(snap.item(0)) + "|" + Number(snap.item(1)) + "|" + Number(snap.item(2));
}

// two stored documents selected through the temporary table of getSqlSelected (the grid's selection over 1000 rows):
// counted, then updated through it
function selectedRows() {
	var ids = new java.util.Vector();
	ids.add(java.lang.Long.valueOf(storeDoc()));
	ids.add(java.lang.Long.valueOf(storeDoc()));
	var t = App.OpenTable("s", "SELECT FWID, FSUM FROM ^docs"), sel = t.getSqlSelected(ids, true);
	t.close();
	App.ExecuteSQL("UPDATE ^docs SET FSUM = 7 WHERE FWID " + sel);
	return count("SELECT COUNT(*) FROM ^docs WHERE FWID " + sel) + "|" + count("SELECT COUNT(*) FROM ^docs WHERE FSUM = 7");
}

// a stored date read through a snapshot, and the toolkit's LEFT, date from its parts and ROUND in a query
function snapValues() {
	var id = storeDoc(), tk = DB.getSqlToolkit(), fmt = new java.text.SimpleDateFormat("yyyy-MM-dd");
	var snap = App.getSnap("SELECT FDAT, " + tk.sqlLeft("FNUM", 3) + ", " + tk.toSqlDate("2025", "3", "7") + ", "
			+ tk.sqlRound("FSUM/3", 2) + " FROM ^docs WHERE FWID = " + id);
	return (snap.item(0) instanceof java.util.Date) + "|" + snap.item(1) + "|" + fmt.format(snap.item(2)) + "|" + Number(snap.item(3));
}
