// Probe functions of DpEditorsIT: the menu and tool bar editors, the organisations dialog, the command search,
// the report-form editor, the parameters, the gadgets, the administration
var SWT = org.eclipse.swt.SWT;
var Display = org.eclipse.swt.widgets.Display;

function ui(f) {
	var res;
	Display.getDefault().syncExec(function() {
		try {
			res = f();
		} catch (e) {
			res = "ERR " + e;
		}
	});
	return res == null ? "" : String(res);
}
function later(f) {
	Display.getDefault().asyncExec(f);
	return 1;
}
function msg(key) { // a text of the editors as the user sees it
	var bundle = key.indexOf("DpEditBase") == 0 ? Packages.org.ixvefen.DebetApp.Messages : Packages.org.ixvefen.DebetApp.custom.Messages;
	return String(App.UR(bundle.getString(key)));
}
function all(ctrl, cls, res) { // the controls of a class under ctrl, in order
	res = res || [];
	if (String(ctrl.getClass().getSimpleName()) == cls)
		res.push(ctrl);
	if (ctrl instanceof org.eclipse.swt.widgets.Composite)
		for (var i = 0, kids = ctrl.getChildren(); i < kids.length; i++)
			all(kids[i], cls, res);
	return res;
}
function dialog(key) { // the open dialog with the title (none: the untitled one with an Ok button)
	var shells = Display.getDefault().getShells();
	for (var i = 0; i < shells.length; i++)
		if (shells[i].isVisible() && (key ? String(shells[i].getText()) == msg(key) : shells[i].getText() == "" && button(shells[i], "Ok")))
			return shells[i];
	return null;
}
function button(ctrl, text, last) { // the first (or last) button with the text
	var bs = all(ctrl, "Button"), res = null;
	for (var i = 0; i < bs.length && (last || res == null); i++)
		if (String(bs[i].getText()) == text)
			res = bs[i];
	return res;
}
function press(ctrl) {
	ctrl.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
}
function rows(tbl) {
	var res = [];
	for (var i = 0; i < tbl.getItemCount(); i++) {
		var cells = [];
		for (var j = 0; j < Math.max(1, tbl.getColumnCount()); j++)
			cells.push(String(tbl.getItem(i).getText(j)).trim());
		res.push(cells.join(","));
	}
	return res.join("|");
}
function byID(ctrl, id) { // the visible control of a form field
	var res = null;
	(function walk(c) {
		if (res == null && c.isVisible() && String(c.getData("ID")) == id)
			res = c;
		if (c instanceof org.eclipse.swt.widgets.Composite)
			for (var i = 0, kids = c.getChildren(); i < kids.length; i++)
				walk(kids[i]);
	})(ctrl);
	return res;
}
function value(c) {
	if (c instanceof org.eclipse.swt.widgets.Button)
		return String(c.getSelection());
	if (c instanceof org.eclipse.swt.widgets.Composite && !(c instanceof org.eclipse.swt.widgets.Combo))
		c = all(c, "Text")[0];
	return String(c.getText());
}
// the first text fields of the open dialog set, then its button pressed
function setTexts(key, texts, buttonText) {
	var sh = dialog(key);
	if (sh == null)
		return "";
	var ts = all(sh, "Text");
	for (var i = 0; i < texts.length; i++)
		ts[i].setText(texts[i]);
	press(button(sh, buttonText));
	return 1;
}

// the organisations dialog: its table; the selected organisation's dialog: name, DBMS and bases
function orgs() {
	return ui(function() {
		var sh = dialog("DpEditBase.ORG_SETTINGS");
		return sh && rows(all(sh, "Table")[0]);
	});
}
function pressIn(key, text) { // a button of the dialog, pressed later: it opens the next dialog
	return later(function() { press(button(dialog(key), msg(text))); });
}
function orgParams() {
	return ui(function() {
		var sh = dialog("DpSetOrgs.BASE_PARAM");
		return sh && [all(sh, "Text")[0].getText(), all(sh, "Combo")[0].getText(), rows(all(sh, "Table")[0])].join("/");
	});
}
function closeOrgs() {
	return ui(function() {
		press(button(dialog("DpSetOrgs.BASE_PARAM"), msg("DpSetOrgs.CANCEL")));
		press(button(dialog("DpEditBase.ORG_SETTINGS"), msg("DpEditBase.CANCEL")));
		return dialog("DpEditBase.ORG_SETTINGS") == null;
	});
}
function refreshOrgs() { // the script API's refresh of the organisation list
	return ui(function() {
		App.refreshTree();
		return true;
	});
}

// trees and a text field in a shell of their own: a letter typed in a tree without its finder; the case-sensitive
// search, an item added after a top-level one, a filter after the tree was filled again; F4 and the button switched off
function controls() {
	var levels = java.lang.reflect.Array.newInstance(java.lang.String, 1);
	levels[0] = "TREE";
	return ui(function() {
		var sh = new org.eclipse.swt.widgets.Shell(App.getMainShell()), res = [], errs = [];
		var d = Display.getDefault(), handler = d.getRuntimeExceptionHandler();
		d.setRuntimeExceptionHandler(new java.util.function.Consumer({ accept: function(e) { errs.push(e); } })); // a listener's error, which the workbench only logs
		App.WriteParameter("TREE_CASESENSITIVESEARCH", true, levels);
		try {
			var T = Packages.org.ixvefen.DebetApp.DpControls.DpRsTree, ev = new org.eclipse.swt.widgets.Event();
			ev.character = 97;
			new T(sh, SWT.NONE, null, false).getCtrl().notifyListeners(SWT.KeyDown, ev);
			var t = new T(sh, SWT.NONE, null, true); // the search settings come with the finder
			t.addItem("", "1", "ABC");
			t.addItem("", "2", "abc");
			t.addItem("", "3", "one");
			t.addItem("", "4", "two");
			t.find("b", true);
			res.push(t.getSelected());
			t.addItemAfter("", "5", "3", "three", 1);
			res.push(rows(t.getCtrl()));
			t.filter("o");
			t.removeAll();
			t.addItem("", "6", "new");
			t.filter("e");
			res.push(rows(t.getCtrl()));
			var x = new Packages.org.ixvefen.DebetApp.DpControls.DpTextEx(sh, SWT.NONE, null, "x");
			ev = new org.eclipse.swt.widgets.Event();
			ev.keyCode = SWT.F4;
			x.getTextCtrl().notifyListeners(SWT.KeyDown, ev);
			x.setButton(false);
			res.push(x.isIsButton(), errs.length);
		} finally {
			d.setRuntimeExceptionHandler(handler);
			App.WriteParameter("TREE_CASESENSITIVESEARCH", false, levels);
			sh.dispose();
		}
		return res.join("/");
	});
}

// the command search view: the key entered, the found commands
function search(key) {
	return ui(function() {
		if (App.getView("commandsearch.xml") == null)
			return "";
		var sh = App.getMainShell(), text = byID(sh, "edKey");
		text.setText(key);
		var e = new org.eclipse.swt.widgets.Event();
		e.detail = SWT.TRAVERSE_RETURN;
		e.doit = true;
		text.notifyListeners(SWT.Traverse, e);
		var items = byID(sh, "lstCmd").getItems(), res = [];
		for (var i = 0; i < items.length; i++)
			res.push(items[i]);
		return res.join("|");
	});
}
function runFound(text) { // the found command selected and run
	return later(function() {
		var sh = App.getMainShell(), list = byID(sh, "lstCmd");
		list.setSelection(list.indexOf(text));
		press(button(sh, App.UR("Виконати|Выполнить")));
	});
}
function countTasks() {
	var snap = App.getSnap("SELECT COUNT(*) FROM ^events WHERE ftype='TASK' AND ftask='hello.js'");
	return snap == null ? 0 : Number(snap.item(0));
}

// the menu editor: its tree, the fields of a selected item, an item renamed and saved
function menuTree() {
	return ui(function() {
		var sh = dialog("DpMenuEditor.4"), res = [];
		if (sh == null)
			return "";
		(function walk(items) {
			for (var i = 0; i < items.length; i++) {
				res.push(items[i].getText());
				walk(items[i].getItems());
			}
		})(all(sh, "Tree")[0].getItems());
		return res.join("|");
	});
}
function menuSelect(text) { // the tree's item selected: the fields of its form
	return ui(function() {
		var sh = dialog("DpMenuEditor.4"), res = [];
		treeSelect(all(sh, "Tree")[0], text);
		(function walk(c) {
			if (!c.isVisible())
				return;
			if (c.getData("ID") != null)
				res.push(c.getData("ID") + "=" + value(c));
			else if (c instanceof org.eclipse.swt.widgets.Composite)
				for (var i = 0, kids = c.getChildren(); i < kids.length; i++)
					walk(kids[i]);
		})(sh);
		return res.join(",");
	});
}
function menuRename(text) {
	return ui(function() {
		var sh = dialog("DpMenuEditor.4");
		byID(sh, "ua").setText(text);
		press(button(sh, msg("DpMenuEditor.5")));
		return dialog("DpMenuEditor.4") == null;
	});
}
function mainMenu() { // the items of the main window's first menu
	return ui(function() {
		var menu = App.getMainShell().getMenuBar().getItem(0).getMenu(), res = [];
		for (var i = 0; i < menu.getItemCount(); i++)
			res.push(menu.getItem(i).getText());
		return res.join("|");
	});
}

// the tool bar editor: its bars and the selected bar's buttons; a button of the bar edited
function bars() {
	return ui(function() {
		var sh = dialog("DpToolbarEditor.EDIT_PANEL");
		return sh && rows(all(sh, "Table")[0]) + "/" + rows(all(sh, "Table")[1]);
	});
}
function editBarItem(row) {
	return later(function() {
		var sh = dialog("DpToolbarEditor.EDIT_PANEL"), tbl = all(sh, "Table")[1];
		tbl.setSelection(Number(row));
		press(button(sh, msg("DpToolbarEditor.EDIT2"), true)); // the bar's own "change" has the same text
	});
}
function buttonEditor() { // the button editor: names, type, command
	return ui(function() {
		var sh = dialog("DpToolButtonEditor.EDIT_COMMAND");
		if (sh == null)
			return "";
		var ts = all(sh, "Text");
		return [ts[0].getText(), ts[1].getText(), all(sh, "Combo")[0].getText(), ts[2].getText()].join(",");
	});
}
function named(ctrl) { // the labels with their fields
	var res = [], kids = ctrl.getChildren();
	for (var i = 0; i + 1 < kids.length; i += 2)
		res.push(kids[i].getText() + kids[i + 1].getText());
	return res.join(",");
}
function menuEditor() { // the tool bar menu editor: names, its buttons
	return ui(function() {
		var sh = dialog("DpToolMenuEditor.EDIT_MENU");
		return sh && named(all(sh, "Group")[0]) + "/" + rows(all(sh, "Table")[0]);
	});
}
function rename(key, ua, save) {
	return ui(function() { return setTexts(key, [ua], msg(save)); });
}
function newBar(ua, ru) { // the bar's dialog: its labels, then the names entered
	return ui(function() {
		var sh = dialog(null);
		return sh && named(sh) + setTexts(null, [ua, ru], "Ok");
	});
}
function saveBars() {
	return ui(function() {
		press(button(dialog("DpToolbarEditor.EDIT_PANEL"), msg("DpToolbarEditor.SAVE")));
		var bar = App.getToolBarManager().getItemByID("SAMPLE");
		return bar.getItemByID("SAMPLE_LIST").getText() + "|" + bar.getItemByID("SAMPLE_MENU").getText();
	});
}
function reportEditor(file) { // the report-form editor on a description: the look and feel it sets, its window closed
	App.editReportDescr(file);
	var frames = java.awt.Frame.getFrames();
	for (var i = 0; i < frames.length; i++)
		if (frames[i] instanceof com.ixvefen.AlexL.gui.MainFrm)
			frames[i].dispose();
	return javax.swing.UIManager.getLookAndFeel().getClass().getName();
}

// ---- the parameters, the gadgets, the administration: objects of the open form's task
function formObj(task, id) {
	var tasks = App.getRunTask(), res = null;
	for (var i = 0; i < tasks.length; i++)
		if (tasks[i].getScriptEngine() != null && String(tasks[i].getTask()) == task)
			res = tasks[i].getScriptEngine().eval(id, false); // no error window for a form that is not there
	return res;
}
function save(task) { // the form's Save button, pressed later: the form closes
	var btn = formObj(task, "btnOK");
	return later(function() { press(btn); });
}
// the parameter's field in its group: the value shown, then the value set
function param(group, name, value) {
	return ui(function() {
		var params = formObj("e_param.xml", "params");
		if (params == null)
			return "";
		params.setGroup(group);
		var ctrl = params.getformMap().get(group).getCtrlMap().get(name), shown = ctrl.getValue();
		ctrl.setValue(value);
		return shown;
	});
}
// the gadgets view: its gadgets' titles, the rows of the box
function gadgets() {
	return ui(function() {
		var v = App.getView("gadgets"), box = v && v.getDialogBuilder().getControlMap().get("box").getCtrl();
		return v && v.getPartName() + "|" + all(box, "Label").map(function(l) { return l.getText(); }).join(",") + "|" + (all(box, "SashForm").length - 1);
	});
}
// the gadget box's tool bar button (ADD, SETTINGS), if shown, pressed later: its form stays open until its Save is pressed
function gadgetButton(id) {
	return ui(function() {
		var items = all(App.getView("gadgets").getDialogBuilder().getControlMap().get("box").getParent(), "ToolBar")[0].getItems();
		for (var i = 0; i < items.length; i++)
			if (items[i].getData("ID") == id && items[i].getParent().isVisible())
				return later((function(item) { return function() { press(item); }; })(items[i]));
	});
}
// the forms offered by gadgets/list.xml; the one of the text selected
function gadgetForms(text) {
	return ui(function() {
		var lst = formObj("gadgets/list.xml", "lstForms"), l = lst && lst.getCtrl();
		return l && (l.setSelection(l.indexOf(text)), Array.prototype.join.call(l.getItems(), ","));
	});
}
// the columns that gadgets/settings.xml shows, then set
function gadgetColumns(col) {
	return ui(function() {
		var ed = formObj("gadgets/settings.xml", "edCol"), shown = ed && ed.getValue();
		return ed && (ed.setValue(col), shown);
	});
}
// the administration's tree; its item selected, the fields of the new user entered
function adminTree(ctrl) {
	var res = [];
	(function walk(items) {
		for (var i = 0; i < items.length; i++) {
			res.push(items[i].getText());
			walk(items[i].getItems());
		}
	})(all(formObj("e_admin.xml", ctrl), "Tree")[0].getItems());
	return res.join("|");
}
function adminSelect(ctrl, text) {
	treeSelect(all(formObj("e_admin.xml", ctrl), "Tree")[0], text);
}
function treeSelect(tree, text) { // the tree's item of the text selected, as the user does
	var found = null;
	(function walk(items) {
		for (var i = 0; i < items.length; i++) {
			if (items[i].getText() == text)
				found = items[i];
			walk(items[i].getItems());
		}
	})(tree.getItems());
	tree.setSelection(found);
	press(tree);
}
function admin() {
	return ui(function() { return formObj("e_admin.xml", "adm") && adminTree("adm"); });
}
function newUser(login, pass, groups) {
	return ui(function() {
		adminSelect("adm", "Користувачі");
		var fields = formObj("e_admin.xml", "adm").getformMap().get("USERS").getCtrlMap();
		fields.get("LOGIN").setValue(login);
		fields.get("PASS").setValue(pass);
		fields.get("ACCESS").setValue(groups);
		return 1;
	});
}
// the group's rights: the group selected, the rights of its subsystem shown; a right taken off
function rights(group, sysName, sys, right) {
	return ui(function() {
		adminSelect("adm", group);
		adminSelect("proxy", sysName);
		var checks = formObj("e_admin.xml", "proxy").getformMap().get(sys).getCtrlMap();
		checks.get(sys + "_" + right).setValue(false);
		return adminTree("proxy");
	});
}
// the user logged in, the subsystems of the navigator
function user() {
	var subs = App.getOrgManager().getSysList(), res = [];
	for (var i = 0; i < subs.size(); i++)
		res.push(subs.get(i).label);
	return App.getUserName() + "/" + res.join(",");
}
