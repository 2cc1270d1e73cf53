/*
 * Builds SQL text from the owning DpObject's default mapper so that objects can be selected by
 * mapped variables. It also compares the local archive history of the selected objects with
 * archive data from the remote side to decide how each object should be synchronized. The
 * constructor fills the table and variable maps once. Callers then set filter conditions with
 * clearVariables and addVariableValue, and getFROMString and getWHEREString turn the maps into
 * query clauses. getInersected reads local archive rows and remote ones sent with the same filter
 * values and signs, then intersectInfos pairs them by object id and scores each pair with
 * compareArchInfos.
 */
package org.ixvefen.DebetApp.business.synchronization;

import com.sun.org.apache.xpath.internal.XPathAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.AlexL.JDBCManager.IDBMapper;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.business.DpCl;
import org.ixvefen.DebetApp.business.DpDBObjectMapper;
import org.ixvefen.DebetApp.business.DpDBObjectReader;
import org.ixvefen.DebetApp.business.DpObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpObjectSelector {

	private DpDBObjectMapper mapper;
	
	/**
	 * Table descriptors keyed by the mapper's table name; the alias stored in each one is what
	 * every generated clause refers to.
	 */
	private HashMap<String,TableInfo> mapTables;
	/**
	 * Mapped variables keyed by variable name. Each one points to its column and owning table, and
	 * only names present here are accepted as filter conditions.
	 */
	private HashMap<String,VariableInfo> mapVars;
	/**
	 * Current filter conditions keyed by variable name. They feed getWHEREString, the remote calls
	 * and the archive queries until clearVariables empties the map.
	 */
	private HashMap<String,VariableValue> mapValues;
	/**
	 * First table returned by the mapper; its ID column is the object identifier used in every ID
	 * and archive join, so the methods using it need the mapper to report at least one table.
	 */
	private TableInfo primaryTable=null;
	
	private DpObject object=null;
	private DpDBObjectReader objectDbReader=null;
	
	public DpObjectSelector(DpObject obj)
	{
		this.object=obj;
		this.objectDbReader=obj.getDBReader();
		
		mapper = object.getDefaultMapper();

		mapTables=new HashMap<String, TableInfo>();
		mapVars=new HashMap<String, VariableInfo>();
		mapValues=new HashMap<String,VariableValue>();
		
		// Must run after mapper is assigned, since it reads tables and fields only from that
		// mapper.
		fillMaps();
	}
	
	/**
	 * Builds one TableInfo per mapper table and one VariableInfo per usable field. The mapper's
	 * full field list is rescanned for each table, keeping only fields whose table name matches
	 * without regard to case.
	 */
	private void fillMaps()
	{
		ArrayList<IDBMapper.Table> nlTables=mapper.getTables();
		if(nlTables==null){
			return;
		}
		for (int nTbl = 0; nTbl < nlTables.size(); ++nTbl) 
		{
			IDBMapper.Table currEl = nlTables.get(nTbl);
				
			TableInfo newTbl = new TableInfo();
			newTbl.sTable = currEl.name;
			newTbl.sIDFld =  currEl.idfld;
			// Aliases follow table order, so the third table becomes TBL2; this keeps aliases
			// distinct even if two tables share a name.
			newTbl.sAlias = "TBL"+nTbl;

			mapTables.put(currEl.name, newTbl);
			// Index 0 is the primary table, so mapper table order decides which ID column
			// identifies objects.
			if(nTbl==0){
				primaryTable=newTbl;
			}
			
			ArrayList<IDBMapper.Field> nlFields =mapper.getFields();
			if (nlFields != null) 
			{
				for (int nFld = 0; nFld < nlFields.size(); ++nFld)
				{
					IDBMapper.Field currFld = nlFields.get(nFld);
					if(newTbl.sTable.equalsIgnoreCase(currFld.table)==false){
						continue;
					}
					String sFldName=currFld.name;
					if("".equals(sFldName)) continue;
					String sVarName=currFld.varName;
					// Fields with no variable name, a dotted name, or a name starting with "=" get
					// no column in the selection and cannot be filtered on.
					if("".equals(sVarName)||sVarName.indexOf(".")>=0||sVarName.startsWith("=")){
						continue;
					}
					newTbl.Fields.add(sFldName);
					
					VariableInfo newVar=new VariableInfo();
					newVar.sName=sVarName;
					newVar.sField=sFldName;
					newVar.Table=newTbl;
					
					// A variable name repeated across fields keeps only the last field put, so the
					// later column wins.
					mapVars.put(newVar.sName, newVar);
				}
			}
		}
	}
	
	/**
	 * Joins "alias.field as var" items with commas, for example "TBL0.FNAME as NAME,TBL1.FSUM as
	 * SUM"; the order follows HashMap iteration, and an empty variable map gives "".
	 */
	public String getFIELDSString()
	{
		String fldString="";
		Iterator<VariableInfo> it= mapVars.values().iterator();
		while(it.hasNext())
		{
			VariableInfo varInf=it.next();
			String varStr=varInf.Table.sAlias+"."+varInf.sField +" as "+ varInf.sName;
			if(!fldString.equals(""))
			{
				fldString+=",";
			}
			fldString+=varStr;
		}
		
		return fldString;
	}
	
	/**
	 * Qualified ID column of the primary table, for example "TBL0.FWID"; this needs primaryTable
	 * to have been set.
	 */
	public String getIDField(){
		return primaryTable.sAlias+"."+primaryTable.sIDFld;
	}
	
	public String getFROMString()
	{
		
		// Class objects flagged CL1 are read through the CL table joined to CLRELCLCL, so both
		// names must be keys in mapTables for this branch.
		if(this.object instanceof DpCl&&this.object.instanceOf("CL1")){
			
			String strFrom="";
			
			// Relation rows are matched on CL.FWID = CLRELCLCL.FWID_CL; for class ID CL2 the extra
			// "and fcl=0" condition is placed inside the same ON clause.
			strFrom="(^CL "+mapTables.get("CL").sAlias +
					" INNER JOIN ^CLRELCLCL "+mapTables.get("CLRELCLCL").sAlias +
					" ON "+mapTables.get("CL").sAlias+".FWID= "+mapTables.get("CLRELCLCL").sAlias+".FWID_CL"+ 
					(this.object.getClassID().equals("CL2")?" and fcl=0 ":" ")+ ")";

			TableInfo prevTbl = mapTables.get("CL");
			Iterator<String> it=mapTables.keySet().iterator();
			while(it.hasNext()){
				String sTbl=it.next();

				// The key is upper-cased before both the comparison and the lookups below, so "cl"
				// is skipped like "CL".
				sTbl = sTbl.toUpperCase();
				
				if(sTbl.equals("CL")||sTbl.equals("CLRELCLCL"))
				{
					continue;
				}
				
				String currFrom="";

				// Each further table joins on the previous table's ID column equal to its own ID
				// column, so the tables form a chain and are not all tied to CL.
				currFrom=
					" INNER JOIN ^"+sTbl + " " + 
					mapTables.get(sTbl).sAlias + 
					" ON " +  
					prevTbl.sAlias + "." + prevTbl.sIDFld + 
					"=" + " " + 
					mapTables.get(sTbl).sAlias + "." + 
					mapTables.get(sTbl).sIDFld;
				// Every step wraps the whole expression in parentheses so the nested INNER JOINs
				// stay correctly grouped.
				strFrom=
					"( "+strFrom+currFrom+" )";
				
				prevTbl = mapTables.get(sTbl);
			}
			
			return strFrom;

		} else {
				String strFrom="";
				
				TableInfo prevTbl = null;
				// The chain order is the HashMap key order, not the mapper order. For tables A
				// (TBL0, ID FA) then B (TBL1, ID FB) the result is "( ( ^A TBL0 ) INNER JOIN ^B
				// TBL1 ON TBL0.FA= TBL1.FB )".
				Iterator<String> it=mapTables.keySet().iterator();
				while(it.hasNext()){
					String sTbl=it.next();
					
					String currFrom="";
					if(prevTbl!=null)
					{
						currFrom=
								" INNER JOIN ^"+sTbl + " " + 
								mapTables.get(sTbl).sAlias + 
								" ON " +  
								prevTbl.sAlias + "." + prevTbl.sIDFld + 
								"=" + " " + 
								mapTables.get(sTbl).sAlias + "." + 
								mapTables.get(sTbl).sIDFld;
					}
					else
					{
						// The first table visited has nothing to join to, so it appears only with
						// its alias.
						currFrom="^"+sTbl + " " + mapTables.get(sTbl).sAlias;
					}
					strFrom=
						"( "+strFrom+currFrom+" )";
					
					prevTbl = mapTables.get(sTbl);
				}
				
				return strFrom;
		}
	}
	
	public void clearVariables()
	{
		this.mapValues.clear();
	}
	
	/**
	 * Names not in mapVars are silently ignored. A second value for the same name replaces the
	 * first, and sSign is pasted verbatim between the column and the value, as in "=" or ">=".
	 */
	public void addVariableValue(String sVarName,Object value,String sSign)
	{
		if(mapVars.containsKey(sVarName)==false)
		{
			return;
		}
		
		VariableValue varVal=new VariableValue();
		varVal.variable=mapVars.get(sVarName);
		varVal.value=value;
		varVal.sSign=sSign;
		
		mapValues.put(sVarName, varVal);
	}
	
	public String getWHEREString()
	{
		// Starting with the always-true "1=1" lets each condition be prefixed with " AND ", and an
		// empty mapValues still yields a valid WHERE clause.
		String sWhere="1=1";
		
		Iterator<VariableValue> it=mapValues.values().iterator();
		while(it.hasNext()){
			VariableValue oVar=it.next();
			
			// For NAME mapped to TBL0.FNAME with sign "=", this appends " AND TBL0.FNAME="
			// followed by the value as rendered by the DB manager's sqlTo.
			sWhere+= 
			" AND "+
			oVar.variable.Table.sAlias + "." + oVar.variable.sField + 
			oVar.sSign + 
			DebetApp.getDefault().getDBManager().sqlTo(oVar.value);
		}
		
		return sWhere;
	}
	
	public String getQueryString()
	{
		return "SELECT * FROM " + getFROMString() + " WHERE " + getWHEREString();	
	}
	
	/**
	 * Returns the primary ID of every object matching the current conditions, converting each
	 * non-null first column to a long; the table is closed before the array is returned.
	 */
	public Long[] getObjectIDs()
	{
		String qryString=
				"SELECT "+ primaryTable.sAlias + "." + primaryTable.sIDFld +
				" FROM " + this.getFROMString() + " WHERE " + this.getWHEREString();
		DpXTable tbl=DebetApp.getDefault().OpenTable("s", qryString);
		ArrayList<Long> lstID=new ArrayList<Long>();
		tbl.MoveFirst();
		while(tbl.isEOF()==false){
			Object oID=tbl.getValue(1);
			if(oID!=null)
			{
				lstID.add(((Number)oID).longValue());
			}
			tbl.MoveNext();
		}
		tbl.close();
		return lstID.toArray(new Long[0]);
	}
	
	/**
	 * DISTINCT is needed because the join to ARCHIVE yields one row per archive entry, and an
	 * object changed twice in the range would otherwise appear twice. Both date bounds are
	 * inclusive.
	 */
	public Long[] getObjectIDs(Date bDate, Date eDate)
	{
		String qryString=
				"SELECT DISTINCT "+ primaryTable.sAlias + "." + primaryTable.sIDFld +
				" FROM " + this.getFROMString() + 
				" INNER JOIN ^ARCHIVE ARCH" + 
				" ON " +primaryTable.sAlias + "." + primaryTable.sIDFld+ "=ARCH.FID_DOC" + 
				" WHERE " + this.getWHEREString() +
				" AND ARCH.FMDATE>=" + DebetApp.getDefault().getDBManager().sqlTo(bDate,true)+
				" AND ARCH.FMDATE<=" + DebetApp.getDefault().getDBManager().sqlTo(eDate,true);
		DpXTable tbl=DebetApp.getDefault().OpenTable("s", qryString);
		ArrayList<Long> lstID=new ArrayList<Long>();
		tbl.MoveFirst();
		while(tbl.isEOF()==false){
			Object oID=tbl.getValue(1);
			if(oID!=null)
			{
				lstID.add(((Number)oID).longValue());
			}
			tbl.MoveNext();
		}
		tbl.close();
		return lstID.toArray(new Long[0]);
	}
	
	public DpObjectArchiveInfo   getObjectArchiveInfo(int ID){
				// Ordering by FWID descending puts the newest archive row first, and the loop
				// below reads only that row.
				String qryString= 
				"SELECT ARCH.FID_DOC,ARCH.FDOC,ARCH.FMDATE,ARCH.FNOP,ARCH.FMUSER,ARCH.FMACTION,SYNC.FOBJID,ARCH.FWID, ARCH.FVER, SYNC.FVER FROM ^Archive ARCH "+
				" LEFT JOIN ^OBJSYNC SYNC ON ARCH.FID_DOC=SYNC.FOBJID"+
				" WHERE ARCH.FID_DOC = "+ID+
				" ORDER BY ARCH.FWID DESC";
			DpXTable tbl=DebetApp.getDefault().OpenTable("s", qryString);
			
			// No archive row at all returns null, while rows that all have a null FID_DOC return
			// an info object with defaults only.
			if( tbl.isEmpty()){
				tbl.close();
				return null;
			}
			
			DpObjectArchiveInfo info=new DpObjectArchiveInfo();
			
			tbl.MoveFirst();
			while(tbl.isEOF()==false){
				Object tmp=null;
				
				
				tmp=tbl.getValue(1);
				if(tmp==null)
				{
					tbl.MoveNext();
					continue;
				}
				
				info.nObjID=((Number)tmp).longValue();
				
				tmp=tbl.getValue(2);
				if(tmp!=null)
				{
					info.sClassID=tmp.toString();
				}
				
				tmp=tbl.getValue(3);
				if(tmp!=null&&tmp instanceof Date)
				{
					info.dArchDate=(Date) tmp;
				}
				
				tmp=tbl.getValue(4);
				if(tmp!=null&&tmp instanceof Number)
				{
					info.nFolder=((Number) tmp).intValue();
				}
				
				tmp=tbl.getValue(5);
				if(tmp!=null)
				{
					info.sUser=tmp.toString();
				}
				
				tmp=tbl.getValue(6);
				if(tmp!=null)
				{
					info.sArchiveAction=tmp.toString();
				}
				
				// The object counts as being in the sync list only when the joined SYNC.FOBJID is
				// a non-zero number.
				tmp=tbl.getValue(7);
				info.bInSynchroList=(tmp!=null&&tmp instanceof Number &&((Number)tmp).intValue()!=0);
				
				tmp=tbl.getValue(8);
				if(tmp!=null&& tmp instanceof Number)
				{
					info.nArchID=((Number)tmp).longValue();
				}
				
				tmp=tbl.getValue(9);
				if(tmp!=null&& tmp instanceof Number)
				{
					info.version=((Number)tmp).intValue();
				}
				
				tmp=tbl.getValue(10);
				if(tmp!=null&& tmp instanceof Number)
				{
					info.sync_version=((Number)tmp).intValue();
				}
				
				// Only the first row with a non-null ID is used, which is the latest archive
				// entry.
				break;
				
				
			}
			tbl.close();
			
			return info;
	}
	
	public DpObjectArchiveInfo getRemoteObjectArchiveInfo(int ID)
	{
		// Class objects are identified to the remote side as "CLS." plus the class ID, and other
		// objects by their class ID alone.
		return DebetApp.getDefault().getMessager().MSG_getObjectArchiveInfo((this.object instanceof DpCl? "CLS." : "") +this.object.getClassID(), ID);
	}
	
	
	public DpObjectArchiveInfo[] getArchiveInfo(Date bDate, Date eDate)
	{
		// When a HCL condition is set, its value also filters ARCH.FNOP; class ID CL2 replaces
		// this with FNOP=0 whatever HCL holds.
		String sNopWhere= this.mapValues.containsKey("HCL")?" AND ARCH.FNOP="+ DebetApp.getDefault().getDBManager().sqlTo(this.mapValues.get("HCL").value):"";
		
		if(this.object.getClassID().equalsIgnoreCase("CL2"))
		{
			sNopWhere=" AND ARCH.FNOP=0";
		}
		
		// The first query keeps objects that match the current selection and have an archive entry
		// in the date range, and the MAX(FWID) subquery keeps only each object's newest archive
		// row.
		String qryString= 
				"SELECT ARCH.FID_DOC,ARCH.FDOC,ARCH.FMDATE,ARCH.FNOP,ARCH.FMUSER,ARCH.FMACTION,SYNC.FOBJID,ARCH.FWID, ARCH.FVER, SYNC.FVER " + 
				"FROM " + 
				"(" +
				this.getFROMString() +  
				" INNER JOIN ^Archive ARCH " + 
				" ON " +
				primaryTable.sAlias + "." + primaryTable.sIDFld + "=" + "ARCH.FID_DOC)" + 
				" LEFT JOIN ^OBJSYNC SYNC" + 
				" ON ARCH.FID_DOC=SYNC.FOBJID"+
				" WHERE "+getWHEREString()
				+sNopWhere
				+(this.object instanceof DpCl ? " AND ARCH.FDOC="+ DebetApp.getDefault().getDBManager().sqlTo("CLS."+((DpCl)this.object).getClassID()):"")
				+" AND ARCH.FMDATE>=" + DebetApp.getDefault().getDBManager().sqlTo(bDate,true)+
				" AND ARCH.FMDATE<=" + DebetApp.getDefault().getDBManager().sqlTo(eDate,true)+
				" AND ARCH.FWID="+
				"(SELECT MAX(FWID) "+
				"FROM ^Archive ARCH2"+
				" WHERE ARCH2.FID_DOC=ARCH.FID_DOC)";
		DpXTable tbl=DebetApp.getDefault().OpenTable("s", qryString);
		
		ArrayList<DpObjectArchiveInfo> retList=new ArrayList<DpObjectArchiveInfo>();
		tbl.MoveFirst();
		while(tbl.isEOF()==false){
			DpObjectArchiveInfo info=new DpObjectArchiveInfo();
			
			Object tmp=null;
			
			tmp=tbl.getValue(1);
			if(tmp==null)
			{
				tbl.MoveNext();
				continue;
			}
			
			info.nObjID=((Number)tmp).longValue();
			
			tmp=tbl.getValue(2);
			if(tmp!=null)
			{
				info.sClassID=tmp.toString();
			}
			
			tmp=tbl.getValue(3);
			if(tmp!=null&&tmp instanceof Date)
			{
				info.dArchDate=(Date) tmp;
			}
			
			tmp=tbl.getValue(4);
			if(tmp!=null&&tmp instanceof Number)
			{
				info.nFolder=((Number) tmp).intValue();
			}
			
			tmp=tbl.getValue(5);
			if(tmp!=null)
			{
				info.sUser=tmp.toString();
			}
			
			tmp=tbl.getValue(6);
			if(tmp!=null)
			{
				info.sArchiveAction=tmp.toString();
			}
			
			tmp=tbl.getValue(7);
			// Here any non-null SYNC.FOBJID marks the object as in the sync list, with no check on
			// its value.
			info.bInSynchroList=(tmp!=null);
			
			tmp=tbl.getValue(10);
			if(tmp!=null&& tmp instanceof Number)
			{
				info.sync_version=((Number)tmp).intValue();
			}
			
			tmp=tbl.getValue(8);
			if(tmp!=null&& tmp instanceof Number)
			{
				info.nArchID=((Number)tmp).longValue();
			}
			
			tmp=tbl.getValue(9);
			if(tmp!=null&& tmp instanceof Number)
			{
				info.version=((Number)tmp).intValue();
			}
			
			retList.add(info);
			
			tbl.MoveNext();
		}
		tbl.close();
		
		// The second query adds objects whose newest archive row in the range is a deletion ('D').
		// It reads ARCHIVE alone, filtered by the HOP, HCL and HDOC values where set, since these
		// rows are not joined to the mapped tables.
		qryString= 
				" SELECT ARCH.FID_DOC,ARCH.FDOC,"+
				" ARCH.FMDATE,ARCH.FNOP,ARCH.FMUSER,"+
				" ARCH.FMACTION,ARCH.FWID FROM ^ARCHIVE ARCH WHERE 1=1"+
				( this.mapValues.containsKey("HOP")?" AND ARCH.FNOP="+ DebetApp.getDefault().getDBManager().sqlTo(this.mapValues.get("HOP").value):"")+
				( this.mapValues.containsKey("HCL")?" AND ARCH.FNOP="+ DebetApp.getDefault().getDBManager().sqlTo(this.mapValues.get("HCL").value):"")+
				( this.mapValues.containsKey("HDOC")?" AND ARCH.FDOC="+ DebetApp.getDefault().getDBManager().sqlTo(this.mapValues.get("HDOC").value):"")+
				(this.object instanceof DpCl ? " AND ARCH.FDOC="+ DebetApp.getDefault().getDBManager().sqlTo("CLS."+((DpCl)this.object).getClassID()):"")+
				" AND ARCH.FMDATE>=" + DebetApp.getDefault().getDBManager().sqlTo(bDate,true)+
				" AND ARCH.FMDATE<=" + DebetApp.getDefault().getDBManager().sqlTo(eDate,true)+
				" AND ARCH.FWID="+
				"(SELECT MAX(FWID) "+
				"FROM ^Archive ARCH2"+
				" WHERE ARCH2.FID_DOC=ARCH.FID_DOC)"+
				" AND ARCH.FMACTION='D'";
		tbl=DebetApp.getDefault().OpenTable("s", qryString);
		
		tbl.MoveFirst();
		while(tbl.isEOF()==false){
			DpObjectArchiveInfo info=new DpObjectArchiveInfo();
			
			Object tmp=null;
			
			tmp=tbl.getValue(1);
			if(tmp==null)
			{
				tbl.MoveNext();
				continue;
			}
			
			info.nObjID=((Number)tmp).longValue();
			
			tmp=tbl.getValue(2);
			if(tmp!=null)
			{
				info.sClassID=tmp.toString();
			}
			
			tmp=tbl.getValue(3);
			if(tmp!=null&&tmp instanceof Date)
			{
				info.dArchDate=(Date) tmp;
			}
			
			tmp=tbl.getValue(4);
			if(tmp!=null&&tmp instanceof Number)
			{
				info.nFolder=((Number) tmp).intValue();
			}
			
			tmp=tbl.getValue(5);
			if(tmp!=null)
			{
				info.sUser=tmp.toString();
			}
			
			tmp=tbl.getValue(6);
			if(tmp!=null)
			{
				info.sArchiveAction=tmp.toString();
			}
			
			// Column 7 of this query is FWID, and no SYNC or version data is selected, so
			// bInSynchroList, version and sync_version keep their defaults.
			tmp=tbl.getValue(7);
			if(tmp!=null&& tmp instanceof Number)
			{
				info.nArchID=((Number)tmp).longValue();
			}
			
			retList.add(info);
			
			tbl.MoveNext();
		}
		tbl.close();
		
		return retList.toArray(new DpObjectArchiveInfo[0]);
	}
	
	/**
	 * Local and remote archive infos are gathered for the same date range and filter, then paired.
	 */
	public DpObjectSynchroInfo[] getInersected(Date bDate,Date eDate)
	{
		DpObjectArchiveInfo[] localInfos=this.getArchiveInfo(bDate, eDate);
		DpObjectArchiveInfo[] remoteInfos=null;
		
		HashMap<String,Object> selectValues=new HashMap<String,Object>();
		HashMap<String,String> selectSigns=new HashMap<String,String>();
		
		// Each filter is flattened into a value map and a sign map with the same keys, so the
		// remote side can rebuild the same conditions.
		for(String sParam:this.mapValues.keySet())
		{
			selectValues.put(sParam, this.mapValues.get(sParam).value);
			selectSigns.put(sParam, this.mapValues.get(sParam).sSign);
		}
		
		remoteInfos=DebetApp.getDefault().getMessager().MSG_getObjectArchiveInfos((this.object instanceof DpCl?"CLS." : "")+this.object.getClassID(), bDate, eDate, selectValues, selectSigns);
				
		// A null remote reply is treated as an empty list, so every local object is still
		// reported.
		if(remoteInfos==null)
		{
			remoteInfos=new DpObjectArchiveInfo[]{};
		}
		
		return intersectInfos(localInfos, remoteInfos);
	}
	
	/**
	 * localInfos must not be null; remoteInfos may be. Each local info produces one result whether
	 * or not a remote match exists.
	 */
	public DpObjectSynchroInfo[] intersectInfos(DpObjectArchiveInfo[] localInfos,DpObjectArchiveInfo[] remoteInfos)
	{
		ArrayList<DpObjectSynchroInfo> retList=new ArrayList<DpObjectSynchroInfo>();
		ArrayList<DpObjectArchiveInfo> lstLocal=new ArrayList<DpObjectArchiveInfo>(Arrays.asList(localInfos));
		ArrayList<DpObjectArchiveInfo> lstRemote=remoteInfos==null?new ArrayList<DpObjectArchiveInfo>():new ArrayList<DpObjectArchiveInfo>(Arrays.asList(remoteInfos));
		
		while(lstLocal.size()>0)
		{
			DpObjectArchiveInfo localInfo=lstLocal.get(0);
			lstLocal.remove(localInfo);
			
			// A matched remote info is removed so it cannot pair with a second local entry or be
			// reported again as remote-only.
			DpObjectArchiveInfo remoteInfo=findInfoByID(localInfo.nObjID,lstRemote);
			if(remoteInfo!=null)
			{
				lstRemote.remove(remoteInfo);
			}
			
			DpObjectSynchroInfo info=new DpObjectSynchroInfo();
			info.nObjID=localInfo.nObjID;
			info.sClassID=localInfo.sClassID;
			info.localArchiveInfo=localInfo;
			info.remoteArchiveInfo=remoteInfo;
			info.compareStatus=compareArchInfos(localInfo, remoteInfo);
			retList.add(info);
		}
		
		// Remote infos left unpaired exist only on the remote side and get status 2, except
		// deletions, which need no action and are dropped.
		while(lstRemote.size()>0)
		{
			DpObjectArchiveInfo remoteInfo=lstRemote.get(0);
			lstRemote.remove(remoteInfo);
			
			if("D".equalsIgnoreCase(remoteInfo.sArchiveAction)==false)
			{
				DpObjectSynchroInfo info=new DpObjectSynchroInfo();
				info.nObjID=remoteInfo.nObjID;
				info.sClassID=remoteInfo.sClassID;
				info.localArchiveInfo=null;
				info.remoteArchiveInfo=remoteInfo;
				info.compareStatus=2;
				retList.add(info);
			}
		}
		
		return retList.toArray(new DpObjectSynchroInfo[0]);
	}
	
	// Result: 1/2 - exists only locally/remotely, 3/4 - newer locally/remotely,
	// 5/6 - deleted locally/remotely, 7 - conflict, 8 - unknown, 9 - in sync
	private int compareArchInfos(DpObjectArchiveInfo localInfo,DpObjectArchiveInfo remoteInfo)
	{
		// Both sides lacking an archive date means nothing can be compared, so the result is 8.
		if((localInfo==null||localInfo.dArchDate==null)&&(remoteInfo==null||remoteInfo.dArchDate==null)){
			return 8;
		}
		// Reaching here means the local side has a date, so localInfo is not null; a local
		// deletion with no remote record counts as in sync.
		if(remoteInfo==null||remoteInfo.dArchDate==null){
			if("D".equals(localInfo.sArchiveAction)==false){
				return 1;
			}else{
				return 9;
			}
		}
		if(localInfo==null||localInfo.dArchDate==null){
			if("D".equals(remoteInfo.sArchiveAction)==false){
				return 2;
			}else{
				return 9;
			}
		}
		
		// A deletion on both sides leaves nothing to synchronize, whatever the versions are.
		if("D".equals(localInfo.sArchiveAction)==true&&"D".equals(remoteInfo.sArchiveAction)==true){
			return 9;
		}

		// Versions decide the direction. For local 5 and remote 3 the result is 2, which goes to
		// the newer-locally branch.
		long compare=localInfo.version-remoteInfo.version;

		if(compare==0)
		{
			// Equal versions with the object outside the sync list mean no pending local change,
			// so it is in sync; otherwise a one-sided deletion gives 5 or 6 and anything else is a
			// conflict.
			if(localInfo.bInSynchroList==false){
				return 9;
			}
			if("D".equalsIgnoreCase(remoteInfo.sArchiveAction)&&"D".equalsIgnoreCase(localInfo.sArchiveAction)==false)
			{
				return 6;
			}
			if("D".equalsIgnoreCase(localInfo.sArchiveAction)&&"D".equalsIgnoreCase(remoteInfo.sArchiveAction)==false)
			{
				return 5;
			}
			return 7;
		}
		else if(compare<0)
		{
			// Remote is newer; this is taken as a remote update or remote deletion only when no
			// local change is pending, otherwise it is a conflict.
			if(localInfo.bInSynchroList==false){
				if("D".equalsIgnoreCase(remoteInfo.sArchiveAction)==false){
					return 4;
				}else{
					return 6;
				}
			}
			return 7;
		}
		else if(compare>0)
		{
			if("D".equalsIgnoreCase(localInfo.sArchiveAction)==false){
				
				// A remote deletion at version 0 beats a newer local copy and is reported as
				// deleted remotely.
				if("D".equalsIgnoreCase(remoteInfo.sArchiveAction)&&"D".equalsIgnoreCase(localInfo.sArchiveAction)==false&&remoteInfo.version==0)
				{
					return 6;
				}
				
				if(localInfo.bInSynchroList==false){
					return 3;
				}
				// A pending local change is still newer locally if the last synced version has
				// reached the remote version. For local 5, remote 3 and sync_version 3 the result
				// is 3; with sync_version 2 it is 7.
				if(localInfo.sync_version>=remoteInfo.version){
					return 3;
				}
				return 7;
			}else{
				return (5);
			}
		}
		
		return 8;
	}
	
	/**
	 * Linear scan returning the first entry whose nObjID equals the given id, or null when none
	 * does.
	 */
	private DpObjectArchiveInfo findInfoByID(long nObjId,ArrayList<DpObjectArchiveInfo> lst)
	{
		Iterator<DpObjectArchiveInfo> it=lst.iterator();
		while(it.hasNext())
		{
			DpObjectArchiveInfo inf=it.next();
			if(inf.nObjID.equals(nObjId))
			{
				return inf;
			}
		}
		return null;
	}
	
	/**
	 * Any XPath error, including a ClassCastException when the match is not an Element, is
	 * swallowed and gives null, the same result as no match.
	 */
	private Element selectSingleNode(Element el,String sPath)
	{
		try{
			Element retEl=(Element) XPathAPI.selectSingleNode(el, sPath);
			return retEl;
		}catch(Exception e){}
		return null;
	}
	
	/**
	 * Errors while evaluating the XPath expression are swallowed and give null instead of a
	 * NodeList.
	 */
	private NodeList selectNodeList(Element el,String sPath)
	{
		try{
			NodeList nl=XPathAPI.selectNodeList(el, sPath);
			return nl;
		}catch(Exception e){}
		return null;
	}

	public DpObject getObject() {
		return object;
	}
	
	/**
	 * Names of all filterable variables in HashMap order; only these are accepted by
	 * addVariableValue.
	 */
	public String[] getMappingVars()
	{
		return this.mapVars.keySet().toArray(new String[]{});
	}
}
