/*
 * Builds the application's SWT menu bar from an XML definition file and swaps it in for the
 * workbench's own bar while a system is active. loadMenu parses the root's "menu" children into
 * drop-down cascades. Each cascade is filled either from its XML children (fillMenu, recursively)
 * or, by its "type" attribute, from database tables of classifiers, document types, journals,
 * contracts and personnel orders. Module DpMenu.xml files are then merged in, attaching to menus
 * registered by id in mainMenuMap. Every leaf item's selection goes to execute, which logs a
 * "menu" event and runs a DpTask; when a fast-call manager exists, execute also queues the command
 * to it. isShow compares "filter" attributes with sCurrSys, so loadMenu must set that code before
 * any fill method runs.
 */
package org.ixvefen.DebetApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.AlexL.dbtoolkit.DpSQLToolkit;
import org.ixvefen.DebetApp.business.DpJournal;
import org.ixvefen.DebetApp.business.DpJournalList;
import org.ixvefen.DebetApp.custom.DpEventsLogger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DpMenuManager {

	/**
	 * Bar rebuilt on every loadMenu; top-level XML menus and module menus without a parentID are
	 * appended to it.
	 */
	Menu debMenuBar;
	
	/**
	 * Path of the main menu XML; the constructor stores it unchecked, while setMenuDefFile stores
	 * it only after validating it.
	 */
	String sXMLMenuFile = "";
	
	DebetApp app;
	
	
	/**
	 * System code matched by isShow against "filter" values and by fillDocsMenu against fsys; it
	 * keeps its previous value when loadMenu gets an empty code.
	 */
	String sCurrSys = "";
	
	/**
	 * Bar the shell had when this manager was built; restoreMenu puts it back.
	 */
	Menu eclMenu;
	
	/**
	 * Root element of the last main menu file parsed successfully; it stays null until the first
	 * successful parse.
	 */
	Element elMenu;
	
	/**
	 * Created for the first visible top-level menu, or for the inserted File menu; while non-null,
	 * execute also queues each command to it. Reset to null at the start of every load.
	 */
	DpFastCallManager fastCallManager = null;
	/**
	 * Maps "command_type_par" keys to item elements; the first element registered under a key
	 * wins, and this class never clears the map, so entries from earlier loads stay.
	 */
	HashMap<String, Element> mapMenuItemElement = null;
	
	/**
	 * Menu id to drop-down menu, cleared on each load; a later menu with the same id replaces the
	 * earlier entry, and module files resolve parentID through it.
	 */
	HashMap<String, Menu> mainMenuMap = new HashMap<String, Menu>();	
	
	/**
	 * A null or zero "language" parameter selects the "ua" attribute, and any other value selects
	 * "ru"; an absent attribute yields "", which the item builders treat as a separator request.
	 */
	public String getMenuText(Element oEl){
		
		Integer lang = (Integer)app.getPar("language");
		if(lang == null || lang.intValue() == 0)
			return oEl.getAttribute("ua");
		else
			return oEl.getAttribute("ru");
	}
	
	
	
	public String getMenuDefFile(){
		
		return sXMLMenuFile;
	}
	
	/**
	 * Paths that do not exist, are not regular files, or do not end in ".xml" (case-insensitive,
	 * so "Menu.XML" passes) are ignored silently; on success the absolute path is stored and the
	 * next loadMenu reads it.
	 */
	public void setMenuDefFile(String sFile){
		
		File file = new File(sFile);
		if(!file.exists() || !file.isFile()|| !file.getAbsolutePath().toLowerCase().endsWith(".xml"))
			return;
			
		sXMLMenuFile = file.getAbsolutePath(); 
	}
	
	public DpMenuManager(DebetApp app, Shell shell, String sFile){
		
		this.app = app;
		sXMLMenuFile = sFile;
		
		// Captured before any loadMenu replaces the bar, so restoreMenu can return to the
		// workbench menu.
		eclMenu = app.getMainShell().getMenuBar();
		
		mapMenuItemElement = new HashMap<String, Element>();
	}
	
	/**
	 * Rebuilds the whole bar for system sSys. On any exception an error is shown and the new bar
	 * is not installed, so the shell keeps its previous bar.
	 */
	public void loadMenu(String sSys){
		
		boolean isAddModuleMenu = false;
		
		Shell eclipse = app.getMainShell();
		
		// Only menus created in this load can serve as parentID targets for modules.
		mainMenuMap.clear();
		
		fastCallManager = null;
		debMenuBar = new Menu(app.getMainShell(), SWT.BAR);
		 
		
		// An empty or null code installs the empty new bar and returns without parsing.
		if ("".equals(sSys) || sSys==null){
			app.getMainShell().setMenuBar(debMenuBar);
			return;
		}
		sCurrSys = sSys;
		
		File file = new File(sXMLMenuFile);
		

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try{
			// External general and parameter entities and external DTD loading are disabled before
			// the builder is created, so parsing reads only the menu file itself.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
	        org.w3c.dom.Document doc = builder.parse(file);
	        
	        Element rootEl = doc.getDocumentElement();
	        elMenu = rootEl;
	        NodeList nodes = rootEl.getChildNodes();
	        // j counts created top-level menus, including an inserted File menu; j == 0 marks the
	        // candidate for the fast-call manager.
	        int j = 0; 
	        for(int i = 0; i< nodes.getLength(); i++){
	            Node node = nodes.item(i);
	            if (!(node instanceof Element))
	                continue;
	            Element elem = (Element)node;
	            if (!elem.getNodeName().equals("menu"))
	                continue;
	            //Если первое меню не "file", при SHOW_MENUFILE добавляем меню "Файл" впереди
	            if(j==0 && !elem.getAttribute("id").equalsIgnoreCase("file")){
	        		// SHOW_MENUFILE must hold a Boolean when set; missing means false. The File
	        		// menu is created empty and given to the fast-call manager, and j advances so
	        		// no XML menu counts as first. The test runs before filter and hide checks, so
	        		// a hidden first menu can still trigger it.
	        		Object obj = app.getPar("SHOW_MENUFILE");
	        		boolean show = obj!=null?(Boolean)obj:false;
					if(show){
						MenuItem mi = new MenuItem(debMenuBar, SWT.CASCADE);
						mi.setText(Messages.getString("DpMenuManager.FILE"));//$NON-NLS-1$
						Menu mn = new Menu (app.getMainShell(), SWT.DROP_DOWN);
						mi.setMenu(mn);
						fastCallManager = new DpFastCallManager(null, this, mn);
						j++;
					}
            	}

	            String sID = elem.getAttribute("id");
	            
	            // Meeting "hlp" merges module menus first, so id-less module menus sit to the left
	            // of Help; isAddModuleMenu prevents a second merge at the end. This runs before
	            // the filter check, so a filtered-out hlp entry still triggers the merge.
	            if("hlp".equals(sID)){
	            	
	            	loadMenuFromModules();
	            	isAddModuleMenu = true;
	            }
	            
	            String sFilter = elem.getAttribute("filter");
	            if (!isShow(sFilter))
	                continue;
	            
	            if (elem.getAttribute("hide").equalsIgnoreCase("true"))
	                continue;
	            
	            String sText = getMenuText(elem);
	            
	            MenuItem mi = new MenuItem(debMenuBar, SWT.CASCADE);
	            mi.setText(sText);
	            
	            Menu mn = new Menu (eclipse, SWT.DROP_DOWN);
	            mi.setMenu(mn);

	            // Registering the id lets module files place menus and items under this cascade.
	            if(sID!=null && !sID.equals("")){
	            	mainMenuMap.put(sID, mn);
	            }

	            // Types "cl", "docs", "jrnl", "contract" and "cdrprik" fill from the database; any
	            // other value, including empty, fills from the element's children.
	            String sType = elem.getAttribute("type");
	            if ("cl".equalsIgnoreCase(sType))
	                fillClMenu(mn);
	            else
	            	if ("docs".equalsIgnoreCase(sType))
	                    fillDocsMenu(mn);
	            else
	            	if ("jrnl".equalsIgnoreCase(sType))
	                    fillJrnlMenu(mn);
	            else
	            	if ("contract".equalsIgnoreCase(sType))
	                    fillContractMenu(mn);
	            else
	            	if ("cdrprik".equalsIgnoreCase(sType))
	                    fillCdrPrikMenu(mn);
	            else
	                fillMenu(mn, elem);
	            //Help
	            
	            if("hlp".equals(sID)){
	            	
	            	// The help module's DpMenu.xml loads after Help is filled, and because "hlp"
	            	// is already registered, items with parentID "hlp" land inside it.
	            	loadMenuFromModule("help");
	            }
	            
	            // fillMenu may already have disposed the item when it produced nothing, hence the
	            // isDisposed check. Empty top-level menus are removed, and only a non-empty menu
	            // at j == 0 gets the fast-call manager.
	            if (mi!=null && !mi.isDisposed() && mi.getMenu()!=null && mi.getMenu().getItemCount()<=0)
	                mi.dispose();
	            else
	               if(j == 0)
	            		fastCallManager = new DpFastCallManager(null, this, mn);
	            	
	           // j advances even for a menu just disposed, so only the first created menu is ever
	           // a candidate.
	           j++;
	        }
	        
	        // Without a "hlp" menu, module menus are appended after all XML menus.
	        if(!isAddModuleMenu){
            	
            	loadMenuFromModules();
            }
	        
	        if(fastCallManager != null)	       
	        	fastCallManager.buildMenu();
	        
	        eclipse.setMenuBar(debMenuBar);
		}catch(Exception ex){
			DebetApp.showError("MenuManager: "+ex.getLocalizedMessage());
	    }
	}
	
	/**
	 * Merges each module's DpMenu.xml in the order app.getModules returns them.
	 */
	protected void loadMenuFromModules(){
		
		String[] modules = app.getModules();
		
		for(int i= 0; i<modules.length; i++){
			
			loadMenuFromModule(modules[i]);
		}
	}
	
	protected void loadMenuFromModule(String module){
		
		try{
				
				// A missing file is skipped; exceptions are printed per module so one module
				// cannot stop the loop in loadMenuFromModules.
				String fileMenuName = app.getModulePath(module)+"/DpMenu.xml"; //$NON-NLS-1$
				
				File fileMenu = new File(fileMenuName);
				if(fileMenu.exists())
					loadMenuFromFile(fileMenu);					
			
		}catch(Exception e){
			
			System.err.println("MenuManager.loadMenuFromModule: "+module+" - "+e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Two top-level kinds are handled: "menu" elements become cascades, under parentID's menu or
	 * on the bar, and "item" elements become single commands in an already registered menu. Module
	 * menus are not added to mainMenuMap, and type "docs" is not recognised here, so such a menu
	 * is filled from its children.
	 */
	protected void loadMenuFromFile(File file){
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		Shell eclipse = app.getMainShell();

		try{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
	        org.w3c.dom.Document doc = builder.parse(file);
	        
	        Element rootEl = doc.getDocumentElement();
	        NodeList nodes = rootEl.getChildNodes();
	        for(int i = 0; i< nodes.getLength(); i++){
	            Node node = nodes.item(i);
	            if (!(node instanceof Element))
	                continue;
	            Element elem = (Element)node;
	            if (elem.getNodeName().equals("menu")){ //$NON-NLS-1$
	            	
	            	String sFilter = elem.getAttribute("filter");
	            	
	            	if (!isShow(sFilter))
		                continue;
		            
		            if (elem.getAttribute("hide").equalsIgnoreCase("true"))
		                continue;
		            
		            String sText = getMenuText(elem);
		            
		            //Меню модуля вставляется в меню с идентификатором parentID, иначе в строку меню
		            String parentID = elem.getAttribute("parentID");
		            MenuItem mi = null;
		            if(parentID != null && !parentID.equals("")){ //$NON-NLS-1$
		            	// An unknown parentID skips the whole menu instead of falling back to the
		            	// bar.
		            	Menu parentMenu = mainMenuMap.get(parentID);
		            	if(parentMenu == null)
		            		continue;
		            	mi = new MenuItem(parentMenu, SWT.CASCADE);
		            }else
		            	mi = new MenuItem(debMenuBar, SWT.CASCADE);
		            
		            mi.setText(sText);
		            
		            Menu mn = new Menu (eclipse, SWT.DROP_DOWN);
		            mi.setMenu(mn);
		            
		            String sType = elem.getAttribute("type");
		            if ("cl".equalsIgnoreCase(sType))
		                fillClMenu(mn);
		            else
		            	if ("jrnl".equalsIgnoreCase(sType))
		                    fillJrnlMenu(mn);
		            else
		            	if ("contract".equalsIgnoreCase(sType))
		                    fillContractMenu(mn);
		            else
		            	if ("cdrprik".equalsIgnoreCase(sType))
		                    fillCdrPrikMenu(mn);
		            else
		                fillMenu(mn, elem);
		            
		            // Cascades left empty are removed.
		            if (mi!=null && !mi.isDisposed() && mi.getMenu()!=null && mi.getMenu().getItemCount()<=0)
		                mi.dispose();
		            
		            continue;
	            }
	            	
            	if(!elem.getNodeName().equals("item")) //$NON-NLS-1$
            		continue;
            	
            	//Пункт модуля добавляется в меню с идентификатором parentID
            	String parentID = elem.getAttribute("parentID");
	            
            	// Top-level module items need a parentID; without one, or with an unregistered
            	// one, they are dropped.
            	if(parentID == null || parentID.equals("")) //$NON-NLS-1$
	            	continue;	            	
            	
            	Menu parMenu = mainMenuMap.get(parentID);
            	
            	if(parMenu == null)
            		continue;
            	
            	String sFilter = elem.getAttribute("filter");
            	String sImage = elem.getAttribute("image");    
            	
            	// Registered before the filter and hide checks, so filtered or hidden items can
            	// still be found through getItemElement.
            	addToMapMenuItem(elem);
            	
	            if (!isShow(sFilter))
	                continue;
	            
	            if (elem.getAttribute("hide").equalsIgnoreCase("true"))
	                continue;
	            
	            String sText = getMenuText(elem);
	            String sCmd = elem.getAttribute("command");
	            String sType = elem.getAttribute("type");
	            String sParam = elem.getAttribute("par");
	            
	            // An empty label requests a separator, added only when the menu already has items
	            // and its last item is not a separator, so separators never lead or repeat.
	            if (sText.equals("")){
	                int nMi = parMenu.getItemCount();
	                if (nMi != 0){
	                    MenuItem mi = parMenu.getItem(nMi - 1);
	                    if (mi.getStyle() != SWT.SEPARATOR)
	                        new MenuItem(parMenu, SWT.SEPARATOR);
	                }
	                    
	                continue;
	            }
	            
	            // Final copies let the anonymous listener capture the attribute values.
	            final String sType1 = sType;
	            final String sCmd1 = sCmd;
	            final String sText1 = sText;
	            final String sParam1 = sParam;
	            
	            final MenuItem mi = new MenuItem(parMenu, SWT.CASCADE);
	            
	            setImage(mi, sImage);
            
	            mi.setText(sText);
	        
	            mi.addSelectionListener(new SelectionAdapter() {
	                public void widgetSelected(SelectionEvent e) {
	                    execute(sType1, sCmd1, sParam1, sText1);
	                }
	            });

	             
	        }
		}catch(Exception ex){
			System.err.println("MenuManager.loadMenuFromFile: "+file.getPath()+" - "+ex.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
	    }
		
	}
	
	/**
	 * Recursively turns a menu element's children into items and submenus. At the end it drops a
	 * trailing separator and disposes the parent cascade item when nothing was added, so callers
	 * must check isDisposed afterwards.
	 */
	public void fillMenu(Menu parMenu, Element elemMenu){
	    Shell eclipse = app.getMainShell();
	    
	    
	    
	    NodeList nodes = elemMenu.getChildNodes();
	    for(int i = 0; i< nodes.getLength(); i++){
	        Node node = nodes.item(i);
	        if (!(node instanceof Element))
	            continue;
	        Element elem = (Element)node;
	        String sFilter = elem.getAttribute("filter");
	        String sImage = elem.getAttribute("image");
	        
        	// Items enter the command map before filtering, as in loadMenuFromFile.
        	if(elem.getNodeName().equals("item")){ //$NON-NLS-1$
        		
        		addToMapMenuItem(elem);
        	}
	        
	        if (!isShow(sFilter))
	            continue;
	        
	        // A hidden element with a non-empty "hotkey" is not skipped here, so a hidden item can
	        // still register its key combination below.
	        if (elem.getAttribute("hide").equalsIgnoreCase("true") && (elem.getAttribute("hotkey") == null || elem.getAttribute("hotkey").isEmpty()))
	            continue;

	        if (elem.getNodeName().equals("menu")){
	            // Create a new menu item for the sub menu
	     
		        String sText = getMenuText(elem);
		        MenuItem mi = new MenuItem(parMenu, SWT.CASCADE);
		        mi.setText(sText);
	        
		        Menu mn = new Menu (eclipse, SWT.DROP_DOWN);
		        mi.setMenu(mn);
	        
	            String sType = elem.getAttribute("type");
	            
	            // Same dispatch as loadMenu except that "docs" is not handled here; the "JRNL"
	            // check is case-insensitive.
	            if (sType != null && sType.equalsIgnoreCase("cl"))
	            	fillClMenu(mn);
	            else
		              if (sType != null && sType.equalsIgnoreCase("JRNL"))
		            	  fillJrnlMenu(mn);
		                  else
		                	  if ("contract".equalsIgnoreCase(sType))
		                		  fillContractMenu(mn);  
		                      else
			                	  if ("cdrprik".equalsIgnoreCase(sType))
			                		  fillCdrPrikMenu(mn);  
	            else
	                fillMenu(mn, elem);
	            
	            //set Image to menu
	            setImage(mi, sImage);
	        
	            String sID = elem.getAttribute("id");
	            if(sID!=null && !sID.equals("")){
	            	
	            	// For id "uprotp" the SAVEOTPINZRP parameter is stringified and lowercased;
	            	// "save" or "menu" adds the CDR_OTP entry, while a missing parameter becomes
	            	// "null" and adds nothing.
	            	if(sID.equals("uprotp")){
	            		
	            		String sPar = String.valueOf(app.getPar("SAVEOTPINZRP")).toLowerCase(); //$NON-NLS-1$
	            		if(sPar.equals("save")||sPar.equals("menu"))	//$NON-NLS-1$ //$NON-NLS-2$
	            				fillZrpOtpMenu(mn);
	            	}
	            	
	            	mainMenuMap.put(sID, mn);
	            }
	        }
	        
	        if (elem.getNodeName().equals("item")){	        			

	            String sText = getMenuText(elem);
	            
	            String sCmd = elem.getAttribute("command");
	            final String sType = elem.getAttribute("type");
	            final String sParam = elem.getAttribute("par");
	            final String helpID = elem.getAttribute("helpID");
	            
	            // Hidden items create no menu entry but still reach the hotkey registration below.
	            if (!elem.getAttribute("hide").equalsIgnoreCase("true")){
     
		            if (sText.equals("")){
		                int nMi = parMenu.getItemCount();
		                
		                if (nMi != 0){
		                    MenuItem mi = parMenu.getItem(nMi - 1);
		                    if (mi.getStyle() != SWT.SEPARATOR)
		                        new MenuItem(parMenu, SWT.SEPARATOR);
		                }
		                    
		                continue;
		            }
		            
		            final String sText1 = sText;
		            final String sCmd1 = sCmd;
		            final String sType1 = sType;
		            final String sParam1 = sParam;
		            
		            final MenuItem mi = new MenuItem(parMenu, SWT.CASCADE);
		            
		            //set Image to item
		            setImage(mi, sImage);
	            
		            mi.setText(sText);
		        
		            mi.addSelectionListener(new SelectionAdapter() {
		                public void widgetSelected(SelectionEvent e) {
		                    execute(sType1, sCmd1, sParam1, sText1);
		                }
		            });
		            // A non-empty helpID attaches a help context to the item through setHelp.
		            if(helpID != null && !helpID.isEmpty())
		            	setHelp(mi,helpID);
	            }
	            // The hotkey must be a decimal integer; a value that fails to parse, or a failure
	            // in addHotKey, is ignored silently. Items rejected by isShow never get here, so
	            // their hotkeys are not registered.
	            String hotkey = elem.getAttribute("hotkey");
	            //если атрибут hotkey не пуст, преобразовываем его в число
	            if(hotkey != null && !hotkey.isEmpty())
	            	try{
	            		//добавляем комнбинацию клавиш для элемента меню
	            		app.getHotKeyManager().addHotKey(Integer.parseInt(hotkey), sType, sCmd, sParam);
	            	}catch(Exception e){}
	         
	        }
	    }
	        //Уберем сепаратор, если он последний; пустое меню удаляем
            int nMi = parMenu.getItemCount();
            // Removes at most one trailing separator, which is enough because separators are never
            // added twice in a row.
            if(nMi != 0){
            	MenuItem mi = parMenu.getItem(nMi - 1);
            	if(mi.getStyle() == SWT.SEPARATOR)
            		mi.dispose();
            }else
            	parMenu.getParentItem().dispose();
	    
	}
	
	/**
	 * The icon path is the working directory plus "icons/" plus the name and ".gif", for example
	 * "contract" gives "<wrkDir>icons/contract.gif", so the working directory must end with a
	 * separator. An empty name sets no image, and any failure is swallowed so a missing icon never
	 * stops menu building.
	 */
	private void setImage(MenuItem mi, String sImage){
		
		try{
			
			if(!sImage.equals("")){ //$NON-NLS-1$
				String str = app.getWrkDir()+"icons/"+sImage+".gif"; //$NON-NLS-1$ //$NON-NLS-2$
	            mi.setImage(DebetApp.getImage(str));
			}
			
		}catch(Exception e){}
	}
	
	/**
	 * Returns quietly when disconnected or when the probe query fails. The probe uses "1<>1" to
	 * check that the table and columns exist without fetching rows.
	 */
	public void fillClMenu(Menu parMenu){
		
	    if (!app.isConnected())
	        return;
	    
	    String nazvCl = null;
	    
	    String query = "SELECT fcod, ftxt, fsystems, frel FROM ^clcl  WHERE 1<>1"; //$NON-NLS-1$
	    if (!app.getDBManager().testSQL(query))
	        return;
	    
	    // Only top-level classifiers (frel 0, positive fcod) ordered by code; fsystems, null
	    // treated as "", is filtered through isShow.
	    final DpXTable tbl = app.OpenTable("s", "SELECT fcod, ftxt, fsystems FROM ^clcl  WHERE frel = 0 and FCOD>0 order by fcod"); //$NON-NLS-1$ //$NON-NLS-2$
	    while (!tbl.isEOF()){
	        nazvCl = (String)tbl.getValue("ftxt");
	        
	        String sSys = (String)tbl.getValue("fsystems");
	        if (sSys == null)
	            sSys = "";
	        if (nazvCl != null && !nazvCl.equals("") && isShow(sSys.trim())){
	            
	            nazvCl = DebetApp.UR(nazvCl);
	           
	            final Object nCod = tbl.getValue("fcod");
	            
	            // Needs read access to "L_CL" for this code. For fcod 12 named "Banks" the label
	            // is "12. Banks", and selection runs l_cl.xml with parameter "cl12".
	            if (app.getUserAccess().getAccessOnAction("L_CL", nCod, "R")){
	                final MenuItem mi = new MenuItem(parMenu, SWT.CASCADE);
	                final String sNazv = nazvCl;
	                mi.setText(nCod.toString()+". "+nazvCl);
	            
	                mi.addSelectionListener(new SelectionAdapter() {
	                    public void widgetSelected(SelectionEvent e) {
	                        execute("l", "l_cl.xml", "cl"+nCod.toString(), sNazv);//$NON-NLS-1$ //$NON-NLS-2$
	                    }
	                });
	            }
	        }
	        tbl.moveNext();
	    }
	    
	    tbl.close();
	}
	
	/**
	 * Each system journal gets a cascade with a document-register entry and a book submenu holding
	 * calculate and view entries. Journal type "M" picks the RNALV label and r_rnalv.js; any other
	 * type picks RNALP and r_rnalp.js.
	 */
	public void fillSysJrnlMenu(Menu parMenu){
		
	    DpJournal[] journals = DpJournalList.getDefault().getSysJournal();
	    
	    for(DpJournal jr : journals){
	        
	        
	        final String jNum = jr.getID();
	        String jName = "";
	        String jType = "M";
	        
	          jName = DebetApp.UR(jr.getName());
	          jType = jr.getAttr("type");

	        
	        final String journalType = jType;
	        
	        String bookMenuText = "M".equalsIgnoreCase(jType) ? DebetApp.UR(Messages.getString("DpMenuManager.RNALV")) //$NON-NLS-1$ //$NON-NLS-2$
	        		: DebetApp.UR(Messages.getString("DpMenuManager.RNALP")); //$NON-NLS-1$
	        
	        MenuItem mi = new MenuItem(parMenu, SWT.CASCADE);
	        
	        // An empty name shows the id alone; otherwise the label is "name (id)".
	        final String jrnlText = "".equals(jName) ? jNum : jName+" ("+jNum+")";
	        mi.setText(jrnlText);
	        Menu jSubMenu = new Menu(mi);
	        mi.setMenu(jSubMenu);
	        
	        MenuItem miDocs = new MenuItem(jSubMenu, SWT.CASCADE);
	        miDocs.setText(DebetApp.UR(Messages.getString("DpMenuManager.REGDOC"))); //$NON-NLS-1$
	        
	        MenuItem miBook = new MenuItem(jSubMenu, SWT.CASCADE);
	        miBook.setText(DebetApp.UR(bookMenuText));  
	        
	        Menu jSubBookMenu = new Menu(miBook);
	        miBook.setMenu(jSubBookMenu);
	        
	        MenuItem bookCalc = new MenuItem(jSubBookMenu, SWT.CASCADE);
	        bookCalc.setText(DebetApp.UR(Messages.getString("DpMenuManager.CALC"))); //$NON-NLS-1$
	        
	        MenuItem bookView = new MenuItem(jSubBookMenu, SWT.CASCADE);
	        bookView.setText(DebetApp.UR(Messages.getString("DpMenuManager.VIEW"))); //$NON-NLS-1$
	        
	        miDocs.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                execute("l", "l_regekz.js", jNum, journalType);               //$NON-NLS-1$ //$NON-NLS-2$
	            }
	        });
	        
	        bookCalc.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	            	// The parameter is "CALC" or "VIEW" plus the id, for example "CALC7" for id
	            	// "7"; the three-argument execute skips the test-mode hook.
	            	if(journalType.equalsIgnoreCase("M")) //$NON-NLS-1$
	            		execute("l", "r_rnalv.js", "CALC"+jNum);               //$NON-NLS-1$ //$NON-NLS-2$
	            	else
	            		execute("l", "r_rnalp.js", "CALC"+jNum);               //$NON-NLS-1$ //$NON-NLS-2$
	            }
	        });
	        
	        bookView.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	            	if(journalType.equalsIgnoreCase("M")) //$NON-NLS-1$
	            		execute("l", "r_rnalv.js", "VIEW"+jNum);               //$NON-NLS-1$ //$NON-NLS-2$
	            	else
	            		execute("l", "r_rnalp.js", "VIEW"+jNum);               //$NON-NLS-1$ //$NON-NLS-2$
	            }
	        });
	        
	        

	    }
	}
	
	/**
	 * User journals come first, then a separator only when any were added, then system journals.
	 */
	public void fillJrnlMenu(Menu parMenu){
	    fillUsrJrnlMenu(parMenu);
	    
	    if (parMenu.getItemCount() > 0)
	        new MenuItem(parMenu, SWT.SEPARATOR);
	    fillSysJrnlMenu(parMenu);
	}
	
	public void fillUsrJrnlMenu(Menu parMenu){
	    
	    DpJournal[] journals = DpJournalList.getDefault().getUserJournal();
	    
	    for(DpJournal jr : journals){
	        
	        String jName = DebetApp.UR(jr.getName());
	        
	        final String jNum = jr.getID();
	        
	        MenuItem mi = new MenuItem(parMenu, SWT.CASCADE);
	        
	        final String jrnlText = "".equals(jName) ? jNum : jName+" ("+jNum+")";
	        mi.setText(jrnlText);
	        
	        mi.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                // Opens l_journal.xml with the journal id and passes the visible label as the
	                // item text.
	                execute("l", "l_journal.xml", jNum, jrnlText);               //$NON-NLS-1$ //$NON-NLS-2$
	            }
	        });
	    }
	}
	
	/**
	 * Row holder so document types can be sorted by display name before their items are built.
	 */
	class DocInfo{
	    String docLbl;
	    String nazvDoc;
	}
	
	/**
	 * Lists non-contract (fis_dog 0) header rows (fnop 0) for common types and for this system's
	 * types, sorted by name.
	 */
	public void fillDocsMenu(Menu parMenu){
	    if (!app.isConnected())
	        return;
	    
	    String nazvDoc = null;
	    
	    String query = "SELECT fdoc, ftxt, fis_dog FROM ^cl_lnk  WHERE 1<>1"; //$NON-NLS-1$
	    if (!app.getDBManager().testSQL(query))
	        return;
	    
	    String sqlStr = "SELECT fdoc, ftxt FROM ^cl_lnk  WHERE fis_dog = 0 and fnop = 0"; //$NON-NLS-1$
	    // fsys must be "COM" or contain the uppercased system code; for sCurrSys "zrp" the pattern
	    // passed to sqlTo is "%ZRP%".
	    sqlStr += " AND ( UPPER(fsys) = 'COM'  OR UPPER(fsys) like " + app.getDBManager().sqlTo("%"+sCurrSys.toUpperCase()+"%") + " )";   //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$
	    DpXTable tbl = app.OpenTable("s", sqlStr);   //$NON-NLS-1$
	        
	    ArrayList<DocInfo> docList = new ArrayList<DocInfo>();
	    
	    while (!tbl.isEOF()){
	       
	        DocInfo di = new DocInfo();
	        di.docLbl = (String)tbl.getValue("fdoc");        //$NON-NLS-1$
	        di.nazvDoc = (String)tbl.getValue("ftxt");        //$NON-NLS-1$
	        
	        di.nazvDoc = DebetApp.UR(di.nazvDoc);
	        
	        docList.add(di);
	        
	        tbl.moveNext();
	    }
	    tbl.close();
	    
	    DocInfo[] docArr = docList.toArray(new DocInfo[docList.size()]);
	    Arrays.sort(docArr, new Comparator<DocInfo>() {
            @Override
            public int compare(DocInfo o1, DocInfo o2) {
                // Null names sort before all others.
                if (o1.nazvDoc == null)
                    return -1;
                if (o2.nazvDoc == null)
                    return 1;
                return o1.nazvDoc.compareTo(o2.nazvDoc);
            }
        });

	    for (int i = 0; i < docArr.length; i++) {
	        final DocInfo di = docArr[i];
	        final String sTypeDog = di.docLbl; 
	            
	        // Types without a name or without read access are skipped before their operations are
	        // queried.
	        if (di.nazvDoc != null && !di.nazvDoc.equals("")&&app.getUserAccess().getAccessOnAction(sTypeDog, "R") ){      //$NON-NLS-1$
	            
	            String sqlTrue = app.getDBManager().getSqlToolkit().sqlTrue();
	            // Operations are rows of the same fdoc with a non-zero fnop and fused null or
	            // true, ordered by fnop.
	            DpXTable tblOp = app.OpenTable("s", "SELECT fdoc, fnop, ftxt FROM ^cl_lnk  WHERE fdoc = " + app.getDBManager().sqlTo(sTypeDog) + 
	                " and fnop <> 0 and fnop is not null " + " and (fused is null or fused = "+sqlTrue+") order by fnop");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	            
	            // A type gets a cascade only when it has such operations.
	            if (!tblOp.isEmpty()){
	                
	                MenuItem mi = new MenuItem(parMenu, SWT.CASCADE);
	                mi.setText(di.nazvDoc);
	                
	                Menu menu = new Menu(mi);
	                mi.setMenu(menu);
	                
                           
	                while(!tblOp.isEOF()){
                       nazvDoc = (String)tblOp.getValue("ftxt");   //$NON-NLS-1$

                       nazvDoc = DebetApp.UR(nazvDoc);
                               
			           final String sTypeDogOP = (String)tblOp.getValue("fdoc"); //$NON-NLS-1$
			           final Integer nOP = ((Number)tblOp.getValue("fnop")).intValue(); //$NON-NLS-1$
			           final String sNazvOP = nazvDoc;
			           
			           
			           // Each readable operation runs l_docekz.xml with "type/operation", for
			           // example fdoc "X" and fnop 3 give "X/3".
			           if (nazvDoc!=null && !nazvDoc.equals("") && app.getUserAccess().getAccessOnAction(sTypeDog, nOP, "R")){  //$NON-NLS-1$
			           
			        	   MenuItem miOP = new MenuItem(menu, SWT.CASCADE);
			               miOP.setText(nazvDoc);
			            
			               miOP.addSelectionListener(new SelectionAdapter() {
			                   public void widgetSelected(SelectionEvent e) {
			                       execute("l", "l_docekz.xml", sTypeDogOP+"/"+nOP, sNazvOP);                    //$NON-NLS-1$ //$NON-NLS-2$
			                   }
			               });
			           }
			           
			           tblOp.moveNext();
			           
			        }
			          
	            }
	            
	            // Closed whether or not rows were found.
	            tblOp.close();
	        }
	    }
	    
	    
	}
	
	
	
	public void fillContractMenu(Menu parMenu){
		
	    // The icon is set first, so it appears even when the database is unavailable.
	    setImage(parMenu.getParentItem(), "contract"); //$NON-NLS-1$
		
	    if (!app.isConnected())
	        return;
	    
	    String nazvDog = null;
	    
	    String query = "SELECT fdoc, ftxt, fis_dog FROM ^cl_lnk  WHERE 1<>1"; //$NON-NLS-1$
	    if (!app.getDBManager().testSQL(query))
	        return;
	    
	    // Contract types are fis_dog non-zero header rows (fnop 0).
	    DpXTable tbl = app.OpenTable("s", "SELECT fdoc, ftxt FROM ^cl_lnk  WHERE fis_dog <> 0 and fnop = 0");   //$NON-NLS-1$
	        
	    while (!tbl.isEOF()){
	       
	        nazvDog = (String)tbl.getValue("ftxt");        //$NON-NLS-1$
	        
	        nazvDog = DebetApp.UR(nazvDog);
	        
	        final String sTypeDog = (String)tbl.getValue("fdoc");        //$NON-NLS-1$
	        final String sNazv = nazvDog;
	        
	        if (nazvDog!=null && !nazvDog.equals("") && app.getUserAccess().getAccessOnAction(sTypeDog, "R")){  //$NON-NLS-1$
	            
	            String sqlTrue = app.getDBManager().getSqlToolkit().sqlTrue();
	            final DpXTable tblOp = app.OpenTable("s", "SELECT fdoc, fnop, ftxt FROM ^cl_lnk  WHERE fdoc = " + app.getDBManager().sqlTo(sTypeDog) + 
	                " and fnop <> 0 and fnop is not null " + " and (fused is null or fused = "+sqlTrue+")");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	            
	            // Every readable contract gets an item; with operations it becomes a cascade
	            // (operations not ordered here), and without them the item itself opens
	            // l_docekz.xml with the contract type alone.
	            MenuItem mi = new MenuItem(parMenu, SWT.CASCADE);
	            mi.setText(nazvDog);
	            
	            if (!tblOp.isEmpty()){
	                
	                Menu menu = new Menu(mi);
	                mi.setMenu(menu);
	                
                           
	                while(!tblOp.isEOF()){
                       nazvDog = (String)tblOp.getValue("ftxt");        //$NON-NLS-1$

                       nazvDog = DebetApp.UR(nazvDog);
                               
			           final String sTypeDogOP = (String)tblOp.getValue("fdoc");        //$NON-NLS-1$
			           final Integer nOP = ((Number)tblOp.getValue("fnop")).intValue(); //$NON-NLS-1$
			           final String sNazvOP = nazvDog;
			           
			           
			           if (nazvDog!=null && !nazvDog.equals("") && app.getUserAccess().getAccessOnAction(sTypeDog, nOP, "R")){  //$NON-NLS-1$
			           
			        	   MenuItem miOP = new MenuItem(menu, SWT.CASCADE);
			               miOP.setText(nazvDog);
			            
			               miOP.addSelectionListener(new SelectionAdapter() {
			                   public void widgetSelected(SelectionEvent e) {
			                       execute("l", "l_docekz.xml", sTypeDogOP+"/"+nOP, sNazvOP);                    //$NON-NLS-1$ //$NON-NLS-2$
			                   }
			               });
			           }
			           
			           tblOp.moveNext();
			           
			        }
			          
	            }
	            else{
	                mi.addSelectionListener(new SelectionAdapter() {
	                    public void widgetSelected(SelectionEvent e) {
	                        execute("l", "l_docekz.xml", sTypeDog, sNazv);                    //$NON-NLS-1$ //$NON-NLS-2$
	                    }
	                });
	            }
	            
	            tblOp.close();
	        }
	            
	        tbl.moveNext();
	    }
	    tbl.close();
	    
	}
	
	/**
	 * Adds readable personnel document types, then, when the SQL toolkit is available, a cascade
	 * of payroll orders.
	 */
	public void fillCdrPrikMenu(Menu parMenu){
	   
	   if (!app.isConnected())
	       return;
	   
	   String nazvPrk = null;
	   
	   String query = "SELECT fdoc, ftxt FROM ^cl_lnk WHERE 1<>1"; //$NON-NLS-1$
	   if (!app.getDBManager().testSQL(query))
	       return;
	   
	   // In LIKE, "_" matches any single character, so this selects fdoc values of "CDR" followed
	   // by at least one more character, not only "CDR_" prefixes.
	   DpXTable tbl = app.OpenTable("s", "SELECT fdoc, ftxt FROM ^cl_lnk WHERE UPPER(fdoc) LIKE 'CDR_%'");   //$NON-NLS-1$ //$NON-NLS-2$
	       
	   while (!tbl.isEOF()){
	      
	       nazvPrk = (String)tbl.getValue("ftxt");        //$NON-NLS-1$
	       
	       nazvPrk = DebetApp.UR(nazvPrk);
	       
	       final String sTypePrk = (String)tbl.getValue("fdoc"); 	   //$NON-NLS-1$
	       
	       final String sNazv = nazvPrk;
	       
	       if (nazvPrk!=null && !nazvPrk.equals("") && app.getUserAccess().getAccessOnAction(sTypePrk, "R")){  //$NON-NLS-1$
	       
			   MenuItem mi = new MenuItem(parMenu, SWT.CASCADE);
			   mi.setText(nazvPrk);
		      
			   mi.addSelectionListener(new SelectionAdapter() {
			       public void widgetSelected(SelectionEvent e) {
			           // These open l_docekz.js, not the XML form used by the other document
			           // menus.
			           execute("l", "l_docekz.js", sTypePrk, sNazv);                   //$NON-NLS-1$ //$NON-NLS-2$
			       }
			   });
	       }
	       tbl.moveNext();
	       
	   }
	   
	   
	   DpSQLToolkit sqlToolkit = app.getDBManager().getSqlToolkit();
	   // Without a toolkit there is no sqlTrue literal, so the order list is skipped.
	   if (sqlToolkit == null){
		   tbl.close();
	       return;
	   }
	   
	   tbl.close();
	   // Orders flagged Fuse_cdr true, in Fnum order.
	   tbl = app.OpenTable("s", "SELECT * FROM ^cl_prik WHERE Fuse_cdr="+sqlToolkit.sqlTrue()+" ORDER BY Fnum");
	   
	   if(tbl.getRowCount() > 0){
		   
		   MenuItem zrp_mi = new MenuItem(parMenu, SWT.CASCADE);
		   zrp_mi.setText(DebetApp.UR(Messages.getString("DpMenuManager.PRK_ZRP_CDR")));
		   
		   Menu menu = new Menu(zrp_mi);
		   zrp_mi.setMenu(menu);
		   
		   while(!tbl.isEOF()){
			   
			   MenuItem miPRK = new MenuItem(menu, SWT.CASCADE);
			   final String prkTitle = DebetApp.UR((String)tbl.getValue("Fnazv"));
			   miPRK.setText(prkTitle);
			   
			   final String prkEdit = (String)tbl.getValue("Fedit"); //$NON-NLS-1$
			   
			   final Integer prkVid = ((Number)tbl.getValue("Fvid")).intValue(); //$NON-NLS-1$
	           
			   miPRK.addSelectionListener(new SelectionAdapter() {
			       public void widgetSelected(SelectionEvent e) {
	                   // The parameter joins Fedit, Fvid and the title with "/%"; Fedit "E", Fvid
	                   // 2 and title "T" give "E/%2/%T".
	                   execute("l", "l_prkekz.xml", prkEdit+"/%"+prkVid+"/%"+prkTitle);
			       }
			   }); 
			   
			   tbl.moveNext();
		   }
	   }
	   	   
	   tbl.close();
	   
	 }
	
	/**
	 * Adds one entry opening CDR_OTP, only when the user has read access to it.
	 */
	public void fillZrpOtpMenu(Menu parMenu){
		
		final String sNazv = DebetApp.UR(Messages.getString("DpMenuManager.INPUT_PRK_CDR"));
		
		if (app.getUserAccess().getAccessOnAction("CDR_OTP", "R")){
            
            MenuItem mi = new MenuItem(parMenu, SWT.CASCADE);
            mi.setText(sNazv);
        
            mi.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    execute("l", "l_docekz.xml", "CDR_OTP", sNazv);                      //$NON-NLS-1$ //$NON-NLS-2$
                }
            });
        }
		
	}
	
	/**
	 * In test mode the recorder is reset, initialised with command, parameter and item text, and
	 * the step opened before the command runs; sText is used only for that.
	 */
	public void execute(String sType, String sCommand, String sParam, String sText){
		if(app.isTest()){
			app.getTest().stepClear();
			app.getTest().init(sCommand, sParam, sText);
			app.getTest().stepOpen(sCommand);
		}
		
		execute(sType, sCommand, sParam);
	}
	
	/**
	 * When a fast-call manager exists, the command is posted through Display.asyncExec, so it is
	 * queued only after the current event handler returns, which is after the task below has
	 * already started.
	 */
	public void execute(final String sType, final String sCommand, final String sParam){
		
		if(fastCallManager != null){			
			
			Display.getDefault().asyncExec(
									
					new Runnable(){

						public void run() {
							
							fastCallManager.addTask(sCommand, sType, sParam);
						}
					});
			}
		
		// Every run is logged as a "menu" event with type, command and parameter before the task
		// starts.
		DpEventsLogger.DpEvent event = DpEventsLogger.getDefault().createEvent("menu");
 	   
		event.setTaskType(sType);
		event.setTask(sCommand);
		event.setParam(sParam);
		event.write();
		
		DpTask task = new DpTask(app);
		// The menu parameter is handed to the task as its mode before runTask.
		task.setMenuMode(sParam);
		task.runTask(sType, sCommand);
	}
	
	/**
	 * An empty filter always shows; a leading "!" inverts the result; codes are split on "_" and
	 * compared with sCurrSys ignoring case. With sCurrSys "buh": "buh_zrp" shows, "!buh_zrp"
	 * hides, "zrp" hides and "!zrp" shows. The filter must not be null.
	 */
	public boolean isShow(String sFilter){
	    if (sFilter.equals(""))
	        return true;
	    
	    boolean bNot = false;
	    if (sFilter.charAt(0) == '!'){
	        bNot = true;
	        sFilter = sFilter.substring(1);
	    }
	    
	    String[] sSystems = sFilter.split("_");
	    for(int i=0;i<sSystems.length;i++)
	        if (sSystems[i].equalsIgnoreCase(sCurrSys)){
	            return !bNot;
	        }
	    
	    return bNot;
	}

	/**
	 * Reinstalls the bar captured at construction; debMenuBar keeps its menus, so a later loadMenu
	 * is needed to bring them back.
	 */
	public void restoreMenu(){
	    
	    app.getMainShell().setMenuBar(eclMenu);
	}
	
	public Element getMenuElement(){

		return elMenu;
	}
	
	/**
	 * The key is "command_type_par"; command "l_cl.xml", type "l" and par "cl5" give
	 * "l_cl.xml_l_cl5". Items with an empty command are not stored, and an existing key is never
	 * overwritten.
	 */
	private void addToMapMenuItem(Element element){
		
		if(element == null || !(element.getNodeName().equalsIgnoreCase("item"))) //$NON-NLS-1$
			return;
		
		String command = element.getAttribute("command"); //$NON-NLS-1$
		String parametr = element.getAttribute("par"); //$NON-NLS-1$
		String type = element.getAttribute("type"); //$NON-NLS-1$
		
		String hashName = new StringBuilder(String.valueOf(command)).append("_").append(type).append("_").append(parametr).toString();   //$NON-NLS-1$ //$NON-NLS-2$
		
		if(!command.isEmpty() && !(mapMenuItemElement.containsKey(hashName)))
			mapMenuItemElement.put(hashName, element);
	}
	
	/**
	 * Callers must build the key the same way as addToMapMenuItem; null gives false.
	 */
	public boolean hasItemElement(String arg){
		
		if(arg == null)
			return false;
		
		return mapMenuItemElement.containsKey(arg);
	}
	
	public Element getItemElement(String arg){
		
		if(arg == null)
			return null;
		
		return mapMenuItemElement.get(arg);
	}
	
	/**
	 * Ids without the "org.ixvefen.DebetApp.rcp." prefix get it, for example "menu_cl" becomes
	 * "org.ixvefen.DebetApp.rcp.menu_cl", before the workbench help system binds the context to
	 * the item.
	 */
	public void setHelp(MenuItem ctrl, String ID){
		
		if(!ID.startsWith("org.ixvefen.DebetApp.rcp.")) //$NON-NLS-1$
			ID = new StringBuilder("org.ixvefen.DebetApp.rcp.").append(ID).toString();
		
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(ctrl, ID);
	}
}
