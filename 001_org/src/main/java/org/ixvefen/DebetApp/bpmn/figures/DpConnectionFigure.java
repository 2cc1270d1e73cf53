/*
 * Polyline connection with a text label that floats above its midpoint, and an optional line color
 * applied when it paints.
 */
package org.ixvefen.DebetApp.bpmn.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MidpointLocator;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;

public class DpConnectionFigure extends PolylineConnection{

	Label textLbl = null;
	Color color = null;

	public Label getTextLabel() {
		return textLbl;
	}

	public DpConnectionFigure() {
		Label label = new Label("");
		label.setOpaque(false);
		// MidpointLocator with index 0 places the label at the middle of the first segment; the
		// override moves that point 10 pixels up so the text sits above the line.
		add(label, new MidpointLocator(this, 0){

			@Override
			protected Point getReferencePoint() {
				Point p = super.getReferencePoint(); 
				return p.getTranslated(0, -10);
			}
			
		});
		textLbl = label;
	}

	public String getText()
	{
		return textLbl.getText();
	}
	
	public void  setText(String text)
	{
		// A null text is ignored, so the label keeps its previous text.
		if(text!=null)
		{
			textLbl.setText(text);
		}
	}
	
	public void setLineColor(Color color)
	{
		this.color = color;
	}
	
	@Override
	public void paintFigure(Graphics graphics) {
		// With no color set, the line uses the foreground color the graphics already holds.
		if(color!=null)
		{
			graphics.setForegroundColor(color);
		}		
		super.paintFigure(graphics);
	}
}
