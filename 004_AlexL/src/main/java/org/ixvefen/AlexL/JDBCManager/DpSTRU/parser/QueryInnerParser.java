/*
 * Acts as the SAX content handler while the parser is inside a query element, gathering its text
 * and handing control back to the parent QueryParser when the element ends.
 */
package org.ixvefen.AlexL.JDBCManager.DpSTRU.parser;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderAdapter;

/**
 * Collects the text of the query tag of a view description
 */
class QueryInnerParser extends XMLReaderAdapter {
	
	private QueryParser parent;
	private StringBuilder query = new StringBuilder();
	
	QueryInnerParser(QueryParser parent) throws SAXException {
		this.parent = parent;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text may arrive in several chunks, and the text of nested elements is appended too.
		query.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Отведение назад
		if ("query".equals(localName)) {
			parent.getCurrentView().setQuery(query.toString().trim());
			parent.getParser().setContentHandler(parent);
		}
	}
}
