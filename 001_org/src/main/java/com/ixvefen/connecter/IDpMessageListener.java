/*
 * Callback contract that receives a DOM Document and returns another Document in reply.
 */
package com.ixvefen.connecter;

import org.w3c.dom.Document;

public interface IDpMessageListener {
	public Document messageHandler(Document messageBody);
}
