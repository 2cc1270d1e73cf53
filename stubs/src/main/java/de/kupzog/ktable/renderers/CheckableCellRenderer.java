// Stand-in for KTable (de.kupzog.ktable), which no registry serves; written from the Debet Plus callers.
package de.kupzog.ktable.renderers;

import de.kupzog.ktable.KTableModel;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/** A check box for Boolean content (also "true"/"false" text); other content is drawn as text. */
public class CheckableCellRenderer extends DefaultCellRenderer {
	public static final Color BORDER_LIGHT = new Color(255, 255, 255);
	public static final Color BORDER_DARK = new Color(128, 128, 128);
	/** The checked box; its size is the box drawn in the cell. */
	public static final Image IMAGE_CHECKED = checkedImage();

	public CheckableCellRenderer(int style) {
		super(style);
		setAlignment(7 | 48);
	}

	private static Image checkedImage() {
		Image img = new Image(Display.getDefault(), 13, 13);
		GC gc = new GC(img);
		gc.setBackground(BORDER_LIGHT);
		gc.fillRectangle(0, 0, 13, 13);
		gc.setForeground(BORDER_DARK);
		gc.drawRectangle(0, 0, 12, 12);
		check(gc, new Rectangle(0, 0, 12, 12));
		gc.dispose();
		return img;
	}

	private static void check(GC gc, Rectangle b) {
		gc.setForeground(COLOR_TEXT);
		for (int d = 0; d < 2; d++) {
			gc.drawLine(b.x + 3, b.y + b.height / 2 - 1 + d, b.x + b.width / 2 - 1, b.y + b.height - 4 + d);
			gc.drawLine(b.x + b.width / 2 - 1, b.y + b.height - 4 + d, b.x + b.width - 3, b.y + 3 + d);
		}
	}

	public void drawCell(GC gc, Rectangle rect, int col, int row, Object content, boolean focus, boolean fixed, boolean clicked, KTableModel model) {
		rect = drawDefaultSolidCellLine(gc, rect, COLOR_LINE_LIGHTGRAY, COLOR_LINE_LIGHTGRAY);
		drawCheckableImage(gc, rect, content, focus ? COLOR_BGFOCUS : getBackground(), clicked);
		if ((m_Style & 0x80) != 0)
			drawCommentSign(gc, rect);
	}

	protected void drawCheckableImage(GC gc, Rectangle rect, Object content, Color bgColor, boolean clicked) {
		String s = String.valueOf(content);
		if (!(content instanceof Boolean) && !"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s)) {
			drawCellContent(gc, rect, content == null ? "" : s, null, getForeground(), bgColor);
			return;
		}
		gc.setBackground(bgColor);
		gc.fillRectangle(rect);
		Rectangle b = getAlignedLocation(rect, IMAGE_CHECKED);
		gc.setBackground(clicked ? COLOR_LINE_LIGHTGRAY : BORDER_LIGHT);
		gc.fillRectangle(b);
		gc.setForeground(BORDER_DARK);
		gc.drawRectangle(b);
		if ("true".equalsIgnoreCase(s))
			drawCheckSymbol(gc, b);
	}

	/** Where the image stands in the rectangle by the renderer's alignment (its size less one, as drawRectangle takes it). */
	protected Rectangle getAlignedLocation(Rectangle rect, Image img) {
		Rectangle b = img.getBounds();
		int a = getAlignment(), x = rect.x, y = rect.y;
		if ((a & 7) == 7)
			x += (rect.width - b.width) / 2;
		else if ((a & 4) != 0)
			x += rect.width - b.width;
		if ((a & 48) == 48)
			y += (rect.height - b.height) / 2;
		else if ((a & 32) != 0)
			y += rect.height - b.height;
		return new Rectangle(x, y, b.width - 1, b.height - 1);
	}

	protected void drawCheckSymbol(GC gc, Rectangle rect) {
		check(gc, rect);
	}
}
