package org.ixvefen.DebetApp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

/**
 * The sample on an organisation of each other DBMS that runs here: PostgreSQL and MariaDB
 * (the local servers that .ci/run starts: user admin, password admin, database dpbase), H2 and HSQLDB
 * (files in the work directory). The base starts empty and gets the structure at the first connection;
 * then the login, the client form and list, a document stored, loaded and deleted, a snapshot with the
 * toolkit's date functions and MID; the user's temp schema made: rows selected through a temporary
 * table; dates of snapshots, the toolkit's LEFT, date and ROUND; no error box at the start.
 * The probe functions are data-probe.js, grid_probe.js and subd-probe.js
 */
public class DpSubdIT {

	@Test
	public void postgreSQL() throws Exception {
		// Both the base's schema and the test user's own schema are dropped.
		emptied("jdbc:postgresql://localhost/dpbase", "DROP SCHEMA IF EXISTS dpbase CASCADE", "DROP SCHEMA IF EXISTS admin CASCADE");
		runSample("SUBD=\"POSTGRE\" SERVER=\"dpbase\"", "PORT=\"5432\" COMPNAME=\"localhost\"");
	}

	@Test
	public void mariaDB() throws Exception {
		emptied("jdbc:mysql://localhost/", "DROP DATABASE IF EXISTS dpbase", "DROP DATABASE IF EXISTS admin");
		// No database in the URL, because dpbase itself is dropped.
		runSample("SUBD=\"MYSQL\" SERVER=\"localhost\"", "PORT=\"3306\" COMPNAME=\"\"");
	}

	@Test
	public void h2() throws Exception {
		// H2 and HSQLDB files lie in the fresh work copy, so there is nothing to empty.
		runSample("SUBD=\"H2\" SERVER=\"base/h2\"", "PORT=\"\" COMPNAME=\"\"");
	}

	@Test
	public void hsqldb() throws Exception {
		runSample("SUBD=\"HSQLDB\" SERVER=\"base/hsqldb\"", "PORT=\"\" COMPNAME=\"\"");
	}

	/** the test user's schemas (databases in MySQL terms) dropped: the server's base is empty again */
	static void emptied(String url, String... sqls) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "admin", "admin")) {
			for (String sql : sqls)
				c.createStatement().execute(sql);
		}
	}

	static void edit(File f, String from, String to) throws Exception {
		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		// Fails if the text is missing, so a changed sample can't leave the file unedited without
		// notice.
		assertTrue(s, s.contains(from));
		Files.write(f.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	static String probe(String name) throws Exception {
		return new String(DpSubdIT.class.getResourceAsStream(name).readAllBytes(), StandardCharsets.UTF_8);
	}

	/** calls the probe function until its answer starts as expected (or 30 s pass) */
	static String waitFor(DpRuntime rt, String expected, String func) throws Exception {
		String ret = "";
		for (int i = 0; i < 60 && !ret.startsWith(expected); i++, Thread.sleep(500))
			ret = rt.call(func);
		return ret;
	}

	/** the workbench on a copy of the sample whose organisation is on the base that the attributes name */
	static void runSample(String base, String server) throws Exception {
		try (DpRuntime rt = new DpRuntime()) {
			// Replaces the sample's Derby organisation with the base under test.
			edit(new File(rt.work, "XMLOrgs.xml"), "SUBD=\"DERBY\" SERVER=\"base/org1\"", base);
			edit(new File(rt.work, "XMLOrgs.xml"), "PORT=\"\" COMPNAME=\"\"", server);
			edit(new File(rt.work, "XMLOrgs.xml"), "DOCPARPATH=\"base/org1\"", "DOCPARPATH=\"work\"");
			// the user's DB login admin gets the password admin
			edit(new File(rt.work, "administration.xml"), "<hDBPASS value=\"\"/>", "<hDBPASS value=\"00250001000f000c001a\"/>");
			// Written before start. The three files share one probe.js, so their function names
			// must differ.
			rt.probe(probe("data-probe.js") + probe("grid_probe.js") + probe("subd-probe.js"));
			rt.start(null, "user=admin", "password=admin");
			rt.waitReady();
			// Up to 60 s for the structure. It is checked through missingTables, not here.
			for (int i = 0; i < 120 && !"1".equals(rt.call("baseReady")); i++)
				Thread.sleep(500);
			assertEquals(rt.console(), "", rt.call("missingTables"));

			assertEquals("true", rt.call("menuClick", "Клієнт"));
			assertEquals("true", waitFor(rt, "true", "formOpen"));
			rt.call("formValues", "ТОВ Ранок");
			rt.call("formOk");
			assertEquals("false", waitFor(rt, "false", "formOpen"));
			assertEquals("true", rt.call("menuClick", "Клієнти"));
			// waitFor gives back its last answer even on timeout; the next assertion then fails
			// with the rows.
			String rows = waitFor(rt, "Клієнти|", "listRows");
			assertTrue(rows, rows.endsWith(";ТОВ Ранок,2"));

			DpDataIT.docCycle(rt);
			assertEquals("2025|10|2", rt.call("toolkitSnap"));
			assertEquals("2|2", rt.call("selectedRows"));
			assertEquals("true|O'B|2025-03-07|4.17", rt.call("snapValues"));
			assertFalse(rt.console(), rt.console().contains("ERROR - "));
		}
	}
}
