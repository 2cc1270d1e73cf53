/*
 * Connection between two model objects, drawn with line style 1 and typed flow_connection; the
 * message connection uses style 2 instead.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpFlowConnection extends DpConnection {

	private static final long serialVersionUID = 1L;

	public DpFlowConnection(DpBPMNObject source, DpBPMNObject target) {
		super(source, target);
	}
	
	@Override
	public int getLineStyle() {
		return 1;
	}	

	@Override
	public String getType() {
		return "flow_connection"; //$NON-NLS-1$
	}
}
