package com.ixvefen.AlexL.gui;

import java.util.HashMap;
import java.util.Vector;

import javax.swing.JComboBox;

public class DpVarsInputCombo extends JComboBox {
    
	static final long serialVersionUID = -1L;
	
	//ключ-значение (тип параметра - Наименование поля) - HashMap valueMap
	HashMap valueMap = new HashMap();	

	public void setTextMap(HashMap map)
	{
		this.valueMap = map;
	}
    
    /**
     * Each element of vect must itself be a Vector whose element 0 is a String, or the casts throw
     * ClassCastException; a null element 0 throws NullPointerException at the first equals.
     */
    public void fillCombo(Vector vect)
    {
    	// Clearing first makes repeated calls replace the entries rather than append to them.
    	this.removeAllItems();    	

    	for(int i=0;i<vect.size();i++)
    	{
    		// Keys are compared case-sensitively, so t and T, or s and S, expand to different
    		// field keys; keys not listed add nothing.
    		String sKey = (String) ((Vector) vect.elementAt(i)).elementAt(0);
    		
    		if(sKey.equals("rsplit"))
    			AddItemEx("rsplit"); 

    		if(sKey.equals("fast"))
    			AddItemEx("fast"); 
    		
    		if(sKey.equals("CenaPost"))
    			AddItemEx("CenaPost"); 
    		
    		if(sKey.equals("com"))
    			AddItemEx("com");
    		
    		// Duplicates are not suppressed: rows with both tdnop and td add fdoc's text twice,
    		// and s plus su does the same for fsc.
    		if(sKey.equals("tdnop"))
    		{    			
    			AddItemEx("fdoc");
    			AddItemEx("fnop");    			
    		}
    		
    		if(sKey.equals("td"))
    			AddItemEx("fdoc");
    		
    		if(sKey.equals("dat"))
    			AddItemEx("fdat");
    		
    		if(sKey.equals("d"))
    			AddItemEx("fdoc_num");
    		
    		if(sKey.equals("q"))
    			AddItemEx("fsum");
    		
    		if(sKey.equals("k"))
    		{
    			AddItemEx("fdb_sc");
    			AddItemEx("fdb_su");
    			AddItemEx("fdb_st");    			
    			AddItemEx("fdb_cl1");
    			AddItemEx("fcr_sc");
    			AddItemEx("fcr_su");
    			AddItemEx("fcr_st");
    			AddItemEx("fcr_cl1");
    		}
            
    		if(sKey.equals("r"))
    		{
    			AddItemEx("dat1");
    			AddItemEx("dat2");
    		}
    		
    		if(sKey.equals("n"))
    			AddItemEx("fnmk");
    		
    		if(sKey.equals("c"))
    			AddItemEx("fcena");
    		
    		if(sKey.equals("c_spr"))
    			AddItemEx("fvcena");

    		if(sKey.equals("p"))
    			AddItemEx("fpodr");
    		
    		if(sKey.equals("m"))
    			AddItemEx("fmol");
    		
    		if(sKey.equals("s"))
    			AddItemEx("fsc");    		
    		
    		if(sKey.equals("su"))
    		{
    			AddItemEx("fsc");
    			AddItemEx("fsu");
    		}    		
    		
    		if(sKey.equals("o"))
    			AddItemEx("forg");
    		
    		if(sKey.equals("v"))
    		{
    			AddItemEx("fval");
    			AddItemEx("codv");
    		}
    		
    		if(sKey.equals("t"))
    			AddItemEx("fpost");
    		
    		if(sKey.equals("T"))
    			AddItemEx("fpok");
    		    		
    		if(sKey.equals("P"))
    			AddItemEx("fpodrto");
    		    		
    		if(sKey.equals("M"))
    			AddItemEx("fmolto");
    		    		
    		if(sKey.equals("S"))
    			AddItemEx("fscto");
    		    		
    		if(sKey.equals("SU"))
    		{
    			AddItemEx("fscto");
    			AddItemEx("fsuto");
    		}
    		
    		if(sKey.equals("RS"))
    		{
    			AddItemEx("frs");
    			AddItemEx("fmfo");
    			AddItemEx("frs_nom");
    		}
    		
    	}

    }
    
    /**
     * Field keys missing from the map are skipped without error, so the combo holds only mapped
     * texts, in the order the keys were expanded.
     */
    public void AddItemEx(String sKey)
    {
    	Object value = valueMap.get(sKey);
    	if(value!=null)
    		addItem(value);
    }
    
    
  
}
