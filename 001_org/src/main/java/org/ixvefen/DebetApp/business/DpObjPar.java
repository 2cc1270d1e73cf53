/*
 * Keeps the typed parameters of one business object. Their definitions are merged from the
 * param.xml files of the object's parents and of its own class description directory, and their
 * values live in a separate docpar.xml under the organization data directory. The constructor
 * builds the definition map first and then loads or creates the value document, and both must
 * exist before getPar or setPar is used. Reads return a stored value converted to the declared
 * type, or else the declared default. Writes update the value document and save it at once, and
 * Edit passes the definition elements to an XML dialog.
 */
package org.ixvefen.DebetApp.business;

import com.sun.org.apache.xpath.internal.XPathAPI;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.DebetApp.DpTask;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpObjPar {

	DpObject obj;
	/**
	 * Parameter definitions by name; parents' entries are loaded first, so an own definition with
	 * the same name replaces the inherited one.
	 */
	HashMap<String, DpObjParInfo> objParInfoMap;
	/**
	 * In-memory copy of docpar.xml, holding one param element per stored value under the root.
	 */
	Document valueDoc;
	
	public DpObjPar(DpObject object){
		obj = object;
		fillObjParInfo();
		loadValueFile();
	}
	
	protected void loadValueFile(){
		String paramFileName = getParamValueFile();
		valueDoc = DebetApp.openXmlFile(paramFileName, false, "");
		// A missing or unreadable value file gives null here; an empty Root document is then
		// created, its directory made and the file written, so later saves have a target.
		if(valueDoc == null){
			// Создаем файл со значениями параметров
			valueDoc = obj.app.createXmlDoc();
			valueDoc.appendChild(valueDoc.createElement("Root"));
			obj.app.mkDirs(DebetApp.getParentDir(paramFileName));
            DebetApp.saveXml(valueDoc, getParamValueFile());
		}
	}
	
	public String getParamDefFile(){
		return obj.getClassDescriptionDir() + "param.xml";
	}
	
	public Element getParamDefElement(){
		Document doc = null;
		Element ret = null;
		// A class without param.xml simply has no own definitions and yields null.
		if((new File(getParamDefFile())).exists()){
			doc = DebetApp.openXmlFile(getParamDefFile());
		}
		if(doc == null){
	    	return null;
	    }
	    ret = doc.getDocumentElement();
	    return ret;
	}
	
	public Vector<Element> getParamDefElements(){
		Vector<Element> vectRet = new Vector<Element>();
		
		// Сначала запишем описание собственного класса, затем родительских
		vectRet.add(getParamDefElement());
		// Own element first, then each parent's full list in turn, so an entry is null for any
		// class in the chain without param.xml.
		Vector<DpObject> parVec = obj.getParentsVector();
		for(int nPar = 0; nPar < parVec.size(); nPar++){
			vectRet.addAll(parVec.get(nPar).getObjPar().getParamDefElements());
		}
		
		return vectRet;
	}
	
	public String getParamValueFile(){
		return obj.app.getOrgPath() + "data/" + obj.getDataDir() + "docpar.xml";
	}
	
	protected void fillObjParInfo(){
		Vector<DpObject> parVec = obj.getParentsVector();
		objParInfoMap = new HashMap<String, DpObjParInfo>();
		for(int nPar = 0; nPar < parVec.size(); nPar++){
			// For duplicate names, a later parent in the vector overwrites an earlier one.
			objParInfoMap.putAll(parVec.elementAt(nPar).getParInfo());
		}
		Element root = getParamDefElement();

		if(root == null) return;
		
		NodeList params = null; 
		try{
			params = root.getChildNodes();

			// Параметры лежат в первом дочернем элементе корня
			for(int nEl = 0; nEl < params.getLength(); nEl++){
				if(params.item(nEl) instanceof Element){
					// If the root has no element child, params stays the root's child list, whose
					// entries the loop below then skips one by one.
					params = params.item(nEl).getChildNodes();
					break;
				}
			}
		}catch(Exception e){
			params = null;
		}
		
		if(params == null || params.getLength() <= 0) return;
		
		for(int nPar = 0; nPar < params.getLength(); nPar++){
			if(!(params.item(nPar) instanceof Element)) continue;
			Element param = (Element)params.item(nPar);
			DpObjParInfo parInfo = new DpObjParInfo();
			
			parInfo.name = param.getAttribute("name");
			parInfo.type = getTypeByAlias(param.getAttribute("datatype"));
			parInfo.text = param.getAttribute("text");
			// The default string is converted with the already resolved type, so an N alias is
			// parsed as int.
			parInfo.def = DpAPI.str2Obj(param.getAttribute("default"), parInfo.type);
			
			// дерем опции если есть
			HashMap<String, String> optMap = new HashMap<String, String>();
			try{
				NodeList opts = param.getElementsByTagName("option");
				for(int iOpt = 0; iOpt < opts.getLength(); iOpt++){
					Element optEl = (Element)opts.item(iOpt); 
					// The option's value attribute becomes the key and its element text the value;
					// a repeated value keeps the last text.
					optMap.put(optEl.getAttribute("value"), optEl.getTextContent());
				}
			}catch(Exception e){
				// NOP
			}
			parInfo.optVals = optMap;
			
			if(parInfo.optVals.size() > 0){
				parInfo.hasOpt =  true;
			}
			objParInfoMap.put(parInfo.name, parInfo);
		}
	}
	
	/**
	 * Maps data type aliases to internal names: N or F in any case give int, text gives string,
	 * and anything else, for example date, passes through unchanged.
	 */
	private String getTypeByAlias(String sAlias){
		if(sAlias.equalsIgnoreCase("N") || sAlias.equalsIgnoreCase("F")){
			return "int";
		}
		if(sAlias.equalsIgnoreCase("text")){
			return "string";
		}
		return sAlias;
	}
	
	/* Функции чтения из xml */
	
	/**
	 * ПРочитать промежуточную информацию об объекте, включающую родителей
	 */
    public HashMap<String, DpObjParInfo> getParInfo(){
    	return objParInfoMap;
    }
    
	public Object getPar(String parname){
		// Names not defined for this class or its parents give null rather than a default.
		if(!objParInfoMap.containsKey(parname)){
			return null;
		}
		Element parEl = null;
		try{
			parEl = (Element)XPathAPI.selectSingleNode(valueDoc.getDocumentElement(), "param[@name='" + parname + "']");
		}catch(Exception e){
			parEl = null;
		}
    	if(parEl == null){
    		// No stored element yet, so the declared default is returned.
    		return objParInfoMap.get(parname).def; 
    	}
    	return DpAPI.str2Obj(parEl.getTextContent(), objParInfoMap.get(parname).type);
	}

	/**
	 * Задать значение параметра объекта и сохранить его в файл
	 * @param parname Имя параметра
	 * @param value Значение параметра
	 */
	public void setPar(String parname, Object value){
		// Undefined names are ignored and nothing is written.
		if(!objParInfoMap.containsKey(parname)){
			return;
		}
		Element parEl = null;
		try{
			parEl = (Element)XPathAPI.selectSingleNode(valueDoc.getDocumentElement(), "param[@name='" + parname + "']");
		}catch(Exception e){
			parEl = null;
		}
		// The first write of a parameter appends a new param element under the root.
		if(parEl == null){
			parEl = valueDoc.createElement("param");
			parEl.setAttribute("name", parname);
			valueDoc.getDocumentElement().appendChild(parEl);
		}
		// Each call rewrites the whole value file, so a series of updates means a series of saves.
		parEl.setTextContent(fromObjToString(value, objParInfoMap.get(parname).type));
		
		// Записать изменения в файл
		saveValueDoc();

	}

	/**
	 * The type argument is not used; every value is stored in its toString form.
	 */
	protected String fromObjToString(Object valObj, String type){
		// Пока один формат
		return valObj.toString();
	}
	
	protected void saveValueDoc(){
		DebetApp.saveXml(valueDoc, getParamValueFile());
	}
	
	/* Редактирование */
	
	public void Edit(){
	    Vector<Element> vecEl = getParamDefElements();
	    DpTask task = new DpTask(obj.app);
	    task.AddObject("obj_caller", obj);
	    // The dialog receives the own-then-parent definition list as an array under
	    // parameterElements and the object under obj_caller.
	    task.AddObject("parameterElements", vecEl.toArray(new Element[vecEl.size()]));
	    task.runXMLDialog("_paredit.xml", obj.app.getEclipse());		
	}
}
