/*
 * Plain end event, identified by the type key end_event; message and terminate variants extend it.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpEndEventObject extends DpEventObject {

	@Override
	public String getType() {
		return "end_event"; //$NON-NLS-1$
	}
}
