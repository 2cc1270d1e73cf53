/*
 * Wraps an SWT check button as an input and table-edit control whose value is a boolean. Most
 * accessors first check that the button exists and is not disposed, and fall back to a default
 * that differs by method: false, "false", "" or null. Values can be set from a boolean, a Boolean
 * or a string, and read back as a Boolean or as "true" or "false". setModifyHandler links the
 * button to script functions, and each call runs in a new DpTask.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DpCheck implements IDpInputControl, IDpTableEditCtrl{
	
	Button check;
	
	public DpCheck(Composite parent) {
		check = new Button (parent, SWT.CHECK);

		check.addTraverseListener(new DpTraverseListener());
	}

	public DpCheck(Composite parent, FormToolkit toolkit) {
		check =  toolkit.createButton(parent, "", SWT.CHECK);
		
		check.addTraverseListener(new DpTraverseListener());
	}


	public void setValue(boolean bVal) {
		if (check==null||check.isDisposed()) return;
		check.setSelection(bVal);
	}
	
	@Override
	public void setValue(Object bVal) {
		if (check==null||check.isDisposed()) return;
		if (bVal==null)
			check.setSelection(false);
		else if (bVal instanceof String)
			check.setSelection(((String)bVal).equalsIgnoreCase("true"));
		else
			check.setSelection((Boolean)bVal);
	}
	
	public void setChecked(boolean bVal) {
		if (check==null||check.isDisposed()) return;
		check.setSelection(bVal);
	}

	public void setChecked() {
		if (check==null||check.isDisposed()) return;
		check.setSelection(true);
	}

	public void setText(String sText) {
		if (check==null||check.isDisposed()) return;
		check.setText(sText);
	}

	
	@Override
	public Object getValue() {
		// A disposed button reads as false here, but as null from getObjValue and as "" from
		// getStringValue.
		if (check==null||check.isDisposed()) return false;
		return new Boolean(check.getSelection());
	}
	
	public String getStrValue() {
		if (check==null||check.isDisposed()) return "false";
		if (check.getSelection()) 
			return "true";
		else
			return "false";
	}
	
	/**
	 * Reads the selection with no null or disposed check, unlike getStrValue.
	 */
	@Override
	public String toString() {

		if (check.getSelection()) 
			return "true";
		else
			return "false";
	}

	/**
	 * The mask is the button's label text, while getMask returns the checked state as "true" or
	 * "false".
	 */
	@Override
	public void setMask(String sMask) {
		check.setText(sMask);
	}
	
	@Override
	public String getMask() {
		return String.valueOf(check.getSelection());
	}
	
	
	/**
	 * Validation and modify listeners have no effect on a check box.
	 */
	@Override
	public void setValidate(boolean doValidate) {
	}

	@Override
	public void addModifyListener(ModifyListener newModifyListener) {
	}

	public boolean isChecked() {
		if (check==null||check.isDisposed()) return false;
		return check.getSelection();
	}
	
	@Override
	public void setLayoutData(GridData gd) {
		check.setLayoutData(gd);
	}

	@Override
	public void setEnabled(boolean bEn) {
		if (check==null||check.isDisposed()) return;
		check.setEnabled(bEn);
	}

	
	public Control getCtrl() {
		return check;
	}

	public void addSelectionListener(SelectionListener listener) {
		check.addSelectionListener(listener);
	}

	@Override
	public void addTraverseListener(TraverseListener newTraverseListener) {
		check.addTraverseListener(newTraverseListener);
	}

	@Override
	public boolean setFocus() {
		return check.setFocus();
	}

	
	@Override
	public boolean isEnabled() {
		return check.isEnabled();
	}

	@Override
	public Object getObjValue() {
		if (check==null||check.isDisposed()) return null;
		return (Boolean)check.getSelection();
	}

	@Override
	public String getStringValue() {
		if (check==null||check.isDisposed()) return "";
		return check.getSelection()?"true":"false";
	}

	@Override
	public void setBackground(Color bgColor) {
		check.setBackground(bgColor);

	}

	@Override
	public void setForeground(Color fgColor) {
		check.setForeground(fgColor);
	}

	@Override
	public void setFont(Font fnt) {
		check.setFont(fnt);
	}

	@Override
	public void setData(String key, Object data) {
		check.setData(key, data);
	}

	@Override
	public Object getData(String key) {
		if (check==null||check.isDisposed()) return null;
		return check.getData(key);
	}

	@Override
	public Object getData() {
		return getCtrl().getData();
	}

	@Override
	public void setData(Object data) {
		getCtrl().setData(data);
	}

	@Override
	public void showErr(String sText) {
		
	}

	@Override
	public boolean isVisible() {
		return false;
	}
	
	@Override
	public void setVisible(boolean vis){
		if (check==null||check.isDisposed()) return;
		check.setVisible(vis);
	}

	/**
	 * Passing "" as the mouse-up function makes the mouse-up listener return at once, so only
	 * selection runs a script.
	 */
	public void setModifyHandler(Object obj, String sFunc){
		setModifyHandler(obj, sFunc, "");
	}	

	/**
	 * Registers two independent listeners. Selection calls sFunc when the user toggles the box;
	 * setSelection calls from code do not fire it. Mouse-up calls sFuncOut only if it is
	 * non-empty. Each script call runs in a new DpTask from DebetApp.getDefault() and receives
	 * this wrapper as its only argument. Repeated calls add more listeners rather than replacing
	 * the earlier ones.
	 */
	public void setModifyHandler(final Object obj, final String sFunc, final String sFuncOut){
		check.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				DpTask newTask = new DpTask(DebetApp.getDefault());
				newTask.getScriptEngine().callObjectMethod(obj, sFunc, new Object[]{DpCheck.this});
			}

		});
		check.addMouseListener(new MouseListener(){

			@Override
			public void mouseDoubleClick(MouseEvent e) {				
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseUp(MouseEvent e) {
				if (sFuncOut == null || sFuncOut.isEmpty()) return;
				DpTask newTask = new DpTask(DebetApp.getDefault());
				newTask.getScriptEngine().callObjectMethod(obj, sFuncOut, new Object[]{DpCheck.this});					
			}

		});
	}

	/**
	 * The int is turned into an RGB by DpAPI.rgb and wrapped in a new Color.
	 */
	public void setBackground(int rgb) {
		setBackground(new Color(null, DpAPI.rgb(rgb)));		
	}
	
}
