/*
 * Wraps an SWT Button for script use, keeping the owning DpTask to reach its script engine and
 * test recorder. Each buttonHandler call adds one more selection listener, so handlers pile up
 * rather than replace each other. On each click, a listener first records the button's "ID" data
 * when the system is in test mode, then calls into the script with this wrapper as the only
 * argument.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DpButton {

	Button btn;
	DpTask task;
	
	public DpButton(Composite parent, DpTask task) {
		this.btn = new Button(parent, SWT.PUSH); 
		this.task = task;
	}
	
	/**
	 * Only this constructor adds a DpTraverseListener; the two-argument form creates a push button
	 * without one.
	 */
	public DpButton(Composite parent, DpTask task, int style) {
		this.btn = new Button(parent, style);
		this.btn.addTraverseListener(new DpTraverseListener());
		this.task = task;
	}

	public void setText(String sCapt) {
		this.btn.setText(sCapt);
	}
	
	public String getText() {
		return this.btn.getText();
	}

	public void setLayoutData(Object gd) {
		this.btn.setLayoutData(gd);
	}

	
	/**
	 * On click, calls function sFunc on script object obj.
	 */
	public void buttonHandler(final Object obj, final String sFunc) {
		this.btn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// In test mode the button must have "ID" data set, because calling toString on a
				// missing value throws a NullPointerException before the script runs.
				if (task.getSys().isTest())
					task.getSys().getTest().addBtn(getCtrl().getData("ID").toString());
				task.getScriptEngine().callObjectMethod(obj, sFunc, new Object[] {DpButton.this});
			}
		});
	}
	/**
	 * Same as the two-argument form, but passes oFunc with a null method name to callObjectMethod.
	 */
	public void buttonHandler(final Object oFunc) {
		this.btn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (task.getSys().isTest())
					task.getSys().getTest().addBtn(getCtrl().getData("ID").toString());
				task.getScriptEngine().callObjectMethod(oFunc, null, new Object[] {DpButton.this});
			}
		});
	}
	public Control getCtrl() {
		return this.btn;
	}
	
	public void setEnabled(boolean isEnabled) {
		this.btn.setEnabled(isEnabled);
	}
	
	public void setData(String key, Object data) {
		this.btn.setData(key, data);
	}
	
	public Object getData(String key) {
		return this.btn.getData(key);
	}
	
	public void setImage(Image img) {
		this.btn.setImage(img);
	}

	public void setImage(String fileName) {
		Image img = DebetApp.getImage(fileName);
		this.setImage(img);
	}

	public boolean isSelected() {
		return this.btn.getSelection();
	}
	
	public void setSelected(boolean bSel) {
		this.btn.setSelection(bSel);
	}

	public void setVisible(boolean vis) {
		this.btn.setVisible(vis);
	}
	
	public void setFocus() {
		this.btn.setFocus();
	}
	
}
