package org.ixvefen.DebetApp.DpControls;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

/**
 * Sizes and labels of the DpDesktop icons
 */
public class DpDesktopRendererHelper {
	private static final String ELLIPSIS = "...";

	/** image size that fits into maxWidth x maxHeight keeping its proportions */
	public static Point getBestSize(int width, int height, int maxWidth, int maxHeight) {
		if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0)
			return new Point(0, 0);
		if (width <= maxWidth && height <= maxHeight)
			return new Point(width, height);
		double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
		return new Point((int) Math.round(width * scale), (int) Math.round(height * scale));
	}

	/** offset that centers size in total */
	public static int getShift(int total, int size) {
		return (total - size) / 2;
	}

	/** label fitting width: one line ending with "..." or, with twoLines, wrapped into two lines */
	public static String createLabel(String text, GC gc, int width, boolean twoLines) {
		if (text == null)
			return "";
		if (gc.textExtent(text).x <= width)
			return text;
		if (twoLines) {
			int cut = fit(text, "", gc, width);
			int space = text.lastIndexOf(' ', cut);
			if (space > 0)
				cut = space;
			if (cut > 0)
				return text.substring(0, cut).trim() + "\n" + createLabel(text.substring(cut).trim(), gc, width, false);
		}
		return text.substring(0, fit(text, ELLIPSIS, gc, width)) + ELLIPSIS;
	}

	// the longest start of text that fits width together with suffix
	private static int fit(String text, String suffix, GC gc, int width) {
		int n = text.length();
		while (n > 0 && gc.textExtent(text.substring(0, n) + suffix).x > width)
			n--;
		return n;
	}
}
