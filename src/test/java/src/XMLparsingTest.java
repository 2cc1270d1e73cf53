/*
 * Loads a small dbstru.xml into the shared XMLparsing, edits it through the calls the editor's
 * dialogs make, saves it to a new file and checks the result with DpStru. The sample holds two
 * tables and two patterns, and ORGFILESYS inherits BASE's FWID field and ID index. The second test
 * also checks two things about invalid names and cancelling. A name that is not a valid XML
 * element name throws DOMException and changes nothing. cancelDocument drops the edits made since
 * the last saveXML.
 */
package src;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixvefen.AlexL.JDBCManager.DpStru;
import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUTableInfo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.DOMException;

/** The dbstru.xml editor's shared document, driven as its dialogs drive it; the result read back by DpStru. */
public class XMLparsingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The first table keeps its remark as element text and the second in a rem attribute; DpStru
	 * reads both back through getRem.
	 */
	static final String STRU = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DBSTRU>\n\t<TABLES>\n"
			+ "\t\t<table path=\"ALL_MDB\" table=\"orgfilesys\" pattern=\"ORGFILESYS\" sys=\"1\">org files</table>\n"
			+ "\t\t<table path=\"CL_MDB\" table=\"events\" pattern=\"BASE\" rem=\"events\"/>\n\t</TABLES>\n\t<PATTERNS>\n"
			+ "\t\t<BASE><FIELDS><FWID type=\"counter\" attr=\"not null\"/></FIELDS>"
			+ "<INDEXES><INDEX name=\"ID\" fields=\"FWID\" type=\"unique\"/></INDEXES></BASE>\n"
			+ "\t\t<ORGFILESYS><PARENTS><PARENT pattern=\"BASE\"/></PARENTS>"
			+ "<FIELDS><FPATH type=\"text(255)\"/><FISDIR type=\"bit\" default=\"0\"/></FIELDS></ORGFILESYS>\n"
			+ "\t</PATTERNS>\n</DBSTRU>\n";

	/**
	 * Each test writes a fresh file and hands it to MainFrm before ObjectClass.setDefaultXML and
	 * setDocument, so both tests start from STRU.
	 */
	private XMLparsing open() throws Exception {
		File f = tmp.newFile("dbstru.xml");
		Files.write(f.toPath(), STRU.getBytes(StandardCharsets.UTF_8));
		MainFrm.setFile(f);
		XMLparsing pars = ObjectClass.setDefaultXML();
		pars.setDocument();
		return pars;
	}

	/**
	 * Reads a saved file back as DpStru's system structure file.
	 */
	private DpStru read(File f) throws Exception {
		DpStru stru = new DpStru();
		stru.setSysSTRUPath(f.getPath());
		stru.parseFiles();
		return stru;
	}

	/**
	 * Returns a copy one row longer with row appended and leaves rows unchanged; for example, 2
	 * rows give 3.
	 */
	private static String[][] plus(String[][] rows, String... row) {
		String[][] ret = Arrays.copyOf(rows, rows.length + 1);
		ret[rows.length] = row;
		return ret;
	}

	@Test
	public void addsTableFieldAndIndexAndSaves() throws Exception {
		XMLparsing pars = open();
		// A second setDefaultXML call returns the same shared instance.
		assertSame(pars, ObjectClass.setDefaultXML());
		assertArrayEquals(new String[] { "BASE", "ORGFILESYS" }, pars.getXML_PATTERNS());
		// NotationFrame: a new row after the two tables
		pars.pasteXML_TABLES(2, new String[] { "CL_MDB", "ORGFILESYS", "", "clients", "Clients" });
		// TablesDialog: an edited cell of the second row
		pars.pasteXML_TABLES(1, new String[] { "CL_MDB", "BASE", "", "events", "events of the day" });
		// FieldsDialog: the fields of the pattern with one row more
		String[][] fields = pars.getPatternFIELDS("ORGFILESYS");
		// getPatternFIELDS lists only the pattern's own fields, FPATH then FISDIR, one row each,
		// with the name first.
		assertEquals("FISDIR", fields[1][0]);
		// The rows given replace the pattern's whole field list, so FNAME comes last.
		pars.changePatternFIELDS("ORGFILESYS", plus(fields, "FNAME", "text(50)", "Name"));
		// IndexesDialog: a new index over an inherited and an own field
		assertEquals(0, pars.getPatternINDEXES("ORGFILESYS").length);
		// getAllFields takes no pattern name. Here it gives the fields of ORGFILESYS, the pattern
		// the preceding calls worked on: inherited FWID first, then the pattern's own fields in
		// order.
		assertEquals(Arrays.asList("FWID", "FPATH", "FISDIR", "FNAME"), new ArrayList<String>(pars.getAllFields()));
		// A null old name adds BYNAME instead of renaming an index. The field list is kept as the
		// text given, DESC included.
		pars.changePatternINDEX("ORGFILESYS", null, "FNAME,FWID DESC", "BYNAME", true);
		File out = new File(tmp.getRoot(), "out.xml");
		pars.saveXML(out.getPath());

		DpStru stru = read(out);
		DpSTRUTableInfo t = stru.getTable("clients");
		assertEquals("CL_MDB", t.getBase());
		assertEquals("ORGFILESYS", t.getPattern());
		assertEquals("Clients", t.getRem());
		assertEquals("events of the day", stru.getTable("events").getRem());
		assertEquals("org files", stru.getTable("orgfilesys").getRem());
		assertEquals("text(50)", stru.getField("ORGFILESYS", "FNAME").getType());
		assertEquals("0", stru.getField("ORGFILESYS", "FISDIR").getDef());
		// The table is looked up in lower case. The count of 4 covers inherited FWID plus FPATH,
		// FISDIR and FNAME.
		assertEquals(4, stru.getFields("orgfilesys").length);
		assertEquals("FNAME,FWID DESC", stru.getIndex("ORGFILESYS", "BYNAME").getSQLFields());
		// The new row is saved last in TABLES, with tab indentation. Its attributes are written in
		// the order path, pattern, table, with the empty sys column dropped and the remark written
		// as element text.
		assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8)
				.contains("\n\t\t<table path=\"CL_MDB\" pattern=\"ORGFILESYS\" table=\"clients\">Clients</table>\n\t</TABLES>"));
	}

	@Test
	public void cancelAndBadNamesLeaveTheDocument() throws Exception {
		XMLparsing pars = open();
		try {
			// "1BAD" cannot start an XML element name, so the whole replacement is refused and
			// BASE keeps its single FWID field.
			pars.changePatternFIELDS("BASE", plus(pars.getPatternFIELDS("BASE"), "1BAD", "long", ""));
			fail();
		} catch (DOMException e) {
		}
		assertEquals(1, pars.getPatternFIELDS("BASE").length);
		try {
			// A space is not allowed in an element name either.
			pars.addPattren("NO GOOD");
			fail();
		} catch (DOMException e) {
		}
		pars.addPattren("DOCS");
		pars.changePatternPARENTS("DOCS", new String[] { "BASE" });
		// Index 0 is the orgfilesys row, the first in TABLES.
		pars.removeXML_TABLES(0);
		pars.removePatternINDEX("BASE", "id");
		pars.reloadPatternINDEXES("BASE", new String[][] { { "FWID", "ID" } });
		File out = new File(tmp.getRoot(), "out.xml");
		pars.saveXML(out.getPath());
		DpStru stru = read(out);
		assertNull(stru.getTable("orgfilesys"));
		assertEquals("unique", stru.getIndex("BASE", "ID").getType());
		assertArrayEquals(new String[] { "BASE" }, pars.getPatternPARENTS("DOCS"));

		pars.pasteXML_TABLES(1, new String[] { "CL_MDB", "DOCS", "", "docs", "" });
		pars.removePattren("BASE");
		// Cancelling returns to the document as last saved. DOCS stays, while the removal of BASE
		// and the docs row are dropped.
		pars.cancelDocument();
		assertArrayEquals(new String[] { "BASE", "ORGFILESYS", "DOCS" }, pars.getXML_PATTERNS());
		pars.saveXML(out.getPath());
		// The save after cancelling writes the restored document, so it has no docs table.
		assertNull(read(out).getTable("docs"));
	}
}
