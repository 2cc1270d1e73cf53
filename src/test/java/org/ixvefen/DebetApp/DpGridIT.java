/*
 * Integration tests that share one running program, started once before all tests with the
 * grid_probe.js script loaded and closed after them. Each test calls a probe function by name
 * through rt.call and compares its string answer, or reads back a file the program wrote, such as
 * clients.csv, the exported XLS and DBF, or dbstru.xml. Because the instance is shared, a form
 * opened by one test would still be open in the next, so tests that open a form close it or wait
 * until formOpen answers false.
 */
package org.ixvefen.DebetApp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.ixvefen.dpdbf.DBFReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data grid, the sample form, the list in the grid editor and the JS console,
 * the sample's desktop, system panel and structure change in the running workbench; the
 * probe functions are grid_probe.js
 */
public class DpGridIT {

	/**
	 * Shared by every test; it stays null if the constructor or probe loading fails, which stop
	 * checks for.
	 */
	static DpRuntime rt;

	@BeforeClass
	public static void start() throws Exception {
		// The probe script is read from this class's resources as UTF-8, so a missing resource
		// fails here before any test runs.
		rt = new DpRuntime().probe(new String(DpGridIT.class.getResourceAsStream("grid_probe.js").readAllBytes(), StandardCharsets.UTF_8));
		rt.start(null, "user=admin", "password=admin");
		rt.waitReady();
	}

	/**
	 * Runs even when start failed part way, hence the null check before close.
	 */
	@AfterClass
	public static void stop() throws Exception {
		if (rt != null)
			rt.close();
	}

	/** calls the probe function until its answer starts as expected (or 30 s pass) */
	static String waitFor(String expected, String func, String... params) throws Exception {
		String ret = "";
		// The i == 0 test forces at least one call even when expected is empty. The last answer is
		// returned whether or not it matched, so the caller's assertEquals shows what actually
		// arrived.
		for (int i = 0; i < 60 && (i == 0 || !ret.startsWith(expected)); i++, Thread.sleep(500))
			ret = rt.call(func, params);
		return ret;
	}

	/**
	 * The sample form appends one line per saved client, so tests compare the last line or the
	 * whole list before and after.
	 */
	static List<String> clients() throws Exception {
		return Files.readAllLines(new File(rt.work, "clients.csv").toPath(), StandardCharsets.UTF_8);
	}

	static String today() {
		// Same pattern the form uses for its date field, e.g. the 5th day of month 3 gives 05.03
		// followed by the year.
		return new SimpleDateFormat("dd.MM.yyyy").format(new Date());
	}

	@Test
	public void gridShowsTheTableRowsUnderItsXmlColumns() throws Exception {
		// Two header rows, three data rows whose first cell is false, then two colour lines, all
		// joined by newlines.
		assertEquals(",Назва,Гроші,Гроші\n,Назва,Сума,К-сть\n"
				+ "false,Альфа,10.50,1\nfalse,Бета,-2.25,2\nfalse,Гамма,7.00,3\n"
				+ "RGB {255, 255, 255}\nRGB {255, 0, 0}", rt.call("gridRows"));
	}

	@Test
	public void gridToolBarFindsItsIcons() throws Exception {
		// Called only so the grid and its tool bar get built; the check is that nothing mentioning
		// /icons/ reached the console.
		rt.call("gridRows");
		assertFalse(rt.console(), rt.console().contains("/icons/"));
	}

	@Test
	public void rowsMarkedWithPlusAreTheSelectedIds() throws Exception {
		// Before the bar, the ids of the marked rows; after it, one flag per row, so rows 1 and 3
		// are marked.
		assertEquals("1,3|true,false,true", rt.call("gridSelect"));
	}

	@Test
	public void acceleratorAnswersTheKeyOfTheRussianLayout() throws Exception {
		assertEquals("ACCEL", rt.call("gridRuAccel"));
	}

	@Test
	public void quickFindGoesToTheRow() throws Exception {
		assertEquals("4|Гамма", rt.call("gridFind"));
	}

	@Test
	public void inPlaceEditIsSavedThroughTheSaveHandler() throws Exception {
		assertEquals("EDIT:FSUM:99.5;EDIT::|99.50|99.5", rt.call("gridEdit"));
	}

	@Test
	public void sumsOfAllRowsThenOfTheSelected() throws Exception {
		String sums = rt.call("gridSumm");
		// The character class accepts either decimal separator. All rows give 10.50 - 2.25 + 7.00
		// = 15.25; the selected rows 1 and 3 give 10.50 + 7.00 = 17.50.
		assertTrue(sums, sums.matches("Гроші Сума;15[.,]25000\\|Гроші Сума;17[.,]50000"));
	}

	@Test
	public void exportToXlsReadsBackWithPoi() throws Exception {
		File xls = new File(rt.root, "grid.xls");
		assertEquals("ok", rt.call("gridXls", xls.getPath(), String.valueOf(DpRuntime.freePort())));
		// Rows 0 and 1 are the two header rows, so data starts at row 2 and Бета, the second data
		// row, is row 3. The checkbox column is absent, so column 0 is the name, 1 the sum and 2
		// the count.
		try (FileInputStream in = new FileInputStream(xls); HSSFWorkbook wb = new HSSFWorkbook(in)) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals("Гроші", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals("К-сть", sheet.getRow(1).getCell(2).getStringCellValue());
			assertEquals("Бета", sheet.getRow(3).getCell(0).getStringCellValue());
			assertEquals(-2.25, sheet.getRow(3).getCell(1).getNumericCellValue(), 0);
			assertEquals(3, sheet.getRow(4).getCell(2).getNumericCellValue(), 0);
		}
	}

	@Test
	public void exportToDbfReadsBack() throws Exception {
		File dbf = new File(rt.root, "grid.dbf");
		assertEquals("ok", rt.call("gridDbf", dbf.getPath()));
		// The export answers "ok" while its completion message is still open; the message is
		// confirmed before the file is opened.
		rt.answerYes(); // "export completed"
		try (FileInputStream in = new FileInputStream(dbf)) {
			DBFReader reader = new DBFReader(in);
			// Text fields are decoded as cp1251 so that the Cyrillic name compares equal.
			reader.setCharactersetName("cp1251");
			assertEquals("FNAME", reader.getField(0).getName());
			assertEquals(3, reader.getRecordCount());
			// The first record (Альфа) is skipped, so rec is the second row.
			reader.nextRecord();
			Object[] rec = reader.nextRecord();
			assertEquals("Бета", rec[0].toString().trim());
			assertEquals(-2.25, ((Number) rec[1]).doubleValue(), 1e-9);
			assertEquals(2, ((Number) rec[2]).doubleValue(), 0);
		}
	}

	@Test
	public void sampleFormFromItsMenuTakesValuesAndSavesAClient() throws Exception {
		assertEquals("true", rt.call("menuClick", "Клієнт"));
		assertEquals("true", waitFor("true", "formOpen"));
		assertEquals("|Покупець|true|" + today() + "|ТОВ \"Світанок\";ПП Коваль|2|Зберегти", rt.call("formShown"));
		assertEquals("Скрипт,Постачальник,false|ТОВ Ранок,2,true", rt.call("formValues", "ТОВ Ранок"));
		rt.call("formOk");
		assertEquals("false", waitFor("false", "formOpen"));
		List<String> lines = clients();
		assertEquals("ТОВ Ранок;2;" + today() + ";1", lines.get(lines.size() - 1));
	}

	@Test
	public void sampleFormReportsAMissingName() throws Exception {
		List<String> before = clients();
		assertEquals("true", rt.call("menuClick", "Клієнт"));
		assertEquals("true", waitFor("true", "formOpen"));
		// A name of one space must be rejected: the form shows its message, stays open, and
		// clients.csv stays unchanged.
		rt.call("formName", " ");
		rt.call("formOk");
		rt.answer(true); // "Не задано назву клієнта"
		assertEquals("true", rt.call("formOpen"));
		assertEquals(before, clients());
		rt.call("formCloseFocused");
		assertFalse(rt.console(), rt.console().contains("focusVect")); // no validation of the name on the closed form
		assertEquals("false", waitFor("false", "formOpen"));
	}

	@Test
	public void formOpenedThroughThePeerServerKeepsItsScript() throws Exception {
		rt.runTask("w", "sample_form.xml", "");
		// The form's script fills in today's date, so getting today() back shows the script ran.
		assertEquals(today(), waitFor(today(), "formToday"));
		assertEquals("ok", rt.call("formClose"));
	}

	@Test
	public void listOpensInTheGridEditorWithItsRows() throws Exception {
		assertEquals("true", rt.call("menuClick", "Клієнти"));
		String rows = waitFor("Клієнти|", "listRows");
		assertTrue(rows, rows.startsWith("Клієнти|ТОВ \"Світанок\",1;ПП Коваль,2"));
	}

	@Test
	public void jsConsoleEvaluatesAndShowsTheErrorLine() throws Exception {
		assertEquals("true", rt.call("menuClick", "Консоль JavaScript"));
		assertEquals("ok", waitFor("ok", "consoleRun", "6*7"));
		assertEquals("42|", waitFor("42|", "consoleOut"));
		rt.call("consoleRun", "var a = 1;\nnosuch(a);");
		assertEquals("ReferenceError: \"nosuch\" is not defined. (#2)", waitFor("Reference", "closeDialog", "Java Script Error"));
		assertEquals("ReferenceError: \"nosuch\" is not defined. (#2)|2", waitFor("ReferenceError: \"nosuch\" is not defined. (#2)|2", "consoleOut"));
	}

	@Test
	public void desktopIconRunsItsTask() throws Exception {
		assertEquals("true", rt.call("menuClick", "Робочий стіл"));
		assertEquals("Привітання|Клієнт|Клієнти", waitFor("Привітання", "desktop"));
		assertEquals("true", rt.call("desktopOpen", "Клієнт"));
		assertEquals("true", waitFor("true", "formOpen"));
		assertEquals("ok", rt.call("formClose"));
	}

	@Test
	public void systemPanelOfTheNavigatorLinksTheSubsystemMenus() throws Exception {
		String[] button = rt.call("sysButton", "BUH").split(" ");
		// sysButton answers "x y", the button's centre on screen. It is double clicked with mouse
		// button 1 and an 80 ms delay between the clicks.
		DpRuntime.xdotool("mousemove", button[0], button[1], "click", "--repeat", "2", "--delay", "80", "1");
		assertEquals("BUH/Файл:Привітання,Консоль JavaScript,Клієнт,Клієнти,Клієнт (веб)"
				+ "|Сервіс:Робочий стіл,Панель підсистеми,Гаджети,Параметри,Адміністрування,Зміна структури бази", waitFor("BUH/", "sysPanel"));
		// This reuses DpMainWindowIT.click, which fails if the probe answered anything other than
		// two coordinates.
		DpMainWindowIT.click(rt.call("sysLink", "Клієнт"));
		assertEquals("true", waitFor("true", "formOpen"));
		assertEquals("ok", rt.call("formClose"));
	}

	@Test
	public void structureChangeCreatesTheTableTheBaseLacks() throws Exception {
		File stru = new File(rt.work, "dbstru.xml");
		String xml = new String(Files.readAllBytes(stru.toPath()), StandardCharsets.UTF_8);
		// A notes table is added before the closing TABLES tag, so the description lists a table
		// the base does not yet have.
		Files.write(stru.toPath(), xml.replace("</TABLES>", "<table path=\"ALL_MDB\" table=\"notes\" pattern=\"EVENTS\" rem=\"нотатки\"/></TABLES>")
				.getBytes(StandardCharsets.UTF_8));
		// The table is shown absent first, so the later true proves that structureSave created it.
		assertEquals("false", rt.call("isTable", "^notes"));
		assertEquals("true", rt.call("menuClick", "Зміна структури бази"));
		assertEquals("notes - нотатки", waitFor("notes", "structure"));
		rt.call("structureSave");
		assertEquals("true", waitFor("true", "isTable", "^notes"));
	}
}
