/*
 * Handles the VIEWS section. Each view or query element with path and name attributes becomes a
 * DpSTRUViewInfo added to the holder, and the reader is then switched to a new QueryParser bound
 * to this parser and that view. Any end tag that reaches this handler clears the current view, and
 * the VIEWS end tag gives control back to the root parser.
 */
package org.ixvefen.AlexL.JDBCManager.DpSTRU.parser;

import java.util.HashMap;

import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUViewInfo;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderAdapter;

public class DpSTRUViewsParser extends XMLReaderAdapter {
	
	private DpSTRUParser parent;
	private DpSTRUViewInfo currentView = null;
	QueryParser queryParser = null;
	private HashMap<String, ContentHandler> contentHandlers = new HashMap<String, ContentHandler>();
	
	public DpSTRUViewsParser(DpSTRUParser parentParser) throws SAXException {
		parent = parentParser;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// View and query elements are read the same way, from the same attribute names.
		if (!"view".equals(localName) && !"query".equals(localName))
			return;
		String path = atts.getValue("", "path");
		String name = atts.getValue("", "name");
		String attr = atts.getValue("", "attr");
		String rem = atts.getValue("", "rem");
		
		// Without both attributes no view is made and the handler is not switched, so the
		// following events still arrive here.
		if (path == null || name == null) {
			return;
		}
		
		DpSTRUViewInfo view = new DpSTRUViewInfo(parent.getSTRUHolder());
		view.setBase(path);
		view.setName(name);
		view.setAttr(attr == null ? "" : attr);
		view.setRem(rem == null ? "" : rem);
		currentView = view;
		parent.getSTRUHolder().addView(view);

		// A new QueryParser is created for each view and receives the events that follow its start
		// tag.
		this.parent.getParser().setContentHandler(new QueryParser(this, currentView));
	}
	
	XMLReader getParser() {
		return parent.getParser();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Because this runs on every end tag, getCurrentView returns null whenever this handler is
		// the active one after a close.
		currentView = null;
		if ("VIEWS".equals(localName)) { // Отведение назад
			this.parent.getParser().setContentHandler(this.parent);
		}
	}
	
	public DpSTRUViewInfo getCurrentView() {
		return currentView;
	}
}
