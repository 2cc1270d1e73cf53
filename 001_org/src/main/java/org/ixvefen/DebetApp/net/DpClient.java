/*
 * Talks to a DEBET server by building an attribute map plus an XML body, turning them into a
 * message with DpMessageFactory, and sending it through a DpMessager that returns the reply
 * message. The session calls reuse the messager set up by the three-argument constructor and tag
 * each request with clientID. connect sets clientID from the server's reply, so requests sent
 * before it succeeds carry "0". ping, sendTextMessage, executeCommandOnHost and
 * executeFunctionOnHost each build their own DpMessager for the host and port they are given,
 * apart from the session. Failures are printed and reported as false, null or an empty array
 * rather than thrown.
 */
package org.ixvefen.DebetApp.net;

import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.messager.DpMessageFactory;
import org.ixvefen.messager.DpMessager;
import org.ixvefen.messager.IDpSendable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ad-hoc реализация DEBET-клиента.
 */
public class DpClient {
    /**
     * ID сессии, полученный от сервера. Генерируется в процессе подключения к серверу.
     */
    public int clientID = 0;
    /**
     * Текущее приложение
     */
    DebetApp MASTER;

    /**
     * Only the three-argument constructor sets this. The no-argument constructor leaves it null,
     * yet connect, disconnect, getUserStruFileList, both getXMLFromFile overloads and putXMLToFile
     * all call send on it.
     */
    private DpMessager messager;

    /**
     * Клиент для текущего приложения, без настроенного соединения
     */
    public DpClient() {
        // Takes the application from DebetApp.getDefault and does not create a messager or set any
        // endpoint.
        this.MASTER = DebetApp.getDefault();
        //TODO: доработать
    }

    /**
     * Клиент связывается с указанным хостом для авторизации
     *
     * @param outHost конечный хост
     * @param outPort порт
     * @param master  Текущее приложение
     */
    public DpClient(String outHost, int outPort, DebetApp master) {
        this.MASTER = master;
        messager = new DpMessager(0);
        // Fixes the outgoing endpoint, so every session request from this client goes to this host
        // and port.
        messager.setOut(outHost, outPort);
    }


    /**
     * Отправка серверу сообщения на подключение
     * TODO: доработать
     *
     * @return true, если сервер подтвердил подключение и выдал ID сессии
     */
    public boolean connect() {
        HashMap<String, String> hmAtr = new HashMap();
        hmAtr.put("QUERY", "CONNECT");
        hmAtr.put("USER", MASTER.getUserName());
        hmAtr.put("PASSWORD", "TODO"); //TODO: добавить пароль
        // The port comes from the application's system properties, not from the messager.
        hmAtr.put("PORT", String.valueOf(MASTER.getSysProp().getLocalPort()));
        // Host details are optional here. If a local host lookup throws, the exception is
        // swallowed and the request goes out without HOSTADDRESS, or without both host entries.
        try {
            hmAtr.put("HOSTNAME", InetAddress.getLocalHost().getHostName());
            hmAtr.put("HOSTADDRESS", InetAddress.getLocalHost().getHostAddress());
        } catch (Exception e) {
        }
        IDpSendable oRet = null;
        try {
            IDpSendable oQuery = DpMessageFactory.getMessage("PUT", hmAtr, "<CONNECT/>");
            oRet = messager.send(oQuery);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Only an OK reply can succeed, and its CLIENTID must parse as an int. For example, "42"
        // sets clientID to 42 and returns true, while a missing or non-numeric value returns false
        // and leaves clientID as it was.
        if (oRet.getType().equals("OK")) {
            try {
                clientID = Integer.parseInt(oRet.getAttribute("CLIENTID"));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }


    /**
     * Отправка серверу сообщения на отключение
     * TODO: доработать
     *
     * @return true, если сервер подтвердил отключение
     */
    public boolean disconnect() {
        HashMap<String, String> hmAtr = new HashMap();
        hmAtr.put("QUERY", "DISCONNECT");
        // Sends the current session ID. clientID is not reset afterwards, even when the server
        // confirms.
        hmAtr.put("CLIENTID", String.valueOf(clientID));
        IDpSendable oRet = null;
        try {
            IDpSendable oQuery = DpMessageFactory.getMessage("PUT", hmAtr, "<DISCONNECT/>");
            oRet = messager.send(oQuery);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (oRet.getType().equals("OK")) {
            return true;
        }
        return false;
    }

    /**
     * Получение основной локальной структуры
     * @return корневой элемент структуры
     */
    public Element getMainDBStru() {
        // The main structure is fetched from the server through the plain XML file request, not
        // read from local disk.
        return getXMLFromFile("WinStru.xml");
    }

    /**
     * Получение списка настраиваемых структур
     * @return пути к файлам структур
     */
    public String[] getUserStruFileList() {
        HashMap<String, String> hmAtr = new HashMap();
        hmAtr.put("QUERY", "DBSTRULIST");
        hmAtr.put("CLIENTID", String.valueOf(clientID));
        IDpSendable oRet = null;
        try {
            IDpSendable oQuery = DpMessageFactory.getMessage("GET", hmAtr, "<FILE/>");
            oRet = messager.send(oQuery);
        } catch (Exception e) {
            e.printStackTrace();
            return new String[0];
        }
        // Collects the src attribute of every stru element anywhere under the reply content, in
        // document order. A stru without src adds an empty string, since DOM getAttribute returns
        // "" for a missing attribute.
        Vector<String> vRet = new Vector();
        Element eFiles = oRet.getContent();
        NodeList nlStrus = eFiles.getElementsByTagName("stru");
        for (int i = 0; i < nlStrus.getLength(); i++) {
            if (nlStrus.item(i) instanceof Element) {
                vRet.add(((Element) nlStrus.item(i)).getAttribute("src"));
            }
        }

        return vRet.toArray(new String[vRet.size()]);
    }


    public Element getXMLFromFile(String sFile) {
        // Shorthand for a request that carries no organisation.
        return getXMLFromFile(sFile, false);
    }

    /**
     * Метод для получения xml-файла в Element с сервера
     * @param sFile - путь к файлу
     * @param TYPEFILE если true - добавляет указание организации для получения файла с сервера, false - не добавляет
     * @return элемент XML - возможно с нулевым содержимым
     */
    public Element getXMLFromFile(String sFile, boolean TYPEFILE) {
        HashMap<String, String> hmAtr = new HashMap();
        hmAtr.put("QUERY", "XML");
        hmAtr.put("FILE", sFile);
        // When TYPEFILE is set, the request also names the application's current organisation, so
        // the server resolves the file for that organisation.
        if(TYPEFILE){
            hmAtr.put("TYPEFILE", "ORGFILE");
            hmAtr.put("ORGID", String.valueOf(MASTER.getCurrentOrg()));
        }
        hmAtr.put("CLIENTID", String.valueOf(clientID));
        IDpSendable oRet = null;
        try {
            IDpSendable oQuery = DpMessageFactory.getMessage("GET", hmAtr, "<FILE/>");
            oRet = messager.send(oQuery);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Element content = oRet.getContent();
        Element eRet = null;
        // Returns the first element child of the reply content. For example, content wrapping
        // whitespace and then <stru/> yields the stru element. If the content has no element
        // child, the content element itself is returned, and on a send failure the result is null.
        NodeList nl = content.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Element) {
                eRet = ((Element) nl.item(i));
                break;
            }
        }
        return eRet != null ? eRet : content;
    }

    /**
     * Sends eRoot as the body of a PUT XML request for sFile. The result is true only when the
     * reply type is OK.
     */
    public boolean putXMLToFile(Element eRoot, String sFile) {
        HashMap<String, String> hmAtr = new HashMap();
        hmAtr.put("QUERY", "XML");
        hmAtr.put("FILE", sFile);
        hmAtr.put("CLIENTID", String.valueOf(clientID));
        IDpSendable oRet = null;
        try {
            IDpSendable oQuery = DpMessageFactory.getMessage("PUT", hmAtr, eRoot);
            oRet = messager.send(oQuery);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if ("OK".equals(oRet.getType())) {
            return true;
        }
        return false;
    }

    public void sendTextMessage(String sTxtMsg, String host, int port) {
        // Uses a one-off messager for the given host and port, independent of the session
        // endpoint. The reply is not examined.
        DpMessager msgSend = new DpMessager(0);
        msgSend.setOut(host, port);
        //TODO: сделать проверку вывода сообщений
        HashMap<String, String> hmAtr = new HashMap();
        hmAtr.put("QUERY", "TXTMSG");
        hmAtr.put("USER", MASTER.getUserName());
        try {
            // The text travels as the body of a content element created in a new document from the
            // application.
            Document oXMLDoc = MASTER.createXmlDoc();
            Element eNewRec = oXMLDoc.createElement("content");
            eNewRec.setTextContent(sTxtMsg);
            IDpSendable oQuery = DpMessageFactory.getMessage("PUT", hmAtr, eNewRec);
            msgSend.send(oQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Being static, this takes the user name from DebetApp.getDefault. The reply is discarded and
     * exceptions are only printed.
     */
    public static void executeCommandOnHost(String host, int port, String sTASK, String sType, String sParam) {
        //TODO: Доделать
        DpMessager msgSend = new DpMessager(0);
        msgSend.setOut(host, port);

        /**
         * Запрос представляет собой элемент содержащий в себе:
         * <EXEC ... />
         */
        HashMap<String, String> hmAtr = new HashMap();
        hmAtr.put("QUERY", "EXEC");
        hmAtr.put("TASK", sTASK);
        hmAtr.put("TYPE", sType);
        hmAtr.put("PARAM", sParam);
        hmAtr.put("USER", DebetApp.getDefault().getUserName());
        try {
            IDpSendable oQuery = DpMessageFactory.getMessage("EXEC", hmAtr, "<COMMAND/>");
            msgSend.send(oQuery);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every attribute of the reply into a map. The result is null on an ERR reply or an
     * exception, and an empty map when the reply has no attributes.
     */
    public HashMap<String, String> ping(String host, int port) {
        DpMessager msgSend = new DpMessager(0);
        msgSend.setOut(host, port);
        //TODO: сделать проверку вывода сообщений
        HashMap<String, String> hmAtr = new HashMap();
        hmAtr.put("QUERY", "PING");
        HashMap<String, String> hmRet = new HashMap();
        try {
            IDpSendable oQuery = DpMessageFactory.getMessage("GET", hmAtr, "<PING/>");
            IDpSendable oRetMsg = msgSend.send(oQuery);
            if ("ERR".equals(oRetMsg.getType())) {
                return null;
            }
            String[] aAtr = oRetMsg.getAttributes();
            for (int i = 0; i < aAtr.length; i++) {
                hmRet.put(aAtr[i], oRetMsg.getAttribute(aAtr[i]));
            }
            return hmRet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Object executeFunctionOnHost(String host, int port, String sFUNC, Object[] aParams, String sJSFileName) {
        Document oXMLDoc;
        DpMessager msgSend = new DpMessager(0);
        msgSend.setOut(host, port);
        HashMap<String, String> hmAtr = new HashMap();
        hmAtr.put("QUERY", "FUNCTION");
        hmAtr.put("FUNCNAME", sFUNC);
        hmAtr.put("USER", DebetApp.getDefault().getUserName());
        // INCLUDE is sent only for a non-null, non-empty name, so the server gets no include file
        // otherwise.
        if (sJSFileName != null && !sJSFileName.isEmpty()) {
            hmAtr.put("INCLUDE", sJSFileName);
        }
        try {
            oXMLDoc = DebetApp.getDefault().createXmlDoc();
            Element eFunc = oXMLDoc.createElement("function");
            Element eFuncPars = oXMLDoc.createElement("params");
            eFunc.appendChild(eFuncPars);
            // Each argument becomes a param element carrying a type attribute. For example,
            // Integer 5 gets type "number" and its text from DpAPI.obj2XmlStr(5, "number"). Any
            // value that is not a Number, Date or Boolean keeps "string".
            for (int i = 0; i < aParams.length; i++) {
                Object oCurPar = aParams[i];
                Element eFuncPar = oXMLDoc.createElement("param");
                String sType = "string";
                if (oCurPar instanceof Number) sType = "number";
                if (oCurPar instanceof Date) sType = "date";
                if (oCurPar instanceof Boolean) sType = "boolean";
                eFuncPar.setAttribute("type", sType);
                eFuncPar.setTextContent(DpAPI.obj2XmlStr(oCurPar, sType));
                eFuncPars.appendChild(eFuncPar);
            }
            // The call goes out with message type EXEC, like executeCommandOnHost, but the
            // FUNCTION query attribute tells the two apart.
            IDpSendable oQuery = DpMessageFactory.getMessage("EXEC", hmAtr, eFunc);
            IDpSendable oRet = msgSend.send(oQuery);
//TODO: продумать обработку возврата ошибок функции
            Element eRes = (Element) oRet.getContent().getElementsByTagName("return").item(0);
            if (eRes == null) {
                return null;
            }
            String sRetType = eRes.getAttribute("type");
            String sRetValue = eRes.getTextContent();
            return DpAPI.str2Obj(sRetValue, sRetType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns the same value as clientID, which stays 0 until connect succeeds.
     */
    public int getSessionID(){
        return clientID;
    }
}
