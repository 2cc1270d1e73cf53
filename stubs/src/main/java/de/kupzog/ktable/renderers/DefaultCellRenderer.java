// Stand-in for KTable (de.kupzog.ktable), which no registry serves; written from the Debet Plus callers.
package de.kupzog.ktable.renderers;

import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.SWTX;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/** Colours, font and alignment of a renderer and the drawing pieces the renderers share. Style bit 0x80: comment sign. */
public abstract class DefaultCellRenderer implements KTableCellRenderer {
	public static final Color COLOR_TEXT = new Color(0, 0, 0);
	public static final Color COLOR_BACKGROUND = new Color(255, 255, 255);
	public static final Color COLOR_BGFOCUS = new Color(180, 205, 240);
	public static final Color COLOR_BGROWFOCUS = new Color(225, 235, 250);
	public static final Color COLOR_FGROWFOCUS = new Color(0, 0, 0);
	public static final Color COLOR_LINE_LIGHTGRAY = new Color(220, 220, 220);
	static final Color COLOR_COMMENT = new Color(255, 0, 0);

	protected int m_Style;
	private int m_Alignment = 1 | 48;
	private Color m_Background, m_Foreground;
	private Font m_Font, m_SavedFont;

	public DefaultCellRenderer(int style) {
		m_Style = style;
	}

	public int getAlignment() {
		return m_Alignment;
	}

	public void setAlignment(int alignment) {
		m_Alignment = alignment;
	}

	public Color getBackground() {
		return m_Background != null ? m_Background : COLOR_BACKGROUND;
	}

	public void setBackground(Color background) {
		m_Background = background;
	}

	public Color getForeground() {
		return m_Foreground != null ? m_Foreground : COLOR_TEXT;
	}

	public void setForeground(Color foreground) {
		m_Foreground = foreground;
	}

	/** The font set, or null for the table's. */
	public Font getFont() {
		return m_Font;
	}

	public void setFont(Font font) {
		m_Font = font;
	}

	protected void applyFont(GC gc) {
		m_SavedFont = gc.getFont();
		if (m_Font != null)
			gc.setFont(m_Font);
	}

	protected void resetFont(GC gc) {
		if (m_SavedFont != null)
			gc.setFont(m_SavedFont);
	}

	/** Draws the right and bottom grid lines and returns the rectangle inside them. */
	protected Rectangle drawDefaultSolidCellLine(GC gc, Rectangle rect, Color vBorderColor, Color hBorderColor) {
		int r = rect.x + rect.width - 1, b = rect.y + rect.height - 1;
		gc.setForeground(hBorderColor);
		gc.drawLine(rect.x, b, r, b);
		gc.setForeground(vBorderColor);
		gc.drawLine(r, rect.y, r, b);
		return new Rectangle(rect.x, rect.y, rect.width - 1, rect.height - 1);
	}

	protected void drawCommentSign(GC gc, Rectangle rect) {
		int r = rect.x + rect.width;
		gc.setBackground(COLOR_COMMENT);
		gc.fillPolygon(new int[] { r - 5, rect.y, r, rect.y, r, rect.y + 5 });
	}

	/** Fills the rectangle and draws text and image in it by the renderer's alignment. */
	protected void drawCellContent(GC gc, Rectangle rect, String text, Image img, Color textColor, Color backColor) {
		gc.setBackground(backColor);
		gc.fillRectangle(rect);
		gc.setForeground(textColor);
		SWTX.drawTextImage(gc, text, getAlignment(), img, getAlignment(), rect.x + 3, rect.y + 2, rect.width - 6, rect.height - 4);
	}
}
