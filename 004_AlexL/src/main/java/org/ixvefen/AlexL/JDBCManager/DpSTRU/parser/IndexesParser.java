/*
 * Handles an INDEXES section. Each INDEX element with name and fields attributes becomes a
 * DpSTRUIndexInfo added to the open pattern. The start tag check is case-sensitive, while the
 * INDEXES end tag is matched ignoring case.
 */
package org.ixvefen.AlexL.JDBCManager.DpSTRU.parser;

import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUIndexInfo;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderAdapter;

class IndexesParser extends XMLReaderAdapter {
	
	private DpSTRUPatternParser parent;
	
	IndexesParser(DpSTRUPatternParser parent) throws SAXException {
		this.parent = parent;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Отведение назад
		if ("INDEXES".equalsIgnoreCase(localName)) {
			parent.getParser().setContentHandler(parent);
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if ("INDEX".equals(localName)) {
			String name = atts.getValue("", "name");
			String fields = atts.getValue("", "fields");
			if (name == null || fields == null) {
				return;
			}
			
			String type = atts.getValue("", "type");
			DpSTRUIndexInfo index = new DpSTRUIndexInfo();
			index.setName(name);
			// The type is set only when it is present and non-empty; otherwise DpSTRUIndexInfo
			// keeps its own default.
			if (type != null && !type.isEmpty())
				index.setType(type);
			// Splitting does not trim, so "ID, NAME" yields "ID" and " NAME".
			index.addFields(fields.split(","));
			// This call requires an open pattern, because getCurrentPattern is dereferenced
			// without a check.
			parent.getCurrentPattern().addIndex(index);
		}
	}
}
