// Stand-in for swtplus PShelf (not served by any registry): the shelf composite that holds PShelfItems;
// the callers (JDpOrgManager) use it only as a Composite type.
package com.swtplus.widgets;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class PShelf extends Composite {
	public PShelf(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
	}
}
