/*
 * Marks an end event as the error variant through its type name.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpEndEventErrorObject extends DpEndEventObject {

	@Override
	public String getType() {
		return "end_event_error";
	}
}
