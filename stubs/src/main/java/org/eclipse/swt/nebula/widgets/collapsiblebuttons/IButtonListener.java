// Stand-in for Nebula collapsiblebuttons' IButtonListener, old package (not served by any registry), with the
// project's own buttonDoubleClicked; written from its callers (DebetAppView, DpPanel).
package org.eclipse.swt.nebula.widgets.collapsiblebuttons;

import org.eclipse.swt.events.MouseEvent;

public interface IButtonListener {
	void buttonClicked(CustomButton button, MouseEvent e);

	void buttonDoubleClicked(CustomButton button, MouseEvent e);

	void buttonEnter(CustomButton button, MouseEvent e);

	void buttonExit(CustomButton button, MouseEvent e);

	void buttonHover(CustomButton button, MouseEvent e);
}
