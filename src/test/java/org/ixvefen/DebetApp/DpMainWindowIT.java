/*
 * Integration tests of the main window in which each test starts its own program with the inline
 * PROBE script, drives it, and checks it through the probe's answers. Java calls probe functions
 * by name and polls their answers with wait helpers that retry up to 40 times, 500 ms apart. Real
 * mouse clicks go through xdotool at screen coordinates the probe computes. The probe runs widget
 * work on the display thread with syncExec and joins results with '|'. Selections that may open a
 * modal dialog are posted with asyncExec, so the call returns before the dialog blocks.
 */
package org.ixvefen.DebetApp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.junit.Test;

/**
 * The main window (workbench under Xvfb): navigator, subsystem menu and tool bars, a menu item
 * and its hot key, the tool bars edited as the tool bar editor does
 */
public class DpMainWindowIT {

	/**
	 * ui(f) runs f synchronously on the display thread and joins what it pushed. state answers
	 * "system/menu titles/bar id:items": bars whose id starts with org.eclipse are skipped and
	 * separators appear as '-'. navMenu first sends a MouseDown at y = 2 to select a list's first
	 * item, then selects the menu item asynchronously. pressKey posts key downs for CTRL, ALT and
	 * SHIFT in that order, the key as a character, then the key ups in reverse.
	 */
	static final String PROBE = "function ui(f) {\n"
			+ "	var res = [];\n"
			+ "	org.eclipse.swt.widgets.Display.getDefault().syncExec(function() { f(res); });\n"
			+ "	return res.join('|');\n"
			+ "}\n"
			+ "function countTasks() {\n"
			+ "	var snap = App.getSnap(\"SELECT COUNT(*) FROM ^events WHERE ftype='TASK' AND ftask='hello.js'\");\n"
			+ "	return snap == null ? 0 : Number(snap.item(0));\n"
			+ "}\n"
			+ "function state() {\n" // subsystem / menu bar / tool bars with their items
			+ "	return App.getSystem() + '/' + ui(function(res) {\n"
			+ "		var bar = App.getMainShell().getMenuBar();\n"
			+ "		for (var i = 0; i < bar.getItemCount(); i++)\n"
			+ "			res.push(bar.getItem(i).getText());\n"
			+ "	}) + '/' + ui(function(res) {\n"
			+ "		var items = Packages.org.ixvefen.DebetApp.DebetApp.getWindowConfigurer().getActionBarConfigurer().getCoolBarManager().getItems();\n"
			+ "		for (var i = 0; i < items.length; i++) {\n"
			+ "			var ids = [];\n"
			+ "			var tis = items[i].getToolBarManager ? items[i].getToolBarManager().getItems() : [];\n"
			+ "			for (var j = 0; j < tis.length; j++)\n"
			+ "				ids.push(tis[j].isSeparator() ? '-' : tis[j].getId());\n"
			+ "			if (String(items[i].getId()).indexOf('org.eclipse') != 0)\n"
			+ "				res.push(items[i].getId() + ':' + ids.join(','));\n"
			+ "		}\n"
			+ "	});\n"
			+ "}\n"
			+ "function navWalk(f) {\n"
			+ "	var bar = App.getWorkbenchPage().findView('org.ixvefen.DebetApp.DebetAppView').getOrgTreeCtrl();\n"
			+ "	function walk(c) {\n"
			+ "		f(c, String(c.getClass().getSimpleName()));\n"
			+ "		var ch = c instanceof org.eclipse.swt.widgets.Composite ? c.getChildren() : [];\n"
			+ "		for (var i = 0; i < ch.length; i++)\n"
			+ "			walk(ch[i]);\n"
			+ "	}\n"
			+ "	for (var i = 0; i < bar.getItemCount(); i++)\n"
			+ "		walk(bar.getItem(i).getControl());\n"
			+ "}\n"
			+ "function navigator() {\n" // bases, then the buttons of subsystems (selected one with *) and help
			+ "	return ui(function(res) {\n"
			+ "		navWalk(function(c, cls) {\n"
			+ "			if (cls == 'PList')\n"
			+ "				for (var i = 0; ; i++)\n"
			+ "					try { res.push(c.getItem(i).getText()); } catch (e) { break; }\n"
			+ "			else if (cls == 'CustomButton')\n"
			+ "				res.push((c.getParent().getSelection() == c ? '*' : '') + c.getText() + '=' + c.getData());\n"
			+ "		});\n"
			+ "	});\n"
			+ "}\n"
			+ "function center(c) {\n"
			+ "	var p = c.toDisplay(c.getSize().x / 2, c.getSize().y / 2);\n"
			+ "	return p.x + ' ' + p.y;\n"
			+ "}\n"
			+ "function sysButton(label) {\n" // where the navigator's button of the subsystem is on the screen
			+ "	return ui(function(res) {\n"
			+ "		navWalk(function(c, cls) {\n"
			+ "			if (cls == 'CustomButton' && label.equals(c.getData()))\n"
			+ "				res.push(center(c));\n"
			+ "		});\n"
			+ "	});\n"
			+ "}\n"
			+ "function navMenu(cls, text) {\n" // selects the item of a navigator list's context menu, as the user does (on the list's first item)
			+ "	var found = null;\n"
			+ "	ui(function(res) {\n"
			+ "		navWalk(function(c, name) {\n"
			+ "			var menu = c.getMenu();\n"
			+ "			for (var i = 0; name == cls && found == null && menu != null && i < menu.getItemCount(); i++)\n"
			+ "				if (menu.getItem(i).getText() == text) {\n"
			+ "					var e = new org.eclipse.swt.widgets.Event();\n"
			+ "					e.y = 2; e.button = 1;\n"
			+ "					c.notifyListeners(org.eclipse.swt.SWT.MouseDown, e);\n"
			+ "					found = menu.getItem(i);\n"
			+ "				}\n"
			+ "		});\n"
			+ "	});\n"
			+ "	org.eclipse.swt.widgets.Display.getDefault().asyncExec(function() {\n"
			+ "		found.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());\n"
			+ "	});\n"
			+ "	return found != null;\n"
			+ "}\n"
			+ "function answerInput(text) {\n" // the program's input dialog answered: the text typed, OK
			+ "	return ui(function(res) {\n"
			+ "		var shells = org.eclipse.swt.widgets.Display.getDefault().getShells();\n"
			+ "		for (var i = 0; i < shells.length; i++)\n"
			+ "			if (shells[i].isVisible() && shells[i].getDefaultButton() != null) {\n"
			+ "				(function find(c) {\n"
			+ "					if (c instanceof org.eclipse.swt.widgets.Text) c.setText(text);\n"
			+ "					var ch = c instanceof org.eclipse.swt.widgets.Composite ? c.getChildren() : [];\n"
			+ "					for (var j = 0; j < ch.length; j++) find(ch[j]);\n"
			+ "				})(shells[i]);\n"
			+ "				shells[i].getDefaultButton().notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());\n"
			+ "				res.push(shells[i].getText());\n"
			+ "			}\n"
			+ "	});\n"
			+ "}\n"
			+ "function fileMenu() {\n"
			+ "	return ui(function(res) {\n"
			+ "		var menu = App.getMainShell().getMenuBar().getItem(0).getMenu();\n"
			+ "		for (var i = 0; i < menu.getItemCount(); i++)\n"
			+ "			res.push(menu.getItem(i).getText());\n"
			+ "	});\n"
			+ "}\n"
			+ "function toolButton(id) {\n" // where the tool bar button of the item is on the screen
			+ "	return ui(function(res) {\n"
			+ "		var items = Packages.org.ixvefen.DebetApp.DebetApp.getWindowConfigurer().getActionBarConfigurer().getCoolBarManager().getItems();\n"
			+ "		for (var i = 0; i < items.length; i++) {\n"
			+ "			var tb = items[i].getToolBarManager ? items[i].getToolBarManager().getControl() : null;\n"
			+ "			for (var j = 0; tb != null && j < tb.getItemCount(); j++)\n"
			+ "				if (tb.getItem(j).getData() != null && id.equals(tb.getItem(j).getData().getId())) {\n"
			+ "					var b = tb.getItem(j).getBounds();\n"
			+ "					var p = tb.toDisplay(b.x + b.width / 2, b.y + b.height / 2);\n"
			+ "					res.push(p.x + ' ' + p.y);\n"
			+ "				}\n"
			+ "		}\n"
			+ "	});\n"
			+ "}\n"
			+ "function clickMenu(text) {\n" // selects the item of the first menu, as the user does
			+ "	org.eclipse.swt.widgets.Display.getDefault().asyncExec(function() {\n"
			+ "		var menu = App.getMainShell().getMenuBar().getItem(0).getMenu();\n"
			+ "		for (var i = 0; i < menu.getItemCount(); i++)\n"
			+ "			if (menu.getItem(i).getText() == text)\n"
			+ "				menu.getItem(i).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());\n"
			+ "	});\n"
			+ "	return 1;\n"
			+ "}\n"
			+ "function pressKey(key, mods) {\n" // the key as the keyboard gives it to the main window
			+ "	key = Number(key); mods = Number(mods);\n"
			+ "	var SWT = org.eclipse.swt.SWT;\n"
			+ "	return ui(function(res) {\n"
			+ "		var d = org.eclipse.swt.widgets.Display.getDefault();\n"
			+ "		App.getMainShell().forceActive();\n"
			+ "		var seq = [SWT.CTRL, SWT.ALT, SWT.SHIFT].filter(function(m) { return (mods & m) != 0; });\n"
			+ "		function post(type, code) {\n"
			+ "			var e = new org.eclipse.swt.widgets.Event();\n"
			+ "			e.type = type;\n"
			+ "			if (code == key) e.character = key; else e.keyCode = code;\n"
			+ "			res.push(d.post(e));\n"
			+ "		}\n"
			+ "		seq.forEach(function(m) { post(SWT.KeyDown, m); });\n"
			+ "		post(SWT.KeyDown, key);\n"
			+ "		post(SWT.KeyUp, key);\n"
			+ "		seq.reverse().forEach(function(m) { post(SWT.KeyUp, m); });\n"
			+ "	});\n"
			+ "}\n"
			+ "function editToolbar() {\n" // as the tool bar editor: a new bar with a button, a button removed, saved
			+ "	var mng = App.getToolBarManager();\n"
			+ "	mng.addBarItem('Моя панель', 'Моя панель');\n"
			+ "	var bars = mng.getBars(), bar = bars[bars.length - 1];\n"
			+ "	var item = new Packages.org.ixvefen.DebetApp.DpToolItem();\n"
			+ "	item.setID('UI1'); item.setUA('Привітання'); item.setRU('Приветствие');\n"
			+ "	item.setType('r'); item.setCommand('hello.js'); item.setImage('edit');\n"
			+ "	bar.addItem(item);\n"
			+ "	var sample = mng.getItemByID('SAMPLE');\n"
			+ "	sample.delItem(sample.getItemByID('SAMPLE_FORM'));\n"
			+ "	return saveToolbar(mng) + bar.getID();\n"
			+ "}\n"
			+ "function saveToolbar(mng) {\n"
			+ "	mng.save();\n"
			+ "	mng.setTypeLoad(false);\n"
			+ "	return ui(function(res) { mng.reload(true); });\n"
			+ "}\n"
			+ "function restoreToolbar(id) {\n" // as the tool bar editor: the sample bar restored, the new one removed, saved
			+ "	var mng = App.getToolBarManager();\n"
			+ "	mng.restoreBar('SAMPLE');\n"
			+ "	mng.removeBarItem(id);\n"
			+ "	return saveToolbar(mng);\n"
			+ "}\n";

	/**
	 * The SAMPLE cool bar as state reports it: three buttons and a separator shown as '-'.
	 */
	static final String SAMPLE_BAR = "SAMPLE:SAMPLE_FORM,SAMPLE_LIST,-,SAMPLE_MENU";

	/**
	 * The length check makes an empty probe answer (widget not found) fail with that answer shown,
	 * instead of clicking somewhere else.
	 */
	static void click(String xy) throws Exception {
		String[] p = xy.split(" ");
		assertEquals(xy, 2, p.length);
		DpRuntime.xdotool("mousemove", p[0], p[1], "click", "1");
	}

	/**
	 * The match must be exact. The last state is returned so the assertion message shows what was
	 * seen.
	 */
	static String waitState(DpRuntime rt, String expected) throws Exception {
		String state = "";
		for (int i = 0; i < 40 && !state.equals(expected); i++, Thread.sleep(500))
			state = rt.call("state");
		return state;
	}

	static double waitTasks(DpRuntime rt, double expected) throws Exception {
		// Each run of hello.js shows a message that must be answered before the next step. The
		// counts add up over the test: 1 after the menu item, 2 after the hot key, 3 after the
		// tool button.
		rt.answerYes(); // hello.js's message
		double count = 0;
		for (int i = 0; i < 40 && count != expected; i++, Thread.sleep(500))
			count = Double.parseDouble(rt.call("countTasks"));
		return count;
	}

	@Test
	public void navigatorMenusToolbarsAndHotKeys() throws Exception {
		try (DpRuntime rt = new DpRuntime().probe(PROBE)) {
			rt.start(null, "user=admin", "password=admin");
			rt.waitReady();

			// the start: subsystem BUH, its menu and tool bar; the navigator lists the base and the subsystems
			assertEquals(rt.console(), "BUH/Файл|Сервіс/additions:|" + SAMPLE_BAR, waitState(rt, "BUH/Файл|Сервіс/additions:|" + SAMPLE_BAR));
			String nav = rt.call("navigator");
			// The base name comes first, then each subsystem button as label=data, with '*' on the
			// selected one.
			assertTrue(nav, nav.startsWith("Зразок (Derby)|*Бухгалтерія=BUH|Склад=SKL|"));

			// the navigator's subsystem button switches the subsystem: menu and tool bars of SKL
			click(rt.call("sysButton", "SKL"));
			assertEquals("SKL/Файл|Сервіс|Склад/additions:|" + SAMPLE_BAR + "|SKL:SKL_LIST",
					waitState(rt, "SKL/Файл|Сервіс|Склад/additions:|" + SAMPLE_BAR + "|SKL:SKL_LIST"));
			nav = rt.call("navigator");
			assertTrue(nav, nav.startsWith("Зразок (Derby)|Бухгалтерія=BUH|*Склад=SKL|"));
			click(rt.call("sysButton", "BUH"));
			assertEquals("BUH/Файл|Сервіс/additions:|" + SAMPLE_BAR, waitState(rt, "BUH/Файл|Сервіс/additions:|" + SAMPLE_BAR));

			// the menu item and its hot key (Ctrl+Shift+H) run hello.js
			rt.call("clickMenu", "Привітання");
			assertEquals(1, waitTasks(rt, 1), 0);
			// 'h' is passed as its char code, 104, with the SWT CTRL and SHIFT flags ORed into one
			// number.
			rt.call("pressKey", String.valueOf((int) 'h'), String.valueOf(SWT.CTRL | SWT.SHIFT));
			assertEquals(2, waitTasks(rt, 2), 0);

			// a tool bar with a button added, a button removed, saved into the user's DpToolBar.xml, shown
			File userBar = new File(rt.settings(), "admin/DpToolBar.xml");
			// saveToolbar's ui call pushes nothing, so the answer is an empty string plus the new
			// bar's id, e.g. UB followed by digits.
			String id = rt.call("editToolbar");
			assertTrue(id, id.matches("UB\\d+"));
			String xml = new String(Files.readAllBytes(userBar.toPath()), "UTF-8");
			// The closing quote in SAMPLE_FORM\" matches only the attribute value itself, not some
			// longer id that starts with it.
			assertTrue(xml, xml.contains("ID=\"" + id + "\"") && xml.contains("command=\"hello.js\"") && !xml.contains("SAMPLE_FORM\""));
			assertEquals("BUH/Файл|Сервіс/additions:|SAMPLE:SAMPLE_LIST,-,SAMPLE_MENU|" + id + ":UI1",
					waitState(rt, "BUH/Файл|Сервіс/additions:|SAMPLE:SAMPLE_LIST,-,SAMPLE_MENU|" + id + ":UI1"));
			// The new bar's button runs hello.js, the third run.
			click(rt.call("toolButton", "UI1"));
			assertEquals(3, waitTasks(rt, 3), 0);

			// restored from the common file, the new bar removed, saved again
			rt.call("restoreToolbar", id);
			xml = new String(Files.readAllBytes(userBar.toPath()), "UTF-8");
			assertTrue(xml, xml.contains("SAMPLE_FORM\"") && !xml.contains(id));
			assertEquals("BUH/Файл|Сервіс/additions:|" + SAMPLE_BAR, waitState(rt, "BUH/Файл|Сервіс/additions:|" + SAMPLE_BAR));
		}
	}

	/**
	 * Polls until the navigator text contains part and returns the last text.
	 */
	static String waitNavigator(DpRuntime rt, String part) throws Exception {
		String nav = "";
		for (int i = 0; i < 40 && !nav.contains(part); i++, Thread.sleep(500))
			nav = rt.call("navigator");
		return nav;
	}

	@Test
	public void secondStartOrganisationsAndBaseSwitch() throws Exception {
		try (DpRuntime rt = new DpRuntime().probe(PROBE)) {
			rt.start(null, "user=admin", "password=admin");
			rt.waitReady();
			assertEquals(rt.console(), "BUH/Файл|Сервіс/additions:|" + SAMPLE_BAR, waitState(rt, "BUH/Файл|Сервіс/additions:|" + SAMPLE_BAR));
			// Exit is sent as an EXEC command, its confirmation is answered, and the process must
			// end with code 0 within 60 seconds.
			rt.send("EXEC", "<COMMAND/>", "QUERY", "EXEC", "TASK", "Exit", "TYPE", "s", "PARAM", "");
			rt.answerYes();
			assertEquals(rt.console(), Integer.valueOf(0), rt.waitExit(60));

			// the second start from the same installation: the program's menu with one Exit, both subsystem buttons
			rt.start(null, "user=admin", "password=admin");
			rt.waitReady();
			assertEquals(rt.console(), "BUH/Файл|Сервіс/additions:|" + SAMPLE_BAR, waitState(rt, "BUH/Файл|Сервіс/additions:|" + SAMPLE_BAR));
			String menu = rt.call("fileMenu");
			// The two indexes are equal only when Вихід occurs at most once; the next assertion
			// requires it at the end.
			assertEquals(menu, menu.indexOf("Вихід"), menu.lastIndexOf("Вихід"));
			assertTrue(menu, menu.startsWith("Привітання|Консоль JavaScript|Клієнт|Клієнти|Клієнт (веб)|") && menu.endsWith("|Вихід"));
			String nav = rt.call("navigator");
			assertTrue(nav, nav.startsWith("Зразок (Derby)|*Бухгалтерія=BUH|Склад=SKL|"));

			// organisations of the base (orgparEdit.js): two added, the first selected; renamed; deleted
			for (String org : new String[] { "Alfa", "Beta" }) {
				// Each Додати opens an input dialog titled Організація; waitInput types the name
				// there and presses the default button.
				assertEquals("true", rt.call("navMenu", "CollapsibleButtons", "Додати"));
				assertEquals("Організація", waitInput(rt, org));
			}
			// After both additions, Alfa (1) is selected and Beta (2) follows.
			nav = waitNavigator(rt, "*Alfa=1|Beta=2|");
			assertTrue(nav, nav.contains("|*Alfa=1|Beta=2|*Бухгалтерія=BUH|"));
			// The settings item renames the selected organisation: Alfa becomes Gamma and keeps id
			// 1.
			rt.call("navMenu", "CollapsibleButtons", "Налаштування організацій");
			assertEquals("Організація", waitInput(rt, "Gamma"));
			nav = waitNavigator(rt, "*Gamma=1|Beta=2|");
			assertTrue(nav, nav.contains("|*Gamma=1|Beta=2|"));
			// Deleting after confirmation removes the selected Gamma, leaving Beta selected.
			rt.call("navMenu", "CollapsibleButtons", "Видалити");
			rt.answerYes();
			nav = waitNavigator(rt, "|*Beta=2|");
			assertTrue(nav, nav.contains("|*Beta=2|*Бухгалтерія=BUH|Склад=SKL|"));

			// the base made active again (checkBase.js runs): organisations and subsystem buttons stay and switch
			rt.call("navMenu", "PList", "Зробити активною");
			// The navigator already contains the expected text before the switch, so polling alone
			// would return at once; the pause lets the switch start first.
			Thread.sleep(3000);
			assertTrue(rt.console(), waitNavigator(rt, "|*Beta=2|").contains("|*Beta=2|*Бухгалтерія=BUH|Склад=SKL|"));
			click(rt.call("sysButton", "SKL"));
			assertEquals(rt.console(), "SKL/Файл|Сервіс|Склад/additions:|" + SAMPLE_BAR + "|SKL:SKL_LIST",
					waitState(rt, "SKL/Файл|Сервіс|Склад/additions:|" + SAMPLE_BAR + "|SKL:SKL_LIST"));
		}
	}

	static String waitInput(DpRuntime rt, String text) throws Exception {
		// Polls until answerInput finds a visible shell with a default button, and returns that
		// shell's title.
		String title = "";
		for (int i = 0; i < 40 && title.isEmpty(); i++, Thread.sleep(500))
			title = rt.call("answerInput", text);
		return title;
	}
}
