/*
 * Starts the service program once for the class, with a probe script loaded from the test
 * resources, and waits until the script reports that the base is ready. Each test calls a script
 * function by name and compares the string it returns with expected values. Results join fields
 * with | and records with ; or line breaks, and times appear as epoch milliseconds, hence TIME.
 * The import functions also write logs into the runtime root folder, which log() finds by file
 * name prefix.
 */
package org.ixvefen.DebetApp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data layer in the running program (service): MDB and JDBC import/export through the script
 * API, business objects (document, classifier), locks and archive/sync info
 */
public class DpDataIT {

	static final String TEXT = "O'Brien \"Шило\" <&> ґєї";
	static final long TIME = Timestamp.valueOf("2024-05-06 07:08:09").getTime();
	static DpRuntime rt;

	@BeforeClass
	public static void start() throws Exception {
		rt = new DpRuntime().probe(new String(Files.readAllBytes(
				new File("src/test/resources/org/ixvefen/DebetApp/data-probe.js").toPath()), StandardCharsets.UTF_8));
		rt.start("org.ixvefen.DebetApp.service", "user=admin", "password=admin");
		rt.waitReady();
		// the new base gets its tables after the login
		for (int i = 0; i < 120 && !"1".equals(rt.call("baseReady")); i++)
			Thread.sleep(500);
	}

	@AfterClass
	public static void stop() throws Exception {
		rt.close();
	}

	/**
	 * Returns the content of the first file in the order listFiles gives whose name starts with
	 * the prefix, or null when no file matches.
	 */
	static String log(String prefix) throws Exception {
		for (File f : rt.root.listFiles())
			if (f.getName().startsWith(prefix))
				return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		return null;
	}

	@Test
	public void mdbExportThenImport() throws Exception {
		File mdb = new File(rt.root, "exp.mdb");
		String rows = rt.call("mdbRoundTrip", mdb.getPath());
		assertTrue(mdb.length() > 0);
		assertEquals("1|" + TIME + "|true|" + TEXT + "|Мемо|7;2|" + TIME + "|false|Мило||8", rows);
		// The log itself is the assertion message, so a failure shows the whole import log.
		assertTrue(log("importFromMDB"), log("importFromMDB").contains("OK <<imp.x_mdb>> 2 rows imported"));
	}

	@Test
	public void jdbcImportFromAnotherDerbyDatabase() throws Exception {
		assertEquals("1|" + TEXT + "|1.5|" + TIME + ";2|Мило|3|" + TIME, rt.call("jdbcImport"));
		assertTrue(log("importFromJDBC"), log("importFromJDBC").contains("OK <<imp.src>> 2 rows imported"));
	}

	@Test
	public void documentStoredLoadedFromDBAndXMLThenDeleted() throws Exception {
		docCycle(rt);
	}

	/** docCycle of data-probe.js in the program rt (here on Derby, in DpSubdIT on the other DBMS) */
	static void docCycle(DpRuntime rt) throws Exception {
		String[] res = rt.call("docCycle").split("\n");
		String doc = "|HDOC=INV|HOP=1|HNUM=" + TEXT + "|HDAT=" + TIME + "|HSUM=12.5|rows=Мило:2:5,Шило:1:2.5|label=urgent:1";
		assertEquals("true", res[0]);
		assertTrue(res[1], res[1].startsWith("DpDoc|") && res[1].endsWith(doc));
		assertEquals("true", res[2]);
		assertEquals("true", res[3]);
		assertEquals(res[1], res[4]);
		assertEquals("true", res[5]);
		assertEquals("0", res[6]);
		assertEquals("false", res[7]);
		assertEquals("false", res[8]);
	}

	@Test
	public void classifierLoadedWithItsChildren() throws Exception {
		assertEquals("DpCl|true|" + TEXT + "|0|3|7:7:10,8:8:20", rt.call("clWithChildren"));
	}

	@Test
	public void secondClassifierStoredThroughItsMapper() throws Exception {
		assertEquals("cl1|7|41,cl2|7|42", rt.call("clStored"));
	}

	@Test
	public void lockHeldByTheFirstHolderThenFreed() throws Exception {
		String[] res = rt.call("lockCycle").split("\n");
		// The first line has the form flag:user:host:number with a positive number, and the second
		// line gives that number alone. The third line must repeat the first, and after the lock
		// is freed every part is empty or zero.
		assertTrue(res[0], res[0].matches("1:admin:HOST1:[1-9]\\d*"));
		assertEquals(res[0], "1:admin:HOST1:" + res[1]);
		assertEquals(res[0], res[2]);
		assertEquals("0:::0", res[3]);
	}

	@Test
	public void archiveAndSyncInfoOfAStoredDocument() throws Exception {
		String[] res = rt.call("syncInfo").split("\n");
		String id = res[0];
		// Both info lines start with the document id from the first line, and exactly two of them
		// follow it.
		assertEquals(id + ":INV:1:admin:E:true:2:1:true", res[1]);
		assertEquals(3, res.length);
		assertEquals(id + ":INV:1:E:2:true", res[2]);
	}
}
