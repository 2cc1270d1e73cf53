/*
 * GEF edit part for a container model. Its figure is a freeform layer with a 3 pixel margin, and
 * its children are the container's children. It rebuilds the child edit parts whenever the model
 * reports a child added or removed. The nested layout policy turns moves and resizes into model
 * commands and lets only pools be created, and only on a diagram.
 */
package org.ixvefen.DebetApp.bpmn.parts;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.ixvefen.DebetApp.bpmn.DpBPMNDiagram;
import org.ixvefen.DebetApp.bpmn.model.DpBPMNObject;
import org.ixvefen.DebetApp.bpmn.model.DpBPMNObjectContainer;
import org.ixvefen.DebetApp.bpmn.model.DpModelElement;
import org.ixvefen.DebetApp.bpmn.model.DpPoolObject;
import org.ixvefen.DebetApp.bpmn.model.commands.DpBPMNObjectSetConstraintCommand;
import org.ixvefen.DebetApp.bpmn.model.commands.DpPoolObjectCreateCommand;
import org.ixvefen.DebetApp.bpmn.model.commands.DpPoolResizeCommand;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

/**
 * EditPart of a diagram (and, through DpPoolEditPart, of a pool): a freeform
 * layer whose children are laid out by their bounds.
 */
public class DpBPMNDiagramEditPart extends AbstractGraphicalEditPart implements PropertyChangeListener {

	/**
	 * The isActive checks make repeated calls harmless, so this part is added as a listener of its
	 * model only once per activation.
	 */
	public void activate() {
		if (!isActive()) {
			super.activate();
			((DpModelElement) getModel()).addPropertyChangeListener(this);
		}
	}

	public void deactivate() {
		if (isActive()) {
			super.deactivate();
			((DpModelElement) getModel()).removePropertyChangeListener(this);
		}
	}

	protected void createEditPolicies() {
		// the diagram itself can't be deleted
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new DpBPMNXYLayoutEditPolicy());
	}

	protected IFigure createFigure() {
		IFigure f = new FreeformLayer();
		f.setBorder(new MarginBorder(3));
		// FreeformLayout places each child figure by the Rectangle constraint set for it.
		f.setLayoutManager(new FreeformLayout());
		return f;
	}

	protected List getModelChildren() {
		return ((DpBPMNObjectContainer) getModel()).getChildren();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String prop = evt.getPropertyName();
		// Other property changes are ignored here.
		if (DpBPMNObjectContainer.CHILD_ADDED_PROP.equals(prop) || DpBPMNObjectContainer.CHILD_REMOVED_PROP.equals(prop))
			refreshChildren();
	}

	/**
	 * Moves and resizes nodes, resizes pools, creates pools in the diagram.
	 */
	private static class DpBPMNXYLayoutEditPolicy extends XYLayoutEditPolicy {

		protected Command createChangeConstraintCommand(ChangeBoundsRequest request, EditPart child, Object constraint) {
			// Nodes and pools each get their own command, which also receives the request; any
			// other model goes to the superclass, whose default uses the request-less variant
			// below.
			if (child.getModel() instanceof DpBPMNObject && constraint instanceof Rectangle)
				return new DpBPMNObjectSetConstraintCommand((DpBPMNObject) child.getModel(), request, (Rectangle) constraint);
			if (child.getModel() instanceof DpPoolObject && constraint instanceof Rectangle)
				return new DpPoolResizeCommand((DpPoolObject) child.getModel(), request, (Rectangle) constraint);
			return super.createChangeConstraintCommand(request, child, constraint);
		}

		protected Command createChangeConstraintCommand(EditPart child, Object constraint) {
			// Null means no command, so children that are neither nodes nor pools cannot be moved
			// or resized here.
			return null;
		}

		protected Command getCreateCommand(CreateRequest request) {
			Object obj = request.getNewObject();
			// Only a pool dropped on a host whose model is a DpBPMNDiagram gets a command; any
			// other new object or host yields null and the creation is refused.
			if (obj instanceof DpPoolObject && getHost().getModel() instanceof DpBPMNDiagram)
				return new DpPoolObjectCreateCommand((DpPoolObject) obj, (DpBPMNDiagram) getHost().getModel(), (Rectangle) getConstraintFor(request));
			return null;
		}
	}
}
