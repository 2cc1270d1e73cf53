// Stand-in for KTable (de.kupzog.ktable), which no registry serves; written from the Debet Plus callers.
package de.kupzog.ktable.renderers;

import de.kupzog.ktable.KTableModel;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/** A header cell: raised grey button look, sunk while clicked. */
public class FixedCellRenderer extends DefaultCellRenderer {
	static final Color COLOR_FIXED = new Color(236, 236, 236);
	static final Color COLOR_FIXED_LINE = new Color(160, 160, 160);

	public FixedCellRenderer(int style) {
		super(style);
		setBackground(COLOR_FIXED);
	}

	/**
	 * The focus flag, the model and the style's indication bits change nothing here; KTable's
	 * FixedCellRenderer uses them to mark focus and sorting.
	 */
	public void drawCell(GC gc, Rectangle rect, int col, int row, Object content, boolean focus, boolean fixed, boolean clicked, KTableModel model) {
		applyFont(gc);
		Rectangle r = drawDefaultSolidCellLine(gc, rect, COLOR_FIXED_LINE, COLOR_FIXED_LINE);
		Rectangle in = clicked ? new Rectangle(r.x + 1, r.y + 1, r.width - 1, r.height - 1) : new Rectangle(r.x, r.y, r.width, r.height);
		drawCellContent(gc, in, col, row, content, model, getBackground(), getForeground());
		gc.setForeground(clicked ? COLOR_FIXED_LINE : COLOR_BACKGROUND);
		gc.drawLine(r.x, r.y, r.x + r.width - 1, r.y);
		gc.drawLine(r.x, r.y, r.x, r.y + r.height - 1);
		resetFont(gc);
	}

	protected void drawCellContent(GC gc, Rectangle rect, int col, int row, Object content, KTableModel model, Color bgColor, Color fgColor) {
		drawCellContent(gc, rect, content == null ? "" : content.toString(), null, fgColor, bgColor);
	}
}
