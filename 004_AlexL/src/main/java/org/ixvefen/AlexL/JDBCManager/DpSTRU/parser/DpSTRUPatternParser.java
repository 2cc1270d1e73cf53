/*
 * Handles the PATTERNS section. The first element seen while no pattern is open starts a pattern
 * named by that element's local name. PARENTS, FIELDS and INDEXES children are routed to
 * sub-parsers, which read the open pattern through getCurrentPattern. A closing tag matching the
 * pattern's name stores the pattern in the holder, and the PATTERNS closing tag returns control to
 * the root parser.
 */
package org.ixvefen.AlexL.JDBCManager.DpSTRU.parser;

import java.util.HashMap;

import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUPattern;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderAdapter;

public class DpSTRUPatternParser extends XMLReaderAdapter {
	
	private DpSTRUParser parent;
	private HashMap<String, ContentHandler> contentHandlers = new HashMap<String, ContentHandler>();
	private DpSTRUPattern currentPattern = null;
	
	public DpSTRUPatternParser(DpSTRUParser parent) throws SAXException {
		this.parent = parent;
		contentHandlers.put("PARENTS", new ParentsParser(this));
		contentHandlers.put("FIELDS", new FieldsParser(this));
		contentHandlers.put("INDEXES", new IndexesParser(this));
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		ContentHandler handler = contentHandlers.get(localName);
		if (handler != null)
			parent.getParser().setContentHandler(handler);
		// Example: <ACCOUNT><FIELDS>…</FIELDS></ACCOUNT> opens a pattern named ACCOUNT, and the
		// later FIELDS start tag reuses it rather than creating another.
		if (currentPattern == null) {
			currentPattern = parent.getSTRUHolder().createPattern(localName);
			return;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("PATTERNS".equals(localName)) {
			parent.getParser().setContentHandler(parent);
			return;
		}
		
		// The match ignores case, so </account> closes ACCOUNT. Any other end tag leaves the
		// pattern open.
		if (currentPattern != null && currentPattern.getName().equalsIgnoreCase(localName)) {
			parent.getSTRUHolder().addPattern(currentPattern);
			currentPattern = null;
			return;
		}
	}
	DpSTRUPattern getCurrentPattern() {
		return currentPattern;
	}
	XMLReader getParser() {
		return parent.getParser();
	}
}
