// Stand-in for swtplus IGroupStrategy (not served by any registry): how a PGroup draws its header
// toggle; written from its caller DpXMLDialogBuilder.addPGroup.
package com.swtplus.widgets.group;

public interface IGroupStrategy {
	String getToggleText(boolean expanded);
}
