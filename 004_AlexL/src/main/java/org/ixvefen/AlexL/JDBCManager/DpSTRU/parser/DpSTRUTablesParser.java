/*
 * Handles the TABLES section. Each table element that has path, table and pattern attributes
 * becomes a DpSTRUTableInfo added to the holder. Text content is kept in context, and at each end
 * tag it becomes the remark of the latest table if that table's remark is still empty. The TABLES
 * closing tag hands control back to the root parser.
 */
package org.ixvefen.AlexL.JDBCManager.DpSTRU.parser;

import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUTableInfo;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderAdapter;

public class DpSTRUTablesParser extends XMLReaderAdapter {
	
	private DpSTRUParser parent;
	
	public DpSTRUTablesParser(DpSTRUParser parent) throws SAXException {
		this.parent = parent;
	}
	
	/**
	 * Holds the most recently created table. It is never cleared, so every later end tag may still
	 * fill its empty remark.
	 */
	private DpSTRUTableInfo table = null;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		
		if (!"table".equals(localName))
			return;
		String path = atts.getValue("", "path");
		String name = atts.getValue("", "table");
		String pattern = atts.getValue("", "pattern");
		String sys = atts.getValue("", "sys");
		String attr = atts.getValue("", "attr");
		String rem = atts.getValue("", "rem");
		
		// An element missing any of the three required attributes is skipped, and the previous
		// table stays current.
		if (path == null || name == null || pattern == null) {
			return;
		}
		
		table = new DpSTRUTableInfo(parent.getSTRUHolder());
		table.setBase(path);
		table.setName(name);
		table.setPattern(pattern);
		// Absent optional attributes become "", which lets endElement test the remark for
		// emptiness.
		table.setAttr(attr == null ? "" : attr);
		table.setSys(sys == null ? "" : sys);
		table.setRem(rem == null ? "" : rem);
		parent.getSTRUHolder().addTable(table);
	}
	
	private String context = "";
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Context is reset on every call, so only the last text chunk before an end tag counts.
		// Text containing a tab, such as indentation, leaves context empty.
		context = "";
		// The whole buffer is turned into a string and then cut to the given range. For example,
		// start 10 and length 5 keep characters 10 to 14.
		String str = (new String(ch)).substring(start, start + length);
		if (str != null && !str.contains("\t")) context = str;
		super.characters(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("TABLES".equals(localName)) parent.getParser().setContentHandler(parent);
		if (context != null) {
			// Only an empty remark is filled, so a rem attribute takes precedence over element
			// text.
			if (table != null && "".equals(table.getRem())) table.setRem(context);
		}
	}
}
