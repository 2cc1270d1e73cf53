/*
 * Turns object, lock, connection and archive-info requests into messages built by
 * DpMessageFactory, sends each one synchronously through a single DpMessager, and maps the reply
 * into a return value. Every request method stores its query and its reply in lastQueryMessage and
 * lastResponceMessage before looking at the reply. An "ERR" reply sets lastErrorMessage, is
 * logged, and makes the method return null or false. The constructor sets up the logger and the
 * output host and port, so any MSG_ method can be called once it returns; startFileLogging is
 * optional and adds file output to the same logger.
 */
package org.ixvefen.messager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.DebetApp.business.DpCl;
import org.ixvefen.DebetApp.business.DpLockInfo;
import org.ixvefen.DebetApp.business.DpObject;
import org.ixvefen.DebetApp.business.DpVarInfo;
import org.ixvefen.DebetApp.business.synchronization.DpObjectArchiveInfo;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpMessageClient
{
	/**
	 * Created in the constructor and used for every send; it shares this client's logger through
	 * setLog.
	 */
	private DpMessager messager;
	private Logger log = Logger.getLogger("DP.documentclient");
	/**
	 * Overwritten by each request method, together with lastResponceMessage, just before and just
	 * after the send.
	 */
	private IDpSendable lastQueryMessage = null;
	private IDpSendable lastResponceMessage = null;
	/**
	 * Starts as an empty string and is never cleared on success, so after a successful call it may
	 * still describe an earlier failure.
	 */
	private String lastErrorMessage = "";
	private DebetApp app;
	/**
	 * The appender attached in initLogger; getLogAppender hands out this same instance so callers
	 * can read the client's log output.
	 */
	private DpLogAppender dpLogAppender = null;
	
	public DpMessageClient(String outHost, int outPort, DebetApp app)
	{	
		this.app = app;
		
		// The output address has to be set on the messager here because no MSG_ method sets it
		// before sending.
		messager = new DpMessager(0);
				
		initLogger();

		messager.setLog(log);
		messager.setOut(outHost, outPort);
	}
	
	/**
	 * Appends to DP_docclient.log under the Platform install location and rolls the file at
	 * 1000KB. Any exception is swallowed, so a failure leaves logging on the console and
	 * DpLogAppender only. If the connector's own startFileLogging throws, the appender added just
	 * before it stays attached.
	 */
	public void startFileLogging()
	{
		PatternLayout fileLayout = new PatternLayout("%-6r [%t] %-5p %c %x - %m%n");
				  
		RollingFileAppender rollingFileAppender = null;
		try
		{
			String sFileName = Platform.getInstallLocation().getURL().getPath() + "DP_docclient.log";
			rollingFileAppender = new RollingFileAppender(fileLayout, sFileName, true);
			rollingFileAppender.setMaxFileSize("1000KB");
			log.addAppender(rollingFileAppender);
			messager.getConnector().startFileLogging();
		}catch(Exception ex){}
	}
	
	/**
	 * Gives the console appender and DpLogAppender the same pattern layout, and opens the logger
	 * to Level.ALL so info messages from every request reach both appenders.
	 */
	private void initLogger()
	{
		  // Creating consoleAppender
		  ConsoleAppender consoleAppender = new ConsoleAppender(
		    new PatternLayout("%r [%t] %-5p - %m%n"));
		  
		  dpLogAppender = new DpLogAppender();
		  dpLogAppender.setLayout(new PatternLayout("%r [%t] %-5p - %m%n"));
		  
		  log.setLevel(Level.ALL);
		  
		  log.addAppender(consoleAppender);
		  log.addAppender(dpLogAppender);
	}
	
	/**
	 * Sends a GET with QUERY=OBJECT and returns the first "object" element found at any depth in
	 * the reply content. It returns null on an ERR reply, on an exception, or when no such element
	 * exists. Only the first two cases set lastErrorMessage, so a missing object leaves the
	 * previous error text in place.
	 */
	public Element MSG_getRemoteXMLObject(String sClassID, long objID)
	{
		try
		{
			log.info(Messages.DpMessageClient_GET_REMOTE_OBJ_CLASS + sClassID + " ID:" + objID + ") \u043a " + messager.toString());
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("QUERY", "OBJECT");
			map.put("GET_CLASS", sClassID);
			map.put("GET_ID", String.valueOf(objID));
			
			IDpSendable query = DpMessageFactory.getMessage("GET", map, "<GET_OBJECT/>");
			lastQueryMessage = query;
			
			IDpSendable result = messager.send(query);
			lastResponceMessage = result;
			
			// Every method here treats a reply of type "ERR" as failure and reads the reason from
			// the reply's "ERR" attribute.
			if (result.getType().equals("ERR"))
			{
				lastErrorMessage = Messages.DpMessageClient_ERR_GET_REMOTE_OBJ_CLASS + result.getAttribute("ERR");
				log.error(lastErrorMessage);
				return null;
			}
			
			NodeList nl = result.getContent().getElementsByTagName("object");
			
			if (nl.getLength() > 0) 
			{
				Element objElement = (Element)nl.item(0);
			
				return objElement;
			}
			
			
		}catch(Exception ex)
		{
			lastErrorMessage = Messages.DpMessageClient_ERR_GET_REMOTE_OBJ_CLASS2 + ex.getMessage();
			log.error(lastErrorMessage);
			return null;
		}
		
		return null;
	}
	
	/**
	 * Before sending, it writes any missing SYNC_DATE, SYNC_USER or SYNC_HOST values into obj
	 * itself. The object therefore keeps those values and reuses them on later sends. There is no
	 * try/catch here, so an exception from the factory or the send reaches the caller instead of
	 * producing false.
	 */
	public boolean MSG_putRemoteObject(DpObject obj, String sAction)
	{
		log.info(Messages.DpMessageClient_SEVE_REMOTE_OBJ + obj);
		
		Object dSynchro = obj.getVar("SYNC_DATE");
		if (dSynchro == null)
		{
			dSynchro = new Date();
			obj.setVar("SYNC_DATE", dSynchro);
		}
		
		Object sUser = obj.getVar("SYNC_USER");
		if (sUser == null)
		{
			sUser = DebetApp.getDefault().getUserName();
			obj.setVar("SYNC_USER", sUser);
		}
		
		Object sHost = obj.getVar("SYNC_HOST");
		if (sHost == null)
		{
			sHost = DebetApp.getDefault().getHostName();
			obj.setVar("SYNC_HOST", sHost);
		}
				
		HashMap<String, String> map = new HashMap<String, String>();
		
		// classifiers are addressed as CLS.<classID>.<nomCl>
		map.put("PUT_CLASS", (obj instanceof DpCl ? "CLS." : "") + obj.getClassID() 	+ 
							 (obj instanceof DpCl ? "." + ((DpCl)obj).getNomCl() : ""));
		map.put("QUERY", "OBJECT");
		// User and host are serialised with type code 1, while every date in this class, here and
		// in the lock and archive methods, uses code 6.
		map.put("PUT_USER",  	 DpAPI.obj2XmlStr(sUser, 1));
		map.put("PUT_HOST",  	 DpAPI.obj2XmlStr(sHost, 1));
		map.put("PUT_ACTION", 	sAction);
		map.put("PUT_DATE",     DpAPI.obj2XmlStr(dSynchro, 6));
		
		// The message body is the object's own XML, unlike the other requests, which send a fixed
		// placeholder element or a built content element.
		IDpSendable query = DpMessageFactory.getMessage("PUT", map, obj.toXML());
		lastQueryMessage = query;
		
		IDpSendable result = messager.send(query);
		lastResponceMessage = result;
		
		if (result.getType().equals("ERR"))
		{
			lastErrorMessage = Messages.DpMessageClient_37 + obj + ") " + result.getAttribute("ERR");
			log.error(lastErrorMessage);
			return false;
		}
		
		log.info(Messages.DpMessageClient_40 + obj + Messages.DpMessageClient_41);
		
		return true;
	}
	
	/**
	 * Sends an EXEC message with QUERY=LOCK and builds a DpLockInfo from the LOCK_* attributes of
	 * the reply. A missing or non-numeric LOCK_LID, LOCK_STATE or LOCK_ID throws, and the catch
	 * turns that into null with lastErrorMessage set, just as for an ERR reply.
	 */
	public DpLockInfo MSG_lockRemoteObject(String sClassID, long nObjID, String sUser, String sHost)
	{
		log.info(Messages.DpMessageClient_42 + sClassID + " ID:" + nObjID + " USER:" + sUser + " HOST:" + sHost + ")");
		
		try
		{
			HashMap<String, String> map = new HashMap<String, String>();
			
			map.put("LOCK_ID", 		String.valueOf(nObjID));
			map.put("LOCK_CLASS", 	sClassID);
			map.put("LOCK_USER", 	sUser);
			map.put("LOCK_HOST", 	sHost);
			map.put("QUERY", 		"LOCK");
			
			IDpSendable query = DpMessageFactory.getMessage("EXEC", map, "<LOCK/>");
			lastQueryMessage = query;
			
			
			IDpSendable result = messager.send(query);
			lastResponceMessage = result;
			
			if (result.getType().equals("ERR"))
			{
				lastErrorMessage = Messages.DpMessageClient_54 + sClassID + " ID:" + nObjID + " USER:" + sUser + " HOST:" + sHost + ") " + result.getAttribute("ERR");
				log.error(lastErrorMessage);
				return null;
			}
			
			// The lock id and lock state are parsed first because the DpLockInfo constructor needs
			// them. The other fields are filled through setters afterwards.
			long lockID = Long.parseLong(result.getAttribute("LOCK_LID"));
			int lockState = Integer.parseInt(result.getAttribute("LOCK_STATE"));
			
			DpLockInfo lockInfo = new DpLockInfo(lockID, lockState);
			lockInfo.setClassID(result.getAttribute("LOCK_CLASS"));
			lockInfo.setObjectID(Long.parseLong(result.getAttribute("LOCK_ID")));
			lockInfo.setLockTime((Date)DpAPI.str2Obj(result.getAttribute("LOCK_TIME"), 6));
			lockInfo.setUserName(result.getAttribute("LOCK_USER"));
			lockInfo.setUserHost(result.getAttribute("LOCK_HOST"));
			
			return lockInfo;
			
		}catch(Exception ex)
		{
			lastErrorMessage = Messages.DpMessageClient_67 + sClassID + " ID:" + nObjID + " USER:" + sUser + " HOST:" + sHost + ") " + ex.getMessage();
			log.error(lastErrorMessage);
			return null;
		}
	}
	
	/**
	 * Identifies the lock by class and object ID only. Unlike locking, no user or host is sent. On
	 * success it returns true and logs.
	 */
	public boolean MSG_freeRemoteObject(String sClassID, long nObjID)
	{
		log.info(Messages.DpMessageClient_72 + sClassID + " ID:" + nObjID + Messages.DpMessageClient_74);
		
		try
		{
			HashMap<String, String> map = new HashMap<String, String>();
			
			map.put("FREE_CLASS", 	sClassID);
			map.put("FREE_ID", 		String.valueOf(nObjID));
			
			map.put("QUERY", 		"FREE");
			
			IDpSendable query = DpMessageFactory.getMessage("EXEC", map, "<FREE/>");
			lastQueryMessage = query;
			
			IDpSendable result = messager.send(query);
			lastResponceMessage = result;
			
			if (result.getType().equals("ERR"))
			{
				lastErrorMessage = Messages.DpMessageClient_80 + sClassID + " ID:" + nObjID + ") " + result.getAttribute("ERR");
				log.error(lastErrorMessage);
				return false;
			}
			
			log.info(Messages.DpMessageClient_84 + sClassID + " ID:" + nObjID + " )");
						
			return true;
			
		}catch(Exception ex)
		{
			lastErrorMessage = Messages.DpMessageClient_87 + sClassID + " ID:" + nObjID + ") " + ex.getMessage();
			log.error(lastErrorMessage); 
			return false;
		}
	}
	
	/**
	 * Differs from MSG_lockRemoteObject only in using message type GET and sending no user or
	 * host. Its reply is parsed field for field the same way, so any change to the DpLockInfo
	 * mapping has to be made in both methods.
	 */
	public DpLockInfo MSG_getLockState(String sClassID, long nObjID)
	{
		log.info(Messages.DpMessageClient_90 + sClassID + " ID:" + nObjID + " )");
		
		try
		{
			HashMap<String, String> map = new HashMap<String, String>();
			
			map.put("LOCK_ID", 		String.valueOf(nObjID));
			map.put("LOCK_CLASS", 	sClassID);
			map.put("QUERY", 		"LOCK");
			
			IDpSendable query = DpMessageFactory.getMessage("GET", map, "<GET_LOCK/>");
			lastQueryMessage = query;

			IDpSendable result = messager.send(query);
			lastResponceMessage = result;
			
			if (result.getType().equals("ERR"))
			{
				lastErrorMessage = Messages.DpMessageClient_98 + sClassID + " ID:" + nObjID + " ) :" + result.getAttribute("ERR");
				log.error(lastErrorMessage);
				return null;
			}
			
			long lockID = Long.parseLong(result.getAttribute("LOCK_LID"));
			int lockState = Integer.parseInt(result.getAttribute("LOCK_STATE"));
			
			DpLockInfo lockInfo = new DpLockInfo(lockID, lockState);
			lockInfo.setClassID(result.getAttribute("LOCK_CLASS"));
			lockInfo.setObjectID(Long.parseLong(result.getAttribute("LOCK_ID")));
			lockInfo.setLockTime((Date)DpAPI.str2Obj(result.getAttribute("LOCK_TIME"), 6));
			lockInfo.setUserName(result.getAttribute("LOCK_USER"));
			lockInfo.setUserHost(result.getAttribute("LOCK_HOST"));
			
			return lockInfo;
			
		}catch(Exception ex)
		{
			lastErrorMessage = Messages.DpMessageClient_109 + sClassID + " ID:" + nObjID + " ) :" + ex.getMessage();
			log.error(lastErrorMessage); 
			return null;
		}
	}
	
	/**
	 * Returns true only for a reply of type "OK". Any other reply type, including "ERR", returns
	 * false without setting lastErrorMessage; only an exception records an error.
	 */
	public boolean MSG_testServerConnection()
	{
		try
		{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("QUERY", "CONN");
			
			IDpSendable query = DpMessageFactory.getMessage("GET", map, "<CONN/>");
			lastQueryMessage = query;
			
			IDpSendable result = messager.send(query);
			lastResponceMessage = result;
			
			if (result.getType().equals("OK"))
				return true;
			else 
				return false;
			
		}catch(Exception ex)
		{
			lastErrorMessage = Messages.DpMessageClient_115 + ex.getMessage();
			log.error(lastErrorMessage);
			return false;
		}
	}
	
	/**
	 * The date range goes in the header map. Filter values go as child elements of a content
	 * element, each with a "sign" attribute. Example: qryParams {SUM: 100, FOO: 5} with qrySigns
	 * {SUM: ">"}, where FOO is not a variable of the class, sends only a SUM element with text 100
	 * and sign ">". A parameter with no entry in qrySigns gets "=". There is no try/catch, so
	 * exceptions reach the caller.
	 */
	public DpObjectArchiveInfo[] MSG_getObjectArchiveInfos(
			String sClassID, Date bDate, Date eDate, 
			HashMap<String, Object> 	qryParams, 
			HashMap<String, String> 	qrySigns) 
	{
		log.info(Messages.DpMessageClient_116);
				
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("QUERY", 			"OBJECTINFO");
		map.put("GET_CLASS", 	sClassID);
		map.put("GET_BDATE", 	DpAPI.obj2XmlStr(bDate, 6));
		map.put("GET_EDATE", 	DpAPI.obj2XmlStr(eDate, 6));
		
		// The content element is attached under a "Sendable" root in a fresh document, but only
		// the content element is passed to the factory.
		Document doc = DebetApp.getDefault().createXmlDoc();
		
		Element root = doc.createElement("Sendable");
		doc.appendChild(root);
				
		Element elContent = doc.createElement("content");
		root.appendChild(elContent);
		
		// The object is created only to read its variable metadata, so that each filter value is
		// serialised with the data type declared for that variable.
		DpObject obj = app.createObject(sClassID);
		HashMap<String, DpVarInfo> varInfoMap = obj.getVarsInfoMap();
		
		// only parameters known to the class are sent, each with its comparison sign
		for (String sParam : qryParams.keySet())
		{
			if (!varInfoMap.containsKey(sParam)) continue;
			
			DpVarInfo varInfo = varInfoMap.get(sParam);
			
			Object value = qryParams.get(sParam);
			String strValue = DpAPI.obj2XmlStr(value, varInfo.dataType);	
			
			Element elAttr = doc.createElement(sParam);
			elAttr.setTextContent(strValue);
			
			String sign = "=";
			if (qrySigns.containsKey(sParam)) sign = qrySigns.get(sParam);
			elAttr.setAttribute("sign", sign);
			
			elContent.appendChild(elAttr);
		}
		
		IDpSendable query = DpMessageFactory.getMessage("GET", map, elContent);
		lastQueryMessage = query;
		
		IDpSendable responce = messager.send(query);
		lastResponceMessage = responce;
		
		if (responce.getType().equals("ERR"))
		{
			lastErrorMessage = Messages.DpMessageClient_126 + responce.getAttribute("ERR");
			log.error(lastErrorMessage);
			return null;
		}
				
		Element respContent = responce.getContent();
		
		ArrayList<DpObjectArchiveInfo> retList = new ArrayList<DpObjectArchiveInfo>();
		
		// getElementsByTagName matches "info" elements at any depth of the reply content, in
		// document order.
		NodeList nlInfos = respContent.getElementsByTagName("info");
		
		for(int nInf=0; nInf<nlInfos.getLength(); nInf++)
		{
			Element elInfo = (Element)nlInfos.item(nInf);
			DpObjectArchiveInfo info = new DpObjectArchiveInfo();
			info.sClassID 		= elInfo.getAttribute("classid");
			info.nObjID 		= Long.parseLong(elInfo.getAttribute("objid"));
			info.dArchDate		= (Date)DpAPI.str2Obj(elInfo.getAttribute("archdate"), 6);
			// getAttribute returns "" for an absent attribute, so a missing or empty folder
			// becomes null. Any other value is parsed and throws if it is not an integer.
			info.nFolder 		= elInfo.getAttribute("folder").equals("") ? null : Integer.parseInt(elInfo.getAttribute("folder"));
			info.sArchiveAction = elInfo.getAttribute("action");
			info.sUser 			= elInfo.getAttribute("user");
			// The "ver" attribute is optional: when it is missing or not numeric, the exception is
			// swallowed and version keeps the value DpObjectArchiveInfo starts with.
			try
			{
			info.version		= Integer.parseInt(elInfo.getAttribute("ver"));
			}catch(Exception ex_in) {}
			
			retList.add(info);
		}
		
		log.info(Messages.DpMessageClient_138);
		
		// When the reply has no info elements, the result is an empty array, which callers can
		// tell apart from the null returned for an ERR reply.
		return retList.toArray(new DpObjectArchiveInfo[0]);
	}
	
	/**
	 * Asks by GET_ID instead of a date range and sends an empty content element. Only the first
	 * info element of the reply is mapped, using the same attribute rules as
	 * MSG_getObjectArchiveInfos. It returns null both for an ERR reply and for a reply with no
	 * info element, and only the first of these sets lastErrorMessage.
	 */
	public DpObjectArchiveInfo MSG_getObjectArchiveInfo(
			String sClassID, int ID) 
	{
		log.info(Messages.DpMessageClient_139);
				
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("QUERY", 			"OBJECTINFO");
		map.put("GET_CLASS", 	sClassID);
		map.put("GET_ID", 	String.valueOf(ID));
		
		Document doc = DebetApp.getDefault().createXmlDoc();
		
		Element root = doc.createElement("Sendable");
		doc.appendChild(root);
				
		Element elContent = doc.createElement("content");
		root.appendChild(elContent);
		
		DpObject obj = app.createObject(sClassID);
		
		IDpSendable query = DpMessageFactory.getMessage("GET", map, elContent);
		lastQueryMessage = query;
		
		IDpSendable responce = messager.send(query);
		lastResponceMessage = responce;
		
		if (responce.getType().equals("ERR"))
		{
			lastErrorMessage = Messages.DpMessageClient_146 + responce.getAttribute("ERR");
			log.error(lastErrorMessage);
			return null;
		}
				
		Element respContent = responce.getContent();
		
		ArrayList<DpObjectArchiveInfo> retList = new ArrayList<DpObjectArchiveInfo>();
				
		NodeList nlInfos = respContent.getElementsByTagName("info");
		
		if (nlInfos.getLength() == 0)
			return null;
				
		Element elInfo = (Element)nlInfos.item(0);
		DpObjectArchiveInfo info = new DpObjectArchiveInfo();
		info.sClassID 		= elInfo.getAttribute("classid");
		info.nObjID 		= Long.parseLong(elInfo.getAttribute("objid"));
		info.dArchDate		= (Date)DpAPI.str2Obj(elInfo.getAttribute("archdate"), 6);
		info.nFolder =		 elInfo.getAttribute("folder").equals("") ? null : Integer.parseInt(elInfo.getAttribute("folder"));
		info.sArchiveAction = elInfo.getAttribute("action");
		info.sUser 			= elInfo.getAttribute("user");
		try
		{
		info.version		= Integer.parseInt(elInfo.getAttribute("ver"));
		}catch(Exception ex_in) {}

		log.info(Messages.DpMessageClient_158);
		
		return info;
	}

	/**
	 * Builds DEL_CLASS with the same CLS. prefix and nomCl suffix as PUT_CLASS, and fills the same
	 * SYNC_* defaults as MSG_putRemoteObject. Here everything runs inside a try block, so
	 * exceptions become false. The SYNC_* values are written into obj before the send, so they
	 * stay on it even if the deletion fails.
	 */
	public boolean MSG_removeRemoteObject(DpObject obj)
	{
		log.info(Messages.DpMessageClient_159 + obj.getClassID() + " ID:" + obj.getObjectID() + ")");
		
		try
		{
			HashMap<String, String> map = new HashMap<String, String>();
			
			map.put("QUERY", 		"OBJECT");
			map.put("DEL_CLASS", 	(obj instanceof DpCl ? "CLS." : "") + obj.getClassID() + 
									(obj instanceof DpCl ? "." + ((DpCl)obj).getNomCl() : ""));
			map.put("DEL_ID", 		String.valueOf(obj.getObjectID()));
			
			Object dSynchro = obj.getVar("SYNC_DATE");
			if (dSynchro == null)
			{
				dSynchro = new Date();
				obj.setVar("SYNC_DATE", dSynchro);
			}
			
			Object sUser = obj.getVar("SYNC_USER");
			if (sUser == null)
			{
				sUser = DebetApp.getDefault().getUserName();
				obj.setVar("SYNC_USER", sUser);
			}
			
			Object sHost = obj.getVar("SYNC_HOST");
			if (sHost == null)
			{
				sHost = DebetApp.getDefault().getHostName();
				obj.setVar("SYNC_HOST", sHost);
			}
			
			map.put("DEL_USER",     DpAPI.obj2XmlStr(sUser, 1));
			map.put("DEL_HOST",  	DpAPI.obj2XmlStr(sHost, 1));
			map.put("DEL_DATE",     DpAPI.obj2XmlStr(dSynchro, 6));
			
			IDpSendable query = DpMessageFactory.getMessage("DEL", map, "<DEL_OBJ/>");
			lastQueryMessage = query;
			
			IDpSendable result = messager.send(query);
			lastResponceMessage = result;
			
			if (result.getType().equals("ERR"))
			{
				lastErrorMessage = Messages.DpMessageClient_180 + obj.getClassID() + " ID:" + obj.getObjectID() + ") :" + result.getAttribute("ERR");
				log.error(lastErrorMessage);
				return false;
			}
			
			log.info(Messages.DpMessageClient_184 + obj.getClassID() + " ID:" + obj.getObjectID() + ")");
						
			return true;
			
		}catch(Exception ex)
		{
			lastErrorMessage = Messages.DpMessageClient_187 + obj.getClassID() + " ID:" + obj.getObjectID() + ") :" + ex.getMessage();
			log.error(lastErrorMessage); 
			return false;
		}
	}
	
	/**
	 * Returns null until the first request method has run; afterwards it returns the message from
	 * the most recent call, whether it succeeded or failed.
	 */
	public IDpSendable getLastQueryMessage()
	{
		return lastQueryMessage;
	}
	
	/**
	 * Holds the reply of the most recent send. If the send itself threw, this is the reply from
	 * the call before it.
	 */
	public IDpSendable getLastResponceMessage()
	{
		return lastResponceMessage;
	}
	
	public String getLastErrorMessage()
	{
		return lastErrorMessage;
	}
	
	/**
	 * Returns the appender added in initLogger, which receives every message written to this
	 * client's logger.
	 */
	public DpLogAppender getLogAppender()
	{
		return this.dpLogAppender;
	}
}
