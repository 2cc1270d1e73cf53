package com.ixvefen.ALEXL.JDBConverter;

import static org.junit.Assert.*;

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

import sun.reflect.ReflectionFactory;

/** The table-copy wizard's worker copies tables, rows and indexes between two embedded Derby databases. */
public class DpConvThreadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Connection open(String name) throws Exception {
		System.setProperty("derby.stream.error.file", tmp.getRoot() + "/derby.log");
		return DriverManager.getConnection("jdbc:derby:" + tmp.getRoot() + "/" + name + ";create=true");
	}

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
		dst.createStatement().execute("CREATE TABLE PEOPLE (OLD INTEGER)");
		dst.createStatement().execute("INSERT INTO PEOPLE VALUES (7)");

		// the wizard's Swing progress dialog, without its window: the worker only reads its fields
		JDpConvDialog dlg = (JDpConvDialog) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(JDpConvDialog.class, Object.class.getDeclaredConstructor()).newInstance();
		dlg.vecTbl = new Vector<String>(List.of("PEOPLE", "CITIES"));
		dlg.srcConn = src;
		dlg.dstConn = dst;
		new DpConvThread(dlg).run();
		assertTrue(src.isClosed() && dst.isClosed());

		Connection res = open("dst");
		assertEquals(List.of("1|Ivan|10.5", "2|null|3.0", "3|Olena|null"),
				rows(res, "SELECT ID, NAME, AMOUNT FROM PEOPLE ORDER BY ID"));
		assertEquals(List.of("1|Kyiv|0.35", "2|Lviv|47.50"), rows(res, "SELECT * FROM CITIES ORDER BY ID"));
		List<String> idx = new ArrayList<String>();
		try (ResultSet rs = res.getMetaData().getIndexInfo(null, null, "PEOPLE", false, false)) {
			while (rs.next())
				idx.add(rs.getString("INDEX_NAME") + ":" + rs.getString("COLUMN_NAME") + ":" + rs.getString("ASC_OR_DESC"));
		}
		assertEquals(List.of("PEOPLE_NAME:NAME:D", "PEOPLE_NAME:ID:A"), idx);
		res.close();
	}
}
