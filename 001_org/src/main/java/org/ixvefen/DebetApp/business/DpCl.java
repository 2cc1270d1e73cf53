/*
 * Loads, stores and deletes a classifier object, sending each call either to the inherited storage
 * or to remote calls through the app's messager. The remote route is taken only when the app is a
 * document client and the sync registry reports "CLS." plus the class ID as synchronized for the
 * numeric HCL value. bNew records whether the last load failed, and this picks ADD or EDIT for a
 * remote store. The class also builds the SQL for child rows linked through FWID_CL and adds
 * per-HCL external tables.
 */
package org.ixvefen.DebetApp.business;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.ixvefen.AlexL.JDBCManager.DpETable;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.business.synchronization.DpSynchronizeRegistry;
import org.w3c.dom.Element;

public class DpCl extends DpObject {
	/**
	 * Number that forms the last segment of the remote object key in loadRemote.
	 */
	private int nomCl = 0;
	/**
	 * Stays true until a load succeeds, and Clear sets it back to true.
	 */
	private boolean bNew = true;
	public int getNomCl() {
		return nomCl;
	}
	public void setNomCl(int nomCl) {
		this.nomCl = nomCl;
	}
	public DpCl(String sID, DebetApp app) {
		super(sID, app);
	}
	@Override
	public String getClassDescriptionDir(){
		if (parent != null) return super.getClassDescriptionDir();
		if (sModuleID.equals("")){
			return app.getScriptDir()+"cls/" + sClassID + "/";
		}
		return app.getModulePath(sModuleID)+"/scripts/cls/"+sShortClassID+"/";
	}
	
	@Override
	public String getDataDir() {
		try{
			// HCL is parsed through its string form and truncated, so a value of 12.0 gives
			// "cls/12/". A null or non-numeric HCL throws, and the method falls back to "cls/".
			int nCl = new Double(getVar("HCL").toString()).intValue();
			return "cls/"+String.valueOf(nCl) + "/";
		}catch(Exception e){
			
		}
		return "cls/";
	}

	@Override
	public String getXMLStorageTable() { return "^xmlcls";}

	@Override
	public boolean loadFromXML() {
		Object nCl = getVar("HCL");
		Integer nop = null;
		// A non-Number HCL, such as a string, leaves nop null for the registry check.
		if (nCl != null && nCl instanceof Number) nop = ((Number) nCl).intValue();
		
		boolean ret = false;
		if (app.isDocClient() && DpSynchronizeRegistry.getRegistry().isSynchronized("CLS." + sClassID, nop)) ret = loadRemote(nObjectID);
		else ret = super.loadFromXML();
		// A failed load marks the object as new, so a later remote store sends ADD.
		bNew = !ret;
		return ret;
	}
	@Override
	public boolean loadFromXML(long nID) {
		Object nCl = getVar("HCL");
		Integer nop = null;
		if (nCl != null && nCl instanceof Number) nop = ((Number) nCl).intValue();
		
		boolean ret = false;
		if (app.isDocClient() && DpSynchronizeRegistry.getRegistry().isSynchronized("CLS." + sClassID, nop)) ret = loadRemote(nID);
		else ret = super.loadFromXML(nID);
		bNew = !ret;
		return ret;
	}
	@Override
	public boolean storeToXML() {
		Object nCl = getVar("HCL");
		Integer nop = null;
		if (nCl != null && nCl instanceof Number) nop = ((Number) nCl).intValue();		
		
		if (app.isDocClient() && DpSynchronizeRegistry.getRegistry().isSynchronized("CLS." + sClassID, nop)) return storeRemote();
		else return super.storeToXML();
	}
	@Override
	public boolean del(){
		Object nCl = getVar("HCL");
		Integer nop = null;
		if (nCl != null && nCl instanceof Number) nop = ((Number) nCl).intValue();		

		if (app.isDocClient() && DpSynchronizeRegistry.getRegistry().isSynchronized("CLS." + sClassID, nop)) return removeRemote();
		return super.del();
	}
	public boolean removeRemote(){
		return app.getMessager().MSG_removeRemoteObject(this);
	}
	public boolean loadRemote(long ID){
		// With class ID "X" and nomCl 3, the key is "CLS.X.3".
		Element remXMLDoc = app.getMessager().MSG_getRemoteXMLObject("CLS." + sClassID + "." + String.valueOf(nomCl), ID);
		if (remXMLDoc == null) return false;
		else return fromXML(remXMLDoc);
	}
	public boolean storeRemote(){
		return app.getMessager().MSG_putRemoteObject(this, bNew ? "ADD" : "EDIT");
	}
	@Override
	public DpDBObjectReader getDBReader() {
		if (reader == null) reader = new DpClObjectReader(getDefaultMapper());
		return reader;
	}
	@Override
	protected String getObjectListSQL(DpObject obj, boolean onlyIDs) {
		String sSQL = "SELECT * FROM ";
		String sFrom = ((DpDBObjectReader)obj.getDBReader()).parseFrom(obj);
		String sWhere = " WHERE FWID_CL = " + getObjectID();
		// CLNUM rows use FCL as their FWID and skip rows where FCL is 0.
		if (obj.getClassID().equals("CLNUM")){
			sWhere += " AND FCL <> 0 ";
			sSQL = "SELECT FCL as FWID, FCL, FCOD, FWID_CL FROM ";
		}
		return sSQL + " " + sFrom + " " + sWhere;
	}
	@Override
	protected void loadRowsFromDB() {
		Iterator<String> iter = childClassMap.keySet().iterator();
		while (iter.hasNext()){
			String rowsID = iter.next();
			String className = childClassMap.get(rowsID);
			HashMap<Integer, Boolean> mapChilds = childObjectFlagsMap.get(rowsID);
			DpObject obj = DpObjectFactory.newInstance(app).createObject(className, this);
			
			DpXTable tbl = app.OpenTable("s", getObjectListSQL(obj, false));
			
			while (!tbl.isEOF()){
				Object oID = tbl.getValue("FWID");
				// moveNext must run before continue, or the loop would stay on the same row
				// forever.
				if (oID == null){ 
					tbl.moveNext();
					continue;
				}
				Integer nRowID = Integer.parseInt(tbl.getValue("FWID").toString());
				mapChilds.put(nRowID, true);
				// Each row is cloned from the previous object, so each map entry holds its own
				// instance rather than one shared reader target.
				obj = (DpObject)obj.clone();
				obj.setObjectID(nRowID);
				((DpDBObjectReader)obj.getDBReader()).readFromTable(obj, tbl);
				obj.loadAllRowsFromDB();
				childDpObjectMap.put(nRowID, obj);
				tbl.moveNext();
			}
			tbl.close();
		}			
	}
	@Override
	protected Vector<DpETable> getExtTables() {
		Vector<DpETable> extTables = super.getExtTables();
		// A null HCL becomes the string "null" here.
		String sCL = String.valueOf(getVar("HCL"));
		DpETable extTbl = null;
		// The nmkl class opens eCL_NMK without an HCL key. Every other class opens eCL for its own
		// HCL.
		if (sClassID.equals("nmkl")) extTbl = (DpETable)DebetApp.getDefault().OpenTable("eCL_NMK", null, null);
		else extTbl = (DpETable)DebetApp.getDefault().OpenTable("eCL", sCL, "");//$NON-NLS-1$//$NON-NLS-2$
		extTables.add(extTbl);
		
		// CL2 also adds one eCL table for each CLNUM child's HCL.
		if (getClassID().equals("CL2")){
			DpObject[] objClNums = getChilds("CLNUM");
			for (int i = 0; i < objClNums.length; i++){
				String sCLChild = String.valueOf(objClNums[i].getVar("HCL"));
				DpETable extTbl0 = (DpETable)DebetApp.getDefault().OpenTable("eCL", sCLChild, "");//$NON-NLS-1$//$NON-NLS-2$
				extTables.add(extTbl0);				
			}
		}
		
		return extTables;		
	}
	@Override
	public void Clear() {
		super.Clear();
		// After Clear, the object counts as new again.
		bNew = true;
	}
}
