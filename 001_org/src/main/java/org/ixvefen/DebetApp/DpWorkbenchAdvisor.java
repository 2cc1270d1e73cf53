/*
 * Sets up the workbench: each new window gets a DpWorkbenchWindowAdvisor, and the first window
 * opens with the perspective whose ID is PERSPECTIVE_ID.
 */
package org.ixvefen.DebetApp;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class DpWorkbenchAdvisor extends WorkbenchAdvisor {

	static final String PERSPECTIVE_ID = "org.ixvefen.DebetApp.perspective"; //$NON-NLS-1$

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new DpWorkbenchWindowAdvisor(configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}
}
