/*
 * Start event variant identified by the type key start_event_timer.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpStartEventTimerObject extends DpStartEventObject {

	private static final long serialVersionUID = 1L;

	@Override
	public String getType() {
		return "start_event_timer"; //$NON-NLS-1$
	}
}
