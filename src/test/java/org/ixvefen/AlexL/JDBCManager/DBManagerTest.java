/*
 * Runs the data layer against an embedded Derby organisation: the class rule's temporary folder
 * becomes derby.system.home, open connects as admin and loads the structure from
 * sample/dbstru.xml, and every test then works through the one shared DBManager. Caret labels
 * resolve through the Org stub to schema dpbase, so ^cl becomes dpbase.cl. Errors the manager
 * shows are collected in shown, which tests clear and count to prove that a failure reached the
 * viewer exactly once.
 */
package org.ixvefen.AlexL.JDBCManager;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.ixvefen.dpdbf.DBFField;
import org.ixvefen.dpdbf.DBFWriter;
import org.ixvefen.utils.DpDBToMDB;
import org.ixvefen.utils.DpDbFromXML;
import org.ixvefen.utils.DpDbToXML;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/** The data layer on an embedded Derby organisation built from sample/dbstru.xml */
public class DBManagerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every test and by Org.getPath, which asks it for the user name that names the temp
	 * schema.
	 */
	static DBManager dbm;
	/**
	 * Each entry is the caption and message joined by " | ", or the message alone, as the viewer
	 * in open adds them.
	 */
	static List<String> shown = new ArrayList<String>();

	/** The organisation of the test: Derby under derby.system.home, every base label in schema dpbase */
	static class Org implements IDpOrgManager {
		/**
		 * Static and mutable so the error test can switch the database kind to MSSQL for one
		 * connection attempt and back.
		 */
		static String subd = "DERBY";
		public String getSUBD() { return subd; }
		public String getServer() { return "base/org1"; }
		/**
		 * The label temp, in any case, maps to the connected user's schema, which is why
		 * createTName gives names starting with admin.; every other label maps to dpbase.
		 */
		public String getPath(String name) { return "temp".equalsIgnoreCase(name) ? dbm.getUserName() : "dpbase"; }
		public int getPort() { return 0; }
		public String getComp() { return ""; }
		public String getConnectionParamsString() { return ""; }
	}

	@BeforeClass
	public static void open() throws Exception {
		// Set before the DBManager connects, so the Derby database is created under the temporary
		// folder, at base/org1 as getServer gives.
		System.setProperty("derby.system.home", tmp.getRoot().getPath());
		dbm = new DBManager();
		dbm.setOrgManager(new Org());
		dbm.setErrorViewer(new IErrorViewer() {
			public void showError(String caption, Exception e) { shown.add(caption + " | " + e.getMessage()); }
			public void showError(Exception e) { shown.add(e.getMessage()); }
		});
		assertTrue(dbm.setConnection("admin", "admin", "pwd"));
		dbm.initSTRU(new File("sample/dbstru.xml").getAbsolutePath(), tmp.newFolder("usrSTRU").getPath(), new String[0]);
	}

	@AfterClass
	public static void close() {
		dbm.close();
	}

	/**
	 * Returns the first column of the first row, or null when getSnap gives null, as it does for a
	 * query with no rows.
	 */
	static Object snap(String sql) {
		JDpSnap snap = dbm.getSnap(sql);
		return snap == null ? null : snap.item(0);
	}

	@Test
	public void newBaseGetsStructureTablesVersionAndDerbyFunctions() {
		assertTrue(new File(tmp.getRoot(), "base/org1").isDirectory());
		for (TableInfo ti : dbm.getSTRUTables())
			assertTrue(ti.table, dbm.isTable("^" + ti.table));
		assertEquals("dpbase.orgfilesys", dbm.getRealTableName("^orgfilesys"));
		assertEquals("12.0.0", dbm.getDBVersion());
		assertTrue(Arrays.asList(dbm.getIndexes("dpbase", "orgfilesys")).contains("ORGFILESYS_PATH"));
		assertArrayEquals(new String[] { "FPATH" }, dbm.getIndexFieldsEx("dpbase", "orgfilesys", "orgfilesys_path"));
		assertEquals("INTEGER", dbm.getTableFieldInfo("dpbase", "clcl", "fcod", "TYPE_NAME"));

		// Adding a month to 2024-01-31 lands on 2024-02-29, the last day of the leap February, not
		// on a day in March.
		String t = dbm.sqlTo(new Date(Timestamp.valueOf("2024-01-31 10:00:00").getTime()), true);
		assertEquals(Timestamp.valueOf("2024-02-29 10:00:00"), snap("VALUES" + dbm.getSqlToolkit().sqlDateAdd("TIMESTAMP(" + t + ")", "1", "month")));
		// The span is only 2 days and 2 hours, yet 3 is expected: the count goes by calendar date,
		// 27 February to 1 March across leap day.
		assertEquals(3, snap("VALUES" + dbm.getSqlToolkit().sqlDaysBWDates("TIMESTAMP('2024-02-27 23:00:00')", "TIMESTAMP('2024-03-01 01:00:00')")));
		assertEquals("abc", snap("VALUES" + dbm.getSqlToolkit().sqlLeft("'abcdef'", 3)));
	}

	@Test
	public void literalsRoundTripAndNamesInsideStringsStay() throws Exception {
		Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2023-05-06 07:08:09");
		// The apostrophe in O'Brien must be escaped by sqlTo, and the caret label inside the
		// literal must stay untouched.
		assertEquals("O'Brien ^cl", snap("VALUES " + dbm.sqlTo("O'Brien ^cl")));
		assertEquals(new Timestamp(d.getTime()), snap("VALUES TIMESTAMP(" + dbm.sqlTo(d, true) + ")"));
		// Without the time flag the literal keeps only the date, so 07:08:09 becomes midnight.
		assertEquals(Timestamp.valueOf("2023-05-06 00:00:00"), snap("VALUES TIMESTAMP(" + dbm.sqlTo(d) + ")"));
		assertEquals(1, snap("VALUES " + dbm.sqlTo(true)));
		assertEquals("SELECT * FROM dpbase.cl c WHERE c.ftxt = '^cl'", dbm.parseQuery("SELECT * FROM ^cl c WHERE c.ftxt = '^cl'"));
		assertNull(dbm.getSnap("SELECT * FROM ^cl WHERE 1 <> 1"));
	}

	@Test
	public void cursorsAddEditUpdateDeleteFindMoveAndSeek() {
		// The first argument picks the cursor kind: m gives a DpMTable here, s a DpSTable and x an
		// XML cursor further on.
		DpXTable m = dbm.OpenTable("m", "SELECT * FROM ^clcl ORDER BY fcod", "");
		assertTrue(m instanceof DpMTable && m.isEmpty());
		for (int i = 1; i <= 3; i++) {
			m.AddNew();
			m.setValue("FWID", dbm.getNUID(1));
			m.setValue("FCOD", i);
			m.setValue("FTXT", "cl" + i);
			m.Update();
		}
		shown.clear();
		m.AddNew();
		m.setValue("FWID", dbm.getNUID(1));
		// 300 characters and no FCOD: this update fails, its error reaches the viewer once, and
		// requery still finds only the three good rows.
		m.setValue("FTXT", "x".repeat(300));
		m.Update();
		assertEquals(1, shown.size());
		m.requery();
		assertEquals(3, m.getRowCount());
		assertTrue(m.FindFirst("fcod = 2"));
		assertEquals("cl2", m.getValue("FTXT"));
		m.Edit();
		m.setValue("FTXT", "second");
		m.Update();
		m.requery();
		assertTrue(m.MoveLast());
		assertEquals(3, m.getValue("FCOD"));
		// Removes FCOD 3, so the seek cursor below sees only 1 and 2, the second with the edited
		// text.
		m.Delete();
		m.close();

		// A non-empty index label turns the cursor into a DpSTable; COD gives the index field
		// FCOD.
		DpXTable s = dbm.OpenTable("s", "SELECT * FROM ^clcl ORDER BY fcod", "COD");
		assertTrue(s instanceof DpSTable);
		assertArrayEquals(new String[] { "FCOD" }, s.getIndexFields());
		// A Double key 1.0 must find the integer row 1, so seek compares by value rather than by
		// Java type.
		assertTrue(s.seek("=", 1.0));
		assertEquals("cl1", s.getValue("ftxt"));
		assertTrue(s.seek("=", 2));
		assertEquals("second", s.getValue("ftxt"));
		s.MoveFirst();
		List<Object> cods = new ArrayList<Object>();
		for (; !s.isEOF(); s.MoveNext())
			cods.add(s.getValue("FCOD"));
		assertEquals(Arrays.asList((Object) 1, 2), cods);
		s.close();

		// A bare table label instead of a SELECT opens the table itself; the timestamp must keep
		// its seconds and FFULLDAY must come back as a Boolean.
		DpXTable e = dbm.OpenTable("s", "event", "");
		Date start = new Date(Timestamp.valueOf("2024-03-04 15:16:17").getTime());
		e.AddNew();
		e.setValue("FWID", 1);
		e.setValue("FBDATE", start);
		e.setValue("FFULLDAY", Boolean.FALSE);
		e.Update();
		e.requery();
		assertEquals(start.getTime(), ((Date) e.getValue("FBDATE")).getTime());
		assertEquals(Boolean.FALSE, e.getValue("FFULLDAY"));
		e.close();
	}

	@Test
	public void linkedTablesTieClTieAndExtTie() {
		// The rows chain: listcl (FCL 7, FCOD 10) reaches cl 100 only through the clrelclcl row
		// with the same FCL and FCOD, whose FWID_CL is 100.
		dbm.ExecuteSQL("INSERT INTO ^cl (FWID, FTXT) VALUES (100, 'Item')");
		dbm.ExecuteSQL("INSERT INTO ^clrelclcl (FWID, FWID_CL, FCL, FCOD) VALUES (101, 100, 7, 10)");
		dbm.ExecuteSQL("INSERT INTO ^listcl (FWID, FCL, FCOD, FTXT) VALUES (102, 7, 10, 'row')");
		dbm.ExecuteSQL("INSERT INTO ^ext_fields (FKIND, FCLASS, FHOP, FNAME, FTEXT, FTYPE, FWIDTH, FPOS) VALUES ('H', 'docs.T', '', 'note', 'Note', 'C', 12, 1)");
		dbm.ExecuteSQL("INSERT INTO ^ext_fields (FKIND, FCLASS, FHOP, FNAME, FTEXT, FTYPE, FPOS) VALUES ('H', 'docs.T', '', 'sum', 'Sum', 'N', 2)");

		DpMTable rel = (DpMTable) dbm.OpenTable("m", "SELECT * FROM ^clrelclcl WHERE fcl = 7", "");
		// Joins cl under alias c by matching its ID to FWID_CL, so cl's columns read as c.NAME.
		rel.tie("cl", "c", "ID", "FWID_CL");
		assertEquals("Item", rel.getValue("c.FTXT"));
		rel.close();

		DpMTable list = (DpMTable) dbm.OpenTable("m", "SELECT * FROM ^listcl WHERE fcl = 7", "");
		list.clTie("x", "FCL, FCOD");
		assertEquals("Item", list.getValue("x.FTXT"));
		// Labels come back upper-cased, note as NOTE, with the width given in ext_fields.
		DpETable ext = list.ExtTie("H", "docs.T", null);
		assertEquals(2, ext.fieldCount());
		FieldInfoE fi = (FieldInfoE) ext.getFieldsInfo()[0];
		assertEquals("NOTE", fi.E_Label);
		assertEquals(12, fi.E_Width);
		// A # prefix addresses an extended field of the current row.
		assertTrue(list.setValue("#note", "hello"));
		assertTrue(list.setValue("#sum", 2.5));
		// A second tie of the same fields under alias e2, keyed by FWID, reads the values stored
		// through # once requeried.
		list.ExtTieEx("e2", "FWID", "H", "docs.T", "");
		list.requery();
		assertEquals("hello", list.getValue("#NOTE"));
		assertEquals(2.5, list.getValue("e2.SUM"));
		// Deleting the row by id removes its extended values too, so #NOTE reads null afterwards.
		list.Delete(102L);
		list.requery();
		assertNull(list.getValue("#NOTE"));
		list.close();
	}

	@Test
	public void uidCounters() throws Exception {
		// getNUID(n) reserves n ids: if the first is returned, the next call starts at first + 5.
		long first = dbm.getNUID(5);
		assertEquals(first + 5, dbm.getNUID(1));
		// Counter 7 does not exist yet, so null; the true flag creates it at 1, and the plain call
		// then gives 2.
		assertNull(dbm.GetNextUID(7));
		assertEquals(Integer.valueOf(1), dbm.GetNextUID(7, true));
		assertEquals(Integer.valueOf(2), dbm.GetNextUID(7));
	}

	@Test
	public void orgFileStoredInDBAndReadBack() throws Exception {
		byte[] first = "<list><item name=\"a\"/></list>".getBytes(StandardCharsets.UTF_8);
		byte[] xml = "<list><item name=\"a\"/><item name=\"b\"/></list>".getBytes(StandardCharsets.UTF_8);
		assertTrue(dbm.storeBinaryToDB("^orgfilesys", "FDATA", "FPATH", "lists/l.xml", new ByteArrayInputStream(first), first.length));
		// The second store under the same path replaces the first; the count below proves one file
		// row, not two.
		assertTrue(dbm.storeBinaryToDB("^orgfilesys", "FDATA", "FPATH", "lists/l.xml", new ByteArrayInputStream(xml), xml.length));
		assertEquals(1, snap("SELECT COUNT(*) FROM ^orgfilesys WHERE fpath = 'lists/l.xml' AND fisdir = 0"));

		// Both dborg:/ and dborg: name a file in the org file table; the cursor below makes one
		// row per /list/item element.
		Document doc = dbm.openXmlFile("dborg:/lists/l.xml");
		assertEquals(2, doc.getElementsByTagName("item").getLength());
		DpXTable x = dbm.OpenTable("x", "dborg:lists/l.xml", "/list/item");
		assertEquals(2, x.getRowCount());
		x.MoveLast();
		assertEquals("b", x.getValue("name"));

		DpXTable t = dbm.OpenTable("s", "SELECT fdata FROM ^orgfilesys WHERE fpath = 'lists/l.xml'", "");
		// A blob column comes back as an InputStream holding exactly the bytes stored last.
		InputStream is = (InputStream) t.getValue("fdata");
		assertArrayEquals(xml, is.readAllBytes());
		t.close();
	}

	@Test
	public void ddlTransactionsBatchAndXmlTable() throws Exception {
		// Builds a table from the ORGFILESYS pattern with only its path index, giving one index
		// and the pattern's four fields.
		dbm.CreateTable("^tmp_files", "ORGFILESYS", "path");
		assertTrue(dbm.isTable("tmp_files"));
		assertEquals(1, dbm.getIndexes("dpbase", "tmp_files").length);
		assertEquals(new java.util.HashSet<String>(Arrays.asList("FWID", "FPATH", "FISDIR", "FDATA")),
				new java.util.HashSet<String>(Arrays.asList(dbm.getTableFields("^tmp_files").split(","))));

		dbm.beginTransaction(2);
		dbm.ExecuteSQL("INSERT INTO ^tmp_files (FPATH) VALUES ('gone')");
		// The insert inside the transaction is rolled back, so the count after the batch is 2, not
		// 3.
		dbm.rollbackTransaction();
		IDpBatch batch = dbm.getBatch();
		batch.addBatch("INSERT INTO ^tmp_files (FPATH) VALUES ('a')");
		batch.addBatch("INSERT INTO ^tmp_files (FPATH) VALUES ('b')");
		assertTrue(batch.execute(true));
		batch.close();
		assertEquals(2, snap("SELECT COUNT(*) FROM ^tmp_files"));

		// Temporary names go to the user's schema, since Org.getPath maps temp to the user name.
		String copy = dbm.createTName();
		assertTrue(copy.startsWith("admin."));
		assertTrue(dbm.createTableAs(copy, "SELECT FPATH, FISDIR FROM ^tmp_files", "FPATH DESC"));
		DpXTable c = dbm.OpenTable("s", "SELECT * FROM " + copy, "");
		assertEquals("text(255)", c.getFieldInfo(1).getDpType());
		assertEquals("bit", c.getFieldInfo("FISDIR").getDpType());
		// The cursor's XML round-trips into a DpXMLTable with the same field order and row count.
		DpXMLTable xt = new DpXMLTable(dbm);
		xt.open(c.toXML(), true);
		assertEquals("FPATH", xt.getFieldInfo(1).getName());
		assertEquals(2, xt.getRowCount());
		File items = new File(tmp.getRoot(), "items.xml");
		java.nio.file.Files.writeString(items.toPath(), "<list>\n <item name=\"a\"/>\n</list>");
		assertEquals(1, dbm.OpenTable("x", items.getPath(), "").getRowCount());
		c.close();
		assertTrue(dbm.DropTable(copy));
		assertTrue(dbm.DropTable("^tmp_files"));
		assertFalse(dbm.isTable("^tmp_files"));
	}

	@Test
	public void xmlExportThenImportIntoAnotherSchema() throws Exception {
		dbm.CreateTable("^x_exp", "EVENT", "");
		Date day = Timestamp.valueOf("2024-05-06 00:00:00");
		// Apostrophe, double quotes, XML specials, a CDATA end marker and Ukrainian letters must
		// all survive the file.
		String text = "O'Brien \"Шило\" <&> ]]> ґєї";
		assertTrue(dbm.ExecuteSQL("INSERT INTO ^x_exp (FWID, FBDATE, FFULLDAY, FSUBJECT, FNOP) VALUES (1, "
				+ dbm.sqlTo(day, true) + ", 1, " + dbm.sqlTo(text) + ", 7)"));
		assertTrue(dbm.ExecuteSQL("INSERT INTO ^x_exp (FWID, FBDATE, FFULLDAY, FSUBJECT, FNOP) VALUES (2, "
				+ dbm.sqlTo(day, true) + ", 0, 'Мило', 8)"));
		File f = new File(tmp.getRoot(), "exp.xml");
		new DpDbToXML(dbm).exportToXML("dpbase", f.getPath(), new String[] { "x_exp" }, true);
		// Imports into schema imp, so the reread cannot be confused with the dpbase source;
		// FFULLDAY stored as 1 must return as Boolean TRUE.
		new DpDbFromXML(dbm).importToXML("imp", f.getPath(), new String[] { "x_exp" }, true);
		DpXTable t = dbm.OpenTable("s", "SELECT * FROM imp.x_exp ORDER BY fwid", "");
		assertEquals(2, t.getRowCount());
		assertEquals(text, t.getValue("FSUBJECT"));
		assertEquals(day.getTime(), ((Date) t.getValue("FBDATE")).getTime());
		assertEquals(Boolean.TRUE, t.getValue("FFULLDAY"));
		assertEquals(7, ((Number) t.getValue("FNOP")).intValue());
		t.MoveNext();
		assertEquals("Мило", t.getValue("FSUBJECT"));
		assertEquals(Boolean.FALSE, t.getValue("FFULLDAY"));
		t.close();
	}

	@Test
	public void exportFailsOnRowsThatCannotBeReadOrWritten() throws Exception {
		dbm.CreateTable("^x_bad", "EVENT", "");
		assertTrue(dbm.ExecuteSQL("INSERT INTO ^x_bad (FWID, FNOP) VALUES (1, 0)"));
		// FNOP is 0, so reading this view divides by zero and the export must throw.
		assertTrue(dbm.ExecuteSQL("CREATE VIEW ^x_badv AS SELECT 1 / fnop AS fq FROM ^x_bad"));
		assertTrue(dbm.ExecuteSQL("CREATE VIEW ^x_longv AS SELECT CAST('" + "x".repeat(100) + "' AS CHAR(100)) AS fc FROM ^x_bad"));
		String[][] cases = { { "xml", "x_badv" }, { "mdb", "x_badv" }, { "mdb", "x_longv" } };
		for (String[] c : cases) {
			File f = new File(tmp.getRoot(), c[1] + "." + c[0]);
			// DpDBToMDB is driven through the DpDbToXML type, so both exports run through the same
			// call.
			DpDbToXML exp = c[0].equals("xml") ? new DpDbToXML(dbm) : new DpDBToMDB(dbm);
			try {
				exp.exportToXML("dpbase", f.getPath(), new String[] { c[1] }, true);
				fail(c[0] + " " + c[1]);
			} catch (RuntimeException e) {
			}
		}
	}

	@Test
	public void dbfWrittenAndReadThroughFTable() throws Exception {
		File f = new File(tmp.getRoot(), "out.dbf");
		DBFWriter w = new DBFWriter(f);
		// cp866 encoding for the Cyrillic text; SUM is numeric, 12 wide with 2 decimals, FLAG
		// logical of width 1.
		w.setCharactersetName("cp866");
		DBFField[] flds = new DBFField[3];
		String[] names = { "NAME", "SUM", "FLAG" };
		byte[] types = { 'C', 'N', 'L' };
		for (int i = 0; i < 3; i++) {
			flds[i] = new DBFField();
			flds[i].setName(names[i]);
			flds[i].setDataType(types[i]);
			flds[i].setFieldLength(i == 0 ? 20 : i == 1 ? 12 : 1);
		}
		flds[1].setDecimalCount(2);
		w.setFields(flds);
		w.addRecord(new Object[] { "Шило", 12.5, Boolean.TRUE });
		w.addRecord(new Object[] { "Мило", 3.0, Boolean.FALSE });
		w.write();

		// The f kind opens a DBF file; character values come back padded to field width, hence the
		// trim.
		DpXTable t = dbm.OpenTable("f", f.getPath(), "");
		assertEquals(2, t.getRowCount());
		assertEquals("SUM", t.getFieldsInfo()[1].getName());
		t.MoveNext();
		assertEquals("Мило", ((String) t.getValue("name")).trim());
		assertEquals(3.0, ((Number) t.getValue("SUM")).doubleValue(), 0);
		assertEquals(Boolean.FALSE, t.getValue("FLAG"));
		t.close();
	}

	@Test
	public void lowerCasePatternsParseAndAddedTablesKeepTheirAttributes() throws Exception {
		File f = tmp.newFile("low.xml");
		java.nio.file.Files.write(f.toPath(), ("<S><PATTERNS><low><FIELDS><FA type=\"long\"/></FIELDS></low>"
				+ "<UP><FIELDS><FB type=\"long\"/></FIELDS></UP></PATTERNS></S>").getBytes(StandardCharsets.UTF_8));
		DpStru stru = new DpStru();
		stru.setSysSTRUPath(f.getPath());
		stru.parseFiles();
		// Pattern names are matched regardless of case: low is found as LOW and UP as up.
		assertEquals("FA", stru.getFields("LOW")[0].getName());
		assertEquals("FB", stru.getFields("up")[0].getName());
		// Adds table jr1 in base UJ with system 1 from pattern UP, so its fields are UP's.
		stru.addTable("UJ", "jr1", "1", "UP");
		assertEquals("UJ", stru.getTable("jr1").getBase());
		assertEquals("1", stru.getTable("jr1").getSys());
		assertEquals("FB", stru.getFields("jr1")[0].getName());
	}

	@Test
	public void testerFailsATableThatDiffersFromItsEtalon() throws Exception {
		File etalon = tmp.newFile("t.xml");
		java.nio.file.Files.write(etalon.toPath(), "<dataset><t FCOD=\"1\" FTXT=\"a\"/></dataset>".getBytes(StandardCharsets.UTF_8));
		DBTester tester = new DBTester(dbm);
		tester.setErrFile(new File(tmp.getRoot(), "t.txt").getPath());
		// The query returns FTXT b while the etalon row has a, so the comparison must fail.
		tester.addTable("t", "SELECT 1 AS FCOD, 'b' AS FTXT FROM SYSIBM.SYSDUMMY1");
		assertTrue(tester.loadEtalon(etalon.getPath()));
		assertFalse(tester.testTable("t"));
	}

	@Test
	public void sqlErrorsReachTheViewerOrTheTestFile() throws Exception {
		shown.clear();
		// The error caption is the SQL with ^nosuch already resolved to dpbase.nosuch.
		assertFalse(dbm.ExecuteSQL("DELETE FROM ^nosuch"));
		assertEquals(1, shown.size());
		assertTrue(shown.get(0).startsWith("DELETE FROM dpbase.nosuch | "));
		assertFalse(dbm.getLastErrorMessage().isEmpty());
		// The false argument keeps this error from the viewer; the failed open below adds the
		// second entry and still returns an empty cursor at EOF.
		assertFalse(dbm.ExecuteSQL("DELETE FROM ^nosuch", false));
		DpXTable t = dbm.OpenTable("s", "SELECT * FROM ^nosuch", "");
		assertNotNull(t);
		assertTrue(t.isEOF());
		assertEquals(2, shown.size());

		File errors = new File(tmp.getRoot(), "errors.txt");
		// In test mode errors go to the tester's file instead of the viewer: shown stays at 2 and
		// errors.txt gets the failed SQL.
		dbm.createDBTester().setErrFile(errors.getPath());
		assertTrue(dbm.isTest());
		dbm.OpenTable("s", "SELECT * FROM ^nosuch2", "");
		dbm.closeTest();
		assertFalse(dbm.isTest());
		assertEquals(2, shown.size());

		// The MSSQL attempt fails for lack of a driver, shows the JDBC URL as caption, and leaves
		// the Derby connection in use.
		Org.subd = "MSSQL";
		assertFalse("no MS SQL driver here", dbm.setConnection("admin", "admin", "pwd"));
		Org.subd = "DERBY";
		assertTrue(shown.get(2).startsWith("jdbc:sqlserver://base/org1 | "));
		assertTrue(dbm.isConnected());
		assertEquals(16, dbm.getSUBD());
		assertTrue(new String(java.nio.file.Files.readAllBytes(errors.toPath()), StandardCharsets.UTF_8).contains("dpbase.nosuch2"));
	}
}
