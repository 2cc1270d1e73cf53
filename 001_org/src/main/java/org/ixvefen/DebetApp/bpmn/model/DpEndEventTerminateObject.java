/*
 * Marks a terminate end event, identified by the type key end_event_terminate.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpEndEventTerminateObject extends DpEndEventObject {

	@Override
	public String getType() {
		return "end_event_terminate"; //$NON-NLS-1$
	}
}
