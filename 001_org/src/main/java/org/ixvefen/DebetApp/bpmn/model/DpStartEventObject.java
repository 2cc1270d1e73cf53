/*
 * Plain start event, typed start_event; the message, rule and timer variants extend it.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpStartEventObject extends DpEventObject {

	@Override
	public String getType() {
		return "start_event"; //$NON-NLS-1$
	}
}
