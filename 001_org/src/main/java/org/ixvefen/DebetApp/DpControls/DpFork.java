/*
 * A text field with a button that pops up a menu filled by script code. onBtnClick makes a fresh
 * menu, calls the script method registered through MenuInitial on its object, and then shows
 * whatever items AddItem has added. Choosing an item calls the script method registered through
 * MenuHandler with that item's id. setSelText appends or inserts a string depending on whether the
 * field has had focus yet.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DpFork extends DpTextEx implements IDpTableEditCtrl{

    Menu menu = null;
    Object objInitial;
    String sMenuChooseFunc;
    String sMenuInitialFunc;
    
    private Object objMenuHandler;
    /**
     * Stays true until the text field first gains or loses focus; while true, setSelText appends
     * at the end instead of inserting.
     */
    private boolean isFirstFocus = true;
    
	public DpFork(Composite par, int style,  DpTask task, String sID) {
		super(par, style, task, sID);
	}
	public DpFork(Composite par, FormToolkit toolkit,  DpTask task, String sID) {
		super(par, toolkit, task, sID);
	}

	/**
	 * Creates the button through the parent only when none exists yet, then labels it and hooks
	 * the click and focus listeners.
	 */
	public void setButton(String metka){

		if(btn == null){			
			super.setButton();			
		}
		btn.setText(metka);
		btn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				onBtnClick();
			}			
		});
		
		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				isFirstFocus = false;
			}
			
			@Override
			public void focusLost(FocusEvent e) {
				super.focusLost(e);
				isFirstFocus = false;
			}
		});
	}
	public void onBtnClick() {
		// A new menu replaces the previous one on every click, so the items are rebuilt each time.
		menu = new Menu(btn);
		if(task!=null && objInitial != null)
			task.getScriptEngine().callObjectMethod(objInitial, sMenuInitialFunc, new Object[0]);
		showMenu();
		text.setFocus();
		if(isFirstFocus)
			text.append("");
	}
	
	public void AddItem(final Object oID, String sCaption) {
    		// An empty caption adds a separator, but never as the first item and never directly
    		// after another separator.
    		if (sCaption.equalsIgnoreCase("")){
    			int n = menu.getItemCount();
    			if (n == 0) return;
    			if (menu.getItem(n-1).getStyle() == SWT.SEPARATOR) return;
		    	new MenuItem(menu, SWT.SEPARATOR);
		    	return;
    		}
    		MenuItem mi = new MenuItem(menu, SWT.CASCADE);
    		mi.addSelectionListener(new SelectionAdapter() {
    			public void widgetSelected(SelectionEvent e) {
    				onMenuSel(oID);
    			}
    		});			
    		mi.setText(sCaption);
	}
	 
	 protected void onMenuSel(Object oID){
		 if(task!=null && objMenuHandler != null)
			 task.getScriptEngine().callObjectMethod(objMenuHandler, sMenuChooseFunc, new Object[] {oID});
	 }
	 
	 public void showMenu(){
			// A trailing separator is removed before the menu is shown, and any exception while
			// showing it is ignored.
			try {
				int n = menu.getItemCount();
				if (n > 0) {
					MenuItem mi = menu.getItem(n-1);
					if (mi != null && mi.getStyle() == SWT.SEPARATOR) mi.dispose();
				}
				menu.setVisible(true);
			} catch (Exception e) {
				
			}		
	   }
	 
	 public void MenuHandler(Object thisObject, String menuChoose){
		 objMenuHandler = thisObject;
		 sMenuChooseFunc = menuChoose;
	 };
	 public void MenuInitial(Object thisObject, String menuInitial){
		 objInitial = thisObject;
		 sMenuInitialFunc = menuInitial;
	 };
	 
	 public void setText(Object obj){
		 setValue(obj);
	 }
	 
	 public Object getText(){
		 return getValue();
	 }
	 
	 public void setSelText(Object obj){
		String str = obj.toString();
		// Before the field has had focus the string goes to the end; afterwards it replaces the
		// selection or goes in at the caret.
		if(isFirstFocus)
			text.append(str);
		else
			text.insert(obj.toString());		 
	 }
	 
	 public Object getSelText() {
		 return getValue();
	 }
}
