/*
 * Serves as the message consumer for a DpMessager listening on the given port. It dispatches each
 * request by its type (GET, PUT, EXEC) and its QUERY attribute to a handler that builds the reply
 * message. CONNECT creates a session with a sequential ID that is returned as CLIENTID, every GET
 * query except PING requires that ID to be in the session map, and DISCONNECT removes it. Alerts
 * and tasks are posted to the SWT display with asyncExec, so the OK reply is returned before that
 * work runs. File handlers resolve names against the working directory or an organization path and
 * exchange XML, and run() must be called after construction to start listening.
 */
package org.ixvefen.DebetApp.net;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.DebetApp.DpTask;
import org.ixvefen.messager.DpMessageFactory;
import org.ixvefen.messager.DpMessager;
import org.ixvefen.messager.IDpConsumer;
import org.ixvefen.messager.IDpSendable;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DpServer implements IDpConsumer {

	int port = 0;
	private DpMessager messager;
	DebetApp app;
	/**
	 * Pre-incremented in connectUser, so the first session gets ID 1; 0 is left to mean a missing
	 * or unparseable CLIENTID in consumeMessage.
	 */
	int sesIDCounter = 0;
	/**
	 * Maps each session ID to the DpSession built by connectUser; entries leave only through
	 * removeSession.
	 */
	HashMap<Integer,DpSession> sessionMap = new HashMap<Integer,DpSession>();
	/**
	 * Captured in the constructor so that handlers called on the messaging thread can hand UI work
	 * to the display thread.
	 */
	Display display = null;
	
	public DpServer(int port) {
		this.port = port;
		this.messager = new DpMessager(port);
		this.messager.setConsumer(this);
		this.app = DebetApp.getDefault();
		display = Display.getDefault();
	}
	
	public boolean run() {
		return this.messager.startServer();
	}

	@Override
	public IDpSendable consumeMessage(IDpSendable msg) {
		if (msg.getType().equals("GET")) {
			if (msg.getAttribute("QUERY").equals("PING")) {
				return getPingInfo();
			} else { // command, check CLIENT ID and get id
				// Stays 0 when CLIENTID is absent or not a number, which the check below treats
				// the same as an unknown session.
				int nClientID = 0;
				try {
					nClientID = Integer.parseInt(msg.getAttribute("CLIENTID"));
				} catch (Exception e) {
				}
				if (nClientID == 0 || sessionMap.containsKey(nClientID)==false) {
					return DpMessageFactory.getErrorMessage("NOCONNECTION");
				}
				if (msg.getAttribute("QUERY").equals("MAINDBSTRU")) {
					return getMainDBStru();
				} else if (msg.getAttribute("QUERY").equals("DBSTRULIST")) {
					return getUserDBStruFiles();
				} else if (msg.getAttribute("QUERY").equals("ORGLISTS")) {
					return getUserDBStruFiles();
				} else if (msg.getAttribute("QUERY").equals("XML")) {
					return getXMLFromFile(msg);
				}
			}
		}
		
		if (msg.getType().equals("PUT")) {
			if (msg.getAttribute("QUERY").equals("CONNECT")) {
				return connectUser(msg);
			} else if (msg.getAttribute("QUERY").equals("TXTMSG")) {
				return showMsg(msg);
			} else if (msg.getAttribute("QUERY").equals("XML")) {
				return storeXMLToFile(msg);
			} else if (msg.getAttribute("QUERY").equals("CREATEDIR")) {
				return createDir(msg);
			} else if (msg.getAttribute("QUERY").equals("DISCONNECT")) {
				try {
					int clientID = Integer.parseInt(msg.getAttribute("CLIENTID"));
					removeSession(clientID);
					return DpMessageFactory.getOkMessage();
				} catch (Exception e) {
				}
			}
		}
		
		if (msg.getType().equals("EXEC")) {
			if (msg.getAttribute("QUERY").equals("EXEC")) {
				return executeCommand(msg);
			} else if (msg.getAttribute("QUERY").equals("FUNCTION")) {
				return executeFunction(msg);
			}
		}
		// Any unmatched type or query ends here, so the caller receives null rather than an error
		// message.
		return null;
	}

	public IDpSendable showMsg(IDpSendable msg) {
		String sUser = msg.getAttribute("USER");
		Element content = msg.getContent();
		String message = content.getTextContent();
		// The user and text are read before posting, and the alert is shown later on the display
		// thread, so the OK reply does not wait for it.
		display.asyncExec(new Runnable() {
			public void run() {
				app.alert(DebetApp.UR("Повідомлення від |Сообщение от ")+sUser+":\n"+message);
			}
		});
		return DpMessageFactory.getOkMessage();
	}
	
	public IDpSendable executeCommand(IDpSendable msg) {
		String sType= msg.getAttribute("TYPE");
		String sParam= msg.getAttribute("PARAM");
		String sCommand= msg.getAttribute("TASK");
		// TYPE, PARAM and TASK are read on the calling thread, while the DpTask itself is created
		// and run on the display thread after the reply is sent.
		display.asyncExec(new Runnable() {
			public void run() {
				DpTask task = new DpTask(app);
				task.setMenuMode(sParam);
				task.runTask(sType, sCommand);
			}
		});
		return DpMessageFactory.getOkMessage();
	}	
	
	/**
	 * Unlike executeCommand, this runs the script synchronously on the calling thread and returns
	 * the function's result in the reply.
	 */
	public IDpSendable executeFunction(IDpSendable msg) {
		String sFunc= msg.getAttribute("FUNCNAME");
		String sJS= msg.getAttribute("INCLUDE");
		// Each <param> element becomes one argument in document order, with its type attribute
		// telling DpAPI.str2Obj how to convert the text.
		NodeList xmlParams= msg.getContent().getElementsByTagName("param");
		Object[] params= new Object[xmlParams.getLength()];
		for (int i=0; i<params.length; i++) {
			Element xmlPar= (Element)xmlParams.item(i);
			String type= xmlPar.getAttribute("type");
			String value= xmlPar.getTextContent();
			params[i]= DpAPI.str2Obj(value, type);
		}
		DpTask task = new DpTask(app);
		// The two system scripts are loaded before the optional INCLUDE script, so the named
		// function can come from any of the three.
		task.include("sys/main.js");
		task.include("sys/udfs.js");
		if (sJS!=null && !sJS.isEmpty()) {
			task.include(sJS);
		}
		if (task.getScriptEngine().hasFunction(null, sFunc)) {
			Object ret= task.eval(null, sFunc, params);
			Document doc= DebetApp.getDefault().createXmlDoc();
			Element cont= doc.createElement("return");
			// Numbers, dates and booleans are tagged by class, and every other result, including
			// an unrecognized object, is sent as "string".
			String type= "string";
			if (ret instanceof Number) type= "number";
			if (ret instanceof Date) type= "date";
			if (ret instanceof Boolean) type= "boolean";
			cont.setAttribute("type", type);
			cont.setTextContent(DpAPI.obj2XmlStr(ret, type));
			return DpMessageFactory.getMessage("OK", null, cont);
		} else {
			return DpMessageFactory.getErrorMessage("no such function");
		}
	}	

	public synchronized IDpSendable connectUser (IDpSendable msg) {
		String sUser = msg.getAttribute("USER");
		String sPassword = msg.getAttribute("PASSWORD");
		DpSession session = new DpSession();
		session.user = sUser;
		session.password = sPassword;
		session.hostAddress = msg.getAttribute("HOSTADDRESS");
		session.hostName = msg.getAttribute("HOSTNAME");
		try {
			session.port = Integer.parseInt(msg.getAttribute("PORT"));
		} catch (Exception e) {
		}
		
		// The method is synchronized, so two concurrent CONNECT requests cannot receive the same
		// ID.
		final int nID = ++sesIDCounter; 
		session.ID = nID;
		
		sessionMap.put(nID, session);
		
		HashMap<String,String> map = new HashMap<String, String>();
		map.put("CLIENTID", String.valueOf(nID));
		try {
			return DpMessageFactory.getMessage("OK", map, "<Ok/>");
		} catch (Exception e) {
			System.err.println(e);
			return DpMessageFactory.getErrorMessage("ERR");
		}
	}

	public void removeSession(int id) {
		sessionMap.remove(id);
	}
		
	public DpSession[] getSessions() {
		// Returns a new array, so callers can iterate it while sessions are added or removed.
		return sessionMap.values().toArray(new DpSession[sessionMap.size()]);
	}
	
	public IDpSendable getMainDBStru() {
		return getXMLFromFile(app.getWrkDir()+"/WinStru.xml");
	}

	public IDpSendable getUserDBStruFiles() {
		return DpMessageFactory.getErrorMessage("ERR");
	}

	public IDpSendable getOrgList() {
		return DpMessageFactory.getErrorMessage("ERR");
	}

	public IDpSendable getPingInfo() {
		try {
			HashMap<String, String> map= new HashMap<String, String>();
			map.put("USER", app.getUserName());
			map.put("PORT", String.valueOf(app.getSysProp().getLocalPort()));
			// A failed host lookup only leaves HOSTNAME and HOSTADDRESS out, and the ping still
			// answers OK with USER and PORT.
			try {
				map.put("HOSTNAME", InetAddress.getLocalHost().getHostName());
				map.put("HOSTADDRESS", InetAddress.getLocalHost().getHostAddress());
			} catch (Exception e) {
			}
			return DpMessageFactory.getMessage("OK", map, "<PING/>");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DpMessageFactory.getErrorMessage("ERR");
	}


	public IDpSendable getXMLFromFile(String sFullFileName) {
		Document doc = DebetApp.openXmlFile(sFullFileName, false, "");
		if (doc==null) return DpMessageFactory.getErrorMessage("ERR");
		Element root= doc.getDocumentElement();
		DebetApp.getLog().info("send file"+sFullFileName);
		// The document's root element is sent as the reply content, and a file that cannot be
		// opened produces "ERR" instead.
		return DpMessageFactory.getMessage("OK", null, root);
	}

	public IDpSendable getXMLFromFile(IDpSendable msg) {
		String sFile= msg.getAttribute("FILE");
		String sFullFileName= sFile; 
		String fileType= msg.getAttribute("TYPEFILE");
		// With ORGFILE, a valid ORGID selects that organization's path, and a missing or
		// unparseable one falls back to the current organization path.
		if (fileType!=null && fileType.equals("ORGFILE")) { // org file request
			try {
				int nCurrOrg= Integer.parseInt(msg.getAttribute("ORGID"));
				sFullFileName= app.getOrgManager().getOrgPath(nCurrOrg)+sFile;
			} catch (Exception e) {
				sFullFileName= app.getOrgPath()+sFile;
			}
		} else { // asume no org file 
			// The working directory and FILE are joined without inserting a separator here.
			sFullFileName= app.getWrkDir()+sFile;
		}
		return getXMLFromFile(sFullFileName);
	}

	
	public IDpSendable dropFile(IDpSendable msg) {
		String sFile= msg.getAttribute("FILE");
		String sFullFileName= sFile; 
		String fileType= msg.getAttribute("TYPEFILE");
		if (fileType!=null && fileType.equals("ORGFILE")) {
			try {
				int nCurrOrg= Integer.parseInt(msg.getAttribute("ORGID"));
				sFullFileName= app.getOrgManager().getOrgPath(nCurrOrg)+sFile;
			} catch (Exception e) {
				sFullFileName= app.getOrgPath()+sFile;
			}
			sFullFileName= app.getOrgPath()+sFile;
		} else {
			sFullFileName= app.getWrkDir()+"/"+sFile;
		}
		File file= new File(sFullFileName);
		// A file that is already absent is reported as success, so a repeated delete still answers
		// OK.
		if (!file.exists()) return DpMessageFactory.getOkMessage();
		if (file.delete()) return DpMessageFactory.getOkMessage();
		return DpMessageFactory.getErrorMessage("ERROR_ON_DEL");
	}

	public IDpSendable createDir(IDpSendable msg) {
		String sFile= msg.getAttribute("DIR");
		String sFullFileName= sFile; 
		String fileType= msg.getAttribute("TYPEFILE");
		if (fileType!=null && fileType.equals("ORGFILE")) {
			try {
				int nCurrOrg= Integer.parseInt(msg.getAttribute("ORGID"));
				sFullFileName= app.getOrgManager().getOrgPath(nCurrOrg)+sFile;
			} catch (Exception e) {
				sFullFileName= app.getOrgPath()+sFile;
			}
			sFullFileName= app.getOrgPath()+sFile;
		} else {
			sFullFileName= app.getWrkDir()+"/"+sFile;
		}
		if (!isInside(sFullFileName, sFile)) return DpMessageFactory.getErrorMessage("ERR");
		File file= new File(sFullFileName);
		// mkdirs also returns false when the directory already exists, so that case gets the error
		// reply.
		if (file.mkdirs()) {
			// Passing false for ownerOnly grants write permission to all users, not just the
			// owner.
			file.setWritable(true, false);
			return DpMessageFactory.getOkMessage();
		} else return DpMessageFactory.getErrorMessage("ERROR_ON_DEL");
	}
	
	public IDpSendable storeXMLToFile(IDpSendable msg) {
		String sFile= msg.getAttribute("FILE");
		String sFullFileName= sFile; 
		String fileType= msg.getAttribute("TYPEFILE");
		if (fileType!=null && fileType.equals("ORGFILE")) { // org file request
			sFullFileName= app.getOrgPath()+sFile;
		} else { // asume no org file 
			sFullFileName= app.getWrkDir()+"/"+sFile;
		}
		if (!isInside(sFullFileName, sFile)) return DpMessageFactory.getErrorMessage("ERR");
		File file= new File(sFullFileName);
		File dir= file.getParentFile();
		// Parent directories are created and made writable before the content is checked, so even
		// a NODATA request leaves them in place.
		dir.mkdirs();
		dir.setWritable(true, false);
		Element content= msg.getContent();
		Element root= null;
		NodeList childs= content.getChildNodes();
		// Only the first element child of the message content is stored; text and other nodes
		// before it are skipped.
		for (int i=0; i<childs.getLength(); i++) {
			if (childs.item(i) instanceof Element) {
				root= (Element)childs.item(i);
				break;
			}
		}
		if (root==null) return DpMessageFactory.getErrorMessage("NODATA");
		Document doc= this.app.createXmlDoc();
		// The deep clone leaves the message content untouched, and adoptNode moves the copy into
		// the new document so that it can become the root.
		Node node= doc.adoptNode(root.cloneNode(true));
		doc.appendChild(node);
		boolean bRet= DebetApp.saveXml(doc, sFullFileName);
		if (bRet) {
			return DpMessageFactory.getOkMessage();
		}
		return DpMessageFactory.getErrorMessage("ERROR_ON_SAVE");
	}

	private static boolean isInside(String sFullFileName, String sFile) {
		if (sFile == null) return true;
		try {
			// The base is the full name with FILE cut off the end. For example, "/wrk/" +
			// "a/b.xml" gives the base "/wrk", whose canonical path "/wrk/a/b.xml" starts with
			// "/wrk/" and is accepted, while "/wrk/" + "../x.xml" resolves to "/x.xml" and is
			// rejected.
			String sBase = new File(sFullFileName.substring(0, sFullFileName.length() - sFile.length())).getCanonicalPath();
			String sPath = new File(sFullFileName).getCanonicalPath();
			// A separator is appended before the prefix test, so a sibling such as "/wrk2/x" does
			// not count as inside "/wrk".
			String sPrefix = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
			return sPath.equals(sBase) || sPath.startsWith(sPrefix);
		} catch (Exception e) {
			// Any failure to resolve canonical paths is treated as outside, so the caller refuses
			// the request.
			return false;
		}
	}
}
