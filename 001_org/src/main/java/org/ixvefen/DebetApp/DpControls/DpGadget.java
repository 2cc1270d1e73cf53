/*
 * Builds one dashboard panel inside a given composite: a title row with a bold clickable caption
 * and refresh, expand and close buttons, followed by a body that a DpXMLDialogBuilder builds from
 * XML. When the panel is created from a settings element, that element's attributes set its width,
 * visibility, caption, buttons and ID. They also name a form file, which setTask resolves, parses
 * and builds with script support. Scripts can register a handler object and function name for
 * refresh, close and expand, and those actions call them through the task's script engine. Closing
 * removes the settings element, saves its document and asks the owning DpGadgetBox to rebuild.
 */
package org.ixvefen.DebetApp.DpControls;

import java.io.File;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.ixvefen.DebetApp.DpXMLDialogBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpGadget {
	public Composite	ctrlComp;
	Label		caption;
	DpXMLDialogBuilder  dlgBuilder;
	/**
	 * Settings element for this panel. It stays null with the (Composite, DpTask) constructor, and
	 * then parsing, removal on close and saveXML are all skipped.
	 */
	Element   xmlElement =null;
	DpGadgetBox parent;
	DpTask		task;
	ToolBar		toolBar;
	/**
	 * Form path chosen by setTask. It stays null when no task attribute is given or a module path
	 * comes back empty.
	 */
	String		fileForm;
	public String  ID ="";
	public int width =100;
	public boolean visible = true;
	
	/**
	 * A null handler means no script call: refresh does nothing, close goes ahead without asking,
	 * and expand opens the form in a new dialog.
	 */
	private Object refreshHandler=null;
	private String  refreshFunction="";
	private Object closeHandler=null;
	private String  closeFunction="";
	private Object expandHandler=null;
	private String  expandFunction="";
	
	public DpGadget(Composite comp,DpTask task) {
		ctrlComp =comp;
		this.task =task;
		init();
	}
	
	/**
	 * Creates its own task and ends it through onClose when the composite is disposed. xmlElement
	 * is assigned before init because init parses it.
	 */
	public DpGadget(Composite comp,DpGadgetBox parent,Element xml) {
		task =new DpTask(DebetApp.getDefault());
		ctrlComp =comp;
		this.parent =parent;
		xmlElement=xml;
		ctrlComp.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {	
				if(task!=null) task.onClose();
			}
		});
		init();
	}
	
	/**
	 * Builds the title row and then the builder. The toolbar items must be created in the order
	 * refresh, expand, close, because the set*Enable methods look them up by index 0, 1 and 2.
	 * dlgBuilder must exist before parseSettingsXML runs.
	 */
	public void init() {
		GridData gd =new GridData();
		gd.grabExcessHorizontalSpace =true;
		gd.horizontalAlignment =SWT.FILL;
		Composite title =new Composite(ctrlComp,SWT.NONE);
		title.setLayoutData(gd);
		title.setLayout(new GridLayout(2,false));
		caption =new Label(title,SWT.CENTER);
		caption.setLayoutData(gd);
		FontData fd =caption.getFont().getFontData()[0];
		fd.setStyle(SWT.BOLD);
		caption.setFont(new Font(null,fd));
		caption.addMouseMoveListener(new MouseMoveListener(){
			public void mouseMove(MouseEvent e) {
				caption.setCursor(caption.getDisplay().getSystemCursor(SWT.CURSOR_HAND)); 
			}
		});
		caption.addMouseListener(new MouseListener(){
			public void mouseUp(MouseEvent e) {
			}
			// Pressing on the caption does the same as the expand button.
			public void mouseDown(MouseEvent e) {
				expand();
			}
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
		toolBar =new ToolBar(title,SWT.FLAT);
		ToolItem item =new ToolItem(toolBar,SWT.PUSH);
		item.setToolTipText(DebetApp.UR(Messages.getString("DpGadget.REFRESH")));
		Image image =DebetApp.getImage(DebetApp.getAppPlugLoc()+"icons/refresh.gif");
		item.setImage(image);
		item.setData("ID","REFRESH");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				refresh();
			}
		});
		item =new ToolItem(toolBar,SWT.PUSH);
		item.setToolTipText(DebetApp.UR(Messages.getString("DpGadget.FULLSCREEN")));
		image =DebetApp.getImage(DebetApp.getAppPlugLoc()+"icons/Zoom-3.gif");
		item.setImage(image);
		item.setData("ID","EXPAND");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				expand();
			}
		});
		
		item =new ToolItem(toolBar,SWT.PUSH);
		item.setToolTipText(DebetApp.UR(Messages.getString("DpGadget.CLOSEGADGET")));
		image =DebetApp.getImage(DebetApp.getAppPlugLoc()+"icons/close_blue.gif");
		item.setImage(image);
		item.setData("ID","CLOSE");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});
		
		dlgBuilder =new DpXMLDialogBuilder(task);
		// The language parameter must be an Integer or null; any other type throws
		// ClassCastException.
		dlgBuilder.setLanguage((Integer)task.getSys().getPar("language"));
		
		if(xmlElement!=null) {
			parseSettingsXML();
		}
	}
	
	/**
	 * A DOM getAttribute call returns "" for a missing attribute, so the empty checks are what
	 * skip absent settings. The caption text is set here before setTask, which lets build keep it
	 * instead of the form's own text.
	 */
	public void parseSettingsXML() {
		String sID=xmlElement.getAttribute("ID");
		String sText =xmlElement.getAttribute("text");
		String sImage =xmlElement.getAttribute("image");
		String sToolTip =xmlElement.getAttribute("tooltip");
		String sTask =xmlElement.getAttribute("task");
		String sRefresh =xmlElement.getAttribute("refresh");
		String sExpand =xmlElement.getAttribute("expand");
		String sClose =xmlElement.getAttribute("close");
		String sPar =xmlElement.getAttribute("par");
		String sWidth =xmlElement.getAttribute("width");
		String sVisible =xmlElement.getAttribute("visible");
		
		try {
			// A non-numeric width is ignored, so the default of 100 stays.
			if((sWidth!=null) && (!sWidth.equals("")))
				width=Integer.parseInt(sWidth);
		} catch(Exception e) {
		}
		// Only the exact value "false" hides the panel or disables a button; any other value
		// leaves it unchanged.
		if((sVisible!=null) && (sVisible.equals("false")))
			visible=false;
			
		if((sImage!=null) && (!sImage.equals(""))) setImage(sImage);
		if((sText!=null) && (!sText.equals(""))) setText(sText);
		if((sToolTip!=null) && (!sToolTip.equals(""))) ctrlComp.setToolTipText(DebetApp.UR(sToolTip));
		if((sRefresh!=null) && (sRefresh.equals("false"))) setRefreshEnable(false);
		if((sExpand!=null) && (sExpand.equals("false"))) setExpandEnable(false);
		if((sClose!=null) && (sClose.equals("false"))) setCloseEnable(false);
		
		if((sID!=null) && (!sID.equals(""))) setID(sID);
		// Because absent attributes come back as "", setMenuMode receives "" when there is no par
		// attribute.
		if(sPar!=null) task.setMenuMode(sPar);
		
		if((sTask!=null) && (!sTask.equals(""))) setTask(sTask);
		
		// Child elements of the settings element are built into the panel after the task form.
		if(xmlElement.hasChildNodes())
			dlgBuilder.buildCtrlArea(ctrlComp,xmlElement);
	}
	
	/**
	 * Resolves the form in this order. If a colon sits past index 1, it names a module:
	 * "acc:sales" gives module "acc" and the path modulePath +
	 * "/scripts/gadgets/sales/gadget.xml". Otherwise the method tries a folder under
	 * userData/gadgets, then a folder under the script dir's gadgets, and last it treats the name
	 * as a file under the script dir.
	 */
	public void setTask(String sTask) {
		String rootDir =task.getSys().getScriptDir();
		String userDir =task.getSys().getWrkDir()+"/userData/";
		if(sTask.indexOf(":")>1) {
			int n=sTask.indexOf(":");
			String sModule=sTask.substring(0,n);
			sTask=sTask.substring(n+1);
			String sPath =DebetApp.getDefault().getModulePath(sModule);
			if(!sPath.equals("")) {
				fileForm=sPath+"/scripts/gadgets/"+sTask+"/gadget.xml";
			}
		} else if((new File(userDir+"gadgets/"+sTask)).isDirectory())
			fileForm=userDir+"gadgets/"+sTask+"/gadget.xml";
		else if((new File(rootDir+"gadgets/"+sTask)).isDirectory())
			fileForm=rootDir+"gadgets/"+sTask+"/gadget.xml";
		else fileForm=rootDir+sTask;

		// A form that is missing or unresolved is skipped silently, leaving only the title row.
		if(fileForm==null || !new File(fileForm).exists()) return;		
		dlgBuilder.parse(new File(fileForm));
		// main.js and the FORM object are registered before build, so the scripts that build runs
		// can use them.
		task.include("sys/main.js");
		task.AddObject("FORM",this);
		build();
	}	
	
	/**
	 * Registers this panel under its ID with the task and in the control map, so getControl(ID)
	 * returns the panel itself.
	 */
	public void setID(String sID) {
		ID=sID;
		task.AddObject(ID,this);
		dlgBuilder.getControlMap().put(ID,this);
	}
	
	/**
	 * Builds only the first Controls element of the parsed form, then runs its scripts. The form's
	 * text is used only if no caption was set earlier.
	 */
	public void build(){
		Element elemRoot =dlgBuilder.getFormElement();
		NodeList nodes = elemRoot.getElementsByTagName("Controls");
		dlgBuilder.buildCtrlArea(ctrlComp,(Element)nodes.item(0));
		dlgBuilder.runScripts();
		String sText =elemRoot.getAttribute("text");
		if((sText!=null) && (!sText.equals("")) && (caption.getText().equals("")))
			setCaption(sText);
	}
	
	/**
	 * The name is resolved under the plugin's icons folder; a missing file adds nothing. The image
	 * is added below the title row and fills the remaining space.
	 */
	public void setImage(String sFile){	
		File file =new File(DebetApp.getAppPlugLoc()+"icons/"+sFile);
		if(!file.exists()) return;
		
		DpImage image =new DpImage(ctrlComp,SWT.CENTER);
		GridData gd =new GridData();
		gd.grabExcessHorizontalSpace =true;
		gd.grabExcessVerticalSpace =true;
		gd.horizontalAlignment =SWT.FILL;
		gd.verticalAlignment =SWT.FILL;
		image.setLayoutData(gd);
		image.setFileName(file.getAbsolutePath());		
	}
	
	
	/**
	 * Sets the caption and uses the same text as the tooltip of both the caption and the panel;
	 * setCaption changes only the caption.
	 */
	public void setText(String sText) {
		caption.setText(DebetApp.UR(sText));
		caption.setToolTipText(DebetApp.UR(sText));
  		ctrlComp.setToolTipText(DebetApp.UR(sText));
	}
	
	public void setCaption(String sText) {
		caption.setText(DebetApp.UR(sText));
	}
	
	
  	public void setPar(Object obj) {
  		task.setPar(obj);
  	}
	
	/**
	 * Controls that are not IDpInputControl get no validator.
	 */
	public void setValid(Object oCtrl,Object obj,String sFunc) {
		if(oCtrl instanceof org.ixvefen.DebetApp.DpControls.IDpInputControl)
			task.setValid((IDpInputControl)oCtrl,obj,sFunc);
	}
	
	 public boolean runValid(Object oCtrl) {
		 return task.validate(oCtrl);
	 }
	
	public void refresh() {
		Refresh();
	}
	
	/**
	 * Skipped when the database is offline or the composite is disposed or hidden. isDisposed is
	 * checked first, since isVisible on a disposed widget throws. While the handler runs, the
	 * refresh button shows a busy icon and is disabled, and both are restored afterwards.
	 */
	public void Refresh(){
		boolean isConnected =DebetApp.getDefault().getDBManager().isConnected();
		if(!isConnected || ctrlComp.isDisposed() || !ctrlComp.isVisible()) return;
		if(refreshHandler!=null) {
			ToolItem refreshItem =toolBar.getItem(0);
			Image image =refreshItem.getImage();
			refreshItem.setImage(DebetApp.getImage(DebetApp.getAppPlugLoc()+"icons/refresh2.gif"));	
			refreshItem.setEnabled(false);			
			
			task.getScriptEngine().callObjectMethod(refreshHandler,refreshFunction,new Object[] {this});
			
			refreshItem.setEnabled(true);			
			refreshItem.setImage(image);
		}
	}
	
	public void setActive(){
		
	}
	
	/**
	 * The close handler must return a Boolean; false cancels the close. The element is then
	 * removed and the whole document is saved, so the parent's rebuild re-reads the file without
	 * this panel.
	 */
	public void close(){
		if(closeHandler !=null ) {
			boolean bClose =(Boolean)task.getScriptEngine().callObjectMethod(closeHandler ,closeFunction,new Object[] {this});
			if(!bClose) return;
		}
		if(xmlElement!=null && xmlElement.getParentNode()!=null)
			xmlElement.getParentNode().removeChild(xmlElement);	
		saveXML();
		if(parent!=null) parent.rebuild();
	}
	
	/**
	 * Without a handler, opens fileForm in a new task that copies this task's menu mode, external
	 * parameter and caption.
	 */
	public void expand(){
		if(expandHandler==null) {
			DpTask newTask =new DpTask(DebetApp.getDefault());
			newTask.setMenuMode(task.getMenuMode());
			newTask.setPar(task.getExtPar());
			newTask.setCaption(task.getCaption());
			newTask.runXMLDialog("//:"+fileForm,ctrlComp.getShell());
		} else task.getScriptEngine().callObjectMethod(expandHandler,expandFunction,new Object[] {this});
	}	
	
	public DpXMLDialogBuilder  getDialogBuilder(){
		return dlgBuilder;
	}
	
	public Shell getShell() {
		return ctrlComp.getShell();
	}
	
	public Composite getControlComposite(){
		return ctrlComp;
	}
	
	/**
	 * Returns the control map's keys, which are the IDs, not the controls.
	 */
	public Object[]  getControls(){
		return dlgBuilder.getControlMap().keySet().toArray();
	}
	
	public Object  getControl(String sID){
		return dlgBuilder.getControlMap().get(sID);
	}
	
	public String  getCaption(){
		return caption.getText();
	}
	
	public String  getText(){
		return caption.getText();
	}
	
	public DpTask getTask() {
		return task;
	}
	
	public String getID() {
		return ID;
	}
	
	public DpGadgetBox getParent(){
		return parent;
	}
	
	public Element getXMLElement() {
		return xmlElement;
	}
	
	/**
	 * Changes the settings element in memory only; nothing is written to disk until saveXML runs.
	 */
	public void setPar(String sPar,String sVal){
		if(xmlElement!=null)
			xmlElement.setAttribute(sPar,sVal);
	}
	
	public void saveXML() {
		String sFile=DebetApp.getDefault().getUserDirectory()+"gadgets.xml";
		saveXML(sFile);
	}
	
	/**
	 * Writes the whole owner document, which includes every element it holds, not just this
	 * panel's.
	 */
	public void saveXML(String sFile) {
		if(xmlElement==null) return;
		Document doc =((Document)xmlElement.getOwnerDocument());
		DebetApp.saveXml(doc,sFile);
	}
	
	/**
	 * Index 0 is the refresh item, 1 is expand and 2 is close, matching the order init creates
	 * them.
	 */
	public void setRefreshEnable(boolean enabled) {
		toolBar.getItem(0).setEnabled(enabled);
	}
	
	public void setExpandEnable(boolean enabled) {
		toolBar.getItem(1).setEnabled(enabled);
	}
	
	public void setCloseEnable(boolean enabled) {
		toolBar.getItem(2).setEnabled(enabled);
	}
	
	public void setRefreshHandler(Object handler,String func) {
		refreshHandler=handler;
		refreshFunction=func;
	}
	
	public void setCloseHandler(Object handler,String func) {
		closeHandler=handler;
		closeFunction=func;
	}
	
	public void setExpandHandler(Object handler,String func) {
		expandHandler=handler;
		expandFunction=func;
	}

}
