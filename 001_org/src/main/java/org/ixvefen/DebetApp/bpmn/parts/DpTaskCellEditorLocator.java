package org.ixvefen.DebetApp.bpmn.parts;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

/**
 * Places the text editor over the figure being edited (a task figure).
 */
public class DpTaskCellEditorLocator implements CellEditorLocator {
	private final IFigure figure;

	public DpTaskCellEditorLocator(IFigure figure) {
		this.figure = figure;
	}

	public void relocate(CellEditor celleditor) {
		Text text = (Text) celleditor.getControl();
		Rectangle rect = figure.getClientArea().getCopy();
		figure.translateToAbsolute(rect);
		// at least room for the text itself (an empty label has no size)
		Point pref = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		text.setBounds(rect.x, rect.y, Math.max(rect.width, pref.x), Math.max(rect.height, pref.y));
	}
}
