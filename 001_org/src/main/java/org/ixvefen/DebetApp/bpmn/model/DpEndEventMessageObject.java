/*
 * Marks a message end event, identified by the type key end_event_message.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpEndEventMessageObject extends DpEndEventObject {

	@Override
	public String getType() {
		return "end_event_message"; //$NON-NLS-1$
	}
}
