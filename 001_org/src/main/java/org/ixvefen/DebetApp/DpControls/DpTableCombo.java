/*
 * Wraps a Nebula TableCombo as an input control whose selected row maps to a stored value rather
 * than its displayed text. Rows added through addItem go to the table, and their values go in the
 * same order into vectVal. Because of that, the table's selection index is used directly as an
 * index into vectVal, and setValue searches vectVal to find the row to select. Focus, modify,
 * selection and traverse listeners pass straight through to the wrapped widget.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.DebetApp.DpEnum;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.nebula.widgets.tablecombo.TableCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableItem;

public class DpTableCombo  implements IDpInputControl, IDpTableEditCtrl {
	TableCombo combo;
	/**
	 * Runs parallel to the table rows: element i is the value of row i, so rows must only be added
	 * through addItem to keep the two aligned.
	 */
	Vector<Object> vectVal = new Vector<Object>();
	private DpPopUp pop=null;
	/**
	 * Kept so that setValue can tell whether the combo was created with SWT.READ_ONLY.
	 */
	private int style=0;
	/**
	 * Upper bound used by addItem when it resizes the drop-down.
	 */
	private int visibleItemCount = 20;
	private JSEngine jsEng = new JSEngine();

	public DpTableCombo(Composite comp, int style) {
		
		combo = new TableCombo(comp,style);
		combo.addTraverseListener(new DpTraverseListener());
		this.style=style;
		}

	public Control getCtrl() {
		return combo;	
		}

	/**
	 * A non-numeric string is swallowed and leaves the count unchanged, and the next addItem
	 * recomputes the count from visibleItemCount anyway.
	 */
	public void setVisibleItemCount(String count) {
		try {
			combo.setVisibleItemCount(Integer.parseInt(count));
			} catch (Exception e) {}
	}
	public void setVisibleItemCount(int count) {
		try {
			combo.setVisibleItemCount(count);
			} catch (Exception e) {}
	}
	
	public String getMask() {
		return "";//Nessuna maschera per questo tipo di combo
	}

	/**
	 * A String value that parses as an integer is returned as an Integer, e.g. "5" gives 5, while
	 * "A" is returned as the String "A"; returns null when nothing is selected or the widget is
	 * gone.
	 */
	public Object getValue() {
		if (combo==null || combo.isDisposed()) return null;
		int nSel=combo.getSelectionIndex();
		if (nSel==-1) return null;
		Object obj=vectVal.elementAt(nSel);
		if (obj instanceof String) {
			try {
				return Integer.parseInt((String)obj);
			} catch ( Exception e)
			{}
		}
		return vectVal.elementAt(nSel);
	}

	public void addItem(Object value, String sText) {
		TableItem ti = new TableItem(combo.getTable(),SWT.NONE);
		ti.setData("VALUE",value);
		ti.setText(sText);
		vectVal.add(value);
		// Shrinks the drop-down to the item count, capped at visibleItemCount: with 3 items it
		// shows 3 rows, and with 25 items it shows 20.
		combo.setVisibleItemCount(combo.getItemCount()<=visibleItemCount ? combo.getItemCount() : visibleItemCount);
		
	}
	public void addItem(Object value, String sText, String imgFile) 
	{
		TableItem ti = new TableItem(combo.getTable(),SWT.NONE);
		ti.setData("VALUE",value);
		vectVal.add(value);
		ti.setText(sText);
		ti.setImage(DebetApp.getImage(imgFile));
		combo.setVisibleItemCount(combo.getItemCount()<=visibleItemCount ? combo.getItemCount() : visibleItemCount);
	}

	public void setEnum(DpEnum dpEnum) {
		// carica il combo con la lista passata con l'enumeratore 
		DpEnum.Item[] items = dpEnum.getItems();
		for (int i = 0; i < items.length; i++) {
			addItem(items[i].value,DebetApp.UR(items[i].text));
			// Each default item is selected as it is added, so if several items are marked
			// default, the last one stays selected.
			if (items[i].isDefault) setValue(items[i].value);
			}
		
	}
	
	public String toString() {
		int nSel=combo.getSelectionIndex();
		// No selection gives an empty string, while a selected row whose value is null gives null.
		if (nSel==-1) return "";
		return vectVal.elementAt(nSel)==null ? null : vectVal.elementAt(nSel).toString();
	}

	public void addFocusListener(FocusListener fa) {
		combo.addFocusListener(fa);
		
	}

	public void addSelectionListener(SelectionAdapter sa) {
		combo.addSelectionListener(sa);
		
	}

	public boolean isEnabled() {
		if (combo==null || combo.isDisposed()) return false;
		return combo.isEnabled();
	}

	public boolean isVisible() {
		if (combo==null || combo.isDisposed()) return false;
		return combo.isVisible();
	}

	public void setEnabled(boolean bEn) {
		if (combo==null || combo.isDisposed()) return;
		combo.setEnabled(bEn);
		
	}

	public boolean setFocus() {
		if (combo==null || combo.isDisposed()) return false;
		combo.setFocus();
		return true;
	}

	public void setMask(String sMask) {
		// non fa niente
		
	}

	public void setValidate(boolean doValidate) {
		// non fa niente
		
	}

	public void setValue(Object objVal) {
		// A null value becomes "", so it only matches a row whose value is the empty string.
		if (objVal==null) objVal="";
		
		// In an editable combo the text is set before the lookup, so it changes even when no row
		// matches.
		if ((style & SWT.READ_ONLY)==0) combo.setText(objVal.toString());

		// Matching uses equals, so the type must match exactly; the branches below retry with
		// converted forms.
		int nVal=vectVal.indexOf(objVal);
		if (nVal==-1 ) {
			// For a Double such as 3.0, tries "3" and then Integer 3, in that order.
			if (objVal instanceof Double) {
				String strObj=String.valueOf(((Double)objVal).intValue());
				nVal=vectVal.indexOf(strObj);
				if (nVal==-1) {
					int nObj = ((Double)objVal).intValue();
					nVal=vectVal.indexOf(nObj);
				}
			}
			// For a Boolean true, tries "true", then 1, then "1"; false tries "false", 0, "0".
			if (objVal instanceof Boolean ) {
				String strObj=((Boolean)objVal).booleanValue()?"true":"false";
				nVal=vectVal.indexOf(strObj);
				if (nVal==-1) {
					int nObj = ((Boolean)objVal).booleanValue()?1:0;
					nVal=vectVal.indexOf(nObj);
				}
				if (nVal==-1) {
					String sObj= ((Boolean)objVal).booleanValue()?"1":"0";
					nVal=vectVal.indexOf(sObj);
				}
			}
			// When nothing matches, the current selection is left as it was.
			if(nVal==-1) return;		
		}
		setSelectedIndex(nVal);
		
	}

	public void setVisible(boolean bVis) {
		if (combo==null || combo.isDisposed()) return;
		combo.setVisible(bVis);
		
	}

	public boolean getVisible() {
		return isVisible();
	}

	public int getLength() {
		if (combo==null || combo.isDisposed()) return 0;
		return combo.getItemCount();
	}

	public void setSelectedIndex(int i) {
		if (combo==null || combo.isDisposed()) return;
		combo.select(i);
		
	}
	public int getSelectedIndex() {
		// Returns 0 on a disposed widget, unlike the -1 the widget reports when nothing is
		// selected.
		if (combo==null || combo.isDisposed()) return 0;
		return combo.getSelectionIndex();
		
	}

	
	public Object getData(String key) {
		return getCtrl().getData(key);
	}

	public Object getData() {
		return getCtrl().getData();
	}

	
	public void setData(String key, Object data) {
		getCtrl().setData(key, data);
		
	}

	
	public void setData(Object data) {
		getCtrl().setData(data);
		
	}

	public void addModifyListener(ModifyListener newModifyListener) {
		combo.addModifyListener(newModifyListener);
		
	}

	
	public void addTraverseListener(TraverseListener newTraverseListener) {
		combo.addTraverseListener(newTraverseListener);
		
	}
	
	
	public Object getObjValue() {
		return getValue();
	}

	@Override
	public String getStringValue() {
		if (combo==null || combo.isDisposed()) return "";
		return combo.getText();
	}

	public void setBackground(int rgb) {
		setBackground(new Color(null,DpAPI.rgb(rgb)));
		
	}

	public void setBackground(Color bgColor) {
		combo.setBackground(bgColor);
		
	}

	public void setForeground(Color fgColor) {
		combo.setForeground(fgColor);;
		
	}

	public void setFont(Font fnt) {
		combo.setFont(fnt);
		
	}

	public void setLayoutData(GridData gd) {
		combo.setLayoutData(gd);
		
	}

	public void showMessage(String sText, int style) {
		// The popup is created lazily on first use and then reused for later messages.
		if (pop==null) pop=new DpPopUp(combo);
		pop.showPop(sText, style);
	}

	public void showErr(String sText) {
		showMessage(sText,2);
		
	}
	
	/**
	 * Every call adds another focus listener, so calling it twice runs the script function twice
	 * on each focus gain.
	 */
	public void setWhen(final Object obj, final String sFunc) {
		combo.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Passes this wrapper, not the raw widget, as the script function's only argument.
				jsEng.callObjectMethod(obj,sFunc,new Object[] { DpTableCombo.this });
				// Reactivates the combo's shell after the script call returns.
				combo.getShell().setActive();
				super.focusGained(e);
			}
		});

	}
}
