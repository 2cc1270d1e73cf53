/*
 * Resolves foreground and background SWT colors for grid cells, either from colors set directly,
 * from java.awt.Color constant names, from an "r,g,b" string, or from a numeric ID looked up in
 * two fixed tables. The getters return a color set directly when there is one. Otherwise they
 * build a new Color from the ID's table entry on every call. All colors built here use a null
 * device.
 */
package org.ixvefen.AlexL.DpGrid;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class DpGridColorInfo {

	public String colorLabel = "";
	static final RGB DP_COLOR_SYS_1 = new RGB(192, 228, 255);
	static final RGB DP_COLOR_SYS_2 = new RGB(236, 245, 255);
	static final RGB DP_COLOR_WHITE = new RGB(255, 255, 255);
	static final RGB DP_COLOR_BLACK = new RGB(0, 0, 0);
	static final RGB DP_COLOR_LTGRAY = new RGB(192, 192, 192);
	static final RGB DP_COLOR_GRAY = new RGB(128, 128, 128);
	static final RGB DP_COLOR_RED = new RGB(255, 0, 0);
	static final RGB DP_COLOR_BLUE = new RGB(0, 0, 255);
	static final RGB DP_COLOR_GREEN = new RGB(0, 255, 0);
	static final RGB DP_COLOR_MAGENTA = new RGB(255, 0, 255);
	static final RGB DP_COLOR_YELLOW = new RGB(255, 255, 0);
	static final RGB DP_COLOR_DKBLUE = new RGB(0, 0, 128);
	static final RGB DP_COLOR_DKGREEN = new RGB(0, 128, 0);
	static final RGB DP_COLOR_11 = new RGB(0, 128, 128);
	static final RGB DP_COLOR_DKMAGENTA = new RGB(128, 0, 0);
	static RGB DP_COLOR_DKYELLOW = new RGB(128, 0, 128);

	/**
	 * This ID picks the table entries whenever no explicit color is set; 0 is in neither table, so
	 * it gives black text on white.
	 */
	public int ID = 0;
	private Color background;
	private Color foreground;

	public DpGridColorInfo() {
	}

	public DpGridColorInfo(int id) {
		this.ID = id;
	}

	public void setColor(int id) {
		this.ID = id;
	}

	/**
	 * A name that matches no constant yields null for that side, so the getter falls back to the
	 * ID table.
	 */
	public void setColor(String foreground, String background) {
		this.foreground = getColorByName(foreground);
		this.background = getColorByName(background);
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	// sRGB is "red,green,blue"
	public void setBackground(String sRGB) {
		try {
			// For " 10, 20 ,30 " the parts are trimmed and parsed to 10, 20 and 30. Fewer than
			// three parts, a non-number, or a component outside 0..255 throws; the exception is
			// printed and the previous background stays in place.
			String[] arrRGB = sRGB.trim().split(",");
			int red = Integer.parseInt(arrRGB[0].trim());
			int green = Integer.parseInt(arrRGB[1].trim());
			int blue = Integer.parseInt(arrRGB[2].trim());
			setBackground(new Color(null, red, green, blue));
		} catch (Exception e) {
			System.err.println("DpGridColorInfo.setBackground: "
					+ e.getMessage());
		}
	}

	public Color getForeground() {
		if (foreground != null) {
			return foreground;
		}

		// The table is always read with isDisable false, so the disabled colors are never chosen
		// here.
		RGB rgb = fontColorLevel(ID, false);
		return new Color(null, rgb.red, rgb.green, rgb.blue);
	}

	public Color getBackground() {
		if (background != null) {
			return background;
		}
		RGB rgb = colorLevel(ID, false);
		return new Color(null, rgb.red, rgb.green, rgb.blue);
	}

	// looks up a named constant of java.awt.Color, e.g. "red"
	static Color getColorByName(String name) {
		java.awt.Color color = null;
		try {
			// Reflection reads the public static field with exactly this name, so "red" and "RED"
			// both match. An unknown name or a null name throws, the exception is swallowed, and
			// null is returned.
			color = (java.awt.Color) java.awt.Color.class.getField(name).get(null);
		} catch (Exception e) {
			// do nothing
		}
		if (color != null) {
			return(new Color(null, color.getRed(), color.getGreen(), color
					.getBlue()));
		}
		return(null);
	}

	private RGB fontColorLevel(int levelDeep, boolean isDisable) {
		// A disabled cell gets black before the ID is checked. IDs not listed also give black,
		// e.g. ID 1 gives black text while its background comes from DP_COLOR_SYS_1.
		if (isDisable)
			return DP_COLOR_BLACK;
		switch (levelDeep) {
		case 2:
			return new RGB(58, 117, 53);
		case 3:
			return DP_COLOR_DKMAGENTA;
		case 4:
			return new RGB(58, 117, 53);
		case 5:
			return new RGB(189, 115, 191);
		case 6:
			return new RGB(72, 97, 183);
		case 7:
			return new RGB(138, 66, 147);
		case 12:
			return new RGB(128, 128, 128);
		case 13:
			return new RGB(0, 0, 255);
		case 14:
			return DP_COLOR_DKBLUE;
		case 17:
			return DP_COLOR_RED;
		case 18:
			return new RGB(0, 128, 0);
		case 19:
			return new RGB(0, 0, 255);
		case 22:
			return DP_COLOR_RED;
		case 24:
			return DP_COLOR_DKGREEN;
		case 25:
			return DP_COLOR_DKYELLOW;
		case 26:
			return DP_COLOR_RED;
		}
		return DP_COLOR_BLACK;
	}

	public RGB colorLevel(int levelDeep, boolean isDisable) {
		// Each listed ID gives red when disabled. Unlisted IDs give light gray when disabled and
		// white otherwise; e.g. ID 9 gives yellow, or red when disabled, and ID 3 gives white.
		switch (levelDeep) {
		case 1:
			return isDisable ? DP_COLOR_RED : DP_COLOR_SYS_1;
		case 2:
			return isDisable ? DP_COLOR_RED : DP_COLOR_SYS_2;
		case 8:
			return isDisable ? DP_COLOR_RED : DP_COLOR_GREEN;
		case 9:
			return isDisable ? DP_COLOR_RED : DP_COLOR_YELLOW;
		case 10:
			return isDisable ? DP_COLOR_RED : new RGB(255, 128, 192);
		case 11:
			return isDisable ? DP_COLOR_RED : new RGB(128, 128, 255);
		case 12:
			return isDisable ? DP_COLOR_RED : new RGB(255, 255, 214);
		case 13:
			return isDisable ? DP_COLOR_RED : new RGB(0, 220, 220);
		case 14:
			return isDisable ? DP_COLOR_RED : new RGB(255, 200, 150);
		case 15:
			return isDisable ? DP_COLOR_RED : new RGB(0, 170, 0);
		case 16:
			return isDisable ? DP_COLOR_RED : DP_COLOR_RED;
		case 17:
			return isDisable ? DP_COLOR_RED : new RGB(192, 192, 192);
		case 18:
			return isDisable ? DP_COLOR_RED : new RGB(192, 192, 192);
		case 19:
			return isDisable ? DP_COLOR_RED : new RGB(192, 192, 192);
		case 22:
			return isDisable ? DP_COLOR_RED : DP_COLOR_SYS_2;
		}
		return isDisable ? DP_COLOR_LTGRAY : DP_COLOR_WHITE;
	}

}
