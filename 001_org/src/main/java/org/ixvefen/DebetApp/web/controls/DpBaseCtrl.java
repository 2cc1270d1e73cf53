/*
 * Abstract base for the input-control wrappers. Enabled, visible and focus calls go to whatever
 * getCtrl returns when it is a ThinWire Component, and mask and validation do nothing here.
 * Callers can also attach one untyped data object plus any number of keyed values.
 */
package org.ixvefen.DebetApp.web.controls;

import java.util.HashMap;

import thinwire.ui.Component;

abstract public class DpBaseCtrl implements IDpInputControl{

	Object data = null;
	@Override
	public String getMask() {
		return null;
	}

	/**
	 * With no Component to ask, the control reports itself as disabled. isVisible does the same
	 * for visibility.
	 */
	@Override
	public boolean isEnabled() {
		Object ctrl = getCtrl();
		if (ctrl!= null && ctrl instanceof Component){
			return ((Component)getCtrl()).isEnabled();
		}
		return false;
	}

	@Override
	public boolean isVisible() {
		Object ctrl = getCtrl();
		if (ctrl!= null && ctrl instanceof Component)
			return ((Component)getCtrl()).isVisible();
		return false;
	}

	@Override
	public void setEnabled(boolean en) {
		Object ctrl = getCtrl();
		if (ctrl!= null && ctrl instanceof Component)
			((Component)getCtrl()).setEnabled(en);
	}

	/**
	 * Returns true whether or not a Component received the focus.
	 */
	@Override
	public boolean setFocus() {
		Object ctrl = getCtrl();
		if (ctrl!= null && ctrl instanceof Component)
			((Component)getCtrl()).setFocus(true);
		return true;
	}

	@Override
	public void setValidate(boolean doValidate) {
	}

	@Override
	public void setVisible(boolean en) {
		Object ctrl = getCtrl();
		if (ctrl!= null && ctrl instanceof Component)
			((Component)getCtrl()).setVisible(en);
	}

	@Override
	public void setMask(String mask) {
	}

	public void showErr(String sText) {
	}
	
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * Keyed values are stored beside the single data object, not inside it. An absent key yields
	 * null.
	 */
	private HashMap<String, Object> dataMap = new HashMap<String, Object>(); 
	public Object getData(String key) {
		return dataMap.get(key);
	}

	public void setData(String key, Object value) {
		dataMap.put(key, value);
	}
	

}
