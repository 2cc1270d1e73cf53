/*
 * Handles a FIELDS section of the open pattern. Each child element with a type attribute adds a
 * field named by the element's local name, with attr and default set to "" when they are missing.
 * The FIELDS end tag returns control to the pattern parser.
 */
package org.ixvefen.AlexL.JDBCManager.DpSTRU.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderAdapter;

class FieldsParser extends XMLReaderAdapter {
	
	private DpSTRUPatternParser parent;
	
	FieldsParser(DpSTRUPatternParser parent) throws SAXException {
		this.parent = parent;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Отведение назад
		if ("FIELDS".equals(localName)) {
			parent.getParser().setContentHandler(parent);
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		String type = atts.getValue("", "type");
		String attr = atts.getValue("", "attr");
		String def = atts.getValue("", "default");
		
		if (type == null) {
			return;
		}
		
		// Fields are dropped rather than failing when no pattern is open.
		if (parent.getCurrentPattern() == null) {
			return;
		}
		
		parent.getCurrentPattern().addField(localName, type, (attr != null ? attr : ""), (def != null ? def : ""));
	}
}
