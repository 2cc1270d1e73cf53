/*
 * Wraps a ThinWire CheckBox as an input control whose value is a Boolean.
 */
package org.ixvefen.DebetApp.web.controls;

import thinwire.ui.CheckBox;

public class DpCheck extends DpBaseCtrl{
	
	CheckBox check = new CheckBox();
	
	public Object getCtrl(){
		return check;
	}
	/**
	 * Null unchecks the box, and a String checks it only when it equals "true" in any case. Any
	 * other value must be a Boolean, or the cast fails.
	 */
	public void setValue(Object bVal)
	{
		if( check == null ) return;
		if (bVal == null)
			check.setChecked(false);
		else if (bVal instanceof String) {
			check.setChecked( ((String) bVal).equalsIgnoreCase("true"));
		} else {
			check.setChecked((Boolean) bVal);
		}
	}

	public void setChecked( boolean bVal)
	{
		if( check == null ) return;
		check.setChecked( bVal );
	}
	public boolean isChecked()
	{
		if( check == null ) return false;
		return check.isChecked();
	}
	public void setChecked()
	{
		if( check == null ) return;
		check.setChecked( true );
	}
	
	public Object getValue()
	{
		if( check == null ) return false;
		return new Boolean( check.isChecked());
	}
}
