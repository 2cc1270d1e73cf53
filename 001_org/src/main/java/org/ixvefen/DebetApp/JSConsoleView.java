/*
 * Eclipse view holding a console control; on first focus it binds the console to a new task that
 * includes sys/main.js.
 */
package org.ixvefen.DebetApp;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class JSConsoleView extends ViewPart {
	JSConsoleCtrl cons;
	DpTask task = null;

	public void createPartControl(Composite parent) {
		cons = new JSConsoleCtrl(parent);
	}

	@Override
	public void setFocus() {
		// The task is created only once, so later focus calls keep the existing task.
		if(task == null){
			task = new DpTask(DebetApp.getDefault());
			task.include("sys/main.js");
			setTask(task);
		}
	}

	public void setTask(DpTask task) {
		this.task = task;
		cons.setTask(task);
	}
}
