package org.ixvefen.DebetApp.bpmn.figures;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Border of the BPMN node figures: a grey rounded shadow below and to the
 * right of the figure. Figures paint it first ("paintShadow") and their
 * shape over it.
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
		r.translate(SHADOW, SHADOW);
		r.resize(-SHADOW, -SHADOW);
		graphics.pushState();
		graphics.setBackgroundColor(ColorConstants.lightGray);
		graphics.fillRoundRectangle(r, 12, 12);
		graphics.popState();
	}
}
