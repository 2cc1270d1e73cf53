/*
 * Start event variant identified by the type key start_event_message.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpStartEventMessageObject extends DpStartEventObject {

	@Override
	public String getType() {
		return "start_event_message"; //$NON-NLS-1$
	}
}
