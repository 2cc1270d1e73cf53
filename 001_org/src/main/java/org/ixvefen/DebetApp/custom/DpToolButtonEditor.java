/*
 * Runs a modal dialog that creates or edits a toolbar command (a DpToolItem). doAdd and doEdit put
 * a working item into useItem, then call initControls, which builds the shell and fills it from
 * that item. They then call open, which spins the SWT event loop until the shell closes. The Save
 * button copies the controls back into useItem through save and sets isSave; closing without
 * saving sets useItem to null. That is how callers tell a confirmed result from a cancel. The
 * subsystem checkboxes are turned into a compact filter string by getFilter, and fillCtrl reads
 * that string back through the toolbar manager's isShow.
 */
package org.ixvefen.DebetApp.custom;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.DpCombo;
import org.ixvefen.DebetApp.DpControls.DpFileChooser;
import org.ixvefen.DebetApp.DpControls.DpHotKeyEx;
import org.ixvefen.DebetApp.DpSysItem;
import org.ixvefen.DebetApp.DpToolItem;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

public class DpToolButtonEditor
{
	private Shell parent;
	private Shell shell;
	
	private DebetApp app;
	/**
	 * Working copy edited by the dialog; doAdd returns it as is, and doEdit copies it back into
	 * the caller's item, so null here means the user cancelled.
	 */
	private DpToolItem useItem = null;
	/**
	 * Set only by save and read by the shell-close listener, so it must be true before the shell
	 * is closed from the Save button.
	 */
	private boolean isSave = false;
	
	Text txtUA;
	Text txtRU;
	Button btnFile;
	DpFileChooser fcFile;
	Text txtParam;
	Button chkModal;
	
	Button btnExec;
	DpFileChooser txtExec;
	
	Button btnSys;
	Text txtSys;
	
	Button btnSysAll;
	/**
	 * One checkbox per subsystem, in the order returned by getSysList; each carries the subsystem
	 * label under the "FILTER" data key.
	 */
	ArrayList<Button> chkSys;
	
	ArrayList<Button> alBtnImg;
	Label icon = null;
	/**
	 * Icon name without extension that save stores; set from the item, from fillCtrl, or from the
	 * icon picker.
	 */
	String imageFile = null;
	/**
	 * Image name used when the item has no image descriptor, or when imageFile is still null at
	 * save time.
	 */
	String defaultImageFile = "blank";  //$NON-NLS-1$
	
	Button btnOk;
	Button btnCncl;
	
	DpCombo comboType;
	
	DpHotKeyEx hotKeyCtrl;
	
	public DpToolButtonEditor(Shell parShell, DebetApp app)
	{
		this.parent = parShell;
		this.app = app;
	}
	
	/**
	 * Builds a fresh shell on every call, so one editor instance can serve several doAdd/doEdit
	 * calls; useItem must already be set, because the icon section reads it directly.
	 */
	private void initControls()
	{
		GridData gd  = null;
		isSave = false;
		// Disposes the shell left over from an earlier session before the fields are pointed at
		// new widgets.
		if(shell != null && !shell.isDisposed()){
			shell.dispose();
		}
		if(chkSys != null)
			chkSys = null;
		if(alBtnImg != null)
			alBtnImg = null;
		
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
		shell.setLayout(new GridLayout(2, false));
		shell.setText(DebetApp.UR(Messages.getString("DpToolButtonEditor.EDIT_COMMAND"))); //$NON-NLS-1$
		
		// Closing by any route other than Save (Cancel, window close) discards the working item,
		// so doAdd returns null and doEdit leaves the caller's item untouched.
		shell.addShellListener(new ShellAdapter(){
			public void shellClosed(ShellEvent e){
				if(!isSave)
					useItem = null;
				super.shellClosed(e);
			}
		});
		
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		composite.setLayout(new GridLayout(2, false));
		
		Label label = new Label(composite, SWT.NONE);
		label.setText(DebetApp.UR(Messages.getString("DpToolButtonEditor.LOAD_DATA"))); //$NON-NLS-1$
		
		Button button = new Button(composite, SWT.PUSH);
		button.setText("..."); //$NON-NLS-1$
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showTree();
			}
		});
		
		
		Group grpName = new Group(shell, SWT.SHADOW_ETCHED_IN);
		grpName.setText(DebetApp.UR(Messages.getString("DpToolButtonEditor.NAME"))); //$NON-NLS-1$
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		grpName.setLayoutData(gd);
		grpName.setLayout(new GridLayout(2, false));
		
		Label lbl = new Label(grpName, SWT.NONE);
		lbl.setText(DebetApp.UR(Messages.getString("DpToolButtonEditor.NAMEUKR"))); //$NON-NLS-1$
		
		txtUA = new Text(grpName, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.widthHint = 200;
		txtUA.setLayoutData(gd);
		
		lbl = new Label(grpName, SWT.NONE);
		lbl.setText(DebetApp.UR(Messages.getString("DpToolButtonEditor.NAMERU")));  //$NON-NLS-1$

		txtRU = new Text(grpName, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		txtRU.setLayoutData(gd);
		
		
		Group grpAction = new Group(shell, SWT.SHADOW_ETCHED_IN);
		grpAction.setText(DebetApp.UR(Messages.getString("DpToolButtonEditor.DEAL"))); //$NON-NLS-1$
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		grpAction.setLayoutData(gd);
		grpAction.setLayout(new GridLayout(2, false));
		
		lbl = new Label(grpAction, SWT.NONE);
		lbl.setText(Messages.getString("DpToolButtonEditor.TYPE")); //$NON-NLS-1$
		lbl.setLayoutData(new GridData(SWT.RIGHT, SWT.NONE, false, false));
		
		comboType = new DpCombo(grpAction, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Each entry pairs a stored type key with a display text; getType returns the key, and
		// fillCtrl selects an entry by the item's stored key.
		comboType.addItem("l", DebetApp.UR(Messages.getString("DpToolButtonEditor.10"))); //$NON-NLS-1$ //$NON-NLS-2$
		comboType.addItem("d", DebetApp.UR(Messages.getString("DpToolButtonEditor.12"))); //$NON-NLS-1$ //$NON-NLS-2$
		comboType.addItem("w", DebetApp.UR(Messages.getString("DpToolButtonEditor.14"))); //$NON-NLS-1$ //$NON-NLS-2$
		comboType.addItem("e", DebetApp.UR(Messages.getString("DpToolButtonEditor.EXECFILE"))); //$NON-NLS-1$ //$NON-NLS-2$
		comboType.addItem("s", DebetApp.UR(Messages.getString("DpToolButtonEditor.SYSTEM_COMMAND"))); //$NON-NLS-1$ //$NON-NLS-2$
		comboType.addItem("r", Messages.getString("DpToolButtonEditor.SCRIPT")); //$NON-NLS-1$ //$NON-NLS-2$
		comboType.setValue("l"); //$NON-NLS-1$
		
		
		
		
		lbl = new Label(grpAction, SWT.NONE);
		lbl.setText(DebetApp.UR(Messages.getString("DpToolButtonEditor.HANDLER"))); //$NON-NLS-1$
		lbl.setLayoutData(new GridData(SWT.RIGHT, SWT.NONE, false, false));
		
		txtSys = new Text(grpAction, SWT.BORDER);
		txtSys.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		lbl = new Label(grpAction, SWT.NONE);
		lbl.setText(DebetApp.UR(Messages.getString("DpToolButtonEditor.PARAM"))); //$NON-NLS-1$
		lbl.setLayoutData(new GridData(SWT.RIGHT, SWT.NONE, false, false));
		
		txtParam = new Text(grpAction, SWT.BORDER);
		txtParam.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		
		Group grpSys = new Group(shell, SWT.SHADOW_ETCHED_IN);
		grpSys.setText(DebetApp.UR(Messages.getString("DpToolButtonEditor.SUBSYSTEMS"))); //$NON-NLS-1$
		grpSys.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fillSys(grpSys);

		
		Composite grpImg = new Composite(shell, SWT.NONE);
		grpImg.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		grpImg.setLayout(new GridLayout(5, false));
		
		Label lIcon = new Label(grpImg, SWT.NONE);
		lIcon.setText(DebetApp.UR(Messages.getString("DpToolButtonEditor.ICON"))); //$NON-NLS-1$
		
		icon = new Label(grpImg, SWT.NULL);
		// An item without an image descriptor is first given the default name, so a descriptor
		// exists before createImage is called.
		if(useItem.getImageDescriptor() == null){
			useItem.setImage(defaultImageFile);
			icon.setImage(useItem.getImageDescriptor().createImage());
		}else
			icon.setImage(useItem.getImageDescriptor().createImage());
		
		imageFile = useItem.getImage();
		
		Button butt = new Button(grpImg, SWT.PUSH);
		butt.setText(DebetApp.UR("...")); //$NON-NLS-1$
		butt.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The picker is told the current name so it can mark the icon in use; the stored
				// name is the file name cut at its first dot, so "print.gif" becomes "print".
				DpIconContainer dpic = new DpIconContainer(shell);
				dpic.setAlreadyUseIcon(imageFile);
				File fileIcon = dpic.open();
				if (fileIcon != null){
					ImageData id = new ImageData(fileIcon.getAbsolutePath());
					icon.setImage(ImageDescriptor.createFromImageData(id).createImage());
					imageFile = fileIcon.getName().substring(0, fileIcon.getName().indexOf("."));
				}
			}
		});
		
		lbl = new Label(grpImg, SWT.NONE);
		lbl.setText(DebetApp.UR(Messages.getString("DpToolButtonEditor.HOTKEY"))); //$NON-NLS-1$
		
		hotKeyCtrl = new DpHotKeyEx(grpImg, SWT.BORDER);
		gd = new GridData();
		gd.widthHint = 120;
		hotKeyCtrl.setLayoutData(gd);
		
		Composite cmpButtons = new Composite(shell, SWT.NONE);
		cmpButtons.setLayout(new GridLayout(3, false));
		cmpButtons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		gd = new GridData(SWT.END, SWT.CENTER, true, true);
		gd.widthHint = 80;
		btnOk = new Button(cmpButtons, SWT.PUSH);
		btnOk.setText(DebetApp.UR(Messages.getString("DpToolButtonEditor.SAVE"))); //$NON-NLS-1$
		btnOk.setLayoutData(gd);
		btnOk.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e) 
					{
						// save must run before close, because close fires the shell listener,
						// which clears useItem unless isSave is already true.
						save();						
						shell.close();
					}
				});
		
		gd = new GridData(SWT.END, SWT.CENTER, false, true);
		gd.widthHint = 80;
		btnCncl = new Button(cmpButtons, SWT.PUSH);
		btnCncl.setText(DebetApp.UR(Messages.getString("DpToolButtonEditor.CANCEL"))); //$NON-NLS-1$
		btnCncl.setLayoutData(gd);
		btnCncl.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e) 
					{
						shell.close();
					}
				});
		
		if(useItem != null)
			fillCtrl(useItem);

	}
	
	/**
	 * Lays out a "for all" checkbox followed by one icon label and checkbox per subsystem; every
	 * entry takes two grid cells.
	 */
	private void fillSys(Composite cmp)
	{
		ArrayList<DpSysItem> sysList = app.getOrgManager().getSysList();
		
		// The count is padded to the next multiple of five, and an exact multiple gets five more:
		// 7 systems give (7+5-2)/5*2 = 4 columns, and 10 give (10+5-0)/5*2 = 6.
		int nCols = (sysList.size() + 5 - (sysList.size() % 5)) / 5 * 2;
		cmp.setLayout(new GridLayout(nCols, false));
		chkSys = new ArrayList<Button>();
		
		// Empty label fills the icon cell in front of the "for all" checkbox, so it lines up with
		// the subsystem rows.
		Label lbl = new Label(cmp, SWT.NONE);
		btnSysAll = new Button(cmp, SWT.CHECK);
		btnSysAll.setText(DebetApp.UR(Messages.getString("DpToolButtonEditor.FOR_ALL"))); //$NON-NLS-1$
		btnSysAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doEnableSys();
			}
		});
		btnSysAll.setData("FILTER", ""); //$NON-NLS-1$ //$NON-NLS-2$
		for(DpSysItem sItem : sysList){
			File f = new File(sItem.iconFile);
			lbl = new Label(cmp, SWT.NONE);
			// The icon is loaded only when its file exists; otherwise the label stays blank and
			// the checkbox still appears.
			if(f.exists())
			{
				Image img = DebetApp.getImage(sItem.iconFile);  
				lbl.setImage(img);
			}
			Button chkS = new Button(cmp, SWT.CHECK | SWT.LEFT);
			chkS.setText(DebetApp.UR(sItem.name));
			chkS.setData("FILTER", sItem.label); //$NON-NLS-1$
			chkSys.add(chkS);
		}
	}
	
	
	/**
	 * When "for all" is checked, the individual subsystem checkboxes are greyed out, since
	 * getFilter then ignores them.
	 */
	private void doEnableSys()
	{
		boolean bUseAll = btnSysAll.getSelection();
		for(Button btnSys : chkSys)
			btnSys.setEnabled(!bUseAll);
	}

	/**
	 * Copies an item's fields into the controls; a failure while loading the image is swallowed,
	 * so the icon keeps whatever it showed before.
	 */
	private void fillCtrl(DpToolItem item)
	{
		txtUA.setText(item.getUA());
		txtRU.setText(item.getRU());
		
		txtSys.setText(item.getCommand());
		comboType.setValue(item.getType());
		txtParam.setText(item.getPars());
		try{
			String im = item.getImage();
			if(!im.equals("")) //$NON-NLS-1$
			{
				this.imageFile = im;
				// A bare name is taken as a GIF under the working directory's icons folder, so
				// "print" loads <wrkDir>icons/print.gif.
				if(!im.contains(".")) { //$NON-NLS-1$
					im += ".gif"; //$NON-NLS-1$
				}
				im = app.getWrkDir() + "icons/" + im; //$NON-NLS-1$
				ImageData id = new ImageData(im); 
				icon.setImage(ImageDescriptor.createFromImageData(id).createImage());
			}
		}
		catch(Exception ex){
			
		}
		
		// An empty filter means every subsystem: "for all" is checked and each subsystem box is
		// cleared.
		if("".equalsIgnoreCase(item.getFilter())){  //$NON-NLS-1$
			this.btnSysAll.setSelection(true);
			Iterator<Button> chkIter = this.chkSys.iterator();
			while(chkIter.hasNext()){
				Button butt = chkIter.next(); 
				butt.setSelection(false);
			}
		}else{
			// Otherwise each checkbox is set by asking the toolbar manager whether the filter
			// string covers that subsystem's label.
			for(Button bSys : chkSys) {
				bSys.setSelection(app.getToolBarManager().isShow(item.getFilter(), 
						bSys.getData("FILTER").toString())); //$NON-NLS-1$
			}
		}
		hotKeyCtrl.setValue(item.getHotKey());
		
		// Brings the enabled state of the subsystem boxes in line with the "for all" selection
		// just applied.
		doEnableSys();
	}
	
	private void doEnableCommands()
	{
		fcFile.setEnabled(btnFile.getSelection());
		txtParam.setEnabled(btnFile.getSelection());
		chkModal.setEnabled(btnFile.getSelection());

		txtExec.setEnabled(btnExec.getSelection());
		
		txtSys.setEnabled(btnSys.getSelection());
	}
	
	/**
	 * Edits a blank item; returns the new item if the user saves, or null if the dialog is
	 * cancelled.
	 */
	public DpToolItem doAdd()
	{
		useItem = new DpToolItem();
		initControls();
		open();
		return useItem;
	}
	
	/**
	 * Edits a copy so a cancelled dialog leaves the caller's item unchanged; changes are copied
	 * back only when useItem survives the close.
	 */
	public DpToolItem doEdit(DpToolItem item)
	{
		useItem = new DpToolItem();
		
		useItem.setUA(item.getUA());
		useItem.setRU(item.getRU());
		useItem.setCommand(item.getCommand());
		useItem.setType(item.getType());
		useItem.setPars(item.getPars());
		useItem.setFilter(item.getFilter());
		useItem.setImage(item.getImage());
		useItem.setHotKey(item.getHotKey());
		initControls();
		open();
		
		if(useItem != null)
		{
			item.setUA(useItem.getUA());
			item.setRU(useItem.getRU());
			item.setCommand(useItem.getCommand());
			item.setType(useItem.getType());
			item.setPars(useItem.getPars());
			item.setFilter(useItem.getFilter());
			
			item.setImage(useItem.getImage());
			item.setHotKey(useItem.getHotKey());
		}
		
		return item;
	}
	
	/**
	 * Blocks the caller by pumping display events until the shell is disposed or hidden; this lets
	 * doAdd and doEdit read useItem once the dialog finishes.
	 */
	private void open()
	{
		doEnableSys();
		
		shell.pack();
		shell.setVisible(true);
		
		boolean bRet = false;
		while (!shell.isDisposed() && shell.isVisible())
		{
			try 
			{
				// An exception from an event handler is printed instead of ending the loop, so the
				// dialog stays usable.
				bRet = shell.getDisplay().readAndDispatch();
			} catch (Exception ex) 
			{
				System.err.println(ex.getMessage());
			}
			
			// Sleeps only when no event was dispatched, so the loop does not spin the CPU while
			// idle.
			if(!bRet)
				shell.getDisplay().sleep();
		}
	}

	private String getCommand()
	{
		return txtSys.getText(); 
	}
	private String getType()
	{
		return comboType.getValue().toString();
	}
	
	/**
	 * Returns "" for all subsystems. When fewer than half are checked it lists the checked labels;
	 * otherwise it lists the unchecked labels after "!". Each list is joined with "_" and loses
	 * its trailing "_". With six labels A to F: only A gives "A"; A, B and C give "!D_E_F"; none
	 * gives "!A_B_C_D_E_F". All six checked leaves just "!", and cutting its last character yields
	 * "".
	 */
	private String getFilter()
	{
		if(btnSysAll.getSelection())
			return ""; //$NON-NLS-1$
		//check or uncheck mode
		int maxLength = chkSys.size();
		int realLength = 0;
		String filter = ""; //$NON-NLS-1$
		String unFilter = "!"; //$NON-NLS-1$
		for(Button check : chkSys) {
			if (check.getSelection()) {
				filter+= check.getData("FILTER") + "_"; //$NON-NLS-1$ //$NON-NLS-2$
				realLength++;
			} else {
				unFilter+= check.getData("FILTER") + "_"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if(realLength > 0 && realLength < maxLength/2){
			return filter.substring(0, filter.length() - 1);
		}
		else{
			return unFilter.substring(0, unFilter.length() - 1);
		}
	}
	
	/**
	 * Moves the control values into useItem and marks the session as saved; the parameter text is
	 * kept only while its field is enabled, otherwise it is stored as empty.
	 */
	private void save()
	{
		useItem.setUA(txtUA.getText());
		useItem.setRU(txtRU.getText());
		useItem.setCommand(getCommand());
		useItem.setType(getType());
		useItem.setHotKey(hotKeyCtrl.getValue().toString());
		useItem.setPars(txtParam.getEnabled() ? txtParam.getText() : ""); //$NON-NLS-1$
		useItem.setFilter(getFilter());
		if(imageFile != null){
			useItem.setImage(imageFile);
		}
		else
			useItem.setImage(defaultImageFile);
		
		isSave = true;
	}
	
	
	/**
	 * Resets text fields and every subsystem checkbox, so a following fillCtrl starts from a clean
	 * state; the type, icon and hot key are left for fillCtrl to overwrite.
	 */
	private void clearCtrls()
	{
		txtUA.setText(""); //$NON-NLS-1$
		txtRU.setText(""); //$NON-NLS-1$
		txtParam.setText(""); //$NON-NLS-1$
		txtSys.setText(""); //$NON-NLS-1$
		
		btnSysAll.setSelection(false);
		for(Button btn : chkSys)
		{
			btn.setSelection(false);
		}
	}
	
	/**
	 * Lets the user pick an existing menu entry and loads its attributes into the working item.
	 * The hot key is not among those attributes, so fillCtrl keeps the item's current one.
	 */
	private void showTree()
	{
		DpMenuAsTree dptc = new DpMenuAsTree(shell);
		Element element = dptc.open();
		if(element != null)
		{
			useItem.setUA(element.getAttribute("ua")); //$NON-NLS-1$
			useItem.setRU(element.getAttribute("ru")); //$NON-NLS-1$
			useItem.setCommand(element.getAttribute("command")); //$NON-NLS-1$
			useItem.setType(element.getAttribute("type")); //$NON-NLS-1$
			useItem.setPars(element.getAttribute("par")); //$NON-NLS-1$
			useItem.setFilter(element.getAttribute("filter")); //$NON-NLS-1$
			useItem.setImage(element.getAttribute("image")); //$NON-NLS-1$

			clearCtrls();
			fillCtrl(useItem);
		}
	}
	
}
