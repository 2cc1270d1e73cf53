/*
 * Mutable holder for a session's login, host, port and ID fields.
 */
package org.ixvefen.DebetApp.net;

public class DpSession {

	/**
	 * Strings start empty and numbers zero, never null.
	 */
	public String user = "";
	public String password = "";
	public String hostName = "";
	public String hostAddress = "";
	public int port = 0;
	public int ID = 0;
	
}
