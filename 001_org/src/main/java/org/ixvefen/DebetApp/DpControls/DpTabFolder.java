/*
 * Wraps an SWT TabFolder, adds tabs with captions and forwards tab selection to a script function
 * through the owning DpTask's script engine. The one- and two-argument constructors create top
 * tabs with a border, while the three-argument one uses the style it is given. The task is set
 * only by the two- and three-argument constructors and is read each time a tab is selected.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class DpTabFolder {
	DpTask task;
	TabFolder tf;
	
	public DpTabFolder(Composite parent) {
		tf = new TabFolder(parent, SWT.TOP | SWT.BORDER);
	}

	public DpTabFolder(Composite parent, DpTask task) {
		this.task = task;
		tf = new TabFolder(parent, SWT.TOP | SWT.BORDER);
	}

	public DpTabFolder(Composite parent, DpTask task, int style) {
		this.task = task;
		tf = new TabFolder(parent, style);
	}
	
	public void setSelectionHandler(final Object obj, final String sFunc) {
		// Each call adds one more listener, so handlers accumulate; the selected TabItem is the
		// only script argument.
		tf.addSelectionListener(new SelectionListener() {                 
            @Override
            public void widgetSelected(SelectionEvent e) {             
            	task.getScriptEngine().callObjectMethod(obj, sFunc, 
        			new Object[] { e.item }, false );
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {             
            }								
		});
	}
	
	public TabItem addItem() {
		// The default caption is the 1-based position of the new tab, e.g. a folder with 2 tabs
		// gets "3".
		int nItem = tf.getItemCount()+1;
		return addItem(Integer.valueOf(nItem).toString(), SWT.NONE);
	}
	
	public TabItem addItem(String sCaption, int style) {
		// New tabs are appended at the end, and the item is returned so the caller can attach its
		// content.
		TabItem ti = new TabItem(tf, style);
		ti.setText(sCaption); 
		return ti;
	}
	
	public TabFolder getCtrl() {
		return tf;
	}

	public void setVisible(boolean bVisible) {
		tf.setVisible(bVisible);
	}
	
	/**
	 * The index is zero-based, unlike the captions that addItem() generates.
	 */
	public void setSelection(int nItem) {
		tf.setSelection(nItem);
	}
	
	public int getSelectionIndex() {
		return tf.getSelectionIndex();
	}
	
	public TabItem[] getSelection() {
		return tf.getSelection();
	}
	
	public int getItemCount() {
		return tf.getItemCount();
	}
	
	public TabItem getItem(int i) {
		return tf.getItem(i);
	}
	
	public TabItem[] getItems() {
		return tf.getItems();
	}
	
}
