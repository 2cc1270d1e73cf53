/*
 * Builds and maintains one condition row of a DpFieldDlg, made of a field selector, an optional
 * operation combo, a value editor chosen by the field type's mask and, in one interaction mode,
 * +/- buttons. buildRow creates the fixed widgets once, and refreshRow rebuilds the operation list
 * and the value editor whenever the field changes through setField. Listeners copy user edits into
 * lastAction and lastValue, so getAction and getValue return those cached values rather than
 * reading the widgets. The parent dialog owns the list of rows and relayouts the shell after rows
 * are added or removed.
 */
package org.ixvefen.AlexL.DpGrid.dlg;

import java.util.Date;

import org.ixvefen.AlexL.DpGrid.DpGridColInfo;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.DpCheck;
import org.ixvefen.DebetApp.DpControls.DpCombo;
import org.ixvefen.DebetApp.DpControls.DpDateTime;
import org.ixvefen.DebetApp.DpControls.DpTextEx;
import org.ixvefen.DebetApp.DpControls.IDpInputControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

	/**
	 * Строка добавления нового условия
	 * @see DpFieldDlg#addRow(DpFieldDlgRow)
	 *
	 */
	public class DpFieldDlgRow
	{
		private Composite parent;
		private DpFieldDlg parDlg;
		private Composite rowCmp;
		/**
		 * Holds either a DpCombo, when interaction is not 2, or a disabled Text showing the field
		 * caption, so every use checks its type.
		 */
		private Object wField=null;
		private Combo cmbAction=null;
		private Composite cmpVals=null;
		private IDpInputControl wValue=null;
		private Button btnAdd=null;
		private Button btnDel=null;
		private DpGridColInfo currInfo=null;
		
		/**
		 * Starts as "=" and changes only through the operation combo's modify listener, so without
		 * that combo getAction always returns "=".
		 */
		private String lastAction="=";
		private Object lastValue=null;
		
		public DpFieldDlgRow(Composite parent,DpFieldDlg parentDlg) {
			this.parent=parent;
			parDlg=parentDlg;
			buildRow();
			// refreshRow returns early here because no field is set yet, so the value editor first
			// appears after setField.
			refreshRow();
		}
		
		private void buildRow() {
			rowCmp=new Composite(parent,SWT.NONE);
			GridData gd=new GridData(SWT.FILL,SWT.NONE,true,true);
			rowCmp.setLayoutData(gd);
			// Column count matches the widgets created below: for example, with actions nonzero
			// and interaction 4 it is 2+1+2=5 (field, operation, values, +, -), while with
			// interaction 2 it is 2+1=3.
			GridLayout gl=new GridLayout(2+
					(parDlg.actions!=0?1:0)+
					(parDlg.interaction!=2?2:0),false);
			gl.marginHeight=1;
			gl.marginWidth=1;
			rowCmp.setLayout(gl);
			if (parDlg.interaction!=2) {
				wField=new DpCombo(rowCmp,SWT.DROP_DOWN | SWT.READ_ONLY);
				((DpCombo)wField).addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						setField(((DpCombo)wField).getValue().toString());
					}});
				DpGridColInfo[] infos=parDlg.getColumnInfos();
				for(DpGridColInfo info:infos) {
					String sCapt=org.ixvefen.DebetApp.DebetApp.UR(info.getCaption());
					// Line breaks in captions are flattened so each combo item stays on one line.
					sCapt=sCapt.replace('\n',' ');
					sCapt=sCapt.replace('\r',' ');
					if (info.getGroup()!=null) {
						sCapt=DebetApp.UR(info.getGroup().getText())+" "+sCapt;
					}
					((DpCombo)wField).addItem(info.getField(),sCapt);
				}
			}
			else {
				wField=new Text(rowCmp,SWT.FLAT);
				((Text)wField).setEnabled(false);
				((Text)wField).setLayoutData(new GridData(150,-1));
			}
			// -1 keeps the default height; when an operation combo exists, the buttons take its
			// preferred height so the row lines up.
			int btnHeight=-1;
			if (parDlg.actions!=0) {
				cmbAction=new Combo(rowCmp,SWT.DROP_DOWN | SWT.READ_ONLY);
				cmbAction.addModifyListener(new ModifyListener(){
					public void modifyText(ModifyEvent e) {
						lastAction=cmbAction.getText();
					}});
				btnHeight=cmbAction.computeSize(-1,-1).y;
			}
			cmpVals=new Composite(rowCmp,SWT.NONE);
			gl=new GridLayout(1,false);
			gl.marginHeight=0;
			gl.marginWidth=0;
			gl.horizontalSpacing=0;
			gl.verticalSpacing=0;
			cmpVals.setLayout(gl);
			cmpVals.setLayoutData(new GridData(SWT.FILL,SWT.NONE,true,false)); 
			if (parDlg.interaction==4) {
				btnAdd=new Button(rowCmp,SWT.PUSH);
				btnAdd.setText("+");
				btnAdd.setLayoutData(new GridData(-1,btnHeight));
				btnAdd.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// The new row copies this row's field, operation and current editor value,
						// then the dialog adds it and resizes the shell.
						DpFieldDlgRow row=new DpFieldDlgRow(parent,parDlg);
						row.setField(currInfo.getField());
						row.setAction(cmbAction!=null?cmbAction.getText():lastAction);
						Object value="";
						value=wValue.getValue();
						row.setValue(value);
						parDlg.addRow(row);
						parDlg.updateShell();
					}});
				btnDel=new Button(rowCmp,SWT.PUSH);
				btnDel.setText("-");
				// The minus button reuses the plus button's preferred width so both buttons are
				// the same size.
				btnDel.setLayoutData(new GridData(btnAdd.computeSize(-1,-1).x,btnHeight));
				// Captured because inside the anonymous listener "this" would refer to the
				// adapter, not the row.
				final DpFieldDlgRow row=this;
				btnDel.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// The last remaining row cannot be deleted; after a delete, focus moves to
						// the dialog's last row.
						if (parDlg.getRowCount()>1) {
							rowCmp.dispose();
							parDlg.removeRow(row);
							parDlg.updateShell();
							parDlg.rows.get(parDlg.getRowCount()-1).setFocus();
						}
					}});
			}
			parDlg.setKeyListener(rowCmp);
		}

		public void setField(String sField) {
			DpGridColInfo[] infos =parDlg.getColumnInfos();
			for(DpGridColInfo info:infos) {
				// Matching ignores case; if nothing matches, the previous currInfo stays and the
				// row is just refreshed.
				if (sField.equalsIgnoreCase(info.getField())) {
					currInfo=info;
					break;
				}
			}
			refreshRow();
		}
		
		private void refreshRow() {
			if (currInfo==null) return;
			if (wField instanceof DpCombo) {
				((DpCombo)wField).setValue(currInfo.getField());
			}
			else {
				((org.eclipse.swt.widgets.Text)wField).setText(DebetApp.UR(currInfo.getCaption()));
			}
			String sMask=parDlg.getMask4Type(currInfo.getType());
			//без списка операций (actions==0) комбо не создаётся
			String prevAct=cmbAction!=null?cmbAction.getText():"";
			if (cmbAction!=null) {
				cmbAction.removeAll();
			}
			if (parDlg.actions!=0) {
				// Bits of actions pick the offered operations (2 "=", 8 ">", 4 "<", 0x10 "<>",
				// 0x20 ">=", 0x40 "<="); ordering operations are dropped for a "+" mask or a mask
				// containing "&". Example: actions=0x12 with mask "+" gives only "=" and "<>".
				if ((parDlg.actions & 2)!=0) {
					cmbAction.add("=");
				}
				if ((parDlg.actions & 8)!=0 && !sMask.equals("+") && !sMask.contains("&")) {
					cmbAction.add(">");
				}
				if ((parDlg.actions & 4)!=0 && !sMask.equals("+") && !sMask.contains("&")) {
					cmbAction.add("<");
				}
				if ((parDlg.actions & 0x10)!=0) {
					cmbAction.add("<>");
				}
				if ((parDlg.actions & 0x20)!=0 && !sMask.equals("+") && !sMask.contains("&")) {
					cmbAction.add(">=");
				}
				if ((parDlg.actions & 0x40)!=0 && !sMask.equals("+") && !sMask.contains("&")) {
					cmbAction.add("<=");
				}
				if (sMask.contains("&")) {
					cmbAction.add("==");
				}
				if (cmbAction.indexOf(prevAct)>=0) {
					cmbAction.select(cmbAction.indexOf(prevAct));
				}
				cmbAction.setEnabled(true);
				// With fewer than two choices the single item is preselected and the combo is
				// locked.
				if (cmbAction.getItemCount()<2) {
					cmbAction.select(0);
					cmbAction.setEnabled(false);
				}
				//если предыдущего значения не было
				if ("".equals(prevAct)) {
					cmbAction.select(0);
				}
			}
			GridData gd=new GridData();
			gd.grabExcessHorizontalSpace=true;
			gd.horizontalAlignment=SWT.BEGINNING;
			// The old value editor is disposed before a new one is made; for DpTextEx the
			// control's parent composite is disposed instead of the control itself.
			if (wValue instanceof org.ixvefen.DebetApp.DpControls.DpCheck) {
				wValue.getCtrl().dispose();
			}
			else if (wValue instanceof DpDateTime) {
				((DpDateTime)wValue).dispose();
			}
			else if (wValue instanceof DpTextEx) {
				wValue.getCtrl().getParent().dispose();
			}
			// A "+" mask gets a checkbox, "##.##.##" a date editor, and any other mask a masked
			// text editor.
			if (sMask.equals("+")) {
				wValue=new DpCheck(cmpVals);
				((Button)wValue.getCtrl()).addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						lastValue=wValue.getValue();
					}});
				((DpCheck)wValue).setLayoutData(gd);
				// The previous value is shown again only if its type suits the new editor; the
				// checkbox otherwise resets lastValue to false.
				if (lastValue instanceof Boolean) {
					wValue.setValue(lastValue);
				}
				else {
					lastValue=Boolean.valueOf(false);
				}
			}
			else if (sMask.equals("##.##.##")) {
				wValue=new DpDateTime(cmpVals,64,"dmy",null,"id");
				((DpDateTime)wValue).addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						lastValue=wValue.getValue();
					}});
				((DpDateTime)wValue).setLayoutData(gd);
				if (lastValue instanceof Date) {
					wValue.setValue(lastValue);
				}
			}
			else {
				wValue=new DpTextEx(cmpVals,SWT.NONE,null,"id");
				((DpTextEx)wValue).addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						lastValue=wValue.getValue();
					}});

				((DpTextEx)wValue).setMask(sMask);
				GridData textgd=new GridData(SWT.FILL,SWT.NONE,true,false);
				textgd.widthHint=150;
				((DpTextEx)wValue).setLayoutData(textgd);
				if (lastValue instanceof String || lastValue instanceof Number) {
					wValue.setValue(lastValue);
				}
			}
			// cmpVals is laid out and given the dialog's key handling again because it now holds a
			// newly created editor.
			cmpVals.layout(true);
			parDlg.setKeyListener(cmpVals);
		}
		
		public void setAction(String sAction) {
			// An operation missing from the current list is ignored, as is any call when no
			// operation combo exists.
			if (cmbAction!=null && cmbAction.indexOf(sAction)>=0) {
				cmbAction.select(cmbAction.indexOf(sAction));
			}
		}
		
		public void setValue(Object value) {
			// The value is pushed into the editor only when its type suits the editor, but
			// lastValue is stored in every case, so a Date given to a text editor is still
			// returned by getValue.
			boolean doCtrlSet=(value instanceof java.util.Date && wValue instanceof DpDateTime) //дата
				|| ( value instanceof Boolean && wValue instanceof DpCheck) //чекбокс
				|| (value instanceof String && wValue instanceof DpTextEx )
				|| (value instanceof Number && wValue instanceof DpTextEx );
			if (doCtrlSet) {
				wValue.setValue(value);
			}
			if (wValue instanceof DpTextEx) {
				((DpTextEx)wValue).selectAll();
			}
			lastValue=value;
		}
		public String getField() {
			// An empty string means no field has been chosen yet.
			if (currInfo==null) {
				return "";
			}
			else {
				return currInfo.getField();
			}
		}
		public String getAction() {
			return lastAction;
		}
		public Object getValue() {
			return lastValue;
		}
		public void setFocus() {
			// Exceptions are swallowed, which covers the case where no value editor exists yet
			// because no field was set.
			try {
				wValue.setFocus();
			} catch (Exception e) { }
		}
		
		public void remove() {
			// Unlike the minus button, this path does not check how many rows remain.
			parDlg.removeRow(this);
			rowCmp.dispose();
			parDlg.updateShell();
		}
		
		public Composite getValComposite() {
			return cmpVals;
		}
	}
