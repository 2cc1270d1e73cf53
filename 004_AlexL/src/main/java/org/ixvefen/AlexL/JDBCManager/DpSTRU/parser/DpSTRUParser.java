/*
 * Reads a structure description XML with SAX and fills the DpSTRUHolder it was given. It is the
 * root content handler: when a start tag's local name is TABLES, PATTERNS or VIEWS, it switches
 * the shared reader to the matching sub-parser, and that sub-parser switches back on its own
 * closing tag. The reader is created inside parse, so getParser returns null until parse has been
 * called.
 */
package org.ixvefen.AlexL.JDBCManager.DpSTRU.parser;

import java.io.IOException;
import java.util.HashMap;

import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUHolder;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderAdapter;
import org.xml.sax.helpers.XMLReaderFactory;

public class DpSTRUParser extends XMLReaderAdapter
{

	private DpSTRUHolder			holder;
	private XMLReader				parser;

	private HashMap<String, ContentHandler>	contentHandlers	= new HashMap<String, ContentHandler>();

	public DpSTRUParser(DpSTRUHolder holder) throws SAXException 
	{
		this.holder = holder;
		contentHandlers.put("TABLES", new DpSTRUTablesParser(this));
		contentHandlers.put("PATTERNS", new DpSTRUPatternParser(this));
		contentHandlers.put("VIEWS", new DpSTRUViewsParser(this));
	}

	public DpSTRUHolder getSTRUHolder()
	{
		return holder;
	}

	@Override
	public void parse(String systemId) throws IOException, SAXException
	{
		parser = XMLReaderFactory.createXMLReader();
		// Запрет внешних сущностей
		try
		{
			// If the reader rejects either feature, the SAXException is swallowed and parsing
			// continues with the reader's default entity handling.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e)
		{
		}
		// All sub-parsers swap handlers on this one reader, so it must stay the reader that
		// getParser returns for the whole parse.
		parser.setContentHandler(this);
		parser.parse(systemId);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		// The lookup is case-sensitive. The root element and any other unmatched tags are ignored,
		// and this handler stays active.
		ContentHandler handler = contentHandlers.get(localName);
		if (handler != null) parser.setContentHandler(handler);
	}
	XMLReader getParser() {
		return parser;
	}
}
