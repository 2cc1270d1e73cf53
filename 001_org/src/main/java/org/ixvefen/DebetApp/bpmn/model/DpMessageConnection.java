/*
 * Connection between two model objects, drawn with line style 2 and typed message_connection, in
 * contrast to style 1 for flow connections.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpMessageConnection extends DpConnection {

	private static final long serialVersionUID = 1L;

	public DpMessageConnection(DpBPMNObject source, DpBPMNObject target) {
		super(source, target);
	}
	
	@Override
	public int getLineStyle() {
		return 2;
	}	

	@Override
	public String getType() {
		return "message_connection"; //$NON-NLS-1$
	}
}
