package org.ixvefen.DebetApp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.ixvefen.messager.IDpSendable;
import org.junit.Test;

/**
 * The start: the installation under target/ started as the service and as the workbench
 */
public class DpStartIT {

	static final String PROBE = "function ready() {\n	return 1;\n}\n"
			+ "function countEvents(task) {\n"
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

	/** calls a function of probe.js in the running program, with string parameters */
	static String call(DpRuntime rt, String func, String... params) throws Exception {
		StringBuilder xml = new StringBuilder("<function><params>");
		for (String p : params)
			xml.append("<param type=\"string\">").append(p).append("</param>");
		IDpSendable ret = rt.send("EXEC", xml + "</params></function>", "QUERY", "FUNCTION", "FUNCNAME", func, "INCLUDE", "probe.js");
		assertEquals(ret.getAttribute("ERR"), "OK", ret.getType());
		return ret.getContent().getTextContent();
	}

	/** waits until the program has logged in and connected: its tasks run from then on */
	static void waitReady(DpRuntime rt) throws Exception {
		assertTrue(rt.console(), rt.waitServer(180));
		for (int i = 0; i < 240; i++, Thread.sleep(500)) {
			IDpSendable ret = rt.send("EXEC", "<function><params/></function>", "QUERY", "FUNCTION", "FUNCNAME", "ready", "INCLUDE", "probe.js");
			if ("OK".equals(ret.getType()))
				return;
		}
		fail(rt.console());
	}

	static String xdotool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "xdotool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	/** clicks Yes in the confirmation box: the unnamed visible window of dialog size, Yes on its right */
	static void answerYes() throws Exception {
		for (int i = 0; i < 40; i++, Thread.sleep(500))
			for (String w : xdotool("search", "--onlyvisible", "--name", "").split("\n")) {
				if (w.isEmpty() || !xdotool("getwindowname", w).trim().isEmpty())
					continue;
				Properties geo = new Properties();
				geo.load(new StringReader(xdotool("getwindowgeometry", "--shell", w)));
				int x = Integer.parseInt(geo.getProperty("X")), y = Integer.parseInt(geo.getProperty("Y"));
				int width = Integer.parseInt(geo.getProperty("WIDTH")), height = Integer.parseInt(geo.getProperty("HEIGHT"));
				if (width < 100 || width > 800)
					continue;
				xdotool("mousemove", String.valueOf(x + width * 3 / 4), String.valueOf(y + height - 15), "click", "1");
				return;
			}
		fail("no confirmation box");
	}

	static DpRuntime runtime() throws Exception {
		DpRuntime rt = new DpRuntime();
		Files.write(new File(rt.work, "scripts/probe.js").toPath(), PROBE.getBytes(StandardCharsets.UTF_8));
		return rt;
	}

	@Test
	public void serviceLogsInAndRunsAMenuTask() throws Exception {
		try (DpRuntime rt = runtime()) {
			rt.start("org.ixvefen.DebetApp.service", "user=admin", "password=admin");
			waitReady(rt);
			assertEquals("OK", rt.send("EXEC", "<COMMAND/>", "QUERY", "EXEC", "TASK", "hello.js", "TYPE", "r", "PARAM", "").getType());
			double count = 0;
			for (int i = 0; i < 60 && count == 0; i++, Thread.sleep(500))
				count = Double.parseDouble(call(rt, "countEvents", "hello.js"));
			assertEquals(rt.console(), 1, count, 0);
		}
	}

	@Test
	public void serviceRefusesAWrongPassword() throws Exception {
		try (DpRuntime rt = runtime()) {
			rt.start("org.ixvefen.DebetApp.service", "user=admin", "password=nimda");
			assertEquals(rt.console(), Integer.valueOf(1), rt.waitExit(180));
		}
	}

	@Test
	public void workbenchShowsTheSubsystemMenuAndSavesDebetIniOnClose() throws Exception {
		try (DpRuntime rt = runtime()) {
			rt.start(null, "user=admin", "password=admin");
			waitReady(rt);
			String menu = "";
			for (int i = 0; i < 60 && !menu.contains("Привітання"); i++, Thread.sleep(500))
				menu = call(rt, "menuTexts");
			assertTrue(menu, menu.startsWith("Файл|Привітання|Консоль JavaScript"));

			rt.send("EXEC", "<COMMAND/>", "QUERY", "EXEC", "TASK", "Exit", "TYPE", "s", "PARAM", "");
			answerYes();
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
