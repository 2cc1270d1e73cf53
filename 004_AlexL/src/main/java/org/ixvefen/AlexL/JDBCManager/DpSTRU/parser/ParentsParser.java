/*
 * Handles a PARENTS section. Each PARENT element with a pattern attribute adds that name as a
 * parent of the open pattern, and the PARENTS end tag returns control to the pattern parser.
 */
package org.ixvefen.AlexL.JDBCManager.DpSTRU.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderAdapter;

class ParentsParser extends XMLReaderAdapter {
	
	private DpSTRUPatternParser parent;
	
	ParentsParser(DpSTRUPatternParser parent) throws SAXException {
		this.parent = parent;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Отведение назад
		if ("PARENTS".equals(localName)) {
			parent.getParser().setContentHandler(parent);
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if ("PARENT".equals(localName) && atts.getValue("", "pattern") != null) {
			parent.getCurrentPattern().addParent(atts.getValue("", "pattern"));
		}
	}
}
