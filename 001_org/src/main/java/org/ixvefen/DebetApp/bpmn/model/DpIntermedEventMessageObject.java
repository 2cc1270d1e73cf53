/*
 * Intermediate event variant identified by the type key intermed_event_message.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpIntermedEventMessageObject extends DpIntermedEventObject {

	@Override
	public String getType() {
		return "intermed_event_message"; //$NON-NLS-1$
	}
}
