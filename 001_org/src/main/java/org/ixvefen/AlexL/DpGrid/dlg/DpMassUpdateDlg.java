/*
 * Lets the user pick new values for plain grid columns, then runs one SQL UPDATE against the
 * grid's table, limited to the grid's selected rows. openAndRun calls openDialog, which opens the
 * inherited field dialog; the Apply and Cancel buttons record lastAction and hide the shell. It
 * then reads the chosen fields from getLastState, turns each value into SQL text through
 * dbManager.sqlTo, and executes the statement. setDBManager has to be called before openAndRun.
 */
package org.ixvefen.AlexL.DpGrid.dlg;

import java.util.ArrayList;
import java.util.HashMap;

import org.ixvefen.AlexL.DpGrid.DpGrid;
import org.ixvefen.AlexL.DpGrid.DpGridColInfo;
import org.ixvefen.AlexL.JDBCManager.DBManager;
import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class DpMassUpdateDlg extends DpFieldDlg 
{
	static public final int ACTION_UPDATE = 2;
	static public final int ACTION_CANCEL = 0;
	
	private int lastAction = 0;
	private DBManager dbManager = null;
	
	public DpMassUpdateDlg(DpGrid parGrid) 
	{
		super(parGrid);
		init();
	}

	
	private void init()
	{
		setOptions(false);
		setActionsAllowed(ACTION_UPDATE);
		setInteractionType(4);
		
		// only plain column names can be updated
		setFieldFilter(new IDpFieldFilter() {
			
			@Override
			public boolean accept(DpGridColInfo colInfo) {
				// Only bare column names pass this filter: "NAME" is accepted, while "T.NAME" and
				// "SUM(X)" are rejected.
				return 	!colInfo.getField().contains(".") &&
						!colInfo.getField().contains("#") && 
						!colInfo.getField().contains("=") &&
						!colInfo.getField().contains("(") &&
						!colInfo.getField().contains(")");
			}
		});
		
		setButtonCreator(new IDpButtonCreator() {
			
			@Override
			public void createButtons(Composite cmpButt) 
			{
				cmpButt.getShell().setText(DebetApp.UR(Messages.getString("DpMassUpdateDlg.MASS_UPDATE")));
				Image img = DebetApp.getImage( DebetApp.getAppPlugLoc() + "icons/edit.gif");
				if (img!=null)
					cmpButt.getShell().setImage(img);
				
				cmpButt.setLayout(new GridLayout(2,false));
				final Button btnOk = new Button(cmpButt, SWT.PUSH);
				btnOk.setText(DebetApp.UR(Messages.getString("DpMassUpdateDlg.APPLY")));
				GridData gd = new GridData(SWT.END, SWT.NONE, true, false);
				btnOk.setLayoutData(gd);
				btnOk.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// ACTION_UPDATE is recorded only after the user answers "y" to the
						// confirmation; otherwise the dialog stays as it is.
						if (!confirmMsg()) return;
						lastAction = ACTION_UPDATE;
						btnOk.getShell().setVisible(false);
					}
				});			
				btnOk.getShell().setDefaultButton(btnOk);
				
				final Button btnCancel = new Button(cmpButt, SWT.PUSH);
				btnCancel.setText(DebetApp.UR(Messages.getString("DpMassUpdateDlg.CANCEL")));
				btnCancel.setLayoutData(new GridData());
				btnCancel.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						lastAction = ACTION_CANCEL;
						btnCancel.getShell().setVisible(false);
					}
				});								
			}
		});		
	}
	
	private boolean confirmMsg()
	{
		// The question ends with the number of selected rows, e.g. "... (12) ?".
		String sMsg = DebetApp.UR(Messages.getString("DpMassUpdateDlg.CONFIRM")) + " (" + this.parentGrid.getSelectedCount() + ") ?";
		String sCapt = DebetApp.UR(Messages.getString("DpMassUpdateDlg.MASS_UPDATE"));
		
		String ret = DebetApp.getDefault().showMsgBox("yn" ,sMsg, sCapt, "").getResult();
		if (ret.equals("y")) return true;
		return false;
	}
	
	public int openDialog() 
	{
		this.open(true);
		return lastAction;
	}

	
	public void setDBManager(DBManager mng) 
	{
		this.dbManager = mng;
	}

	public int openAndRun()
	{
		try
		{
			if (openDialog()==ACTION_CANCEL) return ACTION_CANCEL;
			
			ArrayList<HashMap<String, Object>> fields = getLastState();
			
			String sAlias = "";
			String sSel = parentGrid.getSqlSelected();
			// Finds a table alias in the selection condition. For "T.FWID IN (1,2)", nAlias is 1.
			// When getSUBD() is 2, the condition becomes "FWID IN (1,2)" and no alias is used.
			// Otherwise sAlias is "T", and it prefixes both the table and every SET column.
			int nAlias = sSel.toUpperCase().indexOf(".FWID");
			if (nAlias!=-1)
			{
				if (dbManager.getSUBD() == 2 )
					sSel = sSel.substring(nAlias+1);
				else 
					sAlias = sSel.substring(0, nAlias);
			}
			
			String sFieldsArr = "";
			for(HashMap<String, Object> field : fields)
			{
				// A field whose FIELD or VALUE lookup or conversion throws is skipped silently, so
				// it is left out of the SET list.
				try
				{
					String sField = field.get("FIELD").toString();
					String sqlVal = dbManager.sqlTo(field.get("VALUE"));
					if (!"".equals(sFieldsArr)) sFieldsArr+="," ;
					sFieldsArr+= (sAlias.equals("") ? sField : sAlias+"."+sField) + "="+sqlVal;
				}
				catch (Exception ex)
				{					
				}
			}
			
			String sTbl = parentGrid.getTable().getTableName();
			
			// keep only the table name, dropping any alias after it
			int n = sTbl.indexOf(' ');
			if (n!=-1) sTbl = sTbl.substring(0, n);
			
			// Example with alias "T": "UPDATE DOCS T SET T.NAME='x',T.SUM=5 WHERE T.FWID IN
			// (1,2)".
			String sqlStr = "UPDATE " + sTbl + " "+ sAlias + " SET " + sFieldsArr + " WHERE " + sSel;
			
			dbManager.ExecuteSQL(sqlStr);
			
			return ACTION_UPDATE;
		}
		catch(Exception ex)
		{
			System.err.println("DpMassUpdateDlg: "+ex);
			return ACTION_CANCEL;
		}
	}
}
