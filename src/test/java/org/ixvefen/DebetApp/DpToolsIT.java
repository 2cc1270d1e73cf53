/*
 * Starts the workbench with a script probe (PROBE) and drives it through rt.call, checking the
 * strings the probe functions return and the files they leave in the runtime's work and root
 * folders. Numeric script results come back formatted as "1.0" or "0.0", which is why most asserts
 * compare with those strings. One test records a test of the sample form, replays it once against
 * the recorded table etalon and once after the etalon is edited, when the replay must fail. The
 * other covers an update from a folder, the compare editor, a report expression, and reading and
 * writing xls, xlsx and doc files. Each test opens its own DpRuntime in try-with-resources, so no
 * state passes between them.
 */
package org.ixvefen.DebetApp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * The remaining tools in the workbench
 */
public class DpToolsIT {

	/**
	 * Script functions for the workbench; press, fillForm, formOpen, compare and activeEditor
	 * touch widgets inside syncExec, while startTest and update use asyncExec so the call returns
	 * while the window or box opens. press looks only at each shell's direct children and one
	 * level of composite children, and returns '' until a button with that label exists, which
	 * callers use to poll. storeClient inserts the last client of the sample's file as row fcl
	 * 900, and resetClients deletes that row and rewrites the file. evalExpr builds one row with
	 * FSUM 12.5, so discounted is 12.5 - 2.5 = 10.
	 */
	static final String PROBE = "var Display = org.eclipse.swt.widgets.Display;\n"
			+ "Task.include(\"sample_clients.js\");\n"
			+ "function press(label) {\n" // selects a button of an open dialog, returns the dialog's texts
			+ "	var res = '';\n"
			+ "	Display.getDefault().syncExec(function() {\n"
			+ "		var shells = Display.getDefault().getShells();\n"
			+ "		for (var i = 0; i < shells.length; i++) {\n"
			+ "			var ctrls = shells[i].getChildren(), texts = [], button = null;\n"
			+ "			for (var j = 0; j < ctrls.length; j++) {\n"
			+ "				var sub = ctrls[j] instanceof org.eclipse.swt.widgets.Composite ? ctrls[j].getChildren() : [ctrls[j]];\n"
			+ "				for (var k = 0; k < sub.length; k++) {\n"
			+ "					if (sub[k] instanceof org.eclipse.swt.widgets.Label) texts.push(sub[k].getText());\n"
			+ "					if (sub[k] instanceof org.eclipse.swt.widgets.Button && sub[k].getText() == label) button = sub[k];\n"
			+ "				}\n"
			+ "			}\n"
			+ "			if (button != null) {\n"
			+ "				res = texts.join('|');\n"
			+ "				button.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());\n"
			+ "				return;\n"
			+ "			}\n"
			+ "		}\n"
			+ "	});\n"
			+ "	return res;\n"
			+ "}\n"
			+ "function startTest(dir, write) {\n" // records (write) or replays the test "client" of the sample form
			+ "	App.createTest('client', write == 'true', dir);\n"
			+ "	App.getTest().setAuto(write != 'true');\n"
			+ "	Display.getDefault().asyncExec(function() {\n"
			+ "		App.showWindow('sample_form.xml', 'XMLDLG', null, null);\n"
			+ "	});\n"
			+ "	return 1;\n"
			+ "}\n"
			+ "function formTask() {\n"
			+ "	var tasks = App.getRunTask();\n"
			+ "	for (var i = 0; i < tasks.length; i++)\n"
			+ "		if (tasks[i].getTaskName() == 'sample_form.xml' && tasks[i].getScriptEngine() != null)\n"
			+ "			return tasks[i];\n"
			+ "	return null;\n"
			+ "}\n"
			+ "function fillForm(name, kind) {\n" // a recorded step: the values entered, saved by the test, OK
			+ "	var res = 0;\n"
			+ "	Display.getDefault().syncExec(function() {\n"
			+ "		var task = formTask();\n"
			+ "		if (task == null) return;\n"
			+ "		var eng = task.getScriptEngine();\n"
			+ "		eng.getObjectProperty(null, 'edName').setValue(name);\n"
			+ "		eng.getObjectProperty(null, 'cbKind').setValue(kind);\n"
			+ "		App.getTest().saveParam(eng.getObjectProperty(null, 'FORM'));\n"
			+ "		eng.getObjectProperty(null, 'btnOK').setFocus();\n"
			+ "		eng.getObjectProperty(null, 'btnOK').notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());\n"
			+ "		res = 1;\n"
			+ "	});\n"
			+ "	return res;\n"
			+ "}\n"
			+ "function formOpen() {\n"
			+ "	var res = 0;\n"
			+ "	Display.getDefault().syncExec(function() { res = formTask() == null ? 0 : 1; });\n"
			+ "	return res;\n"
			+ "}\n"
			+ "function storeClient() {\n" // the last client of the sample's file into ^listcl: its etalon recorded or compared
			+ "	var tbl = readClients();\n"
			+ "	tbl.MoveLast();\n"
			+ "	var sql = \"INSERT INTO ^listcl (fcl, fcod, ftxt) VALUES (900, \" + tbl.getValue('FKIND') + \", '\" + tbl.getValue('FNAME') + \"')\";\n"
			+ "	App.ExecuteSQL(sql);\n"
			+ "	App.runDBTest(sql);\n"
			+ "	var errors = App.getTest().getSqlError();\n" // lines of the test's errors.txt
			+ "	Display.getDefault().syncExec(function() { App.closeTest(); });\n"
			+ "	return errors;\n"
			+ "}\n"
			+ "function resetClients(csv) {\n"
			+ "	App.ExecuteSQL('DELETE FROM ^listcl WHERE fcl = 900');\n"
			+ "	App.writeToFile(csv, sClientsFile, 'UTF-8');\n"
			+ "	return 1;\n"
			+ "}\n"
			+ "function newer(dir) {\n"
			+ "	App.setPar(\"UPDATEDIR\", dir);\n"
			+ "	return String(App.getUpdateManager().checkForUpdate(false));\n"
			+ "}\n"
			+ "function update() {\n"
			+ "	Display.getDefault().asyncExec(function() {\n"
			+ "		App.getUpdateManager().update();\n"
			+ "	});\n"
			+ "	return 1;\n"
			+ "}\n"
			+ "function compare(file1, file2) {\n"
			+ "	Display.getDefault().syncExec(function() {\n"
			+ "		App.compareFiles(file1, file2);\n"
			+ "	});\n"
			+ "	return 1;\n"
			+ "}\n"
			+ "function activeEditor() {\n"
			+ "	var res = '';\n"
			+ "	Display.getDefault().syncExec(function() {\n"
			+ "		var ed = App.getActiveEditor();\n"
			+ "		res = ed == null ? 'null' : ed.getClass().getName();\n"
			+ "		if (ed != null && ed.getEditorInput() instanceof org.eclipse.compare.CompareEditorInput) {\n"
			+ "			var node = ed.getEditorInput().getCompareResult();\n"
			+ "			res += '|' + node.getLeft().getName() + '|' + node.getRight().getName();\n"
			+ "			res += '|' + new java.util.Scanner(node.getRight().getContents(), 'UTF-8').useDelimiter('\\\\z').next();\n"
			+ "		}\n"
			+ "	});\n"
			+ "	return res;\n"
			+ "}\n"
			+ "function evalExpr(expr) {\n"
			+ "	var tbl = App.createObjectTable();\n"
			+ "	tbl.AddNew();\n"
			+ "	tbl.setValue('ID', 1);\n"
			+ "	tbl.setValue('FSUM', 12.5);\n"
			+ "	tbl.Update();\n"
			+ "	tbl.MoveFirst();\n"
			+ "	var ev = App.createDpEval(null);\n"
			+ "	ev.setRowTable(tbl);\n"
			+ "	ev.addExpr('discounted', 'rFSUM - 2.5');\n"
			+ "	return String(ev.eval(expr));\n"
			+ "}\n"
			+ "function excel(file) {\n"
			+ "	var wb = Packages.org.ixvefen.DebetApp.DebetApp.createExcelWorkbook();\n"
			+ "	var row = wb.createSheet('Клієнти').createRow(0);\n"
			+ "	row.createCell(0).setCellValue('Каса');\n"
			+ "	row.createCell(1).setCellValue(10.5);\n"
			+ "	var out = new java.io.FileOutputStream(file);\n"
			+ "	wb.write(out);\n"
			+ "	out.close();\n"
			+ "	return read(file);\n"
			+ "}\n"
			+ "function read(file) {\n"
			+ "	var book = App.openExcelWorkbook(file);\n"
			+ "	if (book == null) return 'null';\n"
			+ "	var sheet = book.getSheetAt(0);\n"
			+ "	return sheet.getSheetName() + ' ' + sheet.getRow(0).getCell(0).getStringCellValue() + ' ' + sheet.getRow(0).getCell(1).getNumericCellValue();\n"
			+ "}\n"
			+ "function word(file, copy) {\n"
			+ "	App.saveWordDocument(' Звіт', file);\n"
			+ "	var doc = App.openWordDocument(file);\n"
			+ "	doc.getRange().insertBefore('Копія ');\n"
			+ "	App.saveWordDocument(doc, copy);\n"
			+ "	return 1;\n"
			+ "}\n";


	/**
	 * Whole file read as UTF-8; used for the clients file, the recorded step files and errors.txt.
	 */
	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Polls every 500 ms, up to 40 times (20 s), while the clients file still holds its content
	 * from before the replay, that is until the replayed form has saved a client.
	 */
	static void waitForm(DpRuntime rt, File csv, String clients) throws Exception {
		// A timeout ends the loop without failing; the caller's assert on the file then reports
		// the problem.
		for (int i = 0; i < 40 && read(csv).equals(clients); i++)
			Thread.sleep(500);
	}

	/** records a test of the sample form (a client entered and saved, its table row as the etalon) and replays it */
	@Test
	public void formTestRecordedAndReplayedAgainstTheTableEtalon() throws Exception {
		// The probe is attached before start so its functions can be called once waitReady
		// returns.
		try (DpRuntime rt = new DpRuntime().probe(PROBE)) {
			rt.start(null, "user=admin", "password=admin");
			rt.waitReady();
			// The recorded tests go under the runtime root; clients.csv is the file the sample
			// form appends saved clients to, as the replay asserts show.
			File tests = new File(rt.root, "tests"), csv = new File(rt.work, "clients.csv");
			// The file's original content is kept to restore it before each replay and to notice
			// when a replay has saved.
			String clients = read(csv);
			// "true" records: the test is created for writing with auto-replay off, and the sample
			// form is opened without waiting.
			rt.call("startTest", tests.getPath(), "true");
			// formOpen gives "0.0" until the form's task has a script engine; this waits up to 20
			// s.
			for (int i = 0; i < 40 && rt.call("formOpen").equals("0.0"); i++)
				Thread.sleep(500);
			// "1.0" means the form task was found and OK pressed; kind "2" shows up as FCOD="2" in
			// the etalon below.
			assertEquals("1.0", rt.call("fillForm", "ТОВ Тест", "2"));
			// "0": the recording's database check left no error lines.
			assertEquals("0", rt.call("storeClient"));
			// Step 1 of the test named client holds the form values saved by saveParam and the
			// table snapshot taken by runDBTest.
			File step = new File(tests, "client/1");
			assertTrue(read(new File(step, "sample_form.xml")).contains("<edName>ТОВ Тест</edName>"));
			File etalon = new File(step, "tables/listcl1.xml");
			assertTrue(read(etalon), read(etalon).contains("FCOD=\"2\" FTXT=\"ТОВ Тест\""));

			// replayed: the form filled from the record and saved, the table compared with the etalon
			rt.call("resetClients", clients);
			// "false" replays with auto on, so the recorded step fills and confirms the form
			// without fillForm.
			rt.call("startTest", tests.getPath(), "false");
			// Waits for the replayed save to change the clients file.
			waitForm(rt, csv, clients);
			// The replayed client is appended after the restored content as name;kind;... with the
			// recorded values.
			assertTrue(read(csv), read(csv).startsWith(clients + "ТОВ Тест;2;"));
			// The table row matches the etalon, so the replay reports no errors.
			assertEquals("0", rt.call("storeClient"));

			// the etalon differs: the replay fails
			Files.write(etalon.toPath(), read(etalon).replace("ТОВ Тест", "ТОВ Інший").getBytes(StandardCharsets.UTF_8));
			// Restored again so the replay writes the same row that is now compared with the
			// edited etalon.
			rt.call("resetClients", clients);
			rt.call("startTest", tests.getPath(), "false");
			waitForm(rt, csv, clients);
			// A mismatch makes storeClient return something other than "0".
			assertNotEquals("0", rt.call("storeClient"));
			// The errors are written to errors.txt in the test's folder.
			String errors = read(new File(tests, "client/errors.txt"));
			// The expected value comes from the edited etalon, the actual value from the table.
			assertTrue(errors, errors.contains("DBTester: listcl> value (table=listcl1, row=0, col=FTXT) expected:<ТОВ [Інший]> but was:<ТОВ [Тест]>"));
		}
	}

	/** an update from a folder, two files compared, a report expression, Excel and Word files */
	@Test
	public void updateCompareEvalAndOfficeFiles() throws Exception {
		// Fresh runtime and probe, so nothing from the form test carries over.
		try (DpRuntime rt = new DpRuntime().probe(PROBE)) {
			rt.start(null, "user=admin", "password=admin");
			rt.waitReady();

			// update.xml of the update folder: the same version is no update, a newer one is installed
			File upd = new File(rt.root, "upd");
			// The update folder mirrors the work folder: update.xml lists one file and one
			// directory to copy into work.
			new File(upd, "work/scripts").mkdirs();
			new File(upd, "work/rpt/new").mkdirs();
			Files.write(new File(upd, "work/scripts/upd.js").toPath(), "// оновлено\n".getBytes(StandardCharsets.UTF_8));
			Files.write(new File(upd, "work/rpt/new/a.txt").toPath(), "a".getBytes());
			// %s takes the version; the source entries stay the same for both versions.
			String xml = "<update version=\"%s\"><source><file src=\"work/scripts/upd.js\"/><dir src=\"work/rpt/new\"/></source></update>";
			// 12.0.0 is the running version (the box below reports it as current), so
			// checkForUpdate answers false.
			Files.write(new File(upd, "update.xml").toPath(), String.format(xml, "12.0.0").getBytes());
			// newer also points UPDATEDIR at this folder, which the later update call uses.
			assertEquals("false", rt.call("newer", upd.getPath()));
			// 12.0.1 is newer than the running version, so update proceeds.
			Files.write(new File(upd, "update.xml").toPath(), String.format(xml, "12.0.1").getBytes());
			// update runs asynchronously so the test can answer its boxes with press.
			rt.call("update");
			String box = "";
			// Polls every 500 ms, up to 40 times, until a box with a "Да" button appears; press
			// returns that box's labels.
			for (int i = 0; i < 40 && box.isEmpty(); i++, Thread.sleep(500))
				box = rt.call("press", "Да");
			// The confirmation box names both the new and the current version.
			assertTrue(box, box.contains("Нова версія - 12.0.1") && box.contains("Поточна версія - 12.0.0"));
			box = "";
			// Reset so the next loop waits for the second box instead of ending at once.
			for (int i = 0; i < 40 && box.isEmpty(); i++, Thread.sleep(500))
				box = rt.call("press", "Нет"); // no restart
			// The listed file and the listed directory's content are now in the work folder.
			assertEquals("// оновлено\n", read(new File(rt.work, "scripts/upd.js")));
			assertEquals("a", read(new File(rt.work, "rpt/new/a.txt")));

			// two files in the compare editor
			File f1 = new File(rt.root, "a.txt"), f2 = new File(rt.root, "b.txt");
			// The two files differ only in their second line.
			Files.write(f1.toPath(), "один\nдва\n".getBytes(StandardCharsets.UTF_8));
			Files.write(f2.toPath(), "один\nтри\n".getBytes(StandardCharsets.UTF_8));
			rt.call("compare", f1.getPath(), f2.getPath());
			String editor = "";
			// activeEditor gives just a class name until a compare editor is active, and adds '|'
			// parts only then.
			for (int i = 0; i < 20 && !editor.contains("|"); i++, Thread.sleep(500))
				editor = rt.call("activeEditor");
			// Left is the first file, right the second, followed by the right side's full text.
			assertEquals("org.eclipse.compare.internal.CompareEditor|" + f1 + "|" + f2 + "|один\nтри\n", editor);

			// a report expression: an expression over the row table times a parameter (COUNT_MAXLOAD 5)
			assertEquals("50.0", rt.call("evalExpr", "discounted * COUNT_MAXLOAD"));

			// Excel: written and read back (xls), an xlsx read, no file
			assertEquals("Клієнти Каса 10.5", rt.call("excel", new File(rt.root, "book.xls").getPath()));
			// Written here with POI directly, so reading is checked on an xlsx that the workbench
			// did not write.
			File xlsx = new File(rt.root, "book.xlsx");
			try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
				Row row = book.createSheet("Банк").createRow(0);
				row.createCell(0).setCellValue("Рахунок");
				row.createCell(1).setCellValue(2.0);
				book.write(out);
			}
			// The cell value 2.0 is a script number, so concatenation prints it as "2", while 10.5
			// above prints as "10.5".
			assertEquals("Банк Рахунок 2", rt.call("read", xlsx.getPath()));
			// openExcelWorkbook gives null for a missing file, which read turns into 'null'.
			assertEquals("null", rt.call("read", new File(rt.root, "none.xls").getPath()));

			// Word: text appended to a document, the document saved under another name
			File doc = new File(rt.root, "note.doc"), copy = new File(rt.root, "copy.doc");
			// The document comes from the test's resources and is copied into the runtime root.
			Files.copy(getClass().getResourceAsStream("note.doc"), doc.toPath());
			// word appends text to the file, reopens it, inserts a prefix at the start and saves
			// it as the copy.
			rt.call("word", doc.getPath(), copy.getPath());
			try (FileInputStream in = new FileInputStream(copy)) {
				// The copy's text is the inserted prefix, the document's own text, a paragraph end
				// \r and the appended text.
				assertEquals("Копія Debet Plus\r Звіт", new HWPFDocument(in).getRange().text());
			}
		}
	}
}
