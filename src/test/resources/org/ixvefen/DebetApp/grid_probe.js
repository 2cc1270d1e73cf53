// Probe functions of DpGridIT: the data grid, the sample form, the list and the JS console,
// the sample's desktop, system panel and structure change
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
	return String(res);
}
function event(props) {
	var e = new org.eclipse.swt.widgets.Event();
	for (var p in props)
		e[p] = props[p];
	return e;
}
function later(f) {
	Display.getDefault().asyncExec(f);
}
function texts(ctrl, res) {
	if ((ctrl instanceof org.eclipse.swt.widgets.Label || ctrl instanceof org.eclipse.swt.widgets.Text) && ctrl.getText() != "")
		res.push(ctrl.getText());
	if (ctrl instanceof org.eclipse.swt.widgets.Composite)
		for (var i = 0, kids = ctrl.getChildren(); i < kids.length; i++)
			texts(kids[i], res);
	return res;
}
function findShell(title) {
	var shells = Display.getDefault().getShells();
	for (var i = 0; i < shells.length; i++)
		if (shells[i].isVisible() && String(shells[i].getText()).indexOf(title) == 0)
			return shells[i];
	return null;
}
// a window that opens: its texts, then it is closed
function closeDialog(title) {
	return ui(function() {
		var sh = findShell(title);
		if (sh == null)
			return "none";
		var t = texts(sh, []).join(";");
		sh.close();
		return t;
	});
}

// ---- the grid: columns from XML (a group, a condition colour), rows of a Derby table
var GRIDXML = '<grid>'
	+ '<field field="FNAME" text="Назва|Название" width="20"/>'
	+ '<group text="Гроші|Деньги"><field field="FSUM" text="Сума|Сумма" width="12" format="%12.2f" attr="e"/>'
	+ '<field field="FQTY" text="К-сть|Кол-во" width="6"/></group>'
	+ '<conditions><condition ID="neg">=^FSUM&lt;0</condition></conditions>'
	+ '<colors><color cond="neg">16</color></colors></grid>';

function makeGrid(shell) {
	App.ExecuteSQL("CREATE TABLE probe_rows (FWID INT NOT NULL PRIMARY KEY, FNAME VARCHAR(50), FSUM DOUBLE, FQTY INT)", false);
	App.ExecuteSQL("DELETE FROM probe_rows");
	App.ExecuteSQL("INSERT INTO probe_rows VALUES (1, 'Альфа', 10.5, 1), (2, 'Бета', -2.25, 2), (3, 'Гамма', 7, 3)");
	var tbl = App.OpenTable("s", "SELECT * FROM probe_rows ORDER BY FWID");
	tbl.setScriptEngine(Task.getScriptEngine());
	var grid = new Packages.org.ixvefen.AlexL.DpGrid.DpGrid(shell, true, true, true, true, true, true, true);
	grid.setXML(GRIDXML);
	grid.setTable(tbl);
	grid.build();
	shell.setSize(600, 300);
	shell.open();
	return grid;
}
// f(grid) on a grid in a window of its own
function withGrid(f) {
	return ui(function() {
		var shell = new org.eclipse.swt.widgets.Shell(App.getMainShell()), grid = null;
		shell.setText("probe");
		shell.setLayout(new org.eclipse.swt.layout.FillLayout());
		try {
			grid = makeGrid(shell);
			return f(grid);
		} finally {
			var tbl = grid == null ? null : grid.getTable();
			shell.dispose();
			if (tbl != null)
				tbl.close();
		}
	});
}
// the model's texts: header rows, then a row per record; the first column is the check mark
function cells(m) {
	var res = [];
	for (var r = 0; r < m.getRowCount(); r++) {
		var line = [];
		for (var c = 0; c < m.getColumnCount(); c++)
			line.push(m.getContentAt(c, r));
		res.push(line.join(","));
	}
	return res.join("\n");
}
function key(ctrl, ch, mask) {
	ctrl.notifyListeners(SWT.KeyDown, event({ character: ch, keyCode: ch, stateMask: mask || 0, doit: true }));
}
// '+' on the rows of Альфа and Гамма
function selectTwo(grid) {
	var t = grid.getTableControl();
	t.setSelection(1, 2, true);
	key(t, 43);
	t.setSelection(1, 4, true);
	key(t, 43);
}

function gridRows() {
	return withGrid(function(grid) {
		var m = grid.getTableControl().getModel();
		return cells(m) + "\n" + m.getCellRenderer(2, 2).getBackground().getRGB() + "\n" + m.getCellRenderer(2, 3).getBackground().getRGB();
	});
}
function gridSelect() {
	return withGrid(function(grid) {
		selectTwo(grid);
		var m = grid.getTableControl().getModel();
		return Array.prototype.join.call(grid.getSelectedIDs(), ",") + "|" + m.getContentAt(0, 2) + "," + m.getContentAt(0, 3) + "," + m.getContentAt(0, 4);
	});
}
// Ctrl+D given to the grid, then pressed on the Russian layout (the key of "d" is "в"): the menu ID of the accelerator
function gridRuAccel() {
	return withGrid(function(grid) {
		var ids = [];
		grid.selectMenuHandler({ run: function(id) { ids.push(id); } }, "run");
		grid.addAccel(SWT.CTRL, "d", "ACCEL");
		key(grid.getTableControl(), "в".charCodeAt(0), SWT.CTRL);
		return ids.join(",");
	});
}
function gridFind() {
	return withGrid(function(grid) {
		var t = grid.getTableControl();
		t.setSelection(1, 2, true);
		grid.quikFind(-1, "Гам", false);
		return t.getCellSelection()[0].y + "|" + grid.getTable().getValue("FNAME");
	});
}
var saved = [];
function canEdit(mode) {
	return true;
}
function onSave(mode, field, ctrl) {
	saved.push(mode + ":" + field + ":" + (ctrl == null ? "" : ctrl.getObjValue()));
	return true;
}
// edits the sum of Гамма in place: the cell's editor gets 99.5, then Enter
function gridEdit() {
	return withGrid(function(grid) {
		var t = grid.getTableControl();
		grid.addCanEditRecordHandler(this, "canEdit");
		grid.saveRecordHandler(this, "onSave");
		t.setSelection(2, 4, true);
		grid.runGridMenu("EDIT");
		var kids = t.getChildren();
		if (kids.length == 0)
			return "no editor";
		var ed = kids[0].getData();
		ed.setValue(99.5);
		ed.getCtrl().notifyListeners(SWT.Traverse, event({ detail: SWT.TRAVERSE_RETURN, keyCode: 13, character: 13, doit: true }));
		return saved.join(";") + "|" + t.getModel().getContentAt(2, 4) + "|" + App.getSnap("SELECT FSUM FROM probe_rows WHERE FWID=3").item(0);
	});
}
// the sums window of all rows, then of the selected ones
function gridSumm() {
	return withGrid(function(grid) {
		var out = [];
		var read = function() {
			var s = closeDialog("Сума");
			if (s == "none")
				Display.getDefault().timerExec(300, read);
			else
				out.push(s);
		};
		Display.getDefault().timerExec(300, read);
		grid.runSumm();
		selectTwo(grid);
		Display.getDefault().timerExec(300, read);
		grid.runSumm();
		return out.join("|");
	});
}
// the export opens the file in LibreOffice, on a port of the test
function gridXls(file, port) {
	App.setPar("OOPORT", Number(port));
	return withGrid(function(grid) {
		grid.exportToXLS(file);
		return "ok";
	});
}
// the export ends with a message box, which the test answers
function gridDbf(file) {
	later(function() {
		withGrid(function(grid) {
			grid.exportToDBF(file, "win");
		});
	});
	return "ok";
}

// ---- the sample form, the list and the JS console
function findItem(menu, text) {
	for (var i = 0; menu != null && i < menu.getItemCount(); i++) {
		var item = menu.getItem(i), sub = findItem(item.getMenu(), text);
		if (String(item.getText()).split("\t")[0] == text)
			return item;
		if (sub != null)
			return sub;
	}
	return null;
}
// clicks an item of the main menu (the task may open a modal form)
function menuClick(text) {
	return ui(function() {
		var item = findItem(App.getMainShell().getMenuBar(), text);
		if (item != null)
			later(function() {
				item.notifyListeners(SWT.Selection, event({}));
			});
		return item != null;
	});
}
// the running task of a file (the last one started)
function runningTask(name) {
	var tasks = App.getRunTask(), res = null;
	for (var i = 0; i < tasks.length; i++)
		if (tasks[i].getScriptEngine() != null && String(tasks[i].getTask()) == name)
			res = tasks[i];
	return res;
}
function form(id) {
	return runningTask("sample_form.xml").getScriptEngine().eval(id);
}
function formOpen() {
	return ui(function() {
		return runningTask("sample_form.xml") != null && findShell("Картка клієнта") != null;
	});
}
// what main() put in the controls, the grid's names and the tree's kinds
function formShown() {
	return ui(function() {
		var m = form("grid").getTableControl().getModel(), rows = [];
		for (var r = 1; r < m.getRowCount(); r++)
			rows.push(m.getContentAt(1, r));
		return [form("edName").getTextCtrl().getText(), form("cbKind").getCtrl().getText(), form("chkActive").getCtrl().getSelection(),
			form("dtDate").getCtrl().getText(), rows.join(";"), form("treeKinds").getCtrl().getItemCount(), form("btnOK").getText()].join("|");
	});
}
// values set by the script show in the controls; values put in the controls reach the script
function formValues(name) {
	return ui(function() {
		var t = runningTask("sample_form.xml");
		t.eval('edName.setValue("Скрипт"); cbKind.setValue(2); chkActive.setValue(false);');
		var shown = [form("edName").getTextCtrl().getText(), form("cbKind").getCtrl().getText(), form("chkActive").getCtrl().getSelection()].join(",");
		form("edName").getTextCtrl().setText(name);
		form("cbKind").getCtrl().select(1);
		form("chkActive").getCtrl().setSelection(true);
		return shown + "|" + t.eval('[edName.getValue(), cbKind.getValue(), chkActive.getValue()].join(",")');
	});
}
function formName(name) {
	return ui(function() {
		form("edName").getTextCtrl().setText(name);
		return "ok";
	});
}
// presses OK (the form may answer with a message box)
function formOk() {
	return ui(function() {
		var btn = form("btnOK");
		later(function() {
			btn.notifyListeners(SWT.Selection, event({}));
		});
		return "ok";
	});
}
// the form closed while its name field has the focus: the focus leaves the field as the window closes
function formCloseFocused() {
	return ui(function() {
		var t = form("edName").getTextCtrl();
		t.getShell().forceActive();
		t.forceFocus();
		t.getShell().addListener(SWT.Close, function(e) {
			t.notifyListeners(SWT.FocusOut, event({}));
		});
		runningTask("sample_form.xml").eval("FORM.close()");
		return "ok";
	});
}
// the Today button of the form (the date set back first)
function formToday() {
	return ui(function() {
		runningTask("sample_form.xml").eval("dtDate.setValue(new java.util.Date(0))");
		form("btnToday").getCtrl().notifyListeners(SWT.Selection, event({}));
		return form("dtDate").getCtrl().getText();
	});
}
function formClose() {
	return ui(function() {
		runningTask("sample_form.xml").eval("FORM.close()");
		return "ok";
	});
}
function listRows() {
	return ui(function() {
		var eds = App.getEditors("sample_list.js");
		if (eds.length == 0)
			return "no editor";
		var m = eds[0].getTask().getScriptEngine().eval("grid").getTableControl().getModel(), rows = [];
		for (var r = 1; r < m.getRowCount(); r++)
			rows.push(m.getContentAt(1, r) + "," + m.getContentAt(2, r));
		return eds[0].getTitle() + "|" + rows.join(";");
	});
}
// the console's source text, its run button and result field
function jsConsole() {
	for (var all = [App.getMainShell()]; all.length; ) {
		var c = all.shift();
		if (c instanceof org.eclipse.swt.custom.StyledText && c.isVisible()) {
			var res = { src: c }, kids = c.getParent().getChildren();
			for (var i = 0; i < kids.length; i++)
				if (kids[i] instanceof org.eclipse.swt.widgets.Button)
					res.run = kids[i];
				else if (kids[i] instanceof org.eclipse.swt.widgets.Text)
					res.out = kids[i];
			return res;
		}
		if (c instanceof org.eclipse.swt.widgets.Composite)
			all = all.concat(Array.prototype.slice.call(c.getChildren()));
	}
	return null;
}
// runs the text in the console (a script error opens a message window)
function consoleRun(text) {
	return ui(function() {
		var c = jsConsole();
		if (c == null)
			return "no console";
		c.src.setText(text);
		later(function() {
			c.run.notifyListeners(SWT.Selection, event({}));
		});
		return "ok";
	});
}
// the result and the lines marked red
function consoleOut() {
	return ui(function() {
		var c = jsConsole(), marked = [];
		for (var i = 0; i < c.src.getLineCount(); i++)
			if (c.src.getLineBackground(i) != null && c.src.getLineBackground(i).getGreen() == 100)
				marked.push(i + 1);
		return c.out.getText() + "|" + marked.join(",");
	});
}

// ---- the desktop: its icons; an icon double-clicked
function desk() {
	var eds = App.getEditors("desktop.xml");
	return eds.length == 0 ? null : eds[0].getTask().getScriptEngine().eval("desk", false); // no error window for a form that is not there
}
function desktop() {
	return ui(function() {
		var res = [];
		for (var i = 0; desk() != null && desk().getItem(i) != null; i++)
			res.push(desk().getItem(i).getText());
		return res.join("|");
	});
}
function desktopOpen(text) {
	return ui(function() {
		for (var i = 0; desk().getItem(i) != null; i++)
			if (desk().getItem(i).getText() == text) {
				var r = desk().getItemRect(desk().getItem(i)), c = desk().getCtrl();
				later(function() {
					c.notifyListeners(SWT.MouseDoubleClick, event({ x: r.x + r.width / 2, y: r.y + r.height / 2, button: 1 }));
				});
				return true;
			}
		return false;
	});
}

// ---- the system panel: the navigator's subsystem button and the panel's links on the screen, the panel's subsystem and links
function center(c) {
	var p = c.toDisplay(c.getSize().x / 2, c.getSize().y / 2);
	return p.x + " " + p.y;
}
function find(ctrl, test) {
	var res = test(ctrl) ? ctrl : null;
	for (var i = 0, kids = ctrl instanceof org.eclipse.swt.widgets.Composite ? ctrl.getChildren() : []; res == null && i < kids.length; i++)
		res = find(kids[i], test);
	return res;
}
function sysButton(label) {
	return ui(function() {
		var bar = App.getWorkbenchPage().showView("org.ixvefen.DebetApp.DebetAppView").getOrgTreeCtrl(), res = null;
		for (var i = 0; res == null && i < bar.getItemCount(); i++)
			res = find(bar.getItem(i).getControl(), function(c) { return String(c.getClass().getSimpleName()) == "CustomButton" && label.equals(c.getData()); });
		return center(res);
	});
}
function sysPanel() {
	return ui(function() {
		var v = App.getView("syspanel.xml"), res = [];
		if (v == null)
			return "";
		var forms = v.getDialogBuilder().getControlMap().get("bar").getPanelContainer().getChildren();
		for (var i = 0; i < forms.length; i++) {
			var links = forms[i].getBody().getChildren(), texts = [];
			for (var j = 0; j < links.length; j++)
				texts.push(links[j].getText());
			res.push(forms[i].getText() + ":" + texts.join(","));
		}
		return App.getSystem() + "/" + res.join("|");
	});
}
function sysLink(text) {
	return ui(function() {
		return center(find(App.getView("syspanel.xml").getDialogBuilder().getControlMap().get("bar").getCtrl(), function(c) {
			return c instanceof org.eclipse.ui.forms.widgets.ImageHyperlink && c.getText() == text;
		}));
	});
}

// ---- the structure change: the tables it lists, then its Save pressed; whether the base has the table
function structure() {
	return ui(function() {
		var sh = findShell("Зміна структури бази"), res = [];
		var items = sh == null ? [] : find(sh, function(c) { return c instanceof org.eclipse.swt.widgets.List; }).getItems();
		for (var i = 0; i < items.length; i++)
			res.push(items[i]);
		return res.join("|");
	});
}
function structureSave() {
	return ui(function() {
		var btn = runningTask("modifyStru.xml").getScriptEngine().eval("btnOK");
		later(function() {
			btn.notifyListeners(SWT.Selection, event({}));
		});
		return "ok";
	});
}
function isTable(name) {
	return App.isTable(name);
}
