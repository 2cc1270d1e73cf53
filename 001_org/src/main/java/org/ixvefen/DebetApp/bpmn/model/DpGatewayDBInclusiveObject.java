/*
 * Marks a gateway kind identified by the type key gateway_db_inclusive.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpGatewayDBInclusiveObject extends DpGatewayObject {

	@Override
	public String getType() {
		return "gateway_db_inclusive"; //$NON-NLS-1$
	}
}
