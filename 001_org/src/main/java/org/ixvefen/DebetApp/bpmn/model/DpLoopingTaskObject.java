/*
 * Task variant with its own icon, its own default label and the type key looping_task; it keeps
 * the task's 100 by 50 default size.
 */
package org.ixvefen.DebetApp.bpmn.model;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.graphics.Image;

public class DpLoopingTaskObject extends DpTaskObject {

	/**
	 * Hides the parent's icon field; the getIcon override below returns this one instead.
	 */
	private static final Image TASK_ICON = createImage("task_looping"); //$NON-NLS-1$	
	private static final long serialVersionUID = 1L;

	public DpLoopingTaskObject() {
		// The task constructor first sets the plain task label, which the next line then replaces.
		super();
		this.setText(DebetApp.UR(Messages.getString("DpLoopingTaskObject.LOOPING_TASK"))); //$NON-NLS-1$
	}
	
	@Override
	public Image getIcon() {
		return TASK_ICON;
	}

	@Override
	public String getType() {
		return "looping_task"; //$NON-NLS-1$
	}
}
