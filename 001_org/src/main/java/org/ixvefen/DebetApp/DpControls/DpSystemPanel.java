/*
 * Renders one titled forms panel inside a DpSystemBar, or inside any composite, and turns clicks
 * on its hyperlink items into a script call. addItem records every item and, for main items, adds
 * an image hyperlink whose activation calls onSelect with that item's ID. onSelect passes the ID
 * and the panel to the function set by setSelectHandler, through a JSEngine that each panel
 * creates for itself. The default link image is loaded once and shared by all panels through a
 * static field.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.nebula.widgets.collapsiblebuttons.CollapsibleButtons;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class DpSystemPanel  {
	String icon = null;
	Vector<DpPanelItem> items = new Vector<DpPanelItem>();
	CollapsibleButtons itemList = null;
	DpSystemBar parent = null;
	FormToolkit toolkit;
	Form main = null;
	SelectionAdapter itemSelAdapter = null;
	MouseAdapter mouseAdapter = null; 
	/**
	 * Script object and function name called on selection; until setSelectHandler is called,
	 * activating a link does nothing.
	 */
	private Object selectHandler = null;
	private String selectFunction = "";
	private JSEngine jsEng = new JSEngine();
	/**
	 * Shared by all instances and loaded by the first panel built through the DpSystemBar
	 * constructor.
	 */
	static Image defaultImage = null;

	public DpSystemPanel(DpSystemBar parent) {
		this.parent = parent;
		toolkit = parent.getToolkit();
		// For a bar panel the form goes into the bar's scrolled panel container with style 0.
		if ( parent.getCtrl() instanceof Composite ) {
			build((Composite)parent.getPanelContainer(), 0); 
		}
		if ( defaultImage == null )
			defaultImage = DebetApp.getImage(DebetApp.getAppPlugLoc()+"icons/ti.gif");
	}
	
	/**
	 * Standalone variant: it makes its own toolkit, leaves parent null and does not load
	 * defaultImage.
	 */
	public DpSystemPanel(Composite parent, int style) {
		toolkit = new FormToolkit(parent.getDisplay());
		build(parent, style);
	}
	
	private void build(Composite parent, int style) {
		// The form gets a decorated heading that shows the caption, and body items sit in one
		// column with a 20-pixel side margin.
		main = toolkit.createForm(parent);
		toolkit.decorateFormHeading(main);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth=20;
		main.getBody().setLayout(gl);  
		// Layout data is set only when the parent uses a GridLayout; the form then fills the width
		// but takes no extra height.
		if ( parent.getLayout() instanceof GridLayout ) {
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);	
			main.setLayoutData(gd);
		}
	}
	
	public void onSelect(String sID) {
		// The script function receives the item ID first and this panel second.
		if ( selectHandler != null ) {
			jsEng.callObjectMethod(selectHandler, selectFunction, 
					new Object[] { sID, this } );
		}
	}
	
	public void setCaption(String text) {
		main.setText(text);
	}
	
	public String getCaption() {
		return main.getText();
	}
	
	public void openExpandPanel() {
		
	}
	public void closeExpandPanel() {
		
	}
	
	/**
	 * Overload without an image; a main item added this way shows the shared default image.
	 */
	public void addItem(String sID, String sCaption, boolean isMain) {
		addItem(sID, sCaption, isMain, null);
	}
	
	/**
	 * Items given an image file are always main, so they always get a hyperlink.
	 */
	public void addItem(String sID, String sCaption, String imgFile) {
		addItem(sID, sCaption, true, imgFile);
	}

	// item in body 
	public void addItem(final String sID, String sCaption, boolean isMain, String imgFile) {
		 // Every item is recorded, but only main items get a visible link; other items exist only
		 // in the items list.
		 DpPanelItem item = new DpPanelItem(sID, sCaption, isMain);
		 items.add(item);
		 if ( isMain ) {
		   // add hyperlink
			 ImageHyperlink link  =  toolkit.createImageHyperlink(main.getBody(), SWT.NONE);
		     link.setText(sCaption);
		     link.addHyperlinkListener(new IHyperlinkListener() {         
            @Override
            public void linkExited(HyperlinkEvent e) {             
            }
            
            @Override
            public void linkEntered(HyperlinkEvent e) {             
            }
            
            @Override
            public void linkActivated(HyperlinkEvent e) {
            	onSelect(sID);
            }
        });
		     // A null or empty path falls back to defaultImage, which stays null for standalone
		     // panels unless a bar panel has loaded it.
		     if ( imgFile != null && ! imgFile.isEmpty()  ) {
		    	 link.setImage( DebetApp.getImage(imgFile) );
		     } else 
				 link.setImage( defaultImage );

		 }
		 // The layout pass runs two levels above the form (for bar panels, the scrolled form
		 // holding the panel container), so the new link gets space.
		 main.getParent().getParent().layout(true, true);
	}
	
	public void setSelectHandler(Object obj, String func) {
		selectHandler = obj;
		selectFunction = func;		
	}
	
	
	class DpPanelItem {
	  public String ID;
	  public String text;
	  public boolean isMain;
	  public DpPanelItem(String sID, String sCaption, boolean isMain) {
		  ID = sID;
		  text = sCaption;
		  this.isMain = isMain;
	  }
	}
	
	/**
	 * Disposing the form also disposes its links; the items list is left as it is.
	 */
	public void dispose() {
		 main.dispose();
	}	
}
