// Stand-in for Nebula collapsiblebuttons' IColorManager, old package (not served by any registry), with the
// project's own addition lightBlueButtonColor (border, gradient top, gradient bottom, selected top,
// selected bottom); written from its callers (DpPanel, CollapsibleButtons).
package org.eclipse.swt.nebula.widgets.collapsiblebuttons;

import org.eclipse.swt.graphics.Color;

public interface IColorManager {
	Color[] lightBlueButtonColor = { ColorCache.getColor(127, 157, 185), ColorCache.getColor(227, 239, 255),
			ColorCache.getColor(175, 210, 255), ColorCache.getColor(255, 244, 204), ColorCache.getColor(255, 208, 145) };
}
