// Stand-in for KTable (de.kupzog.ktable), which no registry serves; written from the Debet Plus callers.
package de.kupzog.ktable.renderers;

import de.kupzog.ktable.KTableModel;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/** A cell with grid lines and its content as text; the focus cell on the focus colour. */
public class TextCellRenderer extends DefaultCellRenderer {
	public TextCellRenderer(int style) {
		super(style);
	}

	public void drawCell(GC gc, Rectangle rect, int col, int row, Object content, boolean focus, boolean fixed, boolean clicked, KTableModel model) {
		applyFont(gc);
		rect = drawDefaultSolidCellLine(gc, rect, COLOR_LINE_LIGHTGRAY, COLOR_LINE_LIGHTGRAY);
		drawCellContent(gc, rect, content == null ? "" : content.toString(), null, getForeground(), focus ? COLOR_BGFOCUS : getBackground());
		if ((m_Style & 0x80) != 0)
			drawCommentSign(gc, rect);
		resetFont(gc);
	}
}
