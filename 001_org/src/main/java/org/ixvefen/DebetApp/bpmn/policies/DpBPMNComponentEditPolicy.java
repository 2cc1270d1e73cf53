/*
 * Turns a delete request on a BPMN object into a DpBPMNObjectDeleteCommand, taking the container
 * from the model of the parent edit part.
 */
package org.ixvefen.DebetApp.bpmn.policies;

import org.ixvefen.DebetApp.bpmn.model.DpBPMNObject;
import org.ixvefen.DebetApp.bpmn.model.DpBPMNObjectContainer;
import org.ixvefen.DebetApp.bpmn.model.commands.DpBPMNObjectDeleteCommand;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

/**
 * Deletes a BPMN object from the diagram or pool that holds it.
 */
public class DpBPMNComponentEditPolicy extends ComponentEditPolicy {

	protected Command createDeleteCommand(GroupRequest deleteRequest) {
		Object parent = getHost().getParent().getModel();
		Object child = getHost().getModel();
		// When the parent model is not a container or the host is not a BPMN object, the
		// superclass decides the command.
		if (parent instanceof DpBPMNObjectContainer && child instanceof DpBPMNObject)
			return new DpBPMNObjectDeleteCommand((DpBPMNObjectContainer) parent, (DpBPMNObject) child);
		return super.createDeleteCommand(deleteRequest);
	}
}
