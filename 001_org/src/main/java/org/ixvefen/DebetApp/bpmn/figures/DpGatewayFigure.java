/*
 * Draws a gateway as a dark-gray diamond inside the figure's inner rectangle, with a marker chosen
 * by type. paintFigure paints the border as a shadow and sets the figure's colors. It then draws
 * the diamond through paintGateway and passes the returned rectangle to paintGatewayType for the
 * marker.
 */
package org.ixvefen.DebetApp.bpmn.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionRectangle;

public class DpGatewayFigure extends Shape {
	protected String type = "empty";
	
	public DpGatewayFigure() {
		setBorder(new RoundedSchemeBorder() {
		
			public void paint(IFigure figure, Graphics graphics, Insets insets) {
				super.paint(figure, graphics, insets);				
			}
		});
		// Gateways are never laid out smaller than 50 by 50.
		setMinimumSize(new Dimension(50,50));
	}
	
	public void setType(String type){
		this.type=type;
	}
	
	
	@Override
	public void paintFigure(Graphics graphics) {
		paintShadow(graphics);
		graphics.setBackgroundColor(getBackgroundColor());
		graphics.setForegroundColor(getForegroundColor());		
		PrecisionRectangle innerRect = null;		
		innerRect = paintGateway(graphics);						
		paintGatewayType(graphics, innerRect);
	}
	
	protected PrecisionRectangle  paintGateway(Graphics graphics)	{
		graphics.pushState();
		graphics.setForegroundColor(ColorConstants.darkGray);
		// The diamond's line width is fixed at 2 and is also passed to calcInnerRectangle, which
		// gives the area the diamond is fitted into.
		int lineWidth =2;
		graphics.setLineWidth(lineWidth);

		PrecisionRectangle r = DpEventsPainter.calcInnerRectangle(getBounds().getCopy(), lineWidth);
		PointList pointList = new PointList();
		// The corners are the midpoints of the four edges; an inner rectangle at 2,2 of 46 by 46
		// gives (25,2), (48,25), (25,48) and (2,25).
		pointList.addPoint(r.x+r.width/2, r.y);
		pointList.addPoint(r.x + r.width, r.y + r.height/2);
		pointList.addPoint(r.x + r.width/2, r.y + r.height);
		pointList.addPoint(r.x, r.y + r.height/2);
		// The fill uses the background color set in paintFigure and the outline uses dark gray;
		// popState then restores the caller's color and line width.
		graphics.fillPolygon(pointList);
		graphics.drawPolygon(pointList);			
		graphics.popState();
		return r;

	}


	protected void  paintGatewayType(Graphics graphics, PrecisionRectangle innerRect)	{
		// An empty or unknown type leaves the diamond without a marker.
		if (type.equals("data_based_exclusive")) // exclusive
			DpEventsPainter.paintGatewayX(graphics, innerRect);
		if (type.equals("data_based_inclusive")) // inclusive
			DpEventsPainter.paintBoldOval(graphics, innerRect);
		if (type.equals("event_based")) // event (BPMN 1.1 spec)
			DpEventsPainter.paintBpmn11EvendBasedGateway(graphics, innerRect);
		if (type.equals("parallel")) // parallel
			DpEventsPainter.paintPlus(graphics, innerRect);
		if (type.equals("complex")) // complex
			DpEventsPainter.paintComplex(graphics, innerRect);
	}
	
	
	
	
	protected void  fillShape(Graphics graphics)	{		
		graphics.fillOval(getBounds());
	}	
	
	
	protected void outlineShape(Graphics graphics){
		
	}
	
	protected void paintShadow(Graphics graphics) {		
		super.paintBorder(graphics);
	}	

	

}
