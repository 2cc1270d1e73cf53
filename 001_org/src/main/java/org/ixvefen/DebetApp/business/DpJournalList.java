/*
 * Keeps a lazily created single instance that holds every journal found on disk, keyed by
 * upper-case ID. reLoadJournals rescans the script, module and organization directories in a fixed
 * order, and the getters filter the loaded DpJournal objects by their isNalog flag.
 */
package org.ixvefen.DebetApp.business;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.ixvefen.DebetApp.DebetApp;

public class DpJournalList {

	private static DpJournalList dpJournalList = null;
	
	
	
	private DpJournalList() {
		reLoadJournals();
	}

	public void reLoadJournals() {
		// Directories are scanned in order and map entries are replaced by key, so a journal in a
		// user or system folder replaces one with the same ID from the scripts or modules.
		journalMap.clear();
		
		DebetApp app = DebetApp.getDefault();
        
		// ПРОГРАММНЫЕ ЖУРНАЛЫ
		loadFromDir(new File(app.getScriptDir() + "journals"));
        String []modules=app.getModules();
        for (int i=0;i<modules.length;i++)
        	loadFromDir(new File(app.getModulePath(modules[i]) + "/scripts/journals"));

        // ПРОЧИЕ ЖУРНАЛЫ
        
        // Обычные пользовательские журналы
		loadFromDir(new File(app.getOrgPath() + "settings/journals/user_journals/"));
		// Служебные пользовательские журналы
		loadFromDir(new File(app.getOrgPath() + "settings/journals/sys_journals/"));
	}
	
	public DpJournal[] getUserJournal() {
		return getJournalByType("U");
	} 
	
	public DpJournal[] getSysJournal() {
		return getJournalByType("S");
	} 
	
	public DpJournal[] getJournal() {
		return getJournalByType("");
	} 
	
	protected DpJournal[] getJournalByType(String type) {
		ArrayList<DpJournal> ret = new ArrayList<DpJournal>();
		for (DpJournal jr : journalMap.values())
		{
			// Type U keeps only journals with isNalog false, S keeps only those with it true, and
			// any other type keeps all; the result follows HashMap iteration order.
			if (("U".equals(type)&&jr.isNalog) ||
			    ("S".equals(type)&&!jr.isNalog))
				continue;
			ret.add(jr);
		}
		return ret.toArray(new DpJournal[ret.size()]);
		
	}
    
	
	private HashMap<String, DpJournal> journalMap = new HashMap<String, DpJournal>();
	
	private void loadFromDir(File dir) {
		if ((!dir.exists())||(!dir.isDirectory())) return;
		File[] files = dir.listFiles(); if(files == null) return;
		for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory() && !files[i].isHidden()
                    && (new File(files[i].getAbsoluteFile()
                    + "/struct.xml").exists()
                    )) {
            	// Only visible subdirectories that hold struct.xml count. A folder named uj_sales
            	// yields the ID _SALES with isNalog false, and a name without the UJ prefix is
            	// treated as isNalog true.
            	String sID = files[i].getName().toUpperCase();
            	boolean isNalog = true;
            	if (sID.startsWith("UJ")) {
            		isNalog = false;
            		sID=sID.substring(2);
            	}
            	if (sID.startsWith("SJ")) {
            		isNalog = true;
            		sID=sID.substring(2);
            	}
            	journalMap.put(sID, new DpJournal(isNalog, sID, files[i].getAbsolutePath()));
            }
        }		
	}
	
	public static DpJournalList getDefault() {
		if(dpJournalList == null) dpJournalList = new DpJournalList();
		return dpJournalList;
	}
	
}
