/*
 * Holds a message's type and name-to-value attributes, and serializes them to XML together with a
 * content element that subclasses supply through getContent. getXmlString calls getMessageDocument
 * to build the tree, then writes it out as text.
 */
package org.ixvefen.messager;

import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class DpSendable	implements IDpSendable	{
	HashMap<String,String>mapAttributes=new HashMap<String,String>();
	String sType="UNKNOWN";
	
	@Override
	public String getType() {
		return sType;
	}

	@Override
	public String getAttribute(String sAttr) {
		// Returns null for an unknown name.
		if (mapAttributes.containsKey(sAttr))
			return (String)mapAttributes.get(sAttr);
		else
			return null;
	}

	public void setAttribute(String sAttr, String sValue)
	{
		mapAttributes.put(sAttr, sValue);
	}
	public void setType( String sType )
	{
		this.sType= sType;
	}

	@Override
	public String[] getAttributes() {
		return (String[])mapAttributes.keySet().toArray(new String[0]);
	}
		
	
	
	public Document getMessageDocument()throws Exception
	{
	    
		 DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		 DocumentBuilder builder=factory.newDocumentBuilder();
		 Document doc=builder.newDocument();
		 
		 Element root=doc.createElement("Sendable");
		 doc.appendChild(root);
		 root.setAttribute("type", this.sType);
		 
		 Element elAttrs=doc.createElement("attributes");
		 root.appendChild(elAttrs);
		 
		 // Each attribute becomes a child element named after its key, so keys must be valid XML
		 // names; key id with value 7 gives <id>7</id>, and the elements follow HashMap order.
		 for(String sAttr: mapAttributes.keySet())
		 {
			Element elAtr=doc.createElement(sAttr);
			elAtr.setTextContent(mapAttributes.get(sAttr));
			elAttrs.appendChild(elAtr);
		 }
		 // The content belongs to another document, so it is deep-copied into this one before it
		 // is appended.
		 Node elContent=doc.importNode(this.getContent(),true);
		 root.appendChild(elContent);
		
		 return doc;
		
	
	}
	public String getXmlString()throws Exception
	{
		Document doc=this.getMessageDocument();		 
		StringWriter sw= new StringWriter();
		StreamResult sresult  = new StreamResult(sw);		
	    String sMsg="";        
	    // A transformer without a stylesheet copies the tree unchanged into the writer.
	    Transformer trans= TransformerFactory.newInstance().newTransformer();
	    trans.transform(new DOMSource(doc),sresult);
	    sMsg=new String(sw.getBuffer());
	    return sMsg;
	}
	
}
