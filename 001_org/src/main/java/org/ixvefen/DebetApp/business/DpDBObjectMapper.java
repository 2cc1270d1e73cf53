/*
 * Reads an object's dbmapping.xml into lists of main tables, mapped fields, detail tables and
 * constrained field groups. It then merges in what each parent object's default mapper holds. The
 * constructor runs load before loadParents, because merging needs the main tables. Lookups by
 * table, column or variable name ignore case. Callers read the mapping through the getters, which
 * expose the lists themselves.
 */
package org.ixvefen.DebetApp.business;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.ixvefen.AlexL.JDBCManager.IDBMapper;
import org.ixvefen.DebetApp.DebetApp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpDBObjectMapper implements IDBMapper{
	/**
	 * Main tables from the Header section; the first one is the default table for fields that name
	 * none.
	 */
	ArrayList<Table> tables = new ArrayList<Table>();
	ArrayList<Field> fields = new ArrayList<Field>();
	/**
	 * Detail tables from the Rows section, each with its reference field; parents' detail tables
	 * are appended here too.
	 */
	ArrayList<Table> rowsTables = new ArrayList<Table>();
	ArrayList<ConstrRow> constrRows = new ArrayList<ConstrRow>();
	
	
	/**
	 * load must run first: loadParents attaches inherited fields to tables that load has filled.
	 */
	public DpDBObjectMapper(DpObject obj){
		load(obj);
		loadParents(obj);
	}
		

	protected void loadParents(DpObject obj){
		// With no own tables there is nowhere to attach inherited fields, so nothing is merged,
		// including detail tables.
		if (tables.size() == 0) return;
		Vector<DpObject> vecParents = obj.getParentsVector();
		Iterator<DpObject> iter = vecParents.iterator();
		while(iter.hasNext()){
			DpObject parent = iter.next();
			DpDBObjectMapper parMapper = parent.getDefaultMapper();
			if (parMapper == null) continue;
			// This local list shadows the field, hence this.fields below.
			ArrayList<Field> fields = parMapper.getFields();
			Iterator<Field> iterFields = fields.iterator();
			while(iterFields.hasNext()){
				Field field = iterFields.next();
				// A * table marks a parent field that fits any owner; a copy aimed at this
				// mapper's first table is used so the parent's Field stays unchanged.
				if (field.table.equals("*")){
					Field newField = new Field();
					newField.name = field.name;
					newField.varName = field.varName;
					newField.table = tables.get(0).name;
					field = newField;
				}
				// Only fields on tables this mapper owns are taken, and a name already mapped for
				// that table is skipped; other parent Field objects are shared rather than copied.
				if (isTable(field.table) && !isField(field.table, field.name)) this.fields.add(field);
			}			
			// Parent detail tables are appended without a duplicate check; any exception is
			// ignored and the next parent is processed.
			try{
				ArrayList<Table> rowsTables = parMapper.getRowsTables();
				Iterator<Table> iterTables = rowsTables.iterator();
				while(iterTables.hasNext()){
					Table table = iterTables.next();
					this.rowsTables.add(table);
				}
			}catch(Exception e){
				
			}
		}		
	}
	public boolean isTable(String tableName){
		Iterator<Table> iter = tables.iterator();
		while (iter.hasNext()){
			Table table = iter.next();
			if (table.name.equalsIgnoreCase(tableName)) return true;
		}
		return false;
	}
	public boolean isField(String tableName, String fieldName){
		Iterator<Field> iter = fields.iterator();
		while (iter.hasNext()){
			Field field = iter.next();
			if (field.name.equalsIgnoreCase(fieldName) && field.table.equalsIgnoreCase(tableName)){
				return true;
			}
		}
		return false;
	}	
	/**
	 * Matches by column name alone, so one name in several tables yields several entries; the
	 * array is empty when none match.
	 */
	public Field[] getField(String fieldName){
		ArrayList<Field> ret = new ArrayList<Field>();
		Iterator<Field> iter = fields.iterator();
		while (iter.hasNext()){
			Field field = iter.next();
			if (field.name.equalsIgnoreCase(fieldName)) ret.add(field);
		}
		return ret.toArray(new Field[ret.size()]);
	}
	
	public Field[] getFieldsByVar(String varName){
		ArrayList<Field> ret = new ArrayList<Field>();
		Iterator<Field> iter = fields.iterator();
		while (iter.hasNext()){
			Field field = iter.next();
			if (field.varName.equalsIgnoreCase(varName)) ret.add(field);
		}
		return ret.toArray(new Field[ret.size()]);
	}

	protected void load(DpObject obj){
		String fileName = obj.getClassDescriptionDir() + "dbmapping.xml";
		// With no mapping file all lists stay empty instead of failing.
		if (!new File(fileName).exists()) return;
		Document doc = DebetApp.openXmlFile(fileName);
		Element mapper = doc.getDocumentElement();
		if (mapper == null) return;
		Element header = null;
		try{
			NodeList nodes = mapper.getElementsByTagName("Header");
			if (nodes.getLength() == 0) return;
			header = (Element)nodes.item(0);			
			if (header == null) return;
		}catch (Exception e){
			return;
		}
		NodeList tableNodes = header.getElementsByTagName("table");
		for (int n = 0; n < tableNodes.getLength(); n++){
			Element el = (Element)tableNodes.item(n);
			String tblName = el.getAttribute("name");
			if (tblName == null || tblName.equals("")) continue;
			String sIDFld = el.getAttribute("ID");
			// A table without an ID attribute uses FWID as its key column.
			if (sIDFld == null || sIDFld.equals("")) sIDFld = "FWID";
			Table table = new Table();
			table.name = tblName.toUpperCase();
			table.idfld = sIDFld;
			tables.add(table);
		}
		NodeList fieldNodes = header.getElementsByTagName("field");
		for (int n = 0; n < fieldNodes.getLength(); n++){
			Element el = (Element)fieldNodes.item(n);
			String tblName = el.getAttribute("table");
			String varName = el.getAttribute("var");
			// A field without a table goes to the first declared table; names are upper-cased to
			// match Table.name.
			if (tblName == null || tblName.isEmpty()) tblName = tables.get(0).name;
			tblName = tblName.toUpperCase();
			String fieldName = el.getAttribute("name");
			if (fieldName == null || fieldName.isEmpty()) continue;
			Field field = new Field();
			field.name = fieldName;
			field.table = tblName;
			field.varName = varName;
			fields.add(field);
		}		
		NodeList rowsNodes = mapper.getElementsByTagName("Rows");
		if (rowsNodes != null && rowsNodes.getLength() != 0){
			// This local list shadows the tables field only within this block; later code uses the
			// field again.
			NodeList tables = ((Element)rowsNodes.item(0)).getElementsByTagName("table");
			for (int n = 0; n < tables.getLength(); n++){
				Element el = (Element)tables.item(n);
				String sTblName = el.getAttribute("name");
				String sFldName = el.getAttribute("reffield");
				// A detail table needs both a name and a reffield; incomplete entries are skipped.
				if (sTblName == null || sTblName.equals("") || sFldName == null || sFldName.equals("")) continue;
				Table table = new Table();
				table.reffld = sFldName;
				table.name = sTblName.toUpperCase();
				rowsTables.add(table);
			}
		}
		
		// Each ConstrRow becomes a group of fields with an optional table; its noGenID and nodel
		// flags are true only for the text true, in any letter case.
		NodeList constrRowsNodes = mapper.getElementsByTagName("ConstrRow");
		for (int nCR = 0; nCR < constrRowsNodes.getLength(); nCR++){
			ConstrRow cr = new ConstrRow();
			Element elCr = (Element)constrRowsNodes.item(nCR);
			String sTbl = elCr.getAttribute("table");
			if (sTbl != null && !sTbl.isEmpty()) cr.tableName = sTbl.toUpperCase();
			
			NodeList flds = elCr.getElementsByTagName("field");
			cr.noGenID = ("true".equalsIgnoreCase(elCr.getAttribute("noGenID"))); 
			cr.noDel = ("true".equalsIgnoreCase(elCr.getAttribute("nodel"))); 
			for (int n = 0; n < flds.getLength(); n++){
				Element el = (Element)flds.item(n);
				String tblName = el.getAttribute("table");
				String varName = el.getAttribute("var");
				if (tblName == null || tblName.isEmpty()) tblName = tables.get(0).name;
				tblName = tblName.toUpperCase();
				String fieldName = el.getAttribute("name");
				if (fieldName == null) continue;
				Field field = new Field();
				field.name = fieldName;
				field.table = tblName;
				field.varName = varName;
				cr.fields.add(field);
			}
			// Groups that have no fields are dropped.
			if (cr.fields.size() > 0) constrRows.add(cr);
		}
		
	}
	/**
	 * The getters return the live lists, so a caller that changes them changes this mapper.
	 */
	public ArrayList<ConstrRow> getConstrRows(){
		return constrRows;
	}
	public ArrayList<Field> getFields() {
		return fields;
	}
	public ArrayList<Table> getRowsTables() {
		return rowsTables;
	}
	public ArrayList<Table> getTables(){
		return tables;
	}
	
	
}
