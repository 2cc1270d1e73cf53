/*
 * Holds a foreground color, background color and font that adopt pushes onto any SWT control and
 * copyFrom captures from one. The defaults are black on white with a default FontData font. The
 * size and style setters replace the font object instead of editing it, so a Font handed out
 * earlier by getFont keeps its old settings.
 */
package org.ixvefen.DebetApp.DpControls;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;

public class DpStyle {
	private Color foreColor = new Color(null, new RGB(0,0,0));
	private Color backColor = new Color(null, new RGB(255,255,255));
	private Font font = new Font(null, new FontData());
	
	public Color getForeColor() {
		return foreColor;
	}
	public void setForeColor(Color foreCol) {  
		foreColor = foreCol;
	}
	public Color getBackColor() {
		return backColor;
	}
	public void setBackColor(Color backCol) {
		backColor = backCol;
	}
	public Font getFont() {
		return font;
	}
	public void setFont(Font fnt) {
		font = fnt;
	}
	/**
	 * Only the first FontData entry is read, e.g. a 10pt bold font with setFontSize(14) becomes a
	 * new 14pt bold Font, which replaces the old one in the field.
	 */
	public void setFontSize(int nSize) {
		// getFontData() returns copies, so the font has to be recreated
		FontData fd = font.getFontData()[0];
		fd.setHeight(nSize);
		font = new Font(null, fd);
	}
	public int getFontSize() {
		return font.getFontData()[0].getHeight();
	}
	/**
	 * Same rebuild as setFontSize; nStyle is an SWT style mask such as SWT.BOLD | SWT.ITALIC and
	 * replaces the old style instead of adding to it.
	 */
	public void setFontStyle(int nStyle) {
		FontData fd = font.getFontData()[0];
		fd.setStyle(nStyle);
		font = new Font(null, fd);
	}
	public int getFontStyle() {
		return font.getFontData()[0].getStyle();
	}
	
	/**
	 * Applies all three settings and returns the same control, so the call can be nested in an
	 * expression.
	 */
	public Control adopt(Control ctrl) { 
		ctrl.setForeground(getForeColor());
		ctrl.setBackground(getBackColor());
		ctrl.setFont(getFont());
		return ctrl;
	}
	
	/**
	 * The colors are new Color objects with the control's RGB values, not the control's own
	 * instances. Only the height and style of the control's first FontData are copied onto the
	 * default font, so the face name stays the default one.
	 */
	public static DpStyle copyFrom(Control ctrl) { 
		DpStyle style = new DpStyle();
		style.setBackColor(new Color(null,
				new RGB(ctrl.getBackground().getRed(), 
				ctrl.getBackground().getGreen(), 
				ctrl.getBackground().getBlue())));
		style.setForeColor(new Color(null,
				new RGB(ctrl.getForeground().getRed(), 
				ctrl.getForeground().getGreen(), 
				ctrl.getForeground().getBlue())));
		style.setFontSize(ctrl.getFont().getFontData()[0].getHeight());
		style.setFontStyle(ctrl.getFont().getFontData()[0].getStyle());
		return style;
	}
	

}
