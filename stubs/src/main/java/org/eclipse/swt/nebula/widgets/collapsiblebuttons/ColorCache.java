// Stand-in for Nebula collapsiblebuttons' ColorCache, old package (not served by any registry): one shared
// Color per RGB value; written from its callers (DpPanel, DpEventsCalendar, DpGrid).
package org.eclipse.swt.nebula.widgets.collapsiblebuttons;

import java.util.HashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class ColorCache {
	private static final HashMap<RGB, Color> colors = new HashMap<RGB, Color>();

	public static synchronized Color getColor(int r, int g, int b) {
		RGB rgb = new RGB(r, g, b);
		Color c = colors.get(rgb);
		if (c == null) {
			c = new Color(rgb);
			colors.put(rgb, c);
		}
		return c;
	}
}
