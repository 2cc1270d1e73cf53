/*
 * Builds SQL FROM and WHERE fragments for CL1 objects, and hands every other object to the parent
 * reader.
 */
package org.ixvefen.DebetApp.business;

import org.ixvefen.DebetApp.DebetApp;

public class DpClObjectReader extends DpDBObjectReader{
	String tblClName = "^CL";
	public DpClObjectReader(DpDBObjectMapper doc) {
		super(doc);
	}
	@Override
	protected String parseFrom(DpObject obj) {
		if (!obj.instanceOf("CL1")) return super.parseFrom(obj);
		currSUBD = DebetApp.getDefault().getSUBD();
		int nTbl = 0;
		String strFrom = "";
		// CL is inner-joined to its relation table, then each other mapped table is left-joined by
		// FWID_CL; for example, a key X taken first adds LEFT JOIN ^X TBL0 ON CL.FWID =
		// TBL0.FWID_CL.
		strFrom = "^CL cl INNER JOIN ^CLRELCLCL REL ON CL.FWID=REL.FWID_CL";
		for (String sTbl : getTablesMap().keySet()){
			sTbl = sTbl.toUpperCase();
			// Both tables are already in the base join, so they are skipped and use no alias
			// number.
			if (sTbl.equals("CL") || sTbl.equals("CLRELCLCL")) continue;
			String currFrom = " LEFT JOIN ^" + sTbl + " TBL" + nTbl + " ON CL.FWID =" + " TBL" + nTbl + ".FWID_CL";
			strFrom = " " + strFrom + currFrom + " ";
			nTbl++;
		}
		return strFrom;
	}
	@Override
	protected String parseWhere(DpObject obj) {
		if (!obj.instanceOf("CL1")) return super.parseWhere(obj); 
		int nCl = -1;
		if (obj instanceof DpCl) nCl = ((DpCl)obj).getNomCl();
		// -1 means no number, so the FCL filter is added only for a DpCl whose number is set.
		if (nCl != -1) return " WHERE cl.FWID = " + String.valueOf(obj.getObjectID()) + " AND FCL = " + nCl;
		else return " WHERE cl.FWID = " + String.valueOf(obj.getObjectID());
		
	}
	
}
