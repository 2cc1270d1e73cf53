package org.ixvefen.DebetApp;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;

/**
 * Служебный режим: DebetApp без главного окна (вход по аргументам user= и password=),
 * работает, пока работают его серверы
 */
public class DpServiceApplication implements IApplication {

	private volatile boolean running = true;
	private Display display;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		DebetApp.setService(true);
		display = Display.getDefault();
		DebetApp.getDefault();
		while (running) {
			try {
				if (!display.readAndDispatch())
					display.sleep();
			} catch (RuntimeException e) { // an error of one task does not stop the service
				e.printStackTrace();
			}
		}
		display.dispose();
		return IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
		running = false;
		if (display != null && !display.isDisposed())
			display.wake();
	}
}
