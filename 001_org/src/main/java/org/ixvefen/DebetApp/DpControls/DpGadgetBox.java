/*
 * Lays out gadgets in rows: a toolbar with refresh-all, add and settings sits above a vertical
 * SashForm. Each child of that SashForm is a horizontal SashForm row holding up to `column`
 * gadgets. rebuild finds gadgets.xml, disposes this box's widgets and lets the shared dialog
 * builder build the layout again from that file. An optional background thread refreshes every
 * gadget on a fixed period, posting each refresh to the UI thread, and it ends when autoRefresh is
 * cleared.
 */
package org.ixvefen.DebetApp.DpControls;

import java.io.File;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.ixvefen.DebetApp.DpXMLDialogBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpGadgetBox {
	SashForm  mainSash;
	Composite  parent;
	Composite  mainComposite;
	DpXMLDialogBuilder  dlgBuilder;
	Thread  refreshThread =null;
	Vector<DpGadget> gadgets =new Vector<DpGadget>();
	Vector<SashForm> rows =new Vector<SashForm>();
	boolean autoRefresh =false;
	/**
	 * Auto-refresh interval in seconds.
	 */
	int refreshPeriod =60;
	/**
	 * Most gadgets a row may hold before addGadget starts a new row.
	 */
	int column =1;
	Composite toolBarComp;
	String sXmlFile ="";
	
	/**
	 * Without a dialog builder, rebuild does nothing.
	 */
	public DpGadgetBox(Composite parent,int col) {
		this.parent =parent;
		column =col;
		init();
	}
	
	public DpGadgetBox(Composite parent,int col,DpXMLDialogBuilder dlgBuilder) {
		this.parent =parent;
		column =col;
		this.dlgBuilder=dlgBuilder;
		init();
	}
	
	public void init() {
		mainComposite =new Composite(parent,SWT.NONE);
		GridLayout gl =new GridLayout(1,false);
		gl.marginWidth =0;
		gl.marginHeight =0;
		gl.verticalSpacing =0;
		mainComposite.setLayout(gl);
		
		GridData gd=new GridData();
		gd.grabExcessHorizontalSpace =true;
		gd.grabExcessVerticalSpace =true;
		gd.horizontalAlignment =SWT.FILL;
		gd.verticalAlignment =SWT.FILL;
		mainComposite.setLayoutData(gd);
		
		// Disposing the box clears the flag that keeps the refresh loop running.
		mainComposite.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {	
				stopRefreshThread();
			}
		});
		gd=new GridData();
		gd.grabExcessHorizontalSpace =true;
		gd.horizontalAlignment =SWT.FILL;
		toolBarComp =new Composite(mainComposite,SWT.BORDER);
		toolBarComp.setLayoutData(gd);
		// Reuses the zero-margin layout of the main composite.
		toolBarComp.setLayout(gl);
		ToolBar toolBar =new ToolBar(toolBarComp,SWT.FLAT);
		ToolItem item =new ToolItem(toolBar,SWT.PUSH);
		item.setText(DebetApp.UR(Messages.getString("DpGadget.REFRESH")));
		item.setData("ID","REFRESH");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				refresh();
			}
		});
		
		item =new ToolItem(toolBar,SWT.SEPARATOR);
		item =new ToolItem(toolBar,SWT.NONE);
		item.setText(DebetApp.UR(Messages.getString("DpGadget.ADDGADGET")));
		item.setData("ID","ADD");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// rebuild runs right after showWindow returns, reloading the layout from file.
				DebetApp.getDefault().showWindow("gadgets/list.xml","XMLDLG",null,parent);
				rebuild();
			}
		});
		
		item =new ToolItem(toolBar,SWT.SEPARATOR);
		item =new ToolItem(toolBar,SWT.PUSH);
		item.setText(DebetApp.UR(Messages.getString("DpGadget.SETTINGS")));
		item.setData("ID","SETTINGS");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DebetApp.getDefault().showWindow("gadgets/settings.xml","XMLDLG",null,parent);
				rebuild();
			}
		});
		
		gd =new GridData();
		gd.grabExcessHorizontalSpace =true;
		gd.grabExcessVerticalSpace =true;
		gd.horizontalAlignment =SWT.FILL;
		gd.verticalAlignment =SWT.FILL;
		mainSash =new SashForm(mainComposite,SWT.VERTICAL);
		mainSash.setLayout(new FillLayout());
		mainSash.setLayoutData(gd);
	}
	
	public SashForm addRow() {
		SashForm sash =new SashForm(mainSash,SWT.HORIZONTAL);
	    sash.setLayout(new FillLayout());
	    rows.add(sash);
	    return sash;
	}
	
	/**
	 * Fills the last row first. SashForm.getWeights has one entry per child, so with column 2 and
	 * a last row already holding 2 gadgets, a new row is started.
	 */
	public DpGadget addGadget() {
		SashForm sash =rows.isEmpty() ? addRow() : rows.get(rows.size()-1);
		if(sash.getWeights().length>=column) sash=addRow();
		DpComposite comp =new DpComposite(sash,SWT.BORDER);
		GridData gd =new GridData();
		gd.grabExcessHorizontalSpace =true;
		gd.grabExcessVerticalSpace =true;
		gd.horizontalAlignment =SWT.FILL;
		gd.verticalAlignment =SWT.FILL;
		comp.setLayoutData(gd);	
			
		DpGadget gadget =addGadget(comp);
		return gadget;
	}
	
	/**
	 * The gadget gets a new task but has no box parent and no settings element, so closing it does
	 * not rebuild the box.
	 */
	public DpGadget addGadget(Composite parent) {
		DpTask task =new DpTask(DebetApp.getDefault());
		DpGadget gadget =new DpGadget(parent,task);
		gadgets.add(gadget);
		return gadget;
	}
	
	public DpGadget addGadget(Composite parent,Element ctrl) {
		DpGadget gadget =new DpGadget(parent,this,ctrl);
		gadgets.add(gadget);
		return gadget;
	}	
	
	/**
	 * A zero height hint keeps the hidden bar from leaving a gap in the grid layout.
	 */
	public void hideToolBar() {
		toolBarComp.setVisible(false);
		GridData gd =new GridData();
		gd.heightHint=0;
		toolBarComp.setLayoutData(gd);
	}
	
	public void showToolBar() {
		toolBarComp.setVisible(true);
		GridData gd =new GridData();
		gd.horizontalAlignment =SWT.FILL;
		gd.grabExcessHorizontalSpace =true;
		toolBarComp.setLayoutData(gd);
	}
	
	/**
	 * Order matters: rows are cleared and the main composite is disposed, which also stops
	 * auto-refresh. Then the file is parsed and its first Controls element is built into the
	 * original parent. Finally the grandparent is laid out again before the scripts run.
	 */
	public void rebuild() {
		String sFile =getXmlFile();
		File file =new File(sFile);
		if(!file.exists() || dlgBuilder==null) return;
		clear();
		mainComposite.dispose();	
		dlgBuilder.parse(file);
		Element elemRoot =dlgBuilder.getFormElement();
		NodeList nodes = elemRoot.getElementsByTagName("Controls");
		dlgBuilder.buildCtrlArea(parent,(Element)nodes.item(0));
		parent.getParent().layout(false,true);
		dlgBuilder.runScripts();
	}
	
	/**
	 * Checks the user directory first, then userData/gadgets under the work dir, and otherwise
	 * returns the script dir's copy without checking that it exists.
	 */
	public String getXmlFile() {
		sXmlFile=DebetApp.getDefault().getUserDirectory()+"gadgets.xml";
		if(!new File(sXmlFile).exists())
			sXmlFile=DebetApp.getDefault().getWrkDir()+"userData/gadgets/"+"gadgets.xml";
		if(!new File(sXmlFile).exists())
			sXmlFile=DebetApp.getDefault().getScriptDir()+"gadgets/"+"gadgets.xml";
		return sXmlFile;
	}
	
	/**
	 * Disposing a row also disposes the gadget composites inside it; mainSash itself is kept.
	 */
	public void clear() {
		for(int i=0;i<rows.size();i++) {
			rows.get(i).dispose();
		}
		rows.clear();
		gadgets.clear();
	}
	
	public int gadgetCount(){
		return gadgets.size();
	}
	
	public SashForm getCtrl(){
		return mainSash;
	}
	
	public Composite getParent(){
		return parent;
	}
	
	public void setRefreshPeriod(int i) {
		refreshPeriod =i;
	}
	
	/**
	 * Exceptions are swallowed for each gadget so that one failure does not stop the others.
	 */
	public void refresh() {
		for(int i=0;i<gadgets.size();i++){
			try {
				DpGadget gadget =gadgets.get(i);
				gadget.refresh();
			} catch (Exception e){
				
			}
		}
	}
	
	/**
	 * Clears the flag for any earlier loop, then sets it before starting the new thread. Each pass
	 * checks the database connection for each gadget and ends the thread once it is offline.
	 * Refreshes go through asyncExec because SWT widgets may only be touched on the UI thread.
	 */
	public void runRefreshThread() {
		stopRefreshThread();
		
		refreshThread =new Thread(
			new Runnable() {
				public void run(){
					while(autoRefresh) {
						try {
							for(int i=0;i<gadgets.size();i++){
								try {
									boolean isConnected =DebetApp.getDefault().getDBManager().isConnected();
									if(!isConnected) {
										stopRefreshThread();
										return;
									}
									DpGadget gadget =gadgets.get(i);
									Display.getDefault().asyncExec(new Runnable(){
										public void run() {
											try {	
												gadget.refresh();
											} catch (Exception e){
												System.err.println(e);
											}
										}
									});
									
								} catch (Exception e){
									System.err.println(e);
								}
							}
							// With the default period of 60, this sleeps 60000 ms between passes.
							Thread.sleep(refreshPeriod*1000);
						} catch (Exception e){
							System.err.println(e);
						}
					}
				}
			});
		autoRefresh =true;
		refreshThread.start();
	}
	
	/**
	 * Only clears the flag, so a sleeping loop ends only after its current sleep, up to
	 * refreshPeriod seconds later.
	 */
	public void stopRefreshThread() {
		autoRefresh =false;
	}
}
