/*
 * Shows an Eclipse view holding a vertical bar with up to four sections: bases, organizations,
 * systems and help. Which sections are shown, and whether each is expanded, is kept in
 * DebetAppView.xml in the user directory. That file is read when the view is built and written
 * again when the bar is disposed. createList toggles sections on or off and records each change in
 * the file. update() clears the bases, organizations and systems lists and refills them from
 * deb.orgMng. The noUpdate flag stops update() from running while a system click is being passed
 * to orgMng.
 */
package org.ixvefen.DebetApp;

import com.swtplus.widgets.PList;
import com.swtplus.widgets.PListItem;
import com.swtplus.widgets.list.SimpleListStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.nebula.widgets.collapsiblebuttons.AbstractSettings;
import org.eclipse.swt.nebula.widgets.collapsiblebuttons.CollapsibleButtons;
import org.eclipse.swt.nebula.widgets.collapsiblebuttons.CustomButton;
import org.eclipse.swt.nebula.widgets.collapsiblebuttons.IButtonListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.ViewPart;
import org.mozilla.javascript.NativeObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebetAppView extends ViewPart {

	/**
	 * Application singleton, set first in createPartControl because sUsrFile, the menus and every
	 * update() go through it.
	 */
	DebetApp deb;
	ExpandBar orgTree;
	/**
	 * Each ExpandItem field keeps its reference after its section is hidden, so it may point to a
	 * disposed item; the matching list field is what becomes null.
	 */
	ExpandItem baseItem=null;
	ExpandItem orgItem=null;
	ExpandItem sysItem=null;
	ExpandItem helpItem=null;
	PList basList=null;
	CollapsibleButtons orgList=null;
	/**
	 * Remembers which CollapsibleButtons instance already has the click listener, so a refill adds
	 * no second listener, while a section that is recreated gets one for its new instance.
	 */
	CollapsibleButtons orgListListened=null;
	CollapsibleButtons sysList=null;
	CollapsibleButtons sysListListened=null;
	CollapsibleButtons helpList=null;
	String sUsrFile=null;
	/**
	 * Set only while a system button click calls orgMng.setSys, so any update() call made during
	 * that call returns at once.
	 */
	boolean noUpdate=false;
	/**
	 * Filled by updateBaseList and read by setActive as the number of rows in basList, so both
	 * must run in the same update pass.
	 */
	ArrayList<JDpOrgManager.DpOrgItem> orgs=null;
	/**
	 * Maps a section's XML element name to its live ExpandItem; save() uses it to write back the
	 * current expanded state of each section.
	 */
	HashMap<String,ExpandItem> itemMap=new HashMap<String,ExpandItem>();



	/**
	 * Builds the bar, restores the saved sections and hooks saving to disposal; the dispose
	 * listener is added before load so the bar's layout is written when it goes away.
	 */
	public void createPartControl(Composite parent) {
		deb=DebetApp.getDefault();
		// The path is needed by load() and by every save() call, so it must be set before load
		// runs.
		sUsrFile=deb.getUserDirectory()+"DebetAppView.xml";
		parent.setLayout(new FillLayout());
		ExpandBar bar=new ExpandBar(parent,SWT.V_SCROLL);
		orgTree=bar;
		orgTree.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				save();
			}
		});
		// Sections are created in file order, and each new ExpandItem is added at the end of the
		// bar, so the file order becomes the on-screen order.
		load();
		bar.setSpacing(8);
		parent.pack(true);

		// Re-lays out the button lists whenever the bar is resized or moved, so the buttons follow
		// the new width.
		bar.addControlListener(new org.eclipse.swt.events.ControlListener() {
			public void refresh() {
				if (sysList!=null) sysList.layout(true,true);
				if (orgList!=null) orgList.layout(true,true);
				if (helpList!=null) helpList.layout(true,true);

			}
			public void controlResized(ControlEvent e) {
				refresh();
			}
			public void controlMoved(ControlEvent e) {
				refresh();
			}
		});
	}


	/**
	 * With no saved file, creates the directory and shows all four sections; otherwise each child
	 * element of the root turns on the section of that name and sets its expanded state.
	 */
	public void load() {
		File fUsr=new File(sUsrFile);
		if (!fUsr.exists() || !new File(fUsr.getParent()).isDirectory()){
			File dir = new File(fUsr.getParent());
			dir.mkdirs();
			// The false argument makes the directory writable for all users, not only its owner.
			dir.setWritable(true,false);
			// A null name toggles all four sections; at start each list is null, so each one is
			// created and written to the new file.
			createList(null);
		} else {
			try{
			// An element whose name matches none of the four section names, or repeats a name
			// already loaded, leaves createList returning null, so setExpanded throws and the
			// catch below ends the loop.
			Element appView=DebetApp.openXmlFile(sUsrFile, false,"").getDocumentElement();
			NodeList viewList=appView.getChildNodes();
			for(int nItem=0;nItem<viewList.getLength();nItem++){
				if (viewList.item(nItem) instanceof Element){
					Element view=(Element)viewList.item(nItem);
					ExpandItem curItem=createList(view.getNodeName());
					// Only the attribute value "1" expands a section; a missing attribute reads as
					// an empty string and leaves it collapsed.
					boolean isExpand=view.getAttribute("expand").equals("1");
					curItem.setExpanded(isExpand);
				}
			}
			}catch (Exception e){
				System.err.println("DebetAppView.load - "+e.getMessage());
			}
		}
	}

	/**
	 * Toggles the named section, or all four when sName is null: a shown section is collapsed and
	 * disposed, and a hidden one is created and appended. It returns the last item created in this
	 * call, or null when it only hid sections.
	 */
	public ExpandItem createList(String sName) {
		ExpandItem retItem=null;
		if (sName==null || sName.equals("showBaseWindow")) {
			// The list field, not the ExpandItem, decides if a section is shown; after disposal
			// only the list is set to null.
			if (basList!=null){
				baseItem.setExpanded(false);
				baseItem.dispose();
				basList=null;
			} else {
				retItem=createBaseList();
			}
			// Saving a disposed item removes its element from the file, so a section hidden here
			// is not restored by the next load.
			save("showBaseWindow",baseItem);
		}
		if (sName==null || sName.equals("showOrgWindow")) {
			if (orgList!=null){
				orgItem.setExpanded(false);
				orgItem.dispose();
				orgList=null;
			} else {
				retItem=createOrgList();
			}
			save("showOrgWindow",orgItem);
		}
		if (sName==null || sName.equals("showSysWindow")) {
			if (sysList!=null){
				sysItem.setExpanded(false);
				sysItem.dispose();
				sysList=null;
			} else {
				retItem=createSysList();
			}
			save("showSysWindow",sysItem);
		}
		if (sName==null || sName.equals("showHelpWindow")) {
			if (helpList!=null){
				helpItem.setExpanded(false);
				helpItem.dispose();
				helpList=null;
			} else {
				retItem=createHelpList();
			}
			save("showHelpWindow",helpItem);
		}
		// The lists of a section just created are empty, so they are filled here.
		update();
		// Rebuilt on every toggle so the check marks match the sections now shown.
		loadMenu();
		return retItem;
	}

	/**
	 * Replaces the bar's context menu with four check items, one for each section; each item is
	 * checked when its section is shown and calls createList with that section's name.
	 */
	private void loadMenu() {
		try{
		MenuItem mi;
		Menu menu=new Menu(orgTree);
		orgTree.setMenu(menu);
		mi=new MenuItem(menu,SWT.CHECK);
		mi.setText(DebetApp.UR(Messages.getString("DebetApp.BASES"))); //$NON-NLS-1$
		if (basList!=null) mi.setSelection(true);
		mi.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				createList("showBaseWindow");
			}
		});

		mi=new MenuItem(menu,SWT.CHECK);
		mi.setText(DebetApp.UR(Messages.getString("DebetApp.ORGANIZATIONS"))); //$NON-NLS-1$
		if (orgList!=null) mi.setSelection(true);
		mi.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				createList("showOrgWindow");
			}
		});

		mi=new MenuItem(menu,SWT.CHECK);
		mi.setText(DebetApp.UR(Messages.getString("DebetApp.SYSTEMS"))); //$NON-NLS-1$
		if (sysList!=null) mi.setSelection(true);
		mi.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				createList("showSysWindow");
			}
		});
		mi=new MenuItem(menu,SWT.CHECK);
		mi.setText(DebetApp.UR(Messages.getString("DebetApp.HELP"))); //$NON-NLS-1$
		// The help section is tested by its ExpandItem's disposal state, while the other three are
		// tested by their list fields.
		if (helpItem!=null && !helpItem.isDisposed())  mi.setSelection(true);
		mi.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				createList("showHelpWindow");
			}
		});
		}catch (Exception e){
			System.err.println("DebetAppView.loadMenu - "+e.getMessage());
		}
	}

	/**
	 * Stores the item under sId, replacing any item already stored under that name.
	 */
	private void addItem(String sId,ExpandItem item){
		try{
			if (itemMap!=null && itemMap.get(sId)!=null) itemMap.remove(sId);
			itemMap.put(sId,item);
		}catch (Exception e){
		}
	}

	/**
	 * Builds the help section, whose six buttons never change; it is not refilled by update().
	 * Each button's data is a command name that a click passes to DpTask.runSysCommandTask.
	 */
	private ExpandItem createHelpList() {
		try {
		    if (helpList!=null) return helpItem; 		// already exist

			// Prepare Control
			Composite compositeSys=new Composite(orgTree,SWT.NONE);
			compositeSys.setLayout(new FillLayout());

			// Prepare ExpandItem
			int itemIndex = orgTree.getItemCount ();
			// Using the current item count as the index appends the section after those already in
			// the bar.
			helpItem = new ExpandItem(orgTree, SWT.NONE, itemIndex);
			helpItem.setText(DebetApp.UR(Messages.getString("DebetApp.HELP"))); //$NON-NLS-1$
			helpItem.setHeight(200);
			helpItem.setControl(compositeSys);
			ImageData idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/help-2.gif"); //$NON-NLS-1$
			helpItem.setImage(new Image(null,idat));
			helpItem.setExpanded(true);

			// Buttons are 22 pixels high, with no toolbar, no resizing and a drawn border; the
			// other button sections use the same settings.
			helpList = new CollapsibleButtons(compositeSys, SWT.NONE, 0, null,
					new AbstractSettings() {
						public int getButtonHeight() {
							int height=22;
							return height;
						}
						public boolean showToolBar() {
							return false;
						}
						public boolean allowButtonResizing() {
							return false;
						}
						public boolean drawBorder() {
							return true;
						}
					}, null);
					idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/help.gif"); //$NON-NLS-1$
					Image img=new Image(null,idat);
					CustomButton btn=helpList.addButton(DebetApp.UR(Messages.getString("DebetApp.HELP_V12")),null,img,img);  //$NON-NLS-1$
					btn.setData("runHelpContext"); //$NON-NLS-1$

					idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/Movie.gif"); //$NON-NLS-1$
					img=new Image(null,idat);
					btn=helpList.addButton(DebetApp.UR(Messages.getString("DebetApp.HELP_VIDEO")),null,img,img);  //$NON-NLS-1$
			btn.setData("displayWebVideo"); //$NON-NLS-1$

					idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/docs_info.gif"); //$NON-NLS-1$
					img=new Image(null,idat);
					btn=helpList.addButton(DebetApp.UR(Messages.getString("DebetApp.HELP_DOCS")),null,img,img);  //$NON-NLS-1$
					btn.setData("displayWebDocs"); //$NON-NLS-1$

					idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/help_search.gif"); //$NON-NLS-1$
					img=new Image(null,idat);
					btn=helpList.addButton(DebetApp.UR(Messages.getString("DebetApp.HELP_FIND")),null,img,img);  //$NON-NLS-1$
					btn.setData("runHelpSearch"); //$NON-NLS-1$


					idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/web.gif"); //$NON-NLS-1$
					img=new Image(null,idat);
					btn=helpList.addButton(DebetApp.UR(Messages.getString("DebetApp.HELP_WEB")),null,img,img);  //$NON-NLS-1$
					btn.setData("displayOwnWeb"); //$NON-NLS-1$

					idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/Information.gif"); //$NON-NLS-1$
					img=new Image(null,idat);
					btn=helpList.addButton(DebetApp.UR(Messages.getString("DebetApp.HELP_ABOUT")),null,img,img);  //$NON-NLS-1$
					btn.setData("showAboutDialog"); //$NON-NLS-1$


			helpList.addButtonListener(new IButtonListener(){
				public void buttonClicked(CustomButton button, MouseEvent e) {
						Object data=button.getData();
						// Only String data is run, so a button with no data does nothing on click.
						if (data instanceof String){
							new DpTask(DebetApp.getDefault()).runSysCommandTask(data.toString());
						}
				}

				public void buttonDoubleClicked(CustomButton button,
						MouseEvent e) {
				}

				public void buttonEnter(CustomButton button, MouseEvent e) {
					System.out.println("buttonEnter");
				}

				public void buttonExit(CustomButton button, MouseEvent e) {
				}

				public void buttonHover(CustomButton button, MouseEvent e) {
				}

			});

			try{
			// Fits the section's height to the preferred height of its buttons; if that fails, the
			// height of 200 set above remains.
			helpItem.setHeight(helpList.getParent().computeSize(SWT.DEFAULT,SWT.DEFAULT).y);
			}catch (Exception e1){
			}
		} catch (Exception e1) {
		    System.err.println("DebetAppView.createHelpList: "+e1.getMessage()); //$NON-NLS-1$
		}
		return helpItem;
	}

	/**
	 * Builds the bases section as a single-selection list and its context menu. Its rows are added
	 * by updateBaseList, which stores each organization's Integer id as the row data that every
	 * menu action reads.
	 */
	private ExpandItem createBaseList(){
		if (basList!=null) return baseItem; 		// already exist

		// Prepare Control
		Composite compositeBase=new Composite(orgTree,SWT.NONE);
		compositeBase.setLayout(new FillLayout());
		SimpleListStrategy lstr=new SimpleListStrategy(0);
		basList=new PList(compositeBase,SWT.SINGLE ,lstr);
		FontData fd=new FontData("Verdana",10,SWT.NORMAL); //$NON-NLS-1$
		basList.setFont(new Font(null,fd));
		basList.setForeground(new Color(null,new RGB(3,24,39)));

		// Prepare ExpandItem
		int itemIndex = orgTree.getItemCount ();
		baseItem = new ExpandItem(orgTree, SWT.NONE, itemIndex);
		baseItem.setText(DebetApp.UR(Messages.getString("DebetApp.BASES"))); //$NON-NLS-1$
		baseItem.setHeight(100);
		baseItem.setControl(compositeBase);
		ImageData idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/fldrarch.gif"); //$NON-NLS-1$
		baseItem.setImage(new Image(null,idat));
		baseItem.setExpanded(true);

		MenuItem mi;
		Menu menu=new Menu(basList);
		basList.setMenu(menu);

		mi=new MenuItem(menu,SWT.CASCADE);
		mi.setText(DebetApp.UR(Messages.getString("DebetApp.MAKE_ACTIV"))); //$NON-NLS-1$
		mi.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// Makes the chosen entry the current one in orgMng, then update() redraws all
				// lists with the new active entry marked.
				int selectedOrg=(Integer)basList.getItem(basList.getSelectionIndex()).getData();
				deb.orgMng.setOrg(selectedOrg);
				update();
			}
		});

		// The settings, add and delete entries exist only for administrators; the make-active
		// entry is there for everyone.
		if (DebetApp.getDefault().getUserAccess().isAdministrator()){
			mi=new MenuItem(menu,SWT.SEPARATOR);
			idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/edit.gif"); //$NON-NLS-1$
			mi=new MenuItem(menu,SWT.CASCADE);
			mi.setText(DebetApp.UR(Messages.getString("DebetApp.SETINGS_BASE"))); //$NON-NLS-1$
			mi.setImage(new Image(null,idat));
			mi.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					int selectedItem=(Integer)basList.getItem(basList.getSelectionIndex()).getData();
					// An id of -1 is skipped for settings only; delete passes any id on to orgMng.
					if (selectedItem!=-1){
						deb.orgMng.setOrgBases(selectedItem);
						update();
					}
				}
			});

			idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/add.gif"); //$NON-NLS-1$
			mi=new MenuItem(menu,SWT.CASCADE);
			mi.setText(DebetApp.UR(Messages.getString("DebetApp.ADD_NEW"))); //$NON-NLS-1$
			mi.setImage(new Image(null,idat));
			mi.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					deb.orgMng.addOrg();
					update();
				}
			});

			idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/del.gif"); //$NON-NLS-1$
			mi=new MenuItem(menu,SWT.CASCADE);
			mi.setText(DebetApp.UR(Messages.getString("DebetApp.DEL"))); //$NON-NLS-1$
			mi.setImage(new Image(null,idat));
			mi.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					int selectedItem=(Integer)basList.getItem(basList.getSelectionIndex()).getData();
					deb.orgMng.deleteOrg(selectedItem);
					update();
				}
			});
		}

		return baseItem;
	}

	/**
	 * Builds the organizations section; its buttons and click listener are added later by
	 * updateOrgList, which stores each organization id as a String in the button data.
	 */
	private ExpandItem createOrgList(){
		if (orgList!=null) return orgItem; 		// already exist
		// Prepare Control
		Composite compositeOrg=new Composite(orgTree,SWT.NONE);
		compositeOrg.setLayout(new FillLayout());
		SimpleListStrategy lstr=new SimpleListStrategy(0);
		orgList = new CollapsibleButtons(compositeOrg, SWT.NONE, 0, null,
				new AbstractSettings() {
					public int getButtonHeight() {
						int height=22;
						return height;
					}
					public boolean showToolBar() {
						return false;
					}
					public boolean allowButtonResizing() {
						return false;
					}
					public boolean drawBorder() {
						return true;
					}
				}, null);
		orgList.setTogle(true);
		// Prepare ExpandItem
		int itemIndex = orgTree.getItemCount ();
		orgItem = new ExpandItem(orgTree, SWT.NONE, itemIndex);
		orgItem.setText(DebetApp.UR(Messages.getString("DebetApp.ORGANIZATIONS"))); //$NON-NLS-1$
		orgItem.setHeight(30);
		orgItem.setControl(compositeOrg);
		ImageData idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/orglist.gif"); //$NON-NLS-1$
		orgItem.setImage(new Image(null,idat));
		orgItem.setExpanded(true);

		MenuItem mi;
		Menu menu=new Menu(orgList);
		orgList.setMenu(menu);

		mi=new MenuItem(menu,SWT.CASCADE);
		idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/edit.gif"); //$NON-NLS-1$
		mi.setText(DebetApp.UR(Messages.getString("DebetApp.SETINGS_ORG"))); //$NON-NLS-1$
		mi.setImage(new Image(null,idat));
		mi.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// Edit and delete run only when the selected button has data; add needs no
				// selection.
				String selectedItem=(String)orgList.getSelection().getData();
				if (selectedItem!=null) {
					orgListEdit("EDIT"); //$NON-NLS-1$
				}
			}
		});

		mi=new MenuItem(menu,SWT.CASCADE);
		idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/add.gif"); //$NON-NLS-1$
		mi.setText(DebetApp.UR(Messages.getString("DebetApp.ADD_NEW"))); //$NON-NLS-1$
		mi.setImage(new Image(null,idat));
		mi.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				orgListEdit("ADD"); //$NON-NLS-1$
			}
		});

		mi=new MenuItem(menu,SWT.CASCADE);
		idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/del.gif"); //$NON-NLS-1$
		mi.setText(DebetApp.UR(Messages.getString("DebetApp.DEL"))); //$NON-NLS-1$
		mi.setImage(new Image(null,idat));
		mi.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				String selectedItem=(String)orgList.getSelection().getData();
				if (selectedItem!=null) {
					orgListEdit("DEL"); //$NON-NLS-1$
				}
			}
		});
		return orgItem;
	}

	/**
	 * Runs the orgparEdit.js task with a parameter object that carries the mode name EDIT, ADD or
	 * DEL.
	 */
	private void orgListEdit(String sMode){
		try{
			NativeObject obj=new NativeObject();
			NativeObject data=new NativeObject();
			// The mode is stored under the key "mode", with data passed as the start object; data,
			// not obj, is what the task receives.
			obj.put("mode",data,sMode);
			DpTask task=new DpTask(deb);
			task.setPar(data);
			task.runTask("r","orgparEdit.js");
		} catch (Exception e){
			System.err.println("DebetAppView.orgListEdit - "+e.getMessage());
		}

	}


	/**
	 * Builds the systems section; updateSysList adds its buttons, each holding the system label as
	 * data, and the click listener.
	 */
	private ExpandItem createSysList(){
		if (sysList!=null) return sysItem; 		// already exist
		// Prepare Control
		Composite compositeSys=new Composite(orgTree,SWT.NONE);
		compositeSys.setLayout(new FillLayout());
		SimpleListStrategy lstr=new SimpleListStrategy(0);
		sysList = new CollapsibleButtons(compositeSys, SWT.NONE, 0, null,
				new AbstractSettings() {
					public int getButtonHeight() {
						int height=22;
						return height;
					}
					public boolean showToolBar() {
						return false;
					}
					public boolean allowButtonResizing() {
						return false;
					}
					public boolean drawBorder() {
						return true;
					}
				}, null);
		sysList.setTogle(true);

		// Prepare ExpandItem
		int itemIndex = orgTree.getItemCount ();
		sysItem = new ExpandItem(orgTree, SWT.NONE, itemIndex);
		sysItem.setText(DebetApp.UR(Messages.getString("DebetApp.SYSTEMS"))); //$NON-NLS-1$
		sysItem.setHeight(200);
		sysItem.setControl(compositeSys);
		ImageData idat=new ImageData(DebetApp.getAppPlugLoc()+"icons/syslist.gif"); //$NON-NLS-1$
		sysItem.setImage(new Image(null,idat));
		sysItem.setExpanded(true);

		MenuItem mi;
		Menu menu=new Menu(sysList);
		sysList.setMenu(menu);
		mi=new MenuItem(menu,SWT.CASCADE);
		mi.setText(DebetApp.UR(Messages.getString("DebetApp.VIEW_PANEL"))); //$NON-NLS-1$
		mi.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// The system panel view opens only when the selected button carries String data,
				// which updateSysList always sets.
				Object data=sysList.getSelection().getData();
				if (data instanceof String){
					DebetApp.getDefault().showView("syspanel.xml","syspanel.xml",null); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		});

		return sysItem;
	}

	/**
	 * Adds one row for each entry from orgMng.getOrgList, with its icon, name and Integer id; it
	 * relies on update() having cleared the list first, or rows would be duplicated.
	 */
	private void updateBaseList(){
		if (basList==null) return;
		// Also kept in the orgs field, where setActive uses it to count the rows.
		orgs=deb.orgMng.getOrgList();
		if (orgs==null) return;
		int orgNum=orgs.size();
		for (int n=0;n<orgNum;n++){
			PListItem li=new PListItem(basList,SWT.NULL);
			ImageData data=new ImageData(orgs.get(n).iconFile);
			Image orgIm=new Image(null,data);
			li.setImage(orgIm);
			Integer id=orgs.get(n).id;
			li.setData(id);
			li.setText(orgs.get(n).name);
		}
		try{
			// Fits the section height to all rows now in the list.
			baseItem.setHeight(basList.getParent().computeSize(SWT.DEFAULT,SWT.DEFAULT).y);
		}catch (Exception e){
			System.err.println("DebetAppView.updateBaseList - "+e.getMessage());
		}
	}

	/**
	 * Clears and refills the organizations buttons for the current base and picks which
	 * organization is current. It returns early with an empty section when the database is not
	 * connected.
	 */
	public void updateOrgList(){
		if (orgList==null) return;
		try{
			// A small height while the list is empty; it is replaced by the computed height once
			// buttons are added.
			orgItem.setHeight(25);
			orgList.removeAllButtons();
			if (orgListListened!=orgList) {
			orgListListened=orgList;
			orgList.addButtonListener(new IButtonListener(){
				public void buttonClicked(CustomButton button, MouseEvent e) {
					Object curOrg = button.getData();
					if (curOrg instanceof Number || curOrg instanceof String){
						// A click makes that organization current: its id becomes ORGNOM in both
						// parameters and data, its text becomes CURRENT_ORG_NAME, and the caption
						// is refreshed.
						deb.setPar("ORGNOM",curOrg.toString()); //$NON-NLS-1$
						deb.setData("ORGNOM",curOrg.toString()); //$NON-NLS-1$
						deb.setData("CURRENT_ORG_NAME",button.getText()); //$NON-NLS-1$
						deb.refreshCaption();
					}
				}

				public void buttonDoubleClicked(CustomButton button,MouseEvent e) {
				}

				public void buttonEnter(CustomButton button, MouseEvent e) {
				}

				public void buttonExit(CustomButton button, MouseEvent e) {
				}

				public void buttonHover(CustomButton button, MouseEvent e) {
				}
			});
			}

			if (!deb.getDBManager().isConnected()) return;
			ArrayList<JDpOrgManager.DpOrgItem> orgs=deb.orgMng.getOrgListForBase();
			int orgKol=orgs.size();
			// With no organizations for this base, ORGNOM is reset to "0", so the next refill with
			// entries picks the first one.
			if (orgKol==0) {
				deb.setPar("ORGNOM","0"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			for (int n=0;n<orgKol;n++){
				Image orgIm=DebetApp.getImage(orgs.get(n).iconFile);
				CustomButton cb=orgList.addButton(orgs.get(n).name,orgs.get(n).name,orgIm,orgIm);
				Integer id=orgs.get(n).id;
				cb.setData(id.toString());
				Object curOrg=deb.getPar("ORGNOM"); //$NON-NLS-1$
				// The first button becomes current when there is no current id, the id is "0", or
				// it is the only entry. Example: ORGNOM "7" and ids 3 and 7 take the else branch
				// and select the second button; an id found in no button leaves ORGNOM unchanged
				// and nothing selected.
				if (n==0 && (curOrg==null || ((String)curOrg).equals("0") || orgKol==1)) { //$NON-NLS-1$
					orgList.selectItem(cb);
					deb.setPar("ORGNOM",id.toString()); //$NON-NLS-1$ //$NON-NLS-2$
					deb.setData("CURRENT_ORG_NAME",orgs.get(n).name); //$NON-NLS-1$
					deb.refreshCaption();
				} else if (curOrg.equals(id.toString())){
					orgList.selectItem(cb);
				}
				// Mirrors the ORGNOM parameter into the data store after each button, so both hold
				// the same id.
				deb.setData("ORGNOM",deb.getPar("ORGNOM")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Fits the section height to all the buttons now present.
			orgItem.setHeight(orgList.getParent().computeSize(SWT.DEFAULT,SWT.DEFAULT).y);
		}catch (Exception e){
			System.err.println("DebetAppView.updateOrgList - "+e.getMessage());
		}
	}

	/**
	 * Adds the click listener once per systems list, then one button for each entry from
	 * orgMng.getSysList, selecting the one whose label equals the current system; earlier buttons
	 * must already have been removed by removeAll.
	 */
	private void updateSysList(){
		if (sysList==null) return;
		if (sysListListened!=sysList) {
		sysListListened=sysList;
		sysList.addButtonListener(new IButtonListener() {
			public void buttonClicked(CustomButton button, MouseEvent e) {
				Object data=button.getData();
				if (data instanceof String){
					// noUpdate is set around setSys so that any update() reached while setSys runs
					// returns at once.
					noUpdate=true;
					deb.orgMng.setSys((String)data);
					noUpdate=false;
				}
			}
			public void buttonEnter(CustomButton button, MouseEvent e) {
				System.out.println("buttonEnter");
			}
			public void buttonExit(CustomButton button, MouseEvent e) {
			}
			public void buttonHover(CustomButton button, MouseEvent e) {
			}
			// A double click opens the system panel view, as the context menu entry does.
			public void buttonDoubleClicked(CustomButton button,MouseEvent e) {
				deb.showView("syspanel.xml","syspanel.xml",null); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		}

		ArrayList<DpSysItem> subs=deb.orgMng.getSysList();
		for(int i=0;i<subs.size();i++) {
			String imgName=subs.get(i).iconFile;
			Image img=DebetApp.getImage(imgName);
			CustomButton li=sysList.addButton(subs.get(i).name,null,img,img);
			String lbl=subs.get(i).label;
			if (lbl.equals(deb.getSystem())) {
				sysList.selectItem(li);
			}
			// The label is stored as the button data, and a click passes it to setSys.
			li.setData(lbl);
		}
		try{
			sysItem.setHeight(sysList.getParent().computeSize(SWT.DEFAULT,SWT.DEFAULT).y);
		}catch (Exception e){
			System.err.println("DebetAppView.updateSysList - "+e.getMessage());
		}
	}

	/**
	 * Marks the base row whose id equals nOrg with the databasec.gif icon, then refills the
	 * organizations list; without a bases section only the organizations list is refilled.
	 */
	private void setActive(int nOrg){
		if (basList==null) {
			updateOrgList();
			return;
		}
		String fileImage = DebetApp.getAppPlugLoc()+"icons/databasec.gif"; //$NON-NLS-1$
		Image orgIm=DebetApp.getImage(fileImage);
		// Uses the size of orgs as filled by updateBaseList in the same update pass, so every
		// index names an existing row.
		int num=orgs.size();
		for (int nItm=0;nItm<num;nItm++){
			// Integer.equals compares values, so the id stored as row data matches nOrg when the
			// numbers are equal.
			if (basList.getItem(nItm).getData().equals(new Integer(nOrg)))
				basList.getItem(nItm).setImage(orgIm);
		}
		basList.redraw();
		updateOrgList();
	}

	/**
	 * Sets the view's title to the product name, as setSite does when the view is attached.
	 */
	public void setFocus() {
		setPartName(Messages.getString("DebetApp.PRODUCTNAME")); //$NON-NLS-1$
	}

	protected void setSite(IWorkbenchPartSite site) {
		super.setSite(site);
		setPartName(Messages.getString("DebetApp.PRODUCTNAME")); //$NON-NLS-1$
	}


	/**
	 * Empties the bases, organizations and systems lists but not help, whose buttons are built
	 * once and never refilled.
	 */
	public void removeAll() {
		try {
			if (basList !=null) basList.removeAll();
			if (orgList !=null) orgList.removeAllButtons();
			if (sysList !=null) sysList.removeAllButtons();
		} catch (Exception e) {
			System.err.println("DebetAppView.removeAll - "+e.getMessage());
		}
	}

	public void dispose() {
		super.dispose();
	}


	/**
	 * Refreshes every data-driven section in a fixed order: clear all, fill bases, which also
	 * stores orgs, fill systems, mark the active base and refill organizations, then lay out the
	 * bar. An exception skips the steps after it.
	 */
	public void update() {
		if (noUpdate) return;
		try {
			removeAll();
			updateBaseList();
			updateSysList();
			setActive(deb.orgMng.getOrg());
			orgTree.layout(true,true);
		} catch (Exception e) {
			System.err.println("DebetAppView.update - "+e.getMessage());
			return;
		}
	}


	public ExpandBar getOrgTreeCtrl() {
		return orgTree;
	}

	/**
	 * Reads the current file, replaces or removes the element for one section, and writes the
	 * whole document back.
	 */
	public void save(String sName,ExpandItem eItem) {
		try{
		Document usrDoc=getXmlDoc();
		saveItem(sName,eItem,usrDoc.getDocumentElement());
		saveDoc(usrDoc,sUsrFile);
		}catch (Exception e){
			System.err.println("DebetAppView.save - "+e.getMessage());
		}
	}
	/**
	 * Rewrites the state of every section listed in the file that still has a live item in
	 * itemMap, so the expanded state at disposal is kept.
	 */
	public void save() {
		try{
		Document usrDoc=getXmlDoc();
		// The loop reads this copy, while each save call below rereads the file and moves that
		// section's element to its end. For elements A, B, C the file becomes B C A, then C A B,
		// then A B C, so the saved order is kept.
		NodeList	viewList=usrDoc.getDocumentElement().getChildNodes();
		for(int i=0;i<viewList.getLength();i++) {
			if (viewList.item(i) instanceof Element){
				Element viewItem=(Element)viewList.item(i);
				String sName=viewItem.getNodeName();
				ExpandItem eItem=null;
				if (itemMap.get(sName) instanceof ExpandItem) eItem=(ExpandItem)itemMap.get(sName);
				if (eItem==null || eItem.isDisposed()) continue;
				save(sName,eItem);
			}
		}
		}catch (Exception e){
			System.err.println("DebetAppView.save - "+e.getMessage());
		}
	}

	private void saveItem(String sName,ExpandItem eItem,Element eDoc) {
		try{
		// Looks for the first element with this tag name anywhere in the document, then removes it
		// from the root before rebuilding it.
		Element   list = (Element)((Document)eDoc.getOwnerDocument()).getElementsByTagName(sName).item(0);
		if (list!=null) eDoc.removeChild(list);
		else list=eDoc.getOwnerDocument().createElement(sName);
		// A disposed item leaves its element removed, which drops the section from the file.
		if (eItem.isDisposed()) return;
		list.setAttribute("text", eItem.getText()); //$NON-NLS-1$
		String isExpand="0"; //$NON-NLS-1$
		if (eItem.getExpanded()) isExpand="1"; //$NON-NLS-1$
		list.setAttribute("expand",isExpand); //$NON-NLS-1$
		// Appending puts the element last, matching a section just created, which is also placed
		// last in the bar.
		eDoc.appendChild(list);
		// Records the live item so the full save() can later find it by name.
		addItem(sName,eItem);
		}catch (Exception e){
			System.err.println("DebetAppView.saveItem - "+e.getMessage());
		}
	}


	/**
	 * Returns the saved document, or a new one with a DebetAppView root when the file is missing
	 * or openXmlFile returns null. It returns null when building fails, and the caller's catch
	 * then ends that save.
	 */
	private Document getXmlDoc() {
		Document  doc=null;
		DocumentBuilderFactory factory;
		factory=DocumentBuilderFactory.newInstance();
		try {
			if (!new File(sUsrFile).exists()){
				DocumentBuilder builder=factory.newDocumentBuilder();
				doc = builder.newDocument();
				doc.appendChild(doc.createElement("DebetAppView"));
			} else {
				doc=DebetApp.openXmlFile(sUsrFile, false, null);
				if (doc==null){
					DocumentBuilder builder=factory.newDocumentBuilder();
					doc = builder.newDocument();
					doc.appendChild(doc.createElement("DebetAppView"));
				}
			}
		} catch (Exception e) {
			return null;
		}
		return doc;
	}

	private void saveDoc(Document doc,String sPath) {
		File f=new File(sPath);
		try{
			// Creates the file if it does not exist; an error here is ignored and the write below
			// is still tried.
			f.createNewFile();
		} catch (Exception e){
		}
		try{
			// A Transformer from newTransformer() with no stylesheet copies the DOM tree unchanged
			// into the output stream.
			Transformer t=TransformerFactory.newInstance().newTransformer();
			FileOutputStream fos=new FileOutputStream(f);
			t.transform(new DOMSource(doc),new StreamResult(fos));
			fos.close();
		} catch (Exception e){
		}
	}
}
