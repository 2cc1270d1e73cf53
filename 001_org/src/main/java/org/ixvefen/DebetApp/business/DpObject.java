/*
 * Holds a business object's variables and rows and moves them between memory, an XML element, the
 * XML storage table and the database tables that dbmapping.xml describes. The constructor splits
 * the class ID and reads class.xml into variable descriptions and links from row kinds to row
 * classes. Parent class objects are created lazily, and their defined variables are merged into
 * varsInfo once. Rows are tracked per rows ID by flag maps (row ID to loaded) and by one ID-to-row
 * map shared by all kinds, so loadFromDB only lists row IDs and getChild reads each row when it is
 * first asked for.
 */
package org.ixvefen.DebetApp.business;

import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ixvefen.AlexL.JDBCManager.DBManager;
import org.ixvefen.AlexL.JDBCManager.DpETable;
import org.ixvefen.AlexL.JDBCManager.DpMTable;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.AlexL.JDBCManager.FieldInfo;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Бизнес-объект: переменные (vars), строки (дочерние объекты), хранение в XML и чтение из БД.
 * Описание класса лежит в каталоге getClassDescriptionDir(): class.xml (родители, переменные, строки),
 * dbmapping.xml (отображение на таблицы БД) и param.xml (параметры).
 */
public class DpObject implements Cloneable {

	//! Файл описания класса в каталоге описания
	private static final String CLASS_DEF_FILE = "class.xml";

	DebetApp app;
	String sClassID;		// ИД класса (с модулем: "модуль:класс")
	String sShortClassID;	// ИД класса без модуля
	String sModuleID = "";	// ИД модуля или ""
	DpObject parent = null;	// объект-владелец (для строк)

	DpDBObjectReader reader = null;
	long nObjectID = 0;
	boolean isLoadedFromDB = false;
	DpObjPar objPar = null;

	// ИД строк -> ИД класса строк
	HashMap<String, String> childClassMap = new HashMap<String, String>();
	// ИД строк -> (ИД строки -> строка загружена)
	HashMap<String, HashMap<Integer, Boolean>> childObjectFlagsMap = new HashMap<String, HashMap<Integer, Boolean>>();
	// ИД строки -> строка
	HashMap<Integer, DpObject> childDpObjectMap = new HashMap<Integer, DpObject>();

	private HashMap<String, Object> vars = new HashMap<String, Object>();
	private HashMap<String, DpVarInfo> varsInfo = new HashMap<String, DpVarInfo>();
	private HashMap<String, Object> attributes = new HashMap<String, Object>();
	private String[] parentIDs = new String[0];
	private Vector<DpObject> parents = null;
	private DpDBObjectMapper mapper = null;
	private boolean bMapperRead = false;
	private boolean bParentVars = false;

	public DpObject(String sID, DebetApp app) {
		this(sID, app, null);
	}

	/**
	 * Example: "mod:doc" gives module "mod" and short ID "doc". Without a colon, or with one at
	 * position 0, both IDs stay the whole string and the module stays empty. The split has to come
	 * before readClassDef, which builds its path from these fields.
	 */
	public DpObject(String sID, DebetApp app, DpObject parent) {
		this.app = app;
		this.parent = parent;
		sClassID = sID;
		sShortClassID = sID;
		int nPos = sID.indexOf(':');
		if (nPos > 0) {
			sModuleID = sID.substring(0, nPos);
			sShortClassID = sID.substring(nPos + 1);
		}
		readClassDef();
	}

	//! Чтение описания класса: родители, переменные и строки
	private void readClassDef() {
		// When no root element comes back, the object keeps no parents, no defined variables and
		// no row kinds.
		Element root = DpObjectFactory.getClassDefXML(getClassDescriptionDir() + CLASS_DEF_FILE);
		if (root == null) return;
		String sParents = root.getAttribute("parents").trim();
		// Example: " A , B" becomes {"A", "B"}; an attribute that is empty after trimming leaves
		// parentIDs empty.
		if (!sParents.equals("")) parentIDs = sParents.split("\\s*,\\s*");
		NodeList nl = root.getElementsByTagName("var");
		for (int i = 0; i < nl.getLength(); i++) {
			Element el = (Element)nl.item(i);
			// Names are upper-cased here, as in getVar and setVar, so lookups ignore case; var
			// elements without a name are skipped.
			String sName = el.getAttribute("name").toUpperCase();
			if (sName.equals("")) continue;
			String sType = el.getAttribute("type");
			int nType = getTypeCode(DpAPI.getSimpleType(sType));
			// The default is converted to the declared simple type; with no default attribute the
			// variable defaults to null.
			Object oDef = el.hasAttribute("default") ? DpAPI.str2Obj(el.getAttribute("default"), nType) : null;
			String sExpr = el.getAttribute("expr");
			DpVarInfo info = new DpVarInfo(sName, nType, oDef, !sExpr.equals(""), sExpr);
			info.objectType = sType;
			info.isDef = true;
			info.setRem(el.getAttribute("rem"));
			varsInfo.put(sName, info);
		}
		nl = root.getElementsByTagName("row");
		for (int i = 0; i < nl.getLength(); i++) {
			Element el = (Element)nl.item(i);
			String sRowsID = el.getAttribute("id");
			if (sRowsID.equals("")) continue;
			String sClass = el.getAttribute("class");
			// A row without a class uses its rows ID as the class, e.g. id="ROW" links to class
			// "ROW"; rows without an id are ignored.
			childClassMap.put(sRowsID, sClass.equals("") ? sRowsID : sClass);
		}
	}

	/**
	 * Any simple type other than number, date or boolean maps to text.
	 */
	private static int getTypeCode(String sSimpleType) {
		if ("number".equals(sSimpleType)) return DpAPI.TYPE_NUMBER;
		if ("date".equals(sSimpleType)) return DpAPI.TYPE_DATE;
		if ("boolean".equals(sSimpleType)) return DpAPI.TYPE_BOOLEAN;
		return DpAPI.TYPE_TEXT;
	}

	/**
	 * Type of runtime values: any Date counts as date-time (not TYPE_DATE), any Number as number,
	 * and null or any other object as text.
	 */
	private static int getTypeCodeOf(Object oVal) {
		if (oVal instanceof Date) return DpAPI.TYPE_DATETIME;
		if (oVal instanceof Boolean) return DpAPI.TYPE_BOOLEAN;
		if (oVal instanceof Number) return DpAPI.TYPE_NUMBER;
		return DpAPI.TYPE_TEXT;
	}

	/* Идентификация */

	public String getClassID() {
		return sClassID;
	}

	//! ИД класса с учетом владельцев (для строк: "ДОК.СТРОКА")
	public String getFullClassID() {
		// Recurses through the owners, e.g. row class "ROW" of "DOC" gives "DOC.ROW".
		if (parent == null) return sClassID;
		return parent.getFullClassID() + "." + sClassID;
	}

	//! Является ли объект объектом указанного класса (свой класс, модуль или один из родителей)
	public boolean instanceOf(String sID) {
		// The IDs are compared case-insensitively, then each parent class object is asked in turn,
		// so the check follows the whole parents chain.
		if (sClassID.equalsIgnoreCase(sID) || sShortClassID.equalsIgnoreCase(sID) || sModuleID.equalsIgnoreCase(sID))
			return true;
		for (DpObject par : getParentsVector())
			if (par.instanceOf(sID)) return true;
		return false;
	}

	public long getObjectID() {
		return nObjectID;
	}

	public void setObjectID(long nID) {
		nObjectID = nID;
	}

	/* Переменные */

	//! Значение переменной (PAR.имя - переменная владельца), при отсутствии - значение по умолчанию
	public Object getVar(String sVarName) {
		// Upper-casing makes names case-insensitive. The PAR. prefix goes to the owner only when
		// there is one; otherwise it stays part of the name.
		sVarName = sVarName.toUpperCase();
		if (sVarName.startsWith("PAR.") && parent != null)
			return parent.getVar(sVarName.substring(4));
		// This is a containsKey test, not a null check, so a variable set to null returns null
		// rather than the default.
		if (vars.containsKey(sVarName))
			return vars.get(sVarName);
		DpVarInfo info = getVarInfo(sVarName);
		return info == null ? null : info.defaultVal;
	}

	public Object setVar(String sVarName, Object oVal) {
		sVarName = sVarName.toUpperCase();
		if (sVarName.startsWith("PAR.") && parent != null)
			return parent.setVar(sVarName.substring(4), oVal);
		vars.put(sVarName, oVal);
		// getVarsInfoMap merges the parents' definitions first, so a variable defined in a parent
		// class keeps that definition. Only unknown names get a description typed from their first
		// value.
		if (!getVarsInfoMap().containsKey(sVarName))
			varsInfo.put(sVarName, new DpVarInfo(sVarName, getTypeCodeOf(oVal), null));
		return oVal;
	}

	public DpVarInfo getVarInfo(String sVarName) {
		return getVarsInfoMap().get(sVarName.toUpperCase());
	}

	//! Описания переменных: свои, родителей и заданные во время работы (isDef = false)
	public HashMap<String, DpVarInfo> getVarsInfoMap() {
		// The merge runs once. Own descriptions are never replaced, and only parent entries marked
		// isDef are taken.
		if (!bParentVars) {
			bParentVars = true;
			for (DpObject par : getParentsVector())
				for (DpVarInfo info : par.getVarsInfoMap().values())
					if (info.isDef && !varsInfo.containsKey(info.name)) varsInfo.put(info.name, info);
		}
		return varsInfo;
	}

	//! Атрибут корневого элемента XML, из которого прочитан объект
	public Object getAttribute(String sName) {
		return attributes.get(sName);
	}

	/* Иерархия и параметры */

	public DpObject getParent() {
		return parent;
	}

	public void setParent(DpObject parent) {
		this.parent = parent;
	}

	//! Объекты родительских классов (из атрибута parents описания класса)
	public Vector<DpObject> getParentsVector() {
		// Built once on first use; a parent ID the factory cannot create is left out.
		if (parents == null) {
			Vector<DpObject> vec = new Vector<DpObject>();
			for (String sID : parentIDs) {
				DpObject par = DpObjectFactory.newInstance(app).createObject(sID);
				if (par != null) vec.add(par);
			}
			parents = vec;
		}
		return parents;
	}

	//! Путь к описательным данным класса
	public String getClassDescriptionDir() {
		// Examples: "doc" gives scriptDir + "objects/doc/"; "mod:doc" gives the module path +
		// "/scripts/objects/doc/"; row "ROW" of that class gives that directory + "ROW/".
		if (parent != null)
			return parent.getClassDescriptionDir() + sShortClassID + "/";
		if (sModuleID.equals(""))
			return app.getScriptDir() + "objects/" + sClassID + "/";
		return app.getModulePath(sModuleID) + "/scripts/objects/" + sShortClassID + "/";
	}

	//! Путь (относительно каталога данных организации) к данным объектов класса
	public String getDataDir() {
		if (parent != null)
			return parent.getDataDir() + sShortClassID + "/";
		// The colon is replaced, e.g. "mod:doc" gives "objects/mod_doc/"; rows add their short ID
		// below the owner's path.
		return "objects/" + sClassID.replace(':', '_') + "/";
	}

	//! Таблица хранения XML-представлений объектов
	public String getXMLStorageTable() {
		return "^xmldocs";
	}

	//! Отображение на БД из dbmapping.xml (null, если файла нет)
	public DpDBObjectMapper getDefaultMapper() {
		// The file check runs once, even when no file exists, so this object never sees a
		// dbmapping.xml added later. The mapper class follows the object's runtime type.
		if (!bMapperRead) {
			bMapperRead = true;
			if (new File(getClassDescriptionDir() + "dbmapping.xml").exists()) {
				if (this instanceof DpDoc) mapper = new DpDBDocMapper((DpDoc)this);
				else if (this instanceof DpCl) mapper = new DpDBCLMapper((DpCl)this);
				else if (this instanceof DpPrik) mapper = new DpDBPrikMapper((DpPrik)this);
				else mapper = new DpDBObjectMapper(this);
			}
		}
		return mapper;
	}

	public DpDBObjectReader getDBReader() {
		// Stays null when there is no mapper; loadFromDB and getObjectListSQL treat that as having
		// no database mapping.
		if (reader == null && getDefaultMapper() != null)
			reader = new DpDBObjectReader(getDefaultMapper());
		return reader;
	}

	public DpObjPar getObjPar() {
		if (objPar == null)
			objPar = new DpObjPar(this);
		return objPar;
	}

	public HashMap<String, DpObjParInfo> getParInfo() {
		return getObjPar().getParInfo();
	}

	/* XML */

	public Element toXML() {
		Document doc = app.createXmlDoc();
		Element root = doc.createElement("object");
		doc.appendChild(root);
		toXML(root);
		return root;
	}

	//! Запись объекта в элемент: атрибуты ID и CLASS, переменные (vars/var) и строки (rows/object)
	public void toXML(Element root) {
		Document doc = root.getOwnerDocument();
		// Attributes read by fromXML are written first, so the ID and CLASS set next overwrite any
		// copies of them.
		for (String sAttr : attributes.keySet())
			root.setAttribute(sAttr, String.valueOf(attributes.get(sAttr)));
		root.setAttribute("ID", String.valueOf(nObjectID));
		root.setAttribute("CLASS", sClassID);
		Element elVars = doc.createElement("vars");
		root.appendChild(elVars);
		// A TreeMap copy writes the variables in name order. Null values are left out, so they
		// read back as absent.
		for (String sName : new TreeMap<String, Object>(vars).keySet()) {
			Object oVal = vars.get(sName);
			if (oVal == null) continue;
			Element elVar = doc.createElement("var");
			elVar.setAttribute("name", sName);
			elVar.setAttribute("type", getXMLType(oVal));
			elVar.setTextContent(DpAPI.obj2XmlStr(oVal, getTypeCodeOf(oVal)));
			elVars.appendChild(elVar);
		}
		for (String sRowsID : childObjectFlagsMap.keySet()) {
			Element elRows = doc.createElement("rows");
			elRows.setAttribute("ID", sRowsID);
			root.appendChild(elRows);
			// getChilds may read rows that are not loaded yet from the database, so toXML can
			// issue queries.
			for (DpObject row : getChilds(sRowsID)) {
				Element elRow = doc.createElement("object");
				row.toXML(elRow);
				elRows.appendChild(elRow);
			}
		}
	}

	private static String getXMLType(Object oVal) {
		if (oVal instanceof Date) return "date";
		if (oVal instanceof Boolean) return "bool";
		if (oVal instanceof Integer || oVal instanceof Short || oVal instanceof Byte) return "int";
		if (oVal instanceof Long) return "long";
		if (oVal instanceof BigDecimal) return "decimal";
		if (oVal instanceof Number) return "double";
		return "text";
	}

	/**
	 * Reverses getXMLType. Bad int, long or decimal text gives null; date, bool and double go
	 * through DpAPI; an unknown type returns the text itself.
	 */
	private static Object fromXMLType(String sVal, String sType) {
		if (sType.equals("date")) return DpAPI.str2Obj(sVal, DpAPI.TYPE_DATETIME);
		if (sType.equals("bool")) return DpAPI.str2Obj(sVal, DpAPI.TYPE_BOOLEAN);
		try {
			if (sType.equals("int")) return Integer.valueOf(sVal);
			if (sType.equals("long")) return Long.valueOf(sVal);
			if (sType.equals("decimal")) return new BigDecimal(sVal);
		} catch (NumberFormatException e) {
			return null;
		}
		if (sType.equals("double")) return DpAPI.str2Obj(sVal, DpAPI.TYPE_DOUBLE);
		return sVal;
	}

	//! Чтение объекта из элемента, записанного toXML
	public boolean fromXML(Element root) {
		if (root == null) return false;
		// Clear empties the vars, attributes and row lists but not varsInfo, so descriptions added
		// at run time stay.
		Clear();
		NamedNodeMap attrs = root.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		try {
			// A missing or non-numeric ID becomes 0.
			nObjectID = Long.parseLong(root.getAttribute("ID"));
		} catch (NumberFormatException e) {
			nObjectID = 0;
		}
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (!(node instanceof Element)) continue;
			Element el = (Element)node;
			if (el.getNodeName().equals("vars")) {
				// getElementsByTagName matches var elements at any depth under vars. Names go
				// through setVar and are therefore upper-cased.
				NodeList nlVars = el.getElementsByTagName("var");
				for (int n = 0; n < nlVars.getLength(); n++) {
					Element elVar = (Element)nlVars.item(n);
					setVar(elVar.getAttribute("name"), fromXMLType(elVar.getTextContent(), elVar.getAttribute("type")));
				}
			} else if (el.getNodeName().equals("rows")) {
				String sRowsID = el.getAttribute("ID");
				// A rows ID that is not in class.xml is used as the row class itself.
				String sClass = childClassMap.containsKey(sRowsID) ? childClassMap.get(sRowsID) : sRowsID;
				HashMap<Integer, Boolean> flags = getFlagsMap(sRowsID);
				NodeList nlRows = el.getChildNodes();
				for (int n = 0; n < nlRows.getLength(); n++) {
					if (!(nlRows.item(n) instanceof Element)) continue;
					DpObject row = DpObjectFactory.newInstance(app).createObject(sClass, this);
					if (row == null || !row.fromXML((Element)nlRows.item(n))) continue;
					// Row IDs are narrowed to int for the keys. All row kinds share
					// childDpObjectMap, so rows are found by ID alone.
					flags.put((int)row.getObjectID(), true);
					childDpObjectMap.put((int)row.getObjectID(), row);
				}
			}
		}
		return true;
	}

	private static String xml2Str(Element el) throws Exception {
		StringWriter sw = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(el), new StreamResult(sw));
		return sw.toString();
	}

	//! Запрос к таблице хранения XML по ИД объекта и пути данных его класса
	private PreparedStatement prepareXMLStorage(String sSQL) throws Exception {
		DBManager dbm = app.getDBManager();
		// %T is replaced before parseQuery. Parameter 1 is the object ID and parameter 2 the data
		// path, so each record is keyed by both.
		PreparedStatement ps = dbm.getConnection().prepareStatement(
				dbm.parseQuery(sSQL.replace("%T", getXMLStorageTable())));
		ps.setLong(1, nObjectID);
		ps.setString(2, getDataDir());
		return ps;
	}

	private void execXMLStorage(String sSQL, String sXML) throws Exception {
		PreparedStatement ps = prepareXMLStorage(sSQL);
		// Only the INSERT passes the XML, as parameter 3.
		if (sXML != null) ps.setString(3, sXML);
		ps.execute();
		ps.close();
		Connection conn = app.getDBManager().getConnection();
		// Commits only when the connection is not auto-committing, which lets the delete and
		// insert in storeToXML commit together.
		if (!conn.getAutoCommit()) conn.commit();
	}

	//! Загрузка объекта из таблицы хранения XML
	public boolean loadFromXML() {
		isLoadedFromDB = false;
		String sXML = null;
		try {
			// Any database error is printed and handled like a missing record, so the method
			// returns false.
			PreparedStatement ps = prepareXMLStorage("SELECT FDATA FROM %T WHERE FWID = ? AND FPATH = ?");
			ResultSet rs = ps.executeQuery();
			if (rs.next()) sXML = rs.getString(1);
			rs.close();
			ps.close();
		} catch (Exception e) {
			System.err.println("DpObject.loadFromXML: " + e.getMessage());
		}
		if (sXML == null) return false;
		Document doc = DebetApp.getXMLFromStr(sXML);
		return doc != null && fromXML(doc.getDocumentElement());
	}

	public boolean loadFromXML(long nID) {
		setObjectID(nID);
		return loadFromXML();
	}

	//! Сохранение XML-представления объекта в таблицу хранения
	public boolean storeToXML() {
		Connection conn = null;
		boolean bAuto = false;
		try {
			String sXML = xml2Str(toXML());
			conn = app.getDBManager().getConnection();
			// Auto-commit is turned off so that the delete and the insert commit together in
			// execXMLStorage. The rollback and the restore in finally happen only when this method
			// changed the setting.
			bAuto = conn.getAutoCommit();
			if (bAuto) conn.setAutoCommit(false);
			PreparedStatement ps = prepareXMLStorage("DELETE FROM %T WHERE FWID = ? AND FPATH = ?");
			ps.execute();
			ps.close();
			execXMLStorage("INSERT INTO %T (FWID, FPATH, FDATA) VALUES (?, ?, ?)", sXML);
			return true;
		} catch (Exception e) {
			if (conn != null && bAuto) try { conn.rollback(); } catch (Exception e2) { }
			System.err.println("DpObject.storeToXML: " + e.getMessage());
			return false;
		} finally {
			if (conn != null && bAuto) try { conn.setAutoCommit(true); } catch (Exception e3) { }
		}
	}

	//! Удаление объекта: его XML-представления и записей в БД
	public boolean del() {
		try {
			// The XML record is deleted first; if that fails, the database records are left alone
			// and false is returned.
			execXMLStorage("DELETE FROM %T WHERE FWID = ? AND FPATH = ?", null);
		} catch (Exception e) {
			System.err.println("DpObject.del: " + e.getMessage());
			return false;
		}
		if (getDefaultMapper() != null)
			app.delObjFromDB((int)nObjectID, this, getDefaultMapper(), null);
		return true;
	}

	//! Очистка данных объекта
	public void Clear() {
		vars.clear();
		attributes.clear();
		nObjectID = 0;
		isLoadedFromDB = false;
		resetChilds();
	}

	/* БД */

	//! Загрузка объекта из БД: переменные по dbmapping.xml, список строк, экстов
	public boolean loadFromDB(long nID) {
		setObjectID(nID);
		DpDBObjectReader rd = getDBReader();
		// isLoadedFromDB is set only after the reader succeeds; getChild reads missing rows from
		// the database only when it is true.
		if (rd == null || !rd.readObject(this)) return false;
		isLoadedFromDB = true;
		resetChilds();
		// Only row IDs are listed here, with flag false; each row is read by getChild when it is
		// first asked for.
		loadRowsFromDB();
		try {
			Vector<DpETable> extTables = getExtTables();
			String[] labels = getExtTieLabels();
			for (int i = 0; i < extTables.size(); i++) {
				DpETable etbl = extTables.get(i);
				if (etbl == null) continue;
				// Labels beyond getExtTieLabels are named from the index, e.g. i = 2 with one
				// label gives "ext1".
				String sLabel = i < labels.length ? labels[i] : "ext" + (i - 1);
				for (FieldInfo fi : etbl.getFieldsInfo())
					setVar(getExtVarName(sLabel, fi.getName()), etbl.getValue(Long.valueOf(nObjectID), fi.getName()));
				etbl.close();
			}
		} catch (Exception e) {
			// Ext errors are only printed; the main variables were read, so the method still
			// returns true.
			System.err.println("DpObject.loadFromDB (ext): " + e.getMessage());
		}
		return true;
	}

	private static String getExtVarName(String sLabel, String sField) {
		// Label "#" with field NAME gives "#NAME"; label "L" gives "L.NAME".
		return sLabel.equals("#") ? "#" + sField : sLabel + "." + sField;
	}

	//! Пустые списки строк для всех классов строк
	private void resetChilds() {
		childDpObjectMap.clear();
		childObjectFlagsMap.clear();
		// Every row kind gets an empty flag map, so toXML writes a rows element even for kinds
		// with no rows.
		for (String sRowsID : childClassMap.keySet())
			getFlagsMap(sRowsID);
	}

	private HashMap<Integer, Boolean> getFlagsMap(String sRowsID) {
		HashMap<Integer, Boolean> flags = childObjectFlagsMap.get(sRowsID);
		if (flags == null) {
			// LinkedHashMap keeps row IDs in insertion order, and getChilds and toXML follow that
			// order.
			flags = new LinkedHashMap<Integer, Boolean>();
			childObjectFlagsMap.put(sRowsID, flags);
		}
		return flags;
	}

	//! SQL-запрос списка строк (или только их ключей) объекта obj, привязанных к данному через поле из Rows
	protected String getObjectListSQL(DpObject obj, boolean onlyIDs) {
		if (obj.getDBReader() == null || getDBReader() == null) return null;
		// The link field comes from this object's reader, looked up by the row's table. With no
		// field the rows are not linked in the database, and null is returned.
		String refField = getDBReader().getRefField(obj.getDBReader().getTableName());
		if (refField == null || refField.equals("")) return null;
		// Example: onlyIDs with object ID 15 gives SELECT FWID FROM <row FROM part> WHERE <link
		// field> = 15.
		return "SELECT " + (onlyIDs ? "FWID" : "*") + " FROM " + obj.getDBReader().parseFrom(obj)
				+ " WHERE " + refField + " = " + getObjectID();
	}

	//! Загрузка списка строк из БД (сами строки читаются при обращении)
	protected void loadRowsFromDB() {
		for (String sRowsID : childClassMap.keySet()) {
			HashMap<Integer, Boolean> flags = getFlagsMap(sRowsID);
			DpObject obj = DpObjectFactory.newInstance(app).createObject(childClassMap.get(sRowsID), this);
			String sSQL = obj == null ? null : getObjectListSQL(obj, true);
			if (sSQL == null) continue;
			DpXTable tbl = app.OpenTable("s", sSQL);
			while (!tbl.isEOF()) {
				Object oID = tbl.getValue("FWID");
				// FWID is narrowed to int; false marks the row as listed but not loaded.
				if (oID != null) flags.put(((Number)oID).intValue(), false);
				tbl.moveNext();
			}
			tbl.close();
		}
	}

	//! Загрузка всех строк (со своими строками и экстами) из БД
	protected void loadAllRowsFromDB() {
		// Unlike loadRowsFromDB, this reads rows in full from one query per row kind and recurses
		// into each row's own rows.
		resetChilds();
		for (String sRowsID : childClassMap.keySet()) {
			HashMap<Integer, Boolean> flags = getFlagsMap(sRowsID);
			DpObject obj = DpObjectFactory.newInstance(app).createObject(childClassMap.get(sRowsID), this);
			String sSQL = obj == null ? null : getObjectListSQL(obj, false);
			if (sSQL == null) continue;
			DpMTable tbl = (DpMTable)app.OpenTable("m", sSQL);
			// Exts are tied to the query table before the loop, so fillExt can read each record's
			// ext values.
			tieExts(obj, tbl);
			while (!tbl.isEOF()) {
				Object oID = tbl.getValue("FWID");
				// A row ID that is already loaded, in any row kind, is skipped.
				if (oID != null && !childDpObjectMap.containsKey(((Number)oID).intValue())) {
					int nID = ((Number)oID).intValue();
					// obj is reassigned, so each next row is cloned from the row read before it
					// and starts with that row's variables.
					obj = (DpObject)obj.clone();
					obj.setObjectID(nID);
					obj.isLoadedFromDB = true;
					// getObjectListSQL returned SQL only if the row class has a reader, so one is
					// present here.
					obj.getDBReader().readFromTable(obj, tbl);
					obj.loadAllRowsFromDB();
					fillExt(obj, tbl);
					flags.put(nID, true);
					childDpObjectMap.put(nID, obj);
				}
				tbl.moveNext();
			}
			tbl.close();
		}
	}

	//! Строки указанного класса строк
	public DpObject[] getChilds(String sRowsID) {
		HashMap<Integer, Boolean> flags = childObjectFlagsMap.get(sRowsID);
		if (flags == null) return new DpObject[0];
		ArrayList<DpObject> list = new ArrayList<DpObject>();
		// Iterates over a copy of the keys while getChild updates the same map; rows that cannot
		// be read are left out.
		for (Integer nID : new ArrayList<Integer>(flags.keySet())) {
			DpObject row = getChild(sRowsID, nID);
			if (row != null) list.add(row);
		}
		return list.toArray(new DpObject[list.size()]);
	}

	//! Строка по ИД (не загруженная ранее читается из БД)
	public DpObject getChild(String sRowsID, Integer nID) {
		DpObject row = childDpObjectMap.get(nID);
		if (row != null) return row;
		HashMap<Integer, Boolean> flags = childObjectFlagsMap.get(sRowsID);
		// Only listed IDs are read, and only for an object loaded from the database; otherwise the
		// row is absent.
		if (flags == null || !flags.containsKey(nID) || !isLoadedFromDB) return null;
		row = DpObjectFactory.newInstance(app).createObject(childClassMap.get(sRowsID), this);
		if (row == null || !row.loadFromDB(nID)) return null;
		flags.put(nID, true);
		childDpObjectMap.put(nID, row);
		return row;
	}

	public ListIterator<DpObject> getRowsIterator(String sRowsID) {
		// The iterator runs over a copy, so adding or removing through it does not change the
		// object's rows.
		return new ArrayList<DpObject>(java.util.Arrays.asList(getChilds(sRowsID))).listIterator();
	}

	//! Строки, отсортированные по списку переменных sort (через запятую)
	@SuppressWarnings("unchecked")
	public ListIterator<DpObject> getRowsIterator(String sRowsID, String sort) {
		ArrayList<DpObject> list = new ArrayList<DpObject>();
		HashMap<Integer, Boolean> flags = childObjectFlagsMap.get(sRowsID);
		if (flags != null) {
			ArrayList<Integer> ids = new ArrayList<Integer>(flags.keySet());
			// The IDs are ordered with DpObjectComparator, using sort and this object, and the
			// rows are then fetched in that order.
			Collections.sort(ids, new DpObjectComparator(sort, this, sRowsID));
			for (Integer nID : ids) {
				DpObject row = getChild(sRowsID, nID);
				if (row != null) list.add(row);
			}
		}
		return list.listIterator();
	}

	//! Строки ROW в виде таблицы
	public DpXTable getRowTable() {
		return new DpDocRowTable(this, "ROW");
	}

	/* Эксты */

	//! Таблицы экстов объекта (по одной на метку из getExtTieLabels)
	protected Vector<DpETable> getExtTables() {
		// No exts by default; subclasses return one table per label.
		return new Vector<DpETable>();
	}

	//! Связка таблицы строк tbl с экстами строк obj
	protected void tieExts(DpObject obj, DpMTable tbl) {
	}

	//! Перенос значений экстов текущей записи tbl в переменные строки obj (#поле, метка.поле)
	protected void fillExt(DpObject obj, DpMTable tbl) {
		for (String sLabel : getExtTieLabels()) {
			// Values come from tbl under the composed names (#FIELD, label.FIELD), not from etbl;
			// etbl only supplies the field list.
			DpMTable etbl = tbl.GetTie(sLabel);
			if (etbl == null) continue;
			for (FieldInfo fi : etbl.getFieldsInfo()) {
				String sVar = getExtVarName(sLabel, fi.getName());
				obj.setVar(sVar, tbl.getValue(sVar));
			}
		}
	}

	//! Метки (суффиксы таблиц), по которым эксты связываются с объектом
	protected String[] getExtTieLabels() {
		// The default single label "#" gives variables named #FIELD.
		return new String[]{ "#" };
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			// super.clone shares the parents vector, mapper, reader and objPar references with the
			// copy. The maps are copied so that the copy's variables and row lists change on their
			// own, though the row objects stay shared.
			DpObject obj = (DpObject)super.clone();
			obj.vars = (HashMap<String, Object>)vars.clone();
			obj.varsInfo = (HashMap<String, DpVarInfo>)varsInfo.clone();
			obj.attributes = (HashMap<String, Object>)attributes.clone();
			obj.childClassMap = (HashMap<String, String>)childClassMap.clone();
			obj.childDpObjectMap = (HashMap<Integer, DpObject>)childDpObjectMap.clone();
			// Flag maps are copied one level deep and keep their LinkedHashMap order.
			obj.childObjectFlagsMap = new HashMap<String, HashMap<Integer, Boolean>>();
			for (String sRowsID : childObjectFlagsMap.keySet())
				obj.childObjectFlagsMap.put(sRowsID, new LinkedHashMap<Integer, Boolean>(childObjectFlagsMap.get(sRowsID)));
			return obj;
		} catch (CloneNotSupportedException e) {
			// Not reached, since the class implements Cloneable.
			return null;
		}
	}
}
