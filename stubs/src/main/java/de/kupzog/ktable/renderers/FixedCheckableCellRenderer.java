// Stand-in for KTable (de.kupzog.ktable), which no registry serves; written from the Debet Plus callers.
package de.kupzog.ktable.renderers;

import de.kupzog.ktable.KTableModel;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/** A check box in a fixed (header-coloured) cell. */
public class FixedCheckableCellRenderer extends CheckableCellRenderer {
	public FixedCheckableCellRenderer(int style) {
		super(style);
		setBackground(FixedCellRenderer.COLOR_FIXED);
	}

	public void drawCell(GC gc, Rectangle rect, int col, int row, Object content, boolean focus, boolean fixed, boolean clicked, KTableModel model) {
		rect = drawDefaultSolidCellLine(gc, rect, FixedCellRenderer.COLOR_FIXED_LINE, FixedCellRenderer.COLOR_FIXED_LINE);
		drawCheckableImage(gc, rect, content, getBackground(), clicked);
	}
}
