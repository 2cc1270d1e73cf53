/*
 * Intermediate event variant identified by the type key intermed_event_timer.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpIntermedEventTimerObject extends DpIntermedEventObject {

	@Override
	public String getType() {
		return "intermed_event_timer"; //$NON-NLS-1$
	}
}
