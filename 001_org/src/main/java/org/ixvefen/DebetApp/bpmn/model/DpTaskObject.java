/*
 * Basic task model with a shared icon, a default label from the message bundle, a 100 by 50
 * default size and the type key task. The looping task extends it.
 */
package org.ixvefen.DebetApp.bpmn.model;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class DpTaskObject extends DpBPMNObject {

	/**
	 * Built once when the class loads and shared by all plain tasks.
	 */
	private static final Image TASK_ICON = createImage("task"); //$NON-NLS-1$
	private static final long serialVersionUID = 1L;

	public DpTaskObject() {
		super();
		// Sets the default label through setText, so subclasses can replace it after calling
		// super().
		this.setText(Messages.getString("DpTaskObject.TASK")); //$NON-NLS-1$
	}
	
	@Override
	public Image getIcon() {
		return TASK_ICON;
	}

	@Override
	public Dimension getDefaultSize() {
		return new Dimension(100, 50);
	}

	@Override
	public String getType() {
		return "task"; //$NON-NLS-1$
	}
}
