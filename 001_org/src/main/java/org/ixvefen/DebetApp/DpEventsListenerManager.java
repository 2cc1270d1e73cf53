/*
 * Keeps event listeners in a map keyed by the upper-cased event name, each key holding a vector of
 * listeners in the order they were added. loadListeners reads every ".xml" file in the
 * application's script "listeners" folder and then in each module's scripts/listeners folder. Each
 * listener element with a non-empty event attribute becomes a DpListener that carries its script
 * and handler attributes and is added to the map.
 */
package org.ixvefen.DebetApp;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * все что нужно для работы со слушателями событий
 * 
 */
public class DpEventsListenerManager {
	/**
	 * Inner, non-static class, so each instance belongs to a manager; createListener builds one.
	 */
	public class DpListener
	{
		public String event="";
		public String script="";
		public String handlerFunc="";
		public Object handlerObj=null;
		
		public DpListener(String sEvent)
		{
			event=sEvent;
		}
	}
	
	HashMap<String, Vector<DpListener> > mapListener=new HashMap<String, Vector<DpListener> >();
	
	public DpListener createListener(String sEvent)
	{
		return new DpListener(sEvent);
	}

	/** 
	 * добавить слушатель
	 * @param listener - слушатель
	 */	
	public void addListener(DpListener listener)
	{
		// Upper-casing makes lookups case-insensitive, so "onSave" and "ONSAVE" share one vector.
		// Duplicates are not checked, and adding the same listener twice stores it twice.
		String eventType=listener.event.toUpperCase();
		Vector<DpListener> vect=mapListener.get(eventType);
		if(vect==null)
		{
			vect=new Vector<DpListener>();
			mapListener.put(eventType, vect);
		}
		vect.add(listener);
	}
	/** 
	 * раегистрация на удаление слушателя
	 * @param listener - слушатель
	 */	
	public void removeListener(DpListener listener)
	{
		// Uses the same key rule as addListener. Vector.remove drops only the first equal entry,
		// and an emptied vector stays in the map.
		String eventType=listener.event.toUpperCase();
		Vector<DpListener> vect=mapListener.get(eventType);
		if(vect==null) return;
		vect.remove(listener);
	}
	/** 
	 * получить слушатели
	 * @param sEvent - тип события
	 * @return - массив слушателей
	 */	
	public DpListener[] getListeners(String sEvent)
	{
		String eventType=sEvent.toUpperCase();
		Vector<DpListener> vect=mapListener.get(eventType);
		if(vect==null)
			return new DpListener[0];
		
		// Copies into a new array, so later adds or removes do not change what the caller holds.
		return vect.toArray(new DpListener[vect.size()]);
	}
	
	/** 
	 * загрузить все слушатели событий
	 */
	public void loadListeners()
	{
		String sDir=DebetApp.getDefault().getScriptDir();
		// No separator is added here, so getScriptDir must already end with one.
		sDir=sDir+"listeners";
		this.loadListenersFromDir(new File(sDir));
		
		String[] moduleIDs = DebetApp.getDefault().getModules();
		for(int i=0; i<moduleIDs.length; i++)
		{
			String path = DebetApp.getDefault().getModulePath(moduleIDs[i]);
			loadListenersFromDir(new File(path+"/scripts/listeners"));
		}
	}
	
	/** 
	 * загрузить слушатели событий из указанной папки
	 * @param dir - папка, в которой слушатели событий
	 */
	public void loadListenersFromDir(File dir)
	{
		if(!dir.exists() || !dir.isDirectory()) return;

		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// The match is case-sensitive, so a file named "A.XML" is skipped.
				return name.endsWith(".xml");
			}
		});
		
		for(int i=0; i<files.length; i++)
		{
			loadListenersFromFile(files[i].getAbsolutePath());
		}
	}
	
	/** 
	 * загрузить слушатели событий из указанного файла
	 * @param file - файл, в котором слушатели событий
	 */
	public void loadListenersFromFile(String file)
	{
		Document doc=DebetApp.openXmlFile(file, false, "");
		if(doc==null) return;
		
		NodeList listeners = doc.getElementsByTagName("listener");
        for (int i = 0; i < listeners.getLength(); i++) {
            if (listeners.item(i) instanceof Element) {
                Element xmlListener = (Element)listeners.item(i);
                String event=xmlListener.getAttribute("event");
                // DOM getAttribute gives "" for a missing attribute, so such elements are skipped,
                // while a missing script or handler attribute is stored as "".
                if(event==null || event.equals("")) continue;
                
                DpListener listener=createListener(event);
                listener.script=xmlListener.getAttribute("script");
                listener.handlerFunc=xmlListener.getAttribute("handler");
                addListener(listener);
            }            
        }
	}
}
