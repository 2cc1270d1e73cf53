/*
 * Builds and runs blocking SWT input dialogs: a typed value dialog whose editor and input mask
 * depend on the runtime type of the initial value, and a password dialog that echoes '*'. Each
 * constructor creates the shell, adds a dispose listener, then calls buildCtrl, which opens the
 * shell and runs a nested event loop, so construction returns only after the user acts. OK only
 * hides the shell, leaving it alive and the static posed flag true. Cancel or closing the window
 * disposes it, and the listener clears posed and saves the editor width as INPUT_WIDTH. The static
 * show methods use posed to tell the two outcomes apart, read getValue, then close.
 */
package org.ixvefen.DebetApp.custom;

import java.util.Date;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.DpDate;
import org.ixvefen.DebetApp.DpControls.DpDateTime;
import org.ixvefen.DebetApp.DpControls.DpTextEx;
import org.ixvefen.DebetApp.DpControls.IDpInputControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Custom dialogs.
 */
public class DpInputDlg {

	/**
	 * Shared by every instance: both constructors set it and only the dispose listener clears it.
	 * After the blocking constructor returns, it is true when the shell was hidden by OK and not
	 * yet disposed.
	 */
	public static boolean posed = false;
	public static boolean ispassdlg = false;
	Display display;
	Shell inputshell;
	private int xpos;
	private int ypos;
	/**
	 * Editor created by buildCtrl; getValue reads it and the dispose listener measures its width.
	 */
	IDpInputControl iDpControl = null;

	/**
	 * @param szText The label
	 * @param szTitle The title
	 * @param vValue The value
	 * @param iDec, iFr
	 */
	DpInputDlg(Object szText,Object szTitle,Object vValue, int iDec, int iFr) {

		display = Display.getDefault();
		// Parented to the active shell and application modal, so input to other shells is blocked
		// while it waits.
		inputshell = new Shell(display.getActiveShell(),SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		posed = true;
		inputshell.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				// Hiding ends the nested loop in buildCtrl if disposal happens while it is still
				// waiting. Clearing posed makes the static show methods treat the dialog as
				// cancelled.
				inputshell.setVisible(false);
				posed = false;
				// The editor's last width is saved so the next plain text dialog can reuse it as
				// its width hint.
				int width = iDpControl.getCtrl().getBounds().width; 
				DebetApp.getDefault().WriteParameter("INPUT_WIDTH",width);
			}
		});
		buildCtrl(szText,szTitle,vValue,iDec, iFr);
	}
	/**
	 * @param sLabel The label
	 * @param sTitle The title
	 */
	DpInputDlg(String sLabel, String sTitle){

		display = Display.getDefault();
		// With no active shell the dialog becomes a top-level shell on the display; otherwise it
		// is parented to the active shell. Unlike the value dialog it is ON_TOP rather than
		// application modal.
		if (display.getActiveShell() == null) {
			inputshell = new Shell(display,SWT.ON_TOP | SWT.DIALOG_TRIM | SWT.RESIZE);
		}
		else
		{
			inputshell = new Shell(display.getActiveShell(),SWT.ON_TOP | SWT.DIALOG_TRIM | SWT.RESIZE);
		}
	
		posed = true;
		ispassdlg = true;
		inputshell.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				inputshell.setVisible(false);
				posed = false;
				int width = iDpControl.getCtrl().getBounds().width; 
				DebetApp.getDefault().WriteParameter("INPUT_WIDTH",width);
			}
		});
		buildCtrl(sLabel,sTitle);
	}
	/**
	 * Displays a password input dialog.
	 * 
	 * @param title the title of the dialog
	 * @return true if password is correct, false if not.
	 */
	public static boolean showPasswordDialog(String sTitle) {
		// An empty label has length 0, so buildCtrl takes the short-label layout.
		return showPasswordDialog("", sTitle);
	}
	/**
	 * Displays a password input dialog.
	 * 
	 * @param label
	 * @param title the title of the dialog
	 * @return true if password is correct, false if not.
	 */
	public static boolean showPasswordDialog(String sLabel, String sTitle) {
		boolean ret = false;

		// The constructor blocks until the user acts, so posed read next tells OK apart from
		// cancel.
		DpInputDlg inp = new DpInputDlg(sLabel, sTitle);
		if (posed) {
				// The entered text is compared with a fixed string; a cancelled dialog returns
				// false without any comparison.
				ret = "PLACEHOLDER_PASSWORD".equals(inp.getValue());
				// OK only hid the shell, so closing it here disposes it.
				inp.close();
		}
		return ret;
	}
	/**
	 * Displays a password input dialog.
	 * 
	 * @param title the title of the dialog
	 */
	public static DpInputDlg newPasswordDlg(String sTitle) {
		// Returns only after the user has answered. The caller reads getValue, and after OK it
		// must call close, because the shell is still undisposed.
		return (new DpInputDlg("", sTitle));
	}

	/**
	 * Displays a input dialog.
	 * 
	 * @param text the label
	 * @param title the title of the dialog
	 * @return the entered value.
	 */
	public static Object showInputDialog(String text, String title,Object value, Integer iDec, Integer iFr) {
		Object ret = null;

		// Returns null on cancel. On OK the result is whatever the chosen editor's getValue
		// yields.
		DpInputDlg inp = new DpInputDlg(text, title, value, iDec, iFr);
		if (posed) {
			ret = inp.getValue();
			inp.close();
		}
		return ret;
	}

	/**
	 * @param szText The label
	 * @param szTitle The title of the dialog
	 * @param vValue The value
	 * @param iDec, iFr
	 */
	private void buildCtrl(Object szText,Object szTitle,Object vValue, Integer iDec, Integer iFr) {

		String ImDt = DebetApp.getAppPlugLoc() + "icons/debet.gif";
		Image ImgDt;
	    ImgDt = DebetApp.getImage(ImDt);

		inputshell.setImage(ImgDt);
		// szText must be non-null; its length picks the layout below.
		String sLbl = szText.toString();
		int isLbl = sLbl.length();	
		if (szTitle != null) {
			inputshell.setText(szTitle.toString());
		} else {
			inputshell.setText(Messages.getString("DpCustom.PRODUCT_NAME"));
		}
		xpos = 100; ypos = 150;
		
		// Default editor width. A saved INPUT_WIDTH overrides it, while a missing or unparsable
		// value keeps 700. Only the plain text editor uses it.
		int width = 700;
		try {
			String par = DebetApp.getDefault().ReadParameter("INPUT_WIDTH");
			if (par != null && !par.equals(""))
				width = Integer.parseInt(par);
		} catch (Exception ex){}
		
		// Provisional size; pack() at the end recomputes it from the content.
		inputshell.setBounds(xpos,ypos,700,40);

		FillLayout fillLayout = new FillLayout();
		fillLayout.type = SWT.VERTICAL;
		inputshell.setLayout(fillLayout);
		inputshell.setMinimumSize(250,100);
		// groupUP holds the label and editor, groupDN the buttons, stacked vertically by the
		// FillLayout.
		Canvas groupUP = new Canvas(inputshell,SWT.NONE);
		Canvas groupDN = new Canvas(inputshell,SWT.NONE);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true; 

				
		
		// Labels under 20 characters get three columns: the label spans two cells beside the
		// editor, and the bottom row starts with a disabled product-name label before the buttons.
		// Longer labels use two columns and no product label.
		if (isLbl < 20) {
			GridLayout gl = new GridLayout();
			gl.numColumns = 3;
			groupUP.setLayout(gl);
			groupDN.setLayout(gl);
			Font lfn = new Font(null,"Arial",10,SWT.BOLD);
			Label slbl = new Label(groupUP, SWT.WRAP);
			slbl.setFont(lfn);
			slbl.setText(szText.toString());
			data = new GridData();
			data.horizontalSpan = 2;
			slbl.setLayoutData(data);
			Label sDlbl = new Label(groupDN, SWT.WRAP);
			lfn = new Font(null,"Arial",12,SWT.BOLD | SWT.ITALIC);
			sDlbl.setEnabled(false);
			sDlbl.setFont(lfn);		
			sDlbl.setText(Messages.getString("DpCustom.PRODUCT_NAME"));
			data = new GridData();
			data.horizontalAlignment = GridData.BEGINNING;
			data.grabExcessHorizontalSpace = true; 
			sDlbl.setLayoutData(data);
		} else {
			GridLayout gl = new GridLayout();
			gl.numColumns = 2;
			groupUP.setLayout(gl);
			groupDN.setLayout(gl);
			Font lfn = new Font(null,"Arial",10,SWT.BOLD);
			Label slbl = new Label(groupUP, SWT.WRAP);
			slbl.setFont(lfn);
			slbl.setText(sLbl);
			data = new GridData();
			data.horizontalAlignment = GridData.FILL;
			slbl.setLayoutData(data);
		}
		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true; 

		String sValue = "";
		// Number of integer digits for number masks, or of characters for text masks; it defaults
		// to 1.
		int iLength = 1;
		if(iDec instanceof Integer)
			iLength = (Integer)iDec;
		
		if(vValue instanceof Double) {
			sValue = ((Double)vValue).toString();
			iDpControl = new DpTextEx(groupUP, SWT.NONE,null,"INPUTDOUBLE");
			((DpTextEx)iDpControl).setLayoutData(data);
			
			// NaN cannot be shown in a numeric mask, so the editor gets a two-digit mask and the
			// value 0.
			if (sValue.equalsIgnoreCase("NaN")) {
				((DpTextEx)iDpControl).setMask("##");
				iDpControl.setValue(0);
			} else {
				try {
					String sMask = "";
					
					int iFloat = 1;
					if(iFr instanceof Integer)
						iFloat = (Integer) iFr;
					
					// For doubles an iDec of 0 is raised to 1, so the mask keeps at least one
					// integer digit.
					if(iLength == 0) iLength = 1;
					if ( ((Double)vValue).doubleValue() < 0)
						sMask = "-";
					// Example: value -12.5, iDec 3, iFr 2 gives "-" + "#" + "##" + ".#" + "#" =
					// "-###.##". With iFr 0 it would be "-###", with no decimal part.
					sMask += "#";
					if(iFloat == 0) {
						for (int i = 2; i <= iLength; i++) {
							sMask += "#";
						}
					} else {
						for (int i = 2; i <= iLength; i++) {
							sMask += "#";
						}
						sMask += ".#";
						for (int i = 2; i <= iFloat; i++) {
							sMask += "#";
						}							
					}
					((DpTextEx) iDpControl).setMask(sMask);
					iDpControl.setValue(vValue);
				} catch (NumberFormatException e) {
					// If the control rejects the numeric mask or value, the editor falls back to a
					// free-text mask of iLength characters holding the value's string form.
					String sMask = "&";
					for (int i = 2; i <= iLength; i++) {
						sMask += "&";
					}
					((DpTextEx) iDpControl).setMask(sMask);
					iDpControl.setValue(vValue.toString());
				}
			}
			
		} else if(vValue instanceof Integer) {
			sValue = ((Integer) vValue).toString();
			
			String sMask = "";
			// A leading minus sign reserves a '-' in the mask, so -42 with iDec 4 gives "-####".
			// The loop starts at 2, so iDec 0 or 1 still yields one '#'.
			if (sValue.indexOf("-") == 0)
				sMask = "-";
			sMask += "#";
			for (int i = 2; i <= iLength; i++) {
				sMask += "#";
			}
			iDpControl = new DpTextEx(groupUP, SWT.NONE,null,"INPUTINTEGERTEXT");
			((DpTextEx)iDpControl).setLayoutData(data);
			((DpTextEx) iDpControl).setMask(sMask);
			iDpControl.setValue(sValue);
		} else if(vValue instanceof Date) {
			data = new GridData();
			 data.widthHint = 120;
			 data.horizontalAlignment = GridData.END;
			// Dates get a date-time editor in dd.MM.yyyy format.
			iDpControl = new DpDateTime(groupUP, SWT.NONE, "dd.MM.yyyy",null,"INPUTDATE");
			if(vValue == null) {
				Date dt = new Date();
				iDpControl.setValue(dt);
			} else {
				iDpControl.setValue(vValue);
			}
		} else {
			sValue = vValue.toString();
			// One '&' per allowed character, so iDec 5 gives "&&&&&".
			String sMask = "&";
			for (int i = 2; i <= iLength; i++) {
				sMask += "&";
			}
			// The string ".." requests a date editor preset to today instead of a text field.
			if (sValue.equalsIgnoreCase("..")) {
				try {
					Date dt = new Date();
					iDpControl = new DpDate(groupUP, SWT.NONE,"dd.MM.yyyy",null,"INPUTDATE");
					iDpControl.setValue(dt);
				} catch (NumberFormatException e) {
					// If creating the date editor throws NumberFormatException, a text editor is
					// used instead, with the text cut to iLength characters to fit the mask.
					int len = sValue.length();
					if (len > iLength) {
						sValue = sValue.substring(0, iLength);
					}
					iDpControl = new DpTextEx(groupUP, SWT.NONE,null,"INPUTTEXT");
					((DpTextEx)iDpControl).setLayoutData(data);
					((DpTextEx) iDpControl).setMask(sMask);
					iDpControl.setValue(sValue);
				}
			} else {
				iDpControl = new DpTextEx(groupUP, SWT.NONE,null,"INPUTTEXT");
				// Only this branch applies the saved INPUT_WIDTH.
				data.widthHint = width;
				((DpTextEx)iDpControl).setLayoutData(data);
				
				((DpTextEx) iDpControl).setMask(sMask);
				iDpControl.setValue(sValue);
			}
		}
		
		Button buttonOK = new Button(groupDN, SWT.PUSH);
		buttonOK.setText(Messages.getString("DpCustom.OK"));
		data = new GridData();
		data.horizontalAlignment = GridData.END;
		data.grabExcessHorizontalSpace = true; 		
		buttonOK.setLayoutData(data);
		// OK hides the shell without disposing it, which ends the loop below while the editor
		// stays readable.
		buttonOK.addSelectionListener(new ISAOK());
		
		Button buttonC = new Button(groupDN, SWT.PUSH);
		buttonC.setText(Messages.getString("DpCustom.CANCEL"));
		data = new GridData();
		data.horizontalAlignment = GridData.END;
		buttonC.setLayoutData(data);
		buttonC.addSelectionListener(new ISAC());

		// Pressing Enter in the dialog activates OK.
		inputshell.setDefaultButton(buttonOK);
		inputshell.pack();
	    inputshell.open();
	    
		// Nested event loop: buildCtrl, and so the constructor, returns only once the shell is
		// hidden by OK or disposed.
		while (!inputshell.isDisposed() && inputshell.isVisible()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

	}
	/**
	 * @param strLabel The name's label
	 * @param strName The dialog's title
	 */
	private void buildCtrl(String strLabel, String strName) {

		String ImDt = DebetApp.getAppPlugLoc() + "icons/debet.gif";
		Image ImgDt;
	    ImgDt = DebetApp.getImage(ImDt);

		inputshell.setImage(ImgDt);
		// strLabel must be non-null, since its length chooses the layout.
		String sLbl = strLabel.toString();
		int isLbl = sLbl.length();	
		if (strName != null) {
			inputshell.setText(strName.toString());
		} else {
			inputshell.setText(Messages.getString("DpCustom.PASSWORD"));
		}
		xpos = 100; ypos = 150;
		// The password dialog ignores INPUT_WIDTH and relies on pack() for its final size.
		inputshell.setBounds(xpos,ypos,700,40);

		FillLayout fillLayout = new FillLayout();
		fillLayout.type = SWT.VERTICAL;
		inputshell.setLayout(fillLayout);
		Canvas groupUP = new Canvas(inputshell,SWT.NONE);
		Canvas groupDN = new Canvas(inputshell,SWT.NONE);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true; 
				
		if (isLbl < 20) {
			GridLayout gl = new GridLayout();
			gl.numColumns = 3;
			groupUP.setLayout(gl);
			groupDN.setLayout(gl);
			Font lfn = new Font(null,"Arial",10,SWT.BOLD);
			Label slbl = new Label(groupUP, SWT.WRAP);
			slbl.setFont(lfn);
			slbl.setText(strLabel.toString());
			data = new GridData();
			data.horizontalSpan = 2;
			data.grabExcessHorizontalSpace = true; 
			slbl.setLayoutData(data);
			Label sDlbl = new Label(groupDN, SWT.WRAP);
			lfn = new Font(null,"Arial",12,SWT.BOLD | SWT.ITALIC);
			sDlbl.setEnabled(false);
			sDlbl.setFont(lfn);		
			sDlbl.setText(Messages.getString("DpCustom.PRODUCT_NAME"));
			data = new GridData();
			data.horizontalAlignment = GridData.BEGINNING;
			data.grabExcessHorizontalSpace = true; 
			sDlbl.setLayoutData(data);
		} else {
			GridLayout gl = new GridLayout();
			gl.numColumns = 2;
			groupUP.setLayout(gl);
			groupDN.setLayout(gl);
			Font lfn = new Font(null,"Arial",10,SWT.BOLD);
			Label slbl = new Label(groupUP, SWT.WRAP);
			slbl.setFont(lfn);
			slbl.setText(sLbl);
			data = new GridData();
			data.horizontalAlignment = GridData.FILL;
			data.grabExcessHorizontalSpace = true; 
			slbl.setLayoutData(data);
		}
		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true; 
		iDpControl = new DpTextEx(groupUP, SWT.NONE,null,"INPUTTEXT");
		((DpTextEx)iDpControl).setLayoutData(data);
		((DpTextEx)iDpControl).setEchoChar('*');
		iDpControl.setValue("");
		Button buttonOK = new Button(groupDN, SWT.PUSH);
		buttonOK.setText(Messages.getString("DpCustom.OK"));
		data = new GridData();
		data.horizontalAlignment = GridData.END;
		data.widthHint = 60;
		data.grabExcessHorizontalSpace = true; 
		buttonOK.setLayoutData(data);
		buttonOK.addSelectionListener(new ISAOK());
		
		Button buttonC = new Button(groupDN, SWT.PUSH);
		buttonC.setText(Messages.getString("DpCustom.CANCEL"));
		data = new GridData();
		data.horizontalAlignment = GridData.END;
		data.widthHint = 60;
		buttonC.setLayoutData(data);
		buttonC.addSelectionListener(new ISAC());

		inputshell.pack();
	    inputshell.open();
	    
		while (!inputshell.isDisposed() && inputshell.isVisible()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

	}
	/**
	 * closes the dialog.
	 */
	public void close() {
		// The guard is needed because Cancel may already have disposed the shell. Closing a shell
		// hidden by OK disposes it and runs the dispose listener, which saves the width.
		if (!inputshell.isDisposed()) {
			inputshell.close();
		}
	}
	/**
	 * returns the entered value.
	 * 
	 * @return the entered value
	 */
	public Object getValue() {
		// Meaningful after OK and before close, while the editor still exists.
		return iDpControl.getValue();
	}
	public String toString() {
		return getValue().toString();
	}

	/**
	 * Hiding rather than closing keeps the typed value readable; the static caller closes the
	 * shell afterwards.
	 */
	class ISAOK extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			 inputshell.setVisible(false);
		}
	}
	/**
	 * close disposes the shell, the dispose listener clears posed, and the show methods return
	 * their default of null or false.
	 */
	class ISAC extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			 inputshell.close();
		}
	}

}
