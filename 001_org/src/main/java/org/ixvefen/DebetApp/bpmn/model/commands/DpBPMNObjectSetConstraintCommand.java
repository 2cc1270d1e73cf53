package org.ixvefen.DebetApp.bpmn.model.commands;

import org.ixvefen.DebetApp.bpmn.model.DpBPMNObject;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * A command to move or resize a shape on the screen
 */
public class DpBPMNObjectSetConstraintCommand
                                    extends
                                        Command {

    private final DpBPMNObject shape;
    private Rectangle oldBounds;
    private final Rectangle newBounds;
    private final ChangeBoundsRequest request;

    /**
     * Instantiate a command that can move or resize the specified {@link DpBPMNObject}.
     * 
     * @param shape
     *            the shape to be resized
     * @param request
     *            the request that started this resize
     * @param newBounds
     *            the new bounds of the shape
     * @throws IllegalArgumentException
     *             if any of the parameters are null
     */
    public DpBPMNObjectSetConstraintCommand(final DpBPMNObject shape,
                                        final ChangeBoundsRequest request,
                                        final Rectangle newBounds) {
        if (shape == null || request == null || newBounds == null) {
            throw new IllegalArgumentException();
        }
        this.shape = shape;
        this.request = request;
        this.newBounds = newBounds.getCopy();
        setLabel("move / resize");
    }

    /**
     * Only checks if it is a move or resize. You may also check if the new
     * sizes are valid.
     * 
     * @see Command#canExecute()
     */
    @Override
    public boolean canExecute() {
        final Object type = request.getType();
        return RequestConstants.REQ_MOVE.equals(type)
                || RequestConstants.REQ_MOVE_CHILDREN.equals(type)
                || RequestConstants.REQ_RESIZE.equals(type)
                || RequestConstants.REQ_RESIZE_CHILDREN.equals(type);
    }

    /**
     * Perform the resizing, saving the original size and position so that we
     * can undo the changes that were introduced
     * 
     * @see Command#execute()
     */
    @Override
    public void execute() {
        oldBounds = new Rectangle(shape.getLocation(), shape.getSize());
        redo();
    }

    /**
     * @see Command#redo()
     */
    @Override
    public void redo() {
        shape.setSize(newBounds.getSize());
        shape.setLocation(newBounds.getLocation());
    }

    /**
     * @see Command#undo()
     */
    @Override
    public void undo() {
        shape.setSize(oldBounds.getSize());
        shape.setLocation(oldBounds.getLocation());
    }

}
