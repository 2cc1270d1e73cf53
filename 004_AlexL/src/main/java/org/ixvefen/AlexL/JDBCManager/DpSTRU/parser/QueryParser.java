package org.ixvefen.AlexL.JDBCManager.DpSTRU.parser;

import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUViewInfo;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderAdapter;

/**
 * Used for parsing the query section of a view description
 */
class QueryParser extends XMLReaderAdapter {
    private DpSTRUViewsParser parent;
    private DpSTRUViewInfo viewInfo;    

    /**
     * A simple constructor.
     *
     * Set the parser that was used as the parent and keep
     *  the DpSTRUViewInfo we are going to fill with the information
     *
     * @param parent The parent SAX parser
     * @param viewInfo The view being filled
     */
    QueryParser(DpSTRUViewsParser parent, DpSTRUViewInfo viewInfo) throws SAXException {
        this.parent = parent;
        this.viewInfo = viewInfo;
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The end of the query section. It's time to return
        parent.getParser().setContentHandler(parent);
    }

    public void startElement(String uri, String localName, String qName, 
                             Attributes atts) throws SAXException {
        if ("query".equals(localName)) {
            // For the query tag start the inner parser
            parent.getParser().setContentHandler(new QueryInnerParser(this));
        }
    }

    XMLReader getParser() {
        return parent.getParser();
    }
    
    public DpSTRUViewInfo getCurrentView() {
        return viewInfo;
    }
}
