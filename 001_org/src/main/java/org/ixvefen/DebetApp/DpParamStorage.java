/*
 * Stores and reads typed settings kept in XML. Parameter descriptions come from syspar.xml files:
 * the one in the working directory, then one per module. Each description is found by tag name
 * with type="param", and its "vid" attribute says where the value lives: the per-user document,
 * which is held in memory and written by save, or orgpar.xml, which is reread on every read and
 * rewritten on every write. The vid also says whether the value sits under an ORG<n> node, a
 * system node, or both. getPar and setPar convert between XML text and Integer, Date, Boolean,
 * Double or String by a type code and cache results in parCash. userDoc stays null until load
 * runs, so load must come before any user-level access.
 */
package org.ixvefen.DebetApp;

import com.sun.org.apache.xpath.internal.XPathAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class DpParamStorage {

	
	/**
	 * Bare file name; the constructor prefixes the user directory, and load and save then use the
	 * full path.
	 */
	String sUserParFile = "userpar.xml";
	DebetApp app;
	Document userDoc = null;
	/**
	 * Root elements of the loaded syspar.xml documents, the working-directory one first;
	 * getParDescr searches them in this order.
	 */
	Vector<Element> vecDefPar = new Vector<Element>();
	/**
	 * Converted values keyed by getParKey's path, e.g. vid "uos", org 5, system "SYS", parameter
	 * "WIDTH" gives "ORG5/SYS/WIDTH"; only clearParCash empties it.
	 */
	HashMap<String,Object> parCash = new HashMap<String, Object>();
	
	public DpParamStorage(DebetApp cApp) {
		app = cApp;
		// The user directory string is joined with no separator, so it must already end with one.
		sUserParFile = DebetApp.getDefault().getUserDirectory() + sUserParFile;
		String sDefPar = app.getWrkDir() + "syspar.xml";
		File file = new File(sDefPar);
		if (file.isFile()) {
			DocumentBuilderFactory fact = newDocumentBuilderFactory();
			try {
				DocumentBuilder builder = fact.newDocumentBuilder();
				Document doc = builder.parse(file);
				// If parsing the main file throws, fillDefParVec is never reached, vecDefPar stays
				// empty and getParDescr returns null for every name.
				vecDefPar.add(doc.getDocumentElement());
				fillDefParVec();
			} catch (Exception e) {
				DebetApp.showError(Messages.getString("DpParamStorage.CORRUPT_DEFPARFILE")); 
			}
		}
		else {
			DebetApp.showError(Messages.getString("DpParamStorage.NOTFOUND_DEFPARFILE"));
		}		
	}

	// Parser factory with external entities and external DTD loading turned off
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		// A feature the parser does not recognise throws and skips the remaining setFeature calls
		// in this block; the factory is still returned.
		try {
			fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
		}
		fact.setExpandEntityReferences(false);
		return fact;
	}

	/**
	 * Appends each module's syspar.xml root after the main one; modules whose file does not open
	 * are skipped.
	 */
	protected void fillDefParVec() {
		String arrModules[] = app.getModules();
		for( int i = 0; i < arrModules.length; i++ ) {
			String sPath = app.getModulePath(arrModules[i]) + "/syspar.xml";
			Document xmlDoc = DebetApp.openXmlFile(sPath,false,""); 
			if (xmlDoc!=null) vecDefPar.add(xmlDoc.getDocumentElement());
		}
	}

	private String getOrgparFile() {
		return app.getOrgPath() + "orgpar.xml";
	}

	/**
	 * Replaces userDoc with the parsed user file, or with an empty <userpar> root if the file is
	 * missing or malformed, so unsaved in-memory changes are discarded. Always returns true.
	 */
	public boolean load(){

		String sDir = DebetApp.getDefault().getUserDirectory();
		File dir = new File(sDir);
		dir.mkdirs();
		// The second argument false grants write permission to all users, not just the owner.
		dir.setWritable(true, false);
		
		File fl = new File(sUserParFile);		
		DocumentBuilderFactory fact = newDocumentBuilderFactory();
		boolean isUserPar = false;
		try  {
			DocumentBuilder builder = fact.newDocumentBuilder();
			userDoc = builder.parse(fl);
			isUserPar = true;
		} catch (Exception e) {	}
				
		try {
			if (!isUserPar) {
				DocumentBuilder builder  = fact.newDocumentBuilder();	
				userDoc = builder.newDocument();
				Element el = userDoc.createElement("userpar");			
				userDoc.appendChild(el);
			}
		} catch (Exception e) {
		}		
		return true;
	}
	
	/**
	 * Writes only the user document; organisation values are already written by setOrgPar at the
	 * moment they are set.
	 */
	public void save() {
		if (userDoc!=null) {
			DebetApp.saveXml(userDoc,sUserParFile);
		}
	}
	
	/**
	 * Names containing "/" are treated as paths into the user document. Otherwise the value is
	 * converted by the description's type, written to the user or organisation store by the vid's
	 * first letter, read back, and the read-back value is cached so the cache matches the stored
	 * text. Example: type N, obj "3.7" gives "3", then Integer 3 is cached.
	 */
	public void setPar(String sParam,Object obj) {
		
		//if custom param
		if (sParam.indexOf("/")!=-1) {
			setCustomPar(sParam, obj);
			return;
		}
		sParam = sParam.toUpperCase();
		
		Element parDescr = getParDescr(sParam);
		if (parDescr==null) return;
		String sVid = parDescr.getAttribute("vid");
		String sType = getType(parDescr);
		
		String sValue = convertObjToString(obj,sType);
		// An empty vid means the parameter has no storage, so nothing is written or cached.
		if (sVid.length()<1) return;
		
		String key = getParKey(sParam, parDescr, app.getSystem().toUpperCase());
		
		//user param
		if (sVid.substring(0,1).equalsIgnoreCase("u")) {
			setUserPar(sParam, sVid, sValue);
			sValue = getUserPar(sParam, sVid, app.getSystem());
		}

		//org param
		else if (sVid.substring(0,1).equalsIgnoreCase("o")) {
			setOrgPar(sParam,sVid,sValue);
			sValue = getOrgPar(sParam,sVid,app.getSystem());
		}
		
		// For a vid starting with neither u nor o nothing is stored, but the converted input is
		// still cached.
		Object oRet = convertStrToObj(sValue, sType);
		parCash.put(key, oRet);
		
	}
	/**
	 * N and B values go through Double and are truncated toward zero: "2.9" gives "2" and "-2.9"
	 * gives "-2". D accepts only Date, formatted dd.MM.yyyy. L maps null to "false" and accepts
	 * only Boolean. Other types use toString. Mismatched objects become "".
	 */
	private String convertObjToString(Object obj,String sType) {
		if (sType.equalsIgnoreCase("N") || sType.equalsIgnoreCase("B")) {
			int n = new Double(obj.toString()).intValue();
			return String.valueOf(n);
		}
		else if (sType.equalsIgnoreCase("D")) {
			if (obj instanceof Date) {
				SimpleDateFormat df = new SimpleDateFormat();
				df.applyPattern("dd.MM.yyyy");
				return df.format((Date)obj);
			}
			else
				return "";
		}
		else if (sType.equalsIgnoreCase("L")) {
			if (obj==null) return "false";
			if (obj instanceof Boolean) {
				if ((Boolean)obj) return "true";
				else return "false";
			}
			else
				return "";
		}
		
		if (obj!=null) return obj.toString();
		return "";
	}
	
	/**
	 * Creates any missing nodes: u → PARAM under the root, uo → ORG<n>/PARAM, us → SYSTEM/PARAM,
	 * uos → ORG<n>/SYSTEM/PARAM. Any other vid leaves paramNode null and writes nothing. Changes
	 * stay in memory until save.
	 */
	private void setUserPar(String sParam, String sVid, String sValue) {
		Element paramNode = null;
		String strOrg = String.valueOf(app.getCurrentOrg());
		strOrg = "ORG" + strOrg;
		if (sVid.equalsIgnoreCase("u")) {
			paramNode  = getNode(sParam,userDoc.getDocumentElement(), true);
		}
		else if (sVid.equalsIgnoreCase("uo")) {
			paramNode  = getNode(strOrg, userDoc.getDocumentElement(), true);
			paramNode  = getNode(sParam, paramNode, true);
		}
		else if (sVid.equalsIgnoreCase("us")) {
			paramNode  = getNode(app.getSystem().toUpperCase(), userDoc.getDocumentElement(), true);
			paramNode  = getNode(sParam, paramNode, true);
		}
		else if (sVid.equalsIgnoreCase("uos")) {
			paramNode  = getNode(strOrg, userDoc.getDocumentElement(), true);
			paramNode  = getNode(app.getSystem().toUpperCase(), paramNode, true);
			paramNode  = getNode(sParam, paramNode, true);
		}
		if (paramNode!=null) 
			setParValue(paramNode, sValue);
	}
	
	/**
	 * Rereads orgpar.xml and sets the value under the root (o) or the system node (os). It then
	 * copies the current file to name + "_old" before overwriting it. The file is rewritten even
	 * when the vid matched neither case.
	 */
	private void setOrgPar(String sParam, String sVid, String sValue) {
		Document orgDoc = getOrgDoc();
		if (orgDoc==null) return;
		Element paramNode = null;
		if (sVid.equalsIgnoreCase("o")) {
			paramNode  = getNode(sParam,orgDoc.getDocumentElement(), true);
		}
		else if (sVid.equalsIgnoreCase("os")) {
			paramNode  = getNode(app.getSystem().toUpperCase(), orgDoc.getDocumentElement(), true);
			paramNode  = getNode(sParam, paramNode, true);
		}
		if (paramNode!=null) 
			setParValue(paramNode, sValue);

		if (orgDoc!=null) { 
			String fileName = getOrgparFile();
			DebetApp.getDefault().copyFile(fileName, fileName + "_old");
			DebetApp.saveXml(orgDoc,fileName);
		}		
	}
	
	/**
	 * Parses the file afresh on each call. If it cannot be opened, the null stream makes parse
	 * throw and an empty <orgpar> document is used instead.
	 */
	private Document getOrgDoc() {
		Document orgDoc = null;
		
		String sFile = getOrgparFile();
		
		InputStream is = null;
		try {
			is = DebetApp.getFileInputStream(sFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		DocumentBuilderFactory fact = newDocumentBuilderFactory();
		boolean isOrgPar = false;
		try  {
			DocumentBuilder builder = fact.newDocumentBuilder();
			orgDoc = builder.parse(is);
			isOrgPar = true;
		} catch (Exception e) {
			System.err.println( e.getMessage() );
		}
				
		try {
			if (!isOrgPar) {
				DocumentBuilder builder  = fact.newDocumentBuilder();	
				orgDoc = builder.newDocument();
				Element el = orgDoc.createElement("orgpar");			
				orgDoc.appendChild(el);
			}
			else {
				Element root = orgDoc.getDocumentElement();
				if (root==null) {
					root = orgDoc.createElement("orgpar");			
					orgDoc.appendChild(root);
				}				
			}

		} catch (Exception e) {
			return null;
		}
		return orgDoc;
	}
	
	/**
	 * Matches only direct child elements, by exact case-sensitive name, which is why callers
	 * uppercase names first. With bCreate it appends a new empty element when no child matches; a
	 * null parent gives null.
	 */
	private Element getNode(String sNodeName,Element parent, boolean bCreate) {
		if (parent==null) return null;
		Element ret = null;
		try {
			NodeList nodes = parent.getChildNodes();
			for(int i = 0; i < nodes.getLength(); i++)  {
				if (nodes.item(i) instanceof Element) {
					Element el = (Element)nodes.item(i);
					if (el.getNodeName().equals(sNodeName)) {
						ret = el;
						break;
					}
				}				
			}
		}
		catch (Exception e) {}

		if (ret!=null) return ret;

		if (!bCreate) return null;
		
		ret = parent.getOwnerDocument().createElement(sNodeName);
		parent.appendChild(ret);
		return ret;
	}
	/**
	 * The first child, if present, is cast to Text and its data replaced; otherwise a text node is
	 * appended.
	 */
	private void setParValue(Element node, String sValue) {
		Text text = (Text)node.getFirstChild();
		if (text==null) {
			text = (node.getOwnerDocument()).createTextNode(sValue);
			node.appendChild(text);
		}
		else text.setData(sValue);
	}
	
	public Object getPar(String sParam) {
		return getPar(sParam, ""); 
	}
	
	/**
	 * A null or empty sys means the current system, uppercased. Custom paths return a String, ""
	 * when absent, rather than a typed value.
	 */
	public Object getPar(String sParam, String sys) {
		if (sParam.indexOf("/")!=-1) //if custom param
			return getCustomPar(sParam);
		
		Element parDescr = getParDescr(sParam);
		if (parDescr==null) return null;
		
		if (sys==null || sys.isEmpty()) sys = app.getSystem().toUpperCase();
		
		return getPar(sParam, parDescr, sys);
	}
	
	/**
	 * Uppercases the whole path and evaluates it as XPath relative to the user root; returns ""
	 * when nothing matches or evaluation throws.
	 */
	public Object getCustomPar(String sPar) {
		try {
			Element xmlPar = (Element)XPathAPI.selectSingleNode(userDoc.getDocumentElement(), sPar.toUpperCase());	
			if (xmlPar==null) return "";
			return xmlPar.getTextContent();
		}
		catch (Exception e) { return ""; }
	}
	
	/**
	 * Walks the path, creating levels and skipping empty, null and "undefined" segments, so "A//B"
	 * and "A/undefined/B" both write to A/B. If every segment is skipped the text goes on the root
	 * itself. Dates use SimpleDateFormat's default pattern, not dd.MM.yyyy.
	 */
	public void setCustomPar(String sPar, Object value) {
		
		String levels[] = sPar.split("/");
		Element root = userDoc.getDocumentElement();
		if (root==null) return;
		
		Element paramNode = root;
		for(int n = 0; n < levels.length; n++) {
			if (levels[n] == null || levels[n].equals("") || levels[n].equals("undefined")) continue;
			
			paramNode = getNode(levels[n].toUpperCase(),paramNode,true);
			if (paramNode == null)return; //No such level
		}
		
		if (value instanceof Date) 
			value = new SimpleDateFormat().format(value);
			
		setParValue(paramNode,value.toString());
	}


	/**
	 * Descriptions found so far, keyed by uppercase name; misses are not stored, so unknown names
	 * rescan every document on each call.
	 */
	HashMap<String, Element> mapParDescr = new HashMap<String, Element>();

	/**
	 * Searches descendants at any depth with that tag name. The first one whose type attribute
	 * equals "param", ignoring case, wins, with earlier documents in vecDefPar taking precedence.
	 */
	private Element getParDescr(String sParam) {
		if (vecDefPar.size() == 0) return null;
		
		sParam = sParam.toUpperCase();
		
		Element ret = mapParDescr.get(sParam);
		if (ret != null) return ret;
		
		Iterator<Element> iter = vecDefPar.iterator();
		while (iter.hasNext()) {
			Element defParEl = iter.next();
			NodeList nodes = defParEl.getElementsByTagName(sParam);
			for(int i = 0; i< nodes.getLength(); i++) 
				if (nodes.item(i) instanceof Element) {
					Element elem = (Element)nodes.item(i);
					if (elem.getAttribute("type").equalsIgnoreCase("param")) {
						mapParDescr.put(sParam, elem);
						return elem;
					}
				}
			}
	    return null;		
	}
	
	
	public Element getItemElement(String arg){
		if (arg==null) return null;
		return getParDescr(arg);
	}
	
	/**
	 * Builds the same relative path the value is stored under. For o and os the key still carries
	 * ORG<n>, keeping cache entries separate per current organisation. An unknown vid gives "".
	 * sys is used as given, so callers pass it uppercased.
	 */
	private String getParKey(String sPar, Element defpar, String sys) {
		String sParam = sPar.toUpperCase();
		String sPath =  "";
		String strOrg = "ORG" + String.valueOf(app.getCurrentOrg());
		String sVid = defpar.getAttribute("vid");
		if (sVid.equalsIgnoreCase("u"))
			sPath = sParam;
		else if (sVid.equalsIgnoreCase("uo")) 
			sPath = strOrg + "/" + sParam;
		else if (sVid.equalsIgnoreCase("us")) 
			sPath = sys + "/" + sParam;
		else if (sVid.equalsIgnoreCase("uos"))  
			sPath = strOrg + "/" + sys + "/" + sParam;
		else if (sVid.equalsIgnoreCase("o")) 
			sPath = strOrg + "/" + sParam;
		else if (sVid.equalsIgnoreCase("os")) 
			sPath = strOrg + "/" + sys + "/" + sParam;
		
		return sPath;
	}
	
	public void clearParCash() {
		parCash.clear();
	}
	
	/**
	 * A non-null cached value is returned directly; a null result (failed conversion, unknown
	 * type) is never a hit and is re-read each time. An empty vid returns null without caching.
	 * Missing or empty stored text yields the description's default. Example: type L, no default
	 * attribute, nothing stored → Boolean false, cached.
	 */
	public Object getPar(String sPar,Element defpar, String sys) {
		sPar = sPar.toUpperCase();
		
		String key = getParKey(sPar, defpar, sys);

		Object oRet = parCash.get(key);
		if (oRet!=null) return oRet; 
		
		String sType = getType(defpar);
		Object defVal = getDefault(defpar, sType);
		
		String sVid = defpar.getAttribute("vid");
		if (sVid.equals("")) return null;
		String sValue =  "";
		
		//user param
		if (sVid.substring(0,1).equalsIgnoreCase("u")) 
			sValue = getUserPar(sPar, sVid, sys);
		
		//org param
		if (sVid.substring(0,1).equalsIgnoreCase("o")) 
			sValue = getOrgPar(sPar, sVid, sys);
		
		oRet = defVal;
		if (!sValue.equals("")) oRet = convertStrToObj(sValue, sType);
		
		parCash.put(key,oRet);
		return oRet;
	}
	
	/**
	 * The datatype attribute wins when set. Otherwise partype decides: a "DP" prefix or "spin" →
	 * N, "date" → D, "check" → L, "color" → B, anything else → T. F is reachable only through
	 * datatype.
	 */
	private String getType(Element defpar){
		String sType = defpar.getAttribute("datatype");
		if (!sType.equalsIgnoreCase("")) return sType;
		String sCtrl = defpar.getAttribute("partype");
		if (sCtrl.length() >= 2 && sCtrl.substring(0,2).equalsIgnoreCase("DP")) 
			return "N";
		if (sCtrl.equalsIgnoreCase("spin"))  return "N";
		if (sCtrl.equalsIgnoreCase("date"))  return "D";
		if (sCtrl.equalsIgnoreCase("check")) return "L";
		if (sCtrl.equalsIgnoreCase("color")) return "B";
		return "T";
	}

	/**
	 * A non-empty default attribute is converted by type. Otherwise each type gets its zero value;
	 * D gets 1 January 3000 at 00:00:00, keeping the current milliseconds since Calendar.set does
	 * not clear them. Type codes are compared case-sensitively, and an unknown code gives null.
	 */
	public Object getDefault(Element defpar, String sType) {
		String sDefault = defpar.getAttribute("default");
		if (!sDefault.equals("")) return convertStrToObj(sDefault, sType);
		if (sType.equals("N")) return new Integer(0);
		if (sType.equals("D")) 	{
			Calendar cal = Calendar.getInstance();
			cal.set(3000, 0, 1, 0, 0, 0);
			return cal.getTime();
		}
		if (sType.equals("L")) return new Boolean(false);
		if (sType.equals("F")) return new Double(0.0);
		if (sType.equals("B")) return new Integer(0);
		if (sType.equals("T")) return new String("");
		return null;
	}

	/**
	 * Empty strings map to 0, the current date, false and 0.0. Any parse failure returns null,
	 * e.g. "12.5" as type N. T and unrecognised codes return the string unchanged.
	 */
	private Object convertStrToObj(String sValue, String sType) {
		try {
			if (sType.equals("N") || sType.equals("B")) {
				if (sValue.equals("")) return new Integer(0);
				return Integer.valueOf(sValue);
			}
			if (sType.equals("D")) {
				if (sValue.equals("")) return new Date();
				SimpleDateFormat sdf = new SimpleDateFormat();
				sdf.applyPattern("dd.MM.yyyy");
				Date d = sdf.parse(sValue);
				return d;
			}
			if (sType.equals("L")) {
				if (sValue.equals("")) return new Boolean(false);
				return new Boolean(sValue.equalsIgnoreCase("true"));
			}
			if (!sType.equals("F")) return sValue;
			if (sValue.equals("")) return new Double(0.0);
			return Double.valueOf(sValue);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Evaluates the vid-specific path as XPath on the in-memory user document and returns the
	 * first child's text, trimmed.
	 */
	private String getUserPar(String sParam, String sVid,String sys) {
		Element root = userDoc.getDocumentElement();
		if (root==null) return "";
		String strOrg = "ORG" + String.valueOf(app.getCurrentOrg());
		Element paramNode = null;
		String sPath =  "";
		
		if (sVid.equalsIgnoreCase("u"))
			sPath = sParam;
		else if (sVid.equalsIgnoreCase("uo")) 
			sPath = strOrg + "/" + sParam;
		else if (sVid.equalsIgnoreCase("us")) 
			sPath = sys.toUpperCase() + "/" + sParam;
		else if (sVid.equalsIgnoreCase("uos")) 
			sPath = strOrg + "/" + sys.toUpperCase() + "/" + sParam;

		try {
			paramNode = (Element)XPathAPI.selectSingleNode(root, sPath);
		}
		catch (Exception e) {return "";}
		if (paramNode==null) return "";
		Text text = (Text)paramNode.getFirstChild();
		if (text!=null) return text.getData().trim();
		return "";
	}

	/**
	 * Unlike user values, organisation text is returned untrimmed. The path has no ORG level
	 * because the file itself is located through app.getOrgPath().
	 */
	private String getOrgPar(String sParam, String sVid,String sys) {
		Document orgDoc = getOrgDoc();
		if (orgDoc==null) return "";
		Element root = (orgDoc.getDocumentElement());
		if (root==null) return "";

		String sPath =  "";
		Element paramNode = null;
		
		if (sVid.equalsIgnoreCase("o"))
			sPath = sParam;
		else if (sVid.equalsIgnoreCase("os")) 
			sPath = sys.toUpperCase() + "/" + sParam;

		try {
			paramNode = (Element)XPathAPI.selectSingleNode(root, sPath);
		}
		catch (Exception e) {return "";}
		if (paramNode==null) return "";
		Text text = (Text)paramNode.getFirstChild();
		if (text!=null) return text.getData();
		return "";
	}
	/**
	 * Joins the usable levels and the parameter into one uppercase XPath: levels {"a", "", "b"}
	 * with "x" gives "A/B/X".
	 */
	public String ReadParameterOld(String sParam, String[] levels) {
		
		if (sParam==null || sParam.equals("")) return "";
		
		Element root = userDoc.getDocumentElement();
		if (root==null) return "";
		String sPattern = "";
		
		for(int n = 0; n < levels.length; n++) {
			if (levels[n] == null || levels[n].equals("") || levels[n].equals("undefined")) continue;
			if (!sPattern.equals("")) sPattern += "/";
			sPattern += levels[n].toUpperCase();
		}
		if (!sPattern.equals("")) sPattern += "/";
		sPattern += sParam.toUpperCase();

		try {
			Element paramNode = (Element)XPathAPI.selectSingleNode (root, sPattern);
			if (paramNode==null) return "";
			Text text = (Text)paramNode.getFirstChild();
			if (text==null) return "";
			String data = text.getData().trim(); 
			return data;
		}
		catch (Exception e) {}
		return "";
	}
	
	/**
	 * Same walk as WriteParameter but without creating nodes; any missing level or parameter
	 * returns "".
	 */
	public String ReadParameter(String sParam, String[] levels) {
		Element root = userDoc.getDocumentElement();
		if (root==null) return "";
		
		Element paramNode = root;
		
		for(int n = 0; n < levels.length; n++) {
			if (levels[n] == null || levels[n].equals("") || levels[n].equals("undefined")) continue;
			
			paramNode = getNode(levels[n].toUpperCase(),paramNode,false);
			if (paramNode == null)	return ""; //No such level
		}
		
		paramNode = getNode(sParam.toUpperCase(), paramNode, false);
		if (paramNode==null) return "";
		Text text = (Text)paramNode.getFirstChild();
		if (text!=null) return text.getData().trim();
		return "";				
	}
	
	
	/**
	 * Creates missing levels and the parameter node; null is stored as "". Only the in-memory
	 * document changes, and parCash is not touched, so a cached getPar value for the same node
	 * persists until clearParCash.
	 */
	public void WriteParameter(String sParam, Object sValue, String[] levels) {
		Element root =userDoc.getDocumentElement(); 
		if (root==null) return;
		
		Element paramNode = root;
		for(int n = 0; n < levels.length; n++) {
			if (levels[n] == null || levels[n].equals("") || levels[n].equals("undefined")) continue;
			
			paramNode = getNode(levels[n].toUpperCase(),paramNode,true);
			if (paramNode == null)	return; //No such level
		}
		
		paramNode = getNode(sParam.toUpperCase(), paramNode, true);
		if (paramNode == null) return;
		
		if (sValue==null) sValue = "";
		
		if (sValue instanceof Date) 
			sValue = new SimpleDateFormat().format(sValue);
			
		setParValue(paramNode,sValue.toString());
	}

}
