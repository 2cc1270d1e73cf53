// Probe functions of DpDataIT: import/export and business objects through the script API
var DB = App.getDBManager();
var F = Packages.org.ixvefen.DebetApp.business.DpObjectFactory.newInstance(App);

// a new base gets its tables from the structure after the login: its version row comes last
function baseReady() {
	var snap = App.getSnap("SELECT COUNT(*) FROM ^dbversion", false);
	return snap != null && Number(snap.item(0)) > 0 ? "1" : "0";
}

function strs(a) {
	var r = java.lang.reflect.Array.newInstance(java.lang.String, a.length);
	for (var i = 0; i < a.length; i++)
		r[i] = a[i];
	return r;
}

function val(v) {
	if (v == null) return "null";
	if (v instanceof java.util.Date) return String(v.getTime());
	if (v instanceof java.lang.Number) return String(Number(v.doubleValue()));
	return String(v);
}

// rows of a query, fields joined by |, rows by ;
function rows(sql) {
	var t = App.OpenTable("s", sql), res = [];
	for (; !t.isEOF(); t.MoveNext()) {
		var r = [];
		for (var i = 1; i <= t.getFieldsInfo().length; i++)
			r.push(val(t.getValue(i)));
		res.push(r.join("|"));
	}
	t.close();
	return res.join(";");
}

var TEXT = "O'Brien \"Шило\" <&> ґєї";
var TIME = new java.util.Date(java.sql.Timestamp.valueOf("2024-05-06 07:08:09").getTime());

function mdbRoundTrip(file) {
	DB.CreateTable("^x_mdb", "EVENT", "");
	App.ExecuteSQL("INSERT INTO ^x_mdb (FWID, FBDATE, FFULLDAY, FSUBJECT, FEXDATES, FNOP) VALUES (1, "
			+ DB.sqlTo(TIME, true) + ", 1, " + DB.sqlTo(TEXT) + ", " + DB.sqlTo("Мемо") + ", 7)");
	App.ExecuteSQL("INSERT INTO ^x_mdb (FWID, FBDATE, FFULLDAY, FSUBJECT, FEXDATES, FNOP) VALUES (2, "
			+ DB.sqlTo(TIME, true) + ", 0, 'Мило', '', 8)");
	App.getUtils().getMDBExporter().exportToXML("dpbase", file, strs(["x_mdb"]), true);
	App.getUtils().getMDBImporter().runImport("imp", file, strs(["x_mdb"]), true);
	return rows("SELECT FWID, FBDATE, FFULLDAY, FSUBJECT, FEXDATES, FNOP FROM imp.x_mdb ORDER BY FWID");
}

function jdbcImport() {
	var url = "jdbc:derby:memory:src";
	var c = java.sql.DriverManager.getConnection(url + ";create=true");
	var st = c.createStatement();
	st.execute("CREATE TABLE APP.SRC (ID INT, NAME VARCHAR(40), AMOUNT DOUBLE, DT TIMESTAMP)");
	var ps = c.prepareStatement("INSERT INTO APP.SRC VALUES (?, ?, ?, ?)");
	for (var i = 1; i <= 2; i++) {
		ps.setInt(1, i);
		ps.setString(2, i == 1 ? TEXT : "Мило");
		ps.setDouble(3, i * 1.5);
		ps.setTimestamp(4, new java.sql.Timestamp(TIME.getTime()));
		ps.execute();
	}
	c.close();
	App.getUtils().getJDBCImporter().runImport("imp", url, strs(["APP.SRC"]), true);
	return rows("SELECT ID, NAME, AMOUNT, DT FROM imp.src ORDER BY ID");
}

// document INV with two rows and a label, stored to the database through the mappers
function storeDoc() {
	var doc = App.createObject("INV"), id = App.GetUID();
	doc.setObjectID(id);
	doc.setVar("HOP", 1);
	doc.setVar("HNUM", TEXT);
	doc.setVar("HDAT", TIME);
	doc.setVar("HSUM", 12.5);
	App.obj2DB(id, doc, doc.getDefaultMapper(), null);
	var names = ["Шило", "Мило"];
	for (var i = 0; i < 2; i++) {
		var row = F.createObject("ROW", doc), rid = App.GetUID();
		row.setObjectID(rid);
		row.setVar("RID_DOC", id);
		row.setVar("RNAME", names[i]);
		row.setVar("RQTY", i + 1);
		row.setVar("RSUM", 2.5 * (i + 1));
		App.obj2DB(rid, row, row.getDefaultMapper(), null);
	}
	doc.addLabel("urgent", 1);
	doc.saveLabelsToDB();
	return id;
}

function describe(doc) {
	var d = [doc.getClass().getSimpleName(), doc.getObjectID()];
	var vars = ["HDOC", "HOP", "HNUM", "HDAT", "HSUM"];
	for (var i = 0; i < vars.length; i++)
		d.push(vars[i] + "=" + val(doc.getVar(vars[i])));
	var r = [], ch = doc.getChilds("ROW");
	for (var i = 0; i < ch.length; i++)
		r.push(val(ch[i].getVar("RNAME")) + ":" + val(ch[i].getVar("RQTY")) + ":" + val(ch[i].getVar("RSUM")));
	d.push("rows=" + r.sort().join(","));
	var l = doc.getAllLabels();
	for (var i = 0; i < l.length; i++)
		d.push("label=" + l[i].getTypeName() + ":" + l[i].getValue());
	return d.join("|");
}

function count(sql) {
	return Number(App.getSnap(sql).item(0));
}

// stored to the DB, loaded back by id, stored to XML, loaded from XML, deleted
function docCycle() {
	var id = storeDoc(), res = [];
	var doc = App.createObject("INV");
	res.push(doc.loadFromDB(id));
	res.push(describe(doc));
	res.push(doc.storeToXML());
	var x = App.createObject("INV");
	res.push(x.loadFromXML(id));
	res.push(describe(x));
	res.push(x.del());
	res.push(count("SELECT COUNT(*) FROM ^docs WHERE fwid = " + id) + count("SELECT COUNT(*) FROM ^docrows WHERE fid_doc = " + id)
			+ count("SELECT COUNT(*) FROM ^xmldocs WHERE fwid = " + id));
	res.push(App.createObject("INV").loadFromDB(id));
	res.push(App.createObject("INV").loadFromXML(id));
	return res.join("\n");
}

function clWithChildren() {
	var id = App.GetUID();
	App.ExecuteSQL("INSERT INTO ^cl (FWID, FTXT) VALUES (" + id + ", " + DB.sqlTo(TEXT) + ")");
	var codes = [[0, 3], [7, 10], [8, 20]];
	for (var i = 0; i < codes.length; i++)
		App.ExecuteSQL("INSERT INTO ^clrelclcl (FWID, FWID_CL, FCL, FCOD) VALUES (" + App.GetUID() + ", " + id + ", " + codes[i][0] + ", " + codes[i][1] + ")");
	var cl = App.createObject("CLS.CL1");
	var res = [cl.getClass().getSimpleName(), cl.loadFromDB(id), val(cl.getVar("HTXT")), val(cl.getVar("HCL")), val(cl.getVar("HCOD"))];
	var ch = cl.getChilds("CLNUM"), r = [];
	for (var i = 0; i < ch.length; i++)
		r.push(ch[i].getObjectID() + ":" + val(ch[i].getVar("HCL")) + ":" + val(ch[i].getVar("HCOD")));
	res.push(r.sort().join(","));
	return res.join("|");
}

// two classifiers stored through their mapper: each gets its own row of ^clrelclcl
function clStored() {
	var res = [];
	for (var i = 1; i <= 2; i++) {
		var cl = App.createObject("CLS.CL1"), id = App.GetUID();
		cl.setObjectID(id);
		cl.setVar("HTXT", "cl" + i);
		cl.setVar("HCL", 7);
		cl.setVar("HCOD", 40 + i);
		App.obj2DB(id, cl, cl.getDefaultMapper(), null);
		res.push(rows("SELECT c.FTXT, r.FCL, r.FCOD FROM ^cl c, ^clrelclcl r WHERE r.FWID_CL = c.FWID AND c.FWID = " + id));
	}
	return res.join(",");
}

function lockInfo(li) {
	return li.getLockState() + ":" + li.getUserName() + ":" + li.getUserHost() + ":" + li.getLockID();
}

function lockCycle() {
	var id = App.GetUID(), res = [];
	var li = App.lockObject("INV", null, id, "admin", "host1");
	res.push(lockInfo(li));
	res.push(count("SELECT FWID FROM ^objlock WHERE fobjid = " + id));
	res.push(lockInfo(App.getLockState("inv", null, id)));
	App.freeObject("INV", null, id);
	res.push(lockInfo(App.getLockState("INV", null, id)));
	return res.join("\n");
}

// archive and sync marks as the document's save writes them, read back through the selector
function syncInfo() {
	var id = storeDoc(), now = new java.util.Date();
	App.ExecuteSQL("INSERT INTO ^archive (FID_DOC, FDOC, FMDATE, FNOP, FMUSER, FMACTION, FVER) VALUES ("
			+ id + ", 'INV', " + DB.sqlTo(new java.util.Date(now.getTime() - 60000), true) + ", 1, 'admin', 'A', 1)");
	App.ExecuteSQL("INSERT INTO ^archive (FID_DOC, FDOC, FMDATE, FNOP, FMUSER, FMACTION, FVER) VALUES ("
			+ id + ", 'INV', " + DB.sqlTo(now, true) + ", 1, 'admin', 'E', 2)");
	App.ExecuteSQL("INSERT INTO ^objsync (FOBJID, FVER) VALUES (" + id + ", 1)");
	var a = App.getObjectSelector("INV").getObjectArchiveInfo(id);
	var res = [id, a.nObjID + ":" + a.sClassID + ":" + a.nFolder + ":" + a.sUser + ":" + a.sArchiveAction + ":" + a.bInSynchroList
			+ ":" + a.version + ":" + a.sync_version + ":" + (a.dArchDate != null)];
	var params = new java.util.HashMap(), signs = new java.util.HashMap();
	params.put("HDOC", "INV");
	var si = App.getSynchroInfo("INV", null, new java.util.Date(now.getTime() - 86400000), new java.util.Date(now.getTime() + 86400000), params, signs);
	for (var i = 0; i < si.length; i++)
		if (si[i].nObjID == id)
			res.push(si[i].nObjID + ":" + si[i].sClassID + ":" + si[i].compareStatus + ":" + si[i].localArchiveInfo.sArchiveAction
					+ ":" + si[i].localArchiveInfo.version + ":" + (si[i].remoteArchiveInfo == null));
	return res.join("\n");
}
