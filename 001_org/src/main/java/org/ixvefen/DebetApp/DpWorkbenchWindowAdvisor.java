/*
 * Shows the cool bar, status line and progress indicator, and hands the window configurer to
 * DebetApp both before and after the window opens. Once the window is open it runs the
 * application's startup and lets DebetApp decide whether the window may close.
 */
package org.ixvefen.DebetApp;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class DpWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public DpWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	@Override
	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setShowCoolBar(true);
		configurer.setShowStatusLine(true);
		configurer.setShowProgressIndicator(true);
		DebetApp.setWindowConfigurer(configurer); // the tool bars of the start are built before postWindowOpen
	}

	@Override
	public void postWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.getWindow().getShell().setData("windowConfigurer", configurer); //$NON-NLS-1$
		DebetApp.setWindowConfigurer(configurer);
		DebetApp.getDefault().runStartup();
	}

	@Override
	public boolean preWindowShellClose() {
		// Returning false keeps the shell open, so the window stays up whenever closeDebet
		// refuses.
		return DebetApp.getDefault().closeDebet();
	}
}
