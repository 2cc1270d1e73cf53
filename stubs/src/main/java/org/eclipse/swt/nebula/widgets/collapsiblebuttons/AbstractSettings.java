// Stand-in for Nebula collapsiblebuttons' AbstractSettings, old package (not served by any registry): the
// settings CollapsibleButtons reads (button height, border); callers override them (DebetAppView, DpPanel).
package org.eclipse.swt.nebula.widgets.collapsiblebuttons;

public abstract class AbstractSettings {
	public int getButtonHeight() {
		return 24;
	}

	public boolean drawBorder() {
		return false;
	}
}
