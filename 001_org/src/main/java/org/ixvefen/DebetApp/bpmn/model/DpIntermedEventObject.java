/*
 * Plain intermediate event, typed intermed_event; the message, rule and timer variants extend it.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpIntermedEventObject extends DpEventObject {

	@Override
	public String getType() {
		return "intermed_event"; //$NON-NLS-1$
	}
}
