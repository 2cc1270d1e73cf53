/*
 * Draws a DpConnection model as a DpConnectionFigure and keeps the two in step. While active, the
 * part listens to the model's property changes and updates the figure's line style and label from
 * them. Its edit policies turn delete requests into a DpConnectionDeleteCommand. Direct-edit
 * requests open an in-place text editor whose value becomes a DpTextChangeCommand, so renaming a
 * label can be undone.
 */
package org.ixvefen.DebetApp.bpmn.parts;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.ixvefen.DebetApp.bpmn.figures.DpConnectionFigure;
import org.ixvefen.DebetApp.bpmn.model.DpConnection;
import org.ixvefen.DebetApp.bpmn.model.DpModelElement;
import org.ixvefen.DebetApp.bpmn.model.IModelWithText;
import org.ixvefen.DebetApp.bpmn.model.commands.DpConnectionDeleteCommand;
import org.ixvefen.DebetApp.bpmn.model.commands.DpTextChangeCommand;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editpolicies.ConnectionEditPolicy;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;

public class DpConnectionEditPart extends AbstractConnectionEditPart implements PropertyChangeListener {

    /**
     * Created on the first direct edit and reused for every later one.
     */
    private DirectEditManager editManager = null;

    @Override
    public void activate() {
        // The guard registers the listener only once, even if activate is called again while the
        // part is already active.
        if (!isActive()) {
            super.activate();
            ((DpModelElement) getModel()).addPropertyChangeListener(this);
        }
    }

    @Override
    protected void createEditPolicies() {
        // Selection handle edit policy.
        installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE, new ConnectionEndpointEditPolicy());

        // Deleting the connection builds a command over this part's DpConnection model.
        installEditPolicy(EditPolicy.CONNECTION_ROLE, new ConnectionEditPolicy() {

            @Override
            protected Command getDeleteCommand(final GroupRequest request) {
                return new DpConnectionDeleteCommand(getCastedModel());
            }
        });

        installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new DirectEditPolicy() {
            // This is a live preview: while the user types, only the figure's label shows the
            // editor value. The model changes only when the command from getDirectEditCommand
            // runs.
            @Override
            protected void showCurrentEditValue(final DirectEditRequest request) {
                final CellEditor ce = request.getCellEditor();
                if (ce == null) {
                    return;
                }
                final String value = (String) ce.getValue();
                final IFigure figure = getHostFigure();
                if (figure instanceof DpConnectionFigure) {
                    ((DpConnectionFigure) figure).setText(value);
                }
            }

            @Override
            protected Command getDirectEditCommand(final DirectEditRequest request) {
                // Only DpConnection models get a command; for any other model the method returns
                // null, so there is no command to run.
                if (getHost().getModel() instanceof DpConnection) {
                    final DpTextChangeCommand cmd = new DpTextChangeCommand();
                    cmd.setSource((IModelWithText) getHost().getModel());

                    // The current text is read now, before the command runs, so that undo has the
                    // value to restore.
                    cmd.setOldText(((IModelWithText) getHost().getModel()).getText());

                    cmd.setText((String) request.getCellEditor().getValue());
                    return cmd;
                }
                return null;
            }
        });

    }

    @Override
    public void performRequest(final Request request) {
        // Direct-edit requests open the in-place editor; every other request type goes to the
        // default handling.
        if (request.getType() == RequestConstants.REQ_DIRECT_EDIT) {

            System.out.println("dsfds");
            performDirectEdit();
        }

        else {
            super.performRequest(request);
        }

    }

    protected void performDirectEdit() {
        // The manager is built with this part, a TextCellEditor and a locator tied to the figure,
        // which places the editor relative to that figure.
        if (editManager == null) {
            final DpConnectionFigure figure = (DpConnectionFigure) getFigure();
            editManager = new DpTaskDirectEditManager(this, TextCellEditor.class, new DpConnectionCellEditorLocator(figure), figure);

        }
        editManager.show();

    }

    @Override
    protected IFigure createFigure() {
        final DpConnectionFigure connection = new DpConnectionFigure();
        // The polygon decoration draws an arrowhead at the target end.
        connection.setTargetDecoration(new PolygonDecoration());
        connection.setLineStyle(getCastedModel().getLineStyle());
        connection.setText(getCastedModel().getText());
        // A passed connection is drawn 5 wide and red. This is set only when the figure is
        // created; propertyChange does not update it.
        if (getCastedModel().isPassed()) {
            connection.setLineWidth(5);
            connection.setLineColor(ColorConstants.red);
        }
        return connection;
    }

    @Override
    public void deactivate() {
        // Mirrors activate: the listener is removed only if the part was active, so calling
        // deactivate twice does no harm.
        if (isActive()) {
            super.deactivate();
            ((DpModelElement) getModel()).removePropertyChangeListener(this);
        }
    }

    private DpConnection getCastedModel() {
        return (DpConnection) getModel();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        final String property = event.getPropertyName();
        // Both property names are checked on their own, and any other event is ignored.
        if ("LineStyle".equals(property)) {
            ((PolylineConnection) getFigure()).setLineStyle(getCastedModel().getLineStyle());
        }
        if ("Connection.Text".equals(property)) {
            ((DpConnectionFigure) getFigure()).setText(getCastedModel().getText());
        }
    }
}
