package org.ixvefen.DebetApp.bpmn.model.commands;

import org.ixvefen.DebetApp.bpmn.model.DpBPMNObject;
import org.ixvefen.DebetApp.bpmn.model.DpConnection;
import org.ixvefen.DebetApp.bpmn.model.DpFlowConnection;
import org.ixvefen.DebetApp.bpmn.model.DpMessageConnection;
import org.eclipse.gef.commands.Command;

public class DpConnectionCreateCommand extends Command {
	private DpConnection connection;
	private final int lineStyle;
	private final DpBPMNObject source;
	private DpBPMNObject target;

	/**
	 * Creates a command to handle a new connection being made between shapes.
	 * 
	 * @param source
	 *            the connection's source
	 * @param lineStyle
	 *            the style of the connection
	 * @throws IllegalArgumentException
	 *             if the source is null
	 */
	public DpConnectionCreateCommand(final DpBPMNObject source, final int lineStyle) {
		if (source == null) {
			throw new IllegalArgumentException();
		}
		setLabel("connection creation");
		this.source = source;
		this.lineStyle = lineStyle;
	}

	/**
	 * Verifies that source and target differ and that the source is not
	 * already connected to the target.
	 * 
	 * @see org.eclipse.gef.commands.Command#canExecute()
	 */
	@Override
	public boolean canExecute() {
		if (source.equals(target)) {
			return false;
		}
		if (source.equals(target)) {
			return false;
		}

		// TODO Prüfen Verbindungstypen, welche Objekte dürfen miteinander
		// verbunden werden?
		for (final DpConnection conn : source.getSourceConnections()) {
			if (conn.getTarget().equals(target)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Connects the Shapes
	 */
	@Override
	public void execute() {
		if (lineStyle == 1) {
			connection = new DpFlowConnection(source, target);
		} else {
			connection = new DpMessageConnection(source, target);
		}
		connection.setLineStyle(lineStyle);
	}

	@Override
	public void redo() {
		connection.reconnect();
	}

	/**
	 * Sets the target for the connection that will be created.
	 * 
	 * @param target
	 *            the connection's target endpoint
	 * @throws IllegalArgumentException
	 *             if the target is null
	 */
	public void setTarget(final DpBPMNObject target) {
		if (target == null) {
			throw new IllegalArgumentException();
		}
		this.target = target;
	}

	/**
	 * Disconnects the shape from both endpoints.
	 */
	@Override
	public void undo() {
		connection.disconnect();
	}

}
