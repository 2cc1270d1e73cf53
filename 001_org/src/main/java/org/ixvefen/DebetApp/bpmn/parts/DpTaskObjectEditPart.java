/*
 * Links one BPMN model element to its Draw2D figure in a GEF diagram. It builds an event, gateway
 * or task figure from the model's runtime type, then redraws the figure or refreshes its
 * connections when the model fires property changes. Listening starts in activate and stops in
 * deactivate, so events reach this part only while it is active. The graphical node policy turns
 * connection creation and reconnection into commands on model objects, and both ends of every
 * connection attach at one cached anchor. Direct editing changes the text of task elements only:
 * it previews the text on the figure before a text change command commits it.
 */
package org.ixvefen.DebetApp.bpmn.parts;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.ixvefen.DebetApp.bpmn.figures.DpEndEventFigure;
import org.ixvefen.DebetApp.bpmn.figures.DpEventFigure;
import org.ixvefen.DebetApp.bpmn.figures.DpGatewayFigure;
import org.ixvefen.DebetApp.bpmn.figures.DpIntermediateEventFigure;
import org.ixvefen.DebetApp.bpmn.figures.DpStartEventFigure;
import org.ixvefen.DebetApp.bpmn.figures.DpTaskFigure;
import org.ixvefen.DebetApp.bpmn.model.DpBPMNObject;
import org.ixvefen.DebetApp.bpmn.model.DpConnection;
import org.ixvefen.DebetApp.bpmn.model.DpEndEventErrorObject;
import org.ixvefen.DebetApp.bpmn.model.DpEndEventMessageObject;
import org.ixvefen.DebetApp.bpmn.model.DpEndEventObject;
import org.ixvefen.DebetApp.bpmn.model.DpEndEventTerminateObject;
import org.ixvefen.DebetApp.bpmn.model.DpEventObject;
import org.ixvefen.DebetApp.bpmn.model.DpGatewayComplexObject;
import org.ixvefen.DebetApp.bpmn.model.DpGatewayDBExclusiveObject;
import org.ixvefen.DebetApp.bpmn.model.DpGatewayDBInclusiveObject;
import org.ixvefen.DebetApp.bpmn.model.DpGatewayEventBasedObject;
import org.ixvefen.DebetApp.bpmn.model.DpGatewayObject;
import org.ixvefen.DebetApp.bpmn.model.DpGatewayParallelObject;
import org.ixvefen.DebetApp.bpmn.model.DpIntermedEventMessageObject;
import org.ixvefen.DebetApp.bpmn.model.DpIntermedEventObject;
import org.ixvefen.DebetApp.bpmn.model.DpIntermedEventRuleObject;
import org.ixvefen.DebetApp.bpmn.model.DpIntermedEventTimerObject;
import org.ixvefen.DebetApp.bpmn.model.DpLoopingTaskObject;
import org.ixvefen.DebetApp.bpmn.model.DpMessageConnection;
import org.ixvefen.DebetApp.bpmn.model.DpStartEventMessageObject;
import org.ixvefen.DebetApp.bpmn.model.DpStartEventObject;
import org.ixvefen.DebetApp.bpmn.model.DpStartEventRuleObject;
import org.ixvefen.DebetApp.bpmn.model.DpStartEventTimerObject;
import org.ixvefen.DebetApp.bpmn.model.DpTaskObject;
import org.ixvefen.DebetApp.bpmn.model.IModelWithText;
import org.ixvefen.DebetApp.bpmn.model.commands.DpConnectionCreateCommand;
import org.ixvefen.DebetApp.bpmn.model.commands.DpConnectionReconnectCommand;
import org.ixvefen.DebetApp.bpmn.model.commands.DpTextChangeCommand;
import org.ixvefen.DebetApp.bpmn.policies.DpBPMNComponentEditPolicy;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.EllipseAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;

/**
 * EditPart tasks class.
 * 
 */
public class DpTaskObjectEditPart extends AbstractGraphicalEditPart implements
		PropertyChangeListener, NodeEditPart {

	/**
	 * Created from the model's type on first use, then reused for both ends of every connection.
	 */
	private ConnectionAnchor anchor;
	/**
	 * Built on the first direct edit of a task and kept, so the same manager, cell editor class
	 * and locator serve every later edit of this part.
	 */
	private DirectEditManager editManager = null;

	public void activate() {
		// The isActive guard keeps a repeated activate from registering this part twice as a
		// listener, which would make each model event refresh it twice.
		if (!isActive()) {
			super.activate();
			((DpBPMNObject) getModel()).addPropertyChangeListener(this);
		}
	}

	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE,
				new DpBPMNComponentEditPolicy());
		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE,
				new GraphicalNodeEditPolicy() {

					protected Command getConnectionCompleteCommand(
							CreateConnectionRequest request) {
						// GEF keeps the command made at the source end in the request, so the
						// target end only adds itself. The cast holds when the source node's
						// getConnectionCreateCommand stored a DpConnectionCreateCommand there.
						DpConnectionCreateCommand cmd = (DpConnectionCreateCommand) request
								.getStartCommand();
						cmd.setTarget((DpBPMNObject) getHost().getModel());
						return cmd;
					}

					protected Command getConnectionCreateCommand(
							CreateConnectionRequest request) {
						DpBPMNObject source = (DpBPMNObject) getHost()
								.getModel();
						// 1 = sequence flow, 2 = message flow
						int style = 1;
						// The type is compared by class identity, so every other requested type,
						// including plain DpConnection, keeps style 1.
						if (request.getNewObjectType() == DpMessageConnection.class)
							style = 2;
						DpConnectionCreateCommand cmd = new DpConnectionCreateCommand(
								source, style);
						// Storing the command on the request is what lets the target part complete
						// it later in getConnectionCompleteCommand.
						request.setStartCommand(cmd);
						return cmd;
					}

					protected Command getReconnectSourceCommand(
							ReconnectRequest request) {
						// The dragged connection comes from the request and this host becomes its
						// new source; only the source is set on the command.
						DpConnection conn = (DpConnection) request
								.getConnectionEditPart().getModel();
						DpBPMNObject newSource = (DpBPMNObject) getHost()
								.getModel();
						DpConnectionReconnectCommand cmd = new DpConnectionReconnectCommand(
								conn);
						cmd.setNewSource(newSource);
						return cmd;
					}

					protected Command getReconnectTargetCommand(
							ReconnectRequest request) {
						// Mirrors the source case: this host becomes the new target of the dragged
						// connection, and only the target is set.
						DpConnection conn = (DpConnection) request
								.getConnectionEditPart().getModel();
						DpBPMNObject newTarget = (DpBPMNObject) getHost()
								.getModel();
						DpConnectionReconnectCommand cmd = new DpConnectionReconnectCommand(
								conn);
						cmd.setNewTarget(newTarget);
						return cmd;
					}

				});

		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new DirectEditPolicy() {

					protected void showCurrentEditValue(
							DirectEditRequest request) {
						CellEditor ce = request.getCellEditor();
						// Without a cell editor there is nothing to preview, so the figure stays
						// as it is.
						if (ce == null)
							return;
						String value = (String) ce.getValue();
						IFigure figure = getHostFigure();
						// Only task figures show text, so events and gateways ignore the preview.
						// This changes the figure only, not the model, until the command runs.
						if (figure instanceof DpTaskFigure) {
							((DpTaskFigure) figure).setText(value);
						}
					}

					protected Command getDirectEditCommand(
							DirectEditRequest request) {
						// moves direct editor to edit parts text model
						if (getHost().getModel() instanceof DpTaskObject){
							DpTextChangeCommand cmd = new DpTextChangeCommand();
							cmd.setSource((IModelWithText) getHost().getModel());
							// The old text is read before the new one is set, so the command holds
							// both values. For example, renaming "Check" to "Approve" records
							// "Check" as the old text.
							cmd.setOldText(((IModelWithText) getHost().getModel()).getText());
							cmd.setText((String) request.getCellEditor()
									.getValue());
							return cmd;
						}
						return null;
					}

				});

	}

	protected IFigure createFigure() {
		IFigure f = createFigureForModel();		
		return f;
	}
	
	
	private IFigure createFigureForModel(){
		
		// An event object that is none of start, intermediate or end leaves this block. Since it
		// is not a gateway either, it gets a task figure.
		if (getCastedModel() instanceof DpEventObject){	
			 DpEventFigure evFigure = null;
			 if (getCastedModel() instanceof DpStartEventObject){
					evFigure = new DpStartEventFigure();
					// The subtype checks are separate ifs, so if several match, the last setType
					// call wins. If none match, setType is never called and the plain figure is
					// returned.
					if (getCastedModel() instanceof DpStartEventMessageObject){
						evFigure.setType("message");						
					}
					if (getCastedModel() instanceof DpStartEventTimerObject){
						evFigure.setType("timer");
					}
					if (getCastedModel() instanceof DpStartEventRuleObject){
						evFigure.setType("rule");
					}
					return evFigure;					
			 } else if (getCastedModel() instanceof DpIntermedEventObject){
					evFigure = new DpIntermediateEventFigure();
					if (getCastedModel() instanceof DpIntermedEventMessageObject){
						evFigure.setType("message");
					}
					if (getCastedModel() instanceof DpIntermedEventTimerObject){
						evFigure.setType("timer");
					}
					if (getCastedModel() instanceof DpIntermedEventRuleObject){
						evFigure.setType("rule");
					}
					return evFigure;				
			 } else if (getCastedModel() instanceof DpEndEventObject){
					evFigure = new DpEndEventFigure();
					if (getCastedModel() instanceof DpEndEventMessageObject){
						evFigure.setType("message");
					}
					if (getCastedModel() instanceof DpEndEventErrorObject){
						evFigure.setType("error");
					}
					if (getCastedModel() instanceof DpEndEventTerminateObject){
						evFigure.setType("terminate");
					}
					return evFigure;
			 } 
		}
		// Anything that is not a gateway, including every non-event model, ends in the else branch
		// with a task figure.
		if (getCastedModel() instanceof DpGatewayObject){
				DpGatewayFigure gwFigure = new DpGatewayFigure();
				if (getCastedModel() instanceof DpGatewayDBExclusiveObject){
					gwFigure.setType("data_based_exclusive");
				} 
				if (getCastedModel() instanceof DpGatewayEventBasedObject){
					gwFigure.setType("event_based");
				}
				if (getCastedModel() instanceof DpGatewayDBInclusiveObject){
					gwFigure.setType("data_based_inclusive");
				}
				if (getCastedModel() instanceof DpGatewayParallelObject){
					gwFigure.setType("parallel");
				}
				if (getCastedModel() instanceof DpGatewayComplexObject){
					gwFigure.setType("complex");
				}  
				return gwFigure;		
		} else {
				DpTaskFigure figure = new DpTaskFigure();
				// Active state and the looping marker are read only here, when the figure is
				// created; refreshVisuals updates just text and bounds.
				figure.setActive(getCastedModel().isActive());
				figure.setLooping(getCastedModel() instanceof DpLoopingTaskObject);
				return figure;
		}
	}

	public void deactivate() {
		// Mirrors activate, so a repeated deactivate does not try to remove the listener a second
		// time.
		if (isActive()) {
			super.deactivate();
			((DpBPMNObject) getModel()).removePropertyChangeListener(this);
		}
	}

	private DpBPMNObject getCastedModel() {	
		return (DpBPMNObject) getModel();
		
	}

	protected ConnectionAnchor getConnectionAnchor() {
		if (anchor == null) {			
			// Events and gateways get an EllipseAnchor, which ends connections on the ellipse
			// inscribed in the figure bounds. Tasks get a ChopboxAnchor, which ends them on the
			// edge of the bounding rectangle.
			if( getCastedModel() instanceof DpEventObject || getCastedModel() instanceof DpGatewayObject){				
				 anchor = new EllipseAnchor(getFigure());
			} else {
				 anchor = new ChopboxAnchor(getFigure());
			}
		}
		return anchor;
	}

	protected List<DpConnection> getModelSourceConnections() {
		// GEF compares these lists with the existing connection parts when refreshing, creating or
		// removing parts to match the model.
		return getCastedModel().getSourceConnections();
	}

	protected List<DpConnection> getModelTargetConnections() {
		return getCastedModel().getTargetConnections();
	}

	public ConnectionAnchor getSourceConnectionAnchor(
			ConnectionEditPart connection) {
		return getConnectionAnchor();
	}

	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		return getConnectionAnchor();
	}

	public ConnectionAnchor getTargetConnectionAnchor(
			ConnectionEditPart connection) {
		return getConnectionAnchor();
	}

	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		return getConnectionAnchor();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String prop = evt.getPropertyName();
		// Size, location and text changes only need this node redrawn, while connection-list
		// changes rebuild the matching connection parts. Any other property name is ignored.
		if ("Shape.Size".equals(prop)
				|| "Shape.Location".equals(prop)
				|| "Shape.Text".equals(prop))
			refreshVisuals();
		else if ("Shape.SourceConn".equals(prop))
			refreshSourceConnections();
		else if ("Shape.TargetConn".equals(prop))
			refreshTargetConnections();
	}

	public void performRequest(Request req) {
		// Direct edit requests are handled here; every other request type gets the inherited
		// handling.
		if (req.getType() == RequestConstants.REQ_DIRECT_EDIT)
			performDirectEdit();
		else
			super.performRequest(req);
	}

	protected void performDirectEdit() {
		if (!(getFigure() instanceof DpTaskFigure)) return; // only tasks have an editable text
		// The manager is built once from the current task figure, and the locator uses that figure
		// to place the text editor.
		if (editManager == null) {
			DpTaskFigure f = (DpTaskFigure) getFigure();
			editManager = new DpTaskDirectEditManager(this,
					TextCellEditor.class, new DpTaskCellEditorLocator(f), f);
		}
		editManager.show();
	}

	protected void refreshVisuals() {
		// The model's location and size form one rectangle. For example, location (10,20) and size
		// (100,40) give bounds from x 10 to 110 and y 20 to 60.
		Rectangle bounds = new Rectangle(getCastedModel().getLocation(),
				getCastedModel().getSize());
		// Only task figures get the model text. Every figure gets its bounds through the parent's
		// layout constraint, and the cast requires the parent to be a GraphicalEditPart.
		if (getFigure() instanceof DpTaskFigure)
			((DpTaskFigure) getFigure()).setText(getCastedModel().getText());
		((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(),
				bounds);
	}

}
