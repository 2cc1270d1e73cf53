// Stand-in for thinwire (the ThinWire web UI framework, not served):
// the application's main window and the dialogs shown over it; its inner size is its size, as nothing draws borders.
package thinwire.ui;

import java.util.ArrayList;
import java.util.List;

public class Frame extends Window {
	private final List<Dialog> dialogs = new ArrayList<Dialog>();

	public List<Dialog> getDialogs() { return dialogs; }
	public int getInnerWidth() { return getWidth(); }
	public int getInnerHeight() { return getHeight(); }
}
