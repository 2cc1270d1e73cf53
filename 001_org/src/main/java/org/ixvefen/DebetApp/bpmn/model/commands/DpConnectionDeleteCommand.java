/*
 * Undoable command that calls disconnect on one connection and reconnect on undo; a null
 * connection is refused at construction.
 */
package org.ixvefen.DebetApp.bpmn.model.commands;

import org.ixvefen.DebetApp.bpmn.model.DpConnection;
import org.eclipse.gef.commands.Command;

/**
 * Removes a connection from its endpoints; undo attaches it again.
 */
public class DpConnectionDeleteCommand extends Command {
	private final DpConnection connection;

	public DpConnectionDeleteCommand(final DpConnection conn) {
		if (conn == null) {
			throw new IllegalArgumentException();
		}
		setLabel("connection deletion");
		connection = conn;
	}

	@Override
	public void execute() {
		connection.disconnect();
	}

	@Override
	public void undo() {
		connection.reconnect();
	}
}
