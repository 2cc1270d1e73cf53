/*
 * Marks a complex gateway, identified by the type key gateway_complex.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpGatewayComplexObject extends DpGatewayObject {

	@Override
	public String getType() {
		return "gateway_complex"; //$NON-NLS-1$
	}
}
