/*
 * Callbacks for editing an SWT Text widget: entry and exit, plus raw key and verify events.
 */
package org.ixvefen.DebetApp.DpControls;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

public interface IDpOnEdit {
	void EnterEdit(Text ctrl);
	void KeyListener(KeyEvent e);
	void VerifyListener(Event e);
	void ExitEdit(Text ctrl);
}
