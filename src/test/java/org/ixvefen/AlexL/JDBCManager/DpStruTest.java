/*
 * Parses a system structure file and a module folder written to a temporary folder, then checks
 * what DpStru returns for tables, pattern fields, indexes and views. The system file defines a
 * BASE pattern with a counter FWID and a unique index, and an ORGFILESYS pattern that inherits
 * from BASE; the module folder adds one more table. Lookups are made with names in both upper and
 * lower case, and each is expected to find its entry.
 */
package org.ixvefen.AlexL.JDBCManager;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUFieldInfo;
import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUIndexInfo;
import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUTableInfo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DpStruTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * ORGFILESYS lists BASE as its parent, so it is expected to have BASE's field and index plus
	 * its own: four fields and two indexes.
	 */
	static final String SYS = "<DBSTRU><PATTERNS>"
			+ "<BASE><FIELDS><FWID type=\"counter\" attr=\"not null\"/></FIELDS>"
			+ "<INDEXES><INDEX name=\"ID\" fields=\"FWID\" type=\"unique\"/></INDEXES></BASE>"
			+ "<ORGFILESYS><PARENTS><PARENT pattern=\"BASE\"/></PARENTS>"
			+ "<FIELDS><FPATH type=\"text(255)\"/><FISDIR type=\"bit\" default=\"0\"/><FDATA type=\"blob\"/></FIELDS>"
			+ "<INDEXES><INDEX name=\"PATH\" fields=\"FPATH,FISDIR DESC\"/></INDEXES></ORGFILESYS>"
			+ "</PATTERNS><TABLES>"
			+ "<table path=\"ALL_MDB\" table=\"orgfilesys\" pattern=\"ORGFILESYS\" sys=\"1\">org files</table>"
			+ "<table table=\"nopath\" pattern=\"BASE\"/>"
			+ "</TABLES><VIEWS>"
			+ "<view path=\"ALL_MDB\" name=\"V_DIRS\"><query>SELECT fpath FROM ^orgfilesys WHERE fisdir=1</query></view>"
			+ "</VIEWS></DBSTRU>";

	/**
	 * The module file has no PATTERNS section; its table uses the BASE pattern defined in the
	 * system file.
	 */
	static final String MODULE = "<DBSTRU><TABLES>"
			+ "<table path=\"CL_MDB\" table=\"events\" pattern=\"BASE\" rem=\"events\"/></TABLES></DBSTRU>";

	private DpStru parse() throws Exception {
		File sys = tmp.newFile("dbstru.xml");
		Files.write(sys.toPath(), SYS.getBytes(StandardCharsets.UTF_8));
		File mod = tmp.newFolder("module");
		Files.write(new File(mod, "stru.xml").toPath(), MODULE.getBytes(StandardCharsets.UTF_8));
		DpStru stru = new DpStru();
		stru.setSysSTRUPath(sys.getPath());
		// The module path is a folder, not a file; the file stru.xml is written inside it, and
		// parseFiles reads it along with the system file.
		stru.addSTRUPath(mod.getPath());
		stru.parseFiles();
		return stru;
	}

	@Test
	public void readsTablesPatternsParentsIndexesAndViews() throws Exception {
		DpStru stru = parse();

		DpSTRUTableInfo table = stru.getTable("ORGFILESYS");
		assertEquals("ALL_MDB", table.getBase());
		assertEquals("ORGFILESYS", table.getPattern());
		assertEquals("1", table.getSys());
		assertEquals("org files", table.getRem());
		assertNull("a table without a path is skipped", stru.getTable("nopath"));
		assertEquals("events", stru.getTable("events").getRem());

		Set<String> names = new HashSet<String>();
		for (DpSTRUFieldInfo f : stru.getFields("orgfilesys"))
			names.add(f.getName());
		assertEquals(new HashSet<String>(Arrays.asList("FWID", "FPATH", "FISDIR", "FDATA")), names);
		assertEquals("0", stru.getField("ORGFILESYS", "fisdir").getDef());
		assertEquals("counter", stru.getField("ORGFILESYS", "FWID").getType());

		DpSTRUIndexInfo id = stru.getIndex("ORGFILESYS", "id");
		assertEquals("unique", id.getType());
		assertArrayEquals(new String[] { "FWID" }, id.getFields());
		// getSQLFields returns the index field list as written, DESC qualifier included.
		assertEquals("FPATH,FISDIR DESC", stru.getIndex("ORGFILESYS", "PATH").getSQLFields());
		assertEquals(2, stru.getIndexes("ORGFILESYS").length);

		// The view's query text keeps its ^ table reference unresolved.
		assertEquals("SELECT fpath FROM ^orgfilesys WHERE fisdir=1", stru.getView("v_dirs").getQuery());
		assertEquals("ALL_MDB", stru.getView("V_DIRS").getBase());
	}

	@Test
	public void comparesPatterns() throws Exception {
		DpStru stru = parse();
		// ORGFILESYS and BASE share only the inherited FWID; the absent fields are the three that
		// ORGFILESYS has beyond BASE.
		DpSTRUFieldInfo[] common = stru.GetPatternIntersection("ORGFILESYS", "BASE");
		assertEquals(1, common.length);
		assertEquals("FWID", common[0].getName());
		assertEquals(3, stru.GetPatternAbsentFields("ORGFILESYS", "BASE").length);
		// An unknown pattern gives an empty array, not null.
		assertEquals(0, stru.getFields("NOSUCH").length);
	}
}
