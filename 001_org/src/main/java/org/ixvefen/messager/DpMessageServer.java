package org.ixvefen.messager;

import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.DebetApp.DpTask;
import org.ixvefen.DebetApp.business.DpCl;
import org.ixvefen.DebetApp.business.DpLockInfo;
import org.ixvefen.DebetApp.business.DpObject;
import org.ixvefen.DebetApp.business.DpVarInfo;
import org.ixvefen.DebetApp.business.synchronization.DpObjectArchiveInfo;
import org.ixvefen.DebetApp.business.synchronization.DpObjectSelector;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Сервер обработки клиентских сообщений.
 */
public class DpMessageServer implements IDpConsumer {
	DebetApp app = null;
	DpMessager messager = null;
	private Logger log = Logger.getLogger("DP.documentserver");
	private String lastErrorMessage = "";
	private DpLogAppender dpLogAppender;
	
	/**
	 * Конструктор класса.
	 * Создает объект и производит инициализацию
	 * @param app  - ссылка на приложение
	 */
	public DpMessageServer(DebetApp app) {
		this.app = app;
		initLogger();
		this.messager = new DpMessager((Integer)app.getPar("INPORT"));
		messager.setOut((String)app.getPar("OUTHOST"),(Integer)app.getPar("OUTPORT"));
		messager.setConsumer(this);
		}
	
	/**
	 * Старт сервера.
	 * Запускает сам сервер сообщений.
	 * @throws Exception
	 */
	public void startServer() throws Exception {
		messager.startServer();
		log.info(Messages.DpMessageServer_STARTED);
		}
	
	/**
	 * Запуск журнала в файл.
	 */
	public void startFileLogging() {
		PatternLayout fileLayout = new PatternLayout("%-6r [%t] %-5p %c %x - %m%n");
		RollingFileAppender rollingFileAppender=null;
		String sFileName = "";
		try {
			sFileName = Platform.getInstallLocation().getURL().getPath() + "DP_docserver.log";
			rollingFileAppender = new RollingFileAppender(fileLayout, sFileName, true);
			// The log file rolls over once it reaches 1000KB, and new lines are appended to an
			// existing file.
			rollingFileAppender.setMaxFileSize("1000KB");
			log.addAppender(rollingFileAppender);
			messager.getConnector().startFileLogging();
		} catch (Exception e) { }
	}
	
	/**
	 * Стоп сервера. Останавливает сервер сообщений.
	 */
	public void stopServer() {
		log.info(Messages.DpMessageServer_STOPED);
		messager.stop();
		}
	
	/**
	 * Установить сообщение об ошибке.
	 * @param sMsg  - текст сообщения
	 */
	public synchronized void setLastErrorMessage(String sMsg) {
		this.lastErrorMessage = sMsg;
		}
	
	/**
	 * Получить сообщение об ошибке.
	 * @return текст сообщения об ошибке.
	 */
	public synchronized String getLastErrorMessage() {
		return this.lastErrorMessage;
		}
	
	/**
	 * Проверка состояния сервера.
	 * @return статус работы сервера - запущен или остановлен.
	 */
	public boolean isRunning() {
		return messager.isRunning();
		}
	
	/**
	 * Обработчик полученных сообщений.
	 * @param msg - полученное сообщение
	 * @return   отсылаемое в ответ сообщение
	 */
	public IDpSendable consumeMessage(IDpSendable msg) {
		// Handled before the try, because the catch block reads msg.getType() and would fail again
		// on null.
		if (msg == null) {
			String ErrMsg = Messages.DpMessageServer_ERR_NULL_QUERY;
			log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);			
			return DpMessageFactory.getErrorMessage(ErrMsg);
		}
		try {
			// "GET" is matched case-sensitively, while PUT, EXEC and DEL accept any letter case. A
			// missing QUERY attribute throws here and is answered by the catch below.
			if (msg.getType().equals("GET")) {							
				// MSGgetObject
				if (msg.getAttribute("QUERY").equals("OBJECT")) return MSGgetObject(msg);
				
				// MSGgetLockState
				if (msg.getAttribute("QUERY").equals("LOCK")) return MSGgetLockState(msg);
					
				// MSGtestConnection
				if (msg.getAttribute("QUERY").equals("CONN")) return MSGtestConnection(msg);
				
				// MSGgetObjectArchiveInfos
				if (msg.getAttribute("QUERY").equals("OBJECTINFO")) return this.MSGgetObjectArchiveInfos(msg);
				}
			if (msg.getType().equalsIgnoreCase("PUT")) {	
				// MSGputObject
				if (msg.getAttribute("QUERY").equals("OBJECT")) return MSGputObject(msg);
				}
			if (msg.getType().equalsIgnoreCase("EXEC")) {	
				// MSGlockObject
				if (msg.getAttribute("QUERY").equals("LOCK")) return MSGlockObject(msg);
				// MSGfreeObject
				if (msg.getAttribute("QUERY").equals("FREE")) return MSGfreeObject(msg);
				}
			if (msg.getType().equalsIgnoreCase("DEL")) {
				// MSGdelObject
				if (msg.getAttribute("QUERY").equals("OBJECT")) return MSGdelObject(msg);
				}
		} catch (Exception ex) {
			// msg cannot be null here, because the null case returned before the try.
			String ErrMsg = Messages.DpMessageServer_ERR_RESP_QUERY+" MT:"+msg.getType()+" MA:"+msg.getAttributes()+"   :"+ex.getMessage();
			log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);			
			return DpMessageFactory.getErrorMessage(ErrMsg);
		} 
		// Reached when the type or QUERY matched no handler. The client still gets an error reply,
		// not silence.
		String ErrMsg = Messages.DpMessageServer_NOT_REST_ON_QUERY;
		log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);			
		return DpMessageFactory.getErrorMessage(ErrMsg);
	}

	/**
	 * Получить документ - MSGgetObject
	 * @param msg - полученное сообщение - запрос документа
	 * @return отсылаемое в ответ сообщение с телом ответа-документом
	 */
	private IDpSendable MSGgetObject(IDpSendable msg) {
		try {
			//GET запрос пришел. Пытаемся прочитать с сервера документ и отдать клиенту.
			String sClassID = msg.getAttribute("GET_CLASS");
			// The id is parsed before the object is created. A non-numeric GET_ID fails here and
			// is answered with an error reply.
			Long ID = Long.parseLong(msg.getAttribute("GET_ID"));			
			int nomCl=0;
			// Номер класса передается последней частью идентификатора после точки
			if (sClassID.startsWith("CLS."))
			{
				// For an id such as "CLS.ABC.5", the last dot is at index 7, so nomCl becomes 5
				// and sClassID becomes "CLS.ABC". An id that starts with "CLS." always has its
				// last dot at index 3 or later, so this check always passes.
				int lind=sClassID.lastIndexOf(".");
				if (lind>0) {
					try {
						// The number is parsed before the id is cut. If the suffix is not numeric
						// (for example "CLS.ABC"), the parse throws, the id stays whole and nomCl
						// stays 0.
						nomCl=Integer.parseInt(sClassID.substring(lind+1));
						sClassID=sClassID.substring(0, lind);
					} catch (Exception e) {}
				}
			}
			DpObject obj = app.createObject(sClassID);
			// The class number is stored both through setNomCl and as the HCL variable before the
			// object is loaded from the database.
			if (obj instanceof DpCl) {
				((DpCl)obj).setNomCl(nomCl);
				((DpCl)obj).setVar("HCL", nomCl);
			}
			log.info( Messages.DpMessageServer_GET_OBJECT_CLASS+sClassID+"  ID:"+ID+")");
			if (!obj.loadFromDB(ID)) {
				throw new Exception(sClassID+" ID:"+ID+Messages.DpMessageServer_OBJ_CANT_BY_LOADED);
			}
			Element xmlObj = obj.toXML();
			return DpMessageFactory.getMessage("OK", null, xmlObj);
		} catch (Exception ex) {
			String ErrMsg =  Messages.DpMessageServer_ERR_REC_OBJ+ex.getMessage(); 		
			log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);				
			return DpMessageFactory.getErrorMessage(ErrMsg);

		}
	}

	/**
	 * Сохранение документа в базе. MSGputObject
	 * @param msg - полученное сообщение - запрос на сохранение в базе документа..
	 * @return отсылаемое в ответ сообщение об удачной загрузке объекта
	 */
	private IDpSendable MSGputObject(IDpSendable msg) {
		try {
			String sClassID = msg.getAttribute("PUT_CLASS");
			int nomCl=0;
			if (sClassID.startsWith("CLS."))
			{
				// Same split as in MSGgetObject: "CLS.ABC.5" gives nomCl 5 and class "CLS.ABC". A
				// non-numeric suffix leaves the id unchanged and nomCl at 0.
				int lind=sClassID.lastIndexOf(".");
				if (lind>0) {
					try {
						nomCl=Integer.parseInt(sClassID.substring(lind+1));
						sClassID=sClassID.substring(0, lind);
					} catch (Exception e) {}
				}
			}
			
			DpObject obj = app.createObject(sClassID);
			if (obj instanceof DpCl) {
				((DpCl)obj).setNomCl(nomCl);
			}
			
			log.info(Messages.DpMessageServer_SAVE_OBJ+sClassID+")");
			
			Element docContent;
			try {
				NodeList nlContent = msg.getContent().getElementsByTagName("object");
				docContent = (Element) nlContent.item(0);				
				if (!obj.fromXML(docContent)) {
					// критическая - не смогли загрузить объект из присланного XML
					String ErrMsg = Messages.DpMessageServer_ERR_CANT_LOAD_OBJ;
					log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);				
					return DpMessageFactory.getErrorMessage(ErrMsg);
				}  
			} catch (Exception ex) { 
				String ErrMsg =  Messages.DpMessageServer_ERR_CANT_LOAD_OBJ+ex.getMessage(); 		
				log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);				
				return DpMessageFactory.getErrorMessage(ErrMsg);		
			}
			
						
			// через скрипты сохраняем в базе наш объект			
			try {
				// The SYNC_ variables are set after fromXML, so they replace any values that came
				// with the XML.
				obj.setVar("SYNC_DATE", DpAPI.str2Obj(msg.getAttribute("PUT_DATE"),6));
				obj.setVar("SYNC_USER",msg.getAttribute("PUT_USER"));
				obj.setVar("SYNC_HOST",msg.getAttribute("PUT_HOST"));
				String sAction=msg.getAttribute("PUT_ACTION");
				String sScript="";
				DpTask task = new DpTask(app);
				task.include("sys/main.js");				
				task.AddObject("javaObj" , obj);
				String sResult="";
				// This check runs on the id after the number was cut off, so "CLS.ABC.5" is still
				// treated as a class here.
				if (!sClassID.startsWith("CLS.")) {
					// Если не класс то документ
					task.include("doc/DpDoc.js");
					// Client values go into single-quoted script literals. Without escapeJsString,
					// a quote in the class id or action would end the literal and change the
					// script that runs.
					sScript="var oDoc = new DpDoc('"+escapeJsString(sClassID)+"',0);\n"+
					" oDoc.jDoc = javaObj;\n"+
					" oDoc.nNop = javaObj.getVar('HOP');\n"+
					" oDoc.setEvaluator();\n"+
					" oDoc.serverSave(false,'"+escapeJsString(sAction)+"');";	
					sResult=task.eval(sScript);
				} else {
					// Если класс то сохраняем вот так
					task.include("objects/DpClEx.js");
					// substring(4) drops the "CLS." prefix, so "CLS.ABC" is passed to the script
					// as "ABC", and the class number goes in as a bare numeric literal.
					sScript="var oCl = new DpClEx('"+escapeJsString(sClassID.substring(4))+"',"+String.valueOf(nomCl)+");\n"+
					" oCl.jObj = javaObj;"+
					" oCl.nCl = javaObj.getVar('HCL');"+
					" oCl.serverSave(false,'"+escapeJsString(sAction)+"');";	
					sResult=task.eval(sScript);	
				}				
				task.dispose();
				// Only a script result of "true", in any letter case, counts as saved. An empty or
				// any other result gives an error reply.
				if (!"true".equalsIgnoreCase(sResult)) {
					String ErrMsg = Messages.DpMessageServer_ERR_SAVE_OBJ_CLASS+sClassID+")";
					log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);	
					return DpMessageFactory.getErrorMessage(ErrMsg);
				}
			} catch(Exception ex) { 
				String ErrMsg = Messages.DpMessageServer_ERR_SAVE_OBJ_CLASS+sClassID+")"+ex.getMessage();
				log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);						
				return DpMessageFactory.getErrorMessage(ErrMsg);
			}
			
			log.info(Messages.DpMessageServer_OBJ_SAVED+obj+")");
			return DpMessageFactory.getOkMessage();		
		} catch (Exception ex) { 
			String ErrMsg = Messages.DpMessageServer_ERR_SAVE_OBJ+ex.getMessage();
			log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);						
			return DpMessageFactory.getErrorMessage(ErrMsg);
			}
		} 

	/**
	 * Блокировка объекта в базе данных. MSGlockObject
	 * @param msg - полученное сообщение - запрос на блокировку объекта в базе
	 * @return отсылаемое в ответ сообщение
	 */
	private IDpSendable MSGlockObject(IDpSendable msg) {
		try {
			long nObjID = Long.parseLong(msg.getAttribute("LOCK_ID"));
			String sClassID = msg.getAttribute("LOCK_CLASS");
			String sUser = msg.getAttribute("LOCK_USER");
			String sHost = msg.getAttribute("LOCK_HOST");
			log.info( Messages.DpMessageServer_LOCK_OBJ+sClassID+" ID:"+nObjID+" USER:"+sUser+" HOST:"+sHost+")");
			DpLockInfo li=app.lockObject(sClassID,0, nObjID, sUser, sHost);
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("LOCK_LID", String.valueOf(li.getLockID()));
			map.put("LOCK_STATE", String.valueOf(li.getLockState()));
			map.put("LOCK_CLASS", li.getClassID());
			map.put("LOCK_ID", String.valueOf(li.getObjectID()));
			map.put("LOCK_TIME", DpAPI.obj2XmlStr(li.getLockTime(),6));
			map.put("LOCK_USER", li.getUserName());
			map.put("LOCK_HOST", li.getUserHost());
			return DpMessageFactory.getMessage("OK", map, "<LOCK/>");
			} catch (Exception ex) {
			String ErrMsg = Messages.DpMessageServer_ERR_LOCK_OBJ+ex.getMessage(); 
			log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);						
			return DpMessageFactory.getErrorMessage(ErrMsg);
			}
		}

	/**
	 * Освобождение ранее залоченного в базе объекта. MSGfreeObject
	 * @param msg - полученное сообщение - запрос на освобождение ранее залоченного в базе объекта.
	 * @return отсылаемое в ответ сообщение
	 */
	private IDpSendable MSGfreeObject(IDpSendable msg) {
		try {
			String sClassID = msg.getAttribute("FREE_CLASS"); 
			Long nObjID = Long.parseLong(msg.getAttribute("FREE_ID"));
			log.info( Messages.DpMessageServer_UNLOCK_OBJ+sClassID+"ID:"+nObjID+")");			
			app.freeObject(sClassID,0, nObjID);
			return DpMessageFactory.getOkMessage();
		} catch (Exception ex) { 
			String ErrMsg = Messages.DpMessageServer_ERR_UNLOCK_OBJ+ex.getMessage(); 
			log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);						
			return DpMessageFactory.getErrorMessage(ErrMsg);
			}
		}
	
	/**
	 * Получить статус блокировки объекта в базе. MSGgetLockState
	 * @param msg - полученное сообщение - запрос на получение статуса блокировки объекта в базе.
	 * @return отсылаемое в ответ сообщение
	 */
	private IDpSendable MSGgetLockState(IDpSendable msg) {
		try {
			String sClassID = msg.getAttribute("LOCK_CLASS");
			long objID = Long.parseLong(msg.getAttribute("LOCK_ID"));
			log.info( Messages.DpMessageServer_RECEIVE_LOCK_STATUS+sClassID+" ID:"+objID+")");
			DpLockInfo li=app.getLockState(sClassID,0, objID);
			// A null lock state is reported as an error, so the map below never reads from a null
			// object.
			if (li==null) {
					String ErrMsg = Messages.DpMessageServer_ERR_RECEIVE_LOCK_STATUS_CLASS+sClassID+" ID:"+objID+") NULL"; 
					log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);	
					return DpMessageFactory.getErrorMessage(ErrMsg);				
				}
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("LOCK_LID", String.valueOf(li.getLockID()));
			map.put("LOCK_STATE", String.valueOf(li.getLockState()));
			map.put("LOCK_TIME", DpAPI.obj2XmlStr(li.getLockTime(),6));
			map.put("LOCK_USER", li.getUserName());
			map.put("LOCK_HOST", li.getUserHost());
			map.put("LOCK_ID",String.valueOf(li.getObjectID()));
			return DpMessageFactory.getMessage("OK", map, "<LOCK/>");
			} catch (Exception ex) {
			String ErrMsg = Messages.DpMessageServer_ERR_RECEIVE_LOCK_STATUS+ex.getMessage(); 
			log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);				
			return DpMessageFactory.getErrorMessage(ErrMsg);
			}
		}
	
	/**
	 * Тест соединения. MSGtestConnection
	 * @param msg - полученное сообщение - запрос на тест живого соединения с клиентом.
	 * @return отсылаемое в ответ сообщение
	 */
	private IDpSendable MSGtestConnection(IDpSendable msg) {
		return DpMessageFactory.getOkMessage();					// просто возвращаем что сами живы. и все.		
		}	
	
	/**
	 * Получить информацию по архивируемым записям.
	 * @param msg - полученное сообщение - запрос на получение списка измененных/удаленных объектов.
	 * @return отсылаемое в ответ сообщение
	 */
	private IDpSendable MSGgetObjectArchiveInfos(IDpSendable msg) {
		try {
			//GET запрос с условиями=тегами пришел. Пытаемся прочитать из базы удаленные документы и отдать клиенту.
			String sClassID = msg.getAttribute("GET_CLASS");
			
			Date bDate = (Date) DpAPI.str2Obj(msg.getAttribute("GET_BDATE"),6);
			Date eDate = (Date) DpAPI.str2Obj(msg.getAttribute("GET_EDATE"),6);
			Double objectID = (Double) DpAPI.str2Obj(msg.getAttribute("GET_ID"),2);
			
			log.info( Messages.DpMessageServer_RECEIVE_SYNC_INFO+sClassID+" BEGIN:"+bDate+" END:"+eDate+")");
			// Объект класса для которого делаем выборку
			DpObject obj = app.createObject(sClassID);
			HashMap<String, DpVarInfo> mapVarInfo = obj.getVarsInfoMap();
			
			// Объект-селектор
			DpObjectSelector selector = new DpObjectSelector(obj);
			
			// Дополнительные параметры записи
			NodeList nlQryParams = msg.getContent().getChildNodes();			
			for (int nQryPar=0;nQryPar<nlQryParams.getLength();nQryPar++) {
				if (nlQryParams.item(nQryPar) instanceof Element) {
					Element currPar = (Element)nlQryParams.item(nQryPar);
					String sParName = currPar.getNodeName();
					// DOM returns an empty string, not null, when the sign attribute is absent.
					String sSign = currPar.getAttribute("sign");
					// Only child elements named after one of the object's variables become
					// filters. Other elements are ignored. Each value is converted using that
					// variable's data type.
					if (mapVarInfo.containsKey(sParName)) {
						Object oParValue = DpAPI.str2Obj(currPar.getTextContent(),mapVarInfo.get(sParName).dataType);
						selector.addVariableValue(sParName, oParValue, sSign);
						}
					}
				}
			DpObjectArchiveInfo[] archInfo=(DpObjectArchiveInfo[])null;
			// A missing or zero GET_ID means a query over the date range. Any other value asks for
			// one object, and its fractional part is dropped by intValue().
			if ((objectID==null)||(objectID.intValue()==0)) {
				// Получить данные на дату bDate - eDate
				archInfo= selector.getArchiveInfo(bDate, eDate);
			} else {
				// Получить информацию по одному объекту
				DpObjectArchiveInfo info=selector.getObjectArchiveInfo(objectID.intValue());
				if (info!=null) {
					archInfo=new DpObjectArchiveInfo[]{info};				
				} else {
					// An unknown single object gives an empty list, not an error, so the reply is
					// an "OK" with no info elements.
					archInfo=new DpObjectArchiveInfo[0];
				}
			}
			// Формируем ответ со списком найденных записей
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document respDoc = builder.newDocument();		
			Element root = respDoc.createElement("Sendable");		
			respDoc.appendChild(root);
			
			Element elContent = respDoc.createElement("content");
			for (DpObjectArchiveInfo oInfo : archInfo) {
				Element elInfo = respDoc.createElement("info");
				elInfo.setAttribute("classid", oInfo.sClassID);
				elInfo.setAttribute("objid",String.valueOf(oInfo.nObjID));
				elInfo.setAttribute("archdate", DpAPI.obj2XmlStr(oInfo.dArchDate, 6));
				// A null folder is written as an empty attribute, because setAttribute needs a
				// string.
				elInfo.setAttribute("folder", (oInfo.nFolder==null)?"":String.valueOf(oInfo.nFolder));
				elInfo.setAttribute("action", oInfo.sArchiveAction);
				elInfo.setAttribute("user",oInfo.sUser);
				elInfo.setAttribute("ver", String.valueOf(oInfo.version));
				elContent.appendChild(elInfo);
			}
			
			return DpMessageFactory.getMessage("OK", null, elContent);
		} catch (Exception ex) { 
			String ErrMsg = Messages.DpMessageServer_ERR_RECEIVE_SYNC_INFO+ex.getMessage(); 
			log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);							
			return DpMessageFactory.getErrorMessage(ErrMsg);
			}
		}
	
	/**
	 * Удаление объекта.
	 * @param msg - полученное сообщение - запрос на удаление документа из базы данных.
	 * @return отсылаемое в ответ сообщение
	 */
	private IDpSendable MSGdelObject(IDpSendable msg) {
		try {
			String sClassID = msg.getAttribute("DEL_CLASS");
			Long objid = Long.parseLong(msg.getAttribute("DEL_ID"));
			String sUser = msg.getAttribute("DEL_USER");
			String sHost = msg.getAttribute("DEL_HOST");
			Date delDate= (Date) DpAPI.str2Obj(msg.getAttribute("DEL_DATE"),6);
			
			log.info( Messages.DpMessageServer_REMOVE_OBJ_CLASS+sClassID+" ID:"+objid+" )");
			
			// Номер класса передается последней частью идентификатора после точки
			int nomCl=0;
			if (sClassID.startsWith("CLS."))
			{
				// Same split as in MSGgetObject: "CLS.ABC.5" gives nomCl 5 and class "CLS.ABC". A
				// non-numeric suffix leaves the id unchanged and nomCl at 0.
				int lind=sClassID.lastIndexOf(".");
				if (lind>0) {
					try {
						nomCl=Integer.parseInt(sClassID.substring(lind+1));
						sClassID=sClassID.substring(0, lind);
					} catch (Exception e) {}
				}
			}
			
			
			DpObject obj = app.createObject(sClassID);
			if (obj instanceof DpCl) {
				((DpCl)obj).setNomCl(nomCl);
				obj.setVar("HCL", nomCl);
			}
			
			if (!obj.loadFromDB(objid)) {
				throw new Exception(Messages.DpMessageServer_ERR_REMOVE_OBJ_CLASS+sClassID+" ID:"+objid+Messages.DpMessageServer_OBJ_CANT_BY_LOADED);
			}
			// These are set after loadFromDB so the database load cannot overwrite them.
			obj.setVar("SYNC_DATE",delDate);
			obj.setVar("SYNC_USER",sUser);
			obj.setVar("SYNC_HOST",sHost);
			DpTask task = new DpTask(app);
			task.AddObject("javaObj", obj);	
			task.include("sys/main.js");
			if (!sClassID.startsWith("CLS.")) {
				// Если не класс то документ
				task.include("doc/DpDoc.js");
				String sScr = "var oDoc = new DpDoc('"+escapeJsString(sClassID)+"',0);\n"+
				"oDoc.jDoc=javaObj;"+
				"oDoc.serverDelete(false);";
				String res = task.eval(sScr);
				// Unlike the save path, this compares case-sensitively: only the exact string
				// "true" means the object was deleted.
				if ("true".equals(res)) {
					task.dispose();			
					return DpMessageFactory.getOkMessage();
				}
			} else {
				// Если это класс. применяем вот так.
				task.include("objects/DpClEx.js");
				String sScr = "var oCl = new DpClEx('"+escapeJsString(sClassID.substring(4))+"',"+String.valueOf(nomCl)+");\n"+
				"oCl.jObj=javaObj;"+
				"oCl.serverDelete(false);";
				String res = task.eval(sScr);
				if ("true".equals(res)) {
					task.dispose();
					return DpMessageFactory.getOkMessage();
				}
			}				
			// Скрипт удаления не вернул успешный результат
			String ErrMsg = Messages.DpMessageServer_ERR_REMOVE_OBJ_CLASS+sClassID+" ID:"+objid+" )"; 
			log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);										
			return DpMessageFactory.getErrorMessage(ErrMsg);
		} catch (Exception ex) { 
			String ErrMsg = Messages.DpMessageServer_ERR_REMOVE_OBJ+ex.getMessage(); 
			log.error(ErrMsg);		this.setLastErrorMessage(ErrMsg);								
			return DpMessageFactory.getErrorMessage(ErrMsg);
			}
		} 
	
	/**
	 * Экранирование значения для вставки в строковый литерал скрипта в одинарных кавычках.
	 * @param s - исходное значение
	 * @return экранированное значение
	 */
	private static String escapeJsString(String s) {
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again. Example: it's becomes it\'s. A null value becomes the text "null".
		return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Инициализация логгера.
	 */
	private void initLogger() {
		ConsoleAppender consoleAppender = new ConsoleAppender(
			     new PatternLayout("%r [%t] %-5p - %m%n"));
		dpLogAppender=new DpLogAppender();
		dpLogAppender.setLayout(new PatternLayout("%r [%t] %-5p - %m%n"));
		// All levels are let through, so what is shown depends only on the appenders.
		log.setLevel(Level.ALL);		
		log.addAppender(consoleAppender);
		log.addAppender(dpLogAppender);
		}
	
	/**
	 * Получить аппендер журнала сервера.
	 * @return аппендер журнала
	 */
	public DpLogAppender getLogAppender() {
		return dpLogAppender;
	}
}
