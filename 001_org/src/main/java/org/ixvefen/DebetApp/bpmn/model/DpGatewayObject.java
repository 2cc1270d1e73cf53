/*
 * Abstract base for the gateway kinds: it supplies no icon and the fallback type key gateway.
 */
package org.ixvefen.DebetApp.bpmn.model;

import org.eclipse.swt.graphics.Image;

public abstract class DpGatewayObject extends DpBPMNObject {

	@Override
	public Image getIcon() {
		return null;
	}

	@Override
	public String getType() {
		return "gateway"; //$NON-NLS-1$
	}
}
