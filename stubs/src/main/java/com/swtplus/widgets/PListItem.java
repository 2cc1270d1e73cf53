// Stand-in for swtplus PListItem (not served by any registry): an item of PList with text, image and
// data, redrawing its list when changed; written from its callers (DebetAppView, DpExpandPanel, JDpOrgManager).
package com.swtplus.widgets;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Item;

public class PListItem extends Item {
	private final PList parent;

	public PListItem(PList parent, int style) {
		super(parent, style);
		this.parent = parent;
		parent.items.add(this);
		parent.redraw();
	}

	protected void checkSubclass() {
	}

	public void setText(String text) {
		super.setText(text);
		if (!parent.isDisposed()) parent.redraw();
	}

	public void setImage(Image image) {
		super.setImage(image);
		if (!parent.isDisposed()) parent.redraw();
	}
}
