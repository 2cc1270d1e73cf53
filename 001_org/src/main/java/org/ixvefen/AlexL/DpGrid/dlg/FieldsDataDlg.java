/*
 * Base class for a modal SWT dialog with a scrolling field area above a button row; subclasses
 * fill both through the empty buildFields and buildButtons hooks. open builds the shell through
 * buildDialog, adds an Escape-to-close key listener, and then runs the event loop until the shell
 * is disposed. retMode goes back to RET_CANCEL on open and on setVisible(true), so a subclass has
 * to set it to report any other result. The shell exists only after open, so setVisible,
 * setCaption and close depend on open having been called.
 */
package org.ixvefen.AlexL.DpGrid.dlg;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;


public class FieldsDataDlg
{
	Element xmlFlds = null;
	Shell shell = null;
	int nLang=0;
	Shell parent;
	
	final static public int RET_CANCEL = -1;
	protected int retMode = RET_CANCEL;
	

	public FieldsDataDlg(){}
	
	public FieldsDataDlg(Shell shell, Element xml, int nL)
	{
		parent = shell;
		setXML(xml);
		nLang = nL;
	}
	
	public FieldsDataDlg(Shell shell)
	{
		parent = shell;
	}
	
	protected void buildDialog()
	{
		// Without a parent, the dialog gets a top-level shell.
		if (parent==null)
			shell = new Shell(SWT.APPLICATION_MODAL | SWT.CLOSE);
		else 
			shell =new Shell(parent, SWT.APPLICATION_MODAL | SWT.CLOSE);
		
		GridLayout gl = new GridLayout(1, false);
		shell.setLayout(gl);
		
		gl.marginHeight = 2;
		gl.marginWidth = 2;
		
		ScrolledComposite scrCompos = new ScrolledComposite(shell, SWT.V_SCROLL);
		scrCompos.setExpandHorizontal(true);
		scrCompos.setExpandVertical(true);
		
		Composite compFlds = new Composite(scrCompos,SWT.NONE);
		scrCompos.setContent(compFlds);
		
		buildFields(compFlds);
		
		
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		scrCompos.setLayoutData(gridData);
		
		Composite compBtns = new Composite(shell, SWT.NONE);
		buildButtons(compBtns);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.END;
		compBtns.setLayoutData(gridData);
		
		// Sizing example: if the fields need 400 pixels, y is capped at 250 and the minimum height
		// stays 400, so the area scrolls; the shell is then 250+35+btnsH high.
		Point sz = compFlds.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		int btnsH = compBtns.computeSize(SWT.DEFAULT, SWT.DEFAULT).y+10;
		
		// visible fields area is limited to 250 pixels, the rest scrolls
		int y = sz.y; if (y>250) y=250;
		
		scrCompos.setMinHeight(sz.y);
		
		shell.setSize(sz.x+30,y + 35+btnsH);
		compFlds.pack(true);
	}
	

	public void setXML(Element xml) 
	{
		xmlFlds = xml;
	}

	public void setLang(int nL) 
	{
		nLang = nL;
	}
	

	public void open()
	{
		buildDialog();
		
		retMode = RET_CANCEL;
		
		shell.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e)
			{
				onKeyPress(e);
			}
		});
		
		shell.layout(true);
		
		shell.open();
	    
		Display display = shell.getDisplay();
	    // open returns only once the shell is disposed, by close, Escape or the window's close
	    // box.
	    while (!shell.isDisposed()) 
	    {
	    	if (!display.readAndDispatch()) 
	    		display.sleep();
	    }
	}
	
	// caption may hold two language variants separated by "|" and a literal "\n" for a line break
	protected String getTextCaption(String sCapt)
	{
		// For "A|B", nLang 0 gives "A" and any other value gives "B". Only the first literal
		// backslash-n pair is turned into a real line break.
		int nL = sCapt.indexOf("|");
		if (nL!=-1)
		{
			sCapt = nLang==0 ? sCapt.substring(0,nL) : sCapt.substring(nL+1);
		}
		
		nL = sCapt.indexOf("\\n");
		if (nL!=-1)
		{
			sCapt = sCapt.substring(0, nL) + "\n" + sCapt.substring(nL+2);
		}
		
		return sCapt;
	}	
	
	public void onKeyPress(KeyEvent e) 
	{
		if (e.keyCode==SWT.ESC)  shell.close();
	}
	
	public int getCloseResult()
	{
		return retMode;
	}

	public void setVisible(boolean bVis)
	{
		// Showing the dialog again clears any earlier result.
		if (bVis) retMode = RET_CANCEL;
		shell.setVisible(bVis);
	}
	
	public void setCaption(String sCaption)
	{
		shell.setText(sCaption);
	}

	protected void buildFields(Composite parent){}
	public void close(){shell.close();}
	protected void buildButtons(Composite parent) {}

}
