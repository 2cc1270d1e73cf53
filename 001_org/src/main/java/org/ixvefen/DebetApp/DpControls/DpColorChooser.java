/*
 * Shows a color as the background of the inherited read-only text field and stores it in rgb.
 * String and Integer setValue calls funnel into the int form, which unpacks 0xRRGGBB; getValue
 * packs it back.
 */
package org.ixvefen.DebetApp.DpControls;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;

public class DpColorChooser extends DpDirChooser {

	RGB rgb;

	public DpColorChooser(Composite parent) {
		super(parent);
		text.setEditable(false);
		rgb = new RGB(0,0,0);
	}
	protected void onBtnClick() {
		ColorDialog cd = new ColorDialog(getShell());
		RGB newrgb = cd.open();
		// A null result means the dialog was cancelled, so the current color stays.
		if (newrgb != null) {
			rgb = newrgb;
			text.setBackground(new Color(null, rgb));
		}
	}
	public void setValue(int r, int g, int b) {
		rgb.red = r;
		rgb.green = g;
		rgb.blue = b;
		text.setBackground(new Color(null, rgb));
	}
	public void setValue(int r) {
		// For 0x12AB34: red 0x12, green 0xAB, blue 0x34.
		rgb.red = (r & 0xff0000) >> 16;
		rgb.green = (r & 0xff00) >> 8;
		rgb.blue = (r & 0xff);
		text.setBackground(new Color(null, rgb));
	}
	public void setValue(Integer rInt) {
		setValue(rInt.intValue());
	}
	public Object getValue() {
		return new Integer((rgb.red << 16) | (rgb.green << 8) | rgb.blue);
	}
	public void setValue(String sPath) {
		try {
			// A string that fails to parse as a decimal integer leaves the color unchanged.
			setValue(new Integer(sPath));
		} catch (Exception e) { 
		}
	}
}
