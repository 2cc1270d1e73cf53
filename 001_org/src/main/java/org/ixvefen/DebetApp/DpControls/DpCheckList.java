package org.ixvefen.DebetApp.DpControls;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class DpCheckList implements IDpInputControl {

	private DpTask task;
	private Table table;
	private ArrayList<String> colMap;
	private HashMap<Object, TableItem> rowMap;
	private HashMap<Object, Boolean> checkMap;

	public DpCheckList(Composite parent, DpTask task) {
		colMap = new ArrayList();
		rowMap = new HashMap<Object, TableItem>();
		checkMap =  new HashMap<Object, Boolean>();
		menuFill = null;
		menuFillFunc = null;
		menuRun = null;
		menuRunFunc = null;
		useToAll = true;
		createToAll = false;
		this.task = task;
		initControls(parent, SWT.CHECK | SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
	}

	public DpCheckList(Composite parent, DpTask task, int type) {
		colMap = new ArrayList();
		rowMap = new HashMap<Object, TableItem>();
		checkMap =  new HashMap<Object, Boolean>();
		menuFill = null;
		menuFillFunc = null;
		menuRun = null;
		menuRunFunc = null;
		this.task = task;
		initControls(parent, type | SWT.CHECK);
	}

	private void initControls(Composite parent, int type) {
		table = new Table(parent, type);
		table.addMouseListener(new MouseAdapter() {

			public void mouseUp(MouseEvent e) {
				// Button 3 is the right mouse button.
				if (e.button == 3) showAndRunMenu();
			}
			public void mouseDoubleClick(MouseEvent e) {
				if (showAndRunMenu() == false) {
					TableItem[] tis = table.getSelection();
					if (tis == null) return;
					if (tis.length > 0) {
						tis[0].setChecked(!tis[0].getChecked());
					}
				}
			}
			/**
			 * Делаем попытку показать и запустить контекстное меню.
			 * @return
			 * <ul>
			 *  <li><code>true</code> - когда процедура выполнена</li>
			 *  <li><code>false</code> - когда процедура завершена неудачно, либо отсутствует</li>
			 * </ul>
			 */
			private boolean showAndRunMenu(){
				// The fill handler receives the menuMaker and adds items through AddMenuItem.
				menuMaker mkr = new menuMaker(new Menu(table.getShell(), SWT.POP_UP), task, menuRun, menuRunFunc);
				if (menuFill != null) task.getScriptEngine().callObjectMethod(menuFill, menuFillFunc, new Object[] {mkr});
				// If no items were added, false is returned, so a double-click toggles the check
				// instead.
				if (table.isDisposed() || mkr.getMenu().getItemCount() <= 0) return false;
				mkr.getMenu().setVisible(true);
				return true;
			}
		});
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				// A click on the checkbox itself reports SWT.CHECK with the clicked item, whose
				// check state SWT has already flipped; any other selection falls back to the
				// selected rows.
				TableItem[] tis = (e.detail == SWT.CHECK && e.item instanceof TableItem) ? new TableItem[] {(TableItem)e.item} : table.getSelection();
				if (tis == null) return;
				if (tis.length > 0) {
					// A checkbox click keeps the state SWT set, while a plain row selection flips
					// it, so clicking anywhere on a row toggles its check.
					boolean check = (e.detail == SWT.CHECK) ? tis[0].getChecked() : !tis[0].getChecked();
					tis[0].setChecked(check);
					// Checking the "all" row saves each other row's current state in checkMap and
					// then checks it. Unchecking restores the saved states; a row with no saved
					// state keeps whatever it has.
					if (tis[0].getData("ID").equals("all")) {
						for (Object ID : rowMap.keySet()) {
							TableItem ti = rowMap.get(ID);
							if (!ti.getData("ID").equals("all")) {
								if (check) {
									checkMap.put(ti.getData("ID"), ti.getChecked());
									ti.setChecked(check);
								} else {
									Boolean prev = checkMap.get(ti.getData("ID"));
									if (prev != null) ti.setChecked(prev);
								}
							}
						}
					}
				}
			}
		});
		table.addKeyListener(new KeyAdapter() {
			//Кнопка ENTER == 13
			public void keyReleased(KeyEvent e){
				// Without a run handler, Enter, Insert, F4 and Del do nothing.
				if (menuRun == null) return;
				if (e.character == SWT.CR || e.character == SWT.LF) { // 13 и 10 - коды клавиши ENTER
         		showAndRunMenu();
				} else {
					if (e.keyCode == SWT.INSERT) {
						task.getScriptEngine().callObjectMethod(menuRun, menuRunFunc, new Object[] {"ADD", DpCheckList.this});
					} else if (e.keyCode == SWT.F4){
						// EDIT and DEL are sent only when a row is selected; ADD is sent
						// regardless.
						if(getSelectedIDs().length <= 0) return;
						task.getScriptEngine().callObjectMethod(menuRun, menuRunFunc, new Object[] {"EDIT", DpCheckList.this});
					} else if (e.keyCode == SWT.DEL){
						if(getSelectedIDs().length <= 0) return;
						task.getScriptEngine().callObjectMethod(menuRun, menuRunFunc, new Object[] {"DEL", DpCheckList.this});
					}
				}
			}
			/*
			 * Делаем попытку запутить контекстное меню
			 */
			private void showAndRunMenu(){
				menuMaker mkr = new menuMaker(new Menu(table.getShell(), SWT.POP_UP), task, menuRun, menuRunFunc);
				if (menuFill != null) task.getScriptEngine().callObjectMethod(menuFill, menuFillFunc, new Object[] {mkr});
				if (table.isDisposed() || mkr.getMenu().getItemCount() <= 0) return;
				mkr.getMenu().setVisible(true);

			}
		});
	}

	public void addColumn(String sColID,String sCaption, int nWidth){
		if (colMap.contains(sColID)) return;
 		TableColumn tc = new TableColumn(table, SWT.CENTER);
		colMap.add(sColID);
		tc.setWidth(nWidth);
 		tc.setText(sCaption);
 		tc.setMoveable(false);
		tc.setResizable(true);
	}

	private boolean createToAll;
	public TableItem addItem(Object ID) {
		if(ID == null) return null;
		// Перед первой строкой таблицы создаем дополнительную строку для выбора всех элементов.
		if (useToAll == true && createToAll == false) {
			TableItem ti = new TableItem (table, SWT.LEFT);
			Object toAllID = (Object)"all";
			ti.setData("ID", toAllID);
			ti.setText(DebetApp.getDefault().UR("Для всіх|Для всех"));
			rowMap.put(toAllID, ti);
			createToAll = true;
		}
		TableItem ti = new TableItem (table, SWT.LEFT);
		ti.setData("ID", ID);
		// A repeated ID replaces the map entry, so only the newest row with that ID is reached by
		// later lookups. The earlier row stays in the table.
		rowMap.put(ID, ti);
		return ti;
	}

	public TableItem addItem(Object ID, String sText) {
		TableItem ti = addItem(ID);
		if(ti == null) return null;
		if (sText != null) ti.setText(sText);
		return ti;
	}

	public TableItem addItem(Object ID, String sText, String image) {
		TableItem ti = addItem(ID, sText);
		if(ti == null) return null;
		if (image != null && !image.equals("")) {
			String fullPath = image;
			// The image is looked up first as the given path, then as icons/<name>.gif in the
			// plugin, then in the work directory. If none exists, the row is returned without an
			// image.
			if (!new File(fullPath).exists()) {
				// проверяем в плагине
				fullPath = DebetApp.getAppPlugLoc()+"icons/"+image+".gif";
				if (!new File(fullPath).exists()) {
					// проверяем в рабочей папке
					fullPath = DebetApp.getDefault().getWrkDir()+"icons/"+image+".gif";
					if (!new File(fullPath).exists()) {
						return ti;
					}
				}
			}
			ImageData id = new ImageData(fullPath);
			// The colour of the top-left pixel becomes the transparent colour.
			id.transparentPixel = id.getPixel(0,0);
			ti.setImage(new Image(null, id));
		}
		return ti;
	}

	/**
	 * Добавляет группу элементов.<br>
	 * <b>Пример:</b><br>
	 * <i>Добавление нескольких элементов</i>
	 *  <p style="padding-left: 30px;">
	 *  <code>dpCheckList.addItems(new Object[] {1, 2, 3, 4 });	</code>
	 *  </p>
	 * <i>Добавление нескольких элементов с текстом</i>
	 *  <p style="padding-left: 30px;">
	 *  <code>dpCheckList.addItems(new Object[] {new Object[]{1, "Один"}, new Object[]{2, "Два"}, new Object[]{3, "Три"}, new Object[]{4, "Четыре"} });	</code>
	 *  </p>
	 * <i>Добавление нескольких элементов с текстом и картинками</i>
	 *  <p style="padding-left: 30px;">
	 *  <code>dpCheckList.addItems(new Object[] {new Object[]{1, "Один", "1"}, new Object[]{2, "Два", "2"}, new Object[]{3, "Три", "3"}, new Object[]{4, "Четыре", "4"} });	</code>
	 *  </p>
	 * В результате будет создан список с четырьмя элементами, и у каждого из этих четырех элементов будет картинка.
	 * @param items - список массивов, где указывается <b><i>ID</i></b>, <b><i>текст</i></b> и имя файла с картинкой.
	 */
	public void addItems(Object[] items) {
		if(items == null) return;
		for (int i = 0; i < items.length; i++) {
			Object obj = items[i];
			// An entry may be an array of 1 to 3 elements (ID, text, image). Other lengths are
			// ignored, and an entry whose text or image is not a String throws here and is
			// skipped.
			if (obj instanceof Object[]) {
				Object[] params = (Object[])obj;
				try {
					switch (params.length) {
						case 1: {
							addItem(params[0]);
							break;
						}
						case 2: {
							addItem(params[0], (String)params[1]);
							break;
						}
						case 3: {
							addItem(params[0], (String)params[1], (String)params[2]);
							break;
						}
					}
				} catch (Exception e) {
					
				}
			} else {
				addItem(obj);
			}
		}
	}

	private boolean useNo = true;
	private String delimiter = "_";

	public void setUseNo(boolean use) {
		useNo = use;
	}
	public boolean getUseNo() {
		return useNo;
	}

	public void setDelimiter(String delim) {
		delimiter = delim;
	}
	public String getDelimiter() {
		return delimiter;
	}

	public void setValue(Object value) {
		if (value == null) return;
		if (value instanceof String) {
			String val = (String)value;
			boolean containsNo = false;
			// With useNo, a leading "!" means the list names the rows to leave out, and every
			// other row is checked.
			if (useNo && val.length() > 0) {
				containsNo = val.substring(0,1).equalsIgnoreCase("!");
				if (containsNo) val = val.substring(1);
			}
			if(! (delimiter == null || delimiter.equals(""))) {
				int length = val.length();
				// String.split takes a regex, so the delimiter is a pattern. The parts are
				// Strings, so only rows added with String IDs can match them.
				Object[] IDs = val.split(delimiter);
				ArrayList<Object> IDsHash = new ArrayList<Object>();
				for (int i = 0; i < IDs.length; i++) {
					IDsHash.add(IDs[i]);
				}
				// Rows are only ever checked here, never unchecked, so earlier checks survive. For
				// example, with rows all,1..5 and "!3_5", rows all,1,2,4 are checked. An empty
				// value, with or without "!", checks every row.
				for (Object ID : rowMap.keySet()) {
					if (containsNo) {
						if (IDsHash.contains(ID) && length != 0) {
							continue;
						}
						rowMap.get(ID).setChecked(true);
					} else {
						if (IDsHash.contains(ID) || length == 0) {
							rowMap.get(ID).setChecked(true);
						}
					}
				}
			} else {
				// With no delimiter, the whole value is one ID: it is checked, or unchecked when
				// prefixed with "!".
				if (rowMap.containsKey(val)) {
					rowMap.get(val).setChecked(!containsNo);
				}
			}
		} else if (value instanceof Object[]) {
			
		}
	}

	public Object getValue() {
		ArrayList<String> tmpCheckHash = new ArrayList<String>();
		ArrayList<String> tmpNoCheckHash = new ArrayList<String>();
		ArrayList<String> workHash = null;
		for (Object ID : rowMap.keySet()) {
			if (rowMap.get(ID).getChecked())
				tmpCheckHash.add(String.valueOf(ID));
			else
				tmpNoCheckHash.add(String.valueOf(ID));
		}
		boolean containtsNo = false;
		// The shorter list is written out, and ties go to the checked list. For example, with rows
		// all,1,2,3 all checked except 2, the result is "!2". The "all" row is counted like any
		// other.
		if (useNo && tmpCheckHash.size() > tmpNoCheckHash.size()) {
			workHash = tmpNoCheckHash;
			containtsNo = true;
		} else {
			workHash = tmpCheckHash;
		}
		String result = containtsNo ? "!" : "";
		boolean isFirst = true;
		// IDs follow HashMap iteration order, not table order. The output can be passed back to
		// setValue(Object).
		for (String ID : workHash) {
			if (isFirst) {
				result += ID;
				isFirst = false;
			} else {
				result += delimiter+ID;
			}
		}
		return result;
	}


	/**
	 * @param rowID идентификатор строки, указанный при добавлении
	 * @param sColID идентификатор столбца, указанный при добавлении
	 * @param sText текс выводимый в ячейке
	 */
	public void setValue(Object rowID, String sColID, String sText){
		TableItem ti = rowMap.get(rowID);
		if (ti == null) return;
		// The column index is the order of addColumn calls; repeated column IDs were ignored
		// there.
		int nCol = colMap.indexOf(sColID);
		if (nCol < 0) return;
		ti.setText(nCol, sText);
	}

	/**
	 * @param rowID идентификатор строки, указанный при добавлении
	 * @param sColID идентификатор столбца, указанный при добавлении
	 * @return  текст, отображаемый в ячейке
	 */
	public String getValue(Object rowID, String sColID){
		TableItem ti = rowMap.get(rowID);
		if (ti == null) return null;
		int nCol = colMap.indexOf(sColID);
		if (nCol < 0) return null;
		return ti.getText(nCol);
	}
		
	public Object[] getSelectedIDs(){
		TableItem[] tis = table.getSelection();
		Object[] ret = new Object[tis.length];
		for (int nRow = 0; nRow < tis.length; nRow++){
			ret[nRow] = (Object)tis[nRow].getData("ID");
		}
		return ret;
	}
	
	public void delItem(Object ID){
		TableItem ti = rowMap.get(ID);
		if(ti == null) return;
		rowMap.remove(ID);
		// checkMap keeps any state saved for this ID. Deleting the "all" row does not let addItem
		// create it again until removeAll.
		table.remove(table.indexOf(ti));	
	}

	private Object menuFill = null;
	private String menuFillFunc = null;

	private Object menuRun = null;
	private String menuRunFunc = null;

	/**
	 * Метод устанавливает обработчик, который будет заполнять контекстное меню.
	 * @param handler - функция, которая будет заполнять контекстное меню
	 * @param func - имя метода, который будет вызываться при наполнении контекстного меню
	 */
	public void setMenuFillHandler(Object handler, String func){
		menuFill = handler;
		menuFillFunc = func;
	}

	/**
	 * Метод устанавливает обработчик, который срабатывает при выборе элемента меню.
	 * 
	 * @param handler - функция, которая будет вызываться при нажатии на элемент меню
	 * @param func - имя метода, который будет вызываться при нажатии на элемент меню
	 */
	public void setMenuRunHandler(Object handler, String func){
		menuRun = handler;
		menuRunFunc = func;
	}
	
	@Override
	public void setValidate(boolean doValidate) {
	}

	@Override
	public Object getData(String key) {
		return getCtrl().getData(key);
	}

	@Override
	public Object getData() {
		return getCtrl().getData();
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void setData(String key, Object data) {
		getCtrl().setData(key, data);
	}

	@Override
	public void setData(Object data) {
		getCtrl().setData(data);
	}

	@Override
	public void setEnabled(boolean en) {

	}

	public void setLayoutData(GridData ld){
		table.setLayoutData(ld);
	}

	@Override
	public void setVisible(boolean en) {

	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public boolean setFocus() {
		return false;
	}

	@Override
	public String getMask() {
		return null;
	}

	@Override
	public void setMask(String sMask) {

	}

	private boolean useToAll = true;

	/**
	 * Получить IDs строк, которые определены при создании
	 * @return  массив IDs из текущей таблицы
	 */
	public Object[] getRowIDs(){
		// This includes the "all" row, in table order.
		TableItem[] tis = table.getItems();
		Object[] ret = new Object[tis.length];
		for (int nRow = 0; nRow < ret.length; nRow++){
			ret[nRow] = (Object)tis[nRow].getData("ID");
		}
		return ret;
	}

	/*
	 * Метод предназначен для очистки списка
	 */
	public void clear() {
		this.removeAll();
	}

	/**
	 * checkMap is not cleared, so states saved under an ID apply again if that ID is added back.
	 */
	public void removeAll() {
		createToAll = false;
		table.removeAll();
		rowMap.clear();
	}
	
	/**
	 * @param sID идентификатор строки, указанный при добавлении
	 * @param R коичество красного цвета
	 * @param G коичество зеленого цвета
	 * @param B коичество синего цвета
	 */
	public void colorItem(String sID, int R, int G, int B) {
		// The lookup uses the String ID, so rows added with non-String IDs are not found.
		TableItem ti = rowMap.get(sID);
		if(ti == null) return;
		ti.setBackground(new Color(null, new RGB(R, G, B)));
	}

	@Override
	public Control getCtrl() {
		return table;
	}


	@SuppressWarnings("unused")
	private class menuMaker{
		private Menu menu;
		private DpTask task;
		private Object runHandler;
		private String runFunction;
		
		menuMaker(Menu menu, DpTask task, Object rHandler, String rFunc) {
			this.menu = menu;
			this.task = task;
			runHandler = rHandler;
			runFunction = rFunc;
		}

		public void AddMenuItem(final String mnuID, String sCaption){
			MenuItem mi = new MenuItem(menu, SWT.CASCADE);
			mi.setText(sCaption);
			mi.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e){
					runMenu(mnuID);
				}
			});
		}

		/**
		 * Метод добавляет элемент меню
		 * @param mnuID идентификатор, по которому он будет определяться при выборе функцией
		 * @param sCaption текст элемента меню
		 * @param sImage имя файла содержащего картинку. Ищется в папке icons плагина, затем рабочей папки
		 */
		public void AddMenuItem(final String mnuID, String sCaption, String sImage){
			MenuItem mi = new MenuItem(menu, SWT.CASCADE);
			mi.setText(sCaption);
			mi.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e){
					runMenu(mnuID);
				}
			});
			// Unlike addItem, there is no direct-path lookup here: only the plugin icons folder,
			// then the work directory icons folder.
			if (!sImage.equalsIgnoreCase("")) {
				String fullPath = DebetApp.getAppPlugLoc()+"icons/"+sImage+".gif"; 		// проверяем в плагине
				if (!new File(fullPath).exists()) {
					fullPath = DebetApp.getDefault().getWrkDir()+"icons/"+sImage+".gif";	// проверяем в рабочей папке
				}
				if (!(new File(fullPath)).exists()) return;
				ImageData id = new ImageData(fullPath);
				id.transparentPixel = id.getPixel(0,0);
				mi.setImage(new Image(null, id));
			}
		}
		private void runMenu(String sID){
			if (runHandler == null) return;
			// The handler receives the menu item's ID and this list.
			task.getScriptEngine().callObjectMethod(runHandler, runFunction, new Object[] {sID, DpCheckList.this});
		}
		public Menu getMenu() {
			return menu;
		}
	}

}
