/*
 * Read-only view of a message: its type, which the constants name, its attribute names and values,
 * and an XML content element.
 */
package org.ixvefen.messager;

import org.w3c.dom.Element;

public interface IDpSendable {
	public String TYPE_ERR="ERR";
	public String TYPE_GET="GET";
	public String TYPE_PUT="PUT";
	public String TYPE_OK="OK";
	public String TYPE_DEL="DEL";
	public String TYPE_EXECUTE="EXEC";
	public String TYPE_UNKNOWN="UNKNOWN";
	
	public String getType();
	public String getAttribute(String sAttr);
	public String[] getAttributes();
	public Element getContent();

}
