/*
 * Reads an XML settings file into groups of database pairs and copies data from each source
 * database to its target. The constructor registers JDBC driver classes, opens the file through
 * DebetApp.openXmlFile and parses every MDB_BASES element into a DpBases, whose MDB_BASE children
 * become DpBase entries holding source and target DpSettingConnection values. run() then walks the
 * groups in document order, opens both connections for each base and hands them to a
 * DpConventorThread. run() relies on the constructor having parsed the file, since it reads
 * listBases.
 */
package org.ixvefen.DebetApp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Класс для конвертирования данных из одного бизнес-приложения в другое
 */
public class DpConvertorManager {
    /**
     * Path given to the constructor, kept so getUseFile can report which settings file is in use.
     */
    private String file = null;
    private Document document = null;
    private ArrayList<DpBases> listBases = null;
    
    public DpConvertorManager(String sFile) {
        
        // One try covers all driver loads, so the first class that cannot be found skips every
        // load after it; the message is printed and construction goes on.
        try {
            // Loading a driver class registers it with DriverManager, which later chooses the
            // driver by the prefix of each connection URL.
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver"); 
            Class.forName("oracle.jdbc.OracleDriver").newInstance();
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            Class.forName("com.sybase.jdbc2.jdbc.SybDriver").newInstance();
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }        
        
        file = sFile;
        
        document = DebetApp.openXmlFile(sFile);
        
        // Parsing reads document, so it has to follow openXmlFile.
        parseFile();
    }
    
    /**
     * Запуск процедуры переноса данных
     */
    public void run() {
        for(DpBases bases : listBases) {
            System.out.println("<<<DpConvertorManager>>> Converting bases: " + bases.text);
            
            Vector<Thread> vectThread = new Vector<Thread>();            
            
            for(DpBase base : bases.items) {
                System.out.println("<<<DpConvertorManager>>> Converting base: " + base.name);
                
                // Получаем соединения
                Connection fromConn = getConnection(base.from);
                // getConnection has already printed the error and returned null, so this base is
                // skipped and the remaining bases of the group are still processed.
                if(fromConn == null) continue;
                
                Connection toConn = getConnection(base.to);
                if(toConn == null) continue;
                
                DpConventorThread ct = new DpConventorThread(fromConn, toConn);
                ct.run();
                vectThread.add(ct);
            }
            
         // Ждем окончание всех потоков данной группы
         for(Thread thread : vectThread) {
            try {
                  thread.join(); 
            } catch(Exception e) {
                System.err.println("<<<DpConvertorManager>>> ERROR: " + e.getLocalizedMessage());
            }
         }            
        }        
    }
    
    /**
     * Получить соединение
     * @param setting - настройки для соединения (хранятся в настройках)
     * @return
     */
    private Connection getConnection(DpSettingConnection setting) {
        // Passes the stored URL, user and password on unchanged, including empty user and password
        // strings.
        return getConnection(setting.path, setting.user, setting.pass);
    }
    
    /**
     * Получить соединение
     * @param strConn - строка подключния
     * @param sUser - пользователь
     * @param sPass - пароль
     */
    private Connection getConnection(String strConn, String sUser, String sPass) {
        try {
            // Any failure, such as a URL that no registered driver accepts, is printed and turned
            // into null instead of being thrown to run().
            return DriverManager.getConnection(strConn, sUser, sPass);
        } catch (Exception e) {
            System.err.println("<<<DpConvertorManager>>> ERROR: " + e.getLocalizedMessage());
        }
        
        return null;
    }
    
    /**
     * Разбираем файл с настройками для последующего выполнения
     */
    private void parseFile() {
        // If the file could not be opened, listBases is left unset and no groups are built.
        if(document == null) return;
        
        // Получаем главный элемент
        Element mainElement = document.getDocumentElement();
        
        listBases = new ArrayList<DpBases>();
        // getElementsByTagName searches all descendants, so MDB_BASES elements are found at any
        // depth and added in document order.
        NodeList nl = mainElement.getElementsByTagName("MDB_BASES");
        if ( (nl != null) && (nl.getLength() > 0) ) {
            int length = nl.getLength();
            
            for(int i = 0; i < length; i++) {
                listBases.add(new DpBases((Element)nl.item(i)));   
            }           
        }        
    }

    /**
     * Получить используемый файл с настройками
     */
    public String getUseFile() 
    {
        return file;
    }

    // Данные по разделам
    public class DpBases {
       private Element element = null;
       private String text = "";
       private ArrayList<DpBase> items = null;
       
       public DpBases(Element element) {
           this.element = element;
           
           parseElement();
       }
       
       /**
        * Разбираем элемент
        */
       private void parseElement() {
           if(element != null) {
               // DOM getAttribute returns an empty string for an absent attribute, so missing from
               // or to values reach DpBase as empty strings.
               text = element.getAttribute("text");
               String mainFrom = element.getAttribute("from");
               String mainTo = element.getAttribute("to");
               
               NodeList nl = element.getElementsByTagName("MDB_BASE");
               if ( (nl != null) && (nl.getLength() > 0) ) {                                      
                   // items is created only when at least one MDB_BASE exists; otherwise it stays
                   // null.
                   items = new ArrayList<DpBase>();
                   
                   int length = nl.getLength();
                   for(int i = 0; i < length; i++) {
                       items.add(new DpBase((Element)nl.item(i), mainFrom, mainTo));
                   }
               }
           }
       }
       
       /**
        * Получить описание данной группы
        * @return
        */
       public String getText() {
           return text;
       }
    }
    
    // Данные по БД
    public class DpBase {
        private Element element = null;
        
        DpSettingConnection from = null;
        DpSettingConnection to = null;
        String name = "";
        
        public DpBase(Element element, String mainFrom, String mainTo) {
            this.element = element;
            
            parseElement(mainFrom, mainTo);
        }
        
        /**
         * Разбираем элемент
         */
        private void parseElement(String mainFrom, String mainTo) {
            if(element != null) {
                name = element.getAttribute("name");
                
                NodeList nl = element.getElementsByTagName("SRC");
                if ( (nl != null) && (nl.getLength() > 0) ) {
                    // Only the first SRC descendant is used; any further SRC elements are ignored.
                    Element src = (Element) nl.item(0);
                    
                    String tmp = "";
                    // The source URL is a folder plus the base name: with group from D:/in and
                    // name K23, an SRC without from gives D:/in/K23.MDB, while SRC from E:/arc
                    // gives E:/arc/K23.MDB.
                    if(src.getAttribute("from").equals("")) {
                        tmp = mainFrom + "/" + name + ".MDB";
                    } else {
                        tmp = (src.getAttribute("from")) + "/" + name + ".MDB";
                    }                    
                    
                    from = new DpSettingConnection(tmp, src.getAttribute("user"), src.getAttribute("pass"));
                } else {
                    // Without SRC the group folder is used and user and password are empty.
                    from = new DpSettingConnection(mainFrom + "/" + name + ".MDB", "", "");   
                }
                
                nl = element.getElementsByTagName("DST");
                if ( (nl != null) && (nl.getLength() > 0) ) {
                    Element dst = (Element) nl.item(0);
                    
                    String tmp = "";
                    // Unlike the source, the target path is used as is with no base name appended,
                    // so bases in a group without a DST override all share the group target.
                    if(dst.getAttribute("to").equals("")) {
                        tmp = mainTo;
                    } else {
                        tmp = dst.getAttribute("to");
                    }
                    
                    to = new DpSettingConnection(tmp, dst.getAttribute("user"), dst.getAttribute("pass"));
                } else {
                    to = new DpSettingConnection(mainTo, "", "");
                }                
            }
        }                
    }
    
    // класс для доступа к настройкам соединений БД
    public class DpSettingConnection {                  
        String path = "";
        String user = "";
        String pass = "";
        
        public DpSettingConnection(String path, String user, String pass) {
            this.path = path;
            this.user = user;
            this.pass = pass;
        }                     
    }    
}
