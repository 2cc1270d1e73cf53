/*
 * Wraps a drop-down grid box that has one text column, and keeps a value list and a caption list
 * in step with its rows. addItem fills all three; getValue and setValue translate between the
 * selected row and its value.
 */
package org.ixvefen.DebetApp.web.controls;

import java.util.Vector;

import thinwire.ui.DropDownGridBox;
import thinwire.ui.GridBox;

public class DpCombo extends DpBaseCtrl{
	
	DropDownGridBox combo;
	GridBox gridBox;

	/**
	 * Index i in vectVal and vectCapt matches grid row i, since addItem appends to all three
	 * together.
	 */
	Vector<Object> vectVal = new Vector<Object>();
	Vector<String> vectCapt = new Vector<String>();
	
	public DpCombo()
	{
		combo = new DropDownGridBox();
		gridBox = combo.getComponent();
		gridBox.getColumns().add(new GridBox.Column());
	}
	
	public Object getCtrl(){
		return combo;
	}

	
	public Object getValue() 
	{
		if( gridBox.getSelectedRow() == null ) return null;
		int nSel = gridBox.getSelectedRow().getIndex();
		if( nSel == -1 ) return null;
		return vectVal.elementAt( nSel );
	}

	@Override
	public void setValue(Object objVal) 
	{
		// Null matches the empty string; a Double with no exact match is retried as its integer
		// string, so 3.0 selects "3". Unmatched values leave the selection as it is.
		if (objVal == null)
			objVal = "";
		int nVal = vectVal.indexOf(objVal);
		if( nVal == - 1)
		{
			if (objVal instanceof Double){
				String strObj = String.valueOf(((Double) objVal).intValue());
				nVal = vectVal.indexOf(strObj);
			}
			if( nVal == -1 )
				return;
		}
		
		setSelectedIndex( nVal ); 
	}
    
    public void setSelectedIndex(int i) 
    {
    	if( combo == null ) return;
    	combo.setText(vectCapt.get(i).toString());
    	gridBox.getRows().get(i).setSelected(true);
    }
    
    public void addItem(Object value, String text) 
    {
    	gridBox.getRows().add( new GridBox.Row(new Object[]{text}));
    	vectVal.add( value );
    	vectCapt.add(text);
    }

   
}
