package com.ixvefen.AlexL.gui;

import java.util.HashMap;

import javax.swing.table.DefaultTableModel;

public class DpInputTableModel extends DefaultTableModel {

	static final long serialVersionUID = -1L;

	HashMap textMap = new HashMap();

	public DpInputTableModel()
	{
		
	}
	
    public boolean isCellEditable(int row,int col) {

	      if(col==1)
	    	  return true;
	      else
	    	  return false;
	}
	
	public void setHashMap(HashMap map)
	{
		this.textMap = map;
	}
	
	public Object getValueAt(int row, int col) {
		
		Object oVal = super.getValueAt(row, col);

		if(col==0)
		{			
			Object oRet = textMap.get(oVal);
			// A key with no entry in the map shows as the literal text ERROR, unlike the list
			// model, which falls back to the key itself.
			if(oRet==null)
			{
				return "ERROR";
			}
			else
			{
				return oRet;
			}
		}else
			return oVal;
			
	}
	
	
}
