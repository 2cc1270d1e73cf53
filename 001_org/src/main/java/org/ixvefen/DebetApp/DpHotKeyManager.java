package org.ixvefen.DebetApp;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

//Горячие клавиши пунктов меню и панели инструментов.
//Клавиша хранится как keyCode | stateMask (CTRL, ALT, SHIFT), так же, как её задаёт DpHotKeyEx
public class DpHotKeyManager {
	private static final int MODIFIERS = SWT.CTRL | SWT.ALT | SWT.SHIFT;
	private HashMap<Integer, String[]> keys = new HashMap<Integer, String[]>();

	public DpHotKeyManager() {
	}

	public void addHotKey(int key, String type, String command, String par) {
		keys.put(key, new String[] { type, command, par });
	}

	//вызывается фильтром клавиатуры DebetApp на каждое нажатие
	public void handleAccel(Event event) {
		final String[] task = keys.get(event.keyCode | (event.stateMask & MODIFIERS));
		if (task == null)
			return;
		event.doit = false;
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				DpTask dpTask = new DpTask(DebetApp.getDefault());
				dpTask.setMenuMode(task[2]);
				dpTask.runTask(task[0], task[1]);
			}
		});
	}
}
