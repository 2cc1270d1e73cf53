/*
 * Common contract of the input-control wrappers: value, mask, focus, enabled and visible state,
 * the underlying widget through getCtrl, and a validation switch.
 */
package org.ixvefen.DebetApp.web.controls;

public interface IDpInputControl {

	public void setValue(Object value);
	public Object getValue();
	
	public void setMask(String mask);
	public String getMask();
	
	public boolean setFocus();
	
	public boolean isEnabled();
	public void setEnabled(boolean enabled);
	
	public boolean isVisible();
	public void setVisible(boolean visible);
	
	public Object getCtrl();
	
	public void setValidate( boolean validate );
}
