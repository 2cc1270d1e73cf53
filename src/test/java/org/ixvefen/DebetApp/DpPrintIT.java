package org.ixvefen.DebetApp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;
import org.junit.Test;

/**
 * Printing in the workbench: the sample report and office templates of
 * scripts/sample_print.js filled from its print object, the client list printed and exported to Calc
 */
public class DpPrintIT {

	static final String PROBE = "Task.include(\"sample_print.js\");\n"
			+ "var Display = org.eclipse.swt.widgets.Display;\n"
			+ "function officePort(port) {\n"
			+ "	var old = String(App.getPar(\"OOPORT\"));\n"
			+ "	App.setPar(\"OOPORT\", java.lang.Integer.valueOf(port));\n"
			+ "	return old;\n"
			+ "}\n"
			+ "function report(file) {\n"
			+ "	printReport(file);\n"
			+ "	return 1;\n"
			+ "}\n"
			+ "function office(type, file) {\n"
			+ "	printOffice(type, file);\n"
			+ "	return 1;\n"
			+ "}\n"
			+ "function openList() {\n" // as the menu does (the peer server's EXEC disposes the task of a list)
			+ "	Display.getDefault().asyncExec(function() {\n"
			+ "		new Packages.org.ixvefen.DebetApp.DpTask(App).runTask(\"l\", \"sample_list.js\");\n"
			+ "	});\n"
			+ "	return 1;\n"
			+ "}\n"
			+ "function listGrid() {\n"
			+ "	var task = App.getActiveTask();\n"
			+ "	return task == null ? null : task.getScriptEngine().getObjectProperty(null, \"grid\");\n"
			+ "}\n"
			+ "function listRows() {\n"
			+ "	var n = 0;\n"
			+ "	Display.getDefault().syncExec(function() {\n"
			+ "		var grid = listGrid();\n"
			+ "		n = grid == null || grid.getTable() == null ? 0 : grid.getTable().getRowCount();\n"
			+ "	});\n"
			+ "	return n;\n"
			+ "}\n"
			+ "function listPrint(file) {\n"
			+ "	var res = \"\";\n"
			+ "	Display.getDefault().syncExec(function() {\n"
			+ "		listGrid().runDefaultPrint(App.UR(\"Клієнти|Клиенты\"));\n"
			+ "		var editor = App.getActiveEditor();\n"
			+ "		var jp = editor.getReportViewer().getDocument();\n"
			+ "		net.sf.jasperreports.engine.JasperExportManager.exportReportToPdfFile(jp, file);\n"
			+ "		res = editor.getClass().getName() + \" \" + jp.getPages().size();\n"
			+ "	});\n"
			+ "	return res;\n"
			+ "}\n"
			+ "function listCalc(file) {\n"
			+ "	Display.getDefault().syncExec(function() {\n"
			+ "		var exp = listGrid().getSCalcExport();\n"
			+ "		exp.print();\n"
			+ "		exp.save(file);\n"
			+ "		exp.close();\n"
			+ "	});\n"
			+ "	return 1;\n"
			+ "}\n";

	static String pdfText(File pdf) throws Exception {
		Process p = new ProcessBuilder("pdftotext", "-layout", pdf.getPath(), "-").start();
		String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		return text.replaceAll(" +", " ");
	}

	static String cells(File xls, int first, int last) throws Exception {
		StringBuilder s = new StringBuilder();
		try (FileInputStream in = new FileInputStream(xls)) {
			HSSFSheet sheet = new HSSFWorkbook(in).getSheetAt(0);
			for (int i = 0; i <= sheet.getLastRowNum(); i++)
				for (int j = first; j <= last && sheet.getRow(i) != null; j++)
					s.append(sheet.getRow(i).getCell(j) == null ? "" : sheet.getRow(i).getCell(j).toString()).append(j < last ? "|" : "\n");
		}
		return s.toString().replaceAll("(\\|*\\n)+", "\n");
	}

	@Test
	public void reportsAndTemplatesAreFilledAndTheListPrintedAndExported() throws Exception {
		try (DpRuntime rt = new DpRuntime().probe(PROBE)) {
			rt.start(null, "user=admin", "password=admin");
			rt.waitReady();
			String port = String.valueOf(DpRuntime.freePort());
			assertEquals("8100", rt.call("officePort", port));

			// the sample report filled from the print object of sample_print.js, saved as PDF
			File pdf = new File(rt.root, "clients.pdf");
			rt.call("report", pdf.getPath());
			assertEquals("Клієнти\nНазва Вид\nТОВ \"Світанок\" 1\nПП Коваль 2\nРазом 2\n",
					pdfText(pdf).replaceAll("\\s*\n[\\s\f]*", "\n").trim() + "\n");

			// the Calc and Writer templates filled through LibreOffice (started on a free port) and saved
			File xls = new File(rt.root, "clients.xls");
			rt.call("office", "scalc", xls.getPath());
			assertEquals("Клієнти\nНазва|Вид|Діючий\nТОВ \"Світанок\"|1.0|1.0\nПП Коваль|2.0|1.0\nРазом|2.0\n", cells(xls, 0, 2));
			File doc = new File(rt.root, "clients.doc");
			rt.call("office", "swriter", doc.getPath());
			try (FileInputStream in = new FileInputStream(doc)) {
				assertEquals("Звіт: Клієнти|№|Назва|Вид||1|ТОВ \"Світанок\"|1||2|ПП Коваль|2||Разом||2|||",
						new HWPFDocument(in).getRange().text().replaceAll("[\\r\\u0007]", "|"));
			}

			// the client list: exported to Calc, printed automatically to the report viewer and from it to PDF
			rt.call("openList");
			String rows = "0.0";
			for (int i = 0; i < 60 && rows.equals("0.0"); i++, Thread.sleep(500))
				rows = rt.call("listRows");
			File listXls = new File(rt.root, "list.xls");
			rt.call("listCalc", listXls.getPath());
			assertEquals("Назва|Вид|Дата|Діючий\nТОВ \"Світанок\"|1.0|02.01.2024|1.0\nПП Коваль|2.0|15.03.2024|1.0\n", cells(listXls, 1, 4));
			File listPdf = new File(rt.root, "list.pdf");
			assertEquals("org.ixvefen.print.DpJasperViewer 1", rt.call("listPrint", listPdf.getPath()));
			String text = pdfText(listPdf);
			assertTrue(text, text.contains("Клієнти Організація: Debet Plus") && text.contains("Назва Вид Дата Діючий")
					&& text.contains("ТОВ \"Світанок\" 1 02.01.2024 1") && text.contains("ПП Коваль 2 15.03.2024 1")
					&& text.contains("Сторінка 1"));
		}
	}
}
