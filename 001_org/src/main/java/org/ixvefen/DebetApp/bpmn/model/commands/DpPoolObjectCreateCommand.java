package org.ixvefen.DebetApp.bpmn.model.commands;

import org.ixvefen.DebetApp.bpmn.DpBPMNDiagram;
import org.ixvefen.DebetApp.bpmn.model.DpPoolObject;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

public class DpPoolObjectCreateCommand extends Command {

	/**
	 * the new shape
	 */
	private DpPoolObject newShape;
	/**
	 * the parent for the shape
	 */
	private final DpBPMNDiagram parent;
	/**
	 * the initial position of the shape
	 */
	private Rectangle bounds;

	public DpPoolObjectCreateCommand(DpPoolObject newShape, DpBPMNDiagram parent, Rectangle bounds) {
		this.newShape = newShape;
		this.parent = parent;
		this.bounds = bounds;
		setLabel("pool creation");

	}

	/**
	 * Can execute, if a new shape, a parent and a bounds are specified
	 * 
	 * @see Command#canExecute()
	 */
	@Override
	public boolean canExecute() {
		if (newShape == null || parent == null || bounds == null) {
			return false;
		}
		return true;
	}

	/**
	 * Executes the command (perform the model change)
	 * 
	 * @see Command#execute()
	 */
	@Override
	public void execute() {
		redo();
	}

	/**
	 * Performs the model change
	 * 
	 * @see Command#redo()
	 */
	@Override
	public void redo() {
		parent.addChild(newShape);
	}

	/**
	 * Undo the model change
	 * 
	 * @see Command#undo()
	 */
	@Override
	public void undo() {
		parent.removeChild(newShape);
	}

}
