/*
 * Wraps an SWT Table so script code can address rows by caller-supplied ID objects and columns by
 * string IDs instead of indexes. addColumn records column IDs in order, so setValue and getValue
 * can turn an ID into a column index. addItem stores each row's TableItem in rowMap and also on
 * the item under "ID", and getSelectedIDs and getRowIDs read it back from there. Right click,
 * double click or Enter builds a fresh popup menu that the script fill handler populates through
 * AddMenuItem. A chosen item, or the Insert, F4 or Del key, calls the script run handler with a
 * mode string and this table.
 */
package org.ixvefen.DebetApp.DpControls;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class DpTable {
	private DpTask task; // Il controllo deve avere il riferimento al task che lo ha creato
	private Table table ;
	/**
	 * Column IDs in creation order; the position of an ID is its column index, e.g. after
	 * addColumn("A",..) and addColumn("B",..), "B" maps to index 1. With a duplicate ID, indexOf
	 * finds only the first.
	 */
	private ArrayList<String> colMap = new ArrayList<String>();
	/**
	 * A second addItem with the same ID replaces the map entry, so the earlier row stays in the
	 * table but can no longer be reached by ID.
	 */
	private HashMap<Object,TableItem> rowMap = new HashMap<Object, TableItem>();
	/**
	 * Each handler is a script object paired with a method name, passed to the script engine; null
	 * means no handler is set.
	 */
	private Object menuFill = null; 
	private String menuFillFunc = null;
	private Object menuRun = null; 
	private String menuRunFunc = null;
	/**
	 * Replaced on every popup, and AddMenuItem adds to whatever menu this holds, so it stays null
	 * until the first popup.
	 */
	Menu menu = null;
	
	// crea tabella con impostazioni di default
	public DpTable(Composite comp,DpTask caller) {
		task=caller;
		initControls(comp,SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE);
	}
	
	// crea tabella con uno stile preciso
	public DpTable(Composite comp, DpTask caller, int style) {
		task=caller;
		initControls(comp,style);
	}

	/**
	 * A new menu is built on each call, so the fill handler adds items from scratch and receives
	 * this table. Disposal is checked after the script call, and the menu is shown only if the
	 * handler added at least one item.
	 */
	private void showAndRunMenu() {
		menu=new Menu(table.getShell(),SWT.POP_UP);
		if (menuFill != null) // Allora c'e' un menu per la Lista
			task.getScriptEngine().callObjectMethod(menuFill, menuFillFunc, new Object[] { this });
		if ( !table.isDisposed()) {
			if (getMenu().getItemCount()>0)
				getMenu().setVisible(true);
		}
	}
	
	private void initControls(Composite comp, int style) {
		table =new Table(comp, style);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// deve gestire la riga selezionata
				if (e.button==3) { // tasto destro del mouse
					showAndRunMenu();
				}
			}
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// deve gestire la riga selezionata
					showAndRunMenu();
			}
		});
			
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				super.keyPressed(e);
				// Enter can arrive as either CR or LF, depending on the platform.
				if (e.character == SWT.CR || e.character == SWT.LF) 
					showAndRunMenu();
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// Insert maps to "ADD", F4 to "EDIT" and Del to "DEL". EDIT and DEL need at least
				// one checked or highlighted row, and other keys are ignored.
				if (menuRun == null) return;
				if (e.keyCode == SWT.INSERT) { // Ins
					task.getScriptEngine().callObjectMethod(menuRun, menuRunFunc, new Object[] { "ADD",DpTable.this });
				} else if (e.keyCode == SWT.F4) { // F4
					if (getSelectedIDs().length <=0 ) return;
					task.getScriptEngine().callObjectMethod(menuRun, menuRunFunc, new Object[] { "EDIT",DpTable.this });
				} else if (e.keyCode == SWT.DEL) { // Del
					if (getSelectedIDs().length <=0 ) return;
					task.getScriptEngine().callObjectMethod(menuRun, menuRunFunc, new Object[] { "DEL",DpTable.this });
				} else
					return;
			}
			
		});
		
	}
	public void addColumn(String sColID, String sCaption, int nWidth) {
		TableColumn tc = new TableColumn(table, SWT.LEFT);
		colMap.add(sColID); // prende in modo concorde le colonne per l'inserimento valori e quelle in ordine grafico per il display
		tc.setWidth(nWidth);
		tc.setText(sCaption);
		// Fixed column order keeps the on-screen position equal to the colMap index used by
		// setValue and getValue.
		tc.setMoveable(false);
		tc.setResizable(true);
	}
	public TableItem addItem(Object ID) {
		TableItem ti = new TableItem(table, SWT.LEFT);
		// Keeping the ID on the item lets the selection methods read it directly, without a
		// reverse search of rowMap.
		ti.setData("ID",ID);
		rowMap.put(ID,ti);
		return ti;
	}
	
	public void setColor(Object rowID, int nColorLevel) { // Set rows color
		TableItem ti = rowMap.get(rowID);
		if (ti==null) return;
		ti.setBackground(getColor(nColorLevel));
	}
	
	/**
	 * Levels 1 to 6 map to fixed colours, and any other level gives white; every call allocates a
	 * new Color.
	 */
	private Color getColor(int level) { // select color conditions
		Color col = new Color(null, 255, 255, 255);
		switch (level) {
			case 1 : // Azzurrino
				col = new Color(null, 192, 228, 255);
				break;
			case 2 : // Azzurrino chiaro
				col = new Color(null, 236, 245, 255);
				break;
			case 3 : // Blu
				col = new Color(null, 0, 0, 255);
				break;
			case 4 : // Giallo
				col = new Color(null, 255, 255, 0);
				break;
			case 5 : // Grigio
				col = new Color(null, 128, 128, 128);
				break;
			case 6 : // Grigio chiaro
				col = new Color(null, 192, 192, 192);
				break;
			default : 
				break;
		}
		return col;
	}

	public TableItem getItem(Object ID) {
		return rowMap.get(ID);
	}
	
	/**
	 * An unknown row or column ID is silently ignored.
	 */
	public void setValue(Object rowID, String sColID, String sText) {
		TableItem ti = rowMap.get(rowID);
		if (ti==null) return;
		int nCol = colMap.indexOf(sColID);
		if (nCol < 0) return;
		ti.setText(nCol,sText);
	}
	
	public String getValue(Object rowID, String sColID) {
		TableItem ti = rowMap.get(rowID);
		if (ti==null) return null;
		int nCol = colMap.indexOf(sColID);
		if (nCol < 0) return null;
		return ti.getText(nCol);
	}
	
	/**
	 * Checked rows take precedence, and the highlighted selection is used only when none are
	 * checked. For example, with rows 2 and 5 checked and row 3 highlighted, only the IDs of rows
	 * 2 and 5 are returned.
	 */
	public Object[] getSelectedIDs() {
		TableItem[] tis = getSelection();
		if (tis.length==0) tis=table.getSelection();
		Object ret[] = new Object[tis.length];
		for (int nRow=0; nRow<tis.length; nRow++)
			ret[nRow] = tis[nRow].getData("ID");
		return ret;			
	}
	
	public void delItem(Object ID) {
		TableItem ti = rowMap.get(ID);
		if (ti==null) return;
		rowMap.remove(ID);
		// The index is looked up from the item, because rows are removed from the table by
		// position.
		table.remove(table.indexOf(ti));
	}
	public void setMenuFillHandler(Object handler, String func) {
		this.menuFill  = handler;
		this.menuFillFunc = func;
	}
	public void setMenuRunHandler(Object handler, String func) {
		this.menuRun  = handler;
		this.menuRunFunc = func;
	}
	public void setData(String sID, Object val) {
		table.setData(sID,val);
	}
	public void setLayoutData(GridData ld) {
		table.setLayoutData(ld);
	}
	/**
	 * IDs come back in current display order.
	 */
	public Object[] getRowIDs() {
		// si puo' certamente migliorare perche' si puo' usare la tabella di mapping
		TableItem[] tis = table.getItems();
		Object ret[] = new Object[tis.length];
		for (int nRow=0; nRow<ret.length; nRow++) {
			ret[nRow]=tis[nRow].getData("ID");
			}
		return ret;
	}
	/**
	 * Clearing both keeps rowMap in step with the table.
	 */
	public void removeAll() {
		table.removeAll();
		rowMap.clear();
	}
	public void colorItem(String sID, int R, int G, int B) {
		// The lookup key is a String, so this matches only rows whose ID equals that string.
		TableItem ti = rowMap.get(sID);
		if (ti==null) return;
		// RGB rejects any component outside 0–255.
		ti.setBackground(new Color(null,new RGB(R,G,B)));
	}
	
	/**
	 * Adds to the current popup menu, so it is meant to be called from the fill handler; choosing
	 * the item passes mnuID to runMenu.
	 */
	public void AddMenuItem(final String mnuID, String sCaption) {
		MenuItem mi = new MenuItem (menu, SWT.PUSH);
		mi.setText(sCaption);
		mi.addSelectionListener(new SelectionAdapter()  {
			@Override
    			public void widgetSelected(SelectionEvent e) {
				runMenu(mnuID);
    		    }
		});
	}
	public void AddMenuItem(final String mnuID, String sCaption, String sImage) {
		MenuItem mi = new MenuItem (menu, SWT.PUSH);
		mi.setText(sCaption);
		mi.addSelectionListener(new SelectionAdapter()  {
			@Override
    			public void widgetSelected(SelectionEvent e) {
				runMenu(mnuID);
    		    }
		});
		// An empty name means no icon. The GIF is looked up under the plugin location first, then
		// the working directory, and if neither file exists the item has no image.
		if (sImage.equalsIgnoreCase("")) return;
		String fullPath = DebetApp.getAppPlugLoc()+"icons/" + sImage + ".gif";
		if (!(new File(fullPath).exists())) fullPath = DebetApp.getDefault().getWrkDir()+"icons/" + sImage + ".gif";
		if (!(new File(fullPath).exists())) return;
		ImageData id = new ImageData(fullPath);
		mi.setImage(new Image(null, id));
	}

	/**
	 * Does nothing without a run handler. In test mode, getTest().run gets the table and menu ID
	 * before the script call, and stepClose runs after it.
	 */
	private void runMenu(String sID) {
		if (menuRun == null) return;
		if (task.getSys().isTest()) task.getSys().getTest().run(table, sID);
		task.getScriptEngine().callObjectMethod(menuRun, menuRunFunc, new Object[] { sID,this });
		if (task.getSys().isTest()) task.getSys().getTest().stepClose();
	}
	
	public Menu getMenu() {
		return menu;
	}

	public Table getCtrl() {
		return table;
	}
	/**
	 * A non-Number is ignored. The layout data must already be a GridData, set through
	 * setLayoutData.
	 */
	public void setHeight(Object newHeight) {
		if (!(newHeight instanceof Number)) return;
		int gridHeight = ((Number)newHeight).intValue();
		((GridData)table.getLayoutData()).heightHint = gridHeight;
		}
	
	/**
	 * Lets scripts trigger the same dispatch as the keys and menu, with a mode string such as
	 * "ADD".
	 */
	public void menuRun(String sMode) {
		task.getScriptEngine().callObjectMethod(menuRun, menuRunFunc, new Object[] { sMode,this });
	}

	/**
	 * Returns checked rows, which appear only in tables created with check boxes, not highlighted
	 * rows; the array is empty when none are checked.
	 */
	public TableItem[] getSelection() {
		// scorre tutta la tabella e torna le righe con il check
		TableItem ti[] = table.getItems();
		Vector<Object> selItem = new Vector<Object>();
		for (int i = 0; i < ti.length; i++) {
			TableItem item = ti[i];
			if (item.getChecked()) selItem.add(item);
		}
		return selItem.toArray(new TableItem[selItem.size()]);
	}

	/**
	 * nRow is a zero-based display index.
	 */
	public void setSelection(int nRow) {
		// mette il check sulla riga 
		TableItem ti = table.getItem(nRow);
		if (ti != null) ti.setChecked(true);
	}

	public void setSelection() {
		//setta tutti i check
		setSelection(true);
	}

	/**
	 * Only the check boxes change; the highlighted selection is left as it is.
	 */
	public void setSelection(boolean bSel) {
		//setta tutti i check in base allo stato del parametro
		TableItem ti[] = table.getItems();
		for (int i = 0; i < ti.length; i++) {
			TableItem item = ti[i];
			item.setChecked(bSel);
		}
	}

}
