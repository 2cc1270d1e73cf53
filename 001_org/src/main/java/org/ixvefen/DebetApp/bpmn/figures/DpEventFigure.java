/*
 * Base shape for BPMN event circles. paintFigure paints the border as a shadow and sets the
 * figure's colors. It then has the subclass's paintEvent draw the circle and return the inner
 * area, and paintTypeEvent draws the marker chosen by type into that area. type starts as empty,
 * which draws no marker; isCatching, true here, is passed on to the message and error painters.
 */
package org.ixvefen.DebetApp.bpmn.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;

public abstract class DpEventFigure extends Shape{

	/**
	 * Compared against five names in paintTypeEvent; any other value draws only the circle.
	 */
	protected String type = "empty"; //$NON-NLS-1$

	public DpEventFigure() {
		setBorder(new RoundedSchemeBorder() {});
		// Events are never laid out smaller than 30 by 30.
		setMinimumSize(new Dimension(30,30));
	}
	
	public void setType(String type){
		this.type=type;
	}
	
	
	protected void fillShape(Graphics graphics) {
		graphics.fillOval(getBounds().getCopy().translate(-4, -4));
	}
	
	protected void outlineShape(Graphics graphics){
		// Rectangle.SINGLETON is shared scratch space, so f holds this value only until the
		// singleton is next written; the size is also cut by the line width plus 4 pixels.
		Rectangle f = Rectangle.SINGLETON;
		Rectangle r = getBounds().getCopy().crop(getBorder().getInsets(this));
		
		f.x = r.x + lineWidth / 2;
		f.y = r.y + lineWidth / 2;
		f.width = r.width - lineWidth - 4;
		f.height = r.height - lineWidth - 4;
		graphics.drawOval(f);		
	}	
	
	@Override
	public void paintFigure(Graphics graphics) {
		paintShadow(graphics);
		graphics.setBackgroundColor(getBackgroundColor());
		graphics.setForegroundColor(getForegroundColor());
		PrecisionRectangle innerRect = null;		
		innerRect = paintEvent(graphics);						
		paintTypeEvent(graphics, innerRect);
	}
	
	
	protected void paintTypeEvent(Graphics graphics, PrecisionRectangle innerRect) {
		// The checks are separate ifs, but the names differ, so at most one marker is drawn.
		if (type.equals("message")) //$NON-NLS-1$
			paintMessage(graphics, innerRect);
		if (type.equals("timer")) //$NON-NLS-1$
			DpEventsPainter.paintTimer(graphics, innerRect);
		// The rule and error markers size themselves from the bounds rather than from innerRect.
		if (type.equals("rule")) //$NON-NLS-1$
			paintRule(graphics);
		if (type.equals("error")) //$NON-NLS-1$
			paintError(graphics);
		if (type.equals("terminate")) //$NON-NLS-1$
			DpEventsPainter.paintTerminate(graphics, innerRect);
	}	
	
	protected void paintShadow(Graphics graphics) {
		super.paintBorder(graphics);
	}	
	
	public abstract PrecisionRectangle paintEvent(Graphics graphics);	
	
	public boolean isCatching()
	{
		return true;
	}
	
	public void  paintMessage(Graphics graphics, PrecisionRectangle innerRect)	{
		int lineWidth = 1;		
		DpEventsPainter.paintMessage(graphics, innerRect, lineWidth, isCatching());
	}
	
	public void paintRule(Graphics graphics) {
		graphics.pushState();		
		Rectangle  rect = getBounds().getCopy();
		graphics.setForegroundColor(ColorConstants.black);
		graphics.setBackgroundColor(ColorConstants.black);
		// rect.shrink changes rect itself, so the later shrink and the line positions start from
		// the frame. Example: a 44 by 44 figure gives a frame line of 4, with insets of 2+12
		// horizontally and 2+11 vertically. The inner lines then get a width of 2.
		graphics.setLineWidth((int)Math.floor((2*Math.max(rect.width, rect.height)/22)));		
		graphics.drawRectangle(rect.shrink(graphics.getLineWidth()/2+rect.width*12/44, graphics.getLineWidth()/2+rect.height/4));		
		graphics.setLineWidth((int)Math.floor(Math.max(rect.width, rect.height)/22));		
		rect.shrink(graphics.getLineWidth(), graphics.getLineWidth()*4);
		for(int i = 0; i < 5; i++){
			graphics.drawLine(rect.getTopLeft().translate(0, i*rect.width/5),rect.getTopRight().translate(0, i*rect.width/5));
		}	
		
		graphics.popState();
	}	
	

	public void paintError(Graphics graphics) {   
		
		Rectangle  rect = getBounds().getCopy();
		// The error marker is drawn into the bounds inset by a quarter on each side; 40 by 40
		// becomes 20 by 20.
		rect.shrink((rect.width)/4,(rect.height)/4);
		int lineWidth = 1;
		DpEventsPainter.paintError(graphics, rect, lineWidth, isCatching());
	}

}
