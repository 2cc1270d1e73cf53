/*
 * Pool rectangle laid out with BorderLayout: a vertical label on the left and an inner rectangle
 * in the center. Both use a light blue-violet background inside a gray line border. getContext
 * returns the center rectangle, and setText and getText act on the side label.
 */
package org.ixvefen.DebetApp.bpmn.figures;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.swt.graphics.Color;

public class DpPoolFigure extends RectangleFigure {
	/**
	 * Colors created without a device and held in static fields, so every pool shares them.
	 */
	public static final Color POOLFIGURE_BACK=new Color(null,232,232,255);
	public static final Color     BORDER=new Color(null,169,169,169);
	Label        textlabel;	
	RectangleFigure   context;
	public DpPoolFigure() {
		super();
		setForegroundColor(ColorConstants.black);
		setBackgroundColor(POOLFIGURE_BACK);
		setBorder(new LineBorder(BORDER));
		setLayoutManager(new BorderLayout());
		createContents();
	}
	/**
	 * Called from the constructor after the layout manager is set, because add relies on
	 * BorderLayout constraints.
	 */
	protected void  createContents()
	{
		textlabel=new VerticalLabel();
		textlabel.setText("Pool");
		textlabel.setLabelAlignment(PositionConstants.CENTER | PositionConstants.MIDDLE);
		add(textlabel, BorderLayout.LEFT);
		context=new RectangleFigure();
		context.setBackgroundColor(POOLFIGURE_BACK);
		add (context,BorderLayout.CENTER);
	}
	public IFigure  getContext()
	{
		return context;
	}
	public void  setText(String text)
	{
		textlabel.setText(text);
	}
	public String  getText()
	{
        // Returns empty text when no label exists, for example when a subclass's createContents
        // does not create one.
        if(textlabel!=null)
        {
        	return textlabel.getText();
        }
        return "";
	}


}
