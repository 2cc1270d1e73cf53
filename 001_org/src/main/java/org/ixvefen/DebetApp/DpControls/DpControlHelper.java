/*
 * Fills an SWT Menu from a DpMenu tree. Each DpMenuItem becomes a cascade item that carries its ID
 * and the shared selection listener, and standard IDs get built-in icons and accelerators. Group
 * children are merged into the same menu, while other child menus become cascades built
 * recursively. Separators are dropped when they would lead or repeat, and a trailing separator
 * added by the call is removed at the end.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.contextmenu.DpMenu;
import org.ixvefen.DebetApp.contextmenu.DpMenuItem;
import org.ixvefen.DebetApp.contextmenu.DpMenuObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class DpControlHelper {	

	
	public static void buildMenu(Menu menu, DpMenu menuObj, SelectionListener sl) {
		boolean isF2Edit = false;
		try {
			// An EDITKEY value of 1 selects F2. Any other value, or a missing or non-Integer one,
			// throws or compares false, which gives F4.
			isF2Edit = ((Integer)DebetApp.getDefault().getPar("EDITKEY")).intValue() == 1;
		} catch(Exception e) {}
		
		buildMenu(menu, menuObj, sl, isF2Edit);
	}
	
	public static void buildMenu(Menu menu, DpMenu menuObj, SelectionListener sl, boolean isF2Edit){
		
		// True when the menu already ended in a separator on entry. In that case, cleanup keeps
		// the last separator unless this call added one.
		boolean isParentSepataror = false;
		
		DpMenuObject[] items = menuObj.getChilds();
		// While this is true, a separator here would be leading or doubled, so it is skipped.
		boolean isAddSeparator = false;
		
		int n = menu.getItemCount();
		if (n > 0) {
			MenuItem mi = menu.getItem(n - 1);
			if (mi != null && mi.getStyle() == SWT.SEPARATOR) {
				isAddSeparator = true;
				isParentSepataror = true;
			}
		} else if (n == 0) {
			isAddSeparator = true;
		}	
		
		for(int i=0;i<items.length;i++) {
			try {
				if (items[i] instanceof DpMenuItem) {
					DpMenuItem item = (DpMenuItem)items[i];
					if (!item.isSeparator() || !isAddSeparator) {
						if (item.isSeparator() && !isAddSeparator) {
							// The real last item is checked because nested group calls may have
							// changed the end of the menu.
							n = menu.getItemCount();
							if (n > 0) {
								MenuItem mi = menu.getItem(n - 1);
								if (mi != null && mi.getStyle() == SWT.SEPARATOR) {
									continue;
								}
							} else if (n == 0)
								continue;
							
							new MenuItem(menu, SWT.SEPARATOR);
							isAddSeparator = true;
							isParentSepataror = false;
						} else {
			
							String sID = item.getID();
							
							MenuItem mi = new MenuItem(menu,SWT.CASCADE);
							isAddSeparator = false;
							
							// The "ID" key lets the shared listener tell which item fired.
							mi.setData("ID",sID);
							mi.addSelectionListener(sl);
							
							mi.setText(DebetApp.UR(item.getText()));
							
							if (	(sID.equals("ADD")) ||
									(sID.equals("COPY")) ||
									(sID.equals("EDIT")) ||
									(sID.equals("VIEW")) ||
									(sID.equals("FIND")) ||
									(sID.equals("DEL")) ||
									(sID.equals("PRNLIST")) ||
									(sID.equals("FLDRARCH")) ||
									(sID.equals("DOCARCH"))
								) {
			
								// For example, "DEL" loads icons/del.gif from the plugin location.
								String imageFile = DebetApp.getAppPlugLoc() + "icons/" + sID.toLowerCase()+".gif";
			
								Image img = DebetApp.getImage(imageFile);
								if (img != null)
									mi.setImage(img);
							}
			
							if (sID.equals("EDIT")) {
								// EDIT uses F2 or F4 depending on EDITKEY, and VIEW uses Shift
								// with the same key. The text after the tab shows the shortcut.
								if (isF2Edit) {
									mi.setAccelerator(SWT.F2);
									mi.setText(mi.getText() + "\tF2");
								}
								else {
									mi.setAccelerator(SWT.F4);
									mi.setText(mi.getText() + "\tF4");
								}
							}
							if (sID.equals("VIEW")) {
								if (isF2Edit) {
									mi.setAccelerator(SWT.SHIFT+SWT.F2);
									mi.setText(mi.getText() + "\t" + "SHIFT + F2");
								}
								else {
									mi.setAccelerator(SWT.SHIFT+SWT.F4);
									mi.setText(mi.getText() + "\t" + "SHIFT + F4");
								}
							}
							if (sID.equals("ADD")) {
								mi.setAccelerator(SWT.INSERT);
								mi.setText(mi.getText() + "\t" + "INS");
							}
							
							if (sID.equals("COPY")) {
								mi.setAccelerator(SWT.ALT+SWT.INSERT);
								mi.setText(mi.getText() + "\t" + "ALT + INS");
							}
							
							if (sID.equals("DEL")) {
								mi.setAccelerator(127); // DEL
								mi.setText(mi.getText() + "\t" + "DEL");
							}
			
							if (!item.isEnabled()) mi.setEnabled(false);
			
							 String sImage = item.getIcon();
							// Without an icon name, continue only skips the image step, because
							// the item already exists.
							if (sImage == null || sImage.equalsIgnoreCase(""))
								continue;
							
							// plugin icons first, then the working directory
							String fullPath = DebetApp.getAppPlugLoc() + "icons/" + sImage + ".gif";
							// An item icon set here replaces the built-in icon for standard IDs.
							Image img = DebetApp.getImage(fullPath);
							if (img == null) {
								fullPath = DebetApp.getDefault().getWrkDir() + "icons/" + sImage + ".gif";
								img = DebetApp.getImage(fullPath);
							}
							
							if(img !=null)
								mi.setImage(img);
						}
					}
				} else if (items[i] instanceof DpMenu) {
					DpMenu currMenuObj = (DpMenu)items[i];
					// Group contents join this menu directly. An empty group adds nothing, and a
					// separator may follow a filled one.
					if (currMenuObj.isGroup()) {						
						if (currMenuObj.getChilds().length>0) {
							buildMenu(menu, currMenuObj, sl, isF2Edit);
							isAddSeparator = false;
						}
					} else if (currMenuObj.getChilds().length>0){
				
						  // A non-group menu with children becomes a cascade with its own submenu;
						  // one without children is skipped.
						  MenuItem mi = new MenuItem(menu,SWT.CASCADE);
						  mi.setText(DebetApp.UR(currMenuObj.getText()));
						  Menu subMenu = new Menu(mi);
						  mi.setMenu(subMenu);
						  buildMenu(subMenu, currMenuObj, sl, isF2Edit);
						  isAddSeparator = false;
				
						  String sImage = currMenuObj.getIcon();			
							if (sImage == null || sImage.equalsIgnoreCase(""))
								continue;
							
							String fullPath = DebetApp.getAppPlugLoc() + "icons/" + sImage + ".gif";
							
							Image img = DebetApp.getImage(fullPath);
							if (img == null) {
								fullPath = DebetApp.getDefault().getWrkDir() + "icons/" + sImage + ".gif";
								img = DebetApp.getImage(fullPath);
							}
							
							if(img !=null)
								mi.setImage(img);
					}		
				}
			} catch(Exception e) {	}
		}

		try {
			int n1 = menu.getItemCount();
			// If the menu was [A] on entry and the children were [B, separator], then [A, B,
			// separator] becomes [A, B]. If the menu was [A, separator] and the children were [B],
			// it becomes [A, separator, B] and nothing is removed.
			if (n1 > 0 && !isParentSepataror) {
				MenuItem mi = menu.getItem(n1-1);
				if (mi != null && mi.getStyle() == SWT.SEPARATOR){
					mi.dispose();
				}
			}			
		} catch(Exception e) {}
	}
}
