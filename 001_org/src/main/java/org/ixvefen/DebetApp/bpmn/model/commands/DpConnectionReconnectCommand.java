/*
 * Moves one end of a connection. The old ends are captured at construction, and setNewSource or
 * setNewTarget chooses the single end to move. canExecute checks the resulting pair, and execute
 * and undo reconnect to the new or the old pair.
 */
package org.ixvefen.DebetApp.bpmn.model.commands;

import org.ixvefen.DebetApp.bpmn.model.DpBPMNObject;
import org.ixvefen.DebetApp.bpmn.model.DpConnection;
import org.eclipse.gef.commands.Command;

/**
 * Moves the source or the target end of a connection to another object.
 */
public class DpConnectionReconnectCommand extends Command {
	private final DpConnection connection;
	private final DpBPMNObject oldSource;
	private final DpBPMNObject oldTarget;
	private DpBPMNObject newSource;
	private DpBPMNObject newTarget;

	public DpConnectionReconnectCommand(final DpConnection conn) {
		if (conn == null) {
			throw new IllegalArgumentException();
		}
		connection = conn;
		oldSource = conn.getSource();
		oldTarget = conn.getTarget();
	}

	/**
	 * No self-loops and no second connection between the same pair.
	 */
	@Override
	public boolean canExecute() {
		if (newSource != null) {
			return checkConnection(newSource, oldTarget);
		}
		if (newTarget != null) {
			return checkConnection(oldSource, newTarget);
		}
		// Neither end was set, so there is nothing to move.
		return false;
	}

	private boolean checkConnection(final DpBPMNObject source, final DpBPMNObject target) {
		if (source == target) {
			return false;
		}
		// Only the source's outgoing connections are scanned, and this connection is skipped, so
		// dropping an end back on its current object passes. Example: moving the target of a
		// connection from A to B onto C fails when a connection from A to C already exists.
		for (final DpConnection conn : source.getSourceConnections()) {
			if (conn != connection && conn.getTarget() == target) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void execute() {
		connection.reconnect(newSource != null ? newSource : oldSource, newTarget != null ? newTarget : oldTarget);
	}

	public void setNewSource(final DpBPMNObject source) {
		if (source == null) {
			throw new IllegalArgumentException();
		}
		setLabel("move connection startpoint");
		newSource = source;
		newTarget = null;
	}

	public void setNewTarget(final DpBPMNObject target) {
		if (target == null) {
			throw new IllegalArgumentException();
		}
		setLabel("move connection endpoint");
		newSource = null;
		newTarget = target;
	}

	@Override
	public void undo() {
		connection.reconnect(oldSource, oldTarget);
	}
}
