/*
 * Starts the installation in a fresh install area, once as the service and once as the workbench.
 * It checks that the service logs in and runs a menu task, that a wrong password makes it exit
 * with code 1, and that the workbench builds its menu and saves debet.ini when it exits.
 */
package org.ixvefen.DebetApp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * The start: the installation under target/ started as the service and as the workbench
 */
public class DpStartIT {

	/**
	 * countEvents gives 0 when the query returns no snapshot. menuTexts reads the menu bar on the
	 * SWT UI thread, listing each top item followed by the items of its submenu.
	 */
	static final String PROBE = "function countEvents(task) {\n"
			+ "	var snap = App.getSnap(\"SELECT COUNT(*) FROM ^events WHERE ftask='\" + task + \"'\");\n"
			+ "	return snap == null ? 0 : Number(snap.item(0));\n"
			+ "}\n"
			+ "function menuTexts() {\n"
			+ "	var res = [];\n"
			+ "	org.eclipse.swt.widgets.Display.getDefault().syncExec(function() {\n"
			+ "		var bar = App.getMainShell().getMenuBar();\n"
			+ "		for (var i = 0; i < bar.getItemCount(); i++) {\n"
			+ "			var item = bar.getItem(i);\n"
			+ "			res.push(item.getText());\n"
			+ "			var menu = item.getMenu();\n"
			+ "			for (var j = 0; menu != null && j < menu.getItemCount(); j++)\n"
			+ "				res.push(menu.getItem(j).getText());\n"
			+ "		}\n"
			+ "	});\n"
			+ "	return res.join('|');\n"
			+ "}\n";

	static DpRuntime runtime() throws Exception {
		return new DpRuntime().probe(PROBE);
	}

	@Test
	public void serviceLogsInAndRunsAMenuTask() throws Exception {
		try (DpRuntime rt = runtime()) {
			rt.start("org.ixvefen.DebetApp.service", "user=admin", "password=admin");
			rt.waitReady();
			assertEquals("OK", rt.send("EXEC", "<COMMAND/>", "QUERY", "EXEC", "TASK", "hello.js", "TYPE", "r", "PARAM", "").getType());
			double count = 0;
			// The task runs in the background, so its journal row is polled for up to 30 s.
			for (int i = 0; i < 60 && count == 0; i++, Thread.sleep(500))
				count = Double.parseDouble(rt.call("countEvents", "hello.js"));
			assertEquals(rt.console(), 1, count, 0);
		}
	}

	@Test
	public void serviceRefusesAWrongPassword() throws Exception {
		try (DpRuntime rt = runtime()) {
			// waitExit returns null on timeout, which also fails against exit code 1.
			rt.start("org.ixvefen.DebetApp.service", "user=admin", "password=nimda");
			assertEquals(rt.console(), Integer.valueOf(1), rt.waitExit(180));
		}
	}

	@Test
	public void workbenchShowsTheSubsystemMenuAndSavesDebetIniOnClose() throws Exception {
		try (DpRuntime rt = runtime()) {
			rt.start(null, "user=admin", "password=admin");
			rt.waitReady();
			String menu = "";
			// The menu can still be incomplete when the program is ready, so it is polled until
			// the subsystem item appears.
			for (int i = 0; i < 60 && !menu.contains("Привітання"); i++, Thread.sleep(500))
				menu = rt.call("menuTexts");
			assertTrue(menu, menu.startsWith("Файл|Привітання|Консоль JavaScript"));

			// The exit command opens a confirmation box, which answerYes confirms; exit code 0
			// follows, and debet.ini then holds the last organisation and user.
			rt.send("EXEC", "<COMMAND/>", "QUERY", "EXEC", "TASK", "Exit", "TYPE", "s", "PARAM", "");
			rt.answerYes();
			assertEquals(rt.console(), Integer.valueOf(0), rt.waitExit(60));
			Properties ini = new Properties();
			try (FileInputStream in = new FileInputStream(new File(rt.settings(), "debet.ini"))) {
				ini.load(in);
			}
			assertEquals("1", ini.getProperty("LASTORG"));
			assertEquals("admin", ini.getProperty("USER"));
		}
	}
}
