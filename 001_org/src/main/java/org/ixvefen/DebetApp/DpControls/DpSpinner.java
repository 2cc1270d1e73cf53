/*
 * Wraps an SWT Spinner behind the IDpInputControl interface, so callers read and write one integer
 * through generic value, data, focus and enable calls. Every method works on the single spinner
 * field, either directly or through getCtrl, so range, selection and attached data all live on
 * that one widget. A new control starts with the range 0 to 9 and shows 0; the min/max, range and
 * step methods then change that state in place.
 */
package org.ixvefen.DebetApp.DpControls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class DpSpinner implements IDpInputControl {
	
	static final int BUTTON_WIDTH = 16;
		Spinner spinner;
    
	public DpSpinner(Composite parent, int style) {
        // The border and left-aligned styles are fixed here, and the initial range 0..9 with
        // selection 0 gives a fresh control a defined value.
        spinner = new Spinner(parent, SWT.BORDER | SWT.LEFT);
        spinner.setMaximum(9);
        spinner.setMinimum(0);
        spinner.setSelection(0);                
    }
	
	public void addFocusListener(FocusListener listener) {
		spinner.addFocusListener(listener);
	}
	
	/**
	 * Package-level step helpers: each reads the current selection and writes it back one higher
	 * or lower, e.g. 4 becomes 5 on up().
	 */
	void up() {
		setSelection(getSelection()+1);		
	}

	void down() {
		setSelection(getSelection()-1);		
	}

	public void setFont(Font font) {
		spinner.setFont(font);
	}
	
	public void setSelection(int selection) {
		spinner.setSelection(selection);
	}

	public int getSelection() {
		return spinner.getSelection();		
	}
	
	@Override
	public Object getValue() {
		// Boxes the selection as an Integer, the one type setValue(Object) applies directly.
		return new Integer(getSelection());
	}
	
	@Override
	public String toString() {
		return String.valueOf(spinner.getSelection());
	}
	
	@Override
	public void setValue(Object newVal) {
		// An Integer is applied as its int value, round-tripped through its decimal text (7
		// becomes "7", then 7); any other object, null included since instanceof is false for
		// null, and any exception select 2 instead.
		try {			
			if ( newVal instanceof Integer ) {
				int intVal = Integer.parseInt(String.valueOf(newVal)); 
				setSelection(intVal);
			}
			else
				setSelection(2);
		}
		catch(Exception e) {
			setSelection(2);
		}
	}

	/**
	 * Primitive overload that skips the type check and the fallback to 2.
	 */
	public void setValue(int newVal) {
		setSelection(newVal);
	}

	@Override
	public void setMask(String sMask) {
	}

	@Override
	public String getMask() {
		// No mask is stored because setMask ignores its argument, so this returns the selection as
		// text, the same as toString.
		return String.valueOf(spinner.getSelection());
	}

	public void setMaximum(int maximum) {
		spinner.setMaximum(maximum);
	}
	
	/**
	 * setMax and getMax are short aliases for setMaximum and getMaximum.
	 */
	public void setMax(int maximum) {
		setMaximum(maximum);
	}

	public int getMaximum() {
		return spinner.getMaximum();
	}

	public int getMax() {
		return spinner.getMaximum();
	}


	public void setMinimum(int minimum) {
		spinner.setMinimum(minimum);
	}

	public void setMin(int minimum) {
		setMinimum(minimum);
	}

	public int getMinimum() {
		return spinner.getMinimum();
	}
	
	public int getMin() {
		return spinner.getMinimum();
	}
	
	/**
	 * The maximum is set before the minimum, so raising a range such as 0..9 to 20..30 lifts the
	 * ceiling first.
	 */
	public void setRange(int nMin, int nMax) {
		spinner.setMaximum(nMax);
		spinner.setMinimum(nMin);
	}
	
	public Point computeSize (int wHint, int hHint, boolean changed)
	{
		return null;
	}

		
	public void addSelectionListener(SelectionListener listener ) {
		// A null listener is rejected with SWT's null-argument error; a null or disposed spinner
		// leaves the listener unregistered without an error.
		if (listener == null) throw new SWTError(SWT.ERROR_NULL_ARGUMENT);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.addSelectionListener(listener);
		}		
	};

	public void setLayoutData(GridData gd) {
		spinner.setLayoutData(gd);
	}

	@Override
	public boolean setFocus() {
		return spinner.setFocus();
	}

	@Override
	public void setEnabled(boolean arg) {
		spinner.setEnabled(arg);
	}

	@Override
	public boolean isEnabled() {
		return spinner.isEnabled();
	}

	@Override
	public Object getData(String key) {		
		// The data accessors go through getCtrl, so keyed and unkeyed data are stored on the
		// Spinner widget itself.
		return getCtrl().getData(key);
	}

	@Override
	public Object getData() {
		return getCtrl().getData();
	}

	@Override
	public void setData(String key, Object data) {
		getCtrl().setData(key, data);
	}

	@Override
	public void setData(Object data) {
		getCtrl().setData(data);
	}

	@Override
	public Control getCtrl() {
		return spinner;
	}

	@Override
	public void setValidate(boolean doValidate) {
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public void setVisible(boolean en) {
	}    	
}
