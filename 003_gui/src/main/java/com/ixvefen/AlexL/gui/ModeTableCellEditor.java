/*
 * Edits a table cell's mode string through the modal dialog rather than an inline component. The
 * cell's value is loaded into the dialog when editing starts. The dialog's buttons and window
 * close route to stop or cancel, which hide the dialog and notify the table's editor listeners.
 */
package com.ixvefen.AlexL.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

class ModeTableCellEditor extends AbstractCellEditor implements TableCellEditor{
	
	static final long serialVersionUID = -1;
	
	/**
	 * Empty placeholder placed in the cell while the dialog does the real editing.
	 */
	JPanel panel = new JPanel();
	
	ModeBuilderDlg dlg = new ModeBuilderDlg(
			new ActionListener(){
				public void actionPerformed(ActionEvent e){
					stopCellEditing();} 
			},
			new ActionListener(){
				public void actionPerformed(ActionEvent e){
					cancelCellEditing();} 
			}
	);
	
	public ModeTableCellEditor (){		
		dlg.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){cancelCellEditing();}
		});
	}
	
	
	public Component getTableCellEditorComponent(
			JTable table, Object value, boolean isSelected, 
			int row, int column) {

		// The cast requires the cell value to be a String or null.
		dlg.setMode((String)value);
		return panel;
		
	}

	public Object getCellEditorValue() {	
		return dlg.getMode();
	}
	
	public void cancelCellEditing() {
		dlg.setVisible(false);
		super.cancelCellEditing();
	}

	/**
	 * Because the dialog is modal, setVisible(true) blocks until a button or the window close
	 * hides it.
	 */
	public boolean shouldSelectCell(EventObject anEvent) {
		dlg.setVisible(true);
		return true;
		
	}

	/**
	 * Hides the dialog before notifying listeners, which then read the new value through
	 * getCellEditorValue.
	 */
	public boolean stopCellEditing() {
		dlg.setVisible(false);
		super.stopCellEditing();
		return true;
	}
	
}
