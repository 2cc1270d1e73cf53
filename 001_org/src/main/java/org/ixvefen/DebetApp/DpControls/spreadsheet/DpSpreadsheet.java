/*
 * Hosts a scrollable KTable with a white background and shows a POI sheet in it. setSheet wraps
 * the sheet in an XlsTableModel, installs that model in place of any earlier one and repaints the
 * table.
 */
package org.ixvefen.DebetApp.DpControls.spreadsheet;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableDefaultModel;

import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class DpSpreadsheet {
	KTable table = null;
	KTableDefaultModel tableModel = null;
	public DpSpreadsheet(Composite parent, int style){
		// KTable style flags
		style |= 0x400 | 0x20000000;
		style |= SWT.V_SCROLL;
		style |= SWT.H_SCROLL;
		table = new KTable(parent, style);
		table.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
	}
	/**
	 * Forwards layout data to the inner table, which is the real child of the parent.
	 */
	public void setLayoutData(Object obj){
		table.setLayoutData(obj);
	};
	public void setSheet(Sheet workSheet){
		tableModel = new XlsTableModel(workSheet);
		table.setModel(tableModel);
		table.update();
		table.redraw();
	}
}
