/*
 * Provides a rate combo with two fixed entries: the DpRate.NBU text, which stands for a zero
 * value, and a manual-entry item. Values are read and written as Double, and the script handler
 * runs on every text change.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;

public class DpRate extends DpCombo {
	double currVal = 0.0;
	String NB = null;

	public DpRate(Composite parent, int style) {
		// The style argument is ignored, so the combo is always DROP_DOWN.
		super(parent, SWT.DROP_DOWN);
		NB = Messages.getString("DpRate.NBU");
		
		addItem(0, NB);
		addItem(1, Messages.getString("DpRate.ENTER_HAND"));
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Choosing the manual item replaces its text with "0.00000" as a starting number.
				if (combo.getSelectionIndex() == 1)
					combo.setText("0.00000");
			}
		});

		// typing is blocked while the national bank rate entry is shown
		combo.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// Changes with keyCode NONE, such as programmatic setText calls, still pass, so
				// setValue and the selection handler can replace the NB text.
				e.doit = !combo.getText().equals(NB) || e.keyCode == SWT.NONE;
			}
		});
		combo.setText(NB);

		combo.addTraverseListener(new DpTraverseListener());
	}

	@Override
	public Object getValue() {
		try{
			// Non-numeric text, including the NB entry, yields 0.0, which matches setValue showing
			// NB for zero; "1.25" yields 1.25.
			return Double.parseDouble(combo.getText());
		}
		catch (Exception e) {
			return new Double(0);
		}
	}

	@Override
	public void setValue(Object objVal) {

		// Non-Double values, including null, also show the NB entry.
		if (objVal instanceof Double) {
			if (((Double)objVal).doubleValue() == 0)
				combo.setText(NB);
			else
				combo.setText(objVal.toString());
		} else
			combo.setText(NB);
	}
	
	@Override
	public void setModifyHandler(final Object obj, final String sFunc){
		combo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// A new DpTask is created on each change, and the combo itself is the only
				// argument passed to sFunc on obj.
				DpTask task = new DpTask(DebetApp.getDefault()); 
				task.getScriptEngine().callObjectMethod(obj, sFunc, new Object[]{combo});
			}
		});
	}
}
