// Stand-in for swtplus PShelfItem (not served by any registry): an item of a PShelf with its caption
// (setText); written from its caller JDpOrgManager.
package com.swtplus.widgets;

import org.eclipse.swt.widgets.Item;

public class PShelfItem extends Item {
	public PShelfItem(PShelf parent, int style) {
		super(parent, style);
	}

	protected void checkSubclass() {
	}
}
