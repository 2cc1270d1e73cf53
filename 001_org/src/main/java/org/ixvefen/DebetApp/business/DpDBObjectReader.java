/*
 * Loads table and field metadata from a DpDBObjectMapper into tableMap, then uses it to build a
 * SELECT over those tables and copy one result row into a DpObject. The constructor fills the map
 * first, and every query, read and lookup method relies on it. readObject joins parseFrom and
 * parseWhere into SQL, opens it through DebetApp, and passes the result to readFromTable, which
 * writes each mapped column into the object.
 */
package org.ixvefen.DebetApp.business;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.AlexL.JDBCManager.IDBMapper;
import org.ixvefen.DebetApp.DebetApp;

@SuppressWarnings("unused")
public class DpDBObjectReader
{
	DpDBObjectMapper mapper=null;
    
    /**
     * Keyed by upper-cased table name; each entry holds the join field and the mapped columns,
     * keyed by upper-cased column name.
     */
    private HashMap<String, TableInfo> tableMap;
    int currSUBD=0;

	public DpDBObjectReader(DpDBObjectMapper om)
	{
		mapper=om;
		fillTableMap();
		currSUBD=DebetApp.getDefault().getSUBD();
	}
	
	/**
	 * Returns false before creating the map when the mapper has no tables, and after creating it
	 * when there are no fields. A field is skipped when its table is unknown, its name or variable
	 * is blank, or the variable contains a dot or starts with "="; a repeated column in one table
	 * keeps the last entry.
	 */
	public boolean fillTableMap()
	{
		ArrayList<IDBMapper.Table> nlTables=mapper.getTables();
		if(nlTables.size()==0) return false;
		
        tableMap = new HashMap<String, TableInfo>();
        
        // ÈÌÅÍÀ ÒÀÁËÈÖ
        for(int nTbl=0; nTbl<nlTables.size(); nTbl++)
        {
        	IDBMapper.Table currTable=nlTables.get(nTbl);
        	TableInfo newTbl= new TableInfo();
        	newTbl.table=currTable.name;
        	newTbl.idFld=currTable.idfld;
            tableMap.put(currTable.name.toUpperCase(), newTbl);
        }
        
        ArrayList<IDBMapper.Field> nlFields=mapper.getFields();
        if(nlFields.size()==0) return false;
        
        for(int nFld=0; nFld<nlFields.size(); nFld++)
        {
        	IDBMapper.Field currFld=nlFields.get(nFld);
        	String tableName=currFld.table.trim().toUpperCase();
            TableInfo table = tableMap.get(tableName);
            if(table==null) continue;
            
            String sFldName=currFld.name.trim();
            if(sFldName.equals("")) continue;
            
            String sVarName=currFld.varName.trim();
            if(sVarName.equals("")) continue;
            
            if(sVarName.indexOf(".")>=0 || sVarName.startsWith("=")) continue;
        	
        	FieldInfo newField = new FieldInfo();
        	newField.field=sFldName;
        	newField.var=sVarName;
            
        	table.fields.put(sFldName.toUpperCase(), newField);
        }
        
		return true;
	}
	
	public boolean readObject(DpObject obj)
	{
	    String sSQL="SELECT * FROM ";
	    sSQL+=parseFrom(obj);
	    sSQL+=parseWhere(obj);

	    DpXTable tbl = DebetApp.getDefault().OpenTable("m", sSQL);

	    boolean bRet=readFromTable(obj, tbl);
	    
	    tbl.close();
	    
	    return bRet;
	}
	
	public boolean readFromTable(DpObject obj, DpXTable tbl)
	{
		// A null or empty result leaves the object unchanged.
		if(tbl==null || tbl.isEmpty()) return false;
		setAllVars(tbl, tableMap, obj);
		return true;
	}
	
    /**
     * Each column is read from the row by its upper-cased name alone, without the TBLn alias, and
     * stored under its variable name.
     */
    protected void setAllVars(DpXTable tbl, HashMap<String, TableInfo> tblMap, DpObject obj)
    {
        for (String sTbl : tblMap.keySet()) // Ïåðåáèðàåì âñå òàáëèöû
        {
            for (String sFld : tblMap.get(sTbl).fields.keySet()) // Ïåðåáèðàåì âñå ïîëÿ
            {
                String varName=tblMap.get(sTbl).fields.get(sFld).var;

                Object varValue=tbl.getValue(sFld);
                obj.setVar(varName, varValue);
            }
        }
    }
    
    public HashMap<String, TableInfo> getTablesMap()
    {
	   return tableMap;
    }
    
    /**
     * Aliases tables TBL0, TBL1 and so on in the map's iteration order and joins each to the
     * previous one on their idFld values. For tables A and B keyed by fwid, the result is "^A TBL0
     * INNER JOIN ^B TBL1 ON TBL0.fwid= TBL1.fwid" plus padding spaces.
     */
    protected String parseFrom(DpObject obj)
    {
        currSUBD=DebetApp.getDefault().getSUBD();
        int nTbl=0;
        String strFrom = "";
        
        TableInfo prevTbl=null;  // Ïðåäûäóùàÿ òàáëèöà - íåîáõîäèìà äëÿ àññîöèàöèè
         for(String sTbl: tableMap.keySet())
         {
             String currFrom="";
        	 String patt=sTbl;
             sTbl=getRealTableName(sTbl);
             if(prevTbl==null) // Íå íóæíà àññîöèàöèÿ
            	 currFrom="^"+sTbl+" TBL"+nTbl;
             else
            	 currFrom=" INNER JOIN ^"+sTbl+" TBL"+nTbl+" ON "+"TBL"+(nTbl-1)+"."+prevTbl.idFld+"="+" TBL"+nTbl+"."+tableMap.get(patt).idFld;
             strFrom=" "+strFrom+currFrom+" ";
             nTbl++;
             prevTbl=tableMap.get(patt);
         }
        return strFrom;
    }

    /**
     * Like the one-argument form, but each name passes through getRealTableName with oPar.
     */
    protected String parseFrom(DpObject obj, Object oPar)
    {
        currSUBD=DebetApp.getDefault().getSUBD();
        int nTbl=0;
        String strFrom = "";
        
        TableInfo prevTbl=null;  // Ïðåäûäóùàÿ òàáëèöà - íåîáõîäèìà äëÿ àññîöèàöèè
         for(String sTbl: tableMap.keySet())
         {
             String currFrom="";
        	 String patt=sTbl;
             sTbl=getRealTableName(sTbl, oPar);
             if(prevTbl==null) // Íå íóæíà àññîöèàöèÿ
            	 currFrom="^"+sTbl+" TBL"+nTbl;
             else
            	 currFrom=" INNER JOIN ^"+sTbl+" TBL"+nTbl+" ON "+"TBL"+(nTbl-1)+"."+prevTbl.idFld+"="+" TBL"+nTbl+"."+tableMap.get(patt).idFld;
             strFrom=" "+strFrom+currFrom+" ";
             nTbl++;
             prevTbl=tableMap.get(patt);
         }
        return strFrom;
    }

    public String getRealTableName(String tbl)
    {
    	return tbl;
    }

    /**
     * When oPar is a Date and the name ends in %LD in any case, the name is upper-cased and the
     * suffix is replaced by year and month. For getYear() 121 and getMonth() 2 the tag is 202103,
     * since month indexes below 9 get a leading zero.
     */
    public String getRealTableName(String tbl, Object oPar)
    {
        Date date=null;
        
        if(oPar instanceof Date) date=(Date)oPar;
        
        if(date!=null && tbl.toUpperCase().endsWith("%LD"))
        {
            String sTag=Integer.toString((date.getYear()+1900))+
            	        (date.getMonth()<9? "0": "")+Integer.toString((date.getMonth()+1));
            tbl=tbl.toUpperCase().substring(0, tbl.toUpperCase().indexOf("%LD"))+sTag;
        }
        return tbl;
    }

    protected String parseWhere(DpObject obj)
    {
        return " WHERE FWID = "+String.valueOf(obj.getObjectID());
    }
    
    /** Èíôîðìàöèÿ î òàáëèöàõ */
    public class TableInfo
    {
        public String table="";  // Íàèìåíîâàíèå òàáëèöû
        /**
         * fillTableMap overwrites this with the mapper's idfld, and parseFrom joins on it.
         */
        public String idFld="fwid";  // Èìÿ ïîëÿ, ïî êîòîðîìó îðãàíèçîâàíà àññîöèàöèÿ
        
        public HashMap<String, FieldInfo> fields=new HashMap<String, FieldInfo>(); // Ñïèñîê ïîëåé
    }
    
    /** Èíôîðìàöèÿ î ïîëå */
    public class FieldInfo
    {
        public String field="";  // Íàèìåíîâàíèå ïîëÿ
        public String var="fwid";  // Èìÿ ïåðåìåííîé
    }

    /**
     * Returns the first key that tableMap iteration yields, or an empty string when the map is
     * empty.
     */
    public String getTableName()
    {
        String sTable="";
        for(String sTbl: tableMap.keySet())
        {
        	sTable=sTbl;
        	break;
        }
        return sTable;
    }

	/**
	 * Ïîëó÷åíèå ðåôåðåíñíîãî ïîëÿ ê òàáëèöå
	 * (èç ñïðàâî÷íèêà)
	 */
	public String getRefField(String sTable)
	{
	    // The scan never stops early, so the last case-insensitive match supplies the trimmed
	    // reffld; the result is null when nothing matches.
	    String refField=null;
	    ArrayList<IDBMapper.Table> nlTables=mapper.getRowsTables();
	    for(int nTbl=0; nTbl<nlTables.size(); nTbl++)
	    {
	    	IDBMapper.Table currEl=nlTables.get(nTbl);
	    	String sName=currEl.name.trim();
	    	if(sName!=null && !sName.equals("") && sName.equalsIgnoreCase(sTable))
	    	{
		    	refField=currEl.reffld.trim();
	    	}
	    }
	    return refField;
	}	
}
