/*
 * Models one toolbar or menu entry as a JFace action that may hold an ordered list of child
 * entries, forming a tree. A container entry becomes a drop-down whose SWT menu is built
 * recursively from children that are used and whose filter matches the application's current
 * system. Running a container runs its first such child. Running a leaf passes its parameters,
 * type and command to a new DpTask.
 */
package org.ixvefen.DebetApp;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

//Элемент тулбара, меню
public class DpToolItem extends Action {
	/**
	 * The two label strings are joined as UA|RU and passed to DebetApp.UR to get the shown text;
	 * the remaining strings default to empty so the equality checks below never see null.
	 */
	private String sID, sRU = "", sUA = "", sFilter = "", sCommand = "", sType = "", sPars = "", sImage = "", sHotKey = "";
	private boolean isUsed = true;
	/**
	 * Cached image data; setImage resets it so a changed icon name is looked up again.
	 */
	private ImageData id = null;
	private ArrayList<DpToolItem> items;

	public DpToolItem() {
	  items = new ArrayList<DpToolItem>();
	}
	
	public void setID(String ID) { this.sID = ID; }
	public String getID() { return sID; }
	
	public String getId() {
	  return this.getID();
	}

	public void setUA(String sUA) {
		this.sUA = sUA;
	}

	public String getUA() {
		return sUA;
	}

	public void setRU(String sRU) {
		this.sRU = sRU;
	}

	public String getRU() {
		return sRU;
	}

	public void setFilter(String sFilter) {
		this.sFilter = sFilter;
	}

	public String getFilter() {
		return sFilter;
	}

	public void setCommand(String sCommand) {
		this.sCommand = sCommand;
	}

	public String getCommand() {
		return sCommand;
	}

	public void setType(String sType) {
		this.sType = sType;
	}

	public String getType() {
		return sType;
	}

	public void setPars(String sPars) {
		this.sPars = sPars;
	}

	public String getPars() {
		return sPars;
	}

	public void setHotKey(String sHotkey) {
		this.sHotKey = sHotkey;
	}

	public String getHotKey() {
		return this.sHotKey;
	}
	
	public void setImage(String sImage) {
		this.sImage = sImage;
		this.id = null;
	}

	public String getImage() {
		return sImage;
	}

	public void setUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}

	public boolean getUsed() { return isUsed; }

	/**
	 * Returns the first child that is used and passes isShow for the current system, or null if
	 * none does; both the tooltip and run() rely on this choice.
	 */
	private DpToolItem getFirstUseItem() {
		DpToolItem ti_result;
		String sSystem = DebetApp.getDefault().getSystem();
		for (DpToolItem ti : this.getItems())
		{
			ti_result = ti; 
			if ((ti_result.getUsed())&&(this.isShow(ti_result.getFilter(), sSystem))) return ti_result;
		}
		
		return null;
	}

	public DpToolItem[] getItems() {
		// Returns a new array, so callers can iterate while the list itself is changed.
		return items.toArray(new DpToolItem[0]);
	}
	
	//добавить подменю
	public void addItem(DpToolItem itm) {
		items.add(itm);
	}
	
	//очистить все подменю
	public void removeItems() {
		while(items.size()>0) {
			items.remove(items.get(0));
		}
	}

	//удалить определенный
	public void delItem(DpToolItem itm) {
	  if (items.contains(itm)) 
	    items.remove(itm);
	}
	
	//найти определенный по его ID
	public DpToolItem getItemByID(String sID) {
		if (!this.isContainer()) return null;
		// Compares IDs with exact, case-sensitive equals and returns the first match.
		for(DpToolItem itm : items) if(itm.getID().equals(sID)) return itm;
		return null;
	}
	
	//сделать копию this
	public DpToolItem clone() {
		DpToolItem result = new DpToolItem();
		
		result.setID(this.getID());
		result.setUA(this.getUA());
		result.setRU(this.getRU());
		result.setCommand(this.getCommand());
		result.setType(this.getType());
		result.setFilter(this.getFilter());
		result.setImage(this.getImage());
		result.setPars(this.getPars());
		result.setUsed(this.getUsed());
		result.setHotKey(this.getHotKey());
				
		// The new item holds the same child objects, not copies, so editing a child through the
		// clone also changes it here.
		for (DpToolItem itm : this.getItems()) {
			result.addItem(itm);
		}
	    
		return result;
	}

	//заменить один итэм на другой
	public void replace(DpToolItem oldItem, DpToolItem newItem) {
		// If oldItem is not in the list, indexOf gives -1 and set throws
		// IndexOutOfBoundsException.
		items.set(items.indexOf(oldItem), newItem);
	}
	
	//передвигаем итэм внтури меню
	public void moveItem(int index, int move) {
	  // The target is clamped to 0..size-1. Example with [A,B,C], index 0, move 1: newPos 1, the
	  // loop builds [A,A,C], then the set below puts B at 0, giving [B,A,C].
	  int newPos = index+move;
	  if (newPos<0) newPos = 0; else 
	  if (newPos>items.size()-1) newPos = items.size()-1;
	  DpToolItem[] arrItems = getItems();
	  removeItems();
	  for(int i=0;i<arrItems.length;i++) {
	    if (i==newPos) items.add(arrItems[index]); else 
	      items.add(arrItems[i]);  
	  }
	  items.set(index, arrItems[newPos]);
	}
	
	public boolean isContainer()
	{
		// Because && binds tighter than ||, this is true when there are children, or when command
		// and type are both empty and an image name is set.
		if (items.size() > 0 || "".equals(this.getCommand()) && "".equals(this.getType()) && !("".equals(this.getImage()))) return true;
		return false;
	}

	private boolean isSeparator(DpToolItem dpti) {
		if (dpti == null) return false;
		// Any entry with an empty image name is drawn as a separator line, whatever its label.
		if (dpti.getImage().equals("")) return true;
		return false;
	}
	
	//формируем рекурсивно подменю, если оно есть...
	private Menu createMenu(Object parent) {
		// The recursive call on a leaf stops here, so leaf menu items get no submenu.
		if(!this.isContainer()) return null;
		
		Menu menu;
		if(parent instanceof MenuItem) 
		{
		  MenuItem mi = (MenuItem) parent;	
		  menu = new Menu(mi);
		  mi.setMenu(menu);
		} 
		else
		{
		  menu = new Menu((Control)parent);
		  ((Control)parent).setMenu(menu);
		}
		
		String sSystem = DebetApp.getDefault().getSystem();
		for (DpToolItem ti : this.getItems())
		  if ((ti.getUsed())&&(this.isShow(ti.getFilter(), sSystem))) {
		    if (isSeparator(ti)) 
		    	new MenuItem(menu, SWT.SEPARATOR); else
		    {
		      final DpToolItem dpti = ti;
		      final MenuItem mi = new MenuItem(menu, SWT.CASCADE);
		      mi.setText(DebetApp.UR(ti.getUA() + "|" + ti.getRU()));
		      if(ti.getImageDescriptor()!=null) mi.setImage(ti.getImageDescriptor().createImage());
		      mi.addSelectionListener(new SelectionAdapter() {
		        public void widgetSelected(SelectionEvent e) {
		          run(dpti);
		        }
		      });
		    // Recurses so that nested containers get their own cascading submenus.
		    dpti.createMenu(mi);
		    }
		  }
	
		return menu;
	}

	public boolean isShow(String sFilter, String sTxt) {
		if (sFilter.equals("")) return true;
		boolean bNot = false;
		// A leading '!' inverts the result. Example: filter "!A_B" with text "b" matches B
		// case-insensitively and returns false.
		if (sFilter.charAt(0) == '!')
		{
			bNot = true;
			sFilter = sFilter.substring(1);
		}
		String arrStr[] = sFilter.split("_");
		for (int i = 0;i < arrStr.length;i++)
			if (arrStr[i].equalsIgnoreCase(sTxt)) return (bNot) ? false : true;
		return (bNot) ? true : false;
	}

	public ImageDescriptor getImageDescriptor() {
		// A cached image takes priority over the file lookup.
		if(id!=null) return ImageDescriptor.createFromImageData(id);
		
		if ((sImage==null)||("".equals(sImage))) return null;
		
	    // Tries icons/<name> in the work directory, then the same path with .gif added, then
	    // icons/<name>.gif under the plugin location, and returns null if none of these exists.
	    String sPath = DebetApp.getDefault().getWrkDir() + "icons/";
	    File f = new File(sPath + sImage);
	    if(!f.exists()) {
			f = new File(sPath + sImage + ".gif");
			if(!f.exists()) {
				f = new File(DebetApp.getAppPlugLoc() + "icons/" + sImage + ".gif");
			}
			if(!f.exists()) return null;
		}
	    
		Image img = DebetApp.getImage(f.getPath());
		if(img==null) return null;
			
		return ImageDescriptor.createFromImage(img);
	}

	public String getText() {

		return DebetApp.UR(getUA() + "|" + getRU());
	}

	public String getToolTipText() {
		if ((isContainer()) && (getFirstUseItem()!=null))
		{
			// Example: a container labelled "Reports" whose first usable child is "Daily" shows
			// "Reports : Daily"; if the container's own text is empty, only "Daily" is shown.
			return ((getText().equals("")) ? "" : getText() + " : ") + getFirstUseItem().getText();
		}
		return getText();
	}

	public String getDescription() {
		return getText();
	}
	
	public void run(DpToolItem ti) {
	  if (ti==null) return;
	  DpTask task = new DpTask(DebetApp.getDefault());
	  task.setMenuMode(ti.getPars());
	  // In test mode the test hook receives this item, the one run was called on, rather than ti.
	  if(task.App.isTest()) task.App.getTest().run(this, "");
	  task.runTask(ti.getType(), ti.getCommand());
	}
	
	public void run() {
		if (this.isContainer())
		{
			// If no child is usable, run(ti) gets null and does nothing.
			this.run(this.getFirstUseItem());
		} else
		this.run(this);
	}

	public int getStyle() {
	  if (this.isContainer()) 
	    return AS_DROP_DOWN_MENU; else
	    return AS_PUSH_BUTTON;
	}
	
	/**
	 * Each call returns a new creator, and its dispose does nothing, so any menus it builds are
	 * left to SWT.
	 */
	public IMenuCreator getMenuCreator() {
		if (!this.isContainer()) return null;
		
		IMenuCreator mnuCreator = new IMenuCreator() {

			public Menu getMenu(Menu parent) {
			  return createMenu(parent);
			}

			public Menu getMenu(Control parent) {
			  return createMenu(parent);
			}

			public void dispose() {
			}
		};
		return mnuCreator;
	} 
	
}
