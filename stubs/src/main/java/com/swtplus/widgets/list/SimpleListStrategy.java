// Stand-in for swtplus SimpleListStrategy (not served by any registry): measures and draws a PList
// item (image, text, selection background); written from its callers (DebetAppView, DpExpandPanel).
package com.swtplus.widgets.list;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

import com.swtplus.widgets.PListItem;

public class SimpleListStrategy {
	private static final int MARGIN = 3;

	public SimpleListStrategy(int style) {
	}

	public int getItemHeight(GC gc, PListItem item) {
		Image img = item.getImage();
		int h = gc.getFontMetrics().getHeight();
		if (img != null) h = Math.max(h, img.getBounds().height);
		return h + 2 * MARGIN;
	}

	public int getItemWidth(GC gc, PListItem item) {
		Image img = item.getImage();
		return (img != null ? img.getBounds().width + MARGIN : 0) + gc.textExtent(item.getText()).x + 2 * MARGIN;
	}

	public void paintItem(GC gc, PListItem item, Rectangle r, boolean selected) {
		Color fg = gc.getForeground();
		gc.setBackground(gc.getDevice().getSystemColor(selected ? SWT.COLOR_LIST_SELECTION : SWT.COLOR_LIST_BACKGROUND));
		gc.fillRectangle(r);
		if (selected) gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
		int x = r.x + MARGIN;
		Image img = item.getImage();
		if (img != null) {
			gc.drawImage(img, x, r.y + (r.height - img.getBounds().height) / 2);
			x += img.getBounds().width + MARGIN;
		}
		gc.drawText(item.getText(), x, r.y + (r.height - gc.getFontMetrics().getHeight()) / 2, true);
		gc.setForeground(fg);
	}
}
