/*
 * List model whose stored elements act as keys: getElementAt shows the text mapped to each key in
 * textMap, or the key itself when the map has no entry for it.
 */
package com.ixvefen.AlexL.gui;

import java.util.HashMap;

import javax.swing.DefaultListModel;

public class DpInputListModel extends DefaultListModel 
{
	static final long serialVersionUID = -1L;

	HashMap textMap = new HashMap();	

	public DpInputListModel()
	{
	}
	
	public void setHashMap(HashMap map)
	{
		this.textMap = map;
	}
	
	public Object getElementAt(int p_index) {
		Object oKey = super.getElementAt(p_index);
		Object oVal = textMap.get(oKey);
		
		if(oVal==null)
			return oKey;
		else
			return oVal;
	}

}
