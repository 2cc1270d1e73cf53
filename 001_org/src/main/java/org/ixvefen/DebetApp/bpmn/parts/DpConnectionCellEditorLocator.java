package org.ixvefen.DebetApp.bpmn.parts;

import org.ixvefen.DebetApp.bpmn.figures.DpConnectionFigure;

/**
 * Places the text editor over the text label of a connection.
 */
public class DpConnectionCellEditorLocator extends DpTaskCellEditorLocator {

	public DpConnectionCellEditorLocator(DpConnectionFigure figure) {
		super(figure.getTextLabel());
	}
}
