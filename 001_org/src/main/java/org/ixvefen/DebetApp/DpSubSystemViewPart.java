/*
 * View that shows one subsystem form at a time. A static field tracks the view whose control
 * exists, and showSubView hides that view before opening a fresh one, giving it the task named
 * after the file and running the form. dispose clears the field only if it still points to this
 * view.
 */
package org.ixvefen.DebetApp;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPage;
import org.ixvefen.DebetApp.views.DpViewPart;

/**
 * Вид с формой подсистемы (<подсистема>/<подсистема>.xml); при смене подсистемы
 * открывается заново
 */
public class DpSubSystemViewPart extends DpViewPart {

	public static final String ID = "org.ixvefen.DebetApp.SubSystemView"; //$NON-NLS-1$

	private static DpSubSystemViewPart shown = null;

	public static void showSubView(String sFile, DpTask task) {
		IWorkbenchPage page = DebetApp.getDefault().getWorkbenchPage();
		if (page == null)
			return;
		try {
			if (shown != null)
				page.hideView(shown);
			DpSubSystemViewPart view = (DpSubSystemViewPart) page.showView(ID);
			task.sTaskName = sFile;
			view.setTask(task);
			view.runView(sFile);
		} catch (Exception e) {
			// Failures are only logged, by message.
			DebetApp.getLog().error(e.getMessage());
		}
	}

	public static boolean isShown() {
		return shown != null;
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		shown = this;
	}

	@Override
	public void dispose() {
		if (shown == this)
			shown = null;
		super.dispose();
	}
}
