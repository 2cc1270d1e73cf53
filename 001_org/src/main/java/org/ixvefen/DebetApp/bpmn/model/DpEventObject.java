/*
 * Base for start, intermediate and end events: a 40 by 40 default size, one icon built once and
 * shared by every event subclass shown, and the type key event that each subclass overrides.
 */
package org.ixvefen.DebetApp.bpmn.model;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class DpEventObject extends DpBPMNObject {

	private static final long serialVersionUID = 1L;
	private static final Image TASK_ICON = createImage("start_event"); //$NON-NLS-1$	
	
	@Override
	public Image getIcon() {
		return TASK_ICON;
	}

	@Override
	public Dimension getDefaultSize() {
		return new Dimension(40, 40);
	}

	@Override
	public String getType() {
		return "event"; //$NON-NLS-1$
	}
}
