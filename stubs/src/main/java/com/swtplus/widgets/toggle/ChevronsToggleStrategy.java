// Stand-in for swtplus ChevronsToggleStrategy (not served by any registry): chevrons pointing up when
// the group is expanded, down when collapsed; written from its caller DpXMLDialogBuilder.addPGroup.
package com.swtplus.widgets.toggle;

public class ChevronsToggleStrategy {
	public ChevronsToggleStrategy() {
	}

	public String getChevrons(boolean expanded) {
		return expanded ? "\u02c4\u02c4" : "\u02c5\u02c5";
	}
}
