/*
 * Marks an event-based gateway, identified by the type key gateway_event_based.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpGatewayEventBasedObject extends DpGatewayObject {


	@Override
	public String getType() {
		return "gateway_event_based"; //$NON-NLS-1$
	}
}
