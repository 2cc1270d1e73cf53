package org.ixvefen.DebetApp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The editors of the main window under Xvfb, opened by their commands and driven through their
 * own widgets (editors_probe.js): the organisations dialog, the command search, the menu editor
 * and the tool bar editor with its button, menu and bar dialogs; the report-form editor; the parameters
 * and the administration, checked at the next start; the gadget box's forms
 */
public class DpEditorsIT {

	static String waitFor(DpRuntime rt, String func, String... params) throws Exception {
		String res = "";
		for (int i = 0; i < 40 && res.isEmpty(); i++, Thread.sleep(500))
			res = rt.call(func, params);
		return res;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static DpRuntime runtime() throws Exception {
		return new DpRuntime().probe(new String(DpEditorsIT.class.getResourceAsStream("editors_probe.js").readAllBytes(), StandardCharsets.UTF_8));
	}

	// the program closed (Exit, confirmed) and started again as the user
	static void restart(DpRuntime rt, String user, String password) throws Exception {
		rt.send("EXEC", "<COMMAND/>", "QUERY", "EXEC", "TASK", "Exit", "TYPE", "s", "PARAM", "");
		rt.answerYes();
		assertEquals(rt.console(), Integer.valueOf(0), rt.waitExit(60));
		rt.start(null, "user=" + user, "password=" + password);
		rt.waitReady();
	}

	@Test
	public void editorsOnTheSample() throws Exception {
		try (DpRuntime rt = runtime()) {
			rt.start(null, "user=admin", "password=admin");
			rt.waitReady();

			// organisations: the sample organisation listed, its dialog shows its database and bases
			rt.runTask("s", "setOrganisations", "");
			assertEquals("1,1,DERBY,Зразок (Derby)", waitFor(rt, "orgs"));
			rt.call("pressIn", "DpEditBase.ORG_SETTINGS", "DpEditBase.EDIT");
			assertEquals("Зразок (Derby)/DERBY/ALL_MDB,ALL_MDB|CL_MDB,CL_MDB|UJ,UJ|EXT,EXT|UID,UID", waitFor(rt, "orgParams"));
			assertEquals("true", rt.call("closeOrgs"));
			assertEquals("true", rt.call("refreshOrgs"));

			// a form's tree and text field: keys, search, insertion, filter, the side button
			assertEquals("2/ABC|abc|one|three|two/new/false/0", rt.call("controls"));

			// command search: the menu's items found by a word, the found one runs its task
			rt.runTask("s", "openSearchCommand", "");
			assertEquals("Файл->Клієнт|Файл->Клієнти|Файл->Клієнт (веб)|Склад->Клієнти", waitFor(rt, "search", "клієнт"));
			assertEquals("Файл->Привітання", rt.call("search", "привіт"));
			rt.call("runFound", "Файл->Привітання");
			rt.answerYes();
			double count = 0;
			for (int i = 0; i < 40 && count != 1; i++, Thread.sleep(500))
				count = Double.parseDouble(rt.call("countTasks"));
			assertEquals(1, count, 0);

			// menu editor: the sample menu's tree, an item's fields, the item renamed and saved into userData/DpMenu.xml
			rt.runTask("s", "editMenu", "");
			assertEquals("Меню|Файл|Привітання|Консоль JavaScript|Клієнт|Клієнти|Клієнт (веб)"
					+ "|Сервіс|Робочий стіл|Панель підсистеми|Гаджети|Параметри|Адміністрування|Зміна структури бази|Склад|Клієнти", waitFor(rt, "menuTree"));
			assertEquals("useFilter=false,systems=Бухгалтерія", rt.call("menuSelect", "Меню"));
			assertEquals("ua=Привітання,ru=Приветствие,type=Сценарій,command=hello.js,par=,hotkey=CTRL + SHIFT + H,filter=",
					rt.call("menuSelect", "Привітання"));
			assertEquals("true", rt.call("menuRename", "Вітання"));
			String xml = read(new File(rt.work, "userData/DpMenu.xml"));
			assertTrue(xml, xml.contains("ua=\"Вітання\"") && xml.contains("command=\"hello.js\"") && !xml.contains("Привітання"));
			assertTrue(rt.call("mainMenu"), rt.call("mainMenu").startsWith("Вітання|"));

			// tool bar editor: the sample bars and buttons; a button and the menu edited, a bar added, saved
			rt.runTask("s", "showToolBarEditor", "");
			assertEquals("Зразок|Склад/| Картка клієнта|| Клієнти|---------------------|| Зразок   >>", waitFor(rt, "bars"));
			rt.call("editBarItem", "1");
			assertEquals("Клієнти,Клиенты,Таблиця,sample_list.js", waitFor(rt, "buttonEditor"));
			assertEquals("1", rt.call("rename", "DpToolButtonEditor.EDIT_COMMAND", "Список клієнтів", "DpToolButtonEditor.SAVE"));
			rt.call("editBarItem", "3");
			assertEquals("Українською:Зразок,Російською:Образец/| Картка клієнта|| Клієнти", waitFor(rt, "menuEditor"));
			assertEquals("1", rt.call("rename", "DpToolMenuEditor.EDIT_MENU", "Довідка", "DpToolMenuEditor.SAVE"));
			rt.call("pressIn", "DpToolbarEditor.EDIT_PANEL", "DpToolbarEditor.CREATE");
			assertEquals("Українською:,Російською:1", waitFor(rt, "newBar", "Моя панель", "Моя панель"));
			assertEquals("Зразок|Склад|Моя панель/", waitFor(rt, "bars"));
			assertEquals("Список клієнтів|Довідка", rt.call("saveBars"));
			xml = read(new File(rt.settings(), "admin/DpToolBar.xml"));
			assertTrue(xml, xml.contains("UA=\"Список клієнтів\"") && xml.contains("UA=\"Довідка\"") && xml.contains("UA=\"Моя панель\""));

			// report-form editor: a description opens in the Plastic XP look
			File descr = new File(rt.work, "rpt/balance.xml");
			Files.write(descr.toPath(), "<DpFrmRep name=\"Баланс\"><rem>Баланс</rem></DpFrmRep>".getBytes(StandardCharsets.UTF_8));
			assertEquals("com.jgoodies.looks.plastic.PlasticXPLookAndFeel", rt.call("reportEditor", descr.getPath()));
		}
	}

	@Test
	public void parametersSavedShowTheGadgetsAtTheNextStart() throws Exception {
		try (DpRuntime rt = runtime()) {
			rt.start(null, "user=admin", "password=admin");
			rt.waitReady();
			rt.runTask("s", "EditParams", "");
			assertEquals("false", waitFor(rt, "param", "USER", "SHOW_GADGETS", "true"));
			rt.call("save", "e_param.xml");
			File userPar = new File(rt.settings(), "admin/userpar.xml");
			for (int i = 0; i < 40 && !(userPar.exists() && read(userPar).contains("<SHOW_GADGETS>true<")); i++)
				Thread.sleep(500);
			assertTrue(userPar.exists() && read(userPar).contains("<SHOW_GADGETS>true<"));

			restart(rt, "admin", "admin");
			assertEquals("Гаджети|Робочий стіл|1", waitFor(rt, "gadgets"));

			// the box's tool bar: a form added as a gadget, then two columns; each saved to the user's gadgets.xml and rebuilt
			assertEquals("1", rt.call("gadgetButton", "ADD"));
			assertEquals("Пошук команди", waitFor(rt, "gadgetForms", "Пошук команди"));
			rt.call("save", "gadgets/list.xml");
			assertEquals("Гаджети|Робочий стіл,Пошук команди|2", DpSubdIT.waitFor(rt, "Гаджети|Робочий стіл,Пошук команди|2", "gadgets"));
			assertEquals("1", rt.call("gadgetButton", "SETTINGS"));
			assertEquals("1", waitFor(rt, "gadgetColumns", "2"));
			rt.call("save", "gadgets/settings.xml");
			assertEquals("Гаджети|Робочий стіл,Пошук команди|1", DpSubdIT.waitFor(rt, "Гаджети|Робочий стіл,Пошук команди|1", "gadgets"));

			// the next start shows the user's saved gadgets
			restart(rt, "admin", "admin");
			assertEquals("Гаджети|Робочий стіл,Пошук команди|1", DpSubdIT.waitFor(rt, "Гаджети|Робочий стіл,Пошук команди|1", "gadgets"));
		}
	}

	@Test
	public void administrationAddsAUserWhoLogsIn() throws Exception {
		try (DpRuntime rt = runtime()) {
			rt.start(null, "user=admin", "password=admin");
			rt.waitReady();
			rt.runTask("s", "showAdministration", "");
			assertEquals("Користувачі|admin (Адміністратор)|Групи|Бухгалтерія", waitFor(rt, "admin"));
			assertEquals("Підсистеми|Бухгалтерія", rt.call("rights", "Бухгалтерія", "Бухгалтерія", "BUH", "D"));
			rt.call("newUser", "ivan", "secret", "buh");
			rt.call("save", "e_admin.xml");
			File proxy = new File(rt.work, "proxy_group.xml"), admin = new File(rt.work, "administration.xml");
			for (int i = 0; i < 40 && !read(proxy).contains("\"REAV\""); i++) // written after the user
				Thread.sleep(500);
			assertTrue(read(proxy), read(proxy).contains("<BUH alldir=\"true\" proxy=\"REAV\" type=\"subsystems\"/>"));
			assertTrue(read(admin), read(admin).contains("<LOGIN value=\"ivan\"/>") && read(admin).contains("<ACCESS value=\"buh\"/>"));

			// the new user logs in: the subsystem of the group's rights only
			restart(rt, "ivan", "secret");
			assertEquals("ivan/BUH", rt.call("user"));
		}
	}
}
