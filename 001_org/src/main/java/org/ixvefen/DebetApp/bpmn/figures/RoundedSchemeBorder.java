package org.ixvefen.DebetApp.bpmn.figures;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Border of the BPMN node figures: a grey rounded shadow below and to the
 * right of the figure, in the insets the border keeps free there. Figures
 * paint it first ("paintShadow") and draw2d again after the figure, so it
 * never paints inside the figure's own area.
 */
public class RoundedSchemeBorder extends AbstractBorder {
	/** width of the shadow, right and bottom */
	public static final int SHADOW = 4;
	private static final Insets INSETS = new Insets(0, 0, SHADOW, SHADOW);

	public Insets getInsets(IFigure figure) {
		return INSETS;
	}

	public void paint(IFigure figure, Graphics graphics, Insets insets) {
		Rectangle r = getPaintRectangle(figure, insets).getCopy();
		Rectangle shadow = r.getTranslated(SHADOW, SHADOW).resize(-SHADOW, -SHADOW);
		// right strip, then bottom strip
		Rectangle[] strips = { new Rectangle(r.right() - SHADOW, r.y, SHADOW, r.height),
				new Rectangle(r.x, r.bottom() - SHADOW, r.width - SHADOW, SHADOW) };
		for (Rectangle strip : strips) {
			graphics.pushState();
			graphics.setBackgroundColor(ColorConstants.lightGray);
			graphics.clipRect(strip);
			graphics.fillRoundRectangle(shadow, 12, 12);
			graphics.popState();
		}
	}
}
