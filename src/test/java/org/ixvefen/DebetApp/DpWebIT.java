/*
 * Starts one workbench for all tests of the class, runs its embedded Tomcat on a free port and
 * sends requests through one HttpClient whose cookie manager keeps the session between requests
 * and between tests. The servlet test checks that the script task answers with the login form
 * until a successful auth request, and with the page after it. The web desktop tests check the
 * session's desktop title over HTTP, then build a web application inside the workbench through the
 * probe, open a form from its menu, fill it and confirm it, and look for the saved client in
 * clients.csv.
 */
package org.ixvefen.DebetApp;

import static org.junit.Assert.*;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web: the embedded Tomcat started by the program, the servlet task runner behind
 * its login, and the web desktop built on the thinwire stand-in
 */
public class DpWebIT {

	/**
	 * tomcat returns whether the server started, as a string. webDesktop reads the frame title and
	 * the text of every top-level menu item and its children, fires the item 'Клієнт (веб)', and
	 * walks the first dialog recursively. It lists each control by class, adding its text for text
	 * components other than TextField, DropDownDateBox and Button, then types the name into the
	 * first TextField, selects row 1 of the grid box and clicks the first button. The result joins
	 * these parts with '|', ending with the number of dialogs still open.
	 */
	static final String PROBE = "function tomcat(port) {\n"
			+ "	return String(App.startTomcat(Number(port)));\n"
			+ "}\n"
			// a web session as the thinwire servlet starts it: the desktop's frame, its menu, a form chosen there
			+ "function webDesktop(name) {\n"
			+ "	var ui = Packages.thinwire.ui;\n"
			+ "	var wa = new Packages.thinwire.render.web.WebApplication('org.ixvefen.DebetApp.web.Main', []);\n"
			+ "	wa.start();\n"
			+ "	var frame = wa.getFrame(), menu = frame.getMenu(), r = [frame.getTitle()], texts = [], form = null;\n"
			+ "	var top = menu.getRootItem().getChildren();\n"
			+ "	for (var i = 0; i < top.size(); i++) {\n"
			+ "		texts.push(top.get(i).getText());\n"
			+ "		for (var j = 0; j < top.get(i).getChildren().size(); j++) {\n"
			+ "			var item = top.get(i).getChildren().get(j);\n"
			+ "			texts.push(item.getText());\n"
			+ "			if (item.getText() == 'Клієнт (веб)')\n"
			+ "				form = item;\n"
			+ "		}\n"
			+ "	}\n"
			+ "	r.push(texts.join(','));\n"
			+ "	menu.fireAction(new ui.event.ActionEvent('click', form));\n"
			+ "	var dlg = frame.getDialogs().get(0), ctrls = [], text = null, combo = null, ok = null;\n"
			+ "	function walk(c) {\n"
			+ "		for (var k = 0; k < c.getChildren().size(); k++) {\n"
			+ "			var ch = c.getChildren().get(k), cls = ch.getClass().getSimpleName();\n"
			+ "			if (ch instanceof ui.Container)\n"
			+ "				walk(ch);\n"
			+ "			else\n"
			+ "				ctrls.push(ch instanceof ui.AlignTextComponent && cls != 'TextField' && cls != 'DropDownDateBox' && cls != 'Button' ? cls + ':' + ch.getText() : cls);\n"
			+ "			if (ch instanceof ui.TextField && text == null)\n"
			+ "				text = ch;\n"
			+ "			if (ch instanceof ui.DropDownGridBox)\n"
			+ "				combo = ch;\n"
			+ "			if (ch instanceof ui.Button && ok == null)\n"
			+ "				ok = ch;\n"
			+ "		}\n"
			+ "	}\n"
			+ "	walk(dlg);\n"
			+ "	r.push(ctrls.join(','));\n"
			+ "	text.setText(name);\n"
			+ "	combo.getComponent().getRows().get(1).setSelected(true);\n"
			+ "	ok.fireAction(new ui.event.ActionEvent('click', ok));\n"
			+ "	r.push(frame.getDialogs().size());\n"
			+ "	return r.join('|');\n"
			+ "}\n";

	/**
	 * Static and shared by all tests; created in start and closed in stop.
	 */
	static DpRuntime rt;
	/**
	 * The CookieManager stores the session cookie, so a login holds for every later request of
	 * this client.
	 */
	static HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		rt = new DpRuntime().probe(PROBE);
		rt.start(null, "user=admin", "password=admin"); // the web desktop's menu is the main window's (none in the service)
		rt.waitReady();
		// A free port for Tomcat; base is built from it and used by get.
		int port = DpRuntime.freePort();
		base = "http://localhost:" + port;
		// The console output is the failure message, so a failed start shows the workbench's log.
		assertEquals(rt.console(), "true", rt.call("tomcat", String.valueOf(port)));
	}

	@AfterClass
	public static void stop() throws Exception {
		// Null when start failed before the runtime was created.
		if (rt != null)
			rt.close();
	}

	/**
	 * Every request is expected to answer 200; otherwise the assert fails with the body as its
	 * message.
	 */
	static String get(String path) throws Exception {
		HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		assertEquals(res.body(), 200, res.statusCode());
		return res.body();
	}

	@Test
	public void servletRunsTheScriptTaskOnlyAfterTheLogin() throws Exception {
		// A wrong password is answered with an error text in a 200 body, not with an HTTP error.
		assertTrue(get("/debetserv?task=auth&login=admin&password=nimda").contains("incorect login or password"));
		// Without a successful login the task runs no script: the answer is a login form with a
		// password field and no page heading.
		String page = get("/debetserv?task=web/page.js");
		assertFalse(page, page.contains("<h1>"));
		assertTrue(page, page.contains("name=\"password\""));
		// No U+FFFD replacement character, so the body decoded as UTF-8 without bad bytes.
		assertFalse(page, page.contains("\ufffd"));

		// A successful auth answers an empty body; the session cookie kept by the client carries
		// the login.
		assertEquals("", get("/debetserv?task=auth&login=admin&password=admin").trim());
		// The same request now runs web/page.js and returns its page with the login name.
		page = get("/debetserv?task=web/page.js");
		assertTrue(page, page.startsWith("<html>"));
		assertTrue(page, page.contains("<h1>Debet Plus</h1><p id=\"login\">admin</p>"));
	}

	@Test
	public void webDesktopServletStartsTheDesktopOfTheSession() throws Exception {
		// The desktop servlet answers with the title of the session's frame.
		assertEquals("Debet Plus", get("/web").trim());
	}

	@Test
	public void webDesktopMenuOpensTheFormAndOkRunsItsHandler() throws Exception {
		// Expected parts: the frame title, the menu texts, the dialog's controls, then 0 open
		// dialogs after OK.
		assertEquals(rt.console(), "Debet Plus"
				+ "|Файл,Привітання,Консоль JavaScript,Клієнт,Клієнти,Клієнт (веб)"
				+ ",Сервіс,Робочий стіл,Панель підсистеми,Гаджети,Параметри,Адміністрування,Зміна структури бази"
				+ "|Label:Назва,TextField,Label:Вид,DropDownGridBox:Покупець,Label:Дата,DropDownDateBox,Label:Діючий,CheckBox:,Button,Button"
				+ "|0", rt.call("webDesktop", "Веб-клієнт"));
		// The OK handler appends the client to the same clients.csv the desktop form uses.
		String clients = new String(Files.readAllBytes(new File(rt.work, "clients.csv").toPath()), StandardCharsets.UTF_8);
		// The line ends with the name, kind 2, today's date as dd.MM.yyyy and 1.
		assertTrue(clients, clients.endsWith("Веб-клієнт;2;" + new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + ";1\n"));
	}
}
