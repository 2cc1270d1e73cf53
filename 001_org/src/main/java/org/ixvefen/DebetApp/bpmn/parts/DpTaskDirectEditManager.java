/*
 * Fills the cell editor with the current text of the edited figure and selects all of it, so
 * typing replaces the old text.
 */
package org.ixvefen.DebetApp.bpmn.parts;

import org.ixvefen.DebetApp.bpmn.figures.DpConnectionFigure;
import org.ixvefen.DebetApp.bpmn.figures.DpTaskFigure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.swt.widgets.Text;

/**
 * In-place editor of the text of a task or a connection.
 */
public class DpTaskDirectEditManager extends DirectEditManager {
	private final IFigure figure;

	public DpTaskDirectEditManager(GraphicalEditPart source, Class editorType, CellEditorLocator locator, IFigure figure) {
		super(source, editorType, locator);
		this.figure = figure;
	}

	protected void initCellEditor() {
		String text = ""; //$NON-NLS-1$
		// Text is read only from task and connection figures; any other figure starts the editor
		// empty.
		if (figure instanceof DpTaskFigure)
			text = ((DpTaskFigure) figure).getText();
		else if (figure instanceof DpConnectionFigure)
			text = ((DpConnectionFigure) figure).getText();
		getCellEditor().setValue(text);
		((Text) getCellEditor().getControl()).selectAll();
	}
}
