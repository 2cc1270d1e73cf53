/*
 * Reuses Label's horizontal sizing with width and height swapped, and paints the text rotated
 * through -90 degrees.
 */
package org.ixvefen.DebetApp.bpmn.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Label whose text runs bottom to top (the pool header).
 */
public class VerticalLabel extends Label {

	public Dimension getPreferredSize(int wHint, int hHint) {
		return super.getPreferredSize(hHint, wHint).getTransposed();
	}

	protected void paintFigure(Graphics graphics) {
		if (isOpaque())
			graphics.fillRectangle(getBounds());
		Rectangle b = getBounds();
		Dimension ts = getTextSize();
		graphics.pushState();
		// The origin is the bottom end of the centred text: bounds (0, 0, 30, 100) with a 60x14
		// text give (8, 80), so the rotated text spans y 20 to 80.
		graphics.translate(b.x + (b.width - ts.height) / 2, b.y + (b.height + ts.width) / 2);
		graphics.rotate(-90);
		graphics.drawText(getText(), 0, 0);
		graphics.popState();
	}
}
