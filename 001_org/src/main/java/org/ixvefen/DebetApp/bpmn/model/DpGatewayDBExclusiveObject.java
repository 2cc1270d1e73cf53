/*
 * Marks a gateway kind identified by the type key gateway_db_exclusive.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpGatewayDBExclusiveObject extends DpGatewayObject {

	@Override
	public String getType() {
		return "gateway_db_exclusive"; //$NON-NLS-1$
	}
}
