/*
 * Draws a task as a rounded rectangle that holds a wrapping text label, with an optional loop
 * marker. The marker is drawn when the public looping flag is set. paintFigure paints the border
 * first, then the shape's fill and outline, then the marker. The marker's bounds and drawing are
 * static methods, so they work on any rectangle and graphics.
 */
package org.ixvefen.DebetApp.bpmn.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;

public class DpTaskFigure extends Shape {

	TextFlow textlabel = null;

	/**
	 * Read by paintFigure on every paint, so a change shows only after the figure is repainted.
	 */
	public boolean isLooping = false;

	private boolean isActive = false;

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isLooping() {
		return isLooping;
	}

	public void setLooping(boolean isLooping) {
		this.isLooping = isLooping;
	}

	/**
	 * The border is set before the contents, and outline and fill later crop the bounds by its
	 * insets.
	 */
	public DpTaskFigure() {
		setBorder(new RoundedSchemeBorder());
		setForegroundColor(ColorConstants.black);
		createContentsGen();
	}

	private void createContentsGen() {
		FlowPage page = new FlowPage();
		textlabel = new TextFlow();
		textlabel.setText(Messages.getString("DpTaskFigure.TASK")); //$NON-NLS-1$
		Object layoutData = null;
		setLayoutManager(new StackLayout());
		page.add(textlabel, layoutData);
		add(page);
	}

	/**
	 * Insets the client area by 4 pixels on every side, so a 100x60 area at (0,0) becomes 92x52 at
	 * (4,4).
	 */
	public Rectangle getClientArea(Rectangle rect) {
		Rectangle r = super.getClientArea(rect).getCopy();
		r = r.translate(4, 4);
		return r.resize(-8, -8);
	}

	protected void fillShape(Graphics graphics) {
		// The bounds are cropped by the border insets so the fill matches the outline drawn in
		// outlineShape.
		graphics.fillRoundRectangle(getBounds().getCopy().crop(getBorder().getInsets(this)), 12, 12);
	}

	protected void outlineShape(Graphics graphics) {

		// write the outline rectangle
		Rectangle f = Rectangle.SINGLETON;
		Rectangle r = getBounds().getCopy().crop(getBorder().getInsets(this));
		// Moving in by half the line width keeps the stroke inside the cropped bounds; with
		// lineWidth 2 the rectangle moves by 1 and loses 2 in width and height.
		f.x = r.x + lineWidth / 2;
		f.y = r.y + lineWidth / 2;
		f.width = r.width - lineWidth;
		f.height = r.height - lineWidth;
		graphics.drawRoundRectangle(f, 11, 11);
	}

	protected void paintShadow(Graphics graphics) {
		// Painting the border before the shape lets the fill and outline draw over it.
		super.paintBorder(graphics);
	}

	public void setText(String text) {
		textlabel.setText(text);
	}

	public String getText() {
		// Returns an empty string rather than failing when the label has not been created.
		if (textlabel != null)
			return textlabel.getText();
		else
			return ""; //$NON-NLS-1$
	}

	public void paintFigure(Graphics graphics) {
		paintShadow(graphics);
		super.paintFigure(graphics);
		if (isLooping) {
			paintLoopInsideFigure(graphics);
		}
	}

	private void paintLoopInsideFigure(Graphics graphics) {
		PrecisionRectangle loopRect = getLoopMarkerBounds(bounds);
		paintLoop(graphics, loopRect, this);
	}

	/**
	 * Sizes the marker at a fifth of the figure height, capped at the figure width, centred
	 * horizontally and 3 pixels above the bottom edge. For a figure at (0,0) sized 100x50 this
	 * gives a 10x10 box at (45,37).
	 */
	public static PrecisionRectangle getLoopMarkerBounds(Rectangle figureRect) {
		double loopHeight = (double)figureRect.height / 5.0;
		double loopWidth = Math.min(loopHeight, (double)figureRect.width);

		double loopX = (double)figureRect.x + ((double)figureRect.width - loopWidth) / 2.0;
		double loopY = (double)figureRect.y + (double)figureRect.height - loopHeight - 3;

		PrecisionRectangle bounds = new PrecisionRectangle();
		bounds.setX(loopX);
		bounds.setY(loopY);
		bounds.setWidth(loopWidth);
		bounds.setHeight(loopHeight);

		return bounds;
	}

	/**
	 * Draws a 300 degree arc from -60 degrees with a 60 degree gap at the bottom, then an
	 * arrowhead at the arc's lower left end. For a 10x10 box at (0,0), dx is 2.5 and dy about
	 * 4.33, so the end point is about (2.5,9.33). A horizontal line runs from the left edge to
	 * that point, then a vertical line of length 2.5 runs up from it.
	 */
	public static void paintLoop(Graphics graphics, PrecisionRectangle loopRect, IFigure fig) {
		graphics.pushState();

		graphics.setLineWidth(2);
		int angleGrad = 30;

		// arc of 300 degrees, leaving a gap at the bottom
		graphics.drawArc(loopRect, -(90 - angleGrad), 360 - 2 * angleGrad);

		// arrow line
		double dx = loopRect.preciseWidth / 2.0 * Math.cos(Math.toRadians(90 - angleGrad));
		double dy = loopRect.preciseHeight / 2.0 * Math.sin(Math.toRadians(90 - angleGrad));
		double endX = loopRect.preciseX + loopRect.preciseWidth / 2.0 - dx;
		double endY = loopRect.preciseY + loopRect.preciseHeight / 2.0 + dy;
		double length = endX - loopRect.preciseX;

		PrecisionPoint pp1 = new PrecisionPoint(loopRect.preciseX, endY);
		PrecisionPoint pp2 = new PrecisionPoint(endX, endY);
		graphics.drawLine(pp1, pp2);
		PrecisionPoint pp3 = new PrecisionPoint(endX, endY - length);
		graphics.drawLine(pp2, pp3);

		graphics.popState();
	}
}
