/*
 * Undoable command that takes a BPMN object out of its container and disconnects every connection
 * at its ends; undo adds it back and reconnects them.
 */
package org.ixvefen.DebetApp.bpmn.model.commands;

import java.util.List;

import org.ixvefen.DebetApp.bpmn.model.DpBPMNObject;
import org.ixvefen.DebetApp.bpmn.model.DpBPMNObjectContainer;
import org.ixvefen.DebetApp.bpmn.model.DpConnection;
import org.eclipse.gef.commands.Command;

/**
 * Removes an object from its diagram or pool together with its connections.
 */
public class DpBPMNObjectDeleteCommand extends Command {
	private final DpBPMNObjectContainer parent;
	private final DpBPMNObject child;
	private List<DpConnection> sourceConnections;
	private List<DpConnection> targetConnections;
	private boolean wasRemoved;

	public DpBPMNObjectDeleteCommand(final DpBPMNObjectContainer parent, final DpBPMNObject child) {
		if (parent == null || child == null) {
			throw new IllegalArgumentException();
		}
		setLabel("shape deletion");
		this.parent = parent;
		this.child = child;
	}

	@Override
	public boolean canUndo() {
		return wasRemoved;
	}

	@Override
	public void execute() {
		// The connection lists are captured once, before the first removal, so redo and undo work
		// on the same connections.
		sourceConnections = child.getSourceConnections();
		targetConnections = child.getTargetConnections();
		redo();
	}

	@Override
	public void redo() {
		// If the container refuses the removal, nothing is disconnected and canUndo stays false.
		wasRemoved = parent.removeChild(child);
		if (wasRemoved) {
			for (final DpConnection conn : sourceConnections) {
				conn.disconnect();
			}
			for (final DpConnection conn : targetConnections) {
				conn.disconnect();
			}
		}
	}

	@Override
	public void undo() {
		// Connections are reconnected only when the container accepts the child back.
		if (parent.addChild(child)) {
			for (final DpConnection conn : sourceConnections) {
				conn.reconnect();
			}
			for (final DpConnection conn : targetConnections) {
				conn.reconnect();
			}
		}
	}
}
