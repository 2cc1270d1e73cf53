/*
 * Shows a white draw2d canvas whose figures are placed freely, and builds a right-click popup menu
 * for its page nodes through script callbacks. A right press on a node made by createPageNode
 * calls showMenu. showMenu rebuilds the menu and calls the registered load function, which fills
 * it through the AddMenuItem overloads. Choosing an item passes its key to the registered select
 * function. gridMenu is the shared state: it points at the menu being filled, moving into a
 * submenu on "+++" and back out on "---".
 */
package org.ixvefen.DebetApp.DpControls;

import java.io.File;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.examples.tree.PageNode;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class DpSchema  {

	protected FigureCanvas fc;
	protected IFigure contents;
	PageNode selected;
	boolean animate = true;

	private Menu gridMenu;

	/**
	 * One script engine per instance serves both the load and the select callbacks.
	 */
	private JSEngine jsEng = new JSEngine();
	
	/**
	 * Static, so one image cache serves every DpSchema; keys are the item key, the icon name or
	 * the full file path, depending on which overload loaded the image.
	 */
	private  static ImageRegistry imgReg=null;

	private Object objLoadMenuHandler; // обработчик меню при вызове
	private String sLoadMenuFunc;
	private Object objSelectMenuHandler; // обработчик выбора пункта меню
	private String sSelectMenuFunc;
	
	public DpSchema(Composite parent, int style) {
		fc = new FigureCanvas(parent);
		contents = getContents();
		getFigureCanvas().setContents(contents);
		// Both tracking flags make the viewport stretch the contents figure to its own size, so
		// the XYLayout area follows the canvas size.
		getFigureCanvas().getViewport().setContentsTracksHeight(true);
		getFigureCanvas().getViewport().setContentsTracksWidth(true);
	}

	protected FigureCanvas getFigureCanvas() {
		return fc;
	}
	
	public void setLayoutData(Object layoutData) {
		fc.setLayoutData(layoutData);
	}
	
	/**
	 * Called once from the constructor; besides building the figure it paints the canvas
	 * background white.
	 */
	protected IFigure getContents() {
		getFigureCanvas().setBackground(ColorConstants.white);
		Figure figure = new Figure();
		XYLayout contentsLayout = new XYLayout();
		figure.setLayoutManager(contentsLayout);
		return figure;
	}

	public PageNode createPageNode(String title) {
		PageNode node = new PageNode(title);
		node.addMouseListener(new MouseListener.Stub(){
			public void mousePressed(MouseEvent me){
				// Button 3 is the right mouse button; other buttons and double clicks do nothing.
				if (me.button==3) {
					showMenu();
				}
			}
			public void mouseDoubleClicked(MouseEvent me){

			}
		});
		return node;
	}

	public Control getCtrl() {
		return fc;
	}

	/**
	 * These accessors keep values on the underlying SWT canvas, so scripts can attach state that
	 * lives as long as the control.
	 */
	public Object getData(String key) 
	{
		return getCtrl().getData(key);
	}	

	public Object getData() 
	{
		return getCtrl().getData();
	}	
	
	public void setData(String key, Object data) 
	{
		getCtrl().setData(key, data);
	}	

	public void setData(Object data) 
	{
		getCtrl().setData(data);
	}	

	/**
	 * Only stores the target; the function is called on each showMenu, with this schema as its
	 * single argument.
	 */
	public void loadMenuHandler(Object obj, String sFunc) 
	{ 
		objLoadMenuHandler = obj;
		sLoadMenuFunc = sFunc;
	}	

	public void selectMenuHandler(Object obj, String sFunc) 
	{ 
		objSelectMenuHandler = obj;
		sSelectMenuFunc = sFunc;
	}	

	public void showMenu() {
		// The previous popup is disposed first, so items from the last right click never pile up.
		if (gridMenu!=null && !gridMenu.isDisposed())
			gridMenu.dispose();
		
		gridMenu = new Menu (fc.getShell (), SWT.POP_UP);

		// if the load handler returns a Boolean, 
		// it decides whether the menu is shown.
		boolean bShowMenu = true;
		if ( objLoadMenuHandler != null)
		{
			// The handler is expected to fill gridMenu by calling AddMenuItem; a null or
			// non-Boolean result still lets the menu show.
			Object result = jsEng.callObjectMethod(objLoadMenuHandler, sLoadMenuFunc, new Object[] {this});
			if (result!=null && result instanceof Boolean)
				bShowMenu = (Boolean) result;
		}
		
		// Boolean.FALSE skips display; the built menu stays in gridMenu until the next call
		// disposes it.
		if (!bShowMenu) return;
		
		try{
			// убираем сепаратор в конце меню
			int nCount = gridMenu.getItemCount();
			if (nCount>0)
			{
				MenuItem mi = gridMenu.getItem(nCount-1);
				if (mi != null)
				{
					if (mi.getStyle() == SWT.SEPARATOR)
						mi.dispose();
				}
			}

			gridMenu.setVisible(true);
		} catch (Exception e){}
	}
	
	// Вывод стандартных пунктов меню
	//	ADD - добавить
	//	COPY - копировать
	//	EDIT - исправить
	//	VIEW - просмотр
	//	FIND - найти
	//	DEL - удалить
	//	PRNLIST - печать списка
	//	FRM_LST - формы для списка
	public boolean AddMenuItem(String sKey)
	{
		return AddMenuItem(sKey, "");
	}

	// Вывод стандартных пунктов меню
	//	ADD - добавить
	//	COPY - копировать
	//	EDIT - исправить
	//	VIEW - просмотр
	//	FIND - найти
	//	DEL - удалить
	//	PRNLIST - печать списка
	//	FRM_LST - формы для списка
	public boolean AddMenuItem(String sKey, String sCaption)
	{
		return AddMenuItem(sKey, sCaption, false);
	}

	public boolean AddMenuItem(String sKey, String sCaption, boolean bDisable)
	{
		// Items can only be added while a menu from showMenu exists, normally inside the load
		// handler; otherwise false is returned.
		if (gridMenu==null || gridMenu.isDisposed()) return false;
		
		// An empty key means a separator, refused when the current menu is empty or already ends
		// with one; so "" then "" after an item gives one separator.
		if (sKey.equalsIgnoreCase("")) 
		{
			// вставляем сепаратор, если меню не пусто и последним эл-том меню нет сепаратора
			int nCount = gridMenu.getItemCount();
			if (nCount==0) return false;
			
			if (gridMenu.getItem(nCount-1).getStyle() == SWT.SEPARATOR) return false;
			
			new MenuItem(gridMenu, SWT.SEPARATOR);
			return true;
		}

		if (sCaption != null)
			sCaption = DebetApp.UR(sCaption);

		// The new submenu becomes the target, so later items go inside it until "---".
		if (sKey.equalsIgnoreCase("+++")) 
		{
			// начало нового подменю
			MenuItem mi = new MenuItem (gridMenu, SWT.CASCADE);
			mi.setText (sCaption);
			gridMenu = new Menu (mi);
			mi.setMenu (gridMenu);
			return true;
		}

		if (sKey.equalsIgnoreCase("---")) 
		{
			// окончание подменю
			if (gridMenu.getParentMenu() != null)
				gridMenu = gridMenu.getParentMenu();
			return true;
		}

		String sID=sKey;

		MenuItem mi = new MenuItem (gridMenu, SWT.CASCADE);
		mi.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				runTreeMenu(sID);
			}
		});
		mi.setText (DebetApp.UR(sCaption));

		// закачиваем иконку для вставки
		if (sKey.equals("ADD")  || sKey.equals("COPY") || sKey.equals("EDIT") || sKey.equals("VIEW") || sKey.equals("FIND") || sKey.equals("DEL") || sKey.equals("PRNLIST") || sKey.equals("FRM_LST") || // "стандартные" иконки
			sKey.equals("FLDRARCH") || sKey.equals("DOCARCH") // иконки архива сайта 
				)
		{
			Image img = getImageRegistry().get(sKey);
			if (img==null)
			{
				ImageData id = new ImageData(DebetApp.getAppPlugLoc() +"icons/"+ sKey.toLowerCase() +".gif");

				img = new Image(null, id);
				getImageRegistry().put(sKey, img);
			}
			mi.setImage(img);
		}
			

			
		// Four keys get an accelerator; the text after the tab is shown as the shortcut label.
		if (sKey.equals("EDIT")){
			mi.setAccelerator(SWT.F4);
			mi.setText(mi.getText() + "\tF4");
		}
		if (sKey.equals("ADD")) {
			mi.setAccelerator(SWT.INSERT);
			mi.setText(mi.getText() + "\tINS");
		}
		if (sKey.equals("COPY")) {
			mi.setAccelerator(SWT.ALT+SWT.INSERT);
			mi.setText(mi.getText() + "\tALT + INS");
		}
		if (sKey.equals("DEL")) {
			mi.setAccelerator(SWT.DEL);
			mi.setText(mi.getText() + "\tDEL");
		}
		
		if (bDisable) mi.setEnabled(false);
		return true;
	}

	
	// последний добавленный пункт; пустое подменю - берем его пункт в родительском меню
	private MenuItem getLastMenuItem()
	{
		// Example: right after "+++" the submenu is empty, so the parent's last item, the cascade
		// item that opened it, is returned. After a normal item, that item itself is returned.
		Menu m = gridMenu.getItemCount() > 0 ? gridMenu : gridMenu.getParentMenu();
		return m == null ? null : m.getItem(m.getItemCount()-1);
	}

	public void AddMenuItem(String sKey, String sCaption, String sImage)
	{
		// Continues only when something was added; the image then replaces any built-in icon set
		// for the key.
		if (!AddMenuItem(sKey, sCaption)) return;

		MenuItem mi = getLastMenuItem();
		if (mi == null) return;
		
		if (sImage != null && !sImage.equalsIgnoreCase(""))
		{
			String fullPath=DebetApp.getAppPlugLoc()+"icons/"+ sImage +".gif";
			// при отсутствии - берем из папки по умолчанию
			if (!new File(fullPath).exists()) 
				fullPath=DebetApp.getDefault().getWrkDir()+"icons/"+ sImage +".gif";
			
			if (!new File(fullPath).exists()) return;

			Image img = getImageRegistry().get(fullPath);
			if (img==null)
			{
				ImageData id = new ImageData(fullPath);
				img = new Image(null, id);

				getImageRegistry().put(fullPath, img);
			}
			mi.setImage(img);
		}
	}
	
	public void AddMenuItem(String sKey, String sCaption, int nIcon)
	{
		if (!AddMenuItem(sKey, sCaption)) return;

		MenuItem mi = getLastMenuItem();
		if (mi == null) return;

		String strIcon="";
		// Codes other than 0–12, 1000 and 1001 leave strIcon empty and set no image; for example 4
		// loads icons/export.gif.
		switch(nIcon)
		{
			case 0:
				strIcon = "add";
				break;
			case 1:
				strIcon = "copy";
				break;
			case 2:
				strIcon = "edit";
				break;
			case 3:
				strIcon = "del";
				break;
			case 4:
				strIcon = "export";
				break;
			case 5:
				strIcon = "import";
				break;
			case 6:
				strIcon = "find";
				break;
			case 7:
				strIcon = "findx";
				break;
			case 8:
				strIcon = "param";
				break;
			case 9:
				strIcon = "prnlist";
				break;
			case 10:
				strIcon = "form";
				break;
			case 11:
				strIcon = "viewdoc";
				break;
			case 12:
				strIcon = "frm_lst";
				break;
			case 1000:
				strIcon = "check";
				break;
			case 1001:
				strIcon = "radio";
				break;
		}
		
		// закачиваем иконку для вставки
		if (!strIcon.equalsIgnoreCase(""))
		{
			Image img = getImageRegistry().get(strIcon);
			if (img==null)
			{
				ImageData id = new ImageData(DebetApp.getAppPlugLoc() +"icons/"+ strIcon +".gif");

				img = new Image(null, id);
				getImageRegistry().put(strIcon, img);
			}
			mi.setImage(img);
		}
	}

	public ImageRegistry getImageRegistry()
	{
		// Created on first use and only assigned while null, so images stay cached across all
		// instances.
		if (imgReg==null)
			imgReg = new ImageRegistry();
		return imgReg;
	}
	
	public void runTreeMenu(String sID)
	{
		// Without a select handler a choice does nothing; otherwise the function receives the item
		// key, not its caption, and this schema.
		if (objSelectMenuHandler!=null)
		{
			jsEng.callObjectMethod(objSelectMenuHandler, sSelectMenuFunc, new Object[] {sID, this});
		}
	}
}
