/*
 * Marks a parallel gateway, identified by the type key gateway_parallel.
 */
package org.ixvefen.DebetApp.bpmn.model;

public class DpGatewayParallelObject extends DpGatewayObject {

	@Override
	public String getType() {
		return "gateway_parallel"; //$NON-NLS-1$
	}
}
