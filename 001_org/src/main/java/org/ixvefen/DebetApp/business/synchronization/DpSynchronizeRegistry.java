/*
 * Keeps, for each class ID with an optional nop number, a flag saying whether that class is
 * synchronized and the date of its last synchronization, stored as XML in registry.xml under the
 * org settings folder. One shared instance loads the file into a map when it is created. Getters
 * and setters work only on that map, and setters mark it dirty. Only commitChanges writes to disk,
 * by rebuilding the whole XML from the map, while rollBackChanges rereads the file and drops
 * unsaved edits.
 */
package org.ixvefen.DebetApp.business.synchronization;

import java.util.Date;
import java.util.HashMap;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpSynchronizeRegistry {

    /**
     * Created on the first getRegistry call and reused after that, so all callers share one map
     * and one dirty flag.
     */
    private static DpSynchronizeRegistry registry = null;
    
    private Document regDoc = null;
    /**
     * The key is the class ID alone when there is no nop, otherwise class ID, "#" and nop: class
     * "A" with nop 5 gives "A#5". Every lookup and setter builds the key the same way.
     */
    private HashMap<String, SynchronizationInfo> synchroMap;
    
    /**
     * Without force, commitChanges writes nothing while this is false.
     */
    private Boolean isDirty = false;

    private DpSynchronizeRegistry() {
        parse();
    }

    public static DpSynchronizeRegistry getRegistry() {
        if (registry == null) {
            registry = new DpSynchronizeRegistry();
        }

        return registry;
    }

    /**
     * Creates the directory on each call, so a save to the returned path has a folder to write
     * into.
     */
    private String getPath() {
        String retPath = DebetApp.getDefault().getOrgPath() 
            + "/settings/synchronization/";
        
        DebetApp.getDefault().mkDirs(retPath);
        
        return retPath + "registry.xml";
    }
    
    private Document getRegDocument() {
    	if (regDoc != null) {
    		return regDoc;
    	}
    	
        String regDocPath = getPath();
        
    	regDoc = DebetApp.openXmlFile(regDocPath, false, "");
    	
    	// A null result is treated as a missing file, so an empty registry is written and then
    	// opened once more.
    	if (regDoc == null) {
    		// Если файл для хранения регистра синхронизации еще не создан, то 
    		// создаем его
    		createRegistryStub();  		
    		regDoc = DebetApp.openXmlFile(regDocPath, false, "");  		    		
    	}
    	
        return regDoc;
    }
    
    private void createRegistryStub() {
    	// создание пустого XML для хранения регистра синхронизации
    	Document stub = DebetApp.getDefault().createXmlDoc();
        stub.appendChild(stub.createElement("SyncronizationRegistry"));
        
        DebetApp.saveXml(stub, getPath());
    }

    private void parse() {
        try {
            // The map is created before anything can fail, so after a reported error, lookups
            // still run against an empty or partly filled map.
            synchroMap = new HashMap<String, SynchronizationInfo>();
            
            Document rDoc = getRegDocument();
            Element root = rDoc.getDocumentElement();
            
            NodeList entries = root.getElementsByTagName("entry");
            for (int nEntry = 0; nEntry < entries.getLength(); nEntry++) {
                Element currEntry = (Element) entries.item(nEntry);
                // Only the exact text "true" turns synchronization on. A missing or different
                // value reads as false.
                Boolean doSynchronize = "true".equals(currEntry.getAttribute("synchronize"));
                
                NodeList elCId = currEntry.getElementsByTagName("classid");
                if (elCId.getLength() > 0) {
                    Element elClassID = (Element) elCId.item(0);
                    String classID = elClassID.getTextContent();
                    String nop = elClassID.getAttribute("nop");
                    String entryKey = classID + ("".equals(nop) ? "" : "#" + nop);

                    SynchronizationInfo info = new SynchronizationInfo();
                    info.sClassID = classID;
                    // A nop that is not a whole number makes parseInt throw, which ends parsing
                    // and leaves the later entries out of the map.
                    info.nNop = ("".equals(nop) ? null : Integer.parseInt(nop));
                    info.isSynchronized = doSynchronize;

                    NodeList elDat = currEntry.getElementsByTagName("date");
                    if (elDat.getLength() > 0) {
                        info.dLastDate = 
                            (Date) DpAPI.str2Obj(elDat.item(0).getTextContent(), 3);
                    }
                    
                    synchroMap.put(entryKey, info);
                }
            }
            
        } catch (Exception e) {
            DebetApp.showError("DpSynchronizeRegistry.parse: " + e);
        }
    }

    public boolean isSynchronized(String sClassID, Integer nNop) {
        String entryKey = sClassID + (nNop == null ? "" : "#" + nNop);
        
        if (!synchroMap.containsKey(entryKey)) {
            return false;
        }
        
        return synchroMap.get(entryKey).isSynchronized; 
    }
    
    // синоним isSynchronized
    public boolean getSynchronize(String sClassID, Integer nNop) {
        return isSynchronized(sClassID, nNop);
    }
    
    public void setSynchronize(String sClassID, Integer nNop, Boolean newSynchronize) {
        String entryKey = sClassID + (nNop == null ? "" : "#" + nNop);
        
        SynchronizationInfo info;
        // Reusing an existing entry keeps its stored date. A new entry starts without a date.
        if (synchroMap.containsKey(entryKey)) {
            info = synchroMap.get(entryKey);
        } else {
            info = new SynchronizationInfo();
            info.sClassID = sClassID;
            info.nNop = nNop;
        }
        
        info.isSynchronized = newSynchronize;        
        synchroMap.put(entryKey, info);
        
        isDirty = true;
    }
    
    public void commitChanges() {
        commitChanges(false);
    }

    public void commitChanges(Boolean bForse) {
        try {
            if (!bForse && !isDirty) {
                return;
            }
            
            // The document is rebuilt from scratch out of the map, so it holds exactly the map's
            // entries.
            Document docRegistry = DebetApp.getDefault().createXmlDoc();
            Element root = docRegistry.createElement("SynchronizationRegistry");
            docRegistry.appendChild(root);
            
            for (String entryKey : synchroMap.keySet()) {
                SynchronizationInfo info = synchroMap.get(entryKey);
                
                Element elEntry = docRegistry.createElement("entry");
                Element elEntryClassID = docRegistry.createElement("classid");
                elEntryClassID.setTextContent(info.sClassID);
                
                if (info.nNop != null) {
                    elEntryClassID.setAttribute("nop", String.valueOf(info.nNop));
                }
                                
                elEntry.setAttribute("synchronize", String.valueOf(info.isSynchronized));
                elEntry.appendChild(elEntryClassID);
                root.appendChild(elEntry);
                
                if (info.dLastDate != null) {
                    Element elDate = docRegistry.createElement("date");
                    elDate.setTextContent(DpAPI.obj2XmlStr(info.dLastDate, 3));
                    
                    elEntry.appendChild(elDate);
                }
            }
                
            DebetApp.saveXml(docRegistry, getPath());
            // The saved document becomes the cache, so the next getRegDocument call does not
            // reread the file.
            regDoc = docRegistry;
            
            // This is reached only when no exception was thrown. On failure the flag stays set, so
            // a later plain commit tries again.
            isDirty = false;
            
        } catch (Exception e) {
            DebetApp.showError("DpSynchronizeRegistry.commitChanges: " + e);
        }
    }
    
    /**
     * Unsaved changes in the map are discarded by rereading the file from disk.
     */
    public void rollBackChanges() {
        regDoc = null;
        parse();
        isDirty = false;
    }
    
    /**
     * Returns null both for an unknown key and for an entry with no stored date.
     */
    public Date getLastSynchroDate(String sClassID, Integer nNop) {
        String entryKey = sClassID + (nNop == null ? "" : "#" + nNop);
        
        if (!synchroMap.containsKey(entryKey)) {
            return null;
        }
        
        return synchroMap.get(entryKey).dLastDate; 
    }

    public void setLastSynchroDate(String sClassID, Integer nNop, Date newDate) {
        String entryKey = sClassID + (nNop == null ? "" : "#" + nNop);
        
        // An unknown key is ignored and the dirty flag stays unchanged. To give a new class a
        // date, setSynchronize must create its entry first.
        if (!synchroMap.containsKey(entryKey)) {
            return;
        }
        
        synchroMap.get(entryKey).dLastDate = newDate;
        isDirty = true;
    }

}
