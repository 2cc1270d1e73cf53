/*
 * Holds named DpStyle objects, fills them from an XML file and applies them to SWT controls.
 * fillFromXML loads the document through DebetApp.openXmlFile and passes every Style element to
 * fillStyle. fillStyle builds a DpStyle from the font, forecolor and backcolor children and
 * registers it. apply looks a name up and lets the style adopt the control. Only the first
 * registration of a name counts; later ones are ignored.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.HashMap;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpStyleHolder {
	private HashMap<String, DpStyle> styles = new HashMap<String, DpStyle>();
	
    /**
     * An existing name keeps its style; to replace it, call removeStyle first.
     */
    public void addStyle(String styleName, DpStyle style) { 
        if ( ! styles.containsKey(styleName) ) {
        	styles.put(styleName, style);
        }
    }
    
    public void removeStyle(String styleName) {
        if ( styles.containsKey(styleName) ) {
        	styles.remove(styleName);
        }
    }

    public DpStyle getStyle(String styleName) {
        if ( styles.containsKey(styleName) ) {
        	return styles.get(styleName);
        }
        return null;
    }   

    /**
     * An unknown name leaves the control untouched; the control is returned either way, so the
     * call can sit inside an expression.
     */
    public Control apply(String styleName, Control ctrl) {   
        if ( styles.containsKey(styleName) ) {
        	DpStyle style = styles.get(styleName); 
        	style.adopt(ctrl);
        }
        return ctrl;
    }


    public void fillStyle(Element sEl) {
                 
        // Per DOM, a missing attribute comes back as an empty string rather than null.
        String sName = sEl.getAttribute("name");    

        NodeList childs = sEl.getChildNodes();
    	DpStyle style  = new DpStyle();
    	
        // Only element children are read; text and comment nodes between tags are skipped. Tag
        // names match case-insensitively, and unrecognised tags are ignored.
        for ( int nChld = 0; nChld < childs.getLength(); nChld++ ) {    
        	if ( childs.item(nChld) instanceof Element ) {
                Element chld = (Element)childs.item(nChld);
        		if ( chld.getNodeName().equalsIgnoreCase("font") ) 
            		style.setFont( parseFont(chld) );
        		else if ( chld.getNodeName().equalsIgnoreCase("forecolor") ) 
            		style.setForeColor( parseColor(chld) );
        		else if ( chld.getNodeName().equalsIgnoreCase("backcolor") ) 
            		style.setBackColor( parseColor(chld) );
        	}
        }
        addStyle(sName, style);        

    }
    
    private Color parseColor(Element colEl) {
        String red = colEl.getAttribute("red");    
        String green = colEl.getAttribute("green");
        String blue = colEl.getAttribute("blue");
        // A missing channel stays 0, so red="255" alone gives RGB(255,0,0). Non-numeric text
        // throws NumberFormatException, and SWT's RGB rejects values outside 0..255.
        int r=0, g=0, b=0;
        
        if ( ! red.equals("") ) 
        	r = Integer.parseInt(red);
        if ( ! green.equals("") ) 
        	g = Integer.parseInt(green);
        if ( ! blue.equals("") ) 
        	b = Integer.parseInt(blue);
        return new Color(null, new RGB(r, g, b));
    }
    
    private Font parseFont(Element fntEl) {
        String size = fntEl.getAttribute("size");    
        String style = fntEl.getAttribute("style");
        String name = fntEl.getAttribute("name");
        // Defaults are 10 points, normal style. The style attribute is matched by substring, so
        // "bold italic" yields BOLD|ITALIC; size="12" style="bold" gives a 12-point bold font.
        int nSize=10, nStyle=SWT.NORMAL;
        
        if ( ! size.equals("") ) 
        	nSize = Integer.parseInt(size);
        if ( style.contains("bold") ) 
        	nStyle |= SWT.BOLD;
        if ( style.contains("italic") ) 
        	nStyle |= SWT.ITALIC;
        	
        FontData fd = new FontData();
        fd.setStyle(nStyle);
        fd.setHeight(nSize);
        // Without a name attribute the face name FontData starts with is kept.
        if ( ! "".equals(name) )
        	fd.setName(name);
        return new Font(null, fd);
    }

    public void fillFromXML(String sFileName) {
    	Document doc = DebetApp.openXmlFile(sFileName);
    	// A file that cannot be opened leaves the registry unchanged.
    	if ( doc == null ) return;    	
        // getElementsByTagName finds Style elements at any depth below the root, in document
        // order, with a case-sensitive name match.
        NodeList styleEls = doc.getDocumentElement().getElementsByTagName("Style");
        for ( int nStyle = 0; nStyle < styleEls.getLength(); nStyle++ ) {
        	fillStyle( (Element)styleEls.item(nStyle) );
        }
    }
    
}
