/*
 * Draws an end event as a filled circle with a thick dark-gray outline, and returns a smaller
 * rectangle inside it where the type marker is painted.
 */
package org.ixvefen.DebetApp.bpmn.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.PrecisionRectangle;

public class DpEndEventFigure extends DpEventFigure{

	@Override
	public PrecisionRectangle paintEvent(Graphics graphics) {
		graphics.pushState();
		graphics.setForegroundColor(ColorConstants.darkGray);
		// Example: bounds 30 pixels wide give 3.0, which becomes a 3 pixel line.
		double lineWidth = getBounds().width*1.0/10.0;
		
		graphics.setLineWidth((int)Math.floor(lineWidth));		
		
		PrecisionRectangle outerCircle = new PrecisionRectangle(getBounds());		
		// The stroke is centered on the oval's edge, so the circle is first reduced by half the
		// line width.
		DpEventsPainter.shrink(outerCircle, lineWidth/2.0, lineWidth/2.0);
	
		graphics.fillOval(outerCircle);
		graphics.drawOval(outerCircle);							
		
		graphics.popState();		
		
		// The returned rectangle is cut by a tenth of its size, so the marker keeps a margin from
		// the ring.
		DpEventsPainter.shrink(outerCircle, outerCircle.preciseWidth/10.0, outerCircle.preciseHeight/10.0);
		return outerCircle;
	}

}
