/*
 * Contract for an input field backed by an SWT widget, whose value travels as an untyped Object
 * shaped by a string mask.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.IDpObjectData;
import org.eclipse.swt.widgets.Control;

public interface IDpInputControl extends IDpObjectData {
	public void setValue(Object value);
	public Object getValue();
	public void setMask(String mask);
	public String getMask();
	public boolean setFocus();
	public boolean isEnabled();
	public void setEnabled(boolean enabled);
	public boolean isVisible();
	public void setVisible(boolean visible);
	/**
	 * Exposes the underlying SWT widget so callers can reach features this contract does not wrap.
	 */
	public Control getCtrl();
	public void setValidate(boolean validate);
}
