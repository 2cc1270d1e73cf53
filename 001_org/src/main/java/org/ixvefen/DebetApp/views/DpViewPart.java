/*
 * Hosts a form in an Eclipse view, built from a script file by a DpXMLDialogBuilder and bound to a
 * DpTask that scripts reach under the name "FORM". createPartControl must run before runView,
 * because runView, setFocus and refresh all use the parent composite it stores. runView loads
 * content once: a ".js" file becomes a simple grid, and any other file is parsed as an XML form
 * whose first Controls element is built before the form's scripts run. Validation, messages and
 * the dispose callback are all routed through the task and its script engine.
 */
package org.ixvefen.DebetApp.views;

import java.io.File;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.IDpInputControl;
import org.ixvefen.DebetApp.DpTask;
import org.ixvefen.DebetApp.DpXMLDialogBuilder;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpViewPart extends ViewPart
{
	/**
	 * Parent composite from createPartControl; it receives a FillLayout so the built content fills
	 * the view.
	 */
	private Composite content = null;
	
	private DpTask					task				= null;
	private DpXMLDialogBuilder				dlgBuilder		= null;
	/**
	 * Script object called from dispose with an empty function name and this view as its only
	 * argument.
	 */
	Object 						disposeHandler 	= null;

	/**
	 * Set on the first runView call, so each later call returns at once, even when the first call
	 * closed the view for a missing file.
	 */
	boolean bLoaded=false;
	
	@Override
	public void createPartControl(Composite parent)
	{
		content=parent;
		content.setLayout(new FillLayout());
	}
	
	/**
	 * Registers the view as "FORM" and includes sys/main.js, so both are in place before any form
	 * script runs.
	 */
	public void setTask(DpTask tsk)
	{
		task=tsk;
		task.AddObject("FORM", this);
		task.include("sys/main.js");
	}
	
	/**
	 * Only the first colon splits off a module ID: "acc:forms/a.xml" gives rootDir =
	 * getModulePath("acc")+"/scripts/" and sFile "forms/a.xml". Without a colon the task's script
	 * directory is used.
	 */
	public void runView(String sFile)
	{
		if(bLoaded)
			return;
		bLoaded=true;
		if(task==null)
		{
			setTask(new DpTask(DebetApp.getDefault()));
		}
		
		String rootDir = task.getSys().getScriptDir();
		int n = sFile.indexOf(":");
		if(n!=-1)
		{
			String moduleID = sFile.substring(0, n);

			rootDir = task.getSys().getModulePath(moduleID)+"/scripts/"; 
			sFile = sFile.substring(n + 1);
		}
			
		// A file that does not exist hides the view instead of building it.
		if(!new File(rootDir+sFile).exists())
		{		
			close();
			return;
		}
		
		dlgBuilder = new DpXMLDialogBuilder(task);
		dlgBuilder.setLanguage((Integer)DebetApp.getDefault().getPar("language"));
		
		// The grid script receives only the relative name, not rootDir.
		if(sFile.endsWith(".js"))
		{
			dlgBuilder.buildSimpleGrid(content);
			dlgBuilder.loadSimpleGridScript(sFile);
			content.layout(true);
			
		}else {
			
			dlgBuilder.parse(new File(rootDir+sFile));	
			Element elemRoot = dlgBuilder.getFormElement();
			NodeList nodes = elemRoot.getElementsByTagName("Controls");
			
			// An outer one-column grid composite wraps an inner composite that fills and grabs
			// vertical space; the controls go into the inner one.
			Composite comp=dlgBuilder.addComposite(content,"",new GridData());
			GridLayout gl=new GridLayout(1, false);
			comp.setLayout(gl);
			GridData gd= new GridData(GridData.FILL_BOTH);
			gd.grabExcessVerticalSpace=true;
			Composite ctrlComp =dlgBuilder.addComposite(comp,"", gd);
			
			dlgBuilder.buildCtrlArea(ctrlComp, (Element) nodes.item(0));
			
			// Scripts run only after the controls are built and laid out.
			content.layout(true);
			dlgBuilder.runScripts();
		}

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

	public void setCaption(String sCaption)
	{
		setPartName(sCaption);
	}
	
	public void setImage(String imjFile)
	{
		try
		{
			org.eclipse.swt.graphics.Image img = DebetApp.getImage(imjFile);
			this.setTitleImage(img);
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
	}
	
	public String getCaption()
	{
		return getPartName();
	}
	
	public void close()
	{
	    this.getSite().getPage().hideView(this);
	}
	
	public void setFocus()
	{
		if(content!=null)	
			content.setFocus();
	}
	
	public void refresh()
	{
	    content.layout(true);
	}

	//util part of message call by setMessageHandler
	Object msgHandler=null;
	String funcMsg="";
	public void setMessageHandler(Object obj,String sFunc)
	{
	    msgHandler=obj;
	    funcMsg=sFunc;
	}
	
	/**
	 * Calls the handler's funcMsg with {sID, par}; setMessageHandler and a task must already be
	 * set.
	 */
	public void sendMessage(String sID,Object par)
	{
	    task.getScriptEngine().callObjectMethod(msgHandler, funcMsg, new Object[]{sID,par});
	}
	//end of util part
	
	public DpXMLDialogBuilder getDialogBuilder()
	{
		return dlgBuilder;
	}
	
	public void setDisposeHandler(Object obj)
	{
		disposeHandler=obj;
	}
	
	/**
	 * The dispose handler runs before task.onClose, and the task is then cleared, so a second
	 * dispose makes no script calls.
	 */
	public void dispose() 
	{
	   
	    if(task!=null)
        {
	        if (disposeHandler!=null)
	        {
                task.getScriptEngine().callObjectMethod(disposeHandler, "", new Object[]{this});
	        }
            task.onClose();
            task=null;
        }
        dlgBuilder=null;
        super.dispose();
	}
}
