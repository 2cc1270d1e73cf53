/*
 * Serves as the one hub of a workbench application: a single instance, reached through getDefault,
 * boots the program in its constructor and then serves scripts and views through facade methods.
 * Startup runs in a fixed order: logging, settings, module scan, background script compilation,
 * login, organisations, menus, parameters, the database manager and its structure, then the last
 * organisation and system. Most database, parameter and UI calls delegate to DBManager,
 * DpParamStorage or the workbench page, so they need the constructor to have run. Paths starting
 * with "dborg:" map to rows of the ^orgfilesys table, and the file methods dispatch on that
 * prefix.
 */
package org.ixvefen.DebetApp;

import bsh.Interpreter;

import com.Ostermiller.util.CSVParser;
import com.ixvefen.AlexL.gui.FrmReportBuilder;
import com.ixvefen.AlexL.gui.MainFrm;
import com.ixvefen.TaskManager.DpLocalTaskManager;
import com.ixvefen.TaskManager.DpTaskDistributor;
import com.ixvefen.TaskScheduler.DpTaskScheduler;
import com.ixvefen.events.reminder.DpEventsReminderManager;
import com.ixvefen.ws.DpWebServiceClient;
import com.lowagie.text.pdf.PdfReader;
import com.sun.star.beans.PropertyValue;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.xml.fastinfoset.dom.DOMDocumentParser;
import com.sun.xml.fastinfoset.dom.DOMDocumentSerializer;

import it.businesslogic.ireport.gui.MainFrame;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.ne.so_net.ga2.no_ji.jcom.IDispatch;
import jp.ne.so_net.ga2.no_ji.jcom.ReleaseManager;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.Embedded;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.LevelRangeFilter;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.SubdocumentType;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.ixvefen.AlexL.DpGrid.dlg.DpCalc;
import org.ixvefen.AlexL.JDBCManager.DBManager;
import org.ixvefen.AlexL.JDBCManager.DBTester;
import org.ixvefen.AlexL.JDBCManager.DpOTable;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.AlexL.JDBCManager.FieldInfo;
import org.ixvefen.AlexL.JDBCManager.IDBMapper;
import org.ixvefen.AlexL.JDBCManager.IDpBatch;
import org.ixvefen.AlexL.JDBCManager.JDpSnap;
import org.ixvefen.AlexL.JDBCManager.TableInfo;
import org.ixvefen.DebetApp.DpPrint.DpJRPrint;
import org.ixvefen.DebetApp.DpPrint.DpJRTrans;
import org.ixvefen.DebetApp.DpPrint.DpOfficePrint;
import org.ixvefen.DebetApp.DpPrint.DpPrint;
import org.ixvefen.DebetApp.DpPrint.DpSCalcPrint;
import org.ixvefen.DebetApp.DpPrint.DpSWiriterPrint;
import org.ixvefen.DebetApp.bpmn.DpBPMNDiagram;
import org.ixvefen.DebetApp.bpmn.DpBProcessEditorInput;
import org.ixvefen.DebetApp.bpmn.DpBProcessManager;
import org.ixvefen.DebetApp.business.DpJournal;
import org.ixvefen.DebetApp.business.DpJournalList;
import org.ixvefen.DebetApp.business.DpLockInfo;
import org.ixvefen.DebetApp.business.DpLocker;
import org.ixvefen.DebetApp.business.DpObject;
import org.ixvefen.DebetApp.business.DpObjectFactory;
import org.ixvefen.DebetApp.business.synchronization.DpObjectArchiveInfo;
import org.ixvefen.DebetApp.business.synchronization.DpObjectSelector;
import org.ixvefen.DebetApp.business.synchronization.DpObjectSynchroInfo;
import org.ixvefen.DebetApp.business.synchronization.DpSynchronizeRegistry;
import org.ixvefen.DebetApp.custom.DpAdminManager;
import org.ixvefen.DebetApp.custom.DpAskForm;
import org.ixvefen.DebetApp.custom.DpCommandSearcher;
import org.ixvefen.DebetApp.custom.DpEventsLogger;
import org.ixvefen.DebetApp.custom.DpFile;
import org.ixvefen.DebetApp.custom.DpHTMLEditor;
import org.ixvefen.DebetApp.custom.DpHelper;
import org.ixvefen.DebetApp.custom.DpInputDlg;
import org.ixvefen.DebetApp.custom.DpMenuAsTree;
import org.ixvefen.DebetApp.custom.DpMenuEditor;
import org.ixvefen.DebetApp.custom.DpPasswDialog;
import org.ixvefen.DebetApp.custom.DpStartParsDlg;
import org.ixvefen.DebetApp.custom.DpToolbarEditor;
import org.ixvefen.DebetApp.custom.SQLErrorDlg;
import org.ixvefen.DebetApp.custom.frmBDToXML;
import org.ixvefen.DebetApp.ecf.DpECFGenericServer;
import org.ixvefen.DebetApp.net.DpClient;
import org.ixvefen.DebetApp.net.DpServer;
import org.ixvefen.DebetApp.views.DpViewPart;
import org.ixvefen.DebetApp.web.DebetWebApp;
import org.ixvefen.JSEngine.DpDebugger;
import org.ixvefen.JSEngine.JSEngine;
import org.ixvefen.messager.DpMessageClient;
import org.ixvefen.messager.DpMessageServer;
import org.ixvefen.tester.DebTest;
import org.ixvefen.tester.TestMsgBox;
import org.ixvefen.utils.DpEval;
import org.ixvefen.utils.DpMail;
import org.ixvefen.utils.DpUtils;
import org.ixvefen.utils.DpZip;
import org.ixvefen.utils.FileCompare;
import org.ixvefen.utils.RandomGUID;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ecf.internal.example.collab.CollabClient;
import org.eclipse.ecf.provider.generic.TCPServerSOContainer;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.search.internal.ui.SearchDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.update.standalone.InstallCommand;
import org.eclipse.update.ui.UpdateManagerUI;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import src.DBStruEditor;

/**
 * Holds one instance in the static field app. The constructor stores itself there before anything
 * else, so getDefault and the static helpers called during startup reach this half-built object
 * instead of building a second one.
 */
public class DebetApp {
    /**
     * Primary view id for every secondary view opened by showView; getView and isViewActive look
     * views up under it, and closeAllViews hides only views with this id.
     */
    public static final String DEBET_VIEW_ID = "org.ixvefen.DebetApp.DebetView";
    /**
     * Created in the constructor only after the user has logged in; every database facade method
     * below dereferences it, so none of them works before that point.
     */
    DBManager dbManager;
    JDpOrgManager orgMng;
    DpEventsListenerManager listenerMng;
    DpSysProperties sysProp;
    String sSystem = "";
    DpMenuManager menuMng = null;
    DpToolbarManager toolBarMng = null;
    DebetAppView debPart;
    DpParamStorage parStor;
    DpUserAccess userAcc;	
    DpUpdateManager updateManager;
    private static DebetApp app = null;
    static final String GRID_EDITOR_ID = "org.ixvefen.DebetApp.GridEditor";
    static final String GRID_TREEEDITOR_ID = "org.ixvefen.DebetApp.TreeGridEditor";		
    /**
     * Set true by initConnection and by a successful setConnect, reset to false at the start of
     * setConnect and in closeDebet; showHelper and runHelper do nothing while it is false.
     */
    private boolean isConnected = false;	
    /**
     * Fallback for getWindowConfigurer and getWorkbenchWindow when the main shell carries no
     * "windowConfigurer" data or no window is active.
     */
    protected static IWorkbenchWindowConfigurer windowConfigurer = null;
    
    IWorkbenchPage workbenchPage = null;
    
    
	/**
	 * Opened lazily by getMessager; stays null when the OUTHOST or OUTPORT parameters are missing,
	 * so each later call tries again.
	 */
	private DpMessageClient messager = null;
	/**
	 * Created on first use by getMessageServer; isDocServerRunning treats null as not running.
	 */
	private DpMessageServer msgServer = null;
	/**
	 * Local lock table, created on first use by getLocker and used only for objects that are not
	 * routed to the remote messenger.
	 */
	private DpLocker mngLock = null;
	/**
	 * Created only when the system properties give a nonzero local port; startDpServer runs it.
	 */
	private DpServer server = null;
	/**
	 * Created only in client mode, connected during startup and disconnected by closeDebet.
	 */
	private DpClient client = null;
	/**
	 * Must be set before the first getDefault call, because the constructor reads it: in service
	 * mode the shell caption, menus and toolbar are skipped and authorizations uses serviceLogin
	 * and servicePassword instead of a dialog.
	 */
	private static boolean isService=false;
	
	public static boolean isService() {
		return isService;
	}
	public static void setService(boolean isService) {
		DebetApp.isService = isService;
	}
	/**
	 * Empty or null values are filled from the "user=" and "password=" start arguments when
	 * authorizations runs in service mode.
	 */
	public static String serviceLogin="";
	public static String servicePassword="";

	
	private boolean isClient = false;
	
	/**
	 * Display-wide key filter installed by init; a filter sees key presses of every widget before
	 * the widget itself does.
	 */
	Listener keyListener = null;
	/**
	 * Shared logger; initLog attaches its console and file appenders and createConsole can add one
	 * more.
	 */
	static Logger log = Logger.getLogger("DebetPlus");
	/**
	 * Reused by getLoginDialog and replaced each time a login or connection dialog is built.
	 */
	DpPasswDialog pwdDlg;
	DpAdminManager fAdmMng;
	
	/**
	 * getRunTask hands out an array copy of it, so callers cannot change the vector through that
	 * result.
	 */
	Vector<DpTask> dpTasks = new Vector<DpTask>(); 
	
	/**
	 * Single untyped slot for scripts, separate from the keyed store below.
	 */
	private Object data;
	/**
	 * Keyed store shared with scripts; refreshCaption reads the CURRENT_ORG_NAME and
	 * CURRENT_SYS_NAME keys from it.
	 */
	private HashMap<String, Object> dataMap = new HashMap<String, Object>();
	
	/**
	 * Field initializers run before the constructor body, so DpHelper receives this instance
	 * before app has been assigned.
	 */
	DpHelper helper = new DpHelper(this);
	
	/**
	 * The steps depend on each other: settings before properties, properties before the directory
	 * checks, modules before reloadDBStru, the admin manager before authorizations, and parStor
	 * before any parameter read. When the work or script directory is still invalid after the
	 * start dialog, the workbench is closed instead.
	 */
	public DebetApp() {
		// Must come first, so that getDefault called from any step below returns this object
		// rather than constructing another one and recursing.
		app = this;

		if (!isService){

			// getMainShell returns null when no workbench window is active yet, hence the check.
			Shell eclipse = getMainShell();
			if (eclipse != null)
				eclipse.setText(Messages.getString("DebetApp.PRODUCTNAME")); //$NON-NLS-1$
		}

		// Logging is configured before any other step so later startup errors reach the console
		// and the log file.
		initLog();		
		// Must exist before init installs the key filter, which forwards keys to it.
		hotkeyManager = new DpHotKeyManager();
		// getSettingsDir creates and fills the dpsettings folder on first run, so debet.ini is in
		// place before the properties read it.
		sysProp = new DpSysProperties(getSettingsDir()
				+ "debet.ini"); //$NON-NLS-1$

		// The start dialog lets the user pick the directories; the test below runs again
		// afterwards because the dialog may leave them invalid.
		if (!isValidDir(getScriptDir()) || !isValidDir(getWrkDir())) {
			showStartParsDlg(null);
		}

        // Both directories are checked again; if either is still not a directory, the else branch
        // closes the workbench and nothing else starts.
        if (isValidDir(getScriptDir()) && isValidDir(getWrkDir())){

			// A "user=" or "-user=" start argument overrides the user stored in debet.ini; without
			// it getStartArgValue returns "" and the stored user stays.
			String sUser = getStartArgValue("user");
			if (!sUser.equals("")){
				sysProp.setUser(sUser);
			}
			// Module paths must be known before reloadDBStru, which adds each module's dbstru
			// folder.
			scanModules();
			// A port of 0 means no local server is created, so server stays null.
			int locPort = sysProp.getLocalPort();
			if (locPort != 0){
				server = new DpServer(locPort);
				startDpServer();
			}
	        // Script compilation runs on its own thread so the login dialog can appear while
	        // scripts compile.
	        Thread thread = new Thread() {
				public void run() {
					compileScripts();
					System.out.println("endStriptcompile"); //$NON-NLS-1$
					super.run();
				}
	        };		
	        // The thread starts unless "nocompile" is given, but on GTK and Cocoa it always
	        // starts; on those two windowing systems it is also joined further down, so startup
	        // there waits for compilation.
	        if (!isStartArgument("nocompile")||Platform.getWS().equals(Platform.WS_GTK)||Platform.getWS().equals(Platform.WS_COCOA)){
	        	thread.start();
	        }
	        // Installs the key filter and the workspace listener that recompiles edited scripts.
	        init();
	        // Needed before authorizations, which asks it for a default user.
	        fAdmMng = new DpAdminManager("administration.xml", "proxy_group.xml"); //$NON-NLS-1$ //$NON-NLS-2$
    
	        // A failed or cancelled login ends the JVM with status 1; the return is never reached
	        // after System.exit.
	        boolean isAuthor = authorizations();
	        if (!isAuthor){
	        	System.exit(1);
	        	return;
	        }

			// In client mode the connection result is only printed; startup goes on whether or not
			// it succeeded.
			isClient = sysProp.isClientMode();
			if (isClient){
				client = new DpClient(sysProp.getServerHost(), sysProp.getServerPort(), this);
				boolean bRet = client.connect();						
				System.out.println(bRet);
			}
			// The org manager must exist before dbManager.setOrgManager and before the last
			// organisation is restored.
			orgMng = new JDpOrgManager(this);

			if (!isService){
				// Menus and toolbar are built only with a user interface; in service mode menuMng
				// and toolBarMng stay null.
				menuMng = loadMenu("DpMenu.xml"); //$NON-NLS-1$
				// The toolbar manager gets the shared file in the work directory and the user's
				// own copy in the user directory.
				toolBarMng = new DpToolbarManager(this,getWrkDir()+"DpToolBar.xml",getUserDirectory()+"/DpToolBar.xml"); //$NON-NLS-1$ //$NON-NLS-2$			
			}
			// Until parStor exists getPar answers only "language" (with 1); loading it here makes
			// the real parameters available to every later step.
			parStor = new DpParamStorage(this);
			parStor.load();
			listenerMng = new DpEventsListenerManager();
			listenerMng.loadListeners();
			
			// The database manager is given the org manager and an SQL error dialog before
			// reloadDBStru uses it.
			dbManager = new DBManager();
			dbManager.setOrgManager(orgMng);
			dbManager.setErrorViewer(new SQLErrorDlg());
			

			// Loads the table structure from dbstru.xml, user overrides and module folders, then
			// adds user journal tables.
			reloadDBStru();

			// Falls back to the first organisation when the stored one no longer exists, e.g.
			// after it was deleted.
			int lastOrg = sysProp.getLastOrg();
			if (!orgMng.isOrgExists(lastOrg))
				lastOrg = orgMng.getFirstOrg();
			orgMng.setOrg(lastOrg);				
			
			// Reads the system saved by closeDebet at the USSTART level; a blank value lets the
			// org manager pick its own default.
			String sSys = (String)ReadParameter("LASTSYS",new String[]{"USSTART"}); //$NON-NLS-1$ //$NON-NLS-2$
			if ((sSys != null) && (!sSys.trim().equals(""))) //$NON-NLS-1$
				orgMng.setSys(sSys.trim(),false);
			else orgMng.setSys();
			
			// On GTK and Cocoa startup waits here for the compile thread; interruption and other
			// errors are ignored.
			try{
		        if (Platform.getWS().equals(Platform.WS_GTK)||Platform.getWS().equals(Platform.WS_COCOA))
					thread.join();		        	
			}
			catch (Exception e) {
			}			        
			
			// Background loop that checks the runGC flag every 30 seconds; when gc() has set it,
			// finalization and two collections run and the flag is cleared, so a request can wait
			// up to 30 seconds.
			Thread threadGC = new Thread() {
				public void run() {
					while (true){
						if (runGC){		
							Runtime.getRuntime().runFinalization();
							Runtime.getRuntime().gc();
							Runtime.getRuntime().gc();							
							runGC = false;
						}
						try{
							Thread.sleep(30000);
						}
						catch (Exception e) {
						}			        
					}
				}		        	
	        };		
	        threadGC.start();
			
		    // From here on setConnect runs checkBase after each successful connection; connections
		    // made earlier skip it.
		    isAppCreated = true;
		    
		    // IS_DEBUG must be a Boolean true to switch the script debugger on; any other value
		    // leaves it off.
		    Object obj = getPar("IS_DEBUG");
		    if (obj instanceof Boolean && (Boolean)obj)
		    	DpDebugger.getDefault().enableDebug();
		    
		    // The business process manager is created and run last, once the database and
		    // organisation are set.
		    bpManager = new DpBProcessManager();
		    bpManager.run();
		    
		}
		else
			PlatformUI.getWorkbench().close();
	}	
	
	public DpHotKeyManager getHotKeyManager() {
		return hotkeyManager;
	}

	/**
	 * Rebuilds the module map from scratch: first the "modules" folder of the work directory, then
	 * every non-empty path element of modulespath.xml. Later scans overwrite keys of the same
	 * name, so a module listed in modulespath.xml replaces a built-in one of the same name. A
	 * missing modulespath.xml is not reported, since showError is false.
	 */
	public void scanModules() {
		mapModulesPath.clear();
		String fileName = getWrkDir()+"modules";
		scanModulesFromPath(fileName);
		
		Document additionalPathXML = openXmlFile(getWrkDir()+"modulespath.xml", false, "");
		if (additionalPathXML == null)
			return;
		NodeList nodes = additionalPathXML.getElementsByTagName("path");
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element){
				String path = ((Element)node).getTextContent();
				if (path != null){
					path = path.trim();
					if (!path.isEmpty())
						scanModulesFromPath(path);
				}
			}
		}
		
		
	}
	/**
	 * Registers each visible subdirectory under its lowercase name. An absolute path that does not
	 * exist is skipped; a relative path is taken against the work directory, so "extra" becomes
	 * work dir plus "extra". A subfolder "Service" is stored as key "service" with its absolute
	 * path.
	 */
	protected void scanModulesFromPath(String fileName) {
		File file = new File(fileName);
		if (file.isAbsolute()&&!file.exists())
			return;
		if (!file.isAbsolute()){
			file = new File(getWrkDir()+fileName);
			if (!file.exists())
				return;
		}
		File[] modulFiles = file.listFiles();
		// listFiles returns null when the path is a file or cannot be read.
		if (modulFiles == null)
			return;
		for (int i = 0; i < modulFiles.length; i++) {
			File modules = modulFiles[i];
			if (modules.isDirectory() && !modules.isHidden()){
				mapModulesPath.put(modules.getName().toLowerCase(), modules.getAbsolutePath());				
			}
		}
	}
	/**
	 * The lookup is case-insensitive because keys are stored in lower case; an unknown module
	 * gives "", so callers that append a suffix end up with a path relative to the process
	 * directory.
	 */
	public String getModulePath(String moduleID){
		String sRet = mapModulesPath.get(moduleID.toLowerCase());
		if (sRet != null)
			return sRet;
		return "";
	}
	
	/**
	 * Returns the lowercase keys; their order follows the HashMap and is not fixed.
	 */
	public String[] getModules(){
		return mapModulesPath.keySet().toArray(new String[mapModulesPath.size()]);
	}
	
	/**
	 * Creates dpsettings under the install location, writable by every user, and seeds it from the
	 * plugin folder: only debet.ini and XMLOrgs.xml among files, and every visible subdirectory
	 * except conf, lib, work, icons, src, bin and CVS.
	 */
	protected void createSettingsDir() {
		
		String sDir=Platform.getInstallLocation().getURL().getFile()+"/dpsettings"; //$NON-NLS-1$
		File newDir = new File(sDir);
		newDir.mkdirs();				
		newDir.setWritable(true,false);

		String sSrcDir=DebetApp.getAppPlugLoc();		
		File oldDir = new File(sSrcDir);
		File[] files = oldDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String name = file.getName();
			if (!file.isHidden()){
				if (file.isFile()){
					if (name.equalsIgnoreCase("debet.ini")||name.equalsIgnoreCase("XMLOrgs.xml"))
						copyFile(file.getAbsolutePath(), newDir.getAbsolutePath()+"/"+name);
				}
				else if (file.isDirectory()){
					if (!name.equalsIgnoreCase("conf")&&
							!name.equalsIgnoreCase("lib")&&
							!name.equalsIgnoreCase("work")&&
							!name.equalsIgnoreCase("icons")&&							
							!name.equalsIgnoreCase("src")&&
							!name.equalsIgnoreCase("bin")&&							
							!name.equalsIgnoreCase("CVS")){
						copyDir(file.getAbsolutePath(), newDir.getAbsolutePath()+"/"+name);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the settings path with a trailing slash and creates the folder on first use, so
	 * callers can append file names directly.
	 */
	public String getSettingsDir(){
		String sDir=Platform.getInstallLocation().getURL().getFile()+"dpsettings/"; //$NON-NLS-1$
		File file = new File(sDir);
		if (!file.exists() || !file.isDirectory())
			createSettingsDir();
		return sDir;
	}
	DpHotKeyManager hotkeyManager = null;
	/**
	 * F3 opens the calculator from anywhere in the application, F8 is left alone, and every other
	 * key goes to the hotkey manager.
	 */
	protected void init() {
		
		keyListener = new Listener() {			
			@Override
			public void handleEvent(Event event) {
				if (event.keyCode == SWT.F3)
					openCalc();						
				else if (event.keyCode != SWT.F8)
					hotkeyManager.handleAccel(event);				
			}
		};
		Display.getDefault().addFilter(SWT.KeyDown, keyListener);
		
		// Whenever the workspace reports a change and the active editor holds an existing .js
		// file, that file is recompiled, so a script saved in the built-in editor takes effect
		// without restarting.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener() {
			@Override
			public void resourceChanged(IResourceChangeEvent event) {
				if (event.getDelta().getKind() == IResourceDelta.CHANGED){
					if (DebetApp.getDefault().getWorkbenchPage() == null)
						return;
					IEditorPart part = DebetApp.getDefault().getWorkbenchPage().getActiveEditor();
					if (part == null)
						return;
					IEditorInput ei = part.getEditorInput();
					if (ei instanceof FileEditorInput){
						IPath path = ((FileEditorInput)ei).getPath();
						if (path.toString().endsWith(".js") && path.toFile().exists()){
							JSEngine.compileFile(path.toString());							
						}
					}					
				}
			}
		});
	}
	
	@DpTaskCommand
	public void runStartup(){
		DpStartupTasks.run();
	}
	
	@DpTaskCommand
	public void openSearchCommand(){
		showView("commandsearch.xml", "commandsearch.xml",null); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Matches case-insensitively in four forms: "arg", "-arg", "arg=value" and "-arg=value". For
	 * "nocompile", the arguments "-NoCompile" and "nocompile=1" both match.
	 */
	public boolean isStartArgument(String arg){
		String[] args = Platform.getApplicationArgs();
		for (String s : args) {
			if (s.equalsIgnoreCase(arg)||s.equalsIgnoreCase("-"+arg)||s.toUpperCase().startsWith(arg.toUpperCase()+"=")||s.toUpperCase().startsWith("-"+arg.toUpperCase()+"=")) //$NON-NLS-1$ //$NON-NLS-2$
				return true;
		}
		return false;
	}
	
	/**
	 * Only the key=value forms count; the value is everything after the first '=', so
	 * "-user=admin" gives "admin" and a bare "-user" gives "".
	 */
	public String getStartArgValue(String arg){
		String[] args = Platform.getApplicationArgs();
		for (String s : args) {
			if (s.toUpperCase().startsWith(arg.toUpperCase()+"=")||s.toUpperCase().startsWith("-"+arg.toUpperCase()+"=")) //$NON-NLS-1$ //$NON-NLS-2$
				return s.substring(s.indexOf("=")+1); //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Returns null instead of throwing when there is no active window, for example during startup
	 * or when called outside the UI thread; many callers check for that null.
	 */
	public IWorkbenchPage getWorkbenchPage(){
		try{
			return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Console output shows every level, while the file appender only keeps WARN and above through
	 * the level range filter and rolls over at 100 KB. If the log file cannot be created only the
	 * console appender is added.
	 */
	private void initLog(){
		PatternLayout fileLayout = new PatternLayout("%-6r [%t] %-5p %c %x - %m%n"); //$NON-NLS-1$
		ConsoleAppender consoleAppender  = new ConsoleAppender(new PatternLayout("%r [%t] %-5p - %m%n")); //$NON-NLS-1$
		RollingFileAppender rollingFileAppender = null;
		try{
			String sFileName = Platform.getInstallLocation().getURL().getPath()+"debet.log"; //$NON-NLS-1$

			rollingFileAppender = new RollingFileAppender(fileLayout, sFileName, true);
			rollingFileAppender.setMaxFileSize("100KB"); //$NON-NLS-1$
		}
		catch (Exception e) {
			System.err.println("DebetApp.initLog: "+e.getMessage()); //$NON-NLS-1$
		}
		LevelRangeFilter lr = new LevelRangeFilter();
		lr.setLevelMin(Level.WARN);
		if (rollingFileAppender != null)
			rollingFileAppender.addFilter(lr);
		
		log.setLevel(Level.ALL);
		log.addAppender(consoleAppender);
		if (rollingFileAppender != null)
			log.addAppender(rollingFileAppender);
	}
	
	public static Logger getLog(){
		return log;
	}
	
	/**
	 * Reads OUTHOST and OUTPORT from the parameters; a missing port throws on intValue and leaves
	 * messager null.
	 */
	private void openMessager(){
		try {
			Integer outPort = (Integer)getPar("OUTPORT"); //$NON-NLS-1$
			String outHost = (String)getPar("OUTHOST"); //$NON-NLS-1$
			messager = new DpMessageClient(outHost ,outPort.intValue(), this);
		}
		catch (Exception e) {
			messager = null;
		}
		
	}
	
	/**
	 * A user copy in userData takes precedence over the shared menu file in the work directory.
	 */
	public DpMenuManager loadMenu(String fileName){
		String fullFileName = getWrkDir()+"userData/"+fileName; //$NON-NLS-1$
		File file = new File(fullFileName);
		if (!file.exists())
			file = new File(getWrkDir()+fileName);	
		return new DpMenuManager(this, getMainShell(), file.getAbsolutePath());		
	}
	
	@DpTaskCommand
	public void compileScripts(){
		compileScripts(true);
	}
	
	/**
	 * Sets the engine's optimisation level before compiling, then compiles a fixed list of script
	 * subfolders and finally the script root itself. With bAll false only recently changed files
	 * are compiled.
	 */
	public void compileScripts(boolean bAll){		
		JSEngine.optimizationLevel = 9;
		compileDir("sys", bAll); //$NON-NLS-1$
		compileDir("Objects", bAll); //$NON-NLS-1$
		compileDir("office", bAll); //$NON-NLS-1$
		compileDir("doc", bAll); //$NON-NLS-1$
		compileDir("doc/nakl", bAll); //$NON-NLS-1$
		compileDir("servis", bAll); //$NON-NLS-1$
		compileDir("sub", bAll); //$NON-NLS-1$
		compileDir("prik", bAll); //$NON-NLS-1$
		compileDir("", bAll); //$NON-NLS-1$
	}
	
	@DpTaskCommand
	public void compileLastModScripts() {	
		compileScripts(false);
	}


	/**
	 * Any value other than a Boolean, including a missing parameter, counts as not debugging.
	 */
	public boolean isDebug(){
		Object isDebug = getPar("IS_DEBUG");
		if (isDebug != null && isDebug instanceof Boolean)
			return (Boolean)isDebug;
		return false;
	}
	
	
	public void compileDir(String sDir){
		compileDir(sDir, true);
	}
	
	/**
	 * Compiles only the .js files directly in the folder, not in its subfolders; the named
	 * subfolders are listed separately in compileScripts.
	 */
	public void compileDir(String sDir, boolean bAll){
		System.out.println("compileDir: "+sDir); //$NON-NLS-1$
		
		// a compiled library named after the directory replaces its scripts
		File dll = new File(getScriptDir()+sDir+".dll");
		if (dll.exists()){
			JSEngine.compileLib(dll.getAbsolutePath());
			return;
		}
		
		
		File file = new File(getScriptDir()+sDir);
		File[] files = file.listFiles(new FileFilter() {			
			@Override
			public boolean accept(File pathname) {
				if (!pathname.isDirectory() && pathname.getName().endsWith(".js"))
					return true;
				return false;
			}
		});
		// listFiles returns null when the folder does not exist, so a missing folder is skipped
		// quietly.
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			
			File fl = files[i];
			
			// The age is counted in whole minutes by integer division: a file changed 30 min 59 s
			// ago gives 30 and is still compiled, one changed 31 minutes ago is skipped.
			long lastMod = fl.lastModified();
			long currTime = (new Date()).getTime();
			
			// unless all are compiled, only files changed within the last 30 minutes
			if (!bAll && (currTime - lastMod) / (1000*60) > 30 )
				continue;
				
			if (!bAll)		
				System.out.println("\t" + fl.getName()); //$NON-NLS-1$		
			JSEngine.compileFile(fl.getAbsoluteFile().getAbsolutePath());		
		}
		
	}	

	/**
	 * Builds the instance on first call, which runs the whole startup in the constructor; later
	 * calls return the stored one.
	 */
	public static DebetApp getDefault() {
		if (app == null)
			app = new DebetApp();
		return app;
	}	
	
	/**
	 * Converts the plugin bundle root to a file path; when that path does not exist as given, it
	 * is taken as relative to the install location.
	 */
	public static String getAppPlugLoc(){		
		String sPath = ""; //$NON-NLS-1$
		try {
			sPath = FileLocator.toFileURL(DebetAppPlugin.getDefault().getBundle().getEntry("")).getFile(); //$NON-NLS-1$
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!new File(sPath).exists()){
			sPath = Platform.getInstallLocation().getURL().getPath()+sPath;
		}
		return sPath;
	}
	
	/**
	 * Per-user subfolder of the settings folder named after the current user, created on demand
	 * and returned with a trailing slash; "" when it cannot be created.
	 */
	public String getUserDirectory(){
		File dir = new File(getSettingsDir());
		if (dir.exists()){
			dir = new File(dir.getAbsolutePath()+"/"+getUserName()); //$NON-NLS-1$
			if (dir.exists() || dir.mkdirs())
				return dir.getAbsolutePath()+"/"; //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}
	
	public String getInstallDirectory(){
		return Platform.getInstallLocation().getURL().getPath();
	}
	
	public DpUserAccess getUserAccess(){
		return userAcc;
	}	
	
	public DpAdminManager getAdminMng(){
		return fAdmMng;
	}
	
	public DpMenuManager getMenuManager(){
		return menuMng;
	}
	
	public DpParamStorage getParamStorage(){
		return parStor;
	}	
	
	public DpToolbarManager getToolBarManager(){
		return toolBarMng;
	}

	public void setCaption(String sCaption){
		getMainShell().setText(sCaption);		
	}
	
	/**
	 * The workbench closes only when closeDebet confirms; otherwise nothing changes.
	 */
	@DpTaskCommand
	public void Exit(DpTask task) {
		if (closeDebet()){
			PlatformUI.getWorkbench().close();
		}		
	}	

	public Shell getEclipse() {
		return getMainShell();
	}

	/**
	 * Returns null instead of throwing when no workbench window is active.
	 */
	public Shell getMainShell() {
		try{
			return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		}
		catch (Exception e) {
			return null;
		}
	}	
	
	/**
	 * Opens the script console and binds it to the given task; a view that fails to open is
	 * ignored.
	 */
	@DpTaskCommand
	public void ShowJsCons(DpTask task) {
		try {
			JSConsoleView cons = (JSConsoleView) getWorkbenchPage().showView(
					"org.ixvefen.JSConsView"); //$NON-NLS-1$
			cons.setTask(task);
		} catch (PartInitException e) {
		}
	}	
	
	/**
	 * Works only when the active editor is a grid editor, and binds the console to that editor's
	 * task.
	 */
	public void ShowJsCons() {
		IEditorPart part = getWorkbenchPage().getActiveEditor();
		if (!(part instanceof DpGridEditor))
			return;
		try {
			JSConsoleView cons = (JSConsoleView) getWorkbenchPage().showView(
					"org.ixvefen.JSConsView"); //$NON-NLS-1$
			cons.setTask(((DpGridEditor) part).getTask());
		} catch (PartInitException e) {
		}
	}

	/**
	 * Opens a grid editor for the script and hands it the task; with the helper active, the helper
	 * runs for the task and focus goes back to the editor. Any failure is shown as an error box.
	 */
	public void ShowGridEditor(DpTask task, String sJs) {		
		try {			
			DpEditorInput ei = new DpEditorInput(sJs);
			IWorkbenchPage wbPage = getWorkbenchPage(); 
			if (wbPage == null)
				return;
			DpGridEditor gridEd = (DpGridEditor) wbPage.openEditor(ei, "org.ixvefen.DebetApp.GridEditor");
			gridEd.setTask( task);
			if (isHelper()){
				task.runHelper();						
				gridEd.setFocus();
			}
				
		} catch (Exception e) {
			showError(e.toString());
		}
	}	

	/**
	 * All id methods in this group delegate to DBManager.getNUID; the forms without an offset use
	 * 1.
	 */
	public long GetUID(int nOffSet) {
		return GetNID(nOffSet);
	}
	
	public long GetUID() {
		return GetNID(1);
	}
	
	public long GetNID(int nOffSet) {
		return dbManager.getNUID(nOffSet);
	}	

	public long GetNID() {
		return GetNID(1);
	}
	
	/**
	 * Returns the same as GetNID().
	 */
	public long GetUID(boolean bDual) {
		return GetNID();
	}
	
	public Integer GetNextUID(int sUID) {
		return getDBManager().GetNextUID(sUID);
	}
	
	public Integer GetNextUID(int sUID, boolean doCreate) {
		return getDBManager().GetNextUID(sUID, doCreate);
	}	
	
	/**
	 * Runs only when dbconnection.ini exists in the install folder: it marks the application
	 * connected, runs dbinit.js and calls its main function if one is defined. Errors are printed
	 * and the result is true in every case.
	 */
	public boolean initConnection(){
		try {		
			String sPath  = Platform.getInstallLocation().getURL().getPath();
			
			String sInitFile = sPath+"dbconnection.ini"; //$NON-NLS-1$
			if (!(new File(sInitFile)).exists())
				return true;
			
			this.isConnected = true; 
			DpTask task = new DpTask(this);
			
			task.runScript("dbinit.js"); //$NON-NLS-1$
			if (task.jsEng.hasFunction(null, "main")) //$NON-NLS-1$
				task.jsEng.callObjectMethod(null, "main", new Object[]{}); //$NON-NLS-1$
		}
		catch (Exception e) {
			System.err.println("DebetApp.initConnection: "+e.getMessage());			 //$NON-NLS-1$
		}
		return true;
	}

	
	/**
	 * Order matters: open grid editors and views are closed first so nothing keeps using the old
	 * base, then initConnection runs, and only then is the new login made. On success the
	 * structure is reloaded, a "connect" event logged and the base checked; on failure an existing
	 * connection with a selected organisation is kept and false returned without an error box.
	 */
	public boolean setConnect(){		
		boolean isHelper = isHelper();
		try {
			if (!isService){
				closeAllEditors();
				closeAllViews();
			}
		}
		catch (Exception e) {
		}
		
		initConnection();
		try{
			isConnected = false;
			boolean bRet = false;
			// Without shared names the user always logs in through the dialog; with them the
			// database login comes from the administration file and the dialog is only the
			// fallback.
			if(!orgMng.isUseOneName())
				bRet = setConnect(ur(Messages.getString("DebetApp.CONECTDB"))); //$NON-NLS-1$
			else{		
				// A user without DBLOGIN logs in with the application login; a missing hDBPASS
				// gives null and falls back to the application password; a blank DBTEMP falls back
				// to the database user.
				String sUser = getDBUserName(userAcc.getUserLogin());
				if(sUser== null || sUser.trim().equals("")) //$NON-NLS-1$
					sUser = userAcc.getUserLogin();
				
				String sPass = getDBPassword(userAcc.getUserLogin());
				if(sPass == null)
					sPass = userAcc.getUserPassword();
				String sTemp = getDBTemp(userAcc.getUserLogin());
				if(sTemp== null || sTemp.trim().equals("")) //$NON-NLS-1$
					sTemp = sUser;
				bRet = dbManager.setConnection(sTemp,sUser,sPass);
				if (!bRet)				
					bRet = setConnect(ur(Messages.getString("DebetApp.CONECTDB"))); //$NON-NLS-1$			
			}
			
			if (!bRet){
				// setConnect(String) sets the organisation to -1 when the dialog is cancelled
				// without a live connection, which sends the flow to the error box instead of this
				// branch.
				if (orgMng.getOrg()!=-1 && dbManager.isConnected()){
					isConnected = true;
					return false;
				}
				showError(ur(Messages.getString("DebetApp.CONECTDB_ERR")));                                //$NON-NLS-1$
			}
			else{
				reloadDBStru(); // a new base gets its tables before tasks may run on it
				isConnected = true;

				
				DpEventsLogger.getDefault().createEvent("connect").write(); //$NON-NLS-1$
				
				if (isAppCreated && checkConnectingBase)
					checkBase();
			}
			// Once connected, a helper that was open before is shown again and runs for "sys", and
			// temporary data is cleared when TEMP_AUTO_CLEAR is true and the service module
			// exists.
			if (isConnected){
				if (isHelper){
					showHelper(false);
					runHelper("sys");
				}
				try {
					// A missing TEMP_AUTO_CLEAR makes the unboxing throw, which the empty catch
					// turns into "do not clear".
					if ((Boolean)getPar("TEMP_AUTO_CLEAR") && isModule("service"))
						(new DpTask(this)).runTask("r", "service:runClearTemp.js"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				catch (Exception e) {
				}
			}
			// Dropped so the next getCommandSearcher call builds a new searcher for the new
			// connection.
			commandSearcher = null;			
			return bRet; 			
		}
		catch (Exception e) {
			showError(Messages.getString("DebetApp.CONECTDB_ERR2")+e.getLocalizedMessage());
			return false;
		}
	}	
	
	/**
	 * Switched with setBaseChecking; when false, setConnect does not run checkBase after
	 * connecting.
	 */
	boolean checkConnectingBase = true;
	
	@DpTaskCommand
	public void checkBase(){
		try {
			(new DpTask(this)).runTask("r", "checkBase.js");
		}
		catch (Exception e) {
		}
		String sDBVer = dbManager.getDBVersion();
		String sAppVer = getVersion();
		int res = DpUtils.compareVersion(sDBVer, sAppVer);
		String sVersProgMSG = ur(Messages.getString("DebetApp.VERPROGRAN"));
		String sVersDBMSG = ur(Messages.getString("DebetApp.VERBASE"));
		String sVerInfos = sVersProgMSG+": "+ sAppVer+"\n"+ sVersDBMSG+": "+ sDBVer;
		String sComp = ""; //$NON-NLS-1$
		if (res > 0){
			sComp = ur(Messages.getString("DebetApp.VERAPPLESSDB"));
			MessageBox msg = new MessageBox(getMainShell(),SWT.ICON_WARNING);
			msg.setText(Messages.getString("DebetApp.PRODUCTNAME"));
			msg.setMessage(sComp+"\n"+sVerInfos);
			msg.open();
		}
		if (res<0){
			sComp = ur(Messages.getString("DebetApp.VERAPPGREATDB"));
			String runMod = ur(Messages.getString("DebetApp.RUNMODYSTRU"));
			// On GTK the box is not forced on top; elsewhere SWT.ON_TOP keeps it above other
			// windows.
			DpMsgBox msg = new DpMsgBox(getMainShell(),"yn",Platform.getWS().equals(Platform.WS_GTK) ? SWT.NONE : SWT.ON_TOP);
			msg.setText(Messages.getString("DebetApp.PRODUCTNAME"));
			msg.setMessage(sComp+"\n"+sVerInfos+"\n"+ runMod);
			msg.open();
			if (msg.getResult().equalsIgnoreCase("y")) //$NON-NLS-1$
				ModifyStru(null);
		}
	}
	/**
	 * Set at the end of the constructor; setConnect checks the base only when it is true.
	 */
	boolean isAppCreated = false;
	/**
	 * The dialog starts with the database user of the stored application user, or the application
	 * user itself when none is mapped. A cancel clears the login and, if no connection is live,
	 * sets the organisation to -1 before returning false.
	 */
	public boolean setConnect(String sTitleDlg){
		String sUser = getDBUserName(sysProp.getUser());
		if(sUser.equals(""))  //$NON-NLS-1$
			sUser = sysProp.getUser();
		pwdDlg = new DpPasswDialog(getMainShell());
		pwdDlg.setLogin(sUser);
		int res = pwdDlg.open(sTitleDlg);
		if (res != 1){
			pwdDlg.setLogin(""); //$NON-NLS-1$
			if (!dbManager.isConnected())
				orgMng.setOrg(-1);
			return false;
		}

		// The template name defaults to the login when the administration file gives none.
		String sTemp = getDBTemp(pwdDlg.getLogin());
		if(sTemp== null || sTemp.trim().equals("")) //$NON-NLS-1$
			sTemp = pwdDlg.getLogin();
		return dbManager.setConnection(sTemp,pwdDlg.getLogin(),pwdDlg.getPass());		
	}	
	
	public boolean authorizations(){		
		return authorizations(false);
	}
	
	/**
	 * Tries, in order: service mode with its login, a default user from the admin manager, a
	 * "password" start argument with the stored user, and finally the login dialog. The
	 * default-user path returns true whatever loadAccess reports.
	 */
	public boolean authorizations(boolean bReLogin){
		if (isService){
			if (serviceLogin == null || serviceLogin.isEmpty())
				serviceLogin = getStartArgValue("user");
			if (servicePassword == null || servicePassword.isEmpty())
				servicePassword = getStartArgValue("password");
			return loadAccess(serviceLogin, servicePassword);
		}
		if (fAdmMng.existsDefaultUser()){
			loadAccess(fAdmMng.getLogin(), fAdmMng.getPassword());
			sysProp.setUser(fAdmMng.getLogin());
			return true;
		}
		if (isStartArgument("password")){
			loadAccess(sysProp.getUser(),getStartArgValue("password"));
			if(userAcc.getState())
				return true;
		}
		pwdDlg = new DpPasswDialog(getMainShell().getShell());
		pwdDlg.setLogin(sysProp.getUser());
		String sTitle = ""; //$NON-NLS-1$
		sTitle = ur(Messages.getString("DebetApp.ENTER_TO_SYS"));			 //$NON-NLS-1$
		// Each OK press tries the entered login; a wrong one shows an error and the dialog opens
		// again, and only a cancel leaves the loop with false.
		while (pwdDlg.open(sTitle) == 1){
			loadAccess(pwdDlg.getLogin(), pwdDlg.getPass());
			if (!userAcc.getState())
				showError(ur(Messages.getString("DebetApp.WRONG_LOGPWD")),ur(Messages.getString("DebetApp.ERROR"))); //$NON-NLS-1$ //$NON-NLS-2$
			if(userAcc.getState()){		
				sysProp.setUser(pwdDlg.getLogin());
				return true;
			}				
		}
		return false;
	}
	
	@DpTaskCommand
	public void reLogin(){
		boolean isAuthor = authorizations(true);
        if (!isAuthor)
        	return;
        boolean isShowing = false;
        try {
        	IWorkbenchPage wp = getWorkbenchPage();
        	if (wp == null)
        		return;
        	IViewPart vPart = (DebetAppView)wp.findView("org.ixvefen.DebetApp.DebetAppView");
        	// findView returns null when the view is not open; the exception that follows is
        	// caught and isShowing stays false.
        	if (vPart.getViewSite().getPage().isPartVisible(vPart)){
        		isShowing = true;
        		wp.hideView(vPart);
        	}
        }
        catch (Exception e) {
        }
		String sys = orgMng.getSys();
		if (!getUserAccess().getAccessOnAction(sys, "R")){
			for (Object item : orgMng.getSysList()) {
				DpSysItem si = (DpSysItem) item;
				if (getUserAccess().getAccessOnAction(si.label, "R")){
					orgMng.setSys(si.label, false);
					break;
				}
			}
		}
		if (isShowing)
			showOrgView(null);
	}
	
	/**
	 * Creates the access object once and reuses it; an empty login returns false without any
	 * lookup.
	 */
	public boolean loadAccess(String login, String password){
		if (userAcc == null)
			userAcc = new DpUserAccess();
		if (!login.equals(""))				 //$NON-NLS-1$
			return userAcc.loadUserAccess(login, password);
		return false;
	}	

	/**
	 * The SQL, transaction and table methods in this group pass their arguments to DBManager
	 * unchanged; errors and return values come from it.
	 */
	public boolean ExecuteSQL(String sSQL) {
		return dbManager.ExecuteSQL(sSQL);
	}
	
	public boolean ExecuteSQL(String sSQL, boolean bShowErr) {
		return dbManager.ExecuteSQL(sSQL, bShowErr);
	}	
	
	public boolean beginTransaction(int isoLevel) {
		return dbManager.beginTransaction(isoLevel);
	}	

	public boolean commitTransaction() {
		return dbManager.commitTransaction();
	}	
	
	public boolean rollbackTransaction() {
		return dbManager.rollbackTransaction();
	}	

	public boolean DropTable(String sTbl) {
		return dbManager.DropTable(sTbl);
	}	

	public boolean DropTableEx(String sLabel, String sTbl) {		
		return dbManager.DropTableEx(sLabel, sTbl);
	}	
	
	public boolean DropTableEx(String sFullName) {		
		return dbManager.DropTableEx(sFullName);
	}

	public boolean ExecuteSQLEx(String dbName, String sSQL, boolean bShowError){
		return dbManager.ExecuteSQLEx(dbName, sSQL, bShowError);
	}


	public DpXTable OpenTable(String sType, String sSQL, String sInd) {
		return dbManager.OpenTable(sType, sSQL, sInd);
	}	
	
	public DpXTable OpenTable(String sType, String sSQL) {
		return dbManager.OpenTable(sType, sSQL, "");
	}

	public String getRealTableName(String sTableName) {
		return dbManager.getRealTableName(sTableName);
	}

	public DBManager getDBManager() {
		return dbManager;
	}	
	
	/**
	 * Logs at debug level how many milliseconds the creation took.
	 */
	public void CreateTable(String sTblName, String sPattern, String sInd) {
		Date dt = new Date();
		
		dbManager.CreateTable(sTblName, sPattern, sInd);
		
		log.debug("ALL = "+String.valueOf((new Date()).getTime() - dt.getTime()));						 //$NON-NLS-1$
	}
	
	public void CreateTable(String sTblName, String sPattern, String sInd, String type) {
		Date dt = new Date();
		
		dbManager.CreateTable(sTblName, sPattern, sInd, type);
		
		log.debug("ALL = "+String.valueOf((new Date()).getTime() - dt.getTime())); //$NON-NLS-1$
	}	

	public void CreateTableEx(String sLabel, String sTblName, String sPattern, String sInd) {
		dbManager.CreateTableEx(sLabel, sTblName, sPattern, sInd);
	}	
	
	public String GetPatternIntersection(String patt1Name, String patt2Name, String aliasName) {		
		return dbManager.GetPatternIntersection(patt1Name, patt2Name, aliasName);		
	}

	public String GetPatternAbsentFields(String patt1Name, String patt2Name, String aliasName) {		
		return dbManager.GetPatternAbsentFields(patt1Name, patt2Name, aliasName);		
	}	

	public String getAbsentFields(String patt1Name, String patt2Name, String aliasName) {		
		return dbManager.getAbsentFields(patt1Name, patt2Name, aliasName);		
	}

	public void showWindow(String sFile, String sType, Object obj, Object parent){
		showWindow(sFile, sType, obj, parent, false);
	}
	
	/**
	 * The parent shell comes from a DpXMLDialog, from a Shell, or else the main shell. Web forms
	 * return early, modal when the type contains "DLG". The type is matched case-insensitively; an
	 * unknown type opens nothing, and the wait balloon is cleared at the end either way.
	 */
	public void showWindow(String sFile, String sType, Object obj, Object parent, boolean isWeb) {
		DpTask task = new DpTask(this);
		task.setPar(obj);
		Shell parentShell = getMainShell();
		if (parent instanceof DpXMLDialog){
			parentShell = ((DpXMLDialog)parent).getShell();
		}
		else if (parent instanceof Shell){
			parentShell = (Shell)parent;
		}
		if (isWeb){
			task.runWebForm(sFile, sType.indexOf("DLG")!=-1);
			return;
		}
		// While a test is running, each opened form is recorded; in replay mode, where the test
		// neither writes nor shows messages, script errors go to the test's error file.
		if (isTest()){
			getTest().stepOpen(sFile);
			if (!getTest().isWrite() && !getTest().isMsg())
				task.getScriptEngine().setErrFileName(getTest().getFileErrors());
		}
		if (sType.equalsIgnoreCase("XMLDLG"))  //$NON-NLS-1$
			task.runXMLDialog(sFile, parentShell);
		else if (sType.equalsIgnoreCase("MXMLDLG"))  //$NON-NLS-1$
			{
			// MXMLDLG always uses the main shell and a modal task, whatever parent was passed.
			task.setUseModal(true);
			task.runXMLDialog(sFile, getMainShell());
			}
		else if (sType.equalsIgnoreCase("XMLGRID")) //$NON-NLS-1$
			task.runTask("l", sFile); //$NON-NLS-1$
		else if (sType.equalsIgnoreCase("GRIDDLG")) //$NON-NLS-1$
			task.runGridDialog(sFile, parentShell);
		else if (sType.equalsIgnoreCase("WIZARD")) //$NON-NLS-1$
			task.runWizard(sFile, parentShell);
		CLEARWAIT();
	}
	
	/**
	 * The message passes through ur, so a bilingual "first|second" text shows the part for the
	 * current language.
	 */
	public boolean confirm(String strMsg){
		MessageBox msg = new MessageBox(getMainShell(),SWT.ICON_QUESTION+SWT.YES+SWT.NO);
		msg.setText(Messages.getString("DebetApp.PRODUCTNAME2")); //$NON-NLS-1$
		msg.setMessage(ur(strMsg));
		if (msg.open() == SWT.YES)
			return true;
		return false;
	}
	
	public String msgBox(String mode, String strMsg, String strCapt){		
		return msgBox(getMainShell(), mode, strMsg, strCapt);		
	}
	
	public DpMsgBox showMsgBox(String mode, String strMsg, String strCapt, String sCheckTxt){
		return showMsgBox(getMainShell(), mode, strMsg, strCapt, sCheckTxt);
	}

	/**
	 * In test replay mode a TestMsgBox replaces the real box so tests run without a user. The
	 * language parameter picks the button captions.
	 */
	public String msgBox(Shell shell, String mode, String strMsg, String strCapt){	
		if (shell == null)
			shell = getMainShell();
		DpMsgBox msgBox = new DpMsgBox(shell, mode, strMsg, strCapt,""); //$NON-NLS-1$
		if (isTest() && !debTest.isWrite() && !debTest.isMsg())
			msgBox = new TestMsgBox(getMainShell(), mode, strMsg, strCapt);
		Integer nLang = (Integer)getPar("language"); //$NON-NLS-1$
		msgBox.setLanguage(nLang);
		msgBox.open();
		return msgBox.getResult();
	}	
	
	public DpMsgBox showMsgBox(Shell shell, String mode, String strMsg, String strCapt, String sCheckTxt){
		if (shell == null)
			shell = getMainShell();
		DpMsgBox msgBox = new DpMsgBox(shell, mode, strMsg, strCapt, sCheckTxt);
		if (isTest() && !debTest.isWrite() && !debTest.isMsg())
			msgBox = new TestMsgBox(getMainShell(), mode, strMsg, strCapt);
		Integer nLang = (Integer)getPar("language"); //$NON-NLS-1$
		msgBox.setLanguage(nLang);
		msgBox.open();
		return msgBox;
	}
	
	/**
	 * Code 0 or null gives an information icon, 1 a warning and 2 an error, each with its own
	 * title; any other code keeps the information icon with the "Error type icon" title.
	 */
	public void alert(String sMsg, Integer typeIcon) {
		if (sMsg == null) sMsg = "null"; //$NON-NLS-1$
		if (typeIcon == null)
			typeIcon = 0;
		int iIcon = SWT.ICON_INFORMATION;
		String sTitle = "Error type icon"; //$NON-NLS-1$
		switch (typeIcon) {
		case 0:
			iIcon = SWT.ICON_INFORMATION;
			sTitle = Messages.getString("DebetApp.PRODUCTNAME2"); //$NON-NLS-1$
			break;
		case 1:
			iIcon = SWT.ICON_WARNING;
			sTitle = ur(Messages.getString("DebetApp.WARNING"));			 //$NON-NLS-1$
			break;
		case 2:
			iIcon = SWT.ICON_ERROR;
			sTitle = ur(Messages.getString("DebetApp.ERROR"));			 //$NON-NLS-1$
			break;
		default:
			break;
		}
		alert(sMsg,sTitle,iIcon);		
	}

	public void alert(String sMsg,String sTitle, int typeIcon) {
		MessageBox msg = new MessageBox(getMainShell(), typeIcon);
		msg.setText(sTitle);
		msg.setMessage(sMsg);
		msg.open();		
	}
	
	public void alert(String strMsg){		
		alert(strMsg, Messages.getString("DebetApp.PRODUCTNAME2")); //$NON-NLS-1$
	}

	public void alert(String strMsg,String sTitle){
		if (strMsg == null) strMsg = "null"; //$NON-NLS-1$
		MessageBox msg = new MessageBox(getMainShell());
		msg.setText(sTitle);
		msg.setMessage(strMsg);
		msg.open();
	}

	public boolean isTable(String sTable) {
		return dbManager.isTable(sTable);
	}
	
	public boolean isTableEx(String sLabel, String sTable) {
		return dbManager.isTableEx(sLabel, sTable);
	}

	public boolean askPwd() {
		return DpInputDlg.showPasswordDialog("", //$NON-NLS-1$
				ur(Messages.getString("DebetApp.ETNER_PASSW"))); //$NON-NLS-1$
	}
	
	public Object input( String text, String title, Object value, Integer iDec, Integer iFr){
		return DpInputDlg.showInputDialog(text, title, value, iDec, iFr);
	}
	
	/**
	 * Balloon reused by every WAIT call; created on first use or after it has been disposed.
	 */
	private ToolTip staticWait = null;
	/**
	 * Timer of the running WAITTIMER; CLEARWAIT cancels it and sets it back to null.
	 */
	private Timer dynamicTimer = null;
	
	public void WAITTIMEOUT(String str, int nDelay) {
		WAIT(str);
	}
	
	/**
	 * Shows the text with an elapsed-time clock that ticks once per second. The clock adds the
	 * tick count to a midnight base date and formats only HH:mm:ss, so after 65 ticks it reads
	 * 00:01:05.
	 */
	public void WAITTIMER(final String str){
		CLEARWAIT();
		dynamicTimer = new Timer();
		TimerTask dynamicTask = new TimerTask() {
			private final SimpleDateFormat df = new SimpleDateFormat();
			private long startTime = 0;
			private final Display display = getEclipse().getDisplay();
			private long step = 0;

			{
				// The date and time pattern is used only to parse the base date; the time-only
				// pattern is applied afterwards for display.
				this.df.applyPattern("dd.MM.yyyy HH:mm:ss");
				try {
					this.startTime = this.df.parse("01.01.3000 00:00:00")
							.getTime();
				} catch (Exception e) {
					this.startTime = 0;
				}
				this.df.applyPattern("HH:mm:ss");
			}

			public void run() {
				this.step += 1000;
				Date resultDate = new Date(this.startTime + this.step);
				final String strTime = this.df.format(resultDate);
				// Timer threads cannot touch SWT widgets, so each update is posted to the UI
				// thread; if the balloon can no longer be shown the timer cancels itself.
				this.display.asyncExec(new Runnable() {
					public void run() {
						try {
							DebetApp.this
									.WAIT(str + " " + strTime);
						} catch (Exception e) {							
							DebetApp.this.dynamicTimer.cancel();
						}
					}
				});
			}
		};

		// The first tick comes after 10 ms and shows 00:00:01; later ticks follow every second.
		this.dynamicTimer.schedule(dynamicTask, 10, 1000);
	}
	public void WAIT(String str) {
		WAIT(str, "");
	}
	
	/**
	 * Hides and reuses the existing balloon, or creates one on the main shell, and places it at
	 * 80% of the shell width and 5% of its height. For a 1000 by 800 shell that point is (800, 40)
	 * inside the shell, converted to screen coordinates.
	 */
	public void WAIT(String str, String msg) {
		
		Shell parent = getEclipse();
		if (staticWait != null && !staticWait.isDisposed())
			staticWait.setVisible(false);
		else staticWait = new ToolTip(parent, SWT.BALLOON | SWT.ICON_INFORMATION);
		staticWait.setAutoHide(true);
		staticWait.setText(str);
		if (msg != null)
			staticWait.setMessage(msg);		
		Rectangle bounds = parent.getBounds();
		Point loc = new Point(0, 0);
		loc.x = (int)(bounds.width*0.8);
		loc.y = (int)(bounds.height*0.05);
		staticWait.setLocation(parent.toDisplay(loc));		
		staticWait.setVisible(true);
	}
	
	public void WAIT(){
		WAIT(""); //$NON-NLS-1$
	}
	
	/**
	 * Safe to call with nothing shown: the hide is guarded and errors ignored, and any running
	 * timer is cancelled.
	 */
	public void CLEARWAIT() {		
		try {
			if (staticWait != null && !staticWait.isDisposed())
				staticWait.setVisible(false);			
		}
		catch (Exception e) {
		}
		if (dynamicTimer != null){
			dynamicTimer.cancel();
			dynamicTimer = null;
		}
	}
	
	public static String UR(String sText){
		return getDefault().ur(sText);
	}

	/**
	 * Picks one part of a bilingual text split at the first '|'. Language null or 0 selects the
	 * left part, any other value the right: "A|B" with Language 1 gives "B". Before the parameter
	 * storage is loaded getPar returns 1 for this key, so the right part is used.
	 */
	public String ur(String sText) {
		if (sText == null)
			return ""; //$NON-NLS-1$
		int n = sText.indexOf("|"); //$NON-NLS-1$
		if (n == -1)
			return sText;
		else {
			Integer nLang = (Integer)getPar("Language"); //$NON-NLS-1$
			if (nLang == null || nLang.intValue() == 0)
				return sText.substring(0, n);
			else
				return sText.substring(n+1);
		}							
	}

	public int getSUBD() {
		return dbManager.getSUBD();
	}

	public JDpSnap getSnap(String sQuery) {
		return getSnap(sQuery, true);
	}
	
	public JDpSnap getSnap(String sQuery, boolean showErr) {
		return dbManager.getSnap(sQuery, showErr);
	}
	
	public DpSysProperties getSysProp(){
		return sysProp;
	}
	
	/**
	 * A relative work directory resolves against the process's current directory; the trailing
	 * slash lets callers append names directly.
	 */
	public String getWrkDir(){
		String sPath = sysProp.getWorkDir();
		File file = new File(sPath);
		return file.getAbsolutePath()+"/";
	}
	
	public String getScriptDir(){
		return getWrkDir()+"scripts/";
	}
	
	public String getSystem(){
		return orgMng.getSys();		
    }

	
	@DpTaskCommand
	public void showStartParsDlg(DpTask task){	
		DpStartParsDlg dlg = new DpStartParsDlg(this);
		dlg.open();
	}
	
	public boolean isValidDir(String sDirPath){
		File f = new File(sDirPath);
		return f.isDirectory();
	}
	
	/**
	 * Nothing changes when the user declines. Otherwise the client is disconnected, the current
	 * system, parameters and last organisation are saved, the database closed, properties stored,
	 * and grid editors and views closed, in that order.
	 */
	public boolean closeDebet(){
		if (!confirm(ur(Messages.getString("DebetApp.EXIT_DEBET")))) return false;
		if (isClient && client != null)
			client.disconnect();
		isConnected = false;
		WriteParameter("LASTSYS", getSystem(), new String[]{"USSTART"}); //$NON-NLS-1$ //$NON-NLS-2$		
		parStor.save();
		sysProp.setLastOrg(orgMng.getOrg());
		dbManager.close();
		sysProp.storeProperties();		
		closeAllEditors();
		closeAllViews();		
		return true;
	}

	/**
	 * Closes only grid editors, and passes false so no save prompt appears.
	 */
	private void closeAllEditors() {	
		IWorkbenchPage workbenchPage = getWorkbenchPage();
		if (workbenchPage == null)
			return;
		if (workbenchPage == null)
			return;
		IEditorReference[] edref = getWorkbenchPage().getEditorReferences();
		for (int n=0;n<edref.length;n++){
			if (edref[n].getId().equals("org.ixvefen.DebetApp.GridEditor")){
				getWorkbenchPage().closeEditor(edref[n].getEditor(false), false);
			}
		}
	}

	/**
	 * Hides only views opened under DEBET_VIEW_ID; errors from single views are ignored so the
	 * rest still close.
	 */
	private void closeAllViews() {		
		IWorkbenchPage workbenchPage = getWorkbenchPage();
		if (workbenchPage == null)
			return;
		IViewReference[] vref = workbenchPage.getViewReferences();
		
		for (int n=0;n<vref.length;n++){
			try {
				if (vref[n].getId().equals(DebetApp.DEBET_VIEW_ID))
					workbenchPage.hideView(vref[n]);				
			} catch (Exception e) {
			}
		}
		
	}

	/**
	 * Shows an error box on failure and returns null.
	 */
	public static Document openXmlFile(String sFile){
		return openXmlFile(sFile, true, "");
	}

    /**
     * "dborg:" paths are parsed from the database row; other paths are turned into a file URI so
     * relative names and spaces parse. On failure an error box shows either the parser message or
     * the given text through UR, and null is returned.
     */
    public static Document openXmlFile(String sFile, boolean showError, String strError){
        try {
    		DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Load the input XML document, parse it and return an instance of the Document class.
            Document document = null;
            if (isDBPath(sFile)) {
            	InputStream is = getFileInputStream(sFile);
            	document = builder.parse(getFileInputStream(sFile));
            	is.close();
            } else {
            	sFile = new File(sFile).toURI().toString();
            	document = builder.parse(sFile);
            }
            return document;
        }
        catch (Exception e) {
        	if (showError){
        		if (strError.equals("")) //$NON-NLS-1$
        			showError(e.getMessage());
        		else showError(UR(strError));
        	}
        	return null;
        }        
    }
    
    
	/**
	 * "dborg:" names are read from the database, anything else from the file system.
	 */
	public static InputStream getFileInputStream(String fileName) throws FileNotFoundException {
		if (isDBPath(fileName)) {
			return getDefault().getOrgFileInputStream(fileName);
		} else {
			return new FileInputStream(fileName);
		}
	}
	
	public InputStream getOrgFileInputStream(String fileName) throws FileNotFoundException {	
		String keyName = getDBFileName(fileName);
		DpXTable tbl=dbManager.OpenTable("s",
						"select fdata from ^orgfilesys where fpath = "+dbManager.sqlTo(keyName),
						"");

		InputStream ret = (InputStream)tbl.getValue("fdata");
		if (ret == null)
			throw new FileNotFoundException(fileName);
		return ret;
	}	

    /**
     * Reads a Fast Infoset binary document into a new DOM; saveToFI writes the same format.
     */
    public static Document openFIFile(String sFile, boolean showError, String strError){
        try {
    		DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            DOMDocumentParser ddp = new DOMDocumentParser();
			ddp.parse(document, new FileInputStream(sFile));
            return document;
        }
        catch (Exception e) {
        	if (showError){
        		if (strError.equals("")) //$NON-NLS-1$
        			showError(e.getMessage());
        		else showError(UR(strError));
        	}
        	return null;
        }        
    }

	/**
	 * Shows the parser message in an error box and returns null on bad input.
	 */
	public static Document getXMLFromStr(String sXML) {
        try {
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse( new InputSource(new StringReader(sXML)) );
        }
        catch (Exception e) {        	
        	showError(e.getMessage());
        	return null;
        }        
	}	

	/**
	 * Unlike getXMLFromStr it reports nothing and just returns null on failure.
	 */
	public static Document getXMLFromReader(Reader reader){
        try {
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse( new InputSource(reader) );
        }
        catch (Exception e) {        	
        	return null;
        }        		
	}	

	public static Document getXMLFromURL(String sURL){
		return getXMLFromURL(sURL, true, -1);
	}
	
	/**
	 * The timeout, in milliseconds, is applied only when positive and covers connecting, not
	 * reading. Errors show a box only when showEror is true.
	 */
	public static Document getXMLFromURL(String sURL,boolean showEror, int timeout){
        try {
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		// remote documents must not pull in external entities
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            URL url = new URL(sURL);
            URLConnection connection = url.openConnection();
            if (timeout>0)	connection.setConnectTimeout(timeout);
            InputSource source = new InputSource( connection.getInputStream() );
            return builder.parse( source );
        }
        catch (Exception e) {        	
        	if (showEror) showError(e.getMessage());
        	return null;
        }        		
	}	
	
	
	public static boolean saveXml(Document doc, String sFileName, String encoding) {
		return saveXml(doc, sFileName, encoding, true);
	}
	
	/**
	 * "dborg:" names are serialised into ^orgfilesys instead of a file. For windows-1251 the
	 * document is written to a string, the "UTF-8" text in the declaration replaced, and the text
	 * encoded as cp1251; any other encoding, including null, uses the transformer's own output
	 * settings. The file is then made writable for all users.
	 */
	public static boolean saveXml(Document doc, String sFileName, String encoding, boolean showError){
		if (isDBPath(sFileName)) {
			sFileName = getDBFileName(sFileName);
			try {
				getDefault().saveOrgXmlToDB(doc, sFileName);
				return true;
			}
			catch (Exception e) {
			    if (showError)
				    showError(e.getLocalizedMessage());
				return false;
			}
		}
    	File f = new File(sFileName);
        try {
	        f.createNewFile();
        }
        catch (Exception e) {
			System.err.println(e.getMessage());
        }

        try {
 			Transformer t = TransformerFactory.newInstance().newTransformer();
 			if (encoding!=null && encoding.equals("windows-1251")){
 				StringWriter sw = new StringWriter();
 				t.transform(new DOMSource(doc.getDocumentElement()),new StreamResult(sw));
 	        	String sb = sw.getBuffer().toString();
 	        	sb = sb.replace("UTF-8", "windows-1251");
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(sb.getBytes("cp1251"));
				fos.close();
 			}
 			else{
				FileOutputStream fos = new FileOutputStream(f);
	        	t.transform(new DOMSource(doc),new StreamResult(fos));
				fos.close();
 			}
            f.setWritable(true, false);
            return true;
        }
        catch (Exception e) {
        	if (showError)
        		showError(e.getLocalizedMessage());
        	return false;
        }        
        
	}

    /**
     * Serialises the document to bytes in memory and stores them in the FDATA column under the
     * given path key.
     */
    public void saveOrgXmlToDB(Document doc, String sFileName) throws TransformerFactoryConfigurationError, TransformerException {
    	byte[] bytes;

    	ByteArrayOutputStream out=new ByteArrayOutputStream();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.transform(new DOMSource(doc),new StreamResult(out));
		bytes=out.toByteArray();
		
		dbManager.storeBinaryToDB("^orgfilesys", "FDATA", "FPATH", sFileName, new ByteArrayInputStream(bytes), bytes.length);
		
		try {
			out.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
    }

    public static boolean saveXml(Document doc, String sFileName) {
    	return saveXml(doc, sFileName, null);
    }

	/**
	 * Writes the document as Fast Infoset, the format openFIFile reads back, and makes the file
	 * writable for all users.
	 */
	public static boolean saveToFI(Document doc, String sFileName) {
    	File f = new File(sFileName);
        try {
	        f.createNewFile();
        }
        catch (Exception e) {
			System.err.println(e.getMessage());
        }
        try {
 			FileOutputStream fos = new FileOutputStream(f);
 			DOMDocumentSerializer ds = new DOMDocumentSerializer();			
 			ds.setOutputStream(fos);
 			ds.serialize(doc);
			fos.close();
            f.setWritable(true, false);
            return true;
        }
        catch (Exception e) {
        	showError(e.getLocalizedMessage());
        	return false;
        }        
        
	}
    
    
    /**
     * Returns null and shows an error box when no builder can be created.
     */
    public Document createXmlDoc() {
        try {
    		DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.newDocument();
        }
        catch (Exception e) {
        	showError(e.getMessage());
        	return null;
        }        
    }


	public void setPar(String sParam, Object objVal){
		parStor.setPar(sParam, objVal);
	}

	public Object getPar(String sParam){
		return getPar(sParam, ""); //$NON-NLS-1$
	}
	
	/**
	 * Before the parameter storage exists only "language", in any letter case, gives a value, 1;
	 * every other name gives null, so early startup code must allow for null.
	 */
	public Object getPar(String sParam, String sys){
		if (parStor == null){
			if (sParam.equalsIgnoreCase("language")) //$NON-NLS-1$
				return 1;
			return null;
		}
		return parStor.getPar(sParam,sys);
	}

	/**
	 * 
	 * @param sParam -- параметр
	 * @param levels -- проверяемые уровни
	 * @return значение параметра
	 */
	public String ReadParameter(String sParam, String[] levels){
		return parStor.ReadParameter(sParam, levels);
	}	

	/**
	 * записывает значение параметра
	 * @param sParam -- параметр
	 * @param sValue -- не типизированное значение параметра
	 * @param levels -- проверяемые уровни
	 */
	public void WriteParameter(String sParam, Object sValue, String[] levels){
		parStor.WriteParameter(sParam, sValue, levels);
	}

	public String ReadParameter(String sParam){
		return ReadParameter(sParam, new String[0]);
	}

	public void WriteParameter(String sParam, Object sValue){
		WriteParameter(sParam, sValue, new String[0]);
	}

	/**
	 * Static so scripts and static helpers can use it; it reaches the main shell through
	 * getDefault, and also logs the text at error level before showing it.
	 */
	public static void showError(String sErr){		
		showError(sErr, UR(Messages.getString("DebetApp.ERROR"))); //$NON-NLS-1$
	}

	public static void showError(String sErr,String sCaption){
		MessageBox msg = new MessageBox(getDefault().getEclipse(),SWT.ICON_ERROR); 
		msg.setText(sCaption);
		msg.setMessage(sErr);
		log.error(sErr);
		msg.open();		
	}

	public int getCurrentOrg() {
		return orgMng.getOrg();
	}

	/**
	 * Every branch returns false.
	 */
	public boolean askKey(int n) {
		switch (n) {
		case 0:
			return false;		
		case 1:
			return false;		
		case 2:
			return false;
		default:
			return false;
		}
	}

	/**
	 * Always 0.
	 */
	public int getUser() {
		return 0;
	}

	public String getUserName() {
		return sysProp.getUser();
	}

	/**
	 * Returns "" when the user element or its FIO child is missing.
	 */
	public String getUserFIO () {
		String sFio = ""; //$NON-NLS-1$
			try{
				Element eUser = getUserElement(getUserName());
				Element eFio = (Element) eUser.getElementsByTagName("FIO").item(0); //$NON-NLS-1$
				sFio = eFio.getAttribute("value"); //$NON-NLS-1$
			} catch (Exception e) {}
		return sFio;
	}
	
	/**
	 * Reads the DBLOGIN value of the user's element in the administration file; any missing
	 * element gives "".
	 */
	public String getDBUserName(String sUser){
		String user = ""; //$NON-NLS-1$
		try {
			Element eUser = getUserElement(sUser);
			Element eLogin = (Element) eUser.getElementsByTagName("DBLOGIN").item(0); //$NON-NLS-1$
			user  = eLogin.getAttribute("value"); //$NON-NLS-1$
		} catch (Exception e) {}
		return user;
	}

	/**
	 * Returns null, not "", when the user has no hDBPASS element or lookup fails, so setConnect
	 * can tell "no stored password" apart and fall back to the application password. The stored
	 * value is passed through the admin manager's encodeString first.
	 */
	public String getDBPassword(String sUser){
		String pass = ""; //$NON-NLS-1$
		try {
			Element eUser = getUserElement(sUser);
			Element ePass = (Element) eUser.getElementsByTagName("hDBPASS").item(0); //$NON-NLS-1$
			if (ePass == null)
				return null;
			pass  = ePass.getAttribute("value"); //$NON-NLS-1$
			pass = getAdminMng().encodeString(pass);
			return pass;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Reads DBTEMP of the user element; "" when missing.
	 */
	public String getDBTemp(String sUser){
		String temp = ""; //$NON-NLS-1$
		try {
			Element eUser = getUserElement(sUser);
			Element ePass = (Element) eUser.getElementsByTagName("DBTEMP").item(0); //$NON-NLS-1$
			temp  = ePass.getAttribute("value"); //$NON-NLS-1$
		} catch (Exception e) {}
		return temp;
	}
	
	/**
	 * Parses the administration file on every call and returns the parent of the first LOGIN
	 * element whose value equals the login exactly; null when none matches or the file cannot be
	 * read.
	 */
	private Element getUserElement (String sLogin) {
		Element eUser = null;

		try {
				String sAdminFile = getAdminMng().getAdministrationFile();
				Document docAdmin = openXmlFile(sAdminFile);
				Element mainElem = docAdmin.getDocumentElement();				
				
				NodeList logList = mainElem.getElementsByTagName("LOGIN"); //$NON-NLS-1$
				for (int i=0; i < logList.getLength(); i++) {
					Element eLogin = (Element) logList.item(i);
					if (sLogin.equals(eLogin.getAttribute("value"))){ //$NON-NLS-1$
						eUser = (Element) eLogin.getParentNode();
						return eUser;
					}
				}
				
		} catch (Exception e) {
			System.err.println("DebetApp.getUserElement: "+e.toString());			 //$NON-NLS-1$
		}
		return eUser;
	}

	public void shellOpen(String sFile) {
		try {
			XComponentContext xRemoteContext = startOpenOffice();
			XMultiComponentFactory xRemoteServiceManager = xRemoteContext.getServiceManager();
			Object desktop = xRemoteServiceManager.createInstanceWithContext( "com.sun.star.frame.Desktop", xRemoteContext);
			XComponentLoader xComponentLoader = (XComponentLoader)UnoRuntime.queryInterface(XComponentLoader.class, desktop);
			PropertyValue [] loadProps = { new PropertyValue("Hidden", -1, Boolean.TRUE, com.sun.star.beans.PropertyState.DIRECT_VALUE) };

			PropertyValue asTemplate=new PropertyValue();
	        asTemplate.Name = "AsTemplate";
	        asTemplate.Value = new Boolean(true);

	        sFile = sFile.replace('\\','/');
			
			System.out.println("start open file..."); //$NON-NLS-1$
			xComponentLoader.loadComponentFromURL("file:///"+sFile, "_default", 0, loadProps);
			System.out.println("file opened"); //$NON-NLS-1$
		} catch (Exception e){
			log.error(e.getMessage());
		}		
	}	
	
	/**
	 * @return полное имя директории с временными файлами
	 */
	public String tempDirectory(){
		File tempDir = new File("temp");
		if(!tempDir.isDirectory())
			tempDir.mkdir();
		return tempDir.getAbsolutePath();
	}

	
	/**
	 * Chooses one of four copy routes by whether the source and the destination carry the "dborg:"
	 * prefix.
	 */
	public boolean copyFile(String srcFile, String sDestFile){
		if (isDBPath(srcFile)) {
			if (isDBPath(sDestFile))
				return copyDBFile(srcFile, sDestFile);
			else
				return copyFileFromDB(srcFile, sDestFile);
		} else {
			if (isDBPath(sDestFile))
				return copyFileToDB(srcFile, sDestFile);
			else
				return copyFileToFile(srcFile, sDestFile);			
		}
	}
	
	/**
	 * The prefix test is case-sensitive: "DBORG:" is treated as a normal file path.
	 */
	public static boolean isDBPath(String file) {
		return file.startsWith("dborg:");
	}
	
	/**
	 * Returns false when the source is missing; an existing destination is deleted first, then the
	 * whole file is moved through a channel transfer.
	 */
	public boolean copyFileToFile(String srcFile, String sDestFile){
    	File in = new File(srcFile);
    	if (!in.exists())
    		return false;
    	File out = new File(sDestFile);
    	if (out.exists())
   			out.delete();

    	
    	try {
        	out.createNewFile();
	    	FileChannel sourceChannel = new FileInputStream(in).getChannel();
	    	FileChannel destinationChannel = new FileOutputStream(out).getChannel();
	    	sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
	    	sourceChannel.close();
	    	destinationChannel.close();				
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Stores the whole file under the normalised destination path, passing its length narrowed to
	 * an int.
	 */
	public boolean copyFileToDB(String srcFile, String sDestFile){
		File file = new File(srcFile);

		try {
			FileInputStream fis = new FileInputStream(file);
			boolean ret = getDBManager().storeBinaryToDB("^orgfilesys",
					"FDATA", "FPATH", getDBFileName(sDestFile), fis, (int)file.length());
			fis.close();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}	
    }
    
	public static String getDBFileName(String fileName) {
		if (fileName.startsWith("dborg:"))
			fileName = fileName.substring(6);
		while (fileName.startsWith("/"))
			fileName = fileName.substring(1);
		fileName = fileName.replace("\\", "/");
		while (fileName.endsWith("/"))
			fileName = fileName.substring(0, fileName.length() - 1);
		return fileName;
	}
	
	/**
	 * Only rows with fisdir 0 match, so a directory entry is never copied out as a file; an
	 * existing destination file is deleted first and false is returned when no such row exists.
	 */
	public boolean copyFileFromDB(String srcFile, String sDestFile){
		
		File file = new File(sDestFile);
		if (file.isFile())
			file.delete();
		FileOutputStream fos = null;
		
		DpXTable tbl = OpenTable("m", 
				"select fdata from ^orgfilesys where fisdir = 0 and fpath = " +
						dbManager.sqlTo(getDBFileName(srcFile)));
		
		if (tbl.isEmpty()) {
			tbl.close();
			return false;
		}

		try {
			file.createNewFile();
			fos = new FileOutputStream(file);
		}
		catch (Exception e) {
			return false;
		}

		InputStream is = (InputStream) tbl.getValue("FDATA");
		if (is == null){
			tbl.close();
			return false;
		}

		try {

			int c = 0;
			byte buffer[] = new byte[1024];

			// The loop also stops when read returns 0, not only at end of stream.
			while ((c = is.read(buffer)) > 0) {
				fos.write(buffer, 0, c);
			}
			fos.flush();
			fos.close();
			is.close();

		}
		catch (Exception e) {
			return false;
		}
		finally {
			tbl.close();
		}
		return true;
	}

	/**
	 * Reads the whole stored file into memory and stores it again under the destination path.
	 */
	public boolean copyDBFile(String srcFile, String sDestFile){

		DpXTable tbl = OpenTable("m", 
				"select fdata from ^orgfilesys where fisdir = 0 and fpath = " +
						dbManager.sqlTo(getDBFileName(srcFile)));
		
		if (tbl.isEmpty()) {
			tbl.close();
			return false;
		}
		try {

			InputStream is = (InputStream) tbl.getValue("FDATA");

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			int c = 0;
			byte buffer[] = new byte[1024];

			while ((c = is.read(buffer)) != -1) {
				out.write(buffer, 0, c);
			}

			byte[] bytes = out.toByteArray();
			
			boolean ret = getDBManager().storeBinaryToDB("^orgfilesys", "FDATA",
									"FPATH", getDBFileName(sDestFile),
									new ByteArrayInputStream(bytes), bytes.length);
			is.close();
			out.close();
			return ret;
		}
		catch (Exception e) {
		}
		finally {
			tbl.close();
		}
		return true;
	}
	
	/**
	 * An existing file is replaced; any failure shows an error box and returns false.
	 */
	public static boolean copyFileFromURL(String sURL,String file){
		try {
			URL url = new URL(sURL);
			InputStream inStream = url.openConnection().getInputStream(); 
	    	File out = new File(file);
	    	if (out.exists())
	   			out.delete();
	    	out.createNewFile();
	    	FileOutputStream outStream = new FileOutputStream(out);
	    	int c = 0;
	    	byte buf[] = new byte[1024];
	    	while ((c=inStream.read(buf)) != -1)
	    		outStream.write(buf, 0, c);
	    	outStream.flush();
	    	inStream.close();
	    	outStream.close();
	    	return true;
		}
		catch (Exception e) {
			showError(e.getMessage());
			return false;
		}
	}	

	/**
	 * Dispatches on the source prefix only; both routes accept a database or file-system
	 * destination.
	 */
	public boolean copyDir(String sSrcDir, String sDestDir){
		if (isDBPath(sSrcDir))
			return copyDirFromDB(sSrcDir, sDestDir);
		else 
			return copyDirFromFS(sSrcDir, sDestDir);
		
	}
	
	/**
	 * Copies recursively through copyDir and copyFile, so each entry goes to the right store for
	 * its destination. Returns false when the source is not an existing directory.
	 */
	public boolean copyDirFromFS(String sSrcDir, String sDestDir){
    	File srcDir = new File(sSrcDir);
		if (srcDir.exists() && srcDir.isDirectory()){
			String destPath = sDestDir;
			if (isDBPath(destPath)) {
				mkDirs(destPath);
			} else {
				File destDir = new File(sDestDir);
				destDir.mkdirs();
				destPath = destDir.getAbsolutePath();
			}
			File[] files = srcDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()){
					copyDir(file.getAbsolutePath(), destPath + "/" + file.getName());
				}
				else
					copyFile(file.getAbsolutePath(), destPath + "/" + file.getName());				
			}
			return true;
		}
		return false;
	}
	

	/**
	 * On the file system it creates one level and makes it writable for all. In the database it
	 * refuses an existing directory, a missing parent or an empty name, and otherwise inserts a
	 * row with fisdir 1; a top-level name has no parent, so only its own existence is checked.
	 */
	public boolean mkDir(String dirName) {
		if (!isDBPath(dirName)) {
			File destDir = new File(dirName);
			boolean ret=false;
			ret = destDir.mkdir();
			destDir.setWritable(true, false);
			return ret;
		} else {
			if (isDir(dirName))
				return false;
			String parentDir = getParentDir(dirName);
			if (parentDir != null) {
				if (!isDir(parentDir))
					return false;
			}
			dirName = getDBFileName(dirName);
			if (dirName.isEmpty())
				return false;
			return ExecuteSQL("insert into ^orgfilesys (fisdir, fpath) values(1," +
								dbManager.sqlTo(dirName)  + ")");
		}
	}
	
	public boolean mkDirs(String dirName) {
		if (!isDBPath(dirName)) {
			File destDir = new File(dirName);
			boolean ret=false;
			ret = destDir.mkdirs();
			destDir.setWritable(true, false);
			return ret;
		} else {
			if (isDir(dirName))
				return false;
			if (mkDir(dirName))
				return true;
			String parent = getParentDir(dirName);
			if (parent != null) {
				if (mkDirs(parent) || isDir(parent))
					if (mkDir(dirName))
						return true;
			}
		}
		return false;
	}
		
	public static String getParentDir(String dirName) {
		if (!isDBPath(dirName)) {
			File destDir = new File(dirName);
			return destDir.getParent();
		} else {
			while (dirName.endsWith("/"))
				dirName = dirName.substring(0, dirName.length() - 1);
			String dir = dirName.substring(6);
			while (dir.startsWith("/"))
				dir = dir.substring(1);
			int n = dir.lastIndexOf("/");
			if (n == -1)
				return null;
			String ret = dir.substring(0, n);
			if (ret.equals("/"))
				return null;
			return "dborg://" + ret;
		}
	}

	/**
	 * A database path counts as a directory only when a row with fisdir 1 exists for it.
	 */
	public boolean isDir(String dirName) {
		if (!isDBPath(dirName)) {
			File destDir = new File(dirName);
			if ((!destDir.exists()) || (!destDir.isDirectory())) {
				return false;
			}		
		} else {
			String sql = "select fisdir from ^orgfilesys where fisdir = 1 and fpath = " +
			  		dbManager.sqlTo(getDBFileName(dirName));
			DpXTable tbl=OpenTable("s", sql);
			if (tbl.isEmpty()) {
				tbl.close();
				return false;
			}
			tbl.close();
		}
		return true;
	}	

	/**
	 * An empty name means the root, whose direct entries are the paths without a '/'. Otherwise
	 * the two LIKE patterns keep direct children only: for "forms", "forms/a.xml" matches while
	 * "forms/sub/b.xml" is excluded. Subdirectories are copied through copyDir, which recurses.
	 */
	public boolean copyDirFromDB(String sSrcDir, String sDestDir){
		String dirName = getDBFileName(sSrcDir);
		String sql;
		if (!dirName.isEmpty()) {
			if (!isDir(sSrcDir))
				return false;
		}
		String destPath = sDestDir;
		if (isDBPath(destPath)) {
			mkDirs(destPath);
		} else {
			File destDir = new File(sDestDir);
			destDir.mkdirs();
			destPath = destDir.getAbsolutePath();
		}
		if (dirName.isEmpty()) {
			sql = "select * from ^orgfilesys where fpath not like '%/%' order by fpath";
		} else {
			sql = "select * from ^orgfilesys where fpath like "+
					dbManager.sqlTo(dirName+"/%")+
					" and fpath not like "+
					dbManager.sqlTo(dirName+"/%/%")+
					" order by fpath";
		}
		DpXTable tbl = OpenTable("s", sql);
		while( !tbl.isEOF() ) {
			String path = (String)tbl.getValue("fpath");
			Boolean isDir = (Boolean)tbl.getValue("fisdir");
			if (path != null) {
				String fileName = path.substring(path.lastIndexOf('/')+1);
				if (isDir)
					copyDir("dborg://"+path, destPath + "/" + fileName);
				else
					copyFile("dborg://"+path, destPath + "/" + fileName);				
			}
			tbl.moveNext();
		}
		tbl.close();
		return true;
	}	

	/**
	 * Byte stream copy with a 255-byte buffer that replaces an existing destination file.
	 */
	public boolean copyFileOld(String srcFile, String sDestFile){
    	try {
	    	File outFile = new File(sDestFile);
	    	if (outFile.isFile())
	    		outFile.delete();
	    	outFile.createNewFile();
	    	FileInputStream inStream = new FileInputStream(srcFile);
	    	FileOutputStream outStream = new FileOutputStream(outFile);
	    	int c = 0;
	    	byte buf[] = new byte[255];
	    	while ((c=inStream.read(buf)) != -1)
	    		outStream.write(buf, 0, c);
	    	outStream.flush();
	    	inStream.close();
	    	outStream.close();
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	

	/**
	 * Returns the chosen path, or null when the dialog is cancelled.
	 */
	public String openFile(String[] strNames, String[] strExtentions){
		FileDialog fd = new FileDialog(getMainShell());
		fd.setFilterPath(getAppPlugLoc());
		fd.setFilterExtensions(strExtentions);
		fd.setFilterNames(strNames);
		return fd.open();
	}
	
	/**
	 * In the database only file rows are deleted, never directory rows. On the file system a
	 * missing path or a directory counts as success.
	 */
	public boolean deleteFile(String srcFile){
		try {
			if (isDBPath(srcFile)) {
				srcFile = getDBFileName(srcFile);
				return ExecuteSQL("delete from ^orgfilesys where fpath = " +
							dbManager.sqlTo(srcFile) +
							" and fisdir = 0");
			} else {
		    	File delFile = new File(srcFile);
		    	if (!delFile.isFile())
		    		return true;
		    	return delFile.delete();
			}
		}
		catch (Exception e) {
			return false;
		}
	}
	
	public static String ReadTxtFile(String sfilename, String encoding) {		
		return DpFile.ReadTxtFile(sfilename, encoding);
	}
	
	public boolean FileFilterAccept(String sfilename, String smask){
		return DpFile.FileFilterAccept(sfilename, smask);
	}

	/**
	 * Returns bare names without paths. Database listings use the same direct-children query as
	 * copyDirFromDB and come sorted by path; a non-directory on the file system gives an empty
	 * array.
	 */
	public String[] snapDirectory(String sDirName){
		if (isDBPath(sDirName)) {
			String dirName = getDBFileName(sDirName);
			String sql;
			if (dirName.isEmpty()) {
				sql = "select * from ^orgfilesys where fpath not like '%/%' order by fpath";
			} else {
				sql = "select * from ^orgfilesys where fpath like "+
						dbManager.sqlTo(dirName+"/%")+
						" and fpath not like "+
						dbManager.sqlTo(dirName+"/%/%")+
						" order by fpath";
			}
			DpXTable tbl = OpenTable("s", sql);
			ArrayList<String> ret = new ArrayList<String>();
			while( !tbl.isEOF() ) {
				String fileName = (String)tbl.getValue("fpath");
				if (fileName != null) {
					fileName = fileName.substring(fileName.lastIndexOf('/')+1);
					ret.add(fileName);
				}
				tbl.moveNext();
			}
			tbl.close();
			return ret.toArray(new String[ret.size()]);
		} else {		
			String[] sFileNames = new String[0];
			File fDir = new File(sDirName);
			if(fDir.isDirectory()){
				File[] fArr = fDir.listFiles();
				if(fArr != null){
					sFileNames = new String[fArr.length];
					for(int i=0; i<fArr.length;i++){
						sFileNames[i] = fArr[i].getName();
					}
				}else{
					return sFileNames;
				}
			}
			else{
				return sFileNames;
			}
			return sFileNames;		
		}
	}

	/**
	 * Deletes contents depth first, then the folder itself; a missing folder counts as success.
	 */
	public boolean deleteDir(String srcDir) {
		if (isDBPath(srcDir)) {
			return deleteDBDir(srcDir);
		} else {
			try {
				File delFile = new File(srcDir);

				if (delFile.exists() && delFile.isDirectory()) {
					File[] files = delFile.listFiles();
					for (int i = 0; i < files.length; i++)
						if (files[i].isDirectory())
							deleteDir(files[i].getPath());
						else
							files[i].delete();
					return delFile.delete();
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}	

	public boolean deleteDBDir(String srcDir) {
		String dirName = getDBFileName(srcDir);
		String sql = "delete from ^orgfilesys where fpath like "+
						dbManager.sqlTo(dirName+"/%") +
						" or (fisdir = 1 and fpath = "+
						dbManager.sqlTo(dirName)+
						")";
		return ExecuteSQL(sql, false);
	}
	
	public boolean createTableAs(String sTable, String sSql, String sOrder){
		return dbManager.createTableAs(sTable, sSql, sOrder);
	}
	
	/**
	 * "scalc" in any case gives the spreadsheet printer; every other type gives the text printer.
	 */
	public DpOfficePrint getOfficePrinter(String sType) {
		if (sType.equalsIgnoreCase("scalc")) //$NON-NLS-1$
			return new DpSCalcPrint(this);
		return new DpSWiriterPrint(this);
	}
	
	public DpPrint getJRPrinter() {
		return new DpJRPrint(this);
	}	

		
	/**
	 * The wizard class is loaded by name at run time, so when it is not present the failure is
	 * only logged.
	 */
	@DpTaskCommand
	public void runConverter(DpTask task){
		try{
			Class wizardClass = Class.forName("com.ixvefen.ALEXL.JDBConverter.JDbConvWizard");
			Wizard wizard = (Wizard)wizardClass.newInstance();
			WizardDialog dialog = new WizardDialog(getMainShell(), wizard);
			dialog.create();
			dialog.open();
		}catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Activates an already open grid editor for welcome.xml, or runs it through the menu manager
	 * when none is open.
	 */
	@DpTaskCommand
	public void showIntro(DpTask task){
		try{
			IEditorReference[] refs = getEditorReferences("welcome.xml"); //$NON-NLS-1$
			if (refs.length == 0)
				app.getMenuManager().execute("l", "welcome.xml",""); //$NON-NLS-1$ //$NON-NLS-2$
			else
				getWorkbenchPage().activate(refs[0].getEditor(true));
		}catch (Exception e) {
			log.error(e.getMessage());
		}		
	}
	
	/**
	 * Same reuse-or-open rule as showIntro, for desktop.xml.
	 */
	@DpTaskCommand
	public void showDesktop(){
		try {
			IEditorReference[] refs = getEditorReferences("desktop.xml");
			if (refs.length == 0)
				app.getMenuManager().execute("l", "desktop.xml", "");
			else
				getWorkbenchPage().activate(refs[0].getEditor(true));
		} catch (Exception e) {
			log.error(e.getMessage());
		}		
	}	
	
	@DpTaskCommand
	public void showAboutDialog(DpTask task){
		try{
			IWorkbenchWindow wnd = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			ActionFactory.IWorkbenchAction action=null;
			action = ActionFactory.ABOUT.create(wnd);
			action.run();
		}catch (Exception e) {
			log.error(e.getMessage());
		}
	}
	
	@DpTaskCommand
	public void setOrganisations(DpTask task){
		orgMng.setOrgs();		
	}
	
	public String getOrgPath(){
		return orgMng.getOrgPath();
	}

	public String createTName() {
		return dbManager.createTName();
	}
	
	public String getTableFields(String sTableName){
		return dbManager.getTableFields(sTableName);
	}

	public String getTableFields(String sDB, String sTableName) {
		return dbManager.getTableFieldsEx(sDB, sTableName);
	}
	
	public String getTableFieldInfo(String sDB, String sTableName, String sColumnName, String key) {
		return dbManager.getTableFieldInfo(sDB, sTableName, sColumnName, key);
	}
	
	public void refreshTree(){
		orgMng.RefreshTree();
	}
	
	public DpObject createObject(String sClassID){
		return DpObjectFactory.newInstance(this).createObject(sClassID);
	}
	
	public String getPath(String sLbl) {
		return orgMng.getPath(sLbl);
	}

	public void obj2DB(long nID, DpObject obj, IDBMapper mapper, Object oTbl) {
		obj2DB(nID, obj, mapper, oTbl, true);
	}
	
	/**
	 * Does nothing when no mapper is given; the id is passed on as an int.
	 */
	public void obj2DB(long nID, DpObject obj, IDBMapper mapper, Object oTbl, boolean bDel) {
		if (mapper != null) {
			dbManager.objToDB((int)nID, obj, mapper, oTbl,bDel);
		}
	}

	/**
	 * Does nothing when no mapper is given.
	 */
	public void delObjFromDB(int nID, DpObject obj, IDBMapper mapper, Object oDat) {
		if (mapper != null) {
			dbManager.delObjFromDB(nID, obj, mapper, oDat);
		}		
	}
	
	@DpTaskCommand
	public void ModifyStru(DpTask task) {
		showWindow("modifyStru.xml", "XMLDLG", null, getEclipse());	 //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@DpTaskCommand
	public void EditParams(DpTask task) {
		((Integer)getPar("LANGUAGE")).intValue(); //$NON-NLS-1$
		showWindow("e_param.xml", "XMLDLG", null, getEclipse());	 //$NON-NLS-1$ //$NON-NLS-2$
		Integer par = (Integer)getPar("LANGUAGE"); //$NON-NLS-1$
	}
	
	@DpTaskCommand
	public void showAdministration(DpTask task){
		showWindow("e_admin.xml", "XMLDLG", null, getEclipse());	 //$NON-NLS-1$ //$NON-NLS-2$
	}
	

	public void editMenu(String fileName) {
		new DpMenuEditor(getEclipse(), new DpTask(this),fileName);
	}
	
	@DpTaskCommand
	public void editMenu(DpTask task) {
		new DpMenuEditor(getEclipse(), new DpTask(this));
	}		
	
	@DpTaskCommand
	public void updateMenu(DpTask task) {
		DpMenuEditor.updateMenu("DpMenu.xml"); //$NON-NLS-1$
	}
	
	public TableInfo[] getStruTables() {
		return dbManager.getSTRUTables();
	}

	public String[] getStruIndexes(String sTblName) {
		return dbManager.getSTRUIndexes(sTblName);
	}	
	
	public FieldInfo[] getStruFields(String sTblName) {
		return dbManager.getSTRUFields(sTblName);
	}	
	
	public String getStruIndexFields(String sTblName, String sIndex) {
		return dbManager.getSTRUSQLIndexFields(sTblName, sIndex);
	}
	
	public Object[] getTablesForPattern(String sBase, String sTblName) {
		return dbManager.getTablesForPattern(sBase, sTblName);
	}
	
	public Object[] getIndexes(String sBase, String sTblName) {
		return dbManager.getIndexes(sBase, sTblName);
	}	
	
	public String[] getDBIndexFields(String sBase, String stblName, String sIndex) {
		return dbManager.getIndexFieldsEx(sBase, stblName, sIndex);
	}

	public void doFRMout(String sFileName) {		
		frmBDToXML.makeFRMOut(sFileName, this);
	}
	
	public void doFRMin(String sFileName) {		
		frmBDToXML.makeFRMIn(sFileName, this);
	}	
 
	public void doItogsOut(String sFileName) {		
		frmBDToXML.makeItogOut(sFileName, this);
	}
	
	public void doItogsIn(String sFileName){
		frmBDToXML.makeItogsIn(new String[]{sFileName}, this);
	}
	
	public void doItogsIn(String[] fileNames) {		
		frmBDToXML.makeItogsIn(fileNames, this);
	}
	
	public void doOrgVarsOut(String sFileName) {		
		frmBDToXML.makeOrgVarsOut(sFileName, this);
	}
	
	public void doOrgVarsIn(String sFileName){
		frmBDToXML.makeOrgVarsIn(new String[]{sFileName}, this);
	}
	
	public void doOrgVarsIn(String[] fileNames) {		
		frmBDToXML.makeOrgVarsIn(fileNames, this);
	}	

	public DBTester createDBTester(){
		return dbManager.createDBTester();
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void showSysView(String sFileName) {
		DpTask task = new DpTask(this);
		DpSubSystemViewPart.showSubView(sFileName,task);
	}

	public void showView(String sFileName, DpTask task) {
		DpSubSystemViewPart.showSubView(sFileName,task);
	}	
	
	public void showView(String sViewID, String sFile, Object obj){
		showView(sViewID, sFile, obj, true);
	}
	
	/**
	 * The secondary id lets several instances of the same view exist side by side. With bActivate
	 * false the view is created but not brought to front; any failure is only logged.
	 */
	public void showView(String sViewID, String sFile, Object obj, boolean bActivate){
		try{
			DpTask task = new DpTask(this);			
			task.sTaskName = sFile;
			task.setPar(obj);
			int activate=IWorkbenchPage.VIEW_CREATE;
			if(bActivate)
				activate=IWorkbenchPage.VIEW_ACTIVATE;
			DpViewPart wPart = (DpViewPart)getWorkbenchPage().showView(DebetApp.DEBET_VIEW_ID,sViewID, activate);
			wPart.setTask(task);
			wPart.runView(sFile);			
		}catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Returns null when the view is not open; getView(false) does not restore a view that has not
	 * been created.
	 */
	public IViewPart getView(String sViewID){
		try{
			return getWorkbenchPage().findViewReference(DebetApp.DEBET_VIEW_ID,sViewID).getView(false);
		}
		catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Collects grid editors whose task name or script matches, ignoring case. An error stops the
	 * scan but keeps the editors found so far.
	 */
	public DpGridEditor[] getEditors(String taskName) {
		ArrayList<DpGridEditor> ret = new ArrayList<DpGridEditor>();
		try {
			IEditorReference[] edref = getWorkbenchPage().getEditorReferences();
			for (int n=0;n<edref.length;n++){
				if (edref[n].getId().equals(GRID_EDITOR_ID)){
					DpGridEditor part = (DpGridEditor) edref[n].getEditor(false);
					if (part.getTask() != null && (part.getTask().getTaskName().equalsIgnoreCase(taskName) || part.getTask().getTask().equalsIgnoreCase(taskName))){
						ret.add(part);
					}
				}
			}
		}
		catch (Exception e) {
		}
		return ret.toArray(new DpGridEditor[ret.size()]);		
	}
	
	/**
	 * Same match as getEditors, but returns references so callers can activate editors without
	 * restoring them.
	 */
	public IEditorReference[] getEditorReferences(String taskName) {
		ArrayList<IEditorReference> ret = new ArrayList<IEditorReference>();
		try {
			IEditorReference[] edref = getWorkbenchPage().getEditorReferences();
			for (int n=0;n<edref.length;n++){
				if (edref[n].getId().equals(GRID_EDITOR_ID)){
					DpGridEditor part = (DpGridEditor) edref[n].getEditor(false);
					if (part.getTask() != null && (part.getTask().getTaskName().equalsIgnoreCase(taskName) || part.getTask().getTask().equalsIgnoreCase(taskName))){
						ret.add(edref[n]);
					}
				}
			}
		}
		catch (Exception e) {
		}
		return ret.toArray(new IEditorReference[ret.size()]);		
	}
	
	public void sendMessageToEditors(String taskName, String ID, Object par){
		DpGridEditor[] editors = getEditors(taskName);
		for (int i = 0; i < editors.length; i++) {
			editors[i].sendMessage(ID, par);
		}
	}

	/**
	 * False when the view is not open or not visible on its page.
	 */
	public boolean isViewActive(String sViewID){
		try {
			IViewPart wp = getWorkbenchPage().findViewReference(DebetApp.DEBET_VIEW_ID,sViewID).getView(false);
			return wp.getViewSite().getPage().isPartVisible(wp);
		} catch (Exception e) {
			return false;
		}
	}	

	/**
	 * Disposes the task passed in, since the view does not keep it.
	 */
	@DpTaskCommand
	public void showOrgView(DpTask task) {
		try {			
			IWorkbenchPage wp = getWorkbenchPage();
			if (wp!=null)
				wp.showView("org.ixvefen.DebetApp.DebetAppView"); //$NON-NLS-1$
		} catch (Exception e) {

		}
		if (task != null)
			task.dispose();
	}

	
	/**
	 * Reopens the organisation view when it is missing or its tree has been disposed, and creates
	 * the base list once. The task is disposed on every path, including errors.
	 */
	@DpTaskCommand
	public void showBaseWindow(DpTask task){
		try{			
			IWorkbenchPage wp = getWorkbenchPage();
			if (wp == null){
				task.dispose();
				return;
			}
			if (debPart == null || debPart.orgTree.isDisposed())
				debPart = (DebetAppView)wp.showView("org.ixvefen.DebetApp.DebetAppView"); //$NON-NLS-1$
			if (debPart.basList==null)			
				debPart.createList(task.getTaskName());
			task.dispose();
		}catch (Exception e) {
			task.dispose();
			System.err.println("DebetApp.showBaseWindow - "+e.getMessage());	 //$NON-NLS-1$
		}		
	}		
	
	/**
	 * Same as showBaseWindow for the organisation list.
	 */
	@DpTaskCommand
	public void showOrgWindow(DpTask task){
		try{			
			IWorkbenchPage wp = getWorkbenchPage();
			if (wp == null){
				task.dispose();
				return;
			}
			if (debPart == null || debPart.orgTree.isDisposed())
				debPart = (DebetAppView)wp.showView("org.ixvefen.DebetApp.DebetAppView"); //$NON-NLS-1$
			if (debPart.orgList==null)			
				debPart.createList(task.getTaskName());
			task.dispose();
		}catch (Exception e) {
			task.dispose();
			System.err.println("DebetApp.showOrgWindow - "+e.getMessage());			 //$NON-NLS-1$
		}		
	}	
	
	/**
	 * Same as showBaseWindow for the system list; the task is disposed once after the try.
	 */
	@DpTaskCommand
	public void showSysWindow(DpTask task){
		try{
			IWorkbenchPage wp = getWorkbenchPage();
			if (wp == null){
				task.dispose();
				return;
			}
			if (debPart == null || debPart.orgTree.isDisposed())
				debPart = (DebetAppView)wp.showView("org.ixvefen.DebetApp.DebetAppView"); //$NON-NLS-1$
			if (debPart.sysList==null)			
				debPart.createList(task.getTaskName());
		}catch (Exception e) {
			System.err.println("DebetApp.showSysWindow - "+e.getMessage());			 //$NON-NLS-1$
		}
	    task.dispose();
	}

	/**
	 * With wDef the default clause is appended after a space, giving e.g. the type followed by its
	 * default.
	 */
	public String getStruType(String type, boolean wDef){
		String dbType = dbManager.getDBType(type);
		if(!wDef)
			return dbType;
		return dbType+" "+dbManager.getDBDefault(type);
	}
	
	public String getStruDefForType(String type){
		return dbManager.getDBDefault(type);
	}	

	public String getLastDBErrorMessage() {
		return dbManager.getLastErrorMessage();
	}
	
	public static Date parseDate(String dateStr) {
		return (Date)DpAPI.str2Obj(dateStr, 3);
	}
	
	/**
	 * @return DpMessageClient, opened on first use
	 */
	public DpMessageClient getMessager(){
		if(messager == null)
			openMessager();
		return messager;
	}
	
	/**
	 * @return true if the message server is running
	 */
	public boolean isDocServerRunning() {
		if (msgServer == null)
			return false;
		return msgServer.isRunning();
	}
	
	/**
	 * Throws when the server is already running, so a second start is reported instead of ignored.
	 */
	@DpTaskCommand
	public void startServer() throws Exception{
		if (isDocServerRunning())
			throw new Exception("already running");
		getMessageServer().startServer();
	}
	
	@DpTaskCommand 
	public void stopServer() throws Exception{
		if (isDocServerRunning())
			msgServer.stopServer();
	}
	
	public DpMessageServer getMessageServer() throws Exception{
		if(msgServer == null)
			msgServer = new DpMessageServer(this);
		return msgServer;
	}
	
	public Long[] getDocumentIDs(String sDocID, Date bDate, Date eDate){
		
		DpObjectSelector selector = new DpObjectSelector(createObject(sDocID));
		return selector.getObjectIDs(bDate, eDate);
	}
	
	public Long[] getDocumentIDs(String sDocID, long bDate, long eDate){
		Date stDate = new Date(bDate);
		Date endDate = new Date(eDate);
		return getDocumentIDs(sDocID,stDate,endDate);
	}
	/**
	 * Prefers the configurer stored on the main shell under "windowConfigurer" and falls back to
	 * the static field when the shell or the data is missing.
	 */
	public static IWorkbenchWindowConfigurer getWindowConfigurer() {
		try{
			IWorkbenchWindowConfigurer ret = (IWorkbenchWindowConfigurer)getDefault().getMainShell().getData("windowConfigurer");
			if (ret != null)
				return ret;
		}
		catch (Exception e) {
		}	
		return windowConfigurer;
	}

	public static void setWindowConfigurer(
			IWorkbenchWindowConfigurer windowConfigurer) {
		DebetApp.windowConfigurer = windowConfigurer;
	}

	/**
	 * ISCLI must be a Boolean; any other value or none means not a document client.
	 */
	public boolean isDocClient(){
		Object bCli = getPar("ISCLI"); //$NON-NLS-1$
		if (bCli instanceof Boolean){
			if (bCli != null)
				return ((Boolean)bCli).booleanValue();
		}
		return false;
	}
	
	/**
	 * Falls back to the configurer's window when no window is active, for example off the UI
	 * thread.
	 */
	public IWorkbenchWindow getWorkbenchWindow(){		
		IWorkbenchWindow ret = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (ret != null)
			return ret;
		return windowConfigurer.getWindow();
	}

	/**
	 * Runs the install command in a forked, cancellable progress operation; errors inside it are
	 * only logged.
	 */
	public void runUpdate() {
		try {
			getWorkbenchWindow().run(true, true, new IRunnableWithProgress(){			
				public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
					try {						
						InstallCommand command = new InstallCommand("com.ixvefen.DebetPlus", "1.0.0","http://localhost:8090/testUpdate",null,"false");
						command.run(monitor);
						command.applyChangesNow();
					} catch (Exception e) {
						log.error(e.getMessage());
					}
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}	
	
	public void openInstaller() {
		UpdateManagerUI.openInstaller(getMainShell());		
	}
	
	private DpLocker getLocker(){
		if (mngLock == null)
			mngLock = new DpLocker(this);
		return mngLock;
	}
	
	/**
	 * Locking is routed in one place: for a document client, classes and folders registered as
	 * synchronised are handled by the remote messenger, everything else by the local locker.
	 * freeObject and lockObject use the same rule.
	 */
	public DpLockInfo getLockState(String sClassID, Integer nFolder, long nObjID) {		
		if (isDocClient() && DpSynchronizeRegistry.getRegistry().isSynchronized(sClassID, nFolder))
			return getMessager().MSG_getLockState(sClassID, nObjID);
		else return getLocker().getLockState(sClassID, nObjID);
	}

	public void freeObject(String sClassID, Integer nFolder, long nObjID){
		if (isDocClient() && DpSynchronizeRegistry.getRegistry().isSynchronized(sClassID, nFolder))
			getMessager().MSG_freeRemoteObject(sClassID, nObjID);
		else getLocker().freeObject(sClassID, nObjID);
	}

	public DpLockInfo lockObject(String sClassID, Integer nFolder, long nObjID, String sUser, String sHost){
		if (isDocClient() && DpSynchronizeRegistry.getRegistry().isSynchronized(sClassID, nFolder))
			return getMessager().MSG_lockRemoteObject(sClassID, nObjID, sUser, sHost);
		else return getLocker().lockObject(sClassID, nObjID, sUser, sHost);
	}

	/**
	 * Returns "" when the local host name cannot be resolved.
	 */
	public String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return ""; //$NON-NLS-1$
		}
	}
	
	/**
	 * Any failure, including a messenger that could not be opened, counts as no connection.
	 */
	public boolean testDocServerConnection(){
		try {
			return getMessager().MSG_testServerConnection();
		}catch (Exception e) {
			return false;
		}	
	}	

	
	public IDpBatch getBatch(){
		return getDBManager().getBatch();
	}
	
	public boolean isConnectedToDB(){
		return dbManager.isConnected();
	}
	
	public DpJRbuilder getJRBuilder(){
		DpJRbuilder bldr = new DpJRbuilder();
		return bldr;
	}
	
	/**
	 * Files ending in ".xlsx", any case, open as XSSF, everything else as HSSF; a missing file or
	 * a read error gives null.
	 */
	public Workbook openExcelWorkbook(String sFileName){
		File file = new File(sFileName);
		if (!file.exists())
			return null;
			try {
			    if (sFileName.toLowerCase().endsWith(".xlsx")){
					return new XSSFWorkbook(getFileInputStream(sFileName));						
			    } else {					
					return new HSSFWorkbook(getFileInputStream(sFileName));
			    }
			} catch (Exception e) {
				return null;
			}
	}
	public static HSSFWorkbook createExcelWorkbook(){
		try {
			return new HSSFWorkbook();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Creates the file when it does not exist before opening it; any failure gives null.
	 */
	public HWPFDocument openWordDocument(String sFileName) {
		try {
			File file = new File(sFileName);
			if (!file.exists())
				file.createNewFile();
			FileInputStream fin = new FileInputStream(file);
			return new HWPFDocument(fin);
		}
		catch (Exception e) {
			return null;
		}		
	}
	
	/**
	 * Appends the text at the end of the document and writes it back over the same file; errors
	 * are ignored.
	 */
	public void saveWordDocument(String text, String sFileName) {
		try {
			HWPFDocument doc = openWordDocument(sFileName);
			doc.getRange().insertAfter(text);
			// POI 3.14 insertAfter leaves the main text length of the FIB as it was: the text would be lost
			doc.getFileInformationBlock().setSubdocumentTextStreamLength(SubdocumentType.MAIN, doc.getFileInformationBlock().getSubdocumentTextStreamLength(SubdocumentType.MAIN) + text.length());
			FileOutputStream fout = new FileOutputStream(sFileName);
			doc.write(fout);
			fout.close();		
		}
		catch (Exception e) {
		}		
	}	
	
	/**
	 * Database paths store the encoded bytes under the normalised name; other paths are
	 * overwritten with the encoded text. Errors are ignored.
	 */
	public void writeToFile(String text, String sFileName, String encoding) {
		try {

			if (isDBPath(sFileName)) {
				byte[] bytes;

				bytes = text.getBytes(encoding);

				getDBManager().storeBinaryToDB("^orgfilesys",
						"FDATA", "FPATH", getDBFileName(sFileName),
						new ByteArrayInputStream(bytes), bytes.length);
			} else {
				File fl = new File(sFileName);
				if (!fl.exists())
					fl.createNewFile();
				FileOutputStream fout = new FileOutputStream(sFileName);
				fout.write(text.getBytes(encoding));
				fout.close();
			}
		}
		catch (Exception e) {
		}		
	}
	/**
	 * Lines are rejoined with "\n", so Windows line ends become "\n" and a final line end is
	 * dropped: "a\r\nb\r\n" gives "a\nb". Any error gives "", the same as an empty file.
	 */
	public String readFile(String sFileName, String encoding) {
		try {
			InputStream fin = getFileInputStream(sFileName);
			BufferedReader br = new BufferedReader(new InputStreamReader(fin, encoding));
			String txtstr = "";
			StringWriter sw = new StringWriter();
			boolean bFirst=true;
			while ((txtstr = br.readLine()) != null){
				if(bFirst)
					bFirst=false;
				else sw.write("\n");
				sw.write(txtstr);
			}
			fin.close();
			return sw.toString();
		}
		catch (Exception e) {
			return "";
		}		
	}

	public void saveWordDocument(HWPFDocument doc, String sFileName) {
		try {
			File fl = new File(sFileName);
			if (!fl.exists())
				fl.createNewFile();
			doc.write(new FileOutputStream(sFileName));
		}
		catch (Exception e) {
		}		
	}	
	
	public void startDerbyServer(int port) {
		dbManager.startDerbyServer(port);		
	}
	
	public DpSynchronizeRegistry getSyncronizeRegistry() {
		return DpSynchronizeRegistry.getRegistry();
	}
	
	public DpObjectSelector getObjectSelector(String sClassID) {
		return new DpObjectSelector(createObject(sClassID));
	}
	
	/**
	 * Filters local objects by each parameter, with "=" unless mapSigns names another sign, and
	 * fetches remote archive info only for synchronised classes and folders; otherwise the remote
	 * side is null when both are intersected.
	 */
	public DpObjectSynchroInfo[] getSynchroInfo(String sClassID, Integer nFolder, 
				Date bDate, Date eDate, HashMap<String, Object> mapParams, HashMap<String, String> mapSigns){
		
		DpObjectSelector selector = new DpObjectSelector(createObject(sClassID));
        for (String sPar : mapParams.keySet()) {
        	Object value = mapParams.get(sPar);
        	String sSign="=";
        	if (mapSigns.containsKey(sPar))
        		sSign = mapSigns.get(sPar);
			selector.addVariableValue(sPar, value, sSign);
		}
        DpObjectArchiveInfo[] localInfo = selector.getArchiveInfo(bDate, eDate);
        
        DpObjectArchiveInfo[] remoteInfo = null;
		if (DpSynchronizeRegistry.getRegistry().isSynchronized(sClassID, nFolder))
			remoteInfo = getMessager().MSG_getObjectArchiveInfos(sClassID, bDate, eDate, mapParams, mapSigns);
		
		return selector.intersectInfos(localInfo, remoteInfo);
	}
	
	
	/**
	 * Reuses the report designer window when one exists; a new one is given the home folder of the
	 * jasper plugin and runs embedded.
	 */
	public void runJasperEditor(String sFile){
		try {
			MainFrame mf =  MainFrame.getMainInstance();
			if (mf == null){
				HashMap<Object, Object> pars = new HashMap<Object, Object>();
				String sRepPath = getPluginPath("org.ixvefen.jasper");
				pars.put("ireport-home", sRepPath);
				mf = new MainFrame(pars);	
				mf.setEmbeddedIreport(true);
			}		
				
			mf.openFile(sFile);
			mf.setVisible(true);
		} catch (Exception e) {
			showError(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Null when the bundle is not installed or its URL cannot be converted; a path that does not
	 * exist as given is taken relative to the install location.
	 */
	public String getPluginPath(String pluginID){
        Bundle bundle = Platform.getBundle(pluginID);
        if (bundle==null)
	            return null;
		String sPath = ""; //$NON-NLS-1$
		try {
			sPath = FileLocator.toFileURL(bundle.getEntry("")).getFile(); //$NON-NLS-1$
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (!new File(sPath).exists()){
			sPath = Platform.getInstallLocation().getURL().getPath()+sPath;
		}
		return sPath;		
    }	


	@DpTaskCommand
	public void runHelpContext(){		
		getWorkbenchWindow().getWorkbench().getHelpSystem().displayHelpResource("/org.ixvefen.DebetApp.rcp/html/com/Start.htm");
	}
	
	@DpTaskCommand
	public void runHelpSearch(){		
		IWorkbenchWindow wnd = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ActionFactory.IWorkbenchAction action=null;
		action = ActionFactory.HELP_SEARCH.create(wnd);
		action.run();
	}	
	
	@DpTaskCommand
	public void openNewWindow(){		
		IWorkbenchWindow wnd = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ActionFactory.IWorkbenchAction action=null;
		action = ActionFactory.OPEN_NEW_WINDOW.create(wnd);
		action.run();
	}		

	@DpTaskCommand
	public void runPreferences(){		
		IWorkbenchWindow wnd = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ActionFactory.IWorkbenchAction action=null;
		action = ActionFactory.PREFERENCES.create(wnd);
		action.run();
	}
	
	
	public JDpOrgManager getOrgManager() {
		return orgMng;
	}	
	
	/**
	 * Returns a new DpAPI on every call.
	 */
	public DpAPI getDpAPI() throws Exception{
		return DpAPI.class.newInstance();
	}
	
	@DpTaskCommand 
	public void showToolBarEditor(){
		DpToolbarEditor ted = new DpToolbarEditor(getEclipse(), toolBarMng);
		ted.open();
	}
	
	public DpUtils getUtils() {
		return new DpUtils();
	}

	public	void editReportDescr(String sFileName) {
		try {
			UIManager.setLookAndFeel("com.jgoodies.looks.plastic.PlasticXPLookAndFeel"); //$NON-NLS-1$
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		String sTemplFile = getWrkDir() + "rpt/template.xml"; //$NON-NLS-1$
		FrmReportBuilder.setTemplateFile(sTemplFile);
		MainFrm frm = new MainFrm();
		frm.openFile(new File(sFileName));
		frm.setEmbeded(true);
		frm.setVisible(true);
	}
	
	public DpTask[] getRunTask(){
		return dpTasks.toArray(new DpTask[0]);
	}
	
	/**
	 * TOMCATPORT must be set; unboxing a missing value throws.
	 */
	public boolean startTomcat() {
		return startTomcat(((Integer)getPar("TOMCATPORT")).intValue());
	}
	
	public boolean startJetty() {
		return false;
	}
	
	/**
	 * Builds an embedded server rooted at the plugin folder with a host over the work directory's
	 * webapps. Each visible subfolder other than ROOT and each .war file becomes a context named
	 * after it: "reports.war" becomes "/reports". A null address binds every interface; a start
	 * failure returns false.
	 */
	public boolean startTomcat(int nPort) {
		try {
			String sPath = DebetApp.getAppPlugLoc();
			System.setProperty("catalina.base", sPath); //$NON-NLS-1$
			System.setProperty("catalina.home", sPath); //$NON-NLS-1$
			Embedded embeddedTomcat = new Embedded();
			MemoryRealm memRealm = new MemoryRealm();
			embeddedTomcat.setRealm(memRealm);
			Engine engine = embeddedTomcat.createEngine();
			engine.setDefaultHost("localhost"); //$NON-NLS-1$
			engine.setParentClassLoader(DebetApp.class.getClassLoader()); // the web apps see the bundle's classes
			Host host = embeddedTomcat.createHost("localhost", getWrkDir()+"webapps"); //$NON-NLS-1$ //$NON-NLS-2$
			engine.addChild(host);
			Context rootCtx = embeddedTomcat.createContext("/", getWrkDir()+"webapps/ROOT");  //$NON-NLS-1$//$NON-NLS-2$
			rootCtx.setPrivileged(true);
			host.addChild(rootCtx);
			
			File webAppsDir = new File(getWrkDir() + "webapps");
			if (webAppsDir.exists() && webAppsDir.isDirectory()) {
				File[] webApps = webAppsDir.listFiles();
				if (webApps != null)
					for (int i = 0; i < webApps.length; i++) {
						File webApp = webApps[i];
						if (webApp.isDirectory() && !webApp.isHidden()
								&& !webApp.getName().equalsIgnoreCase("ROOT")) {
							String name = webApp.getName();
							Context testCtx = embeddedTomcat.createContext("/"
									+ name, webApp.getAbsolutePath());
							testCtx.setPrivileged(true);
							host.addChild(testCtx);
						} else if (webApp.getName().endsWith(".war")) {
							String name = webApp.getName();
							name = name.substring(0, name.length() - 4);
							Context testCtx = embeddedTomcat.createContext("/"
									+ name, webApp.getAbsolutePath());
							testCtx.setReloadable(false);
							host.addChild(testCtx);
						}						
					}
			}

			embeddedTomcat.addEngine(engine);
			
			Connector httpConnector = embeddedTomcat.createConnector(
					(InetAddress) null, nPort, false);
			embeddedTomcat.addConnector(httpConnector);

			try {
				embeddedTomcat.start();
			} catch (LifecycleException ex) {
				System.out.println("Startup failed");
				System.out.println(ex.getMessage());
				return false;
			}
			return true;
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return false;
	}	
	
	public DebetServletHandler createServletHandler(){
		return new DebetServletHandler(this);
	}	
	
	DebTest debTest=null;
	
	/**
	 * Replaces any running test; isTest and the message boxes then use it until closeTest.
	 */
	public DebTest createTest(String sName, boolean bWrite, String sPath){
		DebTest debTest = new DebTest(sName, sPath, bWrite);
		this.debTest = debTest;
		return debTest;
	}
	
	/**
	 * Clears the title only when a test exists, then always tells the database manager to close
	 * its test side.
	 */
	public void closeTest(){
		if (isTest())
			debTest.clearTitle();
		debTest = null;
		getDBManager().closeTest();
	}
	
	public boolean isTest(){
		if (debTest != null)
			return true;
		return false;
	}
	
	public DebTest getTest(){
		return debTest;
	}
	
	public void runDBTest(String sQuery){
		DBTester tester = debTest.createDBTester();
		tester.run(sQuery);
	}
	
	public DpMail createMail(){
		return new DpMail();
	}
	
	public Object createAskForm(String text){
		DpAskForm askForm = new DpAskForm(getEclipse(), new DpTask(this),text);
		return askForm.getScriptAsk();
	}
	
	public Object createAskForm(String text, DpTask task){
		DpAskForm askForm = new DpAskForm(getEclipse(), task, text);
		return askForm.getScriptAsk();
	}

	public DpEval createDpEval(JSEngine eng){
		if (eng == null)
			return new DpEval();
		return new DpEval(eng);
	}

	public Interpreter createBSHInterpreter(){
		return new Interpreter();
	}
	
	/**
	 * Returns at once when the "JDebet" project is open. A closed one is opened; otherwise the
	 * project is created from the work directory's .project file, placed at the work directory,
	 * and opened. Errors inside the runnables are only logged.
	 */
	public void checkJDebetProject() throws InvocationTargetException, InterruptedException{
		
		final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();	
		IProject project = workspaceRoot.getProject("JDebet");
		if (project.exists()){
			if (project.isOpen())
				return;			
			getWorkbenchWindow().run(true, true ,new IRunnableWithProgress(){
				public void run(IProgressMonitor monitor)throws InvocationTargetException, InterruptedException {
					try{							
						project.open(monitor);						
					}catch (Exception e) {
						log.error(e.getMessage());
					}
				}
			});
		}
		getWorkbenchWindow().run(true, true, new IRunnableWithProgress(){
			public void run(IProgressMonitor monitor)throws InvocationTargetException, InterruptedException {
				try{
					String sProjFile = DebetApp.getDefault().getWrkDir()+".project";
					IWorkspace workspace = ResourcesPlugin.getWorkspace();								
					IProjectDescription pd = workspace.loadProjectDescription(new FileInputStream(sProjFile));
					pd.setLocation(new Path(DebetApp.getDefault().getWrkDir()));
					IProject project = workspaceRoot.getProject("JDebet");
					project.create(pd, monitor);
					project.open(monitor);							
				}catch (Exception e) {
					log.error(e.getMessage());
				}
			}
		});
	}
	
	/**
	 * The path is taken relative to the workspace root, so it must start with the project name.
	 */
	public void openSourse(String sJs) throws InvocationTargetException, InterruptedException {	
		final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();								
		checkJDebetProject();
		IFile file = workspaceRoot.getFile(new Path(sJs));
		try {
			IDE.openEditor(getWorkbenchPage(),file);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns each path into a workspace path: text from the last "JDEBET", any case, is kept,
	 * otherwise "JDebet/scripts/" is prepended. "C:/w/JDebet/scripts/a.js" gives
	 * "JDebet/scripts/a.js"; "sys/b.js" gives "JDebet/scripts/sys/b.js". Failures are ignored.
	 */
	public void openSourseFiles(String[] files) {
		for (String file : files) {
			int n =file.toUpperCase().lastIndexOf("JDEBET");
			if (n == -1)
				file = "JDebet/scripts/"+file;
			else file = file.substring(n);
			try{
				openSourse(file);	
			}catch (Exception e) {
			}
		}		
	}	
	
	public Object getWorspaceRoot(){
		return ResourcesPlugin.getWorkspace().getRoot();
	}
	
	public void deleteResourse(IResource res,
			boolean force, IProgressMonitor monitor) throws CoreException {
		res.delete(force, monitor);
	}
	
	
	/**
	 * Opens the organisation view first when none is known yet; errors are printed.
	 */
	@DpTaskCommand
	public void updateOrgList() {
		try{			
			if (debPart == null){
				debPart = (DebetAppView)getWorkbenchPage().showView(
						"org.ixvefen.DebetApp.DebetAppView"); //$NON-NLS-1$
			}
			debPart.updateOrgList();
		} catch (Exception e) {
			System.err.println("DebetApp.updateOrgList - "+e.getMessage());				 //$NON-NLS-1$
		}		
		
	}

	/**
	 * May return null when the view cannot be opened.
	 */
	public DebetAppView getAppView(){
		try{			
			if (debPart == null){
				debPart = (DebetAppView)getWorkbenchPage().showView(
						"org.ixvefen.DebetApp.DebetAppView"); //$NON-NLS-1$
			}
		}catch (Exception e) {
			System.err.println("DebetApp.getAppView - "+e.getMessage());				 //$NON-NLS-1$
		}
		return debPart;
	}
	
	@DpTaskCommand
	public void openCalc(){
		new DpCalc(Display.getDefault().getActiveShell());
	}

	/**
	 * Reads the Bundle-Version header of the product's defining bundle; checkBase compares it with
	 * the database version.
	 */
	public String getVersion(){
		Bundle bundle = Platform.getProduct().getDefiningBundle();		
		return bundle.getHeaders().get("Bundle-Version").toString();
	}
	
	
	@DpTaskCommand
	public DebetWebApp createWebApp(){
		return new DebetWebApp();
	}
	
	public String browseForFile(String ext, String txt, String currDir){
		return browseForFile(ext, txt, currDir, "OPEN", null);
	}
	
	/**
	 * Extensions and names are split on '|' into matching filter lists, e.g. "*.xml|*.*" with
	 * "XML|All". "SAVE" in any case gives a save dialog, anything else an open dialog; null means
	 * cancelled.
	 */
	public String browseForFile(String ext, String txt, String currDir, String type, String fileName){
		int style = SWT.OPEN;
		if (type.equalsIgnoreCase("SAVE"))  //$NON-NLS-1$
			style = SWT.SAVE;
		FileDialog fd = new FileDialog(getMainShell(), style);
		if (fileName != "undefined" && fileName != null && !fileName.equals("")) //$NON-NLS-1$
			fd.setFileName(fileName);
		fd.setFilterExtensions(ext.split("\\|")); //$NON-NLS-1$
			fd.setFilterNames(txt.split("\\|")); //$NON-NLS-1$
			if (currDir != null && !currDir.equals("")) //$NON-NLS-1$
				fd.setFilterPath(currDir);
			return fd.open();
	}
	
	public String browseForDir(String currDir,  String title, String msg){
		DirectoryDialog dd = new DirectoryDialog(getMainShell());
		if (currDir != null)
			dd.setFilterPath(currDir);
		if (title != null)
			dd.setText(title);
		if (msg != null)
			dd.setMessage(msg);
		return dd.open();
	}

	/**
	 * Only administrators can change it, and getDeveloperMode reports false for everyone else
	 * whatever it holds.
	 */
	private boolean developerMode = false;
	public void setDeveloperMode(boolean enable, boolean unused){
		if (getUserAccess().isAdministrator())
			developerMode = enable;
	}
	
	public boolean getDeveloperMode(boolean showMsg){
		if (getUserAccess().isAdministrator())
			return developerMode;
		return false;
	}
	public void editDBStruFile(String sFile) {
		DBStruEditor.editDBStru(sFile);	
	}
	
	/**
	 * Loads the base structure file, the user overrides in userData/usrSTRU and each module's
	 * dbstru folder, then reloads journals and registers user journal tables whose names do not
	 * start with '^' under "UJ". Runs at startup and after each successful connection.
	 */
	@DpTaskCommand
	public void reloadDBStru(){
		String[] modules = getModules();
		String[] struDirs = new String[modules.length];
		for (int i = 0; i < modules.length; i++) {
			struDirs[i] = getModulePath(modules[i])+"/dbstru";
		}
		
		dbManager.initSTRU(getWrkDir() + "dbstru.xml", getWrkDir() + "userData/usrSTRU/", struDirs);
		DpJournalList.getDefault().reLoadJournals();
		DpJournal[] journal = DpJournalList.getDefault().getUserJournal();		
		for (DpJournal jr : journal) {
			String tableName = jr.getTableName();
			if(!tableName.startsWith("^"))
				dbManager.getDpStru().addTable("UJ", tableName, "", "");
		}
		
	}
	
	/**
	 * Открывает siteexplorer.xml
	 */
	public void displayOwnWeb(){
		menuMng.execute("l", "siteexplorer.xml",""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	/**
	 * Отображает обучающие видеоролики.
	 * Вначале ищется файл videoroliki.htm в папке Source/demoroliki, 
	 * если его нет, открывается соответствующий сайт. 
	 */
	public void displayWebVideo(){
		String sRolikiDir = getWrkDir()+"Source/demoroliki"; //$NON-NLS-1$
		String sFile = sRolikiDir+"/videoroliki.htm"; 		 //$NON-NLS-1$
		if((new File (sFile)).isFile()){
			displayURL("file:////"+sFile);             //$NON-NLS-1$
		}else{
			displayURL("http://www.vendor.example/training-video");	 //$NON-NLS-1$
		}		
	}
	
	/**
	 * Отображает обучающие материалы.
	 * Вначале ищется файл docs.htm в папке Source/docs, 
	 * если его нет, открывается соответствующий сайт. 
	 */
	public void displayWebDocs(){
		String sDocsDir = getWrkDir()+"Source/docs"; //$NON-NLS-1$
		String sFile = sDocsDir+"/docs.htm"; 		 //$NON-NLS-1$
		if((new File (sFile)).isFile()){
			displayURL("file:////"+sFile);          //$NON-NLS-1$
		}else{
			displayURL("http://www.vendor.example/training-materials"); //$NON-NLS-1$
		}		
	}
	
	public static void displayURL(String url) {
		try {
			IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
			IWebBrowser browser = browserSupport.createBrowser(IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR, null, null, null);
			    browser.openURL(new URL(url));            
		} catch (Exception e) {
			if (!url.startsWith("http://"))
				displayURL("http://" + url);
			else if (!url.startsWith("http://www.google.com/search?q="))
				displayURL("http://www.google.com/search?q="+url.substring("http://".length()));
		}
	}
	
	public static void searchOnWeb(String search){
		displayURL("http://www.google.com/search?q="+search);
	}	
	
	/**
	 * Redirects System.out and System.err for the whole program into a new console and adds a log
	 * appender writing to it. Each call adds another console and another appender.
	 */
	@DpTaskCommand
	public MessageConsole createConsole() throws PartInitException {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		
		String id = "org.eclipse.ui.console.ConsoleView";
		IConsoleView view = (IConsoleView) getWorkbenchPage().showView(id);
		
		MessageConsole myConsole = new MessageConsole("DebetPlus", null);
		conMan.addConsoles(new IConsole[]{myConsole});
		view.display(myConsole);
		
		final IOConsoleOutputStream os = myConsole.newOutputStream();
		
		System.setOut(new PrintStream(os));
		System.setErr(new PrintStream(os));		
		
		AppenderSkeleton as = new AppenderSkeleton() {															
			public boolean requiresLayout() {
				return false;
			}	
			public void close() {
			}			
			protected void append(LoggingEvent event) {
				String msg = layout.format(event);
				try {
					os.write(msg);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};		
		as.setLayout(new PatternLayout("%r [%t] %-5p - %m%n")); //$NON-NLS-1$
		log.addAppender(as);
		return myConsole;		
		
	}	
	
	public DpConvertorManager getDpConvertorManager(String settingsFile){
		return new DpConvertorManager(settingsFile);
	}
	
	@DpTaskCommand
	public void openSearch(){	
		SearchDialog sd = new SearchDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), "aa");
		sd.open();
	}
	
	public DpOTable createObjectTable(){	
		return new DpOTable(dbManager);
	}
	
	public Object getData() {
		return data;
	}
	public void setData(Object value) {
		this.data  = value;
	}
	
	public Object getData(String key){
		return dataMap.get(key);
	}
	
	public void setData(String key, Object value){
		dataMap.put(key, value);
	}
	
	@DpTaskCommand
	public boolean startDpServer() {
		return server.run();
	}
	
	public DpServer getDpServer(){
		return server;
	}
	
	public DpClient getClient() {
		return client;
	}
	
	public String[] getTaskFunctions() {
		Class<? extends DebetApp> appClass = this.getClass();
		Method[] methods = appClass.getMethods();
		ArrayList<String> ret=new ArrayList<String>();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			try{
				if(method.getAnnotation(DpTaskCommand.class)!=null)
					ret.add(method.getName());
			}catch (Exception e) {
			}
		}
		return ret.toArray(new String[ret.size()]);
	}
	
	public String[][] csvParse(String txt){
		return csvParse(txt,',');
	}
	
	/**
	 * Returns null when parsing fails, after printing the stack trace.
	 */
	public String[][] csvParse(String txt, char del){
		String[][] ret=null;
		try{			
			ret = CSVParser.parse(txt,del);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}	
	
	
	public PdfReader openPDF(String fileName) throws Exception {
		PdfReader reader = new PdfReader(fileName);
		return reader;
	}
	
	/**
	 * Builds the office command from OOPATH and OOPORT: on Windows a set path must contain
	 * program\soffice.exe or an error box is shown, an empty one relies on soffice.exe being on
	 * the search path; Cocoa uses the application bundle path, other systems plain "soffice". It
	 * then tries to reach the process over UNO.
	 */
	public static XComponentContext startOpenOffice(){
		String sPort = String.valueOf(getDefault().getPar("OOPORT"));
		String params = " -nologo -nodefault -norestore -nocrashreport -nolockcheck " +
				" -accept=socket,host=localhost,port="+sPort+";urp;";		
		String command = ""; //$NON-NLS-1$
		String sPath = String.valueOf(getDefault().getPar("OOPATH"));
		if (Platform.getWS().equals(Platform.WS_WIN32)){
			if (!sPath.equals("")){
				boolean isValidPath=false;
				File file = new File(sPath);
				if (file.exists()){
					command = file.getAbsolutePath()+"\\program\\soffice.exe";
					if (new File(command).exists()){
						isValidPath = true; 
						command = command+params;						
					}
				}
				if (!isValidPath){
					String sMsg = UR((Messages.getString("DebetApp.OO_PATH_ERR_UA")+Messages.getString("DebetApp.OO_PATH_ERR_RU"))); 
					showError(sMsg);
				}
				
			}
			else{
				command = "soffice.exe"+params; //$NON-NLS-1$
			}
		}
		else if (Platform.getWS().equals(Platform.WS_COCOA)) { 
			command = "/Applications/OpenOffice.org.app/Contents/MacOS/soffice"+params;  //$NON-NLS-1$
		}
		else{
			command = "soffice"+params; //$NON-NLS-1$
		}
		System.out.println("START OpenOffice: "+command); //$NON-NLS-1$
		try {
			
			// Both output streams are drained on their own threads; an unread pipe can fill up and
			// block the child process.
			final Process p = Runtime.getRuntime().exec(command);   
			final InputStream in = p.getInputStream();
			new Thread("Pipe: is") { //$NON-NLS-1$
				public void run() {
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					try{
						while (true) {
							String s = r.readLine();
							if (s==null) break;
							System.out.println("OO:"+s); //$NON-NLS-1$
						}
					}catch(IOException e){
						e.printStackTrace(System.err);
					}
				}
			}.start();
			
			final InputStream er = p.getErrorStream();
			new Thread("Pipe: er") { //$NON-NLS-1$
				public void run() {
					BufferedReader r = new BufferedReader(new InputStreamReader(er));
					try{
						while (true) {
							String s = r.readLine();
							if (s==null) break;
							System.out.println("OO:"+s); //$NON-NLS-1$
						}
					}catch(IOException e){
						e.printStackTrace(System.err);
					}
				}
			}.start();
			
		}catch(IOException e) {
			// An empty OOPATH on Windows fails quietly; an error box appears only on GTK or when a
			// path was given.
			if (Platform.getWS().equals(Platform.WS_GTK) || !sPath.equals(""))
				showError(e.getLocalizedMessage());
			return null;
		}
		String unoUrl = "uno:socket,host=localhost,port="+sPort+";urp;StarOffice.ComponentContext"; //$NON-NLS-1$
		XUnoUrlResolver xUrlResolver=null;
		try{
			XComponentContext xLocalContext = Bootstrap.createInitialComponentContext(null);
			xLocalContext.getServiceManager();
			xUrlResolver = (XUnoUrlResolver)UnoUrlResolver.create(xLocalContext);
		} catch (Exception e1) {;}
		int i = 0;
		// Tries 30 times at 500 ms intervals, so the process gets about 15 seconds to accept
		// connections before null is returned.
		while (i < 30){		
			try {
				Object context = xUrlResolver.resolve(unoUrl);
				XComponentContext xRemoteContext = (XComponentContext)UnoRuntime.queryInterface(XComponentContext.class, context );
				return xRemoteContext;
			} catch (Exception e1) {
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			i++;				
		}
		return null;
	}
		
	public DpUpdateManager getUpdateManager() {
		if (updateManager == null)
			updateManager = new DpUpdateManager(this);
		return updateManager;
	}
	
	/**
	 * Set by gc() and cleared by the collector thread from the constructor after it has run.
	 */
	boolean runGC=false;
	/**
	 * Only raises the flag; the collection happens on the collector thread's next check, within 30
	 * seconds.
	 */
	public void gc() {
		runGC=true;
	}
		

	/**
	 * Needs a window configurer; without one the call fails with an exception.
	 */
	public void setStatusMassage(String sMsg){
		getWindowConfigurer().getActionBarConfigurer().getStatusLineManager().setMessage(sMsg);
	}
	
	public DpZip getDpZip(){
		return new DpZip();
	}

	public boolean writeToZip(String sZipName, String sFileName){
		return new DpZip().zipDir(sZipName, sFileName);
	}
	
	public boolean writeToZip(String sZipName, String sFileName, boolean bRewrite){
		return new DpZip().zipDir(sZipName, sFileName, bRewrite);
	}	
	
	public boolean extract(String sZipName){
		try {
			return new DpZip().extractTo(sZipName, null,null, true);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean extractTo(String sZipName, String sPath, String sFileName
			,boolean withSubDir){
		try {
			return new DpZip().extractTo(sZipName, sPath, sFileName, withSubDir);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public Object[] searchInZip(String zipName, String sName, String sExt){
		return new DpZip().searchInZip(zipName, sName,sExt);
	}

	/**
	 * Last distributor built by getTaskManager; stopTaskManager stops this one.
	 */
	DpTaskDistributor taskDestrib=null;
	public DpTaskDistributor startTaskManager(){
		String sTaskDir = getUserDirectory()+"tasks/"; //$NON-NLS-1$
		return startTaskManager(sTaskDir);
	}
	
	/**
	 * Starts a new distributor only when none is running; otherwise returns the last one built,
	 * which can be null if the running one was started elsewhere.
	 */
	public DpTaskDistributor startTaskManager(String sTaskDir){
		try {
			if(!DpTaskDistributor.isRun()){
				taskDestrib = getTaskManager(sTaskDir);
				taskDestrib.start();
			}
			return taskDestrib;
		}catch (Exception e) {
			System.err.println("startTaskManager: "+e.getLocalizedMessage());//$NON-NLS-1$
		}
		return null;
	}

	public void stopTaskManager(){
		try {
			if(DpTaskDistributor.isRun() && taskDestrib != null){
				taskDestrib.stop();
			}
		}catch (Exception e) {
			System.err.println("stopTaskManager: "+e.getLocalizedMessage());//$NON-NLS-1$
		}
	}
	public void statusTaskManager(){
		String msg = DpTaskDistributor.getStatus();
		alert(msg);
	}

	
	public DpTaskDistributor getTaskManager(){
		String sTaskDir = getUserDirectory()+"tasks/"; //$NON-NLS-1$
		return getTaskManager(sTaskDir);
	}
	/**
	 * Builds a new distributor on every call and replaces the stored one, so it must not be called
	 * just to look at the running instance.
	 */
	public DpTaskDistributor getTaskManager(String sTaskDir){
		try {
			taskDestrib = new DpTaskDistributor();
			taskDestrib.setLocalTaskManager(getLocalTaskManager(sTaskDir));
		}catch (Exception e) {
			System.err.println("getTaskManager: "+e.getLocalizedMessage());//$NON-NLS-1$
		}
		return taskDestrib;
	}
	


	public DpLocalTaskManager getLocalTaskManager(String sDir){
		return DpLocalTaskManager.getInstance(sDir);
	}
	public DpTaskScheduler getTaskScheduler(){
		return DpTaskScheduler.getDefault();
	}
	
	public Element showDebetMenu(Shell shell){
		return new DpMenuAsTree(shell).open();
	}
	
	public DpClient createNetClient(){
		return new DpClient();
	}
	
	public DpSynchronizeRegistry getSynchronizeRegistry(){
		return DpSynchronizeRegistry.getRegistry();
	}
	
	/**
	 * Built on first request and dropped by setConnect, so it is rebuilt after each reconnection.
	 */
	DpCommandSearcher commandSearcher = null;
	public DpCommandSearcher getCommandSearcher(){
		if (commandSearcher == null)
			commandSearcher = new DpCommandSearcher();
		return commandSearcher;
	}
	
	public IEditorPart getActiveEditor(){
		return getWorkbenchPage().getActiveEditor();
	}
	
	public DpTask getActiveTask(){
		IEditorPart ep = getWorkbenchPage().getActiveEditor();
		if (ep instanceof DpGridEditor)
			return ((DpGridEditor)ep).getTask();
		return null;
	}
	
    /**
     * MD5 hex digest with two lowercase digits per byte; the padding branch turns a byte of 0x0a
     * into "0a". The bytes come from the platform default charset; null or empty input gives "".
     */
    public static String crypt(String str){
    	
    	  if (str == null || str.length() == 0)
    		  return ""; //$NON-NLS-1$
    	  
          StringBuffer hexString = new StringBuffer();
          try {
              MessageDigest md = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
              md.update(str.getBytes());
              byte[] hash = md.digest();
              for (int i = 0; i < hash.length; i++) {
            	  if ((0xff & hash[i]) < 0x10)
            		  hexString.append("0"+Integer.toHexString(0xFF & hash[i])); //$NON-NLS-1$
            	  else hexString.append(Integer.toHexString(0xFF & hash[i]));
              }     
		} catch (Exception e) {
			return null;
		}       
      return hexString.toString();
    }
	
    
	public DpJRTrans getJRTrans(){
		return new DpJRTrans();
	}
	
	public DpEventsListenerManager getListenerManager(){
		return listenerMng;
	}
	
	/**
	 * Cache of loaded enums; entries are never removed.
	 */
	HashMap<String, DpEnum> mapEnum = new HashMap<String, DpEnum>();
	
	/**
	 * A "module:name" id looks in that module's scripts/enums folder, a plain name in the script
	 * folder. A copy in userData/enums overrides that file, and one in the organisation's
	 * settings/enums overrides both. Returns null when no file exists; loaded enums are cached
	 * under the name without the module prefix.
	 */
	public DpEnum getEnum(String ID){
		DpEnum dpEnum = mapEnum.get(ID);
		if (dpEnum != null)
			return dpEnum;

		String path = getScriptDir();
		int n = ID.indexOf(":");
		if (n != -1){
			String moduleID = ID.substring(0, n);  
			path = getModulePath(moduleID)+"/scripts/";
			ID = ID.substring(n+1);
		}
		String file = path+"/enums/"+ID+".xml";				
		
		String userFile = getWrkDir()+"/userData/enums/"+ID+".xml";
		if (new File(userFile).exists())
			file = userFile;
		
		String orgFile = getOrgPath()+"/settings/enums/"+ID+".xml";
		if (new File(orgFile).exists())
			file  = orgFile;
		
		if (new File(file).exists()){			
			dpEnum = new DpEnum(ID);
			dpEnum.loadFromFile(file);
			mapEnum.put(ID, dpEnum);			
		}
		else return null;
		return dpEnum;
	}
	
	public String genGUID(){
		return new RandomGUID().toString();
	}
	
	public Object checkPassword(String sTitle){
		DpInputDlg dlg = DpInputDlg.newPasswordDlg(sTitle);
		return dlg.getValue();		
	}
	
	public DpWebServiceClient getWebServiceClient(String endpoint, String qName){
		return new DpWebServiceClient(endpoint, qName);
	}
	
	public DpWebServiceClient getWebServiceClient(String endpoint){
		return new DpWebServiceClient(endpoint);
	}

	public DpBPMNDiagram createBPMNDiagram(){
		return new DpBPMNDiagram();
	}
	
	/**
	 * Shared map of open document shells by key, handed out by getShellMap for callers to fill.
	 */
	HashMap<String, Shell> openDocShell = new HashMap<String, Shell>();
	public HashMap<String, Shell> getShellMap(){
		return openDocShell;
	}
	
	public DpTask createDpTask(){
		return new DpTask(this);
	}
	
	
	public void showBProcessState(DpBPMNDiagram diagram) {
		DpBProcessEditorInput ei = new DpBProcessEditorInput(diagram);
		IWorkbenchPage wbPage = getWorkbenchPage(); 
		if (wbPage == null)
			return;
		try {
			wbPage.openEditor((IEditorInput) ei, "org.ixvefen.DebetApp.bprocessviewer");
		} catch (Exception e) {
		}	
	}
	
	/**
	 * Created and run at the end of the constructor; null before that.
	 */
	DpBProcessManager bpManager = null;
	
	/**
	 * @return the business process manager
	 */
	public DpBProcessManager getBProcessManager(){
		return bpManager;
	}
	
	/**
	 * Starts a server under the name "/debet" with the container's default host, port and
	 * keep-alive; errors are only printed.
	 */
	@DpTaskCommand
	public void startECFGenericServer(){
		String hostname = TCPServerSOContainer.DEFAULT_HOST;
		int port = TCPServerSOContainer.DEFAULT_PORT;
		String name = "/debet";
		int keepAlive = TCPServerSOContainer.DEFAULT_KEEPALIVE;
		DpECFGenericServer server = new DpECFGenericServer();
		try {
			server.start(hostname, port, name, keepAlive);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Uses ECFSERVERPORT when it is a valid Integer, otherwise the container's default port, and
	 * ECFSERVERHOST as the host.
	 */
	public boolean connectToECFGenericServer(){
		int nPort = TCPServerSOContainer.DEFAULT_PORT;
		try{
			nPort = ((Integer)getPar("ECFSERVERPORT")).intValue();
		}catch (Exception e) {
		}
		return connectToECFGenericServer(((String)getPar("ECFSERVERHOST")), nPort);
	}
	public boolean connectToECFGenericServer(String host){		
		return connectToECFGenericServer(host, TCPServerSOContainer.DEFAULT_PORT);
	}
	/**
	 * The URI ends with "/debet", the name startECFGenericServer uses, and the user name serves as
	 * nickname.
	 */
	public boolean connectToECFGenericServer(String host, int port){
		String containerType = "ecf.generic.client";
		String nickname = getUserName();
		String password = "";
		IResource resource = ResourcesPlugin.getWorkspace().getRoot();
		CollabClient client = CollabClient.getDefault();
		String uri="ecftcp://"+host+":"+port+"/debet";
		try {
			client.createAndConnectClient(containerType, uri, nickname, password, resource);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setBaseChecking(boolean bCheck) {
		this.checkConnectingBase = bCheck;		
	}
	
	/**
	 * Only on windowing systems starting with "win"; elsewhere null. When the object cannot be
	 * created the release manager is released and null returned.
	 */
	public IDispatch createCOMObject(String progID) {
		if (!Platform.getWS().startsWith("win"))
			return null;		
		ReleaseManager rm=new ReleaseManager();
		try{
			IDispatch iDisp = new IDispatch(rm, progID);
			return iDisp;
		}catch (Exception e) {
			rm.release();
		}
		return null;
	}
	
	public void compareFiles(String file1, String file2){
		FileCompare.runCompare(file1, file2);			
	}

	/**
	 * Opens the user's lists view only when SHOW_MY_LISTS is true and userlists.xml exists in the
	 * user directory; a missing or non-Boolean parameter is silently ignored.
	 */
	public void showUserLists() {
		try{
			Object par = getPar("SHOW_MY_LISTS");
			if ((Boolean)par){
				File userFile = new File(getUserDirectory()+"userlists.xml");
				if (userFile.exists()){
					showView("ownlists", "ownlists.xml", new Object());
				}
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Runs the gadget script only when SHOW_GADGETS is true; a missing parameter is silently
	 * ignored.
	 */
	public void showGadgetBox(){
		try {
			Object par = getPar("SHOW_GADGETS");
			if ((Boolean)par)
				(new DpTask(this)).runTask("r", "gadgets/showgadgets.js");
		} catch (Exception e) {
		}	
	}
	
	/**
	 * Shared image cache keyed by file name, created on first getImage call.
	 */
	static ImageRegistry imageRegistry = null;
	/**
	 * Reloads an image that was never cached or has been disposed and replaces the old entry; a
	 * file that cannot be read gives null.
	 */
	public static Image getImage(String fileName) {
		if (imageRegistry == null)
			imageRegistry = new ImageRegistry();
		Image image = imageRegistry.get(fileName);
		if (image == null || image.isDisposed())
			try {
				image = new Image(null,fileName);
				imageRegistry.remove(fileName);
				imageRegistry.put(fileName, image);
			} catch (Exception e) {
				return null;
			}
		return image;
	}
	
	/**
	 * Builds the caption from the product name plus the organisation and system names stored in
	 * the data map, each added only when present.
	 */
	public void refreshCaption(){
		try {
			Shell main = DebetApp.getDefault().getMainShell();
			if (main == null)
				return;
			String text = Messages.getString("DebetApp.PRODUCTNAME");
			if (getData("CURRENT_ORG_NAME") != null)
				text += " - "+getData("CURRENT_ORG_NAME");
			if (getData("CURRENT_SYS_NAME") != null)
				text += " - "+getData("CURRENT_SYS_NAME");			
			main.setText(text);			
		} catch (Exception e) {
		}
	}	
	
	public DpEventsReminderManager getEventsReminder(){
		return DpEventsReminderManager.getDefault();
	}
	
	/**
	 * A source count of -1 means it could not be counted; otherwise the table's row count is
	 * compared with it, e.g. 98 against 100 gives "imported 98 rows of 100". The new line is
	 * appended to the existing log in the install folder. readFile turns CRLF into "\n" first, so
	 * converting every "\n" to "\r\n" keeps line ends uniform.
	 */
	public void appendImportTableLog(String logFileName, String fullTblName, int SourceRowCount) {
		long fullRowCount = 0;
		String msg = "";

		JDpSnap snap = dbManager.getSnap("select count(*) as cnt from " + fullTblName, false);

		if (SourceRowCount == -1) {
			msg = "ERROR <<" + fullTblName + ">> could not count rows in source table ";
		} else {
			if (snap != null) {
				Object rCount = snap.item(0);
				if (rCount != null && rCount instanceof Number) {
					fullRowCount = ((Number) rCount).intValue();
				}
				if (fullRowCount == SourceRowCount) {
					msg = "OK <<" + fullTblName + ">> " + fullRowCount + " rows imported";
				} else {
					msg = "ERROR <<" + fullTblName + ">> imported " + fullRowCount + " rows of "
							+ SourceRowCount;
				}
			} else {
				msg = "ERROR <<" + fullTblName + ">> could not count rows after import table ";
			}
		}
		
		String sFileName = getInstallDirectory()+logFileName; 
		String sRead = readFile(sFileName, "utf8");
		if (sRead.length() > 0) {
			msg = sRead + "\n" + msg;
		}
		msg = msg.replaceAll("\n", "\r\n");
		writeToFile(msg, sFileName, "utf8");
		
	}
	
	/**
	 * Creates the dialog once, pre-filled with the stored user, and returns the same one
	 * afterwards.
	 */
	public DpPasswDialog getLoginDialog(){		
		if (pwdDlg == null){
			pwdDlg = new DpPasswDialog(getMainShell().getShell());
			pwdDlg.setLogin(sysProp.getUser());
		}
		return pwdDlg;		
	}
	
	/**
	 * Filled by scanModules with lowercase module names as keys and absolute folder paths as
	 * values.
	 */
	HashMap<String, String> mapModulesPath = new HashMap<String, String>();  
	/**
	 * Unlike getModulePath it does not lowercase the argument, so the name must be given in lower
	 * case.
	 */
	public boolean isModule(String sModuleName){
		return mapModulesPath.containsKey(sModuleName);
	}
	

	public boolean isHelperModule(){
		return isModule("help");
	}

	/**
	 * @return boolean DpHelper is created
	 */
	public boolean isHelper() {
		return helper.isHelper();
	}

	public DpHelper getHelper() {
		return helper;
	}
	

	public void showHelper(){
		showHelper(true);
	}
	/**
	 * Needs the help module, a connection and an open page. It works on the active grid editor's
	 * task, or on a new task when none is active; errors are printed.
	 */
	public void showHelper(boolean bActivate) {		
		try {
			if (!isHelperModule() || !isConnected || getWorkbenchPage() == null)
				return;
			DpTask task = getActiveTask();
			if (task == null)
				task = createDpTask();
			helper.show(task.getTaskType(), task, bActivate);
		}catch (Exception e) {
			System.err.println("DebetApp.showHelper: "+e);
		}
	}	
	
	public boolean showHelper(String sType, DpTask task) {
		return getHelper().show(sType, task);
	}
	
	

	/**
	 * Needs an existing helper and a connection; like showHelper it falls back to a new task, and
	 * errors are ignored.
	 */
	public void runHelper() {
		try {
			if (!isHelper() || !isConnected)
				return;
			DpTask task = getActiveTask();
			if (task == null)
				task = createDpTask();
			runHelper(task.getTaskType(),task);
		} catch (Exception e) {
		}
	}	
	
	/**
	 * Runs the helper for the given type with a fresh task.
	 */
	public boolean runHelper(String sType) {	
		return runHelper(sType, createDpTask());
	}	
	
	public boolean runHelper(String sType, DpTask task) {	
		return getHelper().run(sType,task);
	}
	
	public DpHTMLEditor getHTMLEditor(){
		return new DpHTMLEditor();
	}

	/**
	 * Reads the file with the given encoding into a new editor and returns it.
	 */
	public DpHTMLEditor openHtml(String sFile, String encoding){
		DpHTMLEditor editor = new DpHTMLEditor();
		editor.read(sFile, encoding);
		return editor;
	}	
	
	/**
	 * Opens the startup wizard through showWindow with the main shell as parent.
	 */
	public void showStartupWizard(){
		showWindow("startup_wizard.xml", "WIZARD", null, getEclipse());
	}
		
}
