package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.widgets.Composite;

/**
 * Поле ввода даты с выпадающим календарём (тег Date форм, поля дат DpFieldDlgRow и DpInputDlg)
 */
public class DpDateTime extends DpDate {
	public DpDateTime(Composite parent, int style, String format, DpTask tsk, String sId) {
		super(parent, style, format, tsk, sId);
	}
}
