/*
 * Business object for prik records that finds its class scripts and data either in the global
 * script area or in a module's scripts. It loads its record from the database through a dedicated
 * reader that also takes a date.
 */
package org.ixvefen.DebetApp.business;

import java.util.Date;

import org.ixvefen.DebetApp.DebetApp;

public class DpPrik extends DpObject {

	public DpPrik(String sid, DebetApp app){
		super(sid, app);
	}
	
	/**
	 * Переопределяем для поиска в модулях
	 */
	@Override
	public String getClassDescriptionDir(){
		// Objects with a parent defer to the base lookup; only objects without one are searched in
		// the script or module folders.
		if(parent  != null){
			return super.getClassDescriptionDir();
		}
		if(sModuleID.equals("")){
			return app.getScriptDir() + "prik/" + sClassID + "/";
		}else{
			return app.getModulePath(sModuleID) + "/scripts/prik/" + sShortClassID + "/";
		}
	}
	
	/**
	 * Прочитать соответствующую запись из БД
	 * @param nID ID проводки
	 * @param prikDat Дата, по которой определяется таблица
	 * @return успешность чтения
	 */
    public boolean loadFromDB(long nID, Date prikDat){
		
		setObjectID(nID);
		
		// The cast relies on reader being the DpPrikObjectReader created in getDBReader.
		boolean bRet = (((DpPrikObjectReader)getDBReader())).readObject(this, prikDat);
		if(bRet == false){
			return false;
		}
		// The loaded flag is set only after a successful read.
		isLoadedFromDB = true;
		
		return true;
	}
	
	@Override
	public DpDBObjectReader getDBReader(){
		if(reader == null){
			reader = new DpPrikObjectReader(getDefaultMapper());
		}
		return reader;
	}
	
	@Override
	public String getXMLStorageTable(){
		return "^xmlpriks";
	}
	
	@Override
	public String getDataDir(){
		if(sModuleID.equals("")){
			return "prik/" + sClassID + "/";
		}else{
			// In module class IDs, colons are replaced so they form one folder name; for example
			// a:b gives prik/a_b/.
			return "prik/" + sClassID.replace(':', '_') + "/";
		}
	}
}
