/*
 * Paints a start event by filling the figure's oval, then taking an inner rectangle shrunk by a
 * twelfth of its size, outlining an oval grown back out from that rectangle, and returning the
 * inner rectangle to the caller.
 */
package org.ixvefen.DebetApp.bpmn.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;

public class DpStartEventFigure extends DpEventFigure {

	@Override
	public PrecisionRectangle paintEvent(Graphics graphics) {
		graphics.pushState();

		graphics.setForegroundColor(ColorConstants.black);
		Rectangle rect = getBounds().getCopy();

		graphics.fillOval(rect);

		graphics.setLineWidth(1);
		PrecisionRectangle outerCircle = DpEventsPainter.calcInnerRectangle(rect, graphics.getLineWidth());

		PrecisionRectangle precRect = outerCircle.getPreciseCopy();
		DpEventsPainter.shrink(precRect, precRect.preciseWidth / 12, precRect.preciseHeight / 12);
		
		// outer circle
		outerCircle = precRect.getPreciseCopy();
		// Negative amounts grow the copy back out, so the outline sits between the inner rectangle
		// and the filled edge.
		DpEventsPainter.shrink(outerCircle, -(outerCircle.preciseWidth / 12), -(outerCircle.preciseHeight / 12));		
		graphics.drawOval(outerCircle);

		graphics.popState();
		return precRect;
	}
}
