/*
 * Workbench entry point. start creates the display, runs the workbench with DpWorkbenchAdvisor
 * until it closes, maps a restart request to EXIT_RESTART and disposes the display in every case.
 * stop closes a running workbench on the UI thread through syncExec, skipping it once the display
 * is disposed.
 */
package org.ixvefen.DebetApp;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Приложение Debet Plus: рабочее место с главным окном
 */
public class DpApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			int ret = PlatformUI.createAndRunWorkbench(display, new DpWorkbenchAdvisor());
			return ret == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}
}
