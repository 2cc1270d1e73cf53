/*
 * Builds two Derby databases in a temporary folder, runs each converter once, then reopens the
 * target and reads back its rows and index metadata. The first test fills the source with two
 * tables, an index that has a descending column, and NULLs in several columns, and seeds the
 * target with a conflicting PEOPLE table. It expects the worker to leave only the source data and
 * to close both connections. The second test drives the manager from an XML settings file whose
 * from and to attributes are JDBC URLs, and expects the copied index under a prefixed name.
 */
package com.ixvefen.ALEXL.JDBConverter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ixvefen.DebetApp.DpConvertorManager;

import sun.reflect.ReflectionFactory;

/** The table-copy wizard's worker, and the older converter of 001_org (DpConvertorManager), copy tables, rows and
 * indexes between two embedded Derby databases. */
public class DpConvThreadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Points Derby's log file into the temp folder, then connects. create=true makes the database
	 * on the first open and only connects on later opens, so reopening "dst" after a run reads
	 * what the converter left there.
	 */
	private Connection open(String name) throws Exception {
		System.setProperty("derby.stream.error.file", tmp.getRoot() + "/derby.log");
		return DriverManager.getConnection("jdbc:derby:" + tmp.getRoot() + "/" + name + ";create=true");
	}

	/**
	 * Flattens each row into its column values joined by "|", with SQL NULL written as "null" by
	 * string concatenation; for example the row (2, NULL, 3.0) becomes "2|null|3.0".
	 */
	private static List<String> rows(Connection c, String sql) throws Exception {
		List<String> ret = new ArrayList<String>();
		try (ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				String s = "";
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					s += (i > 1 ? "|" : "") + rs.getObject(i);
				ret.add(s);
			}
		}
		return ret;
	}

	@Test
	public void copiesTablesRowsAndIndexes() throws Exception {
		Connection src = open("src");
		Statement st = src.createStatement();
		st.execute("CREATE TABLE PEOPLE (ID INTEGER, NAME VARCHAR(40), AMOUNT DOUBLE)");
		st.execute("CREATE INDEX PEOPLE_NAME ON PEOPLE (NAME DESC, ID)");
		st.execute("INSERT INTO PEOPLE VALUES (1, 'Ivan', 10.5), (2, NULL, 3.0), (3, 'Olena', NULL)");
		st.execute("CREATE TABLE CITIES (ID INTEGER, TITLE VARCHAR(30), AREA DECIMAL(7,2))");
		st.execute("INSERT INTO CITIES VALUES (1, 'Kyiv', 0.35), (2, 'Lviv', 47.50)");
		Connection dst = open("dst");
		// The target already holds a PEOPLE table with one different column and one row. The
		// assertions below expect exactly the three source rows under the source columns, so this
		// table must be replaced, not appended to.
		dst.createStatement().execute("CREATE TABLE PEOPLE (OLD INTEGER)");
		dst.createStatement().execute("INSERT INTO PEOPLE VALUES (7)");

		// the wizard's Swing progress dialog, without its window: the worker only reads its fields
		JDpConvDialog dlg = (JDpConvDialog) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(JDpConvDialog.class, Object.class.getDeclaredConstructor()).newInstance();
		// These are the only dialog fields set: the names of the tables to copy and the two open
		// connections.
		dlg.vecTbl = new Vector<String>(List.of("PEOPLE", "CITIES"));
		dlg.srcConn = src;
		dlg.dstConn = dst;
		// run() is called directly on the current thread, so the copy has finished when it returns
		// and no waiting is needed.
		new DpConvThread(dlg).run();
		// The worker is expected to close both connections itself, which is why the target is
		// opened again below.
		assertTrue(src.isClosed() && dst.isClosed());

		Connection res = open("dst");
		assertEquals(List.of("1|Ivan|10.5", "2|null|3.0", "3|Olena|null"),
				rows(res, "SELECT ID, NAME, AMOUNT FROM PEOPLE ORDER BY ID"));
		// DECIMAL(7,2) must keep its scale through the copy: 47.50 has to come back with two
		// decimals, not as 47.5.
		assertEquals(List.of("1|Kyiv|0.35", "2|Lviv|47.50"), rows(res, "SELECT * FROM CITIES ORDER BY ID"));
		List<String> idx = new ArrayList<String>();
		try (ResultSet rs = res.getMetaData().getIndexInfo(null, null, "PEOPLE", false, false)) {
			while (rs.next())
				idx.add(rs.getString("INDEX_NAME") + ":" + rs.getString("COLUMN_NAME") + ":" + rs.getString("ASC_OR_DESC"));
		}
		// The index keeps its name, its key order and each column's direction: NAME stays D
		// (descending) and ID stays A.
		assertEquals(List.of("PEOPLE_NAME:NAME:D", "PEOPLE_NAME:ID:A"), idx);
		res.close();
	}

	// settings as DpConvertorManager.parseFile reads them: a group of bases, a base's source <from>/<name>.MDB
	@Test
	public void convertorManagerCopiesTablesRowsAndIndexes() throws Exception {
		Statement st = open("src.MDB").createStatement();
		st.execute("CREATE TABLE GOODS (ID INTEGER, PRICE DECIMAL(10,2))");
		st.execute("CREATE INDEX GOODS_PRICE ON GOODS (PRICE)");
		// 99999999.99 is the largest value DECIMAL(10,2) can hold, so the copy must keep both the
		// precision and the scale.
		st.execute("INSERT INTO GOODS VALUES (1, 1234.56), (2, 99999999.99)");
		// The target database is created empty and closed at once, so the manager can reach it by
		// the to URL alone.
		open("dst").close();
		File settings = tmp.newFile("convert.xml");
		Files.writeString(settings.toPath(), "<CONVERT><MDB_BASES text=\"base\" from=\"jdbc:derby:" + tmp.getRoot()
				+ "\" to=\"jdbc:derby:" + tmp.getRoot() + "/dst\"><MDB_BASE name=\"src\"/></MDB_BASES></CONVERT>");
		new DpConvertorManager(settings.getPath()).run();

		Connection res = open("dst");
		assertEquals(List.of("1|1234.56", "2|99999999.99"), rows(res, "SELECT * FROM GOODS ORDER BY ID"));
		try (ResultSet rs = res.getMetaData().getIndexInfo(null, null, "GOODS", false, false)) {
			assertTrue(rs.next());
			// The copied index is expected under a new name made of I_, the table name and the
			// source index name.
			assertEquals("I_GOODS_GOODS_PRICE:PRICE", rs.getString("INDEX_NAME") + ":" + rs.getString("COLUMN_NAME"));
		}
		res.close();
	}
}
