/*
 * Builds a frame's ThinWire menu bar from an XML menu file, keeping only the entries whose filter
 * admits the current system code. loadMenu walks the top-level menu elements, fillMenu recurses
 * into nested menus and items, and fillClMenu fills a submenu from database rows. All of them call
 * isShow, which reads sCurrSys, so loadMenu sets that field before any filling. Each leaf item
 * carries an ActionListener as its user object, and one click listener on the bar forwards clicks
 * to it, which ends in execute.
 */
package org.ixvefen.DebetApp.web;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import thinwire.ui.Frame;
import thinwire.ui.Menu;
import thinwire.ui.event.ActionEvent;
import thinwire.ui.event.ActionListener;
import thinwire.ui.style.Color;

public class DpWebMenuManager 
{
	Frame eclipse;	
	Menu debMenuBar;
	String sXMLMenuFile = "";
	String sCurrSys = "";
	
	DebetApp app;
	/**
	 * Root of the last successfully parsed file. It stays null until a parse succeeds and keeps
	 * its old value when loadMenu returns early.
	 */
	Element elMenu;
	
	public DpWebMenuManager(DebetApp app, Frame shell, String sFile)
	{
		this.app = app;
		
		eclipse = shell;
		sXMLMenuFile = sFile;
	}
	
	public String getMenuText(Element oEl)
	{
		// A missing "language" parameter or 0 selects the "ua" attribute, and any other number
		// selects "ru". An absent attribute yields "", which fillMenu treats as no item.
		Integer lang = (Integer)app.getPar("language");
		if (lang == null || lang.intValue()==0)
			return oEl.getAttribute("ua");
		else
			return oEl.getAttribute("ru");
	}
	
	/**
	 * Builds a sample menu whose items carry no user object, so the click listener finds nothing
	 * to run for them.
	 */
	public void testMenu(){
		Frame frame = eclipse;
		frame.setMenu(new Menu());
		frame.getMenu().getStyle().getBackground().setColor(Color.SILVER);
		frame.getMenu().getStyle().getBorder().setColor(Color.SILVER);

		Menu.Item mainMenu = frame.getMenu().getRootItem();
		Menu.Item mnuFile = new Menu.Item("File");
		Menu.Item mnuFileNew = new Menu.Item("New Message");
		mnuFileNew.setImage(app.getWrkDir() + "icons/" + "t17.gif");
		mnuFile.getChildren().add(mnuFileNew);
		
		Menu.Item mnuFilePrint = new Menu.Item("Print");
		mnuFile.getChildren().add(mnuFilePrint);
				
		Menu.Item mnuFileQuit = new Menu.Item("Exit");
		mnuFile.getChildren().add(mnuFileQuit);

		Menu.Item mnuTools = new Menu.Item("Tools");
		Menu.Item mnuToolsCheck = new Menu.Item("Check Mail");
		mnuTools.getChildren().add(mnuToolsCheck);
		Menu.Item mnuToolsAcct = new Menu.Item("Account Settings");
		mnuTools.getChildren().add(mnuToolsAcct);
		
		mainMenu.getChildren().add(mnuFile);
		mainMenu.getChildren().add(mnuTools);

		frame.getMenu().addActionListener("click",  new ActionListener() {
			public void actionPerformed(ActionEvent ev) {					
				if (ev.getSource() instanceof Menu.Item){
					Menu.Item item = (Menu.Item) ev.getSource();
					Object obj = item.getUserObject();
					if (obj instanceof ActionListener){
						((ActionListener)obj).actionPerformed(ev);						
					}					
				}
			}
		});
		
	}
	
	
	public void loadMenu(String sSys) 
	{
		debMenuBar = new Menu();
		// An empty or null code installs an empty bar and leaves sCurrSys and elMenu unchanged.
		if( "".equals(sSys) || sSys == null ){
			eclipse.setMenu(debMenuBar);
			return;
		}
		
		
		sCurrSys = sSys;
		

		File file = new File(sXMLMenuFile);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			// do not resolve external entities or DTDs from the menu file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(file);

			Element rootEl = doc.getDocumentElement();
			elMenu = rootEl;
			
			NodeList nodes = rootEl.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				if (node instanceof Element) 
				{
					Element elem = (Element) node;
					if( elem.getNodeName().equals( "menu" ) )
					{
						String sFilter = elem.getAttribute("filter");
						// A filtered-out or hide="true" menu is skipped together with its whole
						// subtree.
						if( !isShow(sFilter) || elem.getAttribute("hide").equalsIgnoreCase("true")) continue;
						String sText = getMenuText( elem );
						Menu.Item mi = new Menu.Item();
						mi.setText(sText);		
						String sType = elem.getAttribute("type");
						if( "cl".equalsIgnoreCase(sType) ) 
						{
							fillClMenu( mi );
						}
						else if( "jrnl".equalsIgnoreCase(sType) || "contract".equalsIgnoreCase(sType) ) 
						{
							// journal and contract menus get no items here
						}
						else
						{
							fillMenu( mi, elem );
						}
						
						// Empty submenus are dropped. This always happens for jrnl and contract
						// menus, and for a cl menu when there is no connection.
						if( mi.getChildren().size() > 0 ){							
							((Menu.Item)debMenuBar.getRootItem()).getChildren().add(mi);
						}
					}
				}
			}
			eclipse.setMenu(debMenuBar);
			// One listener serves the whole bar and forwards each click to the clicked item's own
			// ActionListener, if it has one.
			eclipse.getMenu().addActionListener("click",  new ActionListener() {
				public void actionPerformed(ActionEvent ev) {					
					if (ev.getSource() instanceof Menu.Item){
						Menu.Item item = (Menu.Item) ev.getSource();
						Object obj = item.getUserObject();
						if (obj instanceof ActionListener){
							((ActionListener)obj).actionPerformed(ev);						
						}					
					}
				}
			});
		}catch (Exception ex) {
			// A failure while reading or walking the file is shown as an error and leaves the
			// frame's existing menu bar in place.
			DebetApp.showError("MenuManager: " + ex.getLocalizedMessage());
		}
	}

	public void fillMenu( Menu.Item rel, Element par ) 
	{
		
		NodeList nodes = par.getChildNodes();
		Menu.Item item;
		
		for (int i = 0; i < nodes.getLength(); i++)
		{
		
			Node node = nodes.item(i);
			if (node instanceof Element) 
			{
				Element elem = (Element) node;
				String sFilter = elem.getAttribute("filter");
				String sImage = elem.getAttribute("image");
								
				if( !isShow(sFilter) || elem.getAttribute("hide").equalsIgnoreCase("true")) continue;
				if( elem.getNodeName().equals( "menu" )) 
				{
					String sText = getMenuText( elem );
					Menu.Item mi = new Menu.Item();
					mi.setText(sText);
					String sType = elem.getAttribute("type");
					if( sType != null && sType.equalsIgnoreCase("cl") ) 
					{
						fillClMenu( mi );
					}
					else if( ( sType != null && sType.equalsIgnoreCase("JRNL")) || "contract".equalsIgnoreCase(sType))
					{
						// journal and contract menus get no items here
					}
					else {
						fillMenu( mi, elem );
					}
					if( mi.getChildren().size() > 0 ){
						rel.getChildren().add(mi);
						setImage( mi, sImage ) ;
					}
				}
				if( elem.getNodeName().equals( "item" )) 
				{
						String sText = getMenuText( elem );
						final String sCmd = elem.getAttribute("command");
						final String sType = elem.getAttribute("type");
						final String sParam = elem.getAttribute("par");
						// An item with empty text in the current language is not added.
						if( sText.equals("") )
						{
							int nCount = rel.getChildren().size();
							continue;
						}
						item = new Menu.Item();
						rel.getChildren().add(item);
						setImage( item, sImage ) ;

						item.setText(sText);
						
						// The listener captures the element's attributes, so absent ones reach
						// execute as empty strings.
						item.setUserObject(new ActionListener() {
							public void actionPerformed(ActionEvent ev) {					
								DpWebMenuManager.this.execute(sType, sCmd, sParam, sText );
							}
						});
				}
				rel.getChildren().size();
			}
		
			
		}
	}
	
	//filter=5_1_2&amp;image=abonents_1
	private void setImage( Menu.Item mi, String sImage ) {
		// An image name of "t1" becomes wrkDir + "icons/t1.gif". An empty name sets no image.
		if( !sImage.equals("") )
		{
			String str = app.getWrkDir() + "icons/" + sImage + ".gif";
			mi.setImage( str );
		}
	}

	/**
	 * Adds one entry per row with frel = 0 in fcod order, labelled "fcod. ftxt", so fcod 3 with
	 * ftxt "Water" shows "3. Water". Rows with empty text or a failing fsystems filter are
	 * skipped, a null fsystems is always shown, and the entries get no user object.
	 */
	public void fillClMenu( Menu.Item rel) 
	{
		if( !app.isConnected() ) return;
				
		Object nCod = null;
		String sSys = null;
		
		DpXTable tbl = app.OpenTable("s", "SELECT fcod, ftxt, fsystems FROM ^clcl  WHERE frel = 0 order by fcod");
		
		
		Menu.Item mi = null;
		String nazvCl = null;
		while( !tbl.isEOF() )
		{
			
			nazvCl = (String)tbl.getValue("ftxt");
			sSys = (String)tbl.getValue("fsystems");
			if(sSys == null) sSys = "";
			if( nazvCl!=null && !nazvCl.equals("") && isShow(sSys.trim()) )
			{
				mi = new Menu.Item();
				nCod = tbl.getValue("fcod");
				mi.setText(nCod.toString() + ". " + nazvCl);
				rel.getChildren().add(mi);
			}
			tbl.moveNext();
		}
	}

	
	public void execute(final String sType, final String sCommand, final String sParam, final String sText ){
		
		// In test mode the harness receives the command, parameter and caption before the form
		// runs.
		if(app.isTest())
			app.getTest().init(sCommand, sParam, sText);
		execute(sType, sCommand, sParam);
	}
	public void execute(final String sType, final String sCommand, final String sParam ) 
	{
		final DpTask task = new DpTask(app);
		
		task.setMenuMode(sParam);

		// Passes false only for type "l" in any case. A missing type arrives as "" and so gives
		// true.
		task.runWebForm(sCommand, !sType.equalsIgnoreCase("l"));
		System.out.println("Thread");
	}
	
	/**
	 * An empty filter always shows. Otherwise the codes split on "_" are compared
	 * case-insensitively with sCurrSys, and a leading "!" inverts the result. With sCurrSys "1",
	 * "5_1_2" gives true, "!5_1_2" false, "7" false and "!7" true.
	 */
	private boolean isShow(String sFilter)
	{
		if( sFilter.equals("") )
		{
			return true;
		}
		
		boolean bNot = false;
		
		if( sFilter.charAt(0) == '!')
		{
			bNot = true;
			sFilter = sFilter.substring(1);
		}
		
		String[] sSystems = sFilter.split("_");
		for( int i = 0; i < sSystems.length; i ++ )
		{
			if( sSystems[i].equalsIgnoreCase(sCurrSys) )
			{
				return !bNot;
			}
		}
		
		return bNot;
	}
	
	public void restoreMenu() 
	{
	}
	
	public Element getMenuElement()
	{
		return elMenu;
	}
	
}
