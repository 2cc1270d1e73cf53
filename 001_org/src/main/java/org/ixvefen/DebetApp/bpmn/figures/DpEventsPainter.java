/*
 * Static helpers that paint the black markers inside event circles and gateway figures. Most
 * painters take a centred fraction of the given bounds through center and derive a stroke from a
 * size. Each draws between start, which pushes the Graphics state and sets black colours, and a
 * matching popState, so the caller gets its colours and line width back. calcInnerRectangle and
 * shrink work out the bounds that the painters receive.
 */
package org.ixvefen.DebetApp.bpmn.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Markers drawn inside event and gateway figures (timer, message, error,
 * terminate; gateway X, O, +, *, event based).
 */
public class DpEventsPainter {

	private DpEventsPainter() {
	}

	/** shrinks r by dw on the left and right, by dh on the top and bottom (negative values grow it) */
	public static void shrink(PrecisionRectangle r, double dw, double dh) {
		// Example: r = (10, 10, 40, 20) with dw = 2 and dh = 1 becomes (12, 11, 36, 18).
		r.setX(r.preciseX + dw);
		r.setY(r.preciseY + dh);
		r.setWidth(r.preciseWidth - 2 * dw);
		r.setHeight(r.preciseHeight - 2 * dh);
	}

	/** the figure bounds without the shadow, inside a line of the given width */
	public static PrecisionRectangle calcInnerRectangle(Rectangle r, int lineWidth) {
		PrecisionRectangle pr = new PrecisionRectangle(r);
		// Example: bounds (0, 0, 40, 40) with a line width of 2 lose 4 for the shadow, giving
		// 36x36, then 1 on each side, giving (1, 1, 34, 34).
		pr.setWidth(pr.preciseWidth - RoundedSchemeBorder.SHADOW);
		pr.setHeight(pr.preciseHeight - RoundedSchemeBorder.SHADOW);
		shrink(pr, lineWidth / 2.0, lineWidth / 2.0);
		return pr;
	}

	// the centred part of r, f of its size
	private static Rectangle center(Rectangle r, double f) {
		PrecisionRectangle pr = new PrecisionRectangle(r);
		// Example: a width of 40 with f = 0.9 shrinks by 2 on each side, leaving a width of 36
		// around the same centre.
		shrink(pr, pr.preciseWidth * (1 - f) / 2, pr.preciseHeight * (1 - f) / 2);
		return pr;
	}

	private static int lineWidth(Rectangle r, int parts) {
		// Uses one part of the smaller side, with integer division and never below 1; a 36x40
		// rectangle in 16 parts gives 2.
		return Math.max(1, Math.min(r.width, r.height) / parts);
	}

	private static void start(Graphics g, int lineWidth) {
		g.pushState();
		g.setForegroundColor(ColorConstants.black);
		g.setBackgroundColor(ColorConstants.black);
		g.setLineWidth(lineWidth);
	}

	public static void paintTimer(Graphics g, PrecisionRectangle r) {
		Rectangle c = center(r, 0.9);
		start(g, lineWidth(c, 16));
		g.setBackgroundColor(ColorConstants.white);
		g.fillOval(c);
		g.drawOval(c);
		double cx = c.x + c.width / 2.0, cy = c.y + c.height / 2.0, rx = c.width / 2.0, ry = c.height / 2.0;
		// Draws twelve ticks, one every 30 degrees, from 75 to 95 percent of the radius.
		for (int i = 0; i < 12; i++) {
			double a = Math.PI * i / 6;
			g.drawLine((int) (cx + 0.75 * rx * Math.cos(a)), (int) (cy + 0.75 * ry * Math.sin(a)),
					(int) (cx + 0.95 * rx * Math.cos(a)), (int) (cy + 0.95 * ry * Math.sin(a)));
		}
		// hands at ten past twelve
		g.drawLine((int) cx, (int) cy, (int) cx, (int) (cy - 0.65 * ry));
		// A -30 degree angle has a negative sine, and y grows downward, so this shorter hand
		// points up and to the right.
		g.drawLine((int) cx, (int) cy, (int) (cx + 0.5 * rx * Math.cos(-Math.PI / 6)), (int) (cy + 0.5 * ry * Math.sin(-Math.PI / 6)));
		g.popState();
	}

	public static void paintTerminate(Graphics g, PrecisionRectangle r) {
		start(g, 1);
		g.fillOval(center(r, 0.8));
		g.popState();
	}

	public static void paintMessage(Graphics g, PrecisionRectangle r, int lw, boolean catching) {
		Rectangle c = center(r, 0.7);
		// The envelope takes the full width and the middle three fifths of the height; the flap
		// runs from its top corners to its centre.
		Rectangle env = new Rectangle(c.x, c.y + c.height / 5, c.width, c.height * 3 / 5);
		PointList flap = new PointList();
		flap.addPoint(env.x, env.y);
		flap.addPoint(env.x + env.width / 2, env.y + env.height / 2);
		flap.addPoint(env.x + env.width, env.y);
		start(g, lw);
		if (catching) {
			// white envelope with black lines
			g.setBackgroundColor(ColorConstants.white);
			g.fillRectangle(env);
			g.drawRectangle(env);
			g.drawPolyline(flap);
		} else {
			// black envelope with white lines
			g.fillRectangle(env);
			g.drawRectangle(env);
			g.setForegroundColor(ColorConstants.white);
			g.drawPolyline(flap);
		}
		g.popState();
	}

	public static void paintError(Graphics g, Rectangle r, int lw, boolean catching) {
		// lightning bolt
		double[][] p = { { 0, 1 }, { 0.3, 0.15 }, { 0.6, 0.6 }, { 1, 0 }, { 0.7, 0.85 }, { 0.4, 0.4 } };
		PointList bolt = new PointList();
		for (double[] xy : p)
			bolt.addPoint(r.x + (int) (xy[0] * r.width), r.y + (int) (xy[1] * r.height));
		start(g, lw);
		if (catching)
			g.drawPolygon(bolt);
		else
			g.fillPolygon(bolt);
		g.popState();
	}

	public static void paintGatewayX(Graphics g, PrecisionRectangle r) {
		Rectangle c = center(r, 0.4);
		start(g, lineWidth(r, 10));
		g.drawLine(c.getTopLeft(), c.getBottomRight());
		g.drawLine(c.getTopRight(), c.getBottomLeft());
		g.popState();
	}

	public static void paintBoldOval(Graphics g, PrecisionRectangle r) {
		start(g, lineWidth(r, 12));
		g.drawOval(center(r, 0.45));
		g.popState();
	}

	public static void paintBpmn11EvendBasedGateway(Graphics g, PrecisionRectangle r) {
		start(g, 1);
		g.drawOval(center(r, 0.55));
		g.drawOval(center(r, 0.45));
		// pentagon
		Rectangle c = center(r, 0.3);
		PointList pent = new PointList();
		for (int i = 0; i < 5; i++) {
			// Starts at -90 degrees, the top vertex, and steps 72 degrees, mapping each point of
			// the unit circle into c.
			double a = -Math.PI / 2 + 2 * Math.PI * i / 5;
			pent.addPoint(c.x + (int) (c.width / 2.0 * (1 + Math.cos(a))), c.y + (int) (c.height / 2.0 * (1 + Math.sin(a))));
		}
		g.drawPolygon(pent);
		g.popState();
	}

	public static void paintPlus(Graphics g, PrecisionRectangle r) {
		Rectangle c = center(r, 0.5);
		start(g, lineWidth(r, 10));
		g.drawLine(c.getTop(), c.getBottom());
		g.drawLine(c.getLeft(), c.getRight());
		g.popState();
	}

	public static void paintComplex(Graphics g, PrecisionRectangle r) {
		start(g, lineWidth(r, 14));
		Rectangle c = center(r, 0.5);
		g.drawLine(c.getTop(), c.getBottom());
		g.drawLine(c.getLeft(), c.getRight());
		// For a square r, half the diagonal of a 0.36 square is about 0.255 of r, close to the
		// 0.25 half length of the plus arms.
		c = center(r, 0.36);
		g.drawLine(c.getTopLeft(), c.getBottomRight());
		g.drawLine(c.getTopRight(), c.getBottomLeft());
		g.popState();
	}
}
