// Stand-in for Nebula collapsiblebuttons' CustomButton, old package (not served by any registry): one button
// of CollapsibleButtons drawn with a gradient, its image and text, highlighted when hovered or selected;
// written from its callers (DebetAppView, DpPanel).
package org.eclipse.swt.nebula.widgets.collapsiblebuttons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

public class CustomButton extends Canvas {
	private final CollapsibleButtons parent;
	private final String text;
	private final Image image, hoverImage;
	boolean hover, selected;

	CustomButton(CollapsibleButtons parent, String text, String toolTip, Image image, Image hoverImage) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.parent = parent;
		this.text = text == null ? "" : text;
		this.image = image;
		this.hoverImage = hoverImage;
		setToolTipText(toolTip);
		addListener(SWT.Paint, e -> paint(e.gc));
	}

	public String getText() {
		return text;
	}

	private void paint(GC gc) {
		Rectangle r = getClientArea();
		Color[] c = IColorManager.lightBlueButtonColor;
		boolean lit = selected || hover;
		gc.setForeground(lit ? c[3] : c[1]);
		gc.setBackground(lit ? c[4] : c[2]);
		gc.fillGradientRectangle(0, 0, r.width, r.height, true);
		if (parent.settings.drawBorder()) {
			gc.setForeground(c[0]);
			gc.drawLine(0, r.height - 1, r.width, r.height - 1);
		}
		int x = 6;
		Image img = hover && hoverImage != null ? hoverImage : image;
		if (img != null && r.height > 4) {
			Rectangle ib = img.getBounds();
			int size = Math.min(ib.height, r.height - 4);
			gc.drawImage(img, 0, 0, ib.width, ib.height, x, (r.height - size) / 2, ib.width * size / Math.max(ib.height, 1), size);
			x += ib.width * size / Math.max(ib.height, 1) + 6;
		}
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
		if (selected) gc.setFont(parent.getBoldFont());
		Point te = gc.textExtent(text);
		gc.drawText(text, x, (r.height - te.y) / 2, true);
	}
}
