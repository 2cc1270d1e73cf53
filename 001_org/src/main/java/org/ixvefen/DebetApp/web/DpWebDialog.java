/*
 * Builds a modal or non-modal ThinWire dialog from a script file through DpWebDialogBuilder, bound
 * to a DpTask that exposes "FORM", "webApp" and an "AJAX" flag to scripts. open resolves the file
 * in the task's script directory only, hides the dialog if the file is missing, and builds either
 * a simple grid (".js") or the XML form's controls and buttons before showing it. The Add methods
 * place controls in the panel that buildInterface creates, so they need the XML path to have run.
 */
package org.ixvefen.DebetApp.web;

import java.io.File;
import java.util.ArrayList;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.ixvefen.DebetApp.web.controls.IDpInputControl;
import org.eclipse.swt.layout.GridData;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import thinwire.render.web.WebApplication;
import thinwire.ui.Application;
import thinwire.ui.Dialog;
import thinwire.ui.Panel;
import thinwire.ui.layout.TableLayout;

public class DpWebDialog extends Dialog
{
	private Element elemRoot;
	
	String	sScrDir		= null;
	String	sXmlFile	= null;
	
	/**
	 * Only stored here; open applies it to the dialog.
	 */
	boolean isModal=true;
	
	ArrayList<String> arrScripts=new ArrayList<String>();
	
	DpTask task=null;
	
	DpWebDialogBuilder dlgBuilder;

	boolean isTab=false;

	public DpWebDialog(String title)
	{
		super(title);
	}
	
	/**
	 * Registers the objects scripts expect and includes sys/main.js before any form script runs.
	 */
	public void setTask(DpTask tsk)
	{
		task=tsk;
		task.AddObject("FORM", this);
		task.AddObject("webApp", DebetWebApp.getInstance());
		task.include("sys/main.js");
		task.AddObject("AJAX", true);
	}
	
	public void setModal(boolean value) 
	{
         isModal=value;	     
	}

	public void open(String sFile)
	{
		setResizeAllowed(true);
		
		// A non-modal dialog is sized to the whole inner area of the application frame.
		if(!isModal)
		{
		   super.setModal(false);
		   WebApplication webApp = (WebApplication)Application.current();
		   
		   setBounds(0,0,webApp.getFrame().getInnerWidth(),webApp.getFrame().getInnerHeight());
		}else
		{
		   super.setModal(true);
		   setWaitForWindow(true);
	    }
		
		if(task==null)
			setTask(new DpTask(DebetApp.getDefault()));

		// Unlike the Eclipse view, no "module:" prefix is resolved here.
		if(!new File(task.getSys().getScriptDir() + sFile).exists())
		{
			close();
			return;
		}
		
		dlgBuilder = new DpWebDialogBuilder(task);
		dlgBuilder.setLanguage((Integer)task.getSys().getPar("language"));

		if(sFile.endsWith(".js"))
		{
			dlgBuilder.buildSimpleGrid(this);
			dlgBuilder.loadSimpleGridScript(sFile);
		}else
		{
			dlgBuilder.parse(new File(task.getSys().getScriptDir() + sFile));
			buildInterface();
			dlgBuilder.runScripts();
		}

		setVisible(true);
		
		System.out.println("CLOSE AJAX");
	}
	
	private TableLayout ctrlCompLayout;
	protected void buildInterface()
	{
		Element elemRoot = dlgBuilder.getFormElement();
		NodeList nodes = elemRoot.getElementsByTagName("Controls");
        String sAlign;
        
    	new Panel(); 
    	
    	// One-cell table layout; the panel's limit "0, 0, 1, 1" puts it in that cell.
    	ctrlCompLayout = new TableLayout(new double[][]
		{
		  {0.0},
		  {0.0},
		}, 2, 2);
		
		setLayout(ctrlCompLayout);
		
		if(!isTab)
		{
			ctrlComp = new Panel();
			sAlign = ((Element) nodes.item(0)).getAttribute("align");
		}
		
    	ctrlComp.setLimit("0, 0, 1, 1");
		
    	getChildren().add(ctrlComp);
		
		// Controls come from the first Controls element, and buttons are added to the dialog from
		// the form root.
		dlgBuilder.buildCtrlArea(ctrlComp,(Element) nodes.item(0));
		
		dlgBuilder.createButtons(this, elemRoot);
	}
	
	public void setValid(IDpInputControl oCtrl,Object obj,String sFunc)
	{ 
		task.setValid(oCtrl, obj, sFunc);
	}

	public boolean runValid(Object oCtrl)
	{
	    boolean isOk = true;
        isOk = isOk && task.validate(oCtrl);		
		return isOk;
	}
    
	public void setImage(String sImage)
	{
		
	}

	public void setCaption(String sCaption)
	{
		setTitle(sCaption);
	}
	
	public String getCaption()
	{
		return getTitle();
	}
	
	/**
	 * Only hides the dialog.
	 */
	public void close()
	{
		setVisible(false);
	}
    
	/**
	 * Controls that are not IDpInputControl are ignored.
	 */
	public void setValid(Object oCtrl, Object obj, String sFunc) 
	{
		if(oCtrl instanceof IDpInputControl)
			task.setValid((IDpInputControl) oCtrl, obj, sFunc);
	}
	
	public void setFocus() 
	{
		super.setFocus(true);
	}

	public void AddCheckBox(String text, String sID) 
	{
		dlgBuilder.addCheckBox(ctrlComp.getChildren(), sID, text);
	}

	 /**
	  * Set only by buildInterface, so after a ".js" open the Add methods have no panel.
	  */
	 Panel ctrlComp = null;
	 
	public void AddComboBox(String text, String sID) 
	{
		dlgBuilder.addComboBox(ctrlComp.getChildren(), text, new String[0], new String[0], new GridData(), sID,0);
	}
	
	public void AddDate(String text, String sID) 
	{
		dlgBuilder.addDate(ctrlComp.getChildren(), sID, text);
	}

	public void AddEditTextAndText(String text, String sID, int nWidth,
	                                        String sIDText, int nWidthText)
	{
		dlgBuilder.addLabel(ctrlComp.getChildren(), text);	              
	}


	public void AddNMsEdit(String text, String[] sID, Object[] nWidth, int n) 
	{
		dlgBuilder.addNMsEdit(ctrlComp.getChildren(), text, sID, nWidth, n);	
	}

	public void AddTextField(String text, String sID, int nWidth)
	{
		dlgBuilder.addTextField(ctrlComp.getChildren(), sID, text, nWidth);
	}
	
	public void AddLabel(String text,boolean bBorder) {
		dlgBuilder.addLabel(ctrlComp.getChildren(), text, bBorder);
	}
}
