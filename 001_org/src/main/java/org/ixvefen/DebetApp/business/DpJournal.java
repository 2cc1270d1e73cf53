/*
 * Wraps one journal directory: its struct.xml supplies the attributes, and getTableName chooses
 * the table from them, the ID and the isNalog flag.
 */
package org.ixvefen.DebetApp.business;

import org.ixvefen.DebetApp.DebetApp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DpJournal {

	String ID = "";
	String dirName = "";
	String tableName = "";
	String name = "";
	Document doc=null;
	Element implRoot = null;
	boolean isNalog = false;
	
	public DpJournal(boolean isNalog, String ID, String dirName)
	{
		this.ID = ID;
		this.dirName = dirName;
		this.isNalog = isNalog;
		this.doc = DebetApp.openXmlFile(dirName+"/struct.xml", false, "");
		// implRoot stays null when the file cannot be opened, and getAttr then returns an empty
		// string.
		if (this.doc!=null) implRoot = this.doc.getDocumentElement();
	}
	
	public String getName()
	{
		return getAttr("name");
	}
	
	public String getID()
	{
		return ID;
	}
	
	public boolean isNalog()
	{
		return isNalog;
	}
	
	/**
	 * An explicit table attribute wins. Otherwise, ID "P1" with isNalog gives ^PDOCREG, and ID "5"
	 * without isNalog gives UJ_5.
	 */
	public String getTableName()
	{
		String tableName = getAttr("table");
		if ((tableName!=null)&&(!tableName.isEmpty()))
			return tableName;
		if (isNalog==false)
			return "UJ_"+ID;
		if (ID.indexOf("P")!=-1) 
			return "^PDOCREG";
		else
			return "^MDOCREG";
	}
	
	public String getAttr(String attr)
	{
		if (implRoot==null) return "";
		return implRoot.getAttribute(attr);
	}
	
	public String gett()
	{
		return getAttr("name");
	}
	
}
