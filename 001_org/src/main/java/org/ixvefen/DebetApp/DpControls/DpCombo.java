/*
 * Wraps an SWT Combo and keeps two parallel vectors, one of values and one of captions, whose
 * indexes match the combo's items. addItem appends to all three, and remove and clear keep them in
 * step. Read-only combos map the selected index to its stored value; editable ones read and write
 * the typed text. setValue finds an entry by equality, with fallbacks for Double and Boolean
 * inputs. setWhen and setModifyHandler connect focus and text-change events to script methods
 * called through the JSEngine.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.DebetApp.DpEnum;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DpCombo implements IDpInputControl, IDpTableEditCtrl { 
	Combo combo;
	/**
	 * Entry i holds the value for combo item i. This index alignment with the combo and vectCapt
	 * is what getValue, setValue and remove rely on.
	 */
	Vector<Object> vectVal = new Vector<Object>();
	Vector<String> vectCapt = new Vector<String>();
	private DpPopUp pop = null;
	private int style = 0;
	/**
	 * This is the cap on dropdown rows that addItem applies.
	 */
	private int visibleItemCount = 20;
	/**
	 * Each combo has its own engine, which setWhen and setModifyHandler use.
	 */
	private JSEngine jsEng = new JSEngine();
	
	public DpCombo(Composite parent, int style){
		combo = new Combo(parent, style);
		combo.addTraverseListener(new DpTraverseListener());
		// The style is kept so that getValue and setValue can test the READ_ONLY bit.
		this.style = style;
	}
	
	public void addItem(Object value, String sText){
		combo.add(sText); // capt
		vectVal.add(value);
		vectCapt.add(sText);
		
		
		// The dropdown shows the smaller of the item count and the cap. For example, 5 items show
		// 5 rows and 30 items show 20.
		combo.setVisibleItemCount((combo.getItemCount() <= visibleItemCount)?combo.getItemCount():visibleItemCount);
	}
	
	public Object getValue(){
		if (combo == null || combo.isDisposed())
			return null;
		
		// Without READ_ONLY, the typed text is returned, and it may match no stored value.
		if ((style & SWT.READ_ONLY) == 0){
			return combo.getText();
		}
		
		int nSel = combo.getSelectionIndex();
		if (nSel == -1)
			return null;
		
		Object obj = vectVal.elementAt(nSel);
		// String values that parse as integers are returned as Integer, so "7" becomes 7. Other
		// strings, such as "A", fall through and are returned unchanged.
		if (obj instanceof String) {
			try {
				int n = Integer.parseInt((String)obj);
				return n;
			} catch(Exception e) {}
		}
		
		return vectVal.elementAt(nSel);
	}	
	
	/**
	 * Returns the selected entry's value as text, or "" when nothing is selected or the value is
	 * null.
	 */
	public String toString() {
		int nSel = combo.getSelectionIndex();
		if (nSel == -1)
			return "";
		
		Object obj = vectVal.elementAt(nSel);
		if (obj != null)
			return obj.toString();
		
		return "";
	}
	
	public void setValue(Object objVal){
		if (objVal == null)
			objVal = "";
		
		// In an editable combo the text is set first, so it changes even when no stored value
		// matches.
		if ((style & SWT.READ_ONLY) == 0){
			combo.setText(objVal.toString());
		}

		// Vector.indexOf compares with equals, so the type matters: Integer 1 does not match "1"
		// or 1.0.
		int nVal = vectVal.indexOf(objVal);
		if (nVal == -1) {
			// A Double is truncated by intValue and then tried as a String and then as an Integer.
			// For example, 3.0 or 3.7 looks for "3" and then for 3.
			if (objVal instanceof Double) {
				// попытаться ищем стroку
				String strObj = String.valueOf(((Double) objVal).intValue());
				nVal = vectVal.indexOf(strObj);
				if (nVal == -1) {
					// число
					int nObj = ((Double) objVal).intValue();
					nVal = vectVal.indexOf(nObj);
				}
			}	
			
			// A Boolean is tried as "true"/"false", then as Integer 1/0, then as "1"/"0".
			if (objVal instanceof Boolean) {
				String strObj = ((Boolean) objVal).booleanValue() ? "true" : "false";
				
				// "true"
				nVal = vectVal.indexOf(strObj);
				if (nVal == -1) {
					int nObj = ((Boolean) objVal).booleanValue()? 1 : 0; 
					nVal = vectVal.indexOf(nObj);
				}
				if (nVal == -1) {	
					// "1"
					String sObj = ((Boolean) objVal).booleanValue()? "1" : "0"; 
					nVal = vectVal.indexOf(sObj);
				}
			}		
			// When nothing matches, the selection is left unchanged.
			if (nVal == -1)
				return;
		}
		
		setSelectedIndex(nVal);
		}
	
	/**
	 * Matches on captions instead of values. A non-String argument throws ClassCastException,
	 * which is swallowed. With duplicate captions the loop keeps going, so the last match stays
	 * selected.
	 */
	public void setStrValue(Object objVal){
		try{
			for(int i=0;i<vectCapt.size();i++)
				if (vectCapt.elementAt(i).equals((String)objVal) ){
					setSelectedIndex(i);
				}
		}catch(Exception e){	}
	}
	
	public void addFocusListener(FocusListener fa){
		combo.addFocusListener(fa);
		
	}
	
	public void addSelectionListener(SelectionAdapter sa){
		combo.addSelectionListener(sa);
		
	}
	
	public void setEnabled(boolean bEn){
		if (combo == null || combo.isDisposed()) return;
		
		combo.setEnabled(bEn);
	}
	
	public boolean getEnabled(){
		if (combo == null || combo.isDisposed()) 
			return false;
		
		return combo.isEnabled();
	}

	@Override
	public boolean isEnabled() {
		if (combo == null || combo.isDisposed()) 
			return false;
	
		return combo.isEnabled();
	}
	
	public void setLayoutData(GridData gd){
		combo.setLayoutData(gd);
	}

	public void setMask(String sMask) {
		//Nothing to do. Should rewrite something if implementing masked Combo
		return;
	}
	
	public String getMask(){
		return "";
	}
	
	public boolean setFocus() {
		if (combo == null || combo.isDisposed()) return false;
		combo.setFocus();
		return true;
	}
	
	public void remove(int i) {
		// An index at or past the end is ignored. The selection is cleared before the selected
		// item is removed, and then both vectors and the combo drop the same index.
		if (combo.getItemCount() <= i)
			return;
		if (i == combo.getSelectionIndex()) {
			combo.select(-1);
		}
		vectVal.remove(i);
		vectCapt.remove(i);
		combo.remove(i);
	}
	
	public void clear() {
		if (combo == null || combo.isDisposed()) return;
		vectVal.removeAllElements();
		vectCapt.removeAllElements();
		combo.removeAll();
	}
	
	public void Clear() {
		clear();
	}
	
	public int getLength(){
		if (combo == null || combo.isDisposed()) return 0;
		return combo.getItemCount();
	}
	
	public void setSelectedIndex(int i) {
		if (combo == null || combo.isDisposed()) return;
		combo.select(i);
	}
	
	public int getSelectedIndex() {
		// A missing or disposed combo reports 0, while a live combo with no selection reports -1.
		if (combo == null || combo.isDisposed()) return 0; 
		return combo.getSelectionIndex();
	}

	@Override
	public Object getData(String key) {
		return this.getCtrl().getData(key);
	}

	@Override
	public Object getData() {
		return this.getCtrl().getData();
	}

	@Override
	public void setData(String key, Object data) {
		this.getCtrl().setData(key, data);
	}

	@Override
	public void setData(Object data) {
		this.getCtrl().setData(data);
	}

	@Override
	public Control getCtrl() {
		return combo;
	}

	@Override
	public void setValidate(boolean doValidate) {
	}

	@Override
	public void addModifyListener(ModifyListener newModifyListener) {
		combo.addModifyListener(newModifyListener);
	}

	@Override
	public Object getObjValue() {
		return getValue();
	}

	@Override
	public String getStringValue() {
		if (combo == null || combo.isDisposed()) return "";
		return combo.getText();
	}

	@Override
	public void addTraverseListener(TraverseListener newTraverseListener) {
		combo.addTraverseListener(newTraverseListener);
	}

	public void setBackground(int rgb) {
		// Builds a new Color from the packed integer through DpAPI.rgb.
		setBackground(new Color(null, DpAPI.rgb(rgb)));
	}
	
	@Override
	public void setBackground(Color bgColor) {
		combo.setBackground(bgColor);
	}

	@Override
	public void setForeground(Color fgColor) {
		combo.setForeground(fgColor);		
	}

	@Override
	public void setFont(Font fnt) {
		combo.setFont(fnt);		
	}

	public void showMessage(String sText, int style) {
		// The popup is created on the first message and reused after that.
		if (pop == null)
			pop = new DpPopUp(combo);
		pop.showPop(sText, style);
	}

	public void showErr(String sText) {
		showMessage(sText, 2);
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public void setVisible(boolean bVis) {
		if (combo == null || combo.isDisposed()) return;
		combo.setVisible(bVis);
	}

	public boolean getVisible() {
		if (combo == null || combo.isDisposed()) 
			return false;
		
		return combo.isVisible();
	}

	/**
	 * Text that is not a number is ignored. The next addItem call recalculates the row count from
	 * the cap, which overrides this value.
	 */
	public void setVisibleItemCount(String count) {
		try {
			combo.setVisibleItemCount(Integer.parseInt(count));
		} catch(Exception e) {}
	}

	public void setWhen(final Object obj, final String sFunc) {
		// Each time focus is gained, the script method receives this wrapper, and then the combo's
		// shell is activated again.
		combo.addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent e) {
				
				jsEng.callObjectMethod(obj, sFunc, new Object[]{DpCombo.this});
				combo.getShell().setActive();				
				super.focusGained(e);
			}
		});
	}

	public void setEnum(DpEnum dpEnum) {
		DpEnum.Item[] items = dpEnum.getItems();
		for (int i = 0; i < items.length; i++) {
			addItem(items[i].value, DebetApp.UR(items[i].text));
			// The default item is selected right after it is added, so if several items are
			// defaults, the last one stays selected.
			if (items[i].isDefault)
				setValue(items[i].value);
		}	
	}

	public void setModifyHandler(final Object obj, final String sFunc) {
		combo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Unlike setWhen, this passes the raw SWT Combo rather than the wrapper.
				jsEng.callObjectMethod(obj, sFunc, new Object[]{combo});		
			}
		});
	}

}
