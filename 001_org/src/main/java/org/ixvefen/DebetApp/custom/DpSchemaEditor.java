/*
 * Shows a modal dialog with two text fields for an item's UA and RU names and, once confirmed,
 * saves them through the toolbar manager. doEdit builds the controls and pre-fills them from an
 * existing item when an ID is given. It then runs its own event loop until the dialog is hidden or
 * disposed, and finally updates that item or adds a new one.
 */
package org.ixvefen.DebetApp.custom;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpToolItem;
import org.ixvefen.DebetApp.DpToolbarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DpSchemaEditor {
	
	private DpToolbarManager mng; 
	private Shell shell;
	private Text txtUA;
	private Text txtRU;
	private Shell parShell;

	/**
	 * Only stores references; the controls are built by each doEdit call, so every edit gets a
	 * fresh shell.
	 */
	public DpSchemaEditor(DpToolbarManager mng, Shell parent){
		this.mng = mng;
		parShell = parent;
	}
	
	private void initControls(){
		
		// APPLICATION_MODAL blocks input to the application's other windows while this dialog is
		// open.
		shell = new Shell(parShell, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);

		// Two columns pair each label with its text field; the button strip below spans both.
		shell.setLayout(new GridLayout(2, false));
		
		Label lbl = new Label(shell, SWT.NONE);
		lbl.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.NAME_UA")));
		
		GridData gd = new GridData(SWT.FILL, SWT.NONE, true, true);
		gd.widthHint = 150;
		txtUA = new Text(shell, SWT.BORDER|SWT.LEFT);
		txtUA.setLayoutData(gd);

		lbl = new Label(shell, SWT.NONE);
		lbl.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.NAME_RU")));
		
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 150;
		 
		txtRU = new Text(shell, SWT.BORDER|SWT.LEFT);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		txtRU.setLayoutData(gd);
		
		Composite btnCmp = new Composite(shell,SWT.NONE);
		btnCmp.setLayout(new GridLayout(3, false));
		btnCmp.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		
		gd = new GridData(SWT.END, SWT.CENTER, true, true);
		gd.widthHint = 80;
		 
		Button btnOk = new Button(btnCmp, SWT.PUSH);
		btnOk.setText("Ok");
		btnOk.setLayoutData(gd);
		// Ok only hides the shell instead of disposing it, so the text widgets stay alive and
		// doEdit can still read them after its loop ends.
		btnOk.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				shell.setVisible(false);
			}			
		});
		
		gd = new GridData(SWT.END, SWT.CENTER, false, true);
		gd.widthHint = 80;
		 
		Button btnCncl = new Button(btnCmp, SWT.PUSH);
		btnCncl.setText(DebetApp.UR("Скасувати|Отмена"));
		btnCncl.setLayoutData(gd);
		// Closing disposes the shell, which doEdit reports as a cancel by returning false.
		btnCncl.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}			
		});	
		
	}
	
	/**
	 * Returns true once the names were saved and false when the dialog was cancelled; a null sID
	 * creates a new item instead of editing one.
	 */
	public boolean doEdit(String sID){
	
		initControls();
	
		if(sID != null){
			DpToolItem itm = mng.getItemByID(sID);
			txtUA.setText(itm.getUA());
			txtRU.setText(itm.getRU());
		}
		
		shell.pack();
		shell.setVisible(true);
		
		boolean bRet = false;
		
		// Ok ends the loop by hiding the shell, Cancel by disposing it; the check after the loop
		// tells the two apart.
		while(!shell.isDisposed() && shell.isVisible()){
			try { 
				bRet = shell.getDisplay().readAndDispatch();
		} catch (Exception ex){
				System.err.println(ex.getMessage());
			}		
			if(!bRet) shell.getDisplay().sleep();
		}
		
		if(shell.isDisposed()) return false;
		
		String sUA = txtUA.getText();
		String sRU =  txtRU.getText();
		
		if(sID != null){
			DpToolItem itm = mng.getItemByID(sID);
			itm.setUA(sUA);
			itm.setRU(sRU);
		} else {
			// A new item is created only on Ok, never on Cancel.
			mng.addBarItem(sUA, sRU);
		}
		
		return true;
	}

}
