package org.ixvefen.DebetApp.bpmn.model.commands;

import org.ixvefen.DebetApp.bpmn.model.DpPoolObject;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ChangeBoundsRequest;

public class DpPoolResizeCommand extends Command {
    private final Dimension newSize;
    private Dimension oldSize;
    private final DpPoolObject pool;
    private final ChangeBoundsRequest request;

    public DpPoolResizeCommand(final DpPoolObject pool, final ChangeBoundsRequest request, final Rectangle newBounds) {
        if (pool == null || request == null || newBounds == null) {
            throw new IllegalArgumentException();
        }
        this.pool = pool;
        this.request = request;
        newSize = new Dimension(newBounds.width, newBounds.height);
        setLabel("resize");
    }

    /**
     * Only checks if it is a resize. You may also check if the new
     * sizes are valid.
     * 
     * @see Command#canExecute()
     */
    @Override
    public boolean canExecute() {
        final Object type = request.getType();
        return RequestConstants.REQ_RESIZE.equals(type) || RequestConstants.REQ_RESIZE_CHILDREN.equals(type);
    }

    /**
     * Perform the resizing, saving the original size so that we
     * can undo the changes that were introduced
     * 
     * @see Command#execute()
     */
    @Override
    public void execute() {
        oldSize = pool.getSize();
        redo();
    }

    /**
     * @see Command#redo()
     */
    @Override
    public void redo() {
        pool.setSize(newSize);
    }

    /**
     * @see Command#undo()
     */
    @Override
    public void undo() {
        pool.setSize(oldSize);
    }

}
