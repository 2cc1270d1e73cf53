package org.ixvefen.AlexL.DpGrid;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellResizeListener;
import de.kupzog.ktable.KTableCellSelectionListener;
import java.util.HashMap;
import java.util.Vector;
import org.ixvefen.AlexL.DpGrid.dlg.DpFind;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;

public class DpGrid implements DragSourceListener {

	Composite parent; // parent
	KTable table; // table
	Composite main;

	CoolBar coolBar = null;
	Composite toolBarComposite;
	boolean isToolbarVisible = true;

	private Vector<DpGridColInfo> vecColsInfo = new Vector<>();
	
	HashMap<Integer, DpGridColInfo> buttonColMap = new HashMap<Integer, DpGridColInfo> ();
	Vector<Color> colorVec = new Vector<Color>();

	DpXTable tblSrc = null; // a source

	protected DpGridHeader header;
	int editableColumn = 0; // edit column
	int editableRow = -1; // edit row
	int currSelectedRows = -1; // selected rows
	private Menu gridMenu; // a grid's menu
	private DpFind finddlg;

	boolean bIsGrid = false; // is this object a grid ?

	public boolean bNoHead = false; // set to true if do not want to show
									// headers

	boolean isEditMode = false;

	// ------------------------ events
	private int nLang = 1;
	private Object objLoadMenuHandler;
	private String sLoadMenuFunc;
	private Object objSelectMenuHandler;
	private String sSelectMenuFunc;
	private Object initCellRenderHandler;
	private String sInitCellRenderFunc;
	private Object saveRecordHandler;
	private String sSaveRecordFunc;
	private Object afterEditHandler;
	private String afterEditFunc;
	private Object addRecordHandler;
	private String sAddRecordFunc;
	private Object useInitOnEditHandler;
	private String useInitOnEditFunc;
	private Object canEditRecordHandler = null;
	private String sCanEditRecordFunc = "";
	private Object checkHandler = null;
	private String checkHandlerFunc = "";
	private Object selRecordHandler;
	private String sSelRecordFunc;
	private Object selColumnHandler;
	private String sSelColumnFunc;
	private Object startFieldEditHandler = null;
	private String sStartFieldEditFunction = "";
	private Object errorFieldHandler = null;
	private String sErrorFieldFunction = "";
	private Object dragHandler;
	private String sDragFunc;

	private Object massUpdateHandler = null;
	private String massUpdateFunc = "";
	
	private Object buttonColHandler = null;
	private String buttonColFunc = "";
	private Object runButtonColMenuHandler = null;;
	private String runButtonColMenuFunc = "";
	
	private Object focusGainedHandler = null;
	private String focusGainedFunctionName = "";

	private MouseAdapter mouseAdapter;

	// ------------------------

	private JSEngine jsEng = new JSEngine();

	protected DpGridStructHolder structHolder = null;

	Vector<Object> selectFwids = new Vector<Object>();

	private int currMouseAction = -1; // no action
	private boolean endEditByMouse = false; // true if edit must be stoped by
											// mouse

	private static int mNoAction = -1;
	private static int mLBtnDblClk = 0;
	private static int mRBtnClk = 1;

	private int currStateMask = 0;

	private int charWidth = 10; // one char width in pixels
	DpGridTableModel tableModel; // Table model

	private boolean bSaveFormat = true; // save format in DpGridStructHolder by
										// default
	
	int  nCheckedCol = 1;
	
	boolean bShowFilterCombo = true;
	public boolean bShowFindFieldsCombo = true;
	
	protected boolean isF2Edit = false; 
	
	boolean isUserChecked = false;

	boolean isRedNegative = true;

	public DpGrid(Composite par, boolean bShowToolBar, boolean bShowRefreshPanel, boolean bShowEditPanel,
			boolean bShowFilterPanel, boolean bShowFindPanel, boolean bShowFilterCombo, boolean bShowFindFieldsCombo) {

		colorVec.add(new Color(null, 255, 255, 192));

		// Create correct layout
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;

		try {
			nLang = (Integer) DebetApp.getDefault().getPar("Language"); 
		} catch (Exception e) {
		}
		
		try {
			isF2Edit = ((Integer)DebetApp.getDefault().getPar("EDITKEY")) == 1; 
		} catch (Exception e) {
		}
		
		try {
			isRedNegative = (Boolean)DebetApp.getDefault().getPar("GRID_RED_NEGATIVE"); 
		} catch (Exception e) {
		}
		
		this.bShowFindFieldsCombo = bShowFindFieldsCombo;
		
		this.bShowFilterCombo = bShowFilterCombo;
		
		int style = -1610610944 | org.eclipse.swt.SWT.DOUBLE_BUFFERED;

		boolean bFillLastColl = false;
		try {
			bFillLastColl = (Boolean) DebetApp.getDefault().getPar("GRID_FILL_WITH_LASTCOL"); 
		} catch (Exception e) {
		}
		if (bFillLastColl) {
			// let the last column fill the remaining width
			style |= 0x20000;
		}

		main = new Composite(par, SWT.BORDER);
		main.setLayout(gl);
		
		toolBarComposite = new Composite(main, SWT.NONE);
		toolBarComposite.setLayout(new GridLayout());
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		toolBarComposite.setLayoutData(data);

		// Add the coolbar
		coolBar = new CoolBar(toolBarComposite, 8388612);
		coolBar.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		coolBar.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				main.layout(true, true);
			}

		});
		
		if (bShowToolBar) {
			createToolBar(bShowRefreshPanel, bShowEditPanel, bShowFilterPanel, bShowFindPanel);
		} else {
			setToolBar(false);
		}
		
		MouseAdapter madapter = new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				showToolBarOptionMenu();
			}
		};
		toolBarComposite.addMouseListener(madapter);
		main.addMouseListener(madapter);
		
		table = new DpKTable(main, style);
		
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		table.setLayoutData(gd);
		
		table.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (finddlg != null) {
					finddlg = null;
				}
				if (tableModel != null) {
					tableModel.refresh();
					if (tableModel != null) {
						tableModel.dispose();
					}
					tableModel = null;
					tblSrc = null;
				}
				if (gridMenu != null && !gridMenu.isDisposed()) {
					gridMenu.dispose();
				}
				disposeListeners();
			}
		});

		table.addCellResizeListener(new KTableCellResizeListener() {
			public void columnResized(int col, int newWidth) {
				if (col < 1 || col > vecColsInfo.size()) {
					return;
				}

				int nSize = Math.round((float) newWidth / charWidth);
				vecColsInfo.get(col - 1).setWidth(nSize);
			}

			public void rowResized(int row, int newHeight) {
			}
		});
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;

		header = new DpGridHeader(this, 64);

		// Add F1 help
		PlatformUI.getWorkbench().getHelpSystem().setHelp(table, "org.ixvefen.DebetApp.rcp.grid");

		main.setTabList(new Control[] { table });

		mouseAdapter = new MouseAdapter() {

			public void mouseDoubleClick(MouseEvent e) {
				if (!bNoHead) {
					Rectangle rect = table.getCellRect(0, 0);

					if (rect.height > e.y) { // double click over header
						if (rect.width > e.x) { // header #1
							return;
						}

						DpGridColInfo ci = findColumn(e.x, e.y);
						header.onMouseDblClick(ci, e.button);
						return;
					}
				}

				if (getRowSelected() < tableModel.getHeaderRowCount()) {
					// if it is a fixed header line then do nothing
					return;
				}

				syncRecordset();
				currStateMask = e.stateMask;
				currMouseAction = mLBtnDblClk;
				showMenu();

				// to avoid any further references
				currMouseAction = mNoAction;
			}

			public DpGridColInfo findColumn(int x, int y) {
				for (int col = 0; col < vecColsInfo.size(); col++) {
					DpGridColInfo ci = vecColsInfo.get(col);
					Point p = tableModel.getFieldBeginPoint(ci, col + 1);

					Rectangle rect = table.getCellRect(p.x, p.y);
					if (rect.contains(x, y)) {
						return ci;
					}
				}

				return null;
			}

			public void mouseDown(MouseEvent e) {

				if (isEditMode) {
					Rectangle rect = table.getCellRect(0, editableRow);
					if (rect.y > e.y || rect.y + rect.height < e.y) {
						onEndEditRow(true);
						return;
					}

				}

				if (!bNoHead) {
					Rectangle rect = table.getCellRect(0, 0);
					if (rect.contains(e.x, e.y) && e.button == 3) {
						showToolBarOptionMenu();
						return;
					}

					if (rect.height > e.y) { // click over header
						if (rect.width > e.x) { // filler
							return;
						}

						if (e.button == 3) {
							Point point = ((DpKTable) table).getCellByCoordinates(e.x, e.y);
							DpGridColInfo ci = getColumn(point.x - nCheckedCol);
							header.showMenu(ci);
						}

						return;
					}
				}

				int n = getRowSelected();
				if (n != -1 && n < tableModel.getHeaderRowCount()) {
					// if it is a fixed header line then do nothing
					return;
				}

				// a right click selects the clicked cell
				if (e.button == 3) {
					setSelectedByCoordinates (e.x, e.y);
				}
				
				Point point = ((DpKTable) table).getCellByCoordinates(e.x, e.y);

				// a click on a fixed column selects the first data column
				if (point.x < tableModel.getFixedColumnCount()) {
					table.setSelection(tableModel.getFixedColumnCount(), point.y, false);
				}

				// save stateMask & sync here if we need to execute query by
				// f2->mouse
				currStateMask = e.stateMask;
				syncRecordset();

				if (e.button == 3) { // right
					currMouseAction = mRBtnClk;
					showMenu();
				}
				
				// grid field select by shift + click
				if (e.stateMask == SWT.SHIFT && e.button == 1) {
					Object nSel1 = getRowSelected();
					setSelectedByCoordinates(e.x, e.y);
					Object nSel2 = getRowSelected();
					setSelectedIDs(nSel1, nSel2);
					isUserChecked = true;
				}
				
				super.mouseDown(e);

				// to avoid any further references
				currMouseAction = mNoAction;
				
				// Show button column popup menu
				try {
					if (e.button == 3 || buttonColMap.size() <= 0)
						return;
					
					DpGridColInfo ci = getColumn(point.x - nCheckedCol);
					if (ci == null || !ci.isButton)
						return;
			
					ci.clearMenu();
					
					try {
						if (buttonColHandler != null) {
							Boolean bRet =(Boolean)jsEng.callObjectMethod(buttonColHandler, buttonColFunc, 
																		new Object[] {ci, ci.field, getActiveCol()}); 
							if (bRet) 
								return;
						}
					} catch (Exception ex) {
					}
	
					if (ci.getMenu().size() > 0) {
						Menu menu = new Menu(table.getShell(), SWT.POP_UP);
						
						for (final Object key : ci.getMenu().keySet()) {
							MenuItem item = new MenuItem(menu, SWT.POP_UP);
							final String txt  = (String)ci.getMenu().get(key);
							item.setText(txt);
							
							item.addSelectionListener(new SelectionAdapter() {
								public void widgetSelected(SelectionEvent e) {
									if (runButtonColMenuHandler != null)
										jsEng.callObjectMethod(runButtonColMenuHandler, runButtonColMenuFunc, 
																new Object[] {key, txt});
								}
								
							});
	
						}
						menu.setVisible(true);					
					}
					
				} catch (Exception ex) {
				}				
			}

		};

		table.addMouseListener(mouseAdapter);
		
		// To handle button columns mouse move event 
		table.addMouseMoveListener(new MouseMoveListener() {

			@Override
			public void mouseMove(MouseEvent e) {
				try {
					if (buttonColMap.size() <= 0)
						return;
					
					DpGridColInfo ci = findColumn(e.x, e.y);
					if (ci != null && ci.isButton)
						table.setCursor(new Cursor(null, SWT.CURSOR_HAND));

				} catch (Exception ex) {
				}				
			}
			
			public DpGridColInfo findColumn(int x, int y) {
				for (int col = 0; col < vecColsInfo.size(); col++) {
					DpGridColInfo ci = vecColsInfo.get(col);
					Point p = tableModel.getFieldBeginPoint(ci, col + 1);
					Rectangle rect = table.getCellRect(p.x, p.y);
					if (rect.contains(x, rect.y))
						return ci;
				}
		
				return null;
			}
		});

		// on selected cell
		table.addCellSelectionListener(new KTableCellSelectionListener() {

			@Override
			public void fixedCellSelected(int col, int row, int statemask) {
				System.out.println("Header [" + col + ";" + row + "] selected.");
			}

			public void cellSelected(int col, int row, int statemask) {
				if (isEditMode) {
					if (row != currSelectedRows) {
						if (endEditByMouse) { // stop edit because user
												// clicked
												// at other row
							endEditByMouse = false;
							onEndEditRow(true);
						} else {
							onEndEditRow();
						}
						return;
					} else {
						editableColumn = col;
						editRow();
					}

				}

				if (row != currSelectedRows) {
					currSelectedRows = row;
					onSelChange();
				}

				if (finddlg != null) {
					finddlg.setGridAcvtiveCol();
				}

				if (selColumnHandler != null)
					if (bIsGrid)
						jsEng.callObjectMethod(selColumnHandler, sSelColumnFunc, new Object[] {});
			}
		});
		
		table.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				onKeyPress(e);
				super.keyPressed(e);

			}

			public void keyReleased(KeyEvent e) {
				if (e.character == 1) {
					selectFwids = new Vector<Object>();
					int waspos = tblSrc.getAbsolute();
					tblSrc.moveFirst();
					while (!tblSrc.isEOF()) {
						Object id = tblSrc.getRowID();
						if (id != null)
							selectFwids.add(tblSrc.getRowID());
						tblSrc.moveNext();
					}
					// stops propagation to TextEdit and other native
					// components
					e.doit = false;
					tblSrc.setAbsolute(waspos);
					refresh();

					String msg = (Messages.getString("DpGrid.198") + String.valueOf(selectFwids.size())
							+ Messages.getString("DpGrid.199") + String.valueOf(selectFwids.size())
							+ Messages.getString("DpGrid.200"));
					showTblMessage(msg, 1);

					showSelMassage();
					return;

				} else if ((e.stateMask & SWT.CTRL) != 0 && e.keyCode == 's') {
					runGridMenu("SAVELIST");
				}
				super.keyReleased(e);
			}

		});

		table.addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent e) {
				if (bIsGrid)
					if (focusGainedHandler != null) {
						syncRecordset();
						jsEng.callObjectMethod(focusGainedHandler, focusGainedFunctionName, new Object[] {});
					}
				super.focusGained(e);
			}

			@Override
			public void focusLost(FocusEvent e) {
				super.focusLost(e);
			}

		});

		// drag support
	  Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
	int operations = DND.DROP_COPY;

	DragSource dragSource = new DragSource(table, operations);
	dragSource.setTransfer(types);
	dragSource.addDragListener(this);

	// store parent
	parent = par;

	structHolder = new DpGridStructHolder(this);
	parent.addDisposeListener(new DisposeListener() {
		public void widgetDisposed(DisposeEvent e) {
			if (bSaveFormat) {
				structHolder.store();
			}

		}

	});
if(DebetApp.getDefault().isTest() && !DebetApp.getDefault().getTest().isMsg())
	 jsEng.setErrFileName(DebetApp.getDefault().getTest().getFileErrors());
}
	protected void disposeListeners() {
		objLoadMenuHandler = null;
		sLoadMenuFunc = null;
		objSelectMenuHandler = null;
		sSelectMenuFunc = null;
		initCellRenderHandler = null;
		sInitCellRenderFunc = null;
		saveRecordHandler = null;
		sSaveRecordFunc = null;
		afterEditHandler = null;
		afterEditFunc = null;
		addRecordHandler = null;
		sAddRecordFunc = null;
		useInitOnEditHandler = null;
		useInitOnEditFunc = null;
		canEditRecordHandler = null;
		sCanEditRecordFunc = null;
		checkHandler = null;
		checkHandlerFunc = null;
		selRecordHandler = null;
		sSelRecordFunc = null;
		selColumnHandler = null;
		sSelColumnFunc = null;
		startFieldEditHandler = null;
		sStartFieldEditFunction = null;
		errorFieldHandler = null;
		sErrorFieldFunction = null;
		dragHandler = null;
		sDragFunc = null;

		massUpdateHandler = null;
		massUpdateFunc = null;

		buttonColHandler = null;
		buttonColFunc = null;
		
		runButtonColMenuHandler = null;
		runButtonColMenuFunc = null;
		
		focusGainedHandler = null;
		focusGainedFunctionName = null;
	}

	
	protected void showToolBarOptionMenu() {
		Menu menu = new Menu(table.getShell(), SWT.POP_UP);
		
		MenuItem mi = new MenuItem(menu, SWT.CHECK);
		mi.setText(getTextCaption(Messages.getString("DpGrid.TOOLBAR")));
		mi.setSelection(toolBarComposite.isVisible());

		mi.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if (toolBarComposite.isVisible()) {
					hideToolBar();
				} else {
					showToolBar();
				}

				super.widgetSelected(e);
			}
		});

		menu.setVisible(true);
	}

	 boolean isSetToolBar = true;
	
	public void setToolBar(boolean value) {
		isSetToolBar = value;
		if (!isSetToolBar && isToolbarVisible) {
			hideToolBar();
		}
	}
	
	public boolean isToolBar() {
		return isSetToolBar;
	}
	
	public void setChecked (boolean value) {
		nCheckedCol = value ? 1 : 0;
	}
	
	public boolean isChecked () {
		if (nCheckedCol > 0)
			return true;
		
		return false;
	}
	
	public void hideToolBar() {
		if (toolBarComposite == null || toolBarComposite.isDisposed())
			return;

		GridData gd = new GridData();
		gd.heightHint = 0;
		toolBarComposite.setLayoutData(gd);
		toolBarComposite.setVisible(false);
		main.layout(true, true);
		isToolbarVisible = false;

	}
	

}
