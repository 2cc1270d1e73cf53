package org.ixvefen.DebetApp;

/**
 * Задачи, выполняемые один раз после входа в систему и открытия главного окна
 */
public class DpStartupTasks {

	private static boolean worked = false;

	public static void run() {
		DebetApp app = DebetApp.getDefault();
		worked = true;
		app.showUserLists();
		app.showGadgetBox();
		Object oPar = app.getPar("SHOW_SYS_PANEL"); //$NON-NLS-1$
		if (oPar != null && oPar.toString().equals("true")) //$NON-NLS-1$
			app.showView("syspanel.xml", "syspanel.xml", null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static boolean isWorked() {
		return worked;
	}
}
