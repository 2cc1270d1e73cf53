/*
 * A content-assist popup list attached to a DpTextEx text control. Rows are queued with addRow or
 * addItem, usually by the script function named onShowContAssistFunc, which refresh() calls with
 * this dialog. show() then builds an SWT shell holding a Table below the text control.
 * Double-click or Enter calls the script function doContAssistFunc with the chosen row's ID and
 * the parent, then closes the popup. Column widths come either from a fixed array or from
 * text-length estimates gathered as rows are added.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class DropDownListDlg {
	private Shell shell = null;
	private Table list = null;
	private Object oRet = null;
	
	private DpTextEx parent = null;
	private Object contAssistObj = null;
	private String onShowContAssistFunc = null;
	private String doContAssistFunc = null;
	private boolean isActive = false;

	private int width = 0;
	private int height = 0;
	
	private boolean useAutoWidth = true;
	
	private Vector<String[]> columnsValue = new Vector<String[]>();
	private Vector<Object> columnsID = new Vector<Object>();
	private Integer[] maxWidthColumns = null;
	private Integer[] widthColumns = null;
	
	public DropDownListDlg(DpTextEx parent, Object contAssistObj, String onShowContAssistFunc, String doContAssistFunc) {
		this.parent = parent;
		this.contAssistObj = contAssistObj;
		this.onShowContAssistFunc = onShowContAssistFunc;
		this.doContAssistFunc = doContAssistFunc;
	}
	
	/**
	 * Fixed widths switch auto width off, so initSize uses these widths as given.
	 */
	public DropDownListDlg(DpTextEx parent, Object contAssistObj, String onShowContAssistFunc, String doContAssistFunc, Integer[] columns) {
		this(parent, contAssistObj, onShowContAssistFunc, doContAssistFunc);
		setUseAutoWidth(false);
		widthColumns = columns;		
	}
	
	/**
	 * With auto width, the estimated maxima become the column widths. The defaults apply only
	 * while both width and height are zero: widths {100, 50} give width 180 and height 200, and no
	 * widths give width 280.
	 */
	private void initSize(){
		if(useAutoWidth){widthColumns = maxWidthColumns;}
		if(width == 0 && height == 0){
			height= 200;
			if(widthColumns != null ){ 
				for( int columnWidth:widthColumns)width += columnWidth;
			}else{
				width = 250;	
			}
			width += 30;
		}		
	}
	
	/**
	 * With more than 50 queued rows it returns false and creates nothing. Otherwise the shell is
	 * built, filled and sized to its preferred size, capped at 500 by 500. If fillList reports
	 * fewer than two rows, the shell is disposed.
	 */
	private boolean createShell() {
		if(getItemCount() > 50)return false;

		initSize();
		
		shell = new Shell(parent.getCtrl().getShell(), SWT.RESIZE );
		shell.setLayout(new FillLayout());
		
		shell.addShellListener(new  ShellAdapter(){
			public void shellDeactivated(ShellEvent e) {
				isActive = false;
				super.shellDeactivated(e);
			}
			
			public void shellActivated(ShellEvent e) {
				isActive = true;
				super.shellActivated(e);
			}
			
			// Storing the closing size makes the next initSize skip its defaults.
			public void shellClosed(ShellEvent e) {
				width = shell.getSize().x;
				height = shell.getSize().y;
				super.shellClosed(e);
			}
		});
		
		list = new Table(shell, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
		
		list.setHeaderVisible(false);
		list.setLinesVisible(true);
		
		if(widthColumns != null ){ 
			for( int columnWidth:widthColumns) addColumn(columnWidth);
		}
		
		list.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				onSelect();
			}
			
			public void mouseDown(MouseEvent e) {
				System.out.println(e);
				super.mouseDown(e);
			}
		});
		
		list.addKeyListener( new KeyListener() {
			public void keyReleased(KeyEvent e) {
			}
			
			// Enter commits the selection just as a double-click does.
			public void keyPressed(KeyEvent e) {
				if(e.character == '\r')
					onSelect();
			}
		});

		boolean ret = fillList();	
		
		Point p = shell.computeSize(SWT.DEFAULT,SWT.DEFAULT);
		p.x = Math.min(p.x, 500); 
		p.y = Math.min(p.y, 500); 		
		shell.setSize(p);		
		if(!ret) shell.dispose();
		return ret;
	}
	
	/**
	 * Returns true only for two or more rows. A single row is committed at once through
	 * doContAssistFunc, and no rows returns false.
	 */
	private boolean fillList(){
		insertRows();
		
		list.update();
		
		if(getItemCount() > 1){
			return true;
		}else if(getItemCount() == 1){
			// a single match is applied at once without showing the list
			System.err.println("aaa");
			oRet = columnsID.get(0);
			parent.task.getScriptEngine().callObjectMethod(contAssistObj, doContAssistFunc, new Object[]{oRet, parent});
			return false;
		}else{
			return false;
		}
	}
	
	/**
	 * Clears the queue so the script can repopulate it. A hidden popup is opened. A visible popup
	 * is refilled in place and closed if fewer than two rows remain.
	 */
	public void refresh(){
		removeAll();
		parent.task.getScriptEngine().callObjectMethod(contAssistObj, onShowContAssistFunc, new Object[]{this,parent});
		if(!isVisible()){
			show();
		}else{
			if(!fillList())	close();
		}
	}
	
	private void addColumn(int nSize){
		TableColumn tc = new TableColumn(list, SWT.LEFT);
		tc.setWidth(nSize);
	}
	
	/**
	 * With nothing selected, oRet keeps its previous value, which is null at first, and that value
	 * is still passed to doContAssistFunc.
	 */
	public void onSelect() {
		int nSel = list.getSelectionIndex();
		if(nSel != -1) oRet = columnsID.get(nSel);
		parent.task.getScriptEngine().callObjectMethod(contAssistObj, doContAssistFunc, new Object[]{oRet, parent});
		close();
	}

	public Object getValue() {
		return oRet;
	}
	
	public void addRow(Object ID, String text){ addRow(ID, new String[]{text}); }		
	
	/**
	 * The first row after a clear fixes the column count for the auto-width maxima. Later rows are
	 * expected to have at least that many cells.
	 */
	public void addRow(Object ID, String[] arr){
		if(useAutoWidth && maxWidthColumns == null) maxWidthColumns = new Integer[arr.length];
		columnsID.add(ID);
		columnsValue.add(arr);
		
		if(useAutoWidth) updateMaxColumnWidths(arr);
	}
	
	public void addItem(Object ID, String text){ addRow(ID, text); }		
	public void addItem(Object ID, String[] arr){ addRow(ID, arr); }
	
	/**
	 * Table row i carries columnsID i as data, so a selection index maps straight back to
	 * columnsID.
	 */
	private void insertRows(){
		for(int i=0; i<columnsID.size(); i++){
			TableItem ti = new TableItem(list, SWT.LEFT);
			ti.setText(columnsValue.get(i));
			ti.setData(columnsID.get(i));
		}
	}
	
	/**
	 * Estimates pixels as characters times 7, or times 8 for an integer that prints back
	 * unchanged. For example, "123" gives 24, "12a" gives 21, and "007" gives 21 because it prints
	 * back as "7".
	 */
	private void updateMaxColumnWidths(String text[]){
		for(int i=0; i<maxWidthColumns.length; i++){
			int mult = 7;
			try{
				String tmp = String.valueOf(Integer.parseInt(text[i]));
				if(tmp.equalsIgnoreCase(text[i]))
					mult = 8;
			}catch(Exception e){
				mult = 7;
			}
			
			if(maxWidthColumns[i] == null || text[i].length() * mult > maxWidthColumns[i])
				maxWidthColumns[i] = text[i].length() * mult;
		}
	}
	
	/**
	 * Exceptions are swallowed, and the table is cleared only once it exists.
	 */
	private void removeAll(){
		try{
			columnsID.removeAllElements();
			columnsValue.removeAllElements();
			if(useAutoWidth)maxWidthColumns = null;
			if(list != null) list.removeAll();
		}catch(Exception e){
		}		
	}
	
	public int getItemCount(){
		return columnsID.size();
	}

	/**
	 * The popup's top-left corner sits at the text control's display position, moved down by the
	 * control's height.
	 */
	public Object show() {
		Text text = (Text)parent.getTextCtrl();
		Point pt = text.toDisplay(0, 0);
		Point pos = new Point(pt.x, pt.y + text.getSize().y);	
		return show(pos);
	}
	
	private Object show(Point pt) {
		return show(pt.x, pt.y);
	}

	/**
	 * Focus returns to the text control so typing continues there. The returned oRet holds the ID
	 * applied when a single row was committed during creation.
	 */
	private Object show(int x, int y) {
		if (createShell()) {
			shell.setLocation(x, y);
			shell.open();
			parent.getCtrl().getShell().setActive();
			parent.getTextCtrl().setFocus();
			parent.setValidate(true);
		}
		return oRet;
	}
	
	private Integer[] getMaxWidthColumns(){
		int countColumn = list.getColumns().length;
		Integer[] result = new Integer[countColumn];
		for(int i=0; i<countColumn; i++){
			result[i] = (Integer)getMaxWidthColumn(i);
		}
		return result;
	}
	
	private int getMaxWidthColumn(int n){ 
		String sText = ""; 
		TableItem[] items = list.getItems(); 
		for (int i = 0; i < items.length; i++) { 
			if(sText.length() < items[i].getText(n).length())
				sText = items[i].getText(n); 
		}
		return sText.length()*7;
	}
	
	/**
	 * True when the shell was never created or has been disposed.
	 */
	public boolean isDisposed(){
		if(shell != null){
			if(!shell.isDisposed())
				return false;
		}
		return true;
	}
	
	/**
	 * Selects the first row if nothing is selected, so arrow keys and Enter work at once. The
	 * shell must already exist.
	 */
	public void setActive(){
		shell.setActive();
		list.setFocus();
		if(list.getSelectionIndex() == -1 && list.getItemCount() != 0 )
			list.select(0);
		list.showSelection();
	}
	
	public boolean isActive(){
		return isActive;
	}
	
	/**
	 * A shell that is missing or disposed throws here, and that counts as not visible.
	 */
	public boolean isVisible(){
		try{
			return shell.isVisible();
		}catch(Exception e){
			return false;
		}
	}
	
    public void setUseAutoWidth(boolean autoWidth){
    	useAutoWidth = autoWidth;
    }
    
    public boolean isUseAutoWidth(){
    	return useAutoWidth;
    }
    
	/**
	 * Closing a missing or disposed shell is ignored.
	 */
	public void close(){
		try{shell.close();}catch(Exception e){}
	}
}
