/*
 * Reads one object from the database with a SELECT. The FROM part comes from the base class, and
 * the WHERE part matches TBL0.FWID to the object's ID. Table names ending in %LD are resolved to a
 * month-tagged table from the given date.
 */
package org.ixvefen.DebetApp.business;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;

public class DpPrikObjectReader extends DpDBObjectReader {

	Date prikDate = null;
	
	public DpPrikObjectReader(DpDBObjectMapper doc) {
		super(doc);
	}

	public boolean readObject(DpObject obj, Date prikDat){
		// Kept in a field so the overridden getRealTableName can use it; a null date leaves %LD
		// names unchanged.
		prikDate = prikDat;
		String sSQL = "SELECT * FROM ";
		sSQL += parseFrom(obj, prikDat);
		sSQL += parseWhere(obj);
		DpXTable tbl = DebetApp.getDefault().OpenTable("m", sSQL);
		boolean bRet = readFromTable(obj, tbl);
		tbl.close();
		return bRet;
	}
	
	/**
	 * Разрешаем имя таблицы с проводками
	 * @param tbl Имя таблицы с %LD на конце
	 * @return Имя таблицы, где %LD заменен на тэг месяца yyyyMM
	 */
	@Override
	public String getRealTableName(String tbl){
		if(prikDate != null && tbl.toUpperCase().endsWith("%LD")){
			SimpleDateFormat sdf = new SimpleDateFormat();
	        sdf.applyPattern("yyyyMM");  
	        String sTag = sdf.format(prikDate);
	        // The result is upper-cased. For example, "prov%ld" becomes "PROV" followed by the six
	        // digits YYYYMM of the date.
	        tbl = tbl.toUpperCase().substring(0, tbl.toUpperCase().indexOf("%LD")) + sTag;
		}
		return tbl;
	}
	
	@Override
	protected String parseWhere(DpObject obj) {
		return " WHERE TBL0.FWID = " + String.valueOf(obj.getObjectID());
	}
}
