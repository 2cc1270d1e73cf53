// Stand-in for the Eclipse Update Manager's org.eclipse.update.ui.UpdateManagerUI, removed from Eclipse
// and served by no registry: a plain stand-in; there is no installer wizard to open.
package org.eclipse.update.ui;

import org.eclipse.swt.widgets.Shell;

public class UpdateManagerUI {
	public static void openInstaller(Shell shell) {
	}
}
