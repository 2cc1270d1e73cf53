/*
 * Draws an intermediate event as two concentric black rings with 1 pixel lines over a filled oval.
 * The inner ring, shrunk by a tenth of the outer width and height, is returned as the area for the
 * type marker.
 */
package org.ixvefen.DebetApp.bpmn.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;

public class DpIntermediateEventFigure extends DpEventFigure {

	@Override
	public PrecisionRectangle paintEvent(Graphics graphics) {
		graphics.pushState();
		graphics.setForegroundColor(ColorConstants.black);							
		Rectangle rect = getBounds().getCopy();
		// The full bounds are filled before the rings are drawn, so the rings lie on the figure's
		// background color.
		graphics.fillOval(rect);
		graphics.setLineWidth(1);				
		PrecisionRectangle outerCircle =  DpEventsPainter.calcInnerRectangle(rect, graphics.getLineWidth());		
		PrecisionRectangle innerCircle = outerCircle.getPreciseCopy();
		double ddW = outerCircle.preciseWidth/10.0;
		double ddH = outerCircle.preciseHeight/10.0;
		DpEventsPainter.shrink(innerCircle,ddW, ddH);		
		graphics.drawOval(innerCircle);		
		graphics.drawOval(outerCircle);				
		graphics.popState();
		return innerCircle;
	}

}
