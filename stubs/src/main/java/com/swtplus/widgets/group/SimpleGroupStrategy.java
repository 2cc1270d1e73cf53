// Stand-in for swtplus SimpleGroupStrategy (not served by any registry): a PGroup header with a toggle
// at the given position (SWT.TOP); written from its caller DpXMLDialogBuilder.addPGroup.
package com.swtplus.widgets.group;

import com.swtplus.widgets.toggle.ChevronsToggleStrategy;

public class SimpleGroupStrategy implements IGroupStrategy {
	private final ChevronsToggleStrategy toggle;

	public SimpleGroupStrategy(ChevronsToggleStrategy toggle, int position) {
		this.toggle = toggle;
	}

	public String getToggleText(boolean expanded) {
		return toggle.getChevrons(expanded);
	}
}
