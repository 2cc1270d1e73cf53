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
