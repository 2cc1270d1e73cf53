/*
 * Shows a tree of PageNode figures under a TreeRoot on a Draw2D FigureCanvas, with click
 * selection, double-click expand or collapse, and a right-click popup menu that script code
 * builds. A right-click selects the node, then showMenu makes a new popup and calls the registered
 * load handler through JSEngine with this object. That handler can fill the menu through the
 * AddMenuItem overloads, which add to whichever menu gridMenu currently points at. Choosing an
 * item sends its command string to the select handler. Menu icons are cached in one static
 * ImageRegistry shared by every instance.
 */
package org.ixvefen.DebetApp.DpControls;

import java.io.File;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.examples.tree.PageNode;
import org.eclipse.draw2d.examples.tree.TreeBranch;
import org.eclipse.draw2d.examples.tree.TreeRoot;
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

public class DpDraw2DTree {
	
	protected FigureCanvas fc; 
	protected IFigure contents;
	TreeRoot root;
	/**
	 * The node drawn as selected; null until the first mouse press on a node.
	 */
	PageNode selected;
	boolean animate = true;
	/**
	 * The menu that AddMenuItem writes into; after "+++" it points at a submenu until "---" moves
	 * it back up.
	 */
	private Menu gridMenu;
    private JSEngine jsEng = new JSEngine();
    /**
     * Static, so images loaded by one tree are reused by all others; getImageRegistry creates it
     * on first use.
     */
    private static ImageRegistry imgReg = null;
	
    // menu handler 
    private Object objLoadMenuHandler;
    /**
     * Each handler is an object plus a function name, passed together to
     * JSEngine.callObjectMethod.
     */
    private String sLoadMenuFunc;
    private Object objSelectMenuHandler;
    private String sSelectMenuFunc;
	
    public DpDraw2DTree(Composite parent, int style) {
    	fc = new FigureCanvas(parent);
     	// Must run after fc is assigned, because getContents sets the canvas background and builds
     	// root.
     	contents = getContents();
    	getFigureCanvas().setContents(contents);
		// The contents follow the viewport size, so the tree is laid out over the visible area of
		// the canvas.
		getFigureCanvas().getViewport().setContentsTracksHeight(true);
		getFigureCanvas().getViewport().setContentsTracksWidth(true);
    }
	protected FigureCanvas getFigureCanvas() {
		return fc;
	}
    public void setLayoutData(Object ld){
    	fc.setLayoutData(ld);
    }
	protected IFigure getContents() {
		getFigureCanvas().setBackground(ColorConstants.white);
		// The root node gets the same mouse listener as every other node, so it can be selected
		// and open the menu.
		root =new TreeRoot(createPageNode("Graph Root"));
		return root;
	}
	public PageNode createPageNode(String title) {
		final PageNode node = new PageNode(title) ;
		node.addMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				// Selecting before showing the menu lets the load handler read the clicked node
				// through getSelected.
				setSelected(node);
				if (me.button == 3) showMenu();
			}
			public void mouseDoubleClicked(MouseEvent me) {
				doExpandCollapse();
			}
		});
		return node ;
	}
	public TreeRoot getRoot(){
		return root;
	}
	public TreeBranch createTreeBranch(String title){
		return new TreeBranch(createPageNode(title));
	}
	void setSelected(PageNode node) {
		// Clears the old highlight so at most one node appears selected.
		if (selected != null) selected.setSelected(false);
		selected = node;
		selected.setSelected(true);
	}
	public PageNode getSelected(){
		return selected;
	}
	// set compression smaller or bigger
	public void setCompression(boolean isCompres){
		root.setCompression(isCompres);
	    // The tree is invalidated before revalidate so the layout is recomputed with the new
	    // spacing.
	    root.invalidateTree();
	    root.revalidate();
	}
	void doExpandCollapse() {
		if(selected==null) return;
		// A PageNode's figure parent is the TreeBranch that wraps it; a branch with no child
		// figures is a leaf, so there is nothing to toggle.
		TreeBranch parent = (TreeBranch)selected.getParent();
		if(parent.getContentsPane().getChildren().isEmpty()) return;
		// With animate on, the branch moves in steps; with it off, the expanded state is flipped
		// at once.
		if (animate) {
			if (parent.isExpanded())
				parent.collapse();
			else
				parent.expand();
		} else 
			parent.setExpanded(!parent.isExpanded());
	}
	public boolean isAnimate(){
		return animate;
	}
	public Control getCtrl(){
		return fc;
	}
	public void setAnimate(boolean animate) {
		this.animate = animate;
	}
	/**
	 * Data is stored on the SWT canvas control, so it is shared with anything that reads that
	 * control directly.
	 */
	public Object getData(String key) {
		return getCtrl().getData(key);
	}
	public Object getData() {
		return getCtrl().getData();
	}
	public void setData(String key, Object data) {
		getCtrl().setData(key, data);		
	}
	public void setData(Object data) {
		getCtrl().setData(data);				
	}
	public void loadMenuHandler(Object obj, String sFunc) {
		objLoadMenuHandler = obj;
		sLoadMenuFunc = sFunc;
	}
	public void selectMenuHandler(Object obj, String sFunc) {
		objSelectMenuHandler = obj;
		sSelectMenuFunc = sFunc;
	}
	public void showMenu(){
		// The previous popup is disposed so items from the last showing do not pile up.
		if (gridMenu != null && !gridMenu.isDisposed()) gridMenu.dispose();
		gridMenu = new Menu(fc.getShell(), SWT.POP_UP);
		
		boolean bShowMenu = true;
		// create items
		if (objLoadMenuHandler != null) {
			Object obj = jsEng.callObjectMethod(objLoadMenuHandler, sLoadMenuFunc, new Object[] {(Object)this});
			// Only a Boolean false result cancels the menu; null or any other return value leaves
			// it to be shown.
			if(obj != null && obj instanceof Boolean) bShowMenu = (Boolean)obj;
		}
		if (bShowMenu == false) return;
		try {
			int n = gridMenu.getItemCount();
			if (n > 0) {
				// Drops a trailing separator, so a menu never ends with one.
				MenuItem mi = gridMenu.getItem(n-1);
				if (mi != null && mi.getStyle() == SWT.SEPARATOR) mi.dispose();
			}
			gridMenu.setVisible(true);
		} catch (Exception e) {
			
		}		
	}
	public boolean AddMenuItem(String sCmd) {
		return AddMenuItem(sCmd, "");
	}
	public boolean AddMenuItem(String sCmd, String sCaption) {
		return AddMenuItem(sCmd, sCaption, false);
	}
	public boolean AddMenuItem(String sCmd, String sCaption, boolean bDisable) {
	    	// Returns false before the first showMenu call or after the menu has been disposed.
	    	if (gridMenu != null && !gridMenu.isDisposed()) {
	    		// An empty command adds a separator, except at the start or straight after another
	    		// one; for example, with items [Edit, separator] it returns false and adds
	    		// nothing.
	    		if (sCmd.equalsIgnoreCase("")){
	    			int n = gridMenu.getItemCount();
	    			if (n == 0) return false;
		    		if (gridMenu.getItem(n-1).getStyle() == SWT.SEPARATOR) return false;
		    		new MenuItem(gridMenu, SWT.SEPARATOR);
		    		return true;
	    		}
	    		if (sCaption != null){
	    			sCaption = DebetApp.UR(sCaption);
	    		}
	    		// "+++" adds a cascade item and makes its new submenu the target, and "---"
	    		// returns to the parent menu; at the top level "---" changes nothing but still
	    		// returns true.
	    		if (sCmd.equalsIgnoreCase("+++")){
	    			MenuItem mi = new MenuItem(gridMenu, SWT.CASCADE);
	    			mi.setText(sCaption);
	    			gridMenu = new Menu(mi);
	    			mi.setMenu(gridMenu);
	    			return true;
	    		}
	    		if (sCmd.equalsIgnoreCase("---")){
	    			if (gridMenu.getParentMenu() != null) gridMenu = gridMenu.getParentMenu();
	    			return true;
	    		}
	    		final String sID = sCmd;
	    		MenuItem mi = new MenuItem(gridMenu, SWT.CASCADE);
	    		mi.addSelectionListener(new SelectionAdapter() {
	    			public void widgetSelected(SelectionEvent e) {
	    				runTreeMenu(sID);
	    			}
	    		});			
	    		mi.setText(DebetApp.UR(sCaption));

	    		// For these commands an icon named after the lowercased command is loaded, so
	    		// "PRNLIST" reads icons/prnlist.gif; it is cached under the command name.
	    		if (sCmd.equals("ADD") || sCmd.equals("COPY") || sCmd.equals("EDIT") || sCmd.equals("VIEW")
	    				|| sCmd.equals("FIND") || sCmd.equals("DEL") || sCmd.equals("PRNLIST") || sCmd.equals("FRM_LST") || sCmd.equals("FLDRARCH") || sCmd.equals("DOCARCH")) {
		    		Image img = getImageRegistry().get(sCmd);
		    		if (img == null) {
		    			ImageData id = new ImageData(DebetApp.getAppPlugLoc() + "icons/" + sCmd.toLowerCase()+ ".gif");
			    		img = new Image(null, id);
			    		getImageRegistry().put(sCmd, img);
		    		}
		    		mi.setImage(img);
	    		}    		
	    		if (sCmd.equals("EDIT")) {
	    			// The accelerator key and its label, added after a tab, are set together so
	    			// the shown shortcut matches the real one.
	    			mi.setAccelerator(SWT.F4);
	    			mi.setText(mi.getText() + "\tF4");
	    		}
	    		if (sCmd.equals("ADD")) {
	    			mi.setAccelerator(SWT.INSERT);
	    			mi.setText(mi.getText() + "\tINS");
	    		}
	    		if (sCmd.equals("COPY")) {
	    			mi.setAccelerator(SWT.ALT + SWT.INSERT);
	    			mi.setText(mi.getText() + "\tALT + INS");
	    		}
	    		if (sCmd.equals("DEL")) {
	    			mi.setAccelerator(SWT.DEL);
	    			mi.setText(mi.getText() + "\tDEL");
	    		}
	    		if (bDisable) mi.setEnabled(false);
	    		return true;
	    	} else {
	    		return false;
	    	}
	 }
	
	 
	// the item just added; an empty submenu means it is its cascade item in the parent menu
	private MenuItem getLastMenuItem() {
		Menu m = gridMenu.getItemCount() > 0 ? gridMenu : gridMenu.getParentMenu();
		return m == null ? null : m.getItem(m.getItemCount() - 1);
	}

	/**
	 * The icon name is looked up first in the plugin icons folder and then in the working
	 * directory; if it exists in neither, no image is set. The cache key is the full path, so the
	 * same name from the two folders is stored as two images.
	 */
	public void AddMenuItem(String sCmd, String sCaption, String sImage) {
		if (!AddMenuItem(sCmd, sCaption)) return;
		MenuItem mi = getLastMenuItem();
		if (mi == null) return;
		if (sImage == null || sImage.equalsIgnoreCase("")) return;
		String fullPath = DebetApp.getAppPlugLoc() + "icons/" + sImage + ".gif";
		File f = new File(fullPath );
		if (!f.exists()) {
			fullPath = DebetApp.getDefault().getWrkDir() + "icons/" + sImage + ".gif";
		}
		if (!new File(fullPath).exists()) return;
		Image img = getImageRegistry().get(fullPath);
		if (img == null) {
			ImageData id = new ImageData(fullPath);
    		img = new Image(null, id);
    		getImageRegistry().put(fullPath, img);
		}
		mi.setImage(img);		
	}
	 public void AddMenuItem(String sCmd, String sCaption, int nIcon) {
			// The item is still added when the icon code is unknown; such codes leave strIcon
			// empty and set no image.
			if (!AddMenuItem(sCmd, sCaption)) return;
			MenuItem mi = getLastMenuItem();
			if (mi == null) return;
			String strIcon = "";
			switch (nIcon) {
			case 0: strIcon = "add"; break;
			case 1: strIcon = "copy"; break;
			case 2: strIcon = "edit"; break;
			case 3: strIcon = "del"; break;
			case 4: strIcon = "export"; break;
			case 5: strIcon = "import"; break;
			case 6: strIcon = "find"; break;
			case 7: strIcon = "findx"; break;
			case 8: strIcon = "param"; break;
			case 9: strIcon = "prnlist"; break;
			case 10: strIcon = "form"; break;
			case 11: strIcon = "viewdoc"; break;
			case 12: strIcon = "frm_lst"; break;
			case 1000: strIcon = "check"; break;
			case 1001: strIcon = "radio"; break;
		}	
		if (!strIcon.equalsIgnoreCase("")){			
			// graph custom item icon
			   Image img = getImageRegistry().get(strIcon);
			
			    if (img == null) {
	    				ImageData id = new ImageData(DebetApp.getAppPlugLoc() + "icons/" + strIcon + ".gif");
	    				img = new Image(null, id);
	    				getImageRegistry().put(strIcon, img);
			    	}
			    mi.setImage(img);
		}
	}
	
	public ImageRegistry getImageRegistry() {
		if (imgReg == null) {
			imgReg = new ImageRegistry();
		}
		return imgReg;
	}
	
	public void runTreeMenu(String sID) {
		// The select handler receives the command id and this tree; without a handler, a chosen
		// item does nothing.
		if (objSelectMenuHandler != null)
			jsEng.callObjectMethod(objSelectMenuHandler, sSelectMenuFunc, new Object[] {sID, this});
	}
}
