/*
 * Editor whose content is built only when setTask() is called. init records the input,
 * createPartControl keeps the parent with a fill layout, and setTask fills it from the file named
 * by the editor input. A .js name yields a simple grid driven by that script. Any other name is
 * parsed as an XML form, its Controls element is built in a nested composite, and then its scripts
 * run. Scripts can rename or close the editor and get messages through the handler set with
 * setMessageHandler.
 */
package org.ixvefen.DebetApp;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.w3c.dom.Element;

//Редактор-список (org.ixvefen.DebetApp.GridEditor): задача типа "l" показывает в нём
//простой грид по сценарию .js или форму .xml; вход - DpEditorInput с именем файла.
//Та же работа, что у views.DpViewPart, но в области редакторов
public class DpGridEditor extends EditorPart {
	private Composite content = null;
	private DpTask task = null;
	private DpXMLDialogBuilder dlgBuilder = null;
	Object msgHandler = null;
	String funcMsg = "";

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		setPartName(input.getName());
	}

	public void createPartControl(Composite parent) {
		content = parent;
		content.setLayout(new FillLayout());
	}

	//строит содержимое по файлу задачи
	public void setTask(DpTask tsk) {
		task = tsk;
		// Registers the editor with the task under the name FORM.
		task.AddObject("FORM", this);
		// The input name serves as the file path, so setTask needs init and createPartControl to
		// have run first.
		String sFile = getEditorInput().getName();
		dlgBuilder = new DpXMLDialogBuilder(task);
		dlgBuilder.setLanguage((Integer) DebetApp.getDefault().getPar("language"));
		if (sFile.endsWith(".js")) {
			dlgBuilder.buildSimpleGrid(content);
			dlgBuilder.loadSimpleGridScript(sFile);
		} else {
			dlgBuilder.parse(new File(sFile));
			Element elemRoot = dlgBuilder.getFormElement();
			Composite comp = dlgBuilder.addComposite(content, "", new GridData());
			comp.setLayout(new GridLayout(1, false));
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.grabExcessVerticalSpace = true;
			Composite ctrlComp = dlgBuilder.addComposite(comp, "", gd);
			// Only the first Controls element of the form is built.
			dlgBuilder.buildCtrlArea(ctrlComp, (Element) elemRoot.getElementsByTagName("Controls").item(0));
			content.layout(true);
			dlgBuilder.runScripts();
		}
		content.layout(true);
		// A non-empty task caption replaces the file name as the tab title.
		if (task.getCaption() != null && !task.getCaption().equals(""))
			setPartName(task.getCaption());
	}

	public DpTask getTask() {
		return task;
	}

	public void setCaption(String sCaption) {
		setPartName(sCaption);
	}

	public void close() {
		getSite().getPage().closeEditor(this, false);
	}

	public void setFocus() {
		if (content != null)
			content.setFocus();
	}

	public void setMessageHandler(Object obj, String sFunc) {
		msgHandler = obj;
		funcMsg = sFunc;
	}

	public void sendMessage(String sID, Object par) {
		// Messages are dropped until both a task and a handler exist; the handler gets the ID and
		// the parameter as arguments.
		if (task != null && msgHandler != null)
			task.getScriptEngine().callObjectMethod(msgHandler, funcMsg, new Object[] { sID, par });
	}

	public void dispose() {
		if (task != null) {
			task.onClose();
			// Clearing the task makes any later sendMessage a no-op.
			task = null;
		}
		dlgBuilder = null;
		super.dispose();
	}

	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}

	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}
}
