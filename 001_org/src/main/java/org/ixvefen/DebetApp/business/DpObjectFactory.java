/*
 * Builds DpObject instances by class ID, and separately caches parsed XML root elements per file
 * path. Each object it builds is cloned into a static map keyed by the ID, prefixed with the
 * parent's class ID when a parent is given. Later calls for the same key get a fresh clone of that
 * stored object instead of a new build. Both caches are static, so they are shared by every
 * factory until clearCash empties them.
 */
package org.ixvefen.DebetApp.business;

import java.io.File;
import java.util.HashMap;

import org.ixvefen.DebetApp.DebetApp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Класс, создающий экземпляры класса DpObject
 */
public class DpObjectFactory {

	static DebetApp app = null;
	/**
	 * Parsed root elements keyed by file path; a file that is missing or fails to open is not
	 * stored, so it is tried again on each call.
	 */
	static HashMap<String, Element> map = new HashMap<String, Element>();
	/**
	 * Stored objects keyed by class ID or "parentClassID.ID". A clone is stored, so the object
	 * handed to the caller is not the cached one.
	 */
	static HashMap<String, DpObject> mapObj = new HashMap<String, DpObject>();

	/**
	 * Возвращаем объект, содержащий DOM-представление определения классы
	 * @param sFile Имя файла определения класса
	 * @return DOM-представление
	 */
	public static Element getClassDefXML(String sFile){

		Element el = map.get(sFile);
		if(el != null){
			return el;
		}else{
			File fl = new File(sFile);
			if(fl.exists()){
		    	Document doc = DebetApp.openXmlFile(sFile);
		    	if(doc != null){
			    	el = doc.getDocumentElement();
					map.put(sFile, el);
					return el;
		    	}
			}
		}
	    return null;
	}
	
	
	private DpObjectFactory(){
	}
	
	public static DpObjectFactory newInstance(DebetApp app){
		// Only the first app passed is kept, and it is static, so every factory and every object
		// it builds uses that app.
		if(DpObjectFactory.app == null){
			DpObjectFactory.app = app;
		}
		return newInstance();		
	}
	
	public static DpObjectFactory newInstance(){
		return new DpObjectFactory();
	}

	public DpObject createObject(String sID){
		return createObject(sID, null);
	}
	
	/**
	 * Возвращаем объект класса с идентификатором sID (копию из кеша, если он там есть)
	 * @param sID Идентификатор класса
	 * @param parent Родительский объект или null
	 * @return Новый объект указанного типа
	 */
	public DpObject createObject(String sID, DpObject parent){
		DpObject obj = null;
		
		String sKey = sID;
		if(parent != null){
			// Gives the same ID separate entries under different parent classes; for example,
			// parent class "A" with ID "x" gives key "A.x".
			sKey = parent.getClassID() + "." + sID;
		}
		
		obj = mapObj.get(sKey);
		if(obj != null){
			try{
				DpObject objRet = (DpObject)obj.clone();
				if(parent != null){
					objRet.setParent(parent);
				}
				return objRet;
			}catch(Exception e){
				// A failed clone returns null to the caller instead of throwing.
				return null;
			}
		}

		// The checks ignore case. For the "PRK." and "CLS." prefixes the four-character prefix is
		// cut off, so "cls.Foo" gives a DpCl with ID "Foo".
		if(sID.equalsIgnoreCase("com.ixvefen.cdr.pf")){
			obj = new DpPersonalFile(sID, app);
		}else if(sID.toUpperCase().startsWith("PRK.")){
			obj = new DpPrik(sID.substring(4), app);
		}else if(sID.toUpperCase().startsWith("CLS.")){
			obj = new DpCl(sID.substring(4), app);
		}else{
			if(parent != null && parent instanceof DpCl){
				obj = new DpObject(sID, app, parent);
			}else{
				obj = (DpObject)mapObj.get(sKey);
				if(obj != null){
					try{
						DpObject objRet = (DpObject)obj.clone();
						if(parent != null){
							objRet.setParent(parent);
						}
						return objRet;
					}catch(Exception e){
						return null;
					}
				}else{
					// Any other ID becomes a DpDoc, unless the parent is a DpCl, in which case it
					// becomes a plain DpObject.
					if(parent != null){
						obj = new DpDoc(sID, app, parent);
					}else{
						obj = new DpDoc(sID, app);
					}
				}
			}
		}
		
		try{
			// If cloning fails here, the object is still returned but not cached, so the next call
			// builds it again.
			mapObj.put(sKey, (DpObject)obj.clone());
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return obj;
	}
	
	
	/**
	 * Очистить кеш описаний классов и объектов
	 */
	public static void clearCash(){
		map.clear();
		mapObj.clear();
	}
}
