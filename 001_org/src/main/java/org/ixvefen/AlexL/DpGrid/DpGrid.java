/*
 * Shows records from a DpXTable record source in a KTable. The grid is wrapped in a composite with
 * a coolbar toolbar. Columns come from FieldEx calls or from XML read by parseXML, and both fill
 * vecColsInfo. build and _build then create the nested DpGridTableModel, which moves the shared
 * record-source cursor to record row + 1 - header rows to read each cell and caches the text under
 * "col|row". Checked records are kept as row IDs in selectFwids and can be shown in an optional
 * leading checkbox column (nCheckedCol); filters, sums and "open selected" views use these IDs.
 * Script handlers, each an object plus a function name, are called through jsEng for menus,
 * editing, rendering, checks and drag events. Many paths move the cursor, so syncRecordset must
 * run before a command to put it back on the selected grid row.
 */
package org.ixvefen.AlexL.DpGrid;

import de.kupzog.ktable.KTable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import org.apache.log4j.Logger;
import org.ixvefen.AlexL.DpGrid.dlg.DpFind;
import org.ixvefen.AlexL.DpGrid.dlg.DpFindDlg;
import org.ixvefen.AlexL.DpGrid.dlg.SummDataDlg;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DpControls.DpPopUp;
import org.ixvefen.DebetApp.contextmenu.DpMenu;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import de.kupzog.ktable.KTableCellResizeListener;
import de.kupzog.ktable.KTableCellSelectionListener;
import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.CoolItem;
import de.kupzog.ktable.KTableCellEditor;
import java.io.File;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.ixvefen.DebetApp.DpControls.IDpTableEditCtrl;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.ixvefen.AlexL.JDBCManager.DpETable;
import org.ixvefen.AlexL.JDBCManager.DpMTable;
import org.ixvefen.AlexL.JDBCManager.FieldInfo;
import org.ixvefen.AlexL.JDBCManager.FieldInfoE;
import org.ixvefen.DebetApp.contextmenu.DpMenuItem;
import org.ixvefen.DebetApp.contextmenu.DpMenuObject;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.ScrollBar;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableDefaultModel;
import de.kupzog.ktable.KTableModel;
import de.kupzog.ktable.SWTX;
import de.kupzog.ktable.renderers.CheckableCellRenderer;
import de.kupzog.ktable.renderers.DefaultCellRenderer;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.FixedCheckableCellRenderer;
import java.util.Iterator;
import org.ixvefen.DebetApp.DpEnum;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.nebula.widgets.collapsiblebuttons.ColorCache;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Text;
import de.kupzog.ktable.editors.KTableCellEditorCheckbox2;
import de.kupzog.ktable.renderers.TextCellRenderer;
import java.util.Date;
import org.eclipse.swt.graphics.FontData;
import java.util.Set;
import org.ixvefen.DebetApp.DpAPI;
import org.eclipse.swt.widgets.MessageBox;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.ixvefen.AlexL.DpGrid.dlg.DpMassUpdateDlg;
import org.ixvefen.DebetApp.DpJRbuilder;
import org.eclipse.swt.dnd.DragSourceEvent;

/**
 * класс доп. обработки таблицы
 */
@SuppressWarnings({"unused", "javadoc"})
public class DpGrid implements DragSourceListener {

    // One condition of a saved search: the field, the comparison operator, the value, and the
    // logic word that checkRow uses to combine it with the keys before it ("AND" means AND,
    // anything else means OR).
    class SearchKey {
        public String field;
        public String compare;
        public Object value;
        public String sOperation;

        public SearchKey(String sField, String compare, Object value, String sOperation) {
            field = sField;
            this.compare = compare;
            this.value = value;
            this.sOperation = sOperation;
        }
    }

    Composite parent;
    KTable table;
    Composite main;
    CoolBar coolBar = null;

    Composite toolBarComposite;
    ToolBar toolBar = null;
    boolean isToolbarVisible = true;

    // Data columns in display order. The model column for index i is i + nCheckedCol, so every
    // conversion between table and column index adds or subtracts that offset.
    private Vector<DpGridColInfo> vecColsInfo = new Vector<DpGridColInfo>();
    // Columns offered to the search dialogs. They come from addSearchField or from "searchfield"
    // XML elements and are never drawn.
    private Vector<DpGridColInfo> vecSearchCols = new Vector<DpGridColInfo>();
    // Images keyed by the integer value of the image field (sImgFld). setItmImage looks them up
    // for the first data column of each row.
    private HashMap<Integer, Image> mapImages = new HashMap<Integer, Image>();

    boolean typesFilled = false;
    boolean noCashColor = false;
    boolean isCycleEdit = false;
    String sXMLDir;

    public boolean isCycleEdit() {
        return isCycleEdit;
    }

    public void setCycleEdit(boolean isCycleEdit) {
        this.isCycleEdit = isCycleEdit;
    }

    // Condition ID mapped to an expression that colorRow evaluates on every row. A non-zero number
    // or true activates the ID's entry in colorMap and boldMap.
    HashMap<String, String> condMap = new HashMap<>();
    HashMap<String, DpGridColorInfo> colorMap = new HashMap<>();
    HashMap<String, Boolean> boldMap = new HashMap<>();
    // Button columns keyed by vecColsInfo.size() + 1 at the time they are parsed. This is their
    // model column when the checkbox column is present; the map is also checked for emptiness to
    // skip mouse work quickly.
    HashMap<Integer, DpGridColInfo> buttonColMap = new HashMap<>();

    // Record fields for row color, row bold and row image. An empty string turns the feature off.
    private String sColorFld = "";
    private String sBoldFld = "";
    private String sImgFld = "";

    Vector<Color> colorVec = new Vector<>();
    HashMap<String, Integer> widthMap = new HashMap<>();
    HashMap<String, String> formatMap = new HashMap<>();

    // Record source. Its absolute position is 1-based, so model row r maps to record r + 1 -
    // header rows.
    DpXTable tblSrc = null;

    TableEditor editor = null;
    boolean isEditable = false;

    // MODE and ID are stored by initSelectionPar before each command and read back by
    // setTableSelection to place the cursor after DEL, EDIT or ADD.
    private HashMap<String, Object> selectionKeys = new HashMap<>();
    protected DpGridHeader header;
    // Column being edited, as an index into vecColsInfo. findNextEdColumn advances it when Enter
    // is pressed.
    int editableColumn = 0;
    // Model row under edit, or -1 when no row is being edited. doGetContentAt bypasses the cache
    // for this row.
    int editableRow = -1;
    // Last model row passed to cellSelected. It lets the selection handler fire only when the row
    // actually changes.
    int currSelectedRows = -1;
    int nFontSize = -1;

    private Menu gridMenu;
    protected DpMenu currMenuObject;
    protected DpMenu dpMenuObject;

    private DpFind finddlg;

    int nShowRow = 50;
    int nTopRow = 0;
    // Set by _build. Selection, column and focus handlers are not called before the grid has been
    // built once.
    boolean bIsGrid = false;
    public boolean bNoHead = false;
    boolean isEditMode = false;
    private int nLang = 1;

    // Script handlers and the names of the functions they call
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
    private Object runButtonColMenuHandler = null;
    private String runButtonColMenuFunc = "";
    private Object focusGainedHandler = null;
    private String focusGainedFunctionName = "";

    private MouseAdapter mouseAdapter;
    private TableCursor cursor = null;
    private JSEngine jsEng = new JSEngine();
    protected DpGridStructHolder structHolder = null;
    private DpFindDlg findDataDlg = null;
    private SummDataDlg summDataDlg = null;

    /**
     * Search keys
     * **/
    ArrayList<SearchKey> searchVec = new ArrayList<>();
    // When not empty, checkRow evaluates this expression for each record and ignores searchVec.
    String searchExpr = "";
    // IDs of checked records. membership is tested with Vector.contains, so IDs are matched by
    // equals.
    Vector<Object> selectFwids = new Vector<Object>();

    // True while the record source holds its full query. It becomes false once openSel narrows it
    // to the checked IDs, and F5 toggles between the two.
    boolean isFull = true;
    // Cache from 1-based record number to record ID for the checkbox column. The model's refresh
    // and _build clear it.
    HashMap<Integer, Object> mapIds = new HashMap<>();
    private Object objData = null;
    private HashMap<String, Object> objDataMap = new HashMap<String, Object>();

    // Colors returned by colorLevel and fontColorLevel for the numeric color levels given to
    // columns, rows and conditions.
    static final RGB DP_COLOR_SYS_1 = new RGB(192, 228, 255);
    static final RGB DP_COLOR_SYS_2 = new RGB(236, 245, 255);
    static final RGB DP_COLOR_WHITE = new RGB(255, 255, 255);
    static final RGB DP_COLOR_BLACK = new RGB(0, 0, 0);
    static final RGB DP_COLOR_LTGRAY = new RGB(192, 192, 192);
    static final RGB DP_COLOR_GRAY = new RGB(128, 128, 128);
    static final RGB DP_COLOR_RED = new RGB(255, 0, 0);
    static final RGB DP_COLOR_BLUE = new RGB(0, 0, 255);
    static final RGB DP_COLOR_GREEN = new RGB(0, 255, 0);
    static final RGB DP_COLOR_MAGENTA = new RGB(255, 0, 255);
    static final RGB DP_COLOR_YELLOW = new RGB(255, 255, 0);
    static final RGB DP_COLOR_DKBLUE = new RGB(0, 0, 128);
    static final RGB DP_COLOR_DKGREEN = new RGB(0, 128, 0);
    static final RGB DP_COLOR_11 = new RGB(0, 128, 128);
    static final RGB DP_COLOR_DKMAGENTA = new RGB(128, 0, 0);
    static RGB DP_COLOR_DKYELLOW = new RGB(128, 0, 128);

    // One of mNoAction, mLBtnDblClk, mRBtnClk or mReturn. It is set just before showMenu so menu
    // scripts can read it through getMouseAction, and it is reset right after.
    private int currMouseAction = -1;
    // Set while the table handles a mouse press in edit mode. cellSelected then knows the row
    // change came from a click and passes true to onEndEditRow.
    private boolean endEditByMouse = false;
    private static int mNoAction = -1;
    private static int mLBtnDblClk = 0;
    private static int mRBtnClk = 1;
    private static int mReturn = 2;
    // Modifier mask of the last key or mouse event. onKeyDown, onKeyPress and askKey read it.
    private int currStateMask = 0;
    private DpPopUp pop = null;
    boolean[] isShowsItems = null;
    private String[] fillingExpr = null;
    private static ImageRegistry imgReg = null;
    Logger log = Logger.getLogger("DebetPlus");

    private int charWidth = 10;
    private boolean isSQLQueryCount = false;
    // Count of frozen data columns after the checkbox column. setFixColCount toggles it.
    int nFixColCount = 0;
    DpGridTableModel tableModel;
    // Registered shortcut events; each event's data holds the command ID passed to runGridMenu.
    Vector<KeyEvent> vecAccel = new Vector<>();
    // Fixed number of text lines per data row, or -1 to size rows from the wrap columns instead.
    private int nStaticRowspan = -1;
    private boolean bSaveFormat = true;
    private Control focusControl = null;
    // 1 when the leading checkbox column is shown and 0 when it is not. Model columns, column
    // counts and editors all offset by it.
    int nCheckedCol = 1;

    ToolItem filterBtn = null;
    // True while a filter built from the search history or the quick filter is applied. The FILTER
    // command uses it to decide between applying and clearing.
    boolean isFilter = false;
    public boolean isTabNextOnArrow = false;

    Combo filterCombo = null;
    boolean bShowFilterCombo = true;
    public boolean bShowFindFieldsCombo = true;
    protected boolean isF2Edit = false;

    // Set when the user checks rows by hand, and cleared when the selection is reset or the full
    // data is reopened.
    boolean isUserChecked = false;
    boolean isRedNegative = true;
    private Vector<DpGridColInfo> vecDpObjectCols = new Vector<>();

    public DpGrid() {

    }

    // KTable subclass that reports the list background color and swallows exceptions from redraw
    // and row drawing. It also exposes the model cell under a pixel.
    class DpKTable extends KTable {

        public DpKTable(Composite parent, int stile) {
            super(parent, stile);

        }

        @Override
        public Color getBackground() {
            return Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
        }

        @Override
        public void redraw() {
            try {
                super.redraw();
            } catch (Exception e) {
                System.err.println("redraw err");
            }
        }

        /**
         * Skipped while no model is set, and any exception from the base update is ignored.
         */
        @Override
        protected void updateScrollbarVisibility() {
            try {
                if (getModel() != null)
                    super.updateScrollbarVisibility();
            } catch (Exception e) {
            }
        }

        @Override
        protected void drawRow(GC gc, int row) {
            try {
                super.drawRow(gc, row);
            } catch (Exception e) {
                System.err.println("drawRow: " + e.getMessage());
            }
        }

        /**
         * The flag is raised only for the duration of the base mouse handling, which can fire
         * cellSelected synchronously.
         */
        @Override
        protected void onMouseDown(MouseEvent e) {

            if (isEditMode) {
                endEditByMouse = true;
            }
            super.onMouseDown(e);
            endEditByMouse = false;
        }

        /**
         * With isTabNextOnArrow and no modifier, Up on the first data row or Left on the checkbox
         * column moves focus to the previous control instead of moving within the table.
         */
        @Override
        protected void onKeyDown(KeyEvent e) {
            if (currStateMask == 0) // no modifier key pressed
                if (isTabNextOnArrow) {
                    int nCol = getActiveCol();
                    int nRow = getRowSelected();
                    boolean isTabPrev = false;
                    boolean isTabNext = false;

                    if (e.keyCode == SWT.ARROW_UP && (nRow == tableModel.getHeaderRowCount()))
                        isTabPrev = true;

                    if (e.keyCode == SWT.ARROW_LEFT && (nCol == nCheckedCol)) // Checkbox
                        isTabPrev = true;

                    if (isTabPrev) {
                        table.traverse(SWT.TRAVERSE_TAB_PREVIOUS);
                        return;
                    }
                    if (isTabNext)
                        table.traverse(SWT.TRAVERSE_TAB_NEXT);

                }
            super.onKeyDown(e);
        }

        /**
         * Returns the model (column, row) under the pixel, ignoring spans.
         */
        public Point getCellByCoordinates(int x, int y) {
            return this.calcNonSpanColumnNum(x, y);
        }

    }

	// Builds the widget tree: the main composite holds the toolbar composite with its coolbar on
	// top and the table filling the rest. It then wires resize, mouse, key, selection, focus,
	// dispose and drag listeners. Each application parameter is read inside its own try, so a
	// missing or wrongly typed value keeps the field default.
	public DpGrid(Composite par, boolean bShowToolBar, boolean bShowRefreshPanel, boolean bShowEditPanel,
			boolean bShowFilterPanel, boolean bShowFindPanel, boolean bShowFilterCombo, boolean bShowFindFieldsCombo) {

		colorVec.add(new Color(null, 255, 255, 192));

		// Create correct layout
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;

		// Language 0 picks the first half of "a|b" captions in getTextCaption, and any other value
		// picks the second half.
		try {
			nLang = (Integer) DebetApp.getDefault().getPar("Language"); 
		} catch (Exception e) {
		}
		
		// EDITKEY 1 makes F2 the edit key; otherwise F4 is used. This also decides which
		// accelerators buildMenu shows.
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

		// main is the control returned by getGridControl. Layout data set through setLayoutData
		// applies to it.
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
		// Wrapping coolbar items change the coolbar height, so the whole grid is laid out again.
		coolBar.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				main.layout(true, true);
			}

		});
		
		// Without a toolbar, setToolBar(false) hides the empty toolbar composite so it takes no
		// height.
		if (bShowToolBar) {
			createToolBar(bShowRefreshPanel, bShowEditPanel, bShowFilterPanel, bShowFindPanel);
		} else {
			setToolBar(false);
		}
		
		// A click on empty toolbar space or on the grid border opens the menu that toggles toolbar
		// visibility.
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
		
		// Releases the model and its fonts, the popup menu and every script handler reference when
		// the table goes away. refresh clears the model caches before dispose.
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

		// The width is stored in character units. Example: 125 pixels with charWidth 10 gives
		// 12.5, which rounds to 13. Model column col is taken as vecColsInfo index col - 1, and
		// column 0 is ignored.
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

		// Only the table is in the tab order, so traversal skips toolbar controls.
		main.setTabList(new Control[] { table });

		mouseAdapter = new MouseAdapter() {

			// A double click in the header band goes to the header with the column under the
			// pointer, except over the top-left corner cell. On a data row the record is synced
			// and the grid menu is shown as a left double click.
			public void mouseDoubleClick(MouseEvent e) {
				if (!bNoHead) {
					Rectangle rect = table.getCellRect(0, 0);

					// The header band ends at the bottom of cell (0,0), which has the height of
					// the header rows.
					if (rect.height > e.y) { // double click over header
						if (rect.width > e.x) { // header #1
							return;
						}

						DpGridColInfo ci = findColumn(e.x, e.y);
						header.onMouseDblClick(ci, e.button);
						return;
					}
				}

				// A selection still on a fixed header row means the double click did not land on
				// data.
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

			// Tests, for each column, the header cell where the field starts. It returns the first
			// column whose cell contains the point, or null.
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

			// Order matters. First, a click outside the row being edited ends the edit with the
			// save prompt. Next come header clicks: a right click on the corner opens the toolbar
			// menu, and a right click on a header cell opens that column's header menu. Only then
			// are data clicks handled.
			public void mouseDown(MouseEvent e) {

				// The edited row's band is taken from cell (0, editableRow); any click above or
				// below it ends editing.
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

						// point.x - nCheckedCol converts the model column to a vecColsInfo index.
						if (e.button == 3) {
							Point point = ((DpKTable) table).getCellByCoordinates(e.x, e.y);
							DpGridColInfo ci = getColumn(point.x - nCheckedCol);
							header.showMenu(ci);
						}

						return;
					}
				}

				// A selection inside the fixed header rows is left alone.
				int n = getRowSelected();
				if (n != -1 && n < tableModel.getHeaderRowCount()) {
					// if it is a fixed header line then do nothing
					return;
				}

				// a right click selects the clicked cell
				if (e.button == 3) {
					setSelectedByCoordinates (e.x, e.y);
				}
				
				// The cell is read again here because the right-click branch may have moved the
				// selection.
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
					// Right clicks and grids without button columns stop here; only a left click
					// on a button column builds the popup below.
					if (e.button == 3 || buttonColMap.size() <= 0)
						return;
					
					// Non-button columns return without showing anything.
					DpGridColInfo ci = getColumn(point.x - nCheckedCol);
					if (ci == null || !ci.isButton)
						return;
			
					// The column menu is rebuilt on every click. buttonColHandler may fill it
					// through the column object, or return true to say it handled the click
					// itself.
					ci.clearMenu();
					
					try {
						if (buttonColHandler != null) {
							Boolean bRet =(Boolean)jsEng.callObjectMethod(buttonColHandler, buttonColFunc, 
																		new Object[] {ci, ci.field, getActiveCol()}); 
							// A handler that throws or returns a non-Boolean lands in the empty
							// catch, and the menu is still shown when it has entries.
							if (bRet) 
								return;
						}
					} catch (Exception ex) {
					}
	
					// One item is added for each menu key. Choosing an item passes the key and its
					// text to runButtonColMenuHandler.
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

			// Shows a hand cursor over button columns. Each column is tested only by its
			// horizontal extent, because findColumn below replaces y with the header cell's own y.
			@Override
			public void mouseMove(MouseEvent e) {
				try {
					if (buttonColMap.size() <= 0)
						return;
					
					DpGridColInfo ci = findColumn(e.x, e.y);
					if (ci != null && ci.isButton)
						table.setCursor(table.getDisplay().getSystemCursor(SWT.CURSOR_HAND));

				} catch (Exception ex) {
				}				
			}
			
			// Horizontal-only hit test: rect.contains(x, rect.y) is true whenever x falls inside
			// the column's header cell.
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

			// Header cell selections are only printed to the console.
			@Override
			public void fixedCellSelected(int col, int row, int statemask) {
				System.out.println("Header [" + col + ";" + row + "] selected.");
			}

			// In edit mode, moving to another row ends the edit and returns. The flag set by
			// onMouseDown decides whether onEndEditRow gets isMouseClick true. Moving within the
			// edited row opens the editor in the new column and then continues with normal
			// selection handling.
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

				// onSelChange fires only when the row changes, so moving across columns does not
				// rerun the record selection script.
				if (row != currSelectedRows) {
					currSelectedRows = row;
					onSelChange();
				}

				if (finddlg != null) {
					finddlg.setGridAcvtiveCol();
				}

				// The column handler runs on every cell selection once the grid is built,
				// including moves within the same row.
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

			// Character 1 is the control character Ctrl+A produces. All record IDs are collected
			// by walking the record source, and the position is then restored so the current
			// record does not change.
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

			// Syncs the record before the focus script runs so the script sees the selected
			// record.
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

	// The table is a copy-only text drag source, and this grid is its listener (dragStart,
	// dragSetData, dragFinished).
	DragSource dragSource = new DragSource(table, operations);
	dragSource.setTransfer(types);
	dragSource.addDragListener(this);

	// store parent
	parent = par;

	// The struct holder keeps column layout. When the parent is disposed it is stored unless
	// saveFormat(false) was called.
	structHolder = new DpGridStructHolder(this);
	parent.addDisposeListener(new DisposeListener() {
		public void widgetDisposed(DisposeEvent e) {
			if (bSaveFormat) {
				structHolder.store();
			}

		}

	});
// In test mode without message boxes, script errors go to the test's error file.
if(DebetApp.getDefault().isTest() && !DebetApp.getDefault().getTest().isMsg())
	 jsEng.setErrFileName(DebetApp.getDefault().getTest().getFileErrors());
}
	// Drops every script handler object and function name so the disposed grid stops calling into
	// scripts.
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

	
	// A one-item popup whose check mark mirrors the toolbar's visibility; choosing it toggles hide
	// and show.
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

	 // The wanted toolbar state set through setToolBar. It differs from isToolbarVisible, which
	 // tracks what is actually shown.
	 boolean isSetToolBar = true;
	
	// false also hides a visible toolbar; true only records the wish and does not show it.
	public void setToolBar(boolean value) {
		isSetToolBar = value;
		if (!isSetToolBar && isToolbarVisible) {
			hideToolBar();
		}
	}
	
	public boolean isToolBar() {
		return isSetToolBar;
	}
	
	// Changes every model column offset, so it must be called before the model is built.
	public void setChecked (boolean value) {
		nCheckedCol = value ? 1 : 0;
	}
	
	public boolean isChecked () {
		if (nCheckedCol > 0)
			return true;
		
		return false;
	}
	
	// GridLayout still reserves space for an invisible control, so a zero height hint is set first
	// to collapse the row.
	public void hideToolBar() {
		if (toolBarComposite == null || toolBarComposite.isDisposed())
			return;

		// A zero height hint collapses the toolbar row before hiding it.
		GridData gd = new GridData();
		gd.heightHint = 0;
		toolBarComposite.setLayoutData(gd);
		toolBarComposite.setVisible(false);
		main.layout(true, true);
		isToolbarVisible = false;

	}
	

	// убрать панель меню
	public void destroyToolBar() {
		// Disposes the toolbar composite itself, not just its contents.
		if (toolBarComposite == null || toolBarComposite.isDisposed()) return;
		GridData gd = new GridData();
		gd.heightHint = 0;
		toolBarComposite.setLayoutData(gd);
		toolBarComposite.setVisible(false);
		toolBarComposite.dispose();
		this.main.layout(true, true);
		isToolbarVisible = false;
	}
	// показать панель меню
	public void showToolBar() {
		// показать composite
		GridData data = new GridData();
		// showToolBar restores a full-width layout with a two-column grid, shows the composite,
		// lays out again and then makes sure the quick find panel exists. createFindPanel only
		// creates it the first time.
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		toolBarComposite.setLayoutData(data);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		toolBarComposite.setLayout(gl);
		toolBarComposite.setVisible(true);
		// layout
		this.main.layout(true, true);
		isToolbarVisible = true;
		// для поиска по полю
		createFindPanel();
	}
	// создать разные панели
	protected void createToolBar(boolean bShowRefreshPanel, boolean bShowEditPanel, boolean bShowFilterPanel, boolean bShowFindPanel) {

		////////////////////////////
		// кнопки перехода к след. или пред. объекту
		////////////////////////////
		if(bShowRefreshPanel) createRefreshPanel();

		////////////////////////////
		// кнопки редактирования записи: new, edit, copy, view, del, print
		////////////////////////////
		if(bShowEditPanel) createEditPanel();
		////////////////////////////
		// для фильтрации
		////////////////////////////
		if(bShowFilterPanel) createFilterPanel();

		////////////////////////////
		// для поиска по полю
		////////////////////////////
		if(bShowFindPanel) createFindPanel();
	}

	// Wraps the edit toolbar stored in the toolBar field, which createEditPanel creates.
	public void createCoolItem() {
		// CoolItem
		createCoolItem(toolBar);
	}
	// Uses the toolbar's current width as the item's minimum width.
	public void createCoolItem(ToolBar toolBar) {
		createCoolItem(toolBar, toolBar.getSize().x);
	}
	// Puts a toolbar in a drop-down CoolItem. size is the minimum width, and the preferred width
	// is the natural width + 20. Pressing the chevron (detail ARROW) lists every tool item that is
	// clipped by the toolbar's client area, with its command handler, tooltip text as caption, and
	// image.
	public void createCoolItem(ToolBar toolBar, int size) {
		try {
			CoolItem coolItem = new CoolItem(coolBar, SWT.DROP_DOWN);
			coolItem.setControl(toolBar);
			// получить размеры
			Point p = toolBar.computeSize(-1, -1);
			// установить размеры
			coolItem.setMinimumSize(size, p.y);
			coolItem.setPreferredSize(p.x+20, p.y);
			coolItem.setSize(p.x+20, p.y);
			// обработчик кнопки
			coolItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// при нажатии на ">>"
					if (e.detail == SWT.ARROW) {
						// Create the dropdown menu
						Menu menu = new Menu(toolBar.getShell());
						// Items are inspected on every chevron press, because which items are
						// clipped depends on the current coolbar width.
						ToolItem[] items = toolBar.getItems();
						Rectangle client = toolBar.getClientArea();
						for (int i = 0; i < items.length; i++) {
							Rectangle rect1 = items[i].getBounds();
							Rectangle rect2 = rect1.intersection(client);
							// A bounds rectangle that differs from its intersection with the
							// client area marks an item that is at least partly hidden.
							if (!rect1.equals(rect2)) {
								MenuItem item = new MenuItem(menu, items[i].getStyle());
								Object sID = items[i].getData("ID");
								if (sID != null) setCoolMenuHandler(item, sID.toString()); // set menu handler
								// set caption
								if (items[i].getToolTipText() != null) {
									item.setText(items[i].getToolTipText());
								}
								// set icon
								if (items[i].getImage() != null)
									item.setImage(items[i].getImage());
							}
						}
						// position the menu below the cool item
						Rectangle rect = coolItem.getBounds();
						// Places the menu under the right end of the cool item in display
						// coordinates.
						Point pt = new Point(rect.x + rect.width - 20, rect.y + rect.height);
						pt = coolBar.toDisplay(pt);
						menu.setLocation(pt.x, pt.y);
						menu.setVisible(true);
					}
				}
			});
		} catch (Exception e) {
			System.err.println("DpGrid.createCoolItem: "+ e.toString());
		}
	}

	// Previous, next and refresh buttons. A minimum width of 0 lets the coolbar shrink this item
	// completely.
	public void createRefreshPanel() {
		try {
			// ToolBar
			ToolBar toolBar = new ToolBar(coolBar, SWT.FLAT);
			// Cтрелки
			ToolItem prevBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(prevBtn, "PREVIOUS");

			ToolItem nextBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(nextBtn, "NEXT");

			ToolItem refBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(refBtn, "REFRESH");
			// CoolItem
			createCoolItem(toolBar,0);
		} catch (Exception e) {
			System.err.println("DpGrid.createRefreshPanel: "+ e.toString());
		}
	}
	// The toolbar is stored in the toolBar field, so later addToolButton calls append to this
	// panel.
	public void createEditPanel() {
		try {
			// ToolBar
			toolBar = new ToolBar(coolBar, SWT.FLAT);
			// Ins
			ToolItem addBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(addBtn, "ADD");
			// Edit
			ToolItem editBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(editBtn, "EDIT");
			// Copy
			ToolItem copyBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(copyBtn, "COPY");
			// View
			ToolItem viewBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(viewBtn, "VIEW");
			// Del
			ToolItem delBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(delBtn, "DEL");
			// печать, если есть доступ
			if (!"R".equals(getAccess("BAN_PRINT"))) {
				// Reached only when the user's access value for BAN_PRINT is not "R". The print
				// button is placed after a separator.
				new ToolItem(toolBar, SWT.SEPARATOR);
				// печать
				ToolItem printBtn = new ToolItem(toolBar, SWT.PUSH);
				setButtonHandler(printBtn, "TOOLBAR_PRINT");
			}
			// CoolItem
			createCoolItem(toolBar,30);
		} catch (Exception e) {
			System.err.println("DpGrid.createEditPanel: "+ e.toString());
		}
	}
	//////////////////////////////////////////////////
	// ф-я, создающая панель поиска
	//////////////////////////////////////////////////
	public void createFilterPanel() {
		// A three-column composite holding the find and filter drop-down buttons and, when
		// enabled, the quick filter combo. The combo keeps its CoolItem under the "PAR" data key.
		try {
			// CoolItem
			CoolItem coolItem = new CoolItem(coolBar, SWT.NONE);
			// Composite
			final Composite filterComp = new Composite(coolBar, SWT.NONE);
			filterComp.setLayoutData(new GridData(SWT.BEGINNING, SWT.NONE, true, false));
			GridLayout gl = new GridLayout(3, false);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			gl.horizontalSpacing = 2;
			filterComp.setLayout(gl);
			// ToolBar
			ToolBar filterBar = new ToolBar(filterComp, SWT.FLAT | SWT.DROP_DOWN);
			// поиск
			ToolItem findBtn = new ToolItem(filterBar, SWT.DROP_DOWN);
			setFindHandler(findBtn, "FIND");
			// фильтр
			filterBtn = new ToolItem(filterBar, SWT.DROP_DOWN);
			setFindHandler(filterBtn, "FILTER");
			// fillFilterCombo hides this combo again while there are no user queries.
			if (bShowFilterCombo) {
				// поместить комбо для быстрого выбора
				GridData gd = new GridData();
				gd.widthHint = 100;
				filterCombo = new Combo(filterComp, SWT.READ_ONLY | SWT.DROP_DOWN);
				filterCombo.setLayoutData(gd);
				filterCombo.setData("PAR", coolItem);
				filterCombo.setVisibleItemCount(15);
				// A name found in the history applies that saved state as a filter. Any other
				// text, such as the trailing "filter off" entry, runs FILTER, which clears an
				// active filter. findDataDlg is created by fillFilterCombo before the combo gets
				// entries.
				filterCombo.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// выполнить фильтр
						String sState = filterCombo.getText();
						ArrayList<HashMap<String, Object>> state =
							findDataDlg.historyMap.get(sState);
						if (state == null) {
							if (isFilter) runGridMenu("FILTER");
						} else {
							if (findDataDlg != null) findDataDlg.sActiveState = sState;
							searchHistorySel(state, "FILTER");
						}
						setFocus();
					}
				});
			}
			// Set the CoolItem content
			coolItem.setControl(filterComp);
			// получить размеры
			Point p = filterComp.computeSize(-1, -1);
			// установить размеры
			coolItem.setPreferredSize(p.x, p.y);
			coolItem.setMinimumSize(p.x, p.y);
			coolItem.setSize(p.x, p.y);
		} catch (Exception e) {
			System.err.println("DpGrid.createFilterPanel: "+ e.toString());
		}
	}
	//////////////////////////////////////////////////
	// запустить фильтр с именем sState
	//////////////////////////////////////////////////
	public void runFilterState(String sState) {
		// Shows the result message by default.
		runFilterState(sState, true);
	}
	// Applies the saved query named sState as a filter. It does nothing when the find dialog was
	// never created or the name is unknown; showMessage false suppresses the popup and status
	// text.
	public void runFilterState(String sState, boolean showMessage) {
		// выполнить фильтр
		ArrayList<HashMap<String, Object>> state =
			findDataDlg != null ? findDataDlg.historyMap.get(sState) : null;
		if (state != null) {
			if (findDataDlg != null) findDataDlg.sActiveState = sState;
			searchHistorySel(state, "FILTER", showMessage);
		}
	}
	//////////////////////////////////////////////////
	// заполнение комбо для фильтров
	//////////////////////////////////////////////////
	public void fillFilterCombo() {
		// Creates and restores the find dialog once, then lists each non-empty user query name
		// that still has a state. A name is listed only once, and the "filter off" caption is
		// appended as the last entry.
		try {
			if (filterCombo == null || filterCombo.isDisposed()) return;
			if (findDataDlg == null) {
				findDataDlg = new DpFindDlg(this);
				findDataDlg.restoreState();
			}
			filterCombo.removeAll();
			// если нет своих запросов, то скрыть комбо
			if (findDataDlg.myHistoryVec.size() <= 0) {
				// With no user queries the combo is hidden rather than shown empty.
				filterCombo.setVisible(false);
				return;
			}
			if (!filterCombo.isVisible()) {
				filterCombo.setVisible(true);
			}
			// добавить запросы из истории
			for (int i = 0; i < findDataDlg.myHistoryVec.size(); i++) {
				String sKey = findDataDlg.myHistoryVec.get(i);
				if ("".equals(sKey))
					continue;
				if (findDataDlg.historyMap.get(sKey) == null)
					continue;
				if (filterCombo.indexOf(sKey) == -1) filterCombo.add(sKey);
			}
			// признак "выкл. фильтра"
			String sText = getTextCaption(Messages.getString("DpGrid.FILTEROFF"));
			filterCombo.add(sText);
		} catch (Exception e) {
			System.err.println("DpGrid.fillFilterCombo: "+ e.toString());
		}
	}
	//////////////////////////////////////////////////
	// ф-я, очищающая Composite для ToolBar-ов
	//////////////////////////////////////////////////
	public void clearToolButtons() {
		// Disposes every child of the toolbar composite, including the coolbar, and lays out the
		// composite again.
		Control[] ctrls = toolBarComposite.getChildren();
		for (int i = 0; i < ctrls.length; i++) ctrls[i].dispose();
		toolBarComposite.layout(true, true);
	}
	//////////////////////////////////////////////////
	// ф-я, обрабатывающая добавление кнопки ToolBar
	//////////////////////////////////////////////////
	public void addToolButton(final String ID, String caption, final String icon) {
		// Appends a push button to the edit toolbar. A click syncs the record and runs the command
		// ID. The icon is loaded from the plugin's icons folder once and then reused from the
		// shared registry under the file name.
		ToolItem btn = new ToolItem(toolBar, SWT.PUSH);
		btn.setData("ID", ID);
		btn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				syncRecordset();
				runGridMenu(ID);
				super.widgetSelected(e);
			}
		});
		// set caption
		btn.setToolTipText(getTextCaption(caption));
		// set icon
		try {
			Image img = getImageRegistry().get(icon);
			if (img == null) {
				ImageData id = new ImageData(DebetApp.getAppPlugLoc() + "icons/"+ icon);
				img = new Image(null, id);
				getImageRegistry().put(icon, img);
			}
			btn.setImage(img);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		this.main.layout(true, true);
	}
	//////////////////////////////////////////////////
	// ф-я, обрабатывающая выбор пункта меню
	//////////////////////////////////////////////////
	private void setCoolMenuHandler(MenuItem item, final String sID) {
		// The chevron menu item runs the same command as the tool item it stands for.
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				syncRecordset();
				runGridMenu(sID);
				super.widgetSelected(e);
			}
		});
	}
	//////////////////////////////////////////////////
	// ф-я, устанавливающая иконки на кнопки в меню
	//////////////////////////////////////////////////
	private void setCoolMenuIcon(MenuItem btn, String sIconFile) {
		// Registry key is the ID itself; the file is the lowercase ID with ".gif".
		try {
			Image img = getImageRegistry().get(sIconFile);
			if (img == null) {
				ImageData id = new ImageData(DebetApp.getAppPlugLoc() + "icons/"+ sIconFile.toLowerCase() +".gif");
				img = new Image(null, id);
				getImageRegistry().put(sIconFile, img);
			}
			btn.setImage(img);
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}
	// The icon file defaults to the lowercase ID + ".gif"; "SAVE" uses save.gif.
	public void addToolButton(final String ID, String caption) {
		addToolButton(ID, caption, ID.toLowerCase() + ".gif");
	}
	//////////////////////////////////////////////////
	// ф-я, обрабатывающая нажатие кнопки ToolBar
	//////////////////////////////////////////////////
	private void setButtonHandler(ToolItem btn, final String sID) {
		// The click handler syncs the record first so the command acts on the selected row. The ID
		// is also stored under "ID" so the chevron menu can rebuild the handler.
		btn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// неявно синхронизировать данные
				syncRecordset();
				// выполнить команду
				runGridMenu(sID);
				super.widgetSelected(e);
			}
		});
		// set id
		btn.setData("ID", sID);
		// set icon
		setIconOnButton(btn, sID);
		// set tooltip
		setToolTipText(btn, sID);
	}
	//////////////////////////////////////////////////
	// ф-я, устанавливающая пояснение к кнопке
	//////////////////////////////////////////////////
	private void setToolTipText(ToolItem btn, String sID) {
		// ADD must match exactly; the other IDs match by suffix in this order, so "XEDIT" gets the
		// edit caption. An ID matching nothing gets an empty tooltip.
		String sText = "";
		if (sID.equals("ADD")) sText = getTextCaption(Messages.getString("DpGrid.ADD"));
		else if (sID.endsWith("EDIT")) sText = getTextCaption(Messages.getString("DpGrid.EDIT"));
		else if (sID.endsWith("COPY")) sText = getTextCaption(Messages.getString("DpGrid.COPY"));
		else if (sID.endsWith("VIEW")) sText = getTextCaption(Messages.getString("DpGrid.VIEW"));
		else if (sID.endsWith("DEL")) sText = getTextCaption(Messages.getString("DpGrid.DEL"));
		else if (sID.endsWith("FIND")) sText = getTextCaption(Messages.getString("DpGrid.FIND"));
		else if (sID.endsWith("TOOLBAR_PRINT")) sText = getTextCaption(Messages.getString("DpGrid.TOOLBAR_PRINT"));
		else if (sID.endsWith("REFRESH")) sText = getTextCaption(Messages.getString("DpGrid.REFRESH"));
		else if (sID.endsWith("PREVIOUS")) sText = getTextCaption(Messages.getString("DpGrid.PREVIOUS"));
		else if (sID.endsWith("NEXT")) sText = getTextCaption(Messages.getString("DpGrid.NEXT"));
		else if (sID.endsWith("FILTER")) sText = getTextCaption(Messages.getString("DpGrid.FILTER"));
		btn.setToolTipText(sText);
	}
	//////////////////////////////////////////////////
	// ф-я, устанавливающая иконки на кнопки
	//////////////////////////////////////////////////
	private void setIconOnButton(ToolItem btn, String sIconFile) {
		// Loads "<lowercase id>.gif" from the plugin icons folder once and caches it under the ID.
		// Load errors are printed and leave the button without an image.
		try {
			Image img = getImageRegistry().get(sIconFile);
			if (img == null) {
				ImageData id = new ImageData(DebetApp.getAppPlugLoc() + "icons/"+ sIconFile.toLowerCase() +".gif");
				img = new Image(null, id);
				getImageRegistry().put(sIconFile, img);
			}
			btn.setImage(img);
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}
	//////////////////////////////////////////////////
	// ф-я, обрабатывающая нажатие кнопки ToolBar
	//////////////////////////////////////////////////
	private void setFindHandler(final ToolItem btn, final String sID) {
		final DpGrid grid = this; // так как это innerclass, хранить сам объект
		// The arrow part opens a menu built from the history in this order: saved queries, a
		// separator, the user's own queries and another separator. It then adds "find next" for
		// FIND when a search is loaded, and a settings item. The menu appears only when the
		// history is non-empty. The button body quick-applies a saved query for FILTER, or runs
		// the command.
		btn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// сохранить изменения и перейти на строку
				syncRecordset();
				// если была нажата стрелка выпадающего меню
				if (e.detail == SWT.ARROW) {
					// если ранее не был вызван диалог поиска, создать его
					if (findDataDlg == null) {
						// The dialog is created lazily and its saved history is restored right
						// away, because the menu is built from it.
						findDataDlg = new DpFindDlg(grid);
						findDataDlg.restoreState();
					}
					// The radio item for the active state, if any, is checked after both lists are
					// built.
					MenuItem activeItem = null;
					// создать меню
					Menu menu = new Menu(btn.getParent());
					// заполнить меню из списка
					for (int i = 0; i < findDataDlg.historyVec.size(); i++) {
						// Blank names and names without a stored state are skipped.
						String sKey = findDataDlg.historyVec.get(i);
						if ("".equals(sKey))
							continue;
						if (findDataDlg.historyMap.get(sKey) == null)
							continue;
						final MenuItem historyItem = new MenuItem(menu, SWT.RADIO);
						historyItem.setData("key", sKey);
						historyItem.setText(sKey);
						// Only the first item whose name equals the active state is checked.
						if (activeItem == null && sKey.equals(findDataDlg.sActiveState)) {
							activeItem = historyItem;
						}
						historyItem.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								super.widgetSelected(e);
								MenuItem item = (MenuItem) e.widget;
								String sState = item.getData("key").toString();
								findDataDlg.sActiveState = sState;
								ArrayList<HashMap<String, Object>> state =
									findDataDlg.historyMap.get(sState);
								searchHistorySel(state, sID);
							}
						});
					}
					// разделитель, если что-то уже есть
					if (findDataDlg.historyVec.size() > 0)
						new MenuItem(menu, SWT.SEPARATOR);
					// добавить свои запросы
					if (findDataDlg.myHistoryVec.size() > 0) {
						for (int i = 0; i < findDataDlg.myHistoryVec.size(); i++) {
							String sKey = findDataDlg.myHistoryVec.get(i);
							if ("".equals(sKey))
								continue;
							if (findDataDlg.historyMap.get(sKey) == null)
								continue;
							final MenuItem historyItem = new MenuItem(menu, SWT.RADIO);
							historyItem.setData("key", sKey);
							historyItem.setText(sKey);
							if (activeItem == null && sKey.equals(findDataDlg.sActiveState)) {
								activeItem = historyItem;
							}
							historyItem.addSelectionListener(new SelectionAdapter() {
								public void widgetSelected(SelectionEvent e) {
									super.widgetSelected(e);
									MenuItem item = (MenuItem) e.widget;
									String sState = item.getData("key").toString();
									findDataDlg.sActiveState = sState;
									ArrayList<HashMap<String, Object>> state =
										findDataDlg.historyMap.get(sState);
									searchHistorySel(state, sID);
								}
							});
						}
						// разделитель, если что-то уже есть
						new MenuItem(menu, SWT.SEPARATOR);
					}
					// включить активный
					if (activeItem != null) activeItem.setSelection(true);
					// показываем только для обычного поиска
					if (sID.equals("FIND")) {
						// "Find next" needs keys from an earlier search.
						if (searchVec.size() > 0) {
							MenuItem nextItem = new MenuItem(menu, SWT.PUSH);
							nextItem.setData("key", "");
							nextItem.setText(DebetApp.UR(Messages.getString("DpGrid.FIND_NEXT")));
							nextItem.addSelectionListener(new SelectionAdapter() {
								public void widgetSelected(SelectionEvent e) {
									findRow(true);
								}
							});
						}
					}
					// настройки
					final MenuItem settingsItem = new MenuItem(menu, SWT.PUSH);
					settingsItem.setData("key", "");
					settingsItem.setText(DebetApp.UR(Messages.getString("DpGrid.MENU_HISTORY")));
					settingsItem.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							// показать диалог настройки запроса
							ArrayList<HashMap<String, Object>> state =
								findDataDlg.showHistory(btn.getParent().getShell());
							if(state == null) return;
							searchHistorySel(state, sID);
						}
					});
					// position the menu below the drop down item
					final ToolItem item = (ToolItem) e.widget;
					Rectangle rect = item.getBounds();
					Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));
					menu.setLocation(pt.x, pt.y + rect.height);
					// показать меню, если есть запросы
					if (findDataDlg.historyMap.size() > 0) menu.setVisible(true);
		        } else {
					// если нажат "фильтр", а фильтр не включен, то быстро применить
					// активный запрос или первый из истории
					if ("FILTER".equals(sID) && !isFilter && findDataDlg != null) {
						// взять первый запрос из истории, если нет активного
						String sState = findDataDlg.sActiveState;
						// When no active state is set, or it has been removed, the first history
						// entry is used instead.
						if (sState == null || findDataDlg.historyMap.get(sState) == null) {
							if (!findDataDlg.historyVec.isEmpty()) {
								sState = findDataDlg.historyVec.get(0);
							}
						}
						ArrayList<HashMap<String, Object>> state = findDataDlg.historyMap.get(sState);
						// если есть активный запрос, то запустить его
						if (state != null) {
							searchHistorySel(state, sID);
							return;
						}
					}
					// выполнить команду
					runGridMenu(sID);
		        }
				super.widgetSelected(e);
			}
		});

		// While no filter is on, hovering the toolbar puts the active query's name into the filter
		// tooltip.
		if ("FILTER".equals(sID)) {
			btn.getParent().addMouseMoveListener(new MouseMoveListener() {
				public void mouseMove(MouseEvent e) {
					if (!isFilter) {
						String tt = DebetApp.UR(Messages.getString("DpGrid.FILTER"));
						if (findDataDlg != null && findDataDlg.sActiveState != null) {
							tt += ": " + findDataDlg.sActiveState;
						}
						btn.setToolTipText(tt);
					}
				}
			});
		}

		setIconOnButton(btn, sID);
		setToolTipText(btn, sID);
	}
	// Shows result messages by default.
	private void searchHistorySel(ArrayList<HashMap<String, Object>> state, String sMode) {
		searchHistorySel(state, sMode, true);
	}


	// Rebuilds the search from a saved state. A LOGIC value carries over to the rows after it
	// until changed, and starts as "OR". Example: rows A "=" 1 with LOGIC "AND", then B ">" 5
	// without LOGIC, give two keys that both carry "AND". FIND then searches from the first
	// record. Any other mode resets the data, checks the matching records and opens only them.
	// Exceptions, such as a row without FIELD, are swallowed.
	private void searchHistorySel(ArrayList<HashMap<String, Object>> state, String sMode, boolean showMessage)
	{
		try
		{
			// The LOGIC of a row also applies to the rows after it until another row sets a new
			// value.
			String sLogic = "OR";
			searchVec.clear();
			searchExpr = "";
			for (HashMap<String, Object> row : state)
			{
				if (row.get("LOGIC") != null)
					sLogic = row.get("LOGIC").toString();
				// SEARCHMODE "1" with a non-empty EXPRESSION replaces the field keys, because
				// checkRow evaluates searchExpr first.
				Object mode = row.get("SEARCHMODE");
				Object expr = row.get("EXPRESSION");
				if (mode != null && mode.toString().equals("1") && expr != null && !expr.equals(""))
					searchExpr = expr.toString();
				searchVec.add(new SearchKey(row.get("FIELD").toString(), row.get("ACTION").toString(), row.get("VALUE"),
						sLogic));
			}

			if (sMode.equals("FIND"))
			{
				boolean bRet = findRow(false);
				if (!bRet && showMessage)
					showTblMessage(Messages.getString("DpGrid.NOT_FOUND"), 1);
			}
			else
			{
				// clearFilter requeries the base query and clears the checked IDs, so the filter
				// starts from all records.
				clearFilter();
				checkedRows(true);
				if (showMessage)
				{
					showTblMessage(Messages.getString("DpGrid.217") + selectFwids.size() //$NON-NLS-1$
							+ Messages.getString("DpGrid.218") //$NON-NLS-1$
							+ Messages.getString("DpGrid.219") + selectFwids.size() //$NON-NLS-1$
							+ Messages.getString("DpGrid.220"), 1); //$NON-NLS-1$
					showSelMassage();
				}
				// When nothing matches, the unfiltered data stays and the filter flag is not set.
				if (selectFwids.size() > 0)
				{
					syncRecordset();
					Object oID = tblSrc.getRowID();
					tblSrc.openSel(selectFwids);
					if (oID != null && !tblSrc.findByID(oID))
						tblSrc.moveFirst();
					setFilter(true);
					isFull = false;
					refresh();
				}
			}
			// The applied state becomes the dialog's last state, which runSelection(16) reuses
			// without opening the dialog.
			if (findDataDlg != null)
				findDataDlg.setLastState(state);
		}

		catch (Exception e)
		{
		}
	}

	// Selects the model cell under the pixel without notifying listeners twice.
	private void setSelectedByCoordinates(int x, int y)
	{
		Point point = ( (DpKTable) table).getCellByCoordinates(x, y);
		table.setSelection(point.x, point.y, false);
	}

	// The result is a model row, so header rows count: with one header row the first record is row
	// 1.
	public int getRowSelected()
	{
		if (table != null && !table.isDisposed())
		{
			if (table.getCellSelection().length > 0)
				return table.getCellSelection()[0].y;
			return -1;
		}
		return -1;
	}

	// Moves only the record source. Example: model row 3 with one header row gives nSel 2 and
	// record 3; header rows give a negative nSel and are ignored.
	public void setRowSelected(int nRow)
	{
		int nSel = nRow - tableModel.getHeaderRowCount();
		if (nSel >= 0)
			tblSrc.setAbsolute(nSel + 1); // Записи нумеруются с 1
	}

	// Called by onSelChange when the selected row changes, but only after build.
	public void setSelHandler(Object obj, String sFunc)
	{
		selRecordHandler = obj;
		sSelRecordFunc = sFunc;
	}

	public void setSelColHandler(Object obj, String sFunc)
	{
		selColumnHandler = obj;
		sSelColumnFunc = sFunc;
	}

	public void setWhen(Object obj, String sFunc)
	{
		focusGainedHandler = obj;
		focusGainedFunctionName = sFunc;
	}

	//Дб метод в объекте
	public void setStartFieldEditHandler(Object obj, String sFunc)
	{
		startFieldEditHandler = obj;
		sStartFieldEditFunction = sFunc;
	}

	// Lets a script react when editing of a field starts; it gets the field name and value.
	public void runStartRecordHandler(String fldName, Object fldData)
	{
		if (startFieldEditHandler != null)
			jsEng.callObjectMethod(startFieldEditHandler, sStartFieldEditFunction, new Object[] { fldName, fldData });
	}

	public void setErrorFieldHandler(Object obj, String sFunc)
	{
		errorFieldHandler = obj;
		sErrorFieldFunction = sFunc;
	}

	// Runs the record selection script for the newly selected row. If the quick find panel is
	// active, its control is kept as focus control so setFocus returns there.
	protected void onSelChange()
	{
		try
		{
			if (selRecordHandler != null && bIsGrid)
			{
				// setFocus later returns focus to the quick find control instead of the table.
				if (DpFind.isActive() && finddlg != null)
					focusControl = finddlg.getCntrl();
				syncRecordset();
				jsEng.callObjectMethod(selRecordHandler, sSelRecordFunc, new Object[] {});
			}
		}
		catch (Exception e)
		{
			System.err.println("DpGrid.onSelChange: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	// Returns the vecColsInfo index of the selected cell. With a checkbox column, selecting the
	// checkbox cell gives -1, the same as no selection.
	public int getActiveCol()
	{
		if (table != null && !table.isDisposed())
		{
			if (table.getCellSelection().length > 0)
				return table.getCellSelection()[0].x - nCheckedCol;
			return -1;
		}
		return -1;
	}

	public void setActiveCol(int nCol)
	{
	}

	public void setCursor()
	{
	}

	// The registry is static, so all grids share the images. The first call loads the four
	// row-fill images.
	public ImageRegistry getImageRegistry()
	{
		if (imgReg == null)
		{
			fillRegistry();
		}

		return imgReg;
	}

	// Loads MP, PP, PM and MM, makes white transparent and scales each to 20x20. setFilling picks
	// one per row from whether the row matches its previous and next records.
	private void fillRegistry()
	{
		ImageData idMP = new ImageData(DebetApp.getAppPlugLoc() + "icons/MP.gif"); //$NON-NLS-1$
		idMP.transparentPixel = idMP.palette.getPixel(new RGB(255, 255, 255));
		idMP = idMP.scaledTo(20, 20);

		ImageData idPP = new ImageData(DebetApp.getAppPlugLoc() + "icons/PP.gif"); //$NON-NLS-1$
		idPP.transparentPixel = idPP.palette.getPixel(new RGB(255, 255, 255));
		idPP = idPP.scaledTo(20, 20);

		ImageData idPM = new ImageData(DebetApp.getAppPlugLoc() + "icons/PM.gif"); //$NON-NLS-1$
		idPM.transparentPixel = idPM.palette.getPixel(new RGB(255, 255, 255));
		idPM = idPM.scaledTo(20, 20);

		ImageData idMM = new ImageData(DebetApp.getAppPlugLoc() + "icons/MM.gif"); //$NON-NLS-1$
		idMM.transparentPixel = idMM.palette.getPixel(new RGB(255, 255, 255));
		idMM = idMM.scaledTo(20, 20);

		imgReg = new ImageRegistry();
		imgReg.put("MP", new Image(null, idMP)); //$NON-NLS-1$
		imgReg.put("PP", new Image(null, idPP)); //$NON-NLS-1$
		imgReg.put("PM", new Image(null, idPM)); //$NON-NLS-1$
		imgReg.put("MM", new Image(null, idMM)); //$NON-NLS-1$
	}

	// Reads each filling expression at the current record in order. setFilling compares these
	// arrays between neighbouring records.
	private Object[] getFillingArr()
	{
		Object[] ret = new Object[fillingExpr.length];
		for (int nExpr = 0; nExpr < fillingExpr.length; nExpr++)
		{
			ret[nExpr] = tblSrc.getValue(fillingExpr[nExpr]);
		}
		return ret;
	}

	public Shell getShell()
	{
		return table.getShell();
	}

	// Asks the save script whether to keep an edit and returns true when no script is set. For a
	// named column in an editable grid it reads the editor control's value. If the control does
	// not exist yet and the column uses a DpTableCellEditor, one is created for the read and
	// closed at the end. Accepted changed values go to the record source and the text cache.
	private boolean runSaveHandler(String columnSaved)
	{
		if (saveRecordHandler == null)
			return true;
		boolean bSave = true;
		IDpTableEditCtrl ctrl = null;
		Object oldValue = null;
		boolean isNull = false;

		// An empty column name means the whole row is being saved, so no editor value is read.
		if (!columnSaved.equals("") && isEditable)
		{
			if (tableModel.getEditor() != null)
			{
				ctrl = (IDpTableEditCtrl) tableModel.getEditor().getData();
				if (ctrl == null)
				{
					KTableCellEditor ce = tableModel.doGetCellEditor(getColumnIndexByName(columnSaved) + 1, editableRow);

					// Редактор ещё не создан: создаём его временно, чтобы прочитать значение
					if (ce instanceof DpTableCellEditor)
					{
						isNull = true;
						tableModel.getEditor().createControl(table);
						ctrl = (IDpTableEditCtrl) tableModel.getEditor().getData();
						oldValue = ctrl.getObjValue();
					}
				}
				else
					oldValue = ctrl.getObjValue();
			}
		}

		// A script that throws or returns null lands in the catch (a null Boolean fails on
		// unboxing), leaving bSave true.
		try
		{
			bSave = (Boolean) jsEng.callObjectMethod(saveRecordHandler, sSaveRecordFunc, new Object[] { "EDIT", //$NON-NLS-1$
					columnSaved, ctrl });
		}
		catch (Exception e)
		{
			e.getMessage();
		}

		// The value is written only when the script accepted it and the stored field is null or
		// differs from the editor's old value. The cache key uses the column index + 1.
		if (bSave && ctrl != null && (tblSrc.get(columnSaved) == null || !oldValue.equals(ctrl.getObjValue()))) //Update storage information
		{
			tblSrc.setValue(columnSaved, ctrl.getObjValue());
			tableModel.cashvalues.put((getColumnIndexByName(columnSaved) + 1) + "|" + editableRow, ctrl.getStringValue());
		}
		// Closes the editor only when this method created it.
		if (isNull)
			tableModel.getEditor().close(false);
		return bSave;
	}

	public DpXTable getTable()
	{
		return tblSrc;
	}

	public void setLayoutData(Object layoutData)
	{
		main.setLayoutData(layoutData);
	}

	// The record source builds the SQL condition from the checked IDs.
	public String getSqlSelected()
	{
		return tblSrc.getSqlSelected(selectFwids);
	}

	public String getSqlSelected(boolean noWaste)
	{
		return tblSrc.getSqlSelected(selectFwids, noWaste);
	}
	
	public String sqlSelected()
	{
		return getSqlSelected();
	}

	public String sqlSelected(boolean b)
	{
		return getSqlSelected(b);
	}
	public int getSelectedCount()
	{
		return selectFwids.size();
	}

	public Object[] getSelectedIDs()
	{
		return selectFwids.toArray(new Object[selectFwids.size()]);
	}

	// With withCheck, keeps only the IDs the record source can still find and stores that trimmed
	// list as the new selection. The cursor position is restored afterwards.
	public Object[] getSelectedIDs(boolean withCheck)
	{
		if (!withCheck)
			return selectFwids.toArray(new Object[selectFwids.size()]);
		int nPos = tblSrc.getAbsolute();
		Vector<Object> vect = new Vector<Object>();
		for (Object id : selectFwids)
		{
			if (tblSrc.findByID(id))
				vect.add(id);
		}
		tblSrc.setAbsolute(nPos);
		selectFwids = vect;
		return selectFwids.toArray(new Object[selectFwids.size()]);
	}

	// Overload for scripts and the Shift+click path. Both rows must be numbers; anything else is
	// printed and ignored.
	public void setSelectedIDs(Object nSel1, Object nSel2)
	{
		try
		{
			int nRow1 = ( (Number) nSel1).intValue();
			int nRow2 = ( (Number) nSel2).intValue();
			setSelectedIDs(nRow1, nRow2);
		}
		catch (Exception e)
		{
			System.err.println("DpGrid.setSelectedIDs: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	// Checks every record between two model rows inclusive. Example: rows 5 and 3 with one header
	// row are swapped to 3..5, and the loop adds the IDs of records 3, 4 and 5. It stops early at
	// EOF or a null ID, and the cursor ends on the record of the second argument's row.
	public void setSelectedIDs(int nRow1, int nRow2)
	{
		try
		{
			int nPos = nRow2;
			// The second argument is kept in nPos before the swap, so the cursor returns to that
			// row.
			if (nRow1 > nRow2)
			{
				nRow2 = nRow1;
				nRow1 = nPos;
			}
			tblSrc.setAbsolute(nRow1 + 1 - tableModel.getHeaderRowCount());
			Object curID = tblSrc.getRowID();
			while (nRow1 <= nRow2)
			{
				nRow1++;
				curID = tblSrc.getRowID();
				if (curID == null || tblSrc.isEOF())
					break;
				selectFwids.add(curID);
				tblSrc.MoveNext();
			}
			tblSrc.setAbsolute(nPos + 1 - tableModel.getHeaderRowCount());
			refresh();
			showSelMassage();
		}
		catch (Exception e)
		{
			System.err.println("DpGrid.setSelectedIDs: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	public void setSelectedIDs(Object[] arrIDs)
	{
		setSelectedIDs(arrIDs, 0);
	}

	// Replaces the selection with the given record IDs. When a record source exists, only IDs it
	// can find are kept, and numbers are stored as Integer. podrValue is not read.
	public void setSelectedIDs(Object[] arrIDs, int podrValue) //Работает с запсисями, а не строками
	{
		if (arrIDs == null)
			return;
		selectFwids.clear();
		for (int i = 0; i < arrIDs.length; i++)
		{
			// With no record source every ID is accepted unchecked.
			if (tblSrc == null || tblSrc.findByID(arrIDs[i]))
			{
				if (arrIDs[i] instanceof Number)
					arrIDs[i] = ( (Number) arrIDs[i]).intValue();
				selectFwids.add(arrIDs[i]);
			}
		}
		showSelMassage();
	}

	// Background for a color level. For a disabled row, listed levels give red and the rest light
	// gray. An unlisted level gives white when enabled. colorRow turns a true field value into
	// level 1, which gives DP_COLOR_SYS_1.
	public RGB colorLevel(int levelDeep, boolean isDisable)
	{
		switch (levelDeep)
		{
			case 2:
				return isDisable ? DP_COLOR_RED : DP_COLOR_SYS_2;
			case 8:
				return isDisable ? DP_COLOR_RED : DP_COLOR_GREEN;
			case 9:
				return isDisable ? DP_COLOR_RED : DP_COLOR_YELLOW;
			case 10:
				return isDisable ? DP_COLOR_RED : new RGB(255, 128, 192);
			case 11:
				return isDisable ? DP_COLOR_RED : new RGB(128, 128, 255);
			case 12:
				return isDisable ? DP_COLOR_RED : new RGB(255, 255, 214);
			case 13:
				return isDisable ? DP_COLOR_RED : new RGB(0, 220, 220);
			case 14:
				return isDisable ? DP_COLOR_RED : new RGB(255, 200, 150);
			case 15:
				return isDisable ? DP_COLOR_RED : new RGB(0, 170, 0);
			case 16:
				return isDisable ? DP_COLOR_RED : DP_COLOR_RED;
			case 17:
				return isDisable ? DP_COLOR_RED : new RGB(192, 192, 192);
			case 18:
				return isDisable ? DP_COLOR_RED : new RGB(192, 192, 192);
			case 19:
				return isDisable ? DP_COLOR_RED : new RGB(192, 192, 192);
			case 22:
				return isDisable ? DP_COLOR_RED : DP_COLOR_SYS_2;
			case 1:
				return isDisable ? DP_COLOR_RED : DP_COLOR_SYS_1;
			default:
				return isDisable ? DP_COLOR_LTGRAY : DP_COLOR_WHITE;
		}
	}

	// Text color for a color level. A disabled row is always black, and unlisted levels fall back
	// to black.
	private RGB fontColorLevel(int levelDeep, boolean isDisable)
	{
		if (isDisable)
			return DP_COLOR_BLACK;
		switch (levelDeep)
		{
			case 2:
				return new RGB(58, 117, 53);
			case 3:
				return DP_COLOR_DKMAGENTA;
			case 4:
				return new RGB(58, 117, 53);
			case 5:
				return new RGB(189, 115, 191);
			case 6:
				return new RGB(72, 97, 183);
			case 7:
				return new RGB(138, 66, 147);
			case 12:
				return new RGB(128, 128, 128);
			case 13:
				return new RGB(0, 0, 255);
			case 14:
				return DP_COLOR_DKBLUE;
			case 17:
				return DP_COLOR_RED;
			case 18:
				return new RGB(0, 128, 0);
			case 19:
				return new RGB(0, 0, 255);
			case 22:
				return DP_COLOR_RED;
			case 24:
				return DP_COLOR_DKGREEN;
			case 25:
				return DP_COLOR_DKYELLOW;
			case 26:
				return DP_COLOR_RED;
			default:
				return DP_COLOR_BLACK;
		}
	}

	// The directory is joined to file names with plain concatenation, so it must end with a
	// separator.
	public void setXMLDir(String str)
	{
		sXMLDir = str;
	}

	public String getXMLDir()
	{
		return sXMLDir;
	}

	public void setXmlDir(String str)
	{
		setXMLDir(str);
	}

	public String getXmlDir()
	{
		return getXMLDir();
	}

	public void loadMenuHandler(Object obj, String sFunc)
	{
		objLoadMenuHandler = obj;
		sLoadMenuFunc = sFunc;
	}

	public void selectMenuHandler(Object obj, String sFunc)
	{
		objSelectMenuHandler = obj;
		sSelectMenuFunc = sFunc;
	}

	// Prefers the control onSelChange remembered, such as the quick find field, before the table.
	public boolean setFocus()
	{
		if (focusControl != null && !focusControl.isDisposed())
		{
			return focusControl.setFocus();
		}
		else if (table != null && !table.isDisposed())
			return table.setFocus();
		else
			return false;
	}

	public boolean focus()
	{
		if (table != null && !table.isDisposed())
			return table.setFocus();
		else
			return false;
	}

	public void addFormatVar(String sVar, String sValue)
	{
		formatMap.put(sVar, sValue);
	}

	public void addWidthVar(String sVar, Integer nValue)
	{
		widthMap.put(sVar, nValue);
	}

	// Parses an XML string and applies it with parseXML. Any parse or apply error is shown in an
	// error dialog.
	public void setXML(String sXml)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try
		{
			// Внешние сущности и DTD не загружаются
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new org.xml.sax.InputSource(new java.io.StringReader(sXml)));
			parseXML(doc.getDocumentElement());
		}
		catch (Exception ex)
		{
			MessageDialog.openError(getShell(), DebetApp.UR(Messages.getString("DpGrid.ERROR")), ex.getMessage());
		}
	}

	// Reads sXMLDir + sFileName and applies it like setXML.
	public void setXMLFile(String sFileName)
	{
		File file = new File(sXMLDir + sFileName);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try
		{
			// Внешние сущности и DTD не загружаются
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(file);
			parseXML(doc.getDocumentElement());
		}
		catch (Exception ex)
		{
			MessageDialog.openError(getShell(), DebetApp.UR(Messages.getString("DpGrid.ERROR")), ex.getMessage());
		}
	}
	
	// Clears the model caches and reselects the cell of the record source's current record in the
	// same column. The selection keeps its offset from the top of the visible area. Example: the
	// selection was 4 rows below the top, the record is 21 (nSel 20) and there is one header row.
	// Row 21 is selected and the view scrolls to row 1 + 16 = 17, so the record stays 4 rows below
	// the top.
	public void refresh() {
		if (table == null || table.isDisposed()) return;
		BusyIndicator.showWhile(table.getDisplay(), new Runnable() {
			public void run() {
				if (table == null || table.isDisposed()) return;
				int nSel = tblSrc.getAbsolute() - 1;
				System.err.println("refresh");
				// The old selection gives only the column and the on-screen offsets; the row
				// always comes from the record source.
				Point[] p = table.getCellSelection();
				int nCol = nCheckedCol;
				Rectangle rect = table.getVisibleCells();
				int nLeftCol, nTopRow;
				nLeftCol = rect.x;
				nTopRow = rect.y;
				int nPosFromHeight = 0, nPosFromLeft = 0;
				// Without a selection the checkbox-offset column is used and no offset is kept.
				if (p.length > 0) {
					nCol = p[0].x;
					nPosFromHeight = p[0].y - nTopRow;
					nPosFromLeft = p[0].x - nLeftCol;
				}
				// Read again here because the record position may have moved since the first read.
				nSel = tblSrc.getAbsolute() - 1;
				if (tableModel != null) {
					tableModel.refresh();
					table.setModel(tableModel);
					if (!tblSrc.isEmpty()) {
						try {
							table.setSelection(nCol, nSel + tableModel.getHeaderRowCount(), false);
						} catch (Exception e) {e.printStackTrace();}
						// Offsets that would scroll before the first column or row are clamped to
						// the checkbox column and the first data row.
						int nX = nCol - nPosFromLeft > 0 ?  nCol - nPosFromLeft : nCheckedCol;
						int nY = tableModel.getHeaderRowCount() + (nSel - nPosFromHeight > 0 ? nSel - nPosFromHeight : 0);
						table.scroll(nX, nY);
						rect = table.getVisibleCells();
						// When the view reaches the last row, the vertical bar's value decides the
						// final scroll so the last page fills the view.
						if (nY + rect.height == tableModel.getRowCount()) {
							table.update();
							ScrollBar sb = table.getVerticalBar();
							if (sb != null)
								table.scroll(nX, sb.getSelection() + tableModel.getHeaderRowCount());
						}
					} else {
	      			table.update();
	      			table.redraw();
					}
					// The record selection script runs after every refresh, even when the row did
					// not change.
					onSelChange();
	  		}
			}
		});
	}

	// Every RefreshGrid overload ignores its argument and calls refresh.
	public void RefreshGrid(boolean b) {
		refresh();
	}
	public void RefreshGrid() {
		refresh();
	}
	public void RefreshGrid(int n) {
		refresh();
	}
	
	// Adds a column with no attributes and no format.
	public int FieldEx(String sField, String sCaption, int nWidth) {
		return FieldEx(sField, sCaption, nWidth, "", "");
	}

  public int FieldEx(String sField, String sCaption, int nWidth, String sAttr, String sFormat) {
  	return FieldEx(sField, sCaption, nWidth, sAttr, sFormat, "", "", "");
  }

  // Appends a column and returns its vecColsInfo index. A caption "a|b" is split by language. An
  // 'e' in the attributes makes the grid editable, and a column with a dpobject is also listed in
  // vecDpObjectCols.
  public int FieldEx(String sField, String sCaption, int nWidth, String sAttr, String sFormat, String sDpObject, String sDpObjFld, String sAggregate) {
		DpGridColInfo ci = new DpGridColInfo();
		ci.setCaption(getTextCaption(sCaption));
		ci.setField(sField);
		ci.setWidth(nWidth);
		ci.setFormat(sFormat);
		ci.setAttributes(sAttr);
		ci.setAggregate(sAggregate);
		// Editing, once turned on by any column, is never turned off here.
		if (sAttr.indexOf('e') != -1 && !isEditable) {
			isEditable = true;
		}
		try {
			if (sDpObject != null && !sDpObject.equals("")) {
				ci.setDpObject(sDpObject);
				if (!sDpObjFld.equals(""))
					ci.setDpObjFld(sDpObjFld);
				vecDpObjectCols.addElement(ci);
			}
		} catch(Exception e) {}
		vecColsInfo.addElement(ci);
		return vecColsInfo.size() - 1;
	}

  public int FieldEx(String sField, String sCaption, int nWidth, String sAttr, String sFormat, String sRowSpan) {
  	return FieldEx(sField, sCaption, nWidth, sAttr, sFormat, sRowSpan, "", "", "");
  }

  // Adds the column, then sets its row span. A blank span is ignored; a non-numeric span throws
  // NumberFormatException after the column has already been added.
  public int FieldEx(String sField, String sCaption, int nWidth, String sAttr, String sFormat, String sRowSpan, String sDpObject, String sDpObjFld, String sAggregate) {
  	int ncol = 0;
  	ncol = FieldEx(sField, sCaption, nWidth, sAttr, sFormat, sDpObject, sDpObjFld, sAggregate);
		if (!"".equals(sRowSpan.trim())) vecColsInfo.get(ncol).setRowspan(new Integer(sRowSpan));
		return ncol;
  }

  // Creates a header group registered with the header; the group object collects field indexes.
  public FieldGroup addGroup(String sCaption) {
  	FieldGroup fg = new FieldGroup(this, sCaption);
  	header.addGroup(fg);
  	return fg;
  }

	// Adds a column to the search field list only; it is not displayed.
	public void addSearchField(String sField, String sCaption) {
		DpGridColInfo ci = new DpGridColInfo();
		ci.setCaption(getTextCaption(sCaption));
		ci.setField(sField);
		vecSearchCols.addElement(ci);
	}
	
	// Builds the SWT popup from the DpMenu tree that the load-menu script filled through
	// AddMenuItem.
	protected void buildMenu() {
		buildMenu(gridMenu, dpMenuObject);
	}
	
	// Turns one DpMenu level into SWT items. Groups are merged inline, non-group submenus with
	// children become cascades, and empty submenus are skipped. Separators are never placed first
	// or twice in a row, and a trailing one is removed. Standard IDs get stock icons and
	// accelerators. An item that throws is skipped.
	protected void buildMenu(Menu menu, DpMenu menuObj) {
		// True when the menu already ended with a separator on entry. The final cleanup then keeps
		// that separator, because the parent level added it.
		boolean isParentSepataror = false;
		DpMenuObject[] items = menuObj.getChilds();
		boolean isAddSeparator = false;
		int n = menu.getItemCount();
		if (n > 0) {
			MenuItem mi = menu.getItem(n - 1);
			if (mi != null && mi.getStyle() == SWT.SEPARATOR) {
				isAddSeparator = true;
				isParentSepataror = true;
			}
		} else if (n == 0) {
			// An empty menu counts as "just had a separator", so leading separators are dropped.
			isAddSeparator = true;
		}
		for (int i = 0; i < items.length; i++) {
			try {
				if (items[i] instanceof DpMenuItem) {
					DpMenuItem item = (DpMenuItem)items[i];
					// A separator right after another separator, or at the very start, is skipped.
					if (item.isSeparator() && isAddSeparator) continue;
					if (item.isSeparator() && !isAddSeparator) {
						n = menu.getItemCount();
						if (n > 0) {
							MenuItem mi = menu.getItem(n - 1);
							if (mi != null && mi.getStyle() == SWT.SEPARATOR) continue;
						} else if (n == 0) continue;
						new MenuItem(menu, SWT.SEPARATOR);
						isAddSeparator = true;
						isParentSepataror = false;
						continue;
					}
					final String sID = item.getID();
					MenuItem mi = new MenuItem(menu, SWT.CASCADE);
					isAddSeparator = false;
					mi.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							runGridMenu(sID);
						}
					});
					mi.setText(getTextCaption(item.getText()));
					// These IDs get a stock icon from the plugin folder, cached under the ID.
					if (sID.equals("ADD") || sID.equals("COPY") || sID.equals("EDIT") || sID.equals("VIEW") || sID.equals("FIND") || sID.equals("DEL") || sID.equals("PRNLIST") || sID.equals("FLDRARCH") || sID.equals("DOCARCH"))
						try {
							Image img = getImageRegistry().get(sID);
							if (img == null) {
								ImageData id = new ImageData(DebetApp.getAppPlugLoc() + "icons/" + sID.toLowerCase() + ".gif");
								img = new Image(null, id);
								getImageRegistry().put(sID, img);
							}
							mi.setImage(img);
						} catch (Exception e) {}
					// EDIT and VIEW follow the EDITKEY parameter: F2 and Shift+F2 when it is 1,
					// otherwise F4 and Shift+F4. The key name is appended after a tab so it shows
					// right-aligned.
					if (sID.equals("EDIT")) {
						if (isF2Edit) {
							mi.setAccelerator(SWT.F2);
							mi.setText(mi.getText() + "\tF2");
						}	else {
							mi.setAccelerator(SWT.F4);
							mi.setText(mi.getText() + "\tF4");
						}
					}
					if (sID.equals("VIEW")) {
						if (isF2Edit) {
							mi.setAccelerator(SWT.SHIFT | SWT.F2);
							mi.setText((mi.getText() + "\tSHIFT + F2"));
						}	else {
							mi.setAccelerator(SWT.SHIFT | SWT.F4);
							mi.setText(mi.getText() + "\tSHIFT + F4");
						}
					}
					if (sID.equals("ADD")) {
						mi.setAccelerator(SWT.INSERT);
						mi.setText(mi.getText() + "\tINS");
					}
					if (sID.equals("COPY")) {
						mi.setAccelerator(SWT.INSERT | SWT.ALT);
						mi.setText(mi.getText() + "\tALT + INS");
					}
					if (sID.equals("DEL")) {
						mi.setAccelerator(SWT.DEL);
						mi.setText(mi.getText() + "\tDEL");
					}
					if (!item.isEnabled()) {
						mi.setEnabled(false);
					}
					// A custom icon is looked for in the plugin icons folder first and in the
					// working directory second; it is used only when the file exists.
					String sImage = item.getIcon();
					if (sImage != null && !sImage.equalsIgnoreCase("")) {
						String fullPath = DebetApp.getAppPlugLoc() + "icons/" + sImage + ".gif";
						if (!(new File(fullPath)).exists())
							fullPath = DebetApp.getDefault().getWrkDir() + "icons/" + sImage + ".gif"; 
						if ((new File(fullPath)).exists()) {
							Image img = getImageRegistry().get(fullPath);
							if (img == null) {
								ImageData id = new ImageData(fullPath);
								img = new Image(null, id);
								getImageRegistry().put(fullPath, img);
							}
							mi.setImage(img);
						}
					}
				} else if (items[i] instanceof DpMenu) {
					DpMenu currMenuObj = (DpMenu)items[i];
					// A group's children are added to this same menu level rather than to a
					// cascade.
					if (currMenuObj.isGroup()) {
						if (currMenuObj.getChilds().length > 0) {
							buildMenu(menu, currMenuObj);
							isAddSeparator = false;
						} else continue;
					} else if (currMenuObj.getChilds().length > 0) {
						// A non-group with children becomes a cascade item whose submenu is built
						// recursively.
						MenuItem mi = new MenuItem(menu, SWT.CASCADE);
						mi.setText(getTextCaption(currMenuObj.getText()));
						Menu subMenu = new Menu(mi);
						mi.setMenu(subMenu);
						buildMenu(subMenu, currMenuObj);
						isAddSeparator = false;
						String sImage = currMenuObj.getIcon();
						if (sImage != null && !sImage.equalsIgnoreCase("")) {
							String fullPath = DebetApp.getAppPlugLoc() + "icons/" + sImage + ".gif";
							if (!(new File(fullPath)).exists())
								fullPath = DebetApp.getDefault().getWrkDir() + "icons/" + sImage + ".gif"; 
							if ((new File(fullPath)).exists()) {
								try {
									Image img = getImageRegistry().get(fullPath);
									if (img == null) {
										ImageData id = new ImageData(fullPath);
										img = new Image(null, id);
										getImageRegistry().put(fullPath, img);
									}
									mi.setImage(img);
								} catch (Exception e) {}
							}
						}
					} else continue;
				} 
			} catch (Exception e) {continue;}
		}
		// A trailing separator left by this level is removed, unless the menu already ended with
		// one on entry.
		try {
			n = menu.getItemCount();
			if (n > 0 && !isParentSepataror) {
				MenuItem mi = menu.getItem(n - 1);
				if (mi != null && mi.getStyle() == SWT.SEPARATOR) {
					mi.dispose();
				}
			}
		} catch (Exception e) {}
	}

	public DpMenuObject AddMenuItem(String sItem) {
		return AddMenuItem(sItem, "");
	}

	public DpMenuObject AddMenuItem(String sItem, String sCaption) {
		return AddMenuItem(sItem, sCaption, false);
	}
	
	// "+++name" opens a submenu nested in the current one and makes it current. "---" moves back
	// to the parent. An empty ID adds a separator, and any other ID adds an item. Example:
	// "+++REP", then "PRINT", then "---" builds submenu REP containing PRINT, and the current menu
	// is the root again.
	public DpMenuObject AddMenuItem(String sItem, String sCaption, boolean bDisable) {
		if (sCaption != null)
			sCaption = DebetApp.UR(sCaption);
		// The submenu is not a group, so buildMenu shows it as a cascade.
		if (sItem.startsWith("+++")) {
			DpMenu menu = new DpMenu(sItem.substring(3), false);
			menu.setText(sCaption);
			if (currMenuObject != null) {
				currMenuObject.add(menu);
			}
			currMenuObject = menu;
			return currMenuObject;
		} else if (sItem.equalsIgnoreCase("---")) {
			// At the root, where there is no parent, "---" keeps the current menu.
			if (currMenuObject != null) {
				if (currMenuObject.getParent() != null) {
					currMenuObject = (DpMenu) currMenuObject.getParent();
				}
			} 
			return currMenuObject;			
		} else {
			// Separators are marked by an empty ID.
			DpMenuItem mi = new DpMenuItem(sItem);
			if (sItem.isEmpty()) mi.setSeparator(true);
			mi.setText(getTextCaption(sCaption));
			if (bDisable) {
				mi.setEnabled(false);
			}
			if (currMenuObject != null) {
				currMenuObject.add(mi);
			}
			return mi;
		}
	}
	
	public void setCurrentMenu(DpMenu menu) {
		currMenuObject = menu;
	}
	
	public DpMenu getCurrentMenu() {
		return currMenuObject;
	}
	
	public DpMenu createSubMenu(String ID) {
		return createSubMenu(ID, false);
	}
	
	public DpMenu createSubMenu(String ID, boolean isGroup) {
		return new DpMenu(ID, isGroup);
	}
	
	// Needs a current menu, which showMenu creates before calling the load script.
	public void addMenu(DpMenu menu) {
		currMenuObject.add(menu);
	}
	
	public DpMenu getMenuObject() {
		return dpMenuObject;
	}
	
	// Looks up a submenu by ID in the menu built by the last showMenu.
	public DpMenu getMenuByID(String ID) {
		return dpMenuObject.getMenuByID(ID);
	}
	
	// Adds an item as usual, then sets its icon name when one is given.
	public DpMenuObject AddMenuItem(String sItem, String sCaption, String sImage) {
		DpMenuObject mi = AddMenuItem(sItem, sCaption);
		if (mi != null && sImage != null && !sImage.equalsIgnoreCase("")) {
			mi.setIcon(sImage);
		}
		return mi;
	}

	// Adds an item as usual, then sets its numeric icon.
	public DpMenuObject AddMenuItem(String sItem, String sCaption, int nIcon) {
		DpMenuObject mi = AddMenuItem(sItem, sCaption);
		if (mi != null) {
			mi.setIcon(nIcon);
		}
		return mi;
	}
	
  // Applies a grid definition. Row color and bold fields come from root attributes. Child elements
  // are dispatched by tag, and unknown tags are ignored. Columns are appended to any already
  // defined. fixedcolcount and static_rowspan are read last because setFixColCount indexes into
  // the columns; non-numeric values are ignored.
  public void parseXML(Element rootEl) {
  	// Only the dpobject list is reset; the main column list keeps earlier columns.
  	vecDpObjectCols.clear();
    NodeList nodes = rootEl.getChildNodes();
    String sColorFld = rootEl.getAttribute("colorfield");
    if (sColorFld != null && !sColorFld.equals(""))
    	this.setColorField(sColorFld);
    String sBoldFld = rootEl.getAttribute("boldfield");
    if (sBoldFld != null && !sBoldFld.equals(""))
    	this.setBoldField(sBoldFld);
    // Child elements are handled in document order, so column order follows the file.
    for (int i = 0; i < nodes.getLength(); i++) {
      Node child = nodes.item(i);
      if (child instanceof Element) {
        Element fld = (Element)child;
        if (fld.getTagName().equals("group")) {
					parseGroup(fld);
					continue;
				}
				if (fld.getTagName().equals("field") || fld.getTagName().equals("cell")) {
					parseField(fld);
					continue;
				}
				if (fld.getTagName().equals("enum")) {
					parseEnum(fld.getAttribute("ID"));
					continue;
				}
				if (fld.getTagName().equals("searchfield")) {
					parseSearch(fld);
					continue;
				}
				if (fld.getTagName().equals("page") || fld.getTagName().equals("prefix")) {
					parsePage(fld);
					continue;
				}
				if (fld.getTagName().equals("conditions")) {
					fillCond(fld);
					continue;
				}
				if (fld.getTagName().equals("bolds")) {
					fillBold(fld);
					continue;
				}
				if (fld.getTagName().equals("colors")) {
					fillColor(fld);
					continue;
				}
				// Extensions apply only to a DpMTable source. A missing alias becomes "#", the
				// main extension table.
				if (fld.getTagName().equals("extention") && tblSrc instanceof DpMTable) {
					String	Alias = "";
					try {Alias = fld.getAttribute("alias");} catch (Exception eal) {}
					if ("".equals(Alias)) Alias = "#";
					try {addExtPage(Alias);}
					catch (Exception e) {}
					continue;
				}
			}
		}
		// A missing attribute is an empty string, which fails to parse and leaves the current
		// setting.
		String s = rootEl.getAttribute("fixedcolcount");
		try {
			int nCol = Integer.parseInt(s);
			setFixColCount(nCol);
		} catch (Exception e) {}
		String sStatRowSpan = rootEl.getAttribute("static_rowspan");
		try {
			setStaticRowspan(Integer.parseInt(sStatRowSpan));
		} catch (Exception e) {}
	}

  // Adds one column per field of the extension table tied under Alias. The expression is
  // "Alias.Label", or "EXT_[Alias_]Label" when the record source already has such a field.
  // Classifier, contract, currency and NMK types get a tie table "x" + label and a readable
  // expression, with widths widened. Any error is printed and stops adding.
  public void addExtPage(String Alias) {
  try {
	DpETable etbl = (DpETable) ((DpMTable)tblSrc).GetTie(Alias);
	if (etbl == null) return;
	// For alias "ADR" the prefix becomes "EXT_ADR_" and the field prefix "ADR."; for "#" they stay
	// "EXT_" and "#".
	String strTotalAlias = "EXT_";
	if (!"#".equals(Alias)) {strTotalAlias += Alias+"_"; Alias += ".";}
	int nExtFlds = etbl.fieldCount();
	FieldInfo[] FIs = etbl.getFieldsInfo();
	for (int currCol=0; currCol<nExtFlds; currCol++) {
	  FieldInfoE FI = (FieldInfoE) FIs[currCol];
	  if (FI == null) continue;
	  // Widths below 2 become 10 characters.
	  int Width = (FI.E_Width < 2 ? 10 : FI.E_Width);
	  String Expr = Alias + FI.E_Label;
	  if (tblSrc.isField(strTotalAlias+FI.E_Label)) Expr=strTotalAlias+FI.E_Label;
	  String Type = FI.getType();
		// "A<cl>" and "R0#<cl>#..." name a classifier. Example: type "R0#7#x" gives sCL "7". The
		// tie joins it on the field, and the expression shows "value: text" when the value is
		// non-zero.
		if (Type.startsWith("A") || Type.startsWith("R0#")) {
		  String sCL = "";
  	  if (Type.startsWith("A")) {
		    sCL = Type.substring(1);
		  } else {
		    sCL = Type.substring(3);
				int n = sCL.indexOf("#");
				if (n != -1)
					sCL = sCL.substring(0, n);
		  }
		  String TieAlias ="x"+FI.E_Label;
			  Expr = "=^"+Expr+"!=0?(String(^"+Expr+") + ':' + nvl(^"+TieAlias+".ftxt,'')):''";
		  ((DpMTable)tblSrc).clTie(TieAlias, "="+sCL+", "+Alias+FI.E_Label);
		  Width += 15;
		} else
		if (Type.startsWith("CNTRCT")) {
		  // Contract fields show the tied contract's fdog_num.
		  String TieAlias ="x"+FI.E_Label;
		  ((DpMTable)tblSrc).tie("contract", TieAlias, "FWID", Alias+FI.E_Label);
		  Expr = TieAlias+".fdog_num";
		  Width += 15;
		} else
		if (Type.equals("V")) {
		  // Currency fields show the tied cl_valut row's fnazvs.
		  String TieAlias ="x"+FI.E_Label;
		  ((DpMTable)tblSrc).tie("cl_valut", TieAlias, "FKOD", Alias+FI.E_Label);
		  Expr = TieAlias+".fnazvs";
		  Width += 10;
		} else
		if (Type.equals("NMK")) {
		  // NMK fields show "fcod: ftxts" from the tied row when the value is set.
		  String TieAlias ="x"+FI.E_Label;
		  ((DpMTable)tblSrc).tie("cl_nmk", TieAlias, "FWID", Alias+FI.E_Label);
		  Expr = "=^"+Alias+FI.E_Label+"?(^"+TieAlias+".fcod+': ' + ^"+TieAlias+".ftxts):''";
		  Width += 10;
		}

	  // The column is added with no attributes and the extension field's own format.
	  FieldEx(Expr, FI.E_FieldText, Width, "", FI.E_Format);
	}
	} catch (Exception e) {
	  System.err.println("DpGrid.addExtPage: "+e);
	}
  }

  public void addExtPage() {
	addExtPage("#");
  }


	// Builds a header group from its child elements. A nested group is parsed first and attached
	// to this one, and each field is added and its new index recorded. The group is registered
	// with the header after its children, so inner groups are registered before outer ones.
	private FieldGroup parseGroup (Element group) {
		NodeList nodes = group.getChildNodes();
		String sName = getTextCaption(group.getAttribute("text"));
		FieldGroup fg = new FieldGroup(this, sName);
		for (int n=0; n<nodes.getLength(); n++) {
			if (nodes.item(n) instanceof Element) {
				Element fld = (Element) nodes.item(n);
				if (fld.getTagName().equals("group")) {
					FieldGroup child = parseGroup(fld);
					fg.addGroup(child);
				} else if (fld.getTagName().equals("field") ||
 					   fld.getTagName().equals("cell")) {
					parseField(fld);
					// parseField has just appended the column, so its index is size - 1.
					fg.addField(vecColsInfo.size()-1);
				}
			}
		}
		header.addGroup(fg);
		return fg;
	}

	// Adds one column per enum item with a non-empty value. The field is "F" + value, the caption
	// is the item text and the width is 10.
	private void parseEnum (String sEnum) {
		DpEnum en = DebetApp.getDefault().getEnum(sEnum);
		if (en == null) return;
		DpEnum.Item [] listItem = en.getItems();
		for (int i=0; i<listItem.length; i++) {
			if (listItem[i] != null) {
				Object val = listItem[i].value;
				if (val != null && !val.equals("")) {
					String txt = listItem[i].text;
					DpGridColInfo ci = new DpGridColInfo();
					ci.setCaption(getTextCaption(txt));
					ci.setField("F"+val);
					ci.setWidth(10);
					vecColsInfo.addElement(ci);
				}
			}
		}
	}

	// Applies an enum to a column. A field "enum:X" becomes "=" plus the expression the enum
	// builds for ^X. An empty caption takes the enum's text, and a caption "enum:V" takes the text
	// of item V. It returns false for a blank or unknown enum or a missing item, and parseField
	// then drops the column.
	public boolean setColEnum (DpGridColInfo ci, String sEnum) {
		if (sEnum == null || sEnum.equals("")) return false;
		DpEnum en = DebetApp.getDefault().getEnum(sEnum);
		if (en == null) return false;
		if (ci.field.startsWith("enum:")) {
			String sExpr = en.getEvalExp("^"+ci.field.substring(5));
			System.out.println(">>> DpGrid.enumExpr: "+sExpr);
			if (!sExpr.equals("")) {
				ci.setField("="+sExpr);
			}
		}
		if (ci.caption.equals("")) {
			ci.setCaption(en.getText());
		}
		if (ci.caption.startsWith("enum:")) {
			String sEnumVal = ci.caption.substring(5);
			DpEnum.Item eItem = en.getItemByValue(sEnumVal);
			if (eItem == null) return false;
			ci.setCaption(getTextCaption(eItem.text));
		}
		return true;
	}

	// Reads one field element into a column and appends it. The width is taken from a named width
	// variable, else from a number, else from the caption length. The format goes through
	// formatMap aliases. An 'e' attribute enables editing and reads option children. Then come
	// enum, rowspan, color levels, tooltip field, color label, dpobject, header image and
	// aggregate. The attribute "btn" makes a button column.
	private void parseField (Element fld) {
		DpGridColInfo ci = new DpGridColInfo();
		ci.setCaption(getTextCaption(fld.getAttribute("text")));
		ci.setField(fld.getAttribute("field"));
		String sWdt = fld.getAttribute("width").toUpperCase();
		// Width variables are looked up upper-cased, so addWidthVar keys must be upper case to
		// match.
		Integer nWdt = widthMap.get(sWdt);
		if (nWdt != null) {
			ci.setWidth(nWdt.intValue());
		} else {
			try {
				ci.setWidth(Integer.parseInt(fld.getAttribute("width")));
			} catch (Exception e) {
				// Example: no usable width and caption "Total" give a width of 5 characters.
				ci.setWidth(ci.getCaption().length());
			}
		}
		// A format equal to a key from addFormatVar is replaced by that variable's value.
		String sFormat = fld.getAttribute("format");
		if (formatMap.containsKey(sFormat)) {
			ci.setFormat(formatMap.get(sFormat));
		} else {
			ci.setFormat(sFormat);
		}
		String sAttr = fld.getAttribute("attr");
		ci.setAttributes(sAttr);
		// fill options
		if (sAttr.indexOf('e')!=-1) {
			// Each option's value maps to its display text; doGetContentAt shows the text instead
			// of the raw value.
			if (!isEditable) isEditable = true;
			NodeList ops = fld.getElementsByTagName("option");
			for (int i=0; i<ops.getLength(); i++) {
				Element currEl = (Element)ops.item(i);
				String sKey = currEl.getAttribute("value");
				String sText = DebetApp.UR(currEl.getTextContent());
				ci.addEditOption(sKey, sText);
			}
		}
		// enum
		String sEnum = fld.getAttribute("enum");
		// A column whose enum cannot be applied is not added at all.
		if (sEnum != null && !sEnum.equals("")) {
			if (!setColEnum(ci, sEnum)) return;
		}
		String sRowSpan = fld.getAttribute("rowspan");
		if (!sRowSpan.equals("")) {
			try {
				ci.setRowspan(Integer.parseInt(sRowSpan));
			} catch (Exception e) {}
		}
		String sColor = fld.getAttribute("color");
		if (!sColor.equals("")) {
			try {
				ci.setColor(Integer.parseInt(sColor));
			} catch (Exception e) {}
		}		
		String sFontColor = fld.getAttribute("fontcolor");
		if (!sFontColor.equals("")) {
			try {
				ci.setFontColor(Integer.parseInt(sFontColor));
			} catch (Exception e) {}
		}		
		String sTooltip = fld.getAttribute("tooltip");
		if (!sTooltip.equals("")) {
			ci.setTooltip(sTooltip);
		}		
		String colorLabel = fld.getAttribute("colorLabel");
		if (!colorLabel.equals("")) {
			ci.setColorLabel(colorLabel);
		}		
		try {
			String sObject = fld.getAttribute("dpobject");
			String sObjFld = fld.getAttribute("dpobjfld");
			if (sObject != null && !sObject.equals("")) {
				ci.setDpObject(sObject);
				if (!sObjFld.equals(""))
					ci.setDpObjFld(sObjFld);
				vecDpObjectCols.addElement(ci);
	
			}
		} catch (Exception e) {}
	
		// ".gif" is added when the name has no dot, and the file is taken from the working
		// directory's icons folder. Load errors leave the header without an image.
		String sImage = fld.getAttribute("image");
		if (!"".equals(sImage))
		{
			Image im;
			try {
				if (sImage.indexOf(".") == -1)
					sImage += ".gif";
				sImage = DebetApp.getDefault().getWrkDir() + "icons/" + sImage;
				im = (DebetApp.getImage(sImage));
				ci.setImage(im);
			}
			catch (Exception e) {
			}
		}
		String sAggr = fld.getAttribute("aggregate");
		ci.setAggregate(sAggr);
	
		// The button key is the column's future index + 1, its model column when the checkbox
		// column is present.
		if("btn".equalsIgnoreCase(ci.getAttributes())){	
			ci.isButton = true;
			buttonColMap.put(vecColsInfo.size()+1, ci);	
		}
		vecColsInfo.addElement(ci);
	}

	// Adds a search-only column; nothing is displayed for it.
	private void parseSearch(Element fld) {
		DpGridColInfo ci = new DpGridColInfo();
		ci.setCaption(getTextCaption(fld.getAttribute("text")));
		ci.setField(fld.getAttribute("field"));
			
		vecSearchCols.addElement(ci);
	}
	
	public void removeCursor()
	{
		cursor.dispose();
		cursor = null;
	}

	// Reads the fields and groups of a page or prefix element into the same column list; the
	// element adds no structure of its own.
	private void parsePage(Element group) {
		NodeList nodes = group.getChildNodes();
		for (int n=0; n<nodes.getLength(); n++) {
			if (nodes.item(n) instanceof Element) {
				Element fld = (Element) nodes.item(n);
				if (fld.getTagName().equals("group")) {
					parseGroup(fld);
				} else if (fld.getTagName().equals("field") ||
 					   fld.getTagName().equals("cell")) {
					parseField(fld);
				}
			}
		}
	}

	// Picks one half of an "a|b" caption by language: the first half when nLang is 0, the second
	// otherwise. Literal backslash-n pairs become line breaks. Example: "Kod|Code\\nX" with nLang
	// 1 gives "Code", a line break, "X". Only the first "|" splits.
	public String getTextCaption (String sCapt) {
		int nL = sCapt.indexOf("|");
		if (nL != -1) {
			sCapt = (nLang==0)?sCapt.substring(0, nL):sCapt.substring(nL+1);
		}
    int nR= -1;
    // Repeats until no backslash-n pair remains, so every occurrence is replaced.
    do {
    	nR = sCapt.indexOf("\\n");
      if (nR != -1) {
      	sCapt = sCapt.substring(0, nR)+"\n"+sCapt.substring(nR+2);
      }
    } while (nR != -1);

		return sCapt;
	}

	// Condition IDs tie an expression to entries in colorMap and boldMap; colorRow evaluates them
	// per row.
	public void defCond (String sID, String sCond) {
		condMap.put (sID, sCond);
	}

	// Keyed by condition ID, not by expression.
	public void color (Integer nColor, String sCond) {
		colorMap.put (sCond, new DpGridColorInfo(nColor.intValue()));
	}

	// nCond is the color level and sRGB overrides the background.
	public void setBackground(String sRGB, String sCond, int nCond) {

		DpGridColorInfo colorInfo = new DpGridColorInfo();
		colorInfo.setColor(nCond);
		colorInfo.setBackground(sRGB);
		colorMap.put (sCond, colorInfo);

	}

	// Marks rows matching the condition bold.
	public void bold (String sCond) {
		boldMap.put (sCond, new Boolean(true));
	}

	// Each condition element takes its expression from CDATA or from non-blank text. When both are
	// present, the last node read wins.
	public void fillCond (Element conds) {
		NodeList nodes = conds.getElementsByTagName("condition");
		for (int n=0; n<nodes.getLength(); n++) {
			Element cond = (Element) nodes.item(n);
			String sID = cond.getAttribute("ID");

			NodeList childnodes = cond.getChildNodes();
			for (int i = 0; i < childnodes.getLength(); i++) {

				// CDATA keeps the expression untrimmed, so characters like < need no escaping.
				if (childnodes.item(i) instanceof CDATASection) {
					CDATASection data = (CDATASection) childnodes.item(i);

					String sCond = data.getData();
					condMap.put(sID, sCond);
				}
				else if (childnodes.item(i) instanceof Text) {
					Text text = (Text) childnodes.item(i);
					String sCond = text.getData().trim();
					if (!sCond.equals(""))
						condMap.put(sID, sCond);
				}
			}
		}
	}

	// The text of each bold element is a condition ID.
	public void fillBold (Element bolds) {
		NodeList nodes = bolds.getElementsByTagName("bold");
		for (int n=0; n<nodes.getLength(); n++) {
			Element bold = (Element) nodes.item(n);
			// An element with no child is skipped; a first child that is not text fails the cast.
			Text textNode = (Text) bold.getFirstChild();
			if (textNode != null) {
				String sBold = textNode.getData();
				boldMap.put (sBold, new Boolean(true));
			}
		}
	}

	// Builds color rules keyed by the "cond" attribute. The text sets a color level; foreground
	// and background apply only when both are given; RGB overrides the background. A colorLabel
	// limits the rule to columns with the same label and turns off row color caching, because the
	// color then differs by column.
	public void fillColor (Element colors) {
		// Caching is turned back on here and off again only when some rule has a color label.
		noCashColor = false;
		NodeList nodes = colors.getElementsByTagName("color");
		for (int n=0; n<nodes.getLength(); n++) {
			Element color = (Element) nodes.item(n);
			Text textNode = (Text) color.getFirstChild();
			String sCond = color.getAttribute("cond");
			String sColorLabel = color.getAttribute("colorLabel");
			String sForeground = color.getAttribute("foreground");
			String sBackground = color.getAttribute("background");
			DpGridColorInfo colorInfo = new DpGridColorInfo();
			// The text must be an integer level; other text throws NumberFormatException.
			if (textNode != null) {
				Integer nColor = new Integer(textNode.getData());

				colorInfo.setColor(nColor.intValue());
			}
			if((!(sForeground.isEmpty()))&&(!(sBackground.isEmpty())))
				{
					colorInfo.setColor(sForeground, sBackground);
				}
			if((!sColorLabel.isEmpty()))
			{
				colorInfo.colorLabel = sColorLabel;
				noCashColor = true;
			}

			String sRGB = color.getAttribute("RGB");
			if(!sRGB.isEmpty())
			{
				colorInfo.setBackground(sRGB);
			}
			colorMap.put (sCond, colorInfo);
			

		}
	}

	// Uses the model's font once a model exists, since it may have been resized by setFontSize.
	public Font getFont ()
	{
		if (tableModel != null)
			return tableModel.defFont;
		else return table.getFont();

	}

	// Registers a shortcut for a command ID. A single character registers its lower case and,
	// through getRUKey, the same key on the Russian layout, so the shortcut works under either
	// layout. "F<n>" maps to function key n; other strings are ignored.
	public void addAccel (int nMaskKey, String sKey, Object oID) {
		Event ev = new Event();

		ev.item = ev.widget = table;
		KeyEvent ke = new KeyEvent(ev);
		ke.stateMask = nMaskKey;
		ke.data = oID;
		if (sKey.length() == 1) {
			ke.keyCode = sKey.toLowerCase().codePointAt(0);
			ke.character = sKey.toLowerCase().charAt(0);
			vecAccel.add(ke);
			// also register the key of the Russian layout
			String ruKey = getRUKey(ke.character);
			// The recursive call registers the Russian letter; that letter has no mapping of its
			// own, so recursion stops there.
			if (ruKey != null)
				addAccel(nMaskKey, ruKey, oID);
		} else if (sKey.length() == 2 || sKey.length() == 3) {
			// Example: "F5" gives SWT.F1 - 1 + 5, which is SWT.F5; a number that fails to parse is
			// ignored.
			if (sKey.toUpperCase().startsWith("F")) {
				try {
					int n = Integer.parseInt(sKey.substring(1));
					ke.keyCode = SWT.F1-1+n;
					ke.character = ' ';
					vecAccel.add(ke);
				} catch (Exception e) {}
			}
		}
	}

	// Maps a Latin letter to the letter on the same key of the Russian layout, or returns null for
	// anything else.
	private String getRUKey (char engChar) {
		switch (engChar) {
		case 'a' : return "ф";
		case 'b' : return "и";
		case 'c' : return "с";
		case 'd' : return "в";
		case 'e' : return "у";
		case 'f' : return "а";
		case 'g' : return "п";
		case 'h' : return "р";
		case 'i' : return "ш";
		case 'j' : return "о";
		case 'k' : return "л";
		case 'l' : return "д";
		case 'm' : return "ь";
		case 'n' : return "т";
		case 'o' : return "щ";
		case 'p' : return "з";
		case 'q' : return "й";
		case 'r' : return "к";
		case 's' : return "ы";
		case 't' : return "е";
		case 'u' : return "г";
		case 'v' : return "м";
		case 'w' : return "ц";
		case 'x' : return "ч";
		case 'y' : return "н";
		case 'z' : return "я";
		default :
			return null;
		}
	}

	// The first shortcut with the same character or key code and the exact same modifier mask
	// wins. The event is cancelled and its command ID is run.
	boolean handleAccel (KeyEvent ke) {
		Iterator iterator = vecAccel.iterator();
		while (iterator.hasNext()) {
			KeyEvent acc = (KeyEvent) iterator.next();
			if ((acc.character == ke.character || acc.keyCode == ke.keyCode) &&
			    acc.stateMask == ke.stateMask) {
				ke.doit = false;
				runGridMenu(acc.data.toString());
				return true;
			}
		}
		return false;
	}

	public void onePageMode(boolean b) {
	}

	public void setInPlaceEdition(boolean b) {
	}

	// Runs with a busy cursor: the struct holder refreshes its column information, the quick find
	// panel restores its state and the filter combo is refilled. It always returns true.
	public boolean build () {

		BusyIndicator.showWhile(table.getDisplay(), new Runnable() {

			@Override
			public void run() {
				structHolder.updateInfo(true);
				loadFindDlg ();
				fillFilterCombo();

			}
		});

		return true;


	}

	// Restores the quick find panel's saved state only when the panel exists.
	private void loadFindDlg () {
		if (finddlg != null)
			finddlg.restoreState(this);
	}

	// Replaces the table model. The new model reads columns, header and fonts in its constructor,
	// so the columns and header must be complete before this call. It scrolls to and selects the
	// current record in model column 1, marks the grid built and runs the selection script once.
	public boolean _build ()
	{

		// The 0-based record index, taken before the new model exists.
		int nPos = tblSrc.getAbsolute() - 1;
		// Disposing the old model frees the fonts it created.
		if (tableModel != null)
			tableModel.dispose();
		tableModel = new DpGridTableModel();
		table.setModel(tableModel);
		parent.layout(true);
		// Record IDs are cached per model, so the old cache is dropped.
		mapIds = new HashMap<Integer, Object>();

		{
			table.scroll(0, nPos + tableModel.getHeaderRowCount());
			try{
			  table.setSelection(1, nPos + tableModel.getHeaderRowCount(), false);
			}
			catch (Exception e) {
				System.err.println(e);
			}
		}
		// Selection and focus scripts run only from this point on.
		bIsGrid = true;
		onSelChange();
		return true;
	}


	// KTable model that reads cells lazily from the record source. It positions the cursor per
	// cell, caches the text under "col|row" and hands out a few shared renderers, which are
	// reconfigured for each cell.
	class DpGridTableModel extends KTableDefaultModel
	{

		/**
		 * Draws only the image, by passing empty text to the text renderer.
		 */
		class DpImageCellRenderer extends DpTextCellRenderer
		{
			public DpImageCellRenderer(int arg0)
			{
				super(arg0);
			}
			public void drawCell( GC gc, Rectangle rect,
			            int col, int row, Object content,
			            boolean focus, boolean fixed, boolean clicked,
			            KTableModel model)
			{
				super.drawCell(gc,rect, col, row, "", focus, fixed, clicked, model);

			}
		}

		/**
		 * Header renderer. When an image is set it is drawn at the left edge, vertically centered,
		 * and the text area shifts right by the image width. doGetCellRenderer sets the image for
		 * each header cell before use.
		 */
		class DpFixedCellRenderer extends FixedCellRenderer
		{
			public DpFixedCellRenderer(int arg0)
			{
				super(arg0);
			}
			
			Image image = null;
			@Override
			protected void drawCellContent(GC gc, Rectangle rect, int col, int row,
		            Object content, KTableModel model, Color bgColor, Color fgColor)
			{
				// Example: a 16-pixel image in a 20-pixel-high cell is drawn at y + 2.
				int x = 0;
				int y = 0;
				if(image != null)
				{
					Rectangle rectimg = image.getBounds();
					x = rect.x;
					y = (rect.y + (rect.height - rectimg.height) / 2);
					rect.width -= rectimg.width;
					rect.x += rectimg.width;	
				}

				drawCellContent(gc, rect, content.toString(), null, fgColor, bgColor);
				if(image != null)
				{
					gc.drawImage(image, x, y);
				}
				
			}
			
			public Image getImage()
			{
				return image;
			}

			public void setImage(Image image)
			{
				this.image = image;
			}

		}
		
		/**
		 * Gradient colors for the blue and silver styles used by fillGradientRect and the gradient
		 * draw paths.
		 */
		public Color o2007blueTop = ColorCache.getColor(111,193,255);
		public Color o2007blueMid = ColorCache.getColor(40,90,255);
		public Color o2007blueBot = ColorCache.getColor(51,153,255);	
		public Color o2007SilvTop = ColorCache.getColor(200, 200, 200);
		public Color o2007SilvMid= ColorCache.getColor(130,130,155);
		public Color o2007SilvBot = ColorCache.getColor(200, 200, 200);
		
		
		public Color listBGColor = Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		
		
		/**
		 * Selects the gradient drawing paths in the text and check renderers; it is false by
		 * default.
		 */
		public boolean isGradient = false;
		
		/**
		 * Total model rows, or -1 when not yet counted; refresh resets it.
		 */
		int nGridRowCount = -1;
		int nPaintedRow = -1;
		int nColoredRow = -1;
		/**
		 * Header row count from the header's full row count, or 0 when the header is hidden.
		 */
		int nHeaderRowCountRow = -1;
		/**
		 * Indexes of columns whose attributes contain 'w'. Only these drive multi-line row
		 * heights.
		 */
		Vector <Integer> vecWrapColl = new Vector<Integer>();
		/**
		 * Not read in the shown code.
		 */
		HashMap<String, Boolean> condRes = new HashMap<String, Boolean>();
		/**
		 * Per-row cache of the row color. A DpGridColorInfo with ID 0 means "checked, no color",
		 * so the row is not evaluated again.
		 */
		HashMap<Integer, DpGridColorInfo> cashColors = new HashMap<Integer, DpGridColorInfo>();
		/**
		 * Per-row cache of the bold decision, filled together with cashColors.
		 */
		HashMap<Integer, Boolean> cashBolds = new HashMap<Integer, Boolean>();

		/**
		 * Cell text keyed "col|row" in model coordinates. It must be cleared whenever the record
		 * source changes, which refresh does.
		 */
		HashMap <String, String> cashvalues = new HashMap <String, String>();
		/**
		 * Row filling image key ("PP", "PM", "MP" or "MM") per model row.
		 */
		HashMap <Integer, String> cashFilling = new HashMap <Integer, String>();


		/**
		 * One renderer instance serves every cell of its kind, so each use must reset its color,
		 * alignment and image.
		 */
		private final DpFixedCellRenderer m_fixedRenderer= new DpFixedCellRenderer(16);
		private final DpTextCellRenderer m_textRenderer = new DpTextCellRenderer(32);
		private final DpGraphCellRenderer m_graphRenderer = new DpGraphCellRenderer(32);
		private final DpImageCellRenderer m_imageRenderer = new DpImageCellRenderer(32);

		private KTableCellRenderer m_FixedCheckableRenderer = new FixedCheckableCellRenderer(40);
		private CheckableCellRenderer m_CheckableRenderer = new DpCheckableCellRenderer(80);


		/**
		 * Colors and font of the text renderer at construction, restored for cells without their
		 * own color.
		 */
		Color  defBackground = null;
		Color defForeground = null;
		Font defFont = null;
		Font boldFont = null;
		/**
		 * Recalculated in the constructor from the font's text height.
		 */
		int nRowHeight = 18;
		boolean isAddMode = false;
		
		boolean isCreatedFont = false;

		/**
		 * Draws a percentage as a bar. Example: content "35" in a 200-pixel cell fills 70 pixels
		 * with the gradient, writes "35%" over it and fills the remaining 130 pixels with the
		 * saved background. Gradient levels 1 to 5 set the colors; any other level keeps the
		 * current GC colors.
		 */
		class DpGraphCellRenderer extends DefaultCellRenderer {

			public DpGraphCellRenderer(int arg0) {
				super(arg0);
			}
			
			
			@Override
			public void drawCell(GC gc, Rectangle rect, int col, int row, Object content, boolean focus,
					boolean fixed, boolean clicked, KTableModel model) {
				// Uses the model's font so bar text matches the grid text.
				gc.setFont(defFont);
				Color stdCol = gc.getBackground();
				Color gradCol = gc.getForeground();
				setGradient(gc,nColor);
				// content is a percentage of the cell width
				int width = new Double(rect.width*Double.valueOf(content.toString())/100).intValue();
				// The bar grows left to right using the colors chosen for the level.
				gc.fillGradientRectangle(rect.x, rect.y, width, rect.height, true);
				gc.setBackground(new Color(null,0,0,255));
				gc.setForeground(new Color(null,255,255,0));
				SWTX.drawTextImage(gc, content.toString()+"%", getAlignment(), null, getAlignment(), rect.x+3, rect.y+2, rect.width-6, rect.height-4);
				gc.setBackground(stdCol);
				gc.fillRectangle(rect.x+width, rect.y, rect.width-width, rect.height);
				System.out.println(content);
			}
			
			int nColor = 0;
			public void setColor(int color)
			{
				nColor = color;
			}
			
			/**
			 * Sets the gradient end colors for levels 1 to 5; unlisted levels leave the GC colors
			 * as they are.
			 */
			public void setGradient(GC gc, int color)
			{
				switch (color) 
				{
				case 1:
					gc.setBackground(new Color(null,45,88,180));
					gc.setForeground(new Color (null,160,193,249));
					break;
				case 2:
					gc.setBackground(new Color(null,182,182,182));
					gc.setForeground(new Color (null,240,240,240));
					break;
				case 3:
					gc.setBackground(new Color(null,255,210,0));
					gc.setForeground(new Color (null,255,246,204));
					break;
				case 4:
					gc.setBackground(new Color(null,68,222,37));
					gc.setForeground(new Color (null,194,255,189));
					break;
				case 5:
					gc.setBackground(new Color(null,255,61,23));
					gc.setForeground(new Color (null,255,229,229));
					break;
				default:
					break;
				}
			}
		}


		/**
		 * Sets up fonts and metrics. An explicit font size from setFontSize creates a new font
		 * that the model owns. The row height is the height of "A" + 2, and charWidth becomes the
		 * advance width of 'w', so column widths in characters follow the font. Example: "A" 15
		 * pixels high gives rows of 17.
		 */
		public DpGridTableModel(){
			initialize();

			m_fixedRenderer.setAlignment(2359);

			// The renderer's defaults are saved so cells without their own color can be reset to
			// them.
			defBackground = m_textRenderer.getBackground();
			defForeground = m_textRenderer.getForeground();
			defFont = m_textRenderer.getFont();
			
			/** Устанавливаем шрифты **/
			if (defFont == null) defFont = Display.getCurrent().getSystemFont();
			// isCreatedFont makes dispose free only this font, not the system font.
			if (nFontSize != -1){
				FontData fd = defFont.getFontData()[0];
				fd.setHeight(nFontSize);
				defFont = new Font(null, fd);
				isCreatedFont = true;
			}
			// A temporary GC on the table measures the text and is disposed right after.
			GC gc = new GC(table);
			gc.setFont(defFont);
			Point p = gc.stringExtent("A");
			nRowHeight = p.y+2;
			// This overwrites the grid's charWidth, which the column resize listener and
			// getInitialColumnWidth use.
			charWidth = gc.getAdvanceWidth('w');
			gc.dispose();


			// Wrap columns are fixed at construction; attributes changed later have no effect
			// until a new model is built.
			for (int i = 0; i < vecColsInfo.size(); i++) {
				if (vecColsInfo.get(i).sAttr.indexOf("w") != -1)
					vecWrapColl.add(i);
			}
			// The header must already have its groups, because its full row count is read once
			// here.
			nHeaderRowCountRow = header.getFullRowCount();
			if (bNoHead) nHeaderRowCountRow = 0;

			m_fixedRenderer.setFont(defFont);


			// The bold font derives from the default font and is disposed in dispose.
			FontData fd = defFont.getFontData()[0];
			fd.setStyle(1);
			boldFont = new Font(null, fd);

		}

		/**
		 * Frees the bold font and the default font only when this model created it.
		 */
		public void dispose(){
			if (boldFont != null && !boldFont.isDisposed())
				boldFont.dispose();
			if (isCreatedFont)
				defFont.dispose();
		}

		/**
		 * The checkbox column returns true or false for whether the row's record ID is checked;
		 * the ID is cached per record in mapIds. Header cells return a column caption or group
		 * text. Data cells return cached text unless the row is being edited. Otherwise the cursor
		 * moves to the record and the value is formatted, replaced by its option text and cached.
		 */
		@Override
		public Object doGetContentAt(int col, int row) {
			// The checkbox column has an empty header.
			if ((row < getHeaderRowCount()) && (col<nCheckedCol))
				return "";
			if (col < nCheckedCol) {
				try {
					Object id = null;
					// The record number is row + 1 - header rows; example: row 4 with one header
					// row is record 4.
					if (mapIds.containsKey(row+1-getHeaderRowCount())){
						id = mapIds.get(row+1-getHeaderRowCount());
					}else {
						tblSrc.setAbsolute(row+1-getHeaderRowCount());
						id = tblSrc.getRowID();
						mapIds.put(row+1-getHeaderRowCount(), id);
					}
					// A record without an ID shows as unchecked.
					if (id == null)
						return false;
					if (selectFwids.contains(id))
						return true;
					else
						return false;
				} catch (Exception e) {
					return false;
				}
			}
			Object	oValue = null;
			// The edited row always skips the cache so changed values show immediately.
			if (!isEditMode || editableRow != row)
				oValue = cashvalues.get(col + "|" + row);
			// Cached text is returned without touching the record source.
			if (oValue != null){
				// кеширование
				return oValue;
			}

			// The cache is consulted again here; a key present with a null value also skips the
			// lookup and falls through to "".
			if (isEditMode && editableRow == row ||
					!cashvalues.containsKey(col + "|" + row)){
				DpGridColInfo ci =vecColsInfo.get(col-nCheckedCol);
				if (ci == null)
					return "";

				// Header rows above the field's start show the text of the enclosing group at that
				// level. Example: a field starting at row 2 inside group G1, which is inside G0:
				// row 1 shows G1 and row 0 shows G0.
				if (row < getHeaderRowCount()) {
					try {
						String capt = "";
						
						Point p = getFieldBeginPoint(ci, col);
						if (p.y > row){
							FieldGroup fg = ci.getGroup();
							// The loop climbs one group for each row above the field's start,
							// after the first.
							int nDlt = p.y - row;
							for (int i = 0; i < nDlt-1 && fg != null; i++,fg= fg.getGroup())							{
							}
							capt = fg.getText();
						}else
							capt = ci.caption;
						if (capt != null) {
							capt = DebetApp.UR(capt);
						}
						else {
							capt = "";
						}
						
						cashvalues.put(col + "|" + row, capt);
						return capt;
					} catch (Exception ex) {
						System.out.println(ex.getMessage());
						return "";
					}
				} else {

					// Строки
					if (ci.isButton)
						return "";

					// Button columns and columns without a field show no text.
					String sField = ci.field;
					if (sField == null || sField.equals("")) {
						return "";
					}
					// Moves the shared cursor; callers relying on its position must sync again.
					tblSrc.setAbsolute(row+1-getHeaderRowCount());
					Object obj = null;
					obj = tblSrc.getValue(sField);
					// The column type is learned from values: Boolean makes it a check column and
					// Date a date column, which doGetCellRenderer uses.
					if (obj instanceof Boolean) {
						ci.isCheck = true;
					} else if (obj instanceof Date) {
						ci.isDate = true;
					}
					// Formatting uses the column's format and attributes.
					String sValue = DpFormatter.convFieldtoString(obj, ci.getFormat(), ci.getAttributes());
					// Option texts from the XML replace matching raw values, for example 1 shown
					// as its option text.
					if (ci.getEditOptonCount()>0){
						for (Object objValue : ci.getEditOptions().keySet())
						{
							if (objValue.equals(obj)){
								sValue = (String)ci.getEditOptions().get(objValue);
								break;
							}
						}

					}

					// The cache key uses the model column, including the checkbox offset.
					cashvalues.put(col + "|" + row, sValue);
					return sValue;
				}
			}
			return "";
		}

		/**
		 * The editor last created for a data cell; runSaveHandler, showErr and doSetContentAt read
		 * its control.
		 */
		DpTableCellEditor	tableEditor = null;

		/**
		 * In edit mode, an editable data cell gets a fresh DpTableCellEditor with the current
		 * value and a flag telling whether it is the last editable column. Other data cells and
		 * header cells get no editor, and the checkbox column gets a checkbox editor sized to the
		 * checked image.
		 */
		@Override
		public KTableCellEditor doGetCellEditor(int col, int row) {
			if ((col >= nCheckedCol) && (row >= getHeaderRowCount())){
				DpGridColInfo ci =vecColsInfo.get(col-nCheckedCol);
				if (isEditMode 	// Режим редактирования
					&& ci.getAttributes().contains("e")) // И колонка в которую мы попали редактируется
				{
					// Tells the editor whether any editable column remains to the right of this
					// one.
					boolean bLast = findNextEdColumn(col-nCheckedCol) == -1;
					tableEditor = new DpTableCellEditor(ci,tblSrc.getValue(ci.getField()),bLast,DpGrid.this);
					return tableEditor;
				} else
					return null;
			}else
			if (row < getHeaderRowCount())
				return null;
			// The checkbox editor reacts within the checked image's size.
			Image img = CheckableCellRenderer.IMAGE_CHECKED;
			Rectangle imgBounds = img.getBounds();
			Point sensible = new Point(imgBounds.width, imgBounds.height);
			return new KTableCellEditorCheckbox2(sensible, 7, 48);
		}

		/**
		 * Editor created by the last doGetCellEditor call, or null after refresh.
		 */
		public DpTableCellEditor getEditor() {
			return tableEditor;
		}

		public void setEditor(DpTableCellEditor editor) {
			this.tableEditor = editor;
		}



		/**
		 * Data cells accept values only on the selected row in edit mode. The value is written to
		 * the record source and the text cache, editable columns run the save script, tied tables
		 * are requeried and the row is redrawn. In the checkbox column the record ID is added to
		 * or removed from the checked set and the check script is told.
		 */
		@Override
		public void doSetContentAt(int col, int row, Object value) {
			if (col >= nCheckedCol){
				// работает только для выделенной строки
				if (isEditMode && row == currSelectedRows){
					// Writes go through the field of the column at this model position.
					DpGridColInfo ci =vecColsInfo.get(col-nCheckedCol);
					if (ci != null)
					{
						editableColumn = col-1;
						editableRow = row;
						tblSrc.setAbsolute(row+1-getHeaderRowCount());
						tblSrc.setValue(ci.getField(), value);
						boolean alreadyMaped = false;
						// For editable columns the editor's own text is cached when its control
						// exists, so the cache shows the formatted text rather than the raw value.
						if (ci.sAttr.contains("e")){
							// колонка редактируется
							if (tableModel.getEditor() != null){
								Object ctrl = tableModel.getEditor().getData();
								if (ctrl != null && ctrl instanceof IDpTableEditCtrl){
									IDpTableEditCtrl dpic = (IDpTableEditCtrl)ctrl;
									cashvalues.put(col+"|"+row, dpic.getStringValue());
									alreadyMaped = true;
								}
							}
							// The save script sees the column's field name and the editor control.
							runSaveHandler(ci.getField());
						}if (!alreadyMaped) cashvalues.put(col+"|"+row, value.toString());



						// Tied lookup tables are requeried so computed columns that depend on them
						// show new values.
						if (tblSrc instanceof DpMTable){
							((DpMTable)tblSrc).requaryTie();
						}
						/// Перерисовываем даные
						Rectangle rect = table.getVisibleCells();
						// Redraws only the visible part of the selected row.
						table.redraw(rect.x, currSelectedRows, rect.width,1);

					}
				}

				//value - новое значение
				return;
			}
			// A row without a record ID cannot be checked and is ignored.
			tblSrc.setAbsolute(row+1-getHeaderRowCount());
			Object id = tblSrc.getRowID();
			if (id == null)
				return;
			// Any value that is not a Boolean counts as unchecked.
			Boolean bVal = false;
			if (value != null && value instanceof Boolean){
				bVal = (Boolean)value;
			}

			if (bVal)
				selectFwids.add(id);
			else
				selectFwids.removeElement(id);
			// The check script gets the ID, the new state and this model.
			if (checkHandler != null){
				Object ret = jsEng.callObjectMethod(checkHandler, checkHandlerFunc, new Object[]{id,bVal,this});
				if (ret instanceof Boolean)
					bVal = (Boolean)ret;
			}
			// Checking through the checkbox column counts as a user check and updates the status
			// line.
			isUserChecked = true;
			showSelMassage();
		}

		/**
		 * Counts records plus header rows once, then reuses the count until refresh. Example: 40
		 * records and one header row give 41 rows, and 42 in add mode, where the extra row holds
		 * the new record. isSQLQueryCount uses the record source's SQL count.
		 */
		@Override
		public int doGetRowCount() {
			if (nGridRowCount == -1)
				if (isSQLQueryCount){
					nGridRowCount = tblSrc.getRowCountEx()+getHeaderRowCount();
				}else{
					nGridRowCount = tblSrc.getRowCount() + getHeaderRowCount();
				}
			if (isAddMode) return nGridRowCount+1;
				else return nGridRowCount;
		}

		/**
		 * Same value as getFixedHeaderRowCount; record numbers are computed from it.
		 */
		public int getHeaderRowCount() {
			return nHeaderRowCountRow;
		}

		@Override
		public int getFixedHeaderRowCount() {
			return nHeaderRowCountRow;
		}

		/**
		 * Data columns plus the checkbox column.
		 */
		@Override
		public int doGetColumnCount() {
			return vecColsInfo.size() + nCheckedCol;
		}

		/**
		 * Fills the cell with the silver gradient: the top 95 percent and then the rest, for
		 * example 19 and 1 pixels in a 20-pixel cell. When the caller passed isFocus true, an
		 * inner rectangle inset by 2 and 3 pixels is then filled with the list background.
		 */
		void fillGradientRect(GC gc, Rectangle rect, boolean isFocus){
			// всегда серебристая гамма; внутренняя заливка только для ячейки в фокусе
			boolean silv = isFocus;
			isFocus = true;
			if (isFocus) {
				gc.setBackground(o2007SilvMid);
				gc.setForeground(o2007SilvTop);
			} else {
				gc.setBackground(o2007blueMid);
				gc.setForeground(o2007blueTop);
			}
			int n = (new Double(rect.height*0.95)).intValue();
			gc.fillGradientRectangle(rect.x, rect.y, rect.width, n, true);
			if (isFocus) {
				gc.setBackground(o2007SilvBot);
				gc.setForeground(o2007SilvMid);
			} else {
				gc.setBackground(o2007blueBot);
				gc.setForeground(o2007blueMid);
			}
			gc.fillGradientRectangle(rect.x, rect.y+n, rect.width, rect.height-n, true);
			if (silv) {
				Color bk = gc.getBackground();
				gc.setBackground(listBGColor);
				gc.fillRectangle(rect.x+2, rect.y+3, rect.width-4, rect.height-6);
				gc.setBackground(bk);
			}

		}



		/**
		 * Check cell renderer. The focused cell gets a light frame and a focus rectangle, other
		 * cells in the selected row get the row focus background, and the remaining cells get the
		 * normal background.
		 */
		class DpCheckableCellRenderer extends CheckableCellRenderer {
		    public Color borderColor = ColorCache.getColor(193,193,193);

			public DpCheckableCellRenderer(int style) {
				super(style);
			}

			@Override
			public void drawCell(GC gc, Rectangle rect, int col, int row,
					Object content, boolean focus, boolean fixed, boolean clicked, KTableModel model) {
				// The selected row is read from the table, not from the model.
				int actRow = -1;
				if (table.getCellSelection().length > 0)
					actRow = table.getCellSelection()[0].y;


				if (focus) {
					// die aktuelle Zelle bekommt einen Rahmen
					rect = drawDefaultSolidCellLine(gc, rect, COLOR_LINE_LIGHTGRAY, COLOR_LINE_LIGHTGRAY);
					if (isGradient){
						drawCheckableImageGrad(gc, rect, content, clicked, true);
					}else{
						drawCheckableImage(gc, rect, content, COLOR_BGFOCUS, clicked);
					}
					gc.drawFocus(rect.x, rect.y, rect.width, rect.height);
				}
				else if (actRow == row){
					rect = drawDefaultSolidCellLine(gc, rect, COLOR_BGROWFOCUS, COLOR_BGROWFOCUS);
					if (isGradient){
						drawCheckableImageGrad(gc, rect, content, clicked, false);
					}else{
						drawCheckableImage(gc, rect, content, COLOR_BGROWFOCUS, clicked);
					}
				}else {
					rect = drawDefaultSolidCellLine(gc, rect, borderColor,borderColor);
					drawCheckableImage(gc, rect, content, getBackground(), clicked);
				}

				// Kommentar-Symbol
				if ((m_Style & 0x80) != 0)
					drawCommentSign(gc, rect);
			}

			/**
			 * The strings "true" and "false" are converted to Boolean; any other non-Boolean
			 * content is drawn as "?".
			 */
			protected void drawCheckableImageGrad(GC gc, Rectangle rect, Object content, Boolean clicked, boolean isFocus) {
				// special case: check for Boolean first
				if (!(content instanceof Boolean)) {
					if (content.toString().equalsIgnoreCase("true")){
						content = new Boolean(true);
					}else if (content.toString().equalsIgnoreCase("false")){
						content = new Boolean(false);
					}
				}
				if (!(content instanceof Boolean))
					drawCellContent(gc, rect, "?", null, getForeground(), COLOR_BGFOCUS);
				 else {
					// now: map boolean to symbol
					boolean checked = ((Boolean) content).booleanValue();
					if (clicked && (m_Style & 0x40) != 0)
						drawCheckedSymbolGrad(gc, rect, checked, isFocus);
					else
						drawCheckedSymbolGrad(gc, rect, checked, isFocus);
				}
			}


			/**
			 * Paints the gradient, then a beveled box at the check image's aligned position, then
			 * the check mark when checked.
			 */
			protected void drawCheckedSymbolGrad(GC gc, Rectangle rect, boolean checked, boolean isFocus ) {
				fillGradientRect(gc, rect, isFocus);

				// Zeichen-Rechteck besorgen (im benoetigten Format)
				Rectangle bound = getAlignedLocation(rect, IMAGE_CHECKED);
				gc.setForeground(BORDER_LIGHT);
				gc.drawLine(bound.x, bound.y, bound.x + bound.width, bound.y);
				gc.drawLine(bound.x, bound.y, bound.x, bound.y + bound.height);
				gc.setForeground(BORDER_DARK);
				gc.drawLine(bound.x + bound.width, bound.y + 1, bound.x + bound.width, bound.y + bound.height - 1);
				gc.drawLine(bound.x, bound.y + bound.height, bound.x + bound.width, bound.y + bound.height);
				gc.fillRectangle(bound.x + 1, bound.y + 1, bound.width - 1, bound.height - 1);

				// jetzt, nachdem der Hintergrund gemalt ist, das Check-Zeichen
				if (checked)
					drawCheckSymbol(gc, bound);
			}
		}

		/**
		 * Text renderer. The focused cell, the other cells of the selected row and the rest get
		 * different backgrounds, and the optional image is drawn with the text. The font is
		 * applied before drawing and reset afterwards.
		 */
		class DpTextCellRenderer extends TextCellRenderer {
		    public Color borderColor = ColorCache.getColor(193,193,193);

			public DpTextCellRenderer(int style) {
				super(style);
			}
			Image image = null;
			@Override
			public void drawCell(GC gc, Rectangle rect, int col, int row,
					Object content, boolean focus, boolean fixed, boolean clicked, KTableModel model) {
				// applyFont and resetFont bracket drawing so the GC font is restored for the next
				// cell.
				applyFont(gc);
				int actRow = -1;
				if (table.getCellSelection().length > 0){
					actRow = table.getCellSelection()[0].y;
					int x = table.getCellSelection()[0].x;
				}

				// The focused cell gets the focus background and a focus rectangle.
				if (focus) {
					rect = drawDefaultSolidCellLine(gc, rect, (isGradient ? o2007SilvMid : COLOR_BGROWFOCUS), (isGradient ? o2007SilvMid : COLOR_BGROWFOCUS));

					drawCellContent(gc, rect, content.toString(), image, getForeground(), COLOR_BGFOCUS);
					if (isGradient){
						drawCellContentGrad(gc, rect, content.toString(), image, COLOR_TEXT,true);
					}else {
						drawCellContent(gc, rect, content.toString(), image, getForeground(), COLOR_BGFOCUS);
					}

					gc.drawFocus(rect.x, rect.y, rect.width, rect.height);
				}
				else if (actRow == row){
					// Other cells of the selected row use the row focus colors, or the silver
					// gradient when isGradient is set.
					rect = drawDefaultSolidCellLine(gc, rect, (isGradient ? o2007SilvMid : COLOR_BGROWFOCUS), (isGradient ? o2007SilvMid : COLOR_BGROWFOCUS));
					if (isGradient){
						drawCellContentGrad(gc, rect, content.toString(), image, COLOR_TEXT, false);
					}else {
						drawCellContent(gc, rect, content.toString(), image, COLOR_FGROWFOCUS, COLOR_BGROWFOCUS);
					}
				}else {
					rect = drawDefaultSolidCellLine(gc, rect, borderColor, borderColor);
					drawCellContent(gc, rect, content.toString(), image, getForeground(), getBackground());
				}

				if ((m_Style & 0x80) != 0)
					drawCommentSign(gc, rect);

				resetFont(gc);
			}

			/**
			 * Draws text over the gradient fill with a 3-pixel inset on the left and right.
			 */
			protected void drawCellContentGrad(GC gc, Rectangle rect, String text, Image img, Color textColor, boolean isFocus) {
				fillGradientRect(gc, rect, isFocus);
				gc.setBackground(o2007SilvMid);
				gc.setForeground(textColor);
				SWTX.drawTextImage(gc, text, getAlignment(), img, getAlignment(), rect.x + 3, rect.y + 2, rect.width - 6, rect.height - 4);

			}


			public Image getImage() {
				return image;
			}

			public void setImage(Image image) {
				this.image = image;
			}
		}

		/**
		 * The checkbox column plus the frozen columns; example: nCheckedCol 1 and nFixColCount 2
		 * freeze 3 columns. setNOFixedCol(true) freezes none.
		 */
		@Override
		public int getFixedHeaderColumnCount() {
			if (bNoFixedCol) return 0;
			return nCheckedCol + getFixColCount();
		}

		@Override
		public int getFixedSelectableRowCount() {
			return 0;
		}

		@Override
		public int getFixedSelectableColumnCount() {
			return 0;
		}

		/**
		 * The checkbox column keeps its width.
		 */
		@Override
		public boolean isColumnResizable(int col) {
			if (col >= nCheckedCol) return true;
			return false;
		}

		@Override
		public boolean isRowResizable(int row) {
			return true;
		}

		/**
		 * Rows never get shorter than 18 pixels.
		 */
		@Override
		public int getRowHeightMinimum() {
			return 18;
		}

		/**
		 * Clears every cache keyed by model position, the row count, add mode and the editor
		 * reference. Anything that changes or reorders the record source must call it before
		 * drawing.
		 */
		public void refresh() {
			nGridRowCount = -1;
			nPaintedRow = -1;
			nColoredRow = -1;
			cashBolds.clear();
			cashColors.clear();
			cashvalues.clear();
			cashFilling.clear();
			mapIds.clear();
			imgCash.clear();
			isAddMode = false;
			tableEditor = null;
		}

		public void setAddMode(boolean bMode) {
			isAddMode = bMode;
		}

		/**
		 * Picks and configures the renderer for a cell. Header cells use the fixed renderer with
		 * the column image. The checkbox column uses the checkable renderer. For data cells the
		 * checks run in this order: progress bar, check cell, then text cell with colors, row
		 * color, first-column images, button, image and negative-number rules. The init-render
		 * script runs last.
		 */
		@Override
		public KTableCellRenderer doGetCellRenderer(int col, int row) {
			try {
				// The header image comes from vecColsInfo[col - 1], so with no checkbox column it
				// belongs to the next column.
				if (row < getHeaderRowCount()) {
					m_fixedRenderer.setImage(null);
					if (col > 0 && col <= vecColsInfo.size()) {
						DpGridColInfo ci = vecColsInfo.get(col-1);
						if (ci != null) {
							Image img = ci.getImage();
							m_fixedRenderer.setImage(img);
					   }
					}
					return m_fixedRenderer;
				} else {
					// Header-less checkbox cells use the fixed checkable renderer.
					if (col < nCheckedCol) return m_FixedCheckableRenderer;
					int align = 49;
					// Model columns past the last data column get the plain text renderer.
					if (col > vecColsInfo.size()-1 + nCheckedCol) return m_textRenderer;
					DpGridColInfo ci = vecColsInfo.get(col-nCheckedCol);
					// The "prc" attribute draws the value as a percentage bar colored by the
					// record's FCOLOR field.
					if ("prc".equalsIgnoreCase(vecColsInfo.get(col-nCheckedCol).getAttributes())) {
						tblSrc.setAbsolute(row+1-tableModel.getHeaderRowCount());
						Object oCol = tblSrc.getValue("FCOLOR");
						if (oCol != null && oCol instanceof Number) {
							int nCol = ((Number) oCol).intValue();
							m_graphRenderer.setColor(nCol);
						}
						return m_graphRenderer;
					}
					String sFormat = vecColsInfo.get(col-nCheckedCol).format;
					// Wrap columns add wrapping to the alignment.
					if (vecColsInfo.get(col-nCheckedCol).sAttr.indexOf("w") != -1) {
						align |= 0x900;
					}
					m_textRenderer.setAlignment(align);
					m_textRenderer.setImage(null);

					// A format containing "f" switches to a different alignment.
					if(sFormat!=null && !sFormat.equals("")){
						if(sFormat.indexOf("f") != -1)
							m_textRenderer.setAlignment(52);
					}

					// isCheck is a three-state Boolean on the column. It stays null until the
					// first non-null value decides it; only Boolean values make a check cell.
					boolean isCheck = false;
					if (ci.isCheck != null && ci.isCheck) isCheck = true;
					// While undecided, the current record's value is tested.
					if (ci.isCheck == null && !ci.isButton) {
						Object obj = tblSrc.getValue(ci.getField());
						if (obj instanceof Boolean) {
							isCheck = true;
						} else if (obj != null) {
							ci.isCheck = false;
						}
					}

					// A check cell gets the column's background level or the default, then the row
					// color.
					if (isCheck) {
						int nBackground = ci.getColor();
						if (nBackground != 0) {
							m_CheckableRenderer.setBackground(new Color(null, colorLevel(nBackground, false)));
						} else {
							m_CheckableRenderer.setBackground(defBackground);
						}
						colorRow(m_CheckableRenderer, row, null);
						return m_CheckableRenderer;
					} else {
						// Date detection works like the check detection: the first non-null value
						// decides.
						if (ci.isDate == null) {
							Object obj = tblSrc.getValue(ci.getField());
							if (obj instanceof Date) {
								ci.isDate = true;
							} else if (obj != null) {
								ci.isDate = false;
							}
						}

						// Column colors are levels passed through colorLevel and fontColorLevel; 0
						// keeps the defaults.
						int nBackground = ci.getColor();
						int nForeground = ci.getFontColor();
						if (nBackground != 0) {
							m_textRenderer.setBackground(new Color(null, colorLevel(nBackground, false)));
						} else {
							m_textRenderer.setBackground(defBackground);
						}
						if (nForeground != 0) {
							m_textRenderer.setForeground(new Color(null, fontColorLevel(nForeground, false)));
						} else {
							m_textRenderer.setForeground(defForeground);
						}
						// Row colors from conditions and color fields override the column colors.
						colorRow(m_textRenderer, row, ci);
						// Only the first data column shows the row filling image and the item
						// image.
						if(col==nCheckedCol){
							setFilling(m_textRenderer, row);
							setItmImage(m_textRenderer, row);
						} if (ci.isButton) {
							try {
								m_textRenderer.setImage(null);
								if ("".equals(ci.field)) {
									m_textRenderer.setImage(ci.getImage());
									return m_textRenderer;
								}
								tblSrc.setAbsolute(row+1-tableModel.getHeaderRowCount());
								Object oVal = tblSrc.getValue(ci.field);
								if (oVal != null && !oVal.equals(false) && !oVal.toString().equals("false") && !oVal.toString().equals("0")) {
										m_textRenderer.setImage(ci.getImage());
								}
								return m_textRenderer;
							} catch (Exception e) {}
						} if (ci.getAttributes().equals("img")) {
							Object oVal = cashvalues.get(col+"|"+row);
							if (oVal == null) {
								tblSrc.setAbsolute(row+1-tableModel.getHeaderRowCount());
								oVal = tblSrc.getValue(ci.field);
								if (oVal == null) oVal = "";
								cashvalues.put(col+"|"+row, oVal.toString());
							}
							if (oVal != null && !oVal.toString().isEmpty()) {
								// The height is set only once per row, so the table is not redrawn
								// on every paint.
								boolean bResize = tableModel.getRowHeight(row) != 100;
								if (bResize)
									tableModel.setRowHeight(row, 100);
								m_imageRenderer.setAlignment(55);
								Image img = DebetApp.getImage(oVal.toString());
								m_imageRenderer.setImage(img);
								if (bResize)
									table.redraw();
							} else {
								m_imageRenderer.setImage(null);
							}
							return m_imageRenderer;
						} if (ci.getFormat().startsWith("%10.") && isRedNegative) {
							Object oVal = cashvalues.get(col+"|"+row);
							if (oVal == null) {
								tblSrc.setAbsolute(row+1-tableModel.getHeaderRowCount());
								oVal = tblSrc.getValue(ci.field);
							} if (oVal != null && oVal instanceof Number) {
								if (((Number) oVal).doubleValue() < 0) {
									m_textRenderer.setForeground(new Color(null, 255, 0, 0));
								}
							} else if (oVal != null && oVal instanceof String) {
								if (((String) oVal).startsWith("-")) {
									m_textRenderer.setForeground(new Color(null, 255, 0, 0));
								}
							}
						}
						// The script sees the renderer after all built-in settings and can
						// override them.
						runInitCellRenderHandler(m_textRenderer, row, ci);
					}
					return m_textRenderer;
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
				return m_textRenderer;
			}
		}

		/**
		 * Image index per model row for setItmImage; refresh clears it.
		 */
		HashMap<Integer, Integer> imgCash = new HashMap<Integer, Integer>();

		/**
		 * Sets the first-column image from the record's image field. Only numeric values that have
		 * an image registered through addImage show one.
		 */
		private void setItmImage(DpTextCellRenderer tr, int nRow) {
		    if( "".equals(sImgFld))
		    	return;
		    // The cached index avoids moving the cursor again for the same row.
		    Object fldValue = imgCash.get(nRow);
		    if (fldValue == null) {
		        tblSrc.setAbsolute(nRow + 1 - tableModel.getHeaderRowCount());
		        fldValue = tblSrc.getValue(sImgFld);
		    }
		    if(fldValue != null && fldValue instanceof Number){
		    Integer idxImage = ((Number)fldValue).intValue();
		    	imgCash.put(nRow, idxImage);
		    	// An index without a registered image leaves the renderer without an image.
		    	if(!mapImages.containsKey(idxImage)) return;
		    	Image img = mapImages.get(idxImage);
		    	tr.setImage(img);
		    }
		}

		/**
		 * Chooses the filling image from whether this record's filling values equal those of the
		 * previous and next records. Example: values A, A, B: the middle row equals the previous
		 * row and differs from the next, giving "PM". Two values are equal when they are the same
		 * object or equals says so; a null is never equal.
		 */
		private void setFilling(DpTextCellRenderer tr, int nRow){
			// Nothing is drawn unless setFilling gave at least one expression.
			if(fillingExpr==null || fillingExpr.length==0) return;
			// The cached key avoids moving the cursor for rows already drawn.
			if (cashFilling.get(nRow) != null) {
				tr.setImage(imgReg.get(cashFilling.get(nRow)));
				return;
			}
			// The shared registry holding the four images is created on first use.
			if(imgReg==null) fillRegistry();
			// The cursor is moved to the row and returned to it after each neighbour read.
			tblSrc.setAbsolute(nRow+1-tableModel.getHeaderRowCount());
			boolean bPrev = !tblSrc.IsBOF();
			boolean bNext = !tblSrc.isEOF();
			Object[] curPosVal = getFillingArr();
			// A match with the previous record requires every expression to be equal; the loop
			// stops at the first difference.
			if(bPrev)
				{
				tblSrc.MovePrev();
				Object[] prevPosVal = getFillingArr();
				tblSrc.MoveNext();
				for (int nVal = 0; nVal < prevPosVal.length; nVal++) {
					  bPrev = prevPosVal[nVal] != null && prevPosVal[nVal]==curPosVal[nVal]
							|| prevPosVal[nVal] != null && prevPosVal[nVal].equals(curPosVal[nVal]);
					if(!bPrev) break;
						   }
				}
			// The next record is compared the same way.
			if(bNext)
				{
				tblSrc.MoveNext();
				Object[] nextPosVal = getFillingArr();
				tblSrc.MovePrev();
				for (int nVal = 0; nVal < nextPosVal.length; nVal++) {
				  bNext = nextPosVal[nVal] != null && nextPosVal[nVal]==curPosVal[nVal]
						|| nextPosVal[nVal] != null && nextPosVal[nVal].equals(curPosVal[nVal]);
				if(!bNext) break;
					   }
				}
			// ключ картинки: совпадает ли строка с предыдущей и следующей (P) или нет (M)
			String sInd = (bPrev?"P":"M")+(bNext?"P":"M");
			// The key is two letters, previous then next, each "P" for equal or "M" for different.
			tr.setImage(imgReg.get(sInd));
			cashFilling.put(nRow, sInd);
		}

		/**
		 * The checkbox column is 18 pixels wide. Data columns are their width in characters times
		 * charWidth; example: width 12 with charWidth 8 gives 96 pixels. A missing column falls
		 * back to 10 pixels.
		 */
		@Override
		public int getInitialColumnWidth(int column) {
			if (column < nCheckedCol) return 18;
			try {
				return vecColsInfo.get(column-nCheckedCol).width * charWidth;
			} catch (Exception e) {
				return 10;
			}
		}

		/**
		 * Header rows are the text height + 5. With a static row span, rows are span × (height +
		 * 1) and the last row gets 10 extra pixels; example: height 17 and span 2 give 36, and 46
		 * on the last row. Visible rows with wrap columns use calcRowspan lines. All other rows
		 * are the height + 3.
		 */
		@Override
		public int getInitialRowHeight(int row) {
			if (row < getHeaderRowCount()) return nRowHeight + 5;
			boolean bSkip = false;
			try {
				bSkip = !table.isRowVisible(row);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (row < getHeaderRowCount()) return nRowHeight + 5;
			try {
				// The static span applies to every data row regardless of content.
				if (nStaticRowspan != -1) {
					if (row == getRowCount()-1) {
						return nStaticRowspan * (nRowHeight+1) + 10;
						}
					return nStaticRowspan * (nRowHeight+1);
					}
				// Off-screen rows skip calcRowspan, which would move the cursor and measure text.
				if (!bSkip && vecWrapColl.size() > 0){
					int nRows = calcRowspan(row);
					if (nRows < 1) nRows = 1;
					return nRows * (nRowHeight+1);
				}
				return nRowHeight + 3;
			} catch (Exception e) {
				return 15;
			}
		}

		/**
		 * The checkbox column shows "ID: " + the cached record ID. A column with a tooltip field
		 * shows that field's formatted value for the row. Other cells show their cached text, or
		 * "" when there is none.
		 */
		@Override
		public String getTooltipAt(int col, int row)
		{
			// The ID comes only from the mapIds cache, so the tooltip stays empty until the cell
			// has been drawn.
			if ((col < nCheckedCol) && (row >= getHeaderRowCount())) {
				Object obj = mapIds.get(row - getHeaderRowCount() + 1);
				String str = "";
				if(obj!=null) str = "ID: " + obj;
				return str;
			}
			String val = null;
			int nCol = col - nCheckedCol;
			// The tooltip field is read at the hovered record, which moves the cursor.
			if (row >= getHeaderRowCount() && nCol >= 0 && nCol < vecColsInfo.size()) {
				DpGridColInfo ci = vecColsInfo.get(col - nCheckedCol);
				String sField = ci.tooltip;
				if ((sField != null) && (!sField.isEmpty())) {
					tblSrc.setAbsolute(row - getHeaderRowCount() + 1);
					Object obj = tblSrc.getValue(sField);
					if (obj == null) return "";
					if (!(obj instanceof String))
						val = DpFormatter.convFieldtoString(obj, ci.getFormat(), ci.getAttributes());
					else val = obj.toString();
				}
			}
			// Falls back to the text already cached for the cell.
			if (val == null) {
				val = cashvalues.get(col+"|"+row);
			}
			if (val != null) return val;
			return "";
		}

		/**
		 * Tells KTable which cell spans this one. Every checkbox header cell belongs to (0,0).
		 * Data rows, and grids with a single header row, have no spans. In multi-row headers, a
		 * cell at or below the field's start row belongs to the field start. Above it, a cell
		 * belongs to the start of the enclosing group at that level, or to (col, 0) when the chain
		 * of groups ends. Results are cached in leftCornMap.
		 */
		@Override
		public Point doBelongsToCell(int col, int row) {
			if (row < 0) return null;
			int nHeadRows = getHeaderRowCount();
			if (col < 0) return null;
			// The whole checkbox header is one cell anchored at (0,0); checkbox data cells are not
			// spanned.
			if (col < nCheckedCol && row < nHeadRows) return new Point(0, 0);
			if (col < nCheckedCol) return null;
			 nHeadRows = getHeaderRowCount();
			 try {
				 if (col < nCheckedCol) {
					 if (row >= nHeadRows) return null;
					 return new Point(0, 0);
				 }
			 } catch (Exception e) {
				 System.err.println(e);
		 	 }

			// Spans exist only in headers with more than one row.
			if (row >= nHeadRows || nHeadRows == 1) return null;

			// Cached per "col|row" because header shape does not change while the model lives.
			Point point = leftCornMap.get(col+"|"+row);
			if (point != null) {
				return point;
			}
			DpGridColInfo ci = null;
			try {
				ci = getColumn(col - nCheckedCol);
			} catch (Exception e) {
				return null;
			}

			try {
				Point p = getFieldBeginPoint(ci, col);
			 	// The field caption spans from its start row down to the last header row.
			 	if (p.y <= row) {
			 		leftCornMap.put(col+"|"+row, p);// getFieldBeginPoint only
			 		return p;
			 	}
			 	// Climbs one group per row above the field's start, after the first, like
			 	// doGetContentAt does for captions.
			 	FieldGroup fg = ci.getGroup();
			 	int nDlt = p.y - row;
			 	int i = 0;
			 	while (i < (nDlt-1) && fg != null) {
			 		fg = fg.getGroup();
			 		i++;
			 	}
			 	// Running out of groups anchors the cell at the top of its own column.
			 	if (fg == null) p = new Point(col, 0);
			 	else p = getGroupBeginPoint(fg);
				leftCornMap.put(col+"|"+row, p);
			 	return p;
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			return null;
		}

		/**
		 * Span anchor cache for header cells; it is never cleared during the model's lifetime.
		 */
		HashMap<String, Point> leftCornMap = new HashMap<String, Point>();

		/**
		 * A grouped field starts one row below its group's row, and an ungrouped field at row 0.
		 * Example: a group nested one level deep sits at row 1, so its fields start at row 2.
		 */
		Point getFieldBeginPoint(DpGridColInfo ci, int col) {
			FieldGroup fg = ci.getGroup();
			if (fg != null) {
				Point point = getGroupBeginPoint(fg);
				return new Point(col, point.y+1);
			}
			return new Point(col, 0);
		}

		/**
		 * The group's anchor is its first field's model column, at a row equal to the number of
		 * enclosing groups.
		 */
		Point getGroupBeginPoint(FieldGroup fg) {
			int nCol = fg.getFirstField()+nCheckedCol;
			int nRow = 0;
			FieldGroup parent = fg.getGroup();
			while (parent != null) {
				nRow++;
				parent = parent.getGroup();
			}
			return new Point(nCol, nRow);
		}

		/**
		 * Counts the lines a row needs across all wrap columns and returns the largest count, at
		 * least 1. Each "\n"-separated part takes ceil(text width / column width) lines. Example:
		 * "abc" and "long text" at 30 and 250 pixels in a 100-pixel column need 1 + 3 = 4 lines.
		 */
		public int calcRowspan(int row) {
			int nRowSpan = 1;
			int nWidth = 0;
			java.util.Iterator<Integer> iter = vecWrapColl.iterator();
			while (iter.hasNext()) {
				nWidth = 0;
				int nCol = ((Integer)iter.next()).intValue();
				DpGridColInfo ci = vecColsInfo.get(nCol);
				Object oVal = null;
				// The cached text is used first, and values read here are cached for the cell too.
				oVal = cashvalues.get(""+(nCol+nCheckedCol)+"|"+row);
				if (oVal == null) {
					tblSrc.setAbsolute(row+nCheckedCol-getHeaderRowCount());
					oVal = tblSrc.getValue(ci.field);
					if (oVal==null) oVal="";
					cashvalues.put(""+(nCol+nCheckedCol)+"|"+row, oVal.toString());
				}
				String sValue = "";
				if (oVal != null) {
					sValue = oVal.toString();
				}
				if (sValue == "") continue;
				int nCRows = 0;
				// Explicit line breaks always start new lines.
				String[] sValArr = sValue.split("\n");
				for (int i = 0; i < sValArr.length; i++) {
					nWidth = getStringSize(sValArr[i]);
					int nColWidth = ci.width*charWidth;
					Point p = getFieldBeginPoint(ci, nCol+nCheckedCol);
					// The on-screen width of the column's header cell is preferred over the
					// character-based width.
					Rectangle rect = table.getCellRect(p.x, p.y);
					if (rect != null) {
						nColWidth = rect.width;
					}
					// A part wider than the column wraps; the ceiling counts a partly filled last
					// line.
					nCRows += (int) Math.ceil((double)nWidth/(double)nColWidth);
				}
				if (nCRows > nRowSpan) nRowSpan = nCRows;
			}
			return nRowSpan;
		}

		/**
		 * Pixel width per distinct string, measured once with the model's font.
		 */
		HashMap<String, Integer> stringsSizeMap = new HashMap<String, Integer>();

		/**
		 * Creates a temporary GC only for strings not measured before.
		 */
		public int getStringSize(String s) {
			Integer n = stringsSizeMap.get(s);
			if (n == null) {
				GC gc = new GC(table);
				gc.setFont(defFont);
				n = gc.stringExtent(s).x;
				stringsSizeMap.put(s, n);
				gc.dispose();
			}
			return n;
		}


		/**
		 * Applies row color and bold from the cache, or computes them. A color field value sets a
		 * level: numbers are used with -1 mapped to 1, and true gives 1. A bold field value that
		 * is not a number, or is a non-zero number, makes the row bold. Each condition that
		 * evaluates true or non-zero applies its color, when the rule has no label or the column's
		 * label matches, and its bold. HashMap order decides which of several matching rules is
		 * applied last.
		 */
		private void colorRow(DefaultCellRenderer tr, int nRow, DpGridColInfo ci) {
			tr.setFont(defFont);
			// Without conditions, color field or bold field, only the default font is set.
			if (condMap.size() == 0 && "".equals(sColorFld) && "".equals(sBoldFld))
				return;
			boolean bSetColor = false, bSetBold = false;
			// A cached color with ID 0 means the row was checked and has no color.
			DpGridColorInfo objColor = cashColors.get(nRow);
			if (objColor != null) {
				int nInd = objColor.ID;
				if (nInd != 0) {
					tr.setBackground(objColor.getBackground());
					tr.setForeground(objColor.getForeground());
				}
				bSetColor = true;
			}
			Boolean bBold = cashBolds.get(nRow);
			if (bBold != null) {
				if (bBold)
					tr.setFont(boldFont);
				bSetBold = true;
			}
			// When both cached decisions exist, nothing is evaluated.
			if (bSetColor && bSetBold) // yet in cash
				return;
			// Seeds the cache with "no color" so later passes skip evaluation. Rules with color
			// labels turn this off because their result depends on the column.
			if (!noCashColor)
				cashColors.put(nRow, new DpGridColorInfo(0));
			cashBolds.put(nRow, false);

			// Moves the cursor to the row's record for the field and condition reads.
			tblSrc.setAbsolute(nRow + 1 - getHeaderRowCount());
			if (!"".equals(sColorFld)) {
				Object oColor = tblSrc.getValue(sColorFld);
				if (oColor != null) {
					Integer iColor = 0;
					// Numbers are used as the level directly; -1 is treated as 1.
					if (oColor instanceof Number) {
						iColor = ((Number) oColor).intValue();
						if (iColor == -1)
							iColor = 1;
					} else if (oColor instanceof Boolean && ((Boolean) oColor).booleanValue() == true)
						iColor = 1;
					tr.setBackground(new Color(null, colorLevel(iColor, false)));
					tr.setForeground(new Color(null, fontColorLevel(iColor, false)));
					if (!noCashColor)
						cashColors.put(nRow, new DpGridColorInfo(iColor));
					// The bold field is read only when the color field has a non-null value.
					if (!"".equals(sBoldFld)) {
						Object oBold = tblSrc.getValue(sBoldFld);
						if (oBold != null && (!(oBold instanceof Number) || ((Number) oBold).intValue() != 0)) {
							tr.setFont(boldFont);
							cashBolds.put(nRow, true);
						}
					}
				}
			}
			// Every condition is evaluated; later matches overwrite the colors set by earlier
			// ones.
			Set<String> keys = condMap.keySet();
			Iterator<String> itr = keys.iterator();
			while (itr.hasNext()) {
				String sCond = itr.next();
				Object obj = null;
				String sExpr = condMap.get(sCond);
				// Each expression is evaluated by the record source at the current record.
				obj = tblSrc.getValue(sExpr);
				if (obj != null) {
					// Numbers count as true when non-zero; other non-Boolean results fail the
					// cast.
					if (obj instanceof Number)
						obj = ((Number) obj).doubleValue() != 0;
					Boolean bRes = (Boolean) obj;
					if (bRes) {
						DpGridColorInfo oColor = colorMap.get(sCond);
						if (oColor != null) {
							int i = oColor.ID;
							// Rules with a color label apply only to columns carrying the same
							// label.
							if (oColor.colorLabel.isEmpty() || (ci != null && ci.getColorLabel().equals(oColor.colorLabel))) {
								tr.setBackground(oColor.getBackground());
								tr.setForeground(oColor.getForeground());
								if (!noCashColor)
									cashColors.put(nRow, oColor);
							}
						}
						Object oBold = boldMap.get(sCond);
						if (oBold != null) {
							tr.setFont(boldFont);
							cashBolds.put(nRow, true);
						}
					}
				}
			}
			// Records the last colored row.
			nColoredRow = nRow;
		}
	}


	// When true the model freezes no columns, not even the checkbox column.
	boolean bNoFixedCol = false;

	public void setNOFixedCol(boolean bVal) {
		bNoFixedCol = bVal;
	}

	public Composite getGridControl() {
		return main;
	}

	public void setVisible(boolean visible) {
		getGridControl().setVisible(visible);
	}

	// IDs without the help prefix get it added, so "grid" becomes "org.ixvefen.DebetApp.rcp.grid".
	public void setHelp(String ID) {
		if (!ID.startsWith("org.ixvefen.DebetApp.rcp."))
			ID = "org.ixvefen.DebetApp.rcp." + ID;
		PlatformUI.getWorkbench().getHelpSystem().setHelp(table, ID);
	}

	public Composite getTableControl() {
		return table;
	}

	// Field whose value gives each row's color level in colorRow. parseXML also sets it from the
	// root's colorfield attribute.
	public void setColorField(String sField) {
		this.sColorFld = sField;
	}

	// Registers an image index for setItmImage. The file is loaded once into the shared registry
	// under its path, and a missing file is ignored.
	public void addImage(Integer imgNum, String sImgPath) {
		Image img = (Image) getImageRegistry().get(sImgPath);
		if (img == null) {
			File fil = new File(sImgPath);
			if (!fil.exists())
				return;
			ImageData id = new ImageData(sImgPath);
			img = new Image(null, id);
			getImageRegistry().put(sImgPath, img);
		}
		mapImages.put(imgNum, img);
	}

	// A null image is ignored; an existing index is replaced.
	public void addImage(Integer imgNum, Image img) {
		if (img == null)
			return;
		mapImages.put(imgNum, img);
	}

	// Field whose integer value selects the first-column image from addImage.
	public void setImageField(String sField) {
		this.sImgFld = sField;
	}

	// Field whose non-zero or non-numeric value makes a row bold; only read when the color field
	// has a value.
	public void setBoldField(String sField) {
		this.sBoldFld = sField;
	}

	// One of the mouse action constants while a menu is being built, otherwise mNoAction.
	public int getMouseAction() {
		return currMouseAction;
	}

	public void setMouseAction(int action) {
		this.currMouseAction = action;
	}

	// Takes effect when the next model is built.
	public void setFontSize(int nSize) {
		this.nFontSize = nSize;
	}

	public void setRowSize(int nSize) {
		// not used
	}

	// Moves the record source to the selected row. Example: model row 4 with one header row gives
	// record 4. A selected header row leaves the cursor where it is.
	public void syncRecordset() {
		// With no selection, a set record source is left untouched.
		if (getRowSelected() == -1 && tblSrc != null)
			return;
		// Needs a model: the header row count comes from it.
		int nSel = getRowSelected() - tableModel.getHeaderRowCount();
		if (nSel >= 0)
			tblSrc.setAbsolute(nSel + 1);
	}

	/**
	 * @param tbl
	 *            The table to set.
	 */
	public void setTable(DpXTable tbl) {
		// A new record source clears the checked IDs and the user-check flag, and updates the
		// status line.
		this.tblSrc = tbl;
		selectFwids.clear();
		isUserChecked = false;
		showSelMassage();
	}

	// When true, ADD goes to the select script instead of adding a row in place.
	protected boolean noInPlaceAdd = false;

	/**
	 * @return Returns the noInPlaceAdd.
	 */
	public boolean isNoInPlaceAdd() {
		return noInPlaceAdd;
	}

	/**
	 * @param noInPlaceAdd
	 *            The noInPlaceAdd to set.
	 */
	public void setNoInPlaceAdd(boolean noInPlaceAdd) {
		this.noInPlaceAdd = noInPlaceAdd;
	}

	// Central command dispatcher. It syncs the record and stores the mode and position for
	// setTableSelection. ADD and EDIT run in place when the grid is editable and the can-edit
	// script agrees; other commands go to the select-menu script. The built-in FILTER, PREVIOUS,
	// NEXT and REFRESH commands are then handled. Test hooks wrap the call in test mode.
	public void runGridMenu(String sID) {
		// An empty source has no row to sync to.
		if (!tblSrc.isEmpty())
			syncRecordset();
		if (DebetApp.getDefault().isTest())
			DebetApp.getDefault().getTest().run(this, sID);
		// Must run before setTableSelection, which reads the stored MODE and ID.
		initSelectionPar(sID);
		// The can-edit script is called only when the earlier conditions hold, and receives the
		// command ID.
		if (isEditable && ((sID.equals("ADD") && !noInPlaceAdd) || (sID.equals("EDIT"))) && (canEditRecordHandler != null)
				&& (Boolean) jsEng.callObjectMethod(canEditRecordHandler, sCanEditRecordFunc, new Object[] { sID })) {
			// A second ADD or EDIT while editing is ignored.
			if (isEditMode)
				return;
			// ADD scrolls to the end, adds a record, lets the add script fill defaults, turns on
			// add mode so the model shows one extra row, and selects that row.
			if (sID.equals("ADD")) {
				table.scroll(getActiveCol() + nCheckedCol, tableModel.getRowCount() - 1);
				Rectangle rect = table.getVisibleCells();
				int nStart = tableModel.getRowCount() - 1 - rect.height;
				table.redraw(1, (nStart < 1) ? 1 : nStart, tableModel.doGetColumnCount() - 1, rect.height + 1);
				tblSrc.AddNew();

				try {
					if (addRecordHandler != null) {
						jsEng.callObjectMethod(addRecordHandler, sAddRecordFunc, new Object[] {});
					}
					tableModel.setAddMode(true);
					table.setSelection(1, tableModel.getRowCount() - 1, false);
				} catch (Exception e) {
					// ignore
				}
			} else {
				// edit
				if (useInitOnEditHandler != null) {
					// An init-on-edit script returning true reruns the add script in mode 10, and
					// the mode is put back afterwards.
					Object obj = jsEng.callObjectMethod(useInitOnEditHandler, useInitOnEditFunc, new Object[] {});
					if (obj instanceof Boolean && ((Boolean) obj).booleanValue() == true) {
						if (addRecordHandler != null) {
							int mode = tblSrc.getMode();
							tblSrc.setMode(10);
							jsEng.callObjectMethod(addRecordHandler, sAddRecordFunc, new Object[] {});
							tblSrc.setMode(mode);
						}
					}
				}
			}
			editableColumn = findNextEdColumn(getActiveCol() - 1);
			// EDIT puts the record source into edit mode, which onEndEditRow later leaves with
			// UnEdit.
			if (!isEditMode && sID.equals("EDIT"))
				tblSrc.Edit();
			table.setSelection(editableColumn + nCheckedCol, getRowSelected(), false);
			// Edit mode starts at column 0 and opens the editor in the focused cell.
			isEditMode = true;
			editableColumn = 0;
			editRow();
		} else if (objSelectMenuHandler != null) {
			// EDIT and COPY on an empty source are not passed to the script.
			if (tblSrc.IsEmpty() && (sID.equals("EDIT") || sID.equals("COPY")))
				;
			else
				jsEng.callObjectMethod(objSelectMenuHandler, sSelectMenuFunc, new Object[] { sID, this });
			// Moves the cursor and focus after the script's action, based on the mode stored
			// earlier.
			setTableSelection();
		}
		// FILTER clears an active filter. Otherwise it filters on "current column = current
		// value", applies that, and saves it in the history under the value's XML string form. A
		// new name is placed first and the history is stored.
		if (sID.equals("FILTER")) {
			if (isFilter)
				clearFilter();
			else {
				// The active column and value are read from the selected cell, so the record is
				// synced first.
				syncRecordset();
				int selCol = getActiveCol();
				String sField = vecColsInfo.get(selCol).getField();
				Object oVal = getTable().getValue(sField);
				String sVal = DpAPI.obj2XmlStr(oVal);
				if (findDataDlg == null) {
					findDataDlg = new DpFindDlg(this);
					findDataDlg.restoreState();
				}
				ArrayList<HashMap<String, Object>> state = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> rowMap = new HashMap<String, Object>();
				rowMap.put("FIELD", sField);
				rowMap.put("ACTION", "=");
				rowMap.put("VALUE", oVal);
				rowMap.put("LOGIC", "AND");
				state.add(rowMap);
				searchHistorySel(state, "FILTER");
				// Reusing the same value overwrites the stored state for that name.
				findDataDlg.historyMap.put(sVal, state);
				if (!findDataDlg.historyVec.contains(sVal)) {
					findDataDlg.historyVec.add(0, sVal);
                    findDataDlg.storeState();
                }
			}
		}
		// REFRESH clears the filter and the checks and returns to full data. PREVIOUS requeries
		// the previous query. NEXT opens only the checked records when there are any, otherwise
		// the next query. All three end with refresh.
		if (sID.equals("PREVIOUS") || sID.equals("NEXT") || sID.equals("REFRESH")) {
			if (sID.equals("REFRESH")) {
				clearFilter();
				clearSelected();
				isFull = true;
			}
			if (sID.equals("PREVIOUS"))
				tblSrc.requery(tblSrc.getPrevQuery());
			if (sID.equals("NEXT"))
			{
				if (selectFwids.size() > 0) {
					syncRecordset();
					Object oID = tblSrc.getRowID();
					tblSrc.openSel(selectFwids);
					isFull = false;
					if (oID != null && !tblSrc.findByID(oID))
						tblSrc.moveFirst();
				} else
					tblSrc.requery(tblSrc.getNextQuery());
			}
			refresh();
		}
		// Closes the test step opened at the start of the command.
		if (DebetApp.getDefault().isTest())
			DebetApp.getDefault().getTest().stepClose(this, sID);
	}

	// Opens the editor on the focused cell; the model supplies it through doGetCellEditor.
	private void editRow() {
		table.openEditorInFocus();
	}

	// Ending an edit from the keyboard.
	public void onEndEditRow() {
		onEndEditRow(false);
	}

	// Ends row editing. The error script names an invalid field, or returns null when there is
	// none. In record mode 1 the save script is retried for each reported field until none remains
	// or the script refuses. The user can then return to that field (Yes) or discard the changes
	// (No). Otherwise the row-level save script may veto and keep editing. A save updates and
	// requeries; in every case the record leaves edit mode and the grid refreshes.
	public void onEndEditRow(boolean isMouseClick) {
		if (!isEditMode)
			return;
		// The question asks whether to return to the invalid field; Yes keeps editing.
		String sMsg = Messages.getString("DpGrid.192") + Messages.getString("DpGrid.193"); //$NON-NLS-1$ //$NON-NLS-2$
		MessageBox msgBox = new MessageBox(table.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		msgBox.setMessage(getTextCaption(sMsg));
		msgBox.setText(Messages.getString("DpGrid.DEBET_PLUS")); //$NON-NLS-1$
		boolean bSave = true;
		// Without an error script nothing is invalid.
		String errField = getErrorValidField();
		if (errField != null) {
			// The loop stops when no field is reported or the save script refuses a field.
			if (tblSrc.mode == 1)
				do
					errField = getErrorValidField();
				while (errField != null && runSaveHandler(errField));
			if (errField != null) {
				// Yes moves back to the invalid field's cell and leaves edit mode on.
				if (msgBox.open() == SWT.YES) {
					setEditField(errField);
					table.setSelection(getColumnIndexByName(errField) + 1, editableRow, true);
					return;
				} else
					bSave = false;
			} else
				bSave = true;
		}
		if (bSave) {
			// The row-level save script can veto; the row then stays in edit mode.
			bSave = runSaveHandler("");
			if (!bSave)
				return;
		}
		if (bSave) {
			tblSrc.Update();
			tblSrc.requery();
		}
		// Reached on save and on discard, so the record source always leaves edit mode.
		tblSrc.UnEdit();
		isEditMode = false;
		// The edited row is kept so cycle editing can test whether rows remain below.
		int lastEditRow = editableRow;
		editableRow = -1;
		syncRecordset();
		setTableSelection();
		refresh();
		syncRecordset();
		// The after-edit script learns whether a mouse click ended the edit.
		if (afterEditHandler != null)
			jsEng.callObjectMethod(afterEditHandler, afterEditFunc, new Object[] { Boolean.valueOf(isMouseClick) });
		// With cycle editing, a keyboard end before the last row starts EDIT again.
		if (isCycleEdit && !isMouseClick && (lastEditRow < (tableModel.doGetRowCount() - 1)))
			runGridMenu("EDIT");
	}

	// nCell indexes the lowercase field names from getFieldsName.
	public boolean onEndEditCell(int nCell, boolean checkValidation) {
		return onEndEditCell(getFieldsName()[nCell], checkValidation);
	}

	// Ends editing after validating one field. A failing validation returns false and keeps
	// editing. Otherwise the row is saved without asking the save script's result, and it returns
	// true. Outside edit mode it returns true at once.
	public boolean onEndEditCell(String sFld, boolean checkValidation) {
		if (!isEditMode)
			return true;
		// Validation calls the error script with the field name and expects a Boolean.
		if (checkValidation && !getFieldValidation(sFld))
			return false;
		// The save script runs but its answer is not used here.
		runSaveHandler("");
		tblSrc.Update();
		tblSrc.requery();
		tblSrc.UnEdit();
		isEditMode = false;
		editableRow = -1;
		syncRecordset();
		setTableSelection();
		refresh();
		if (afterEditHandler != null)
			jsEng.callObjectMethod(afterEditHandler, afterEditFunc, new Object[] {});
		return true;
	}

	// The script gets the renderer, the column, the record number and the model row. Example: row
	// 5 with one header row is record 5.
	public void runInitCellRenderHandler(KTableCellRenderer tr, int row, DpGridColInfo ci) {
		if (tableModel == null || initCellRenderHandler == null)
			return;
		// The record number is 1-based.
		int tblRow = row + 1 - tableModel.getHeaderRowCount();
		jsEng.callObjectMethod(initCellRenderHandler, sInitCellRenderFunc, new Object[] { tr, ci, Integer.valueOf(tblRow), Integer.valueOf(row) });
	}

	// Returns the next column after edCol whose attributes contain 'e', or -1. Example: attributes
	// "", "e", "", "e": from -1 gives 1, from 1 gives 3, from 3 gives -1.
	int findNextEdColumn(int edCol) {
		int oldCol = edCol;
		for (int i = edCol + 1; i < vecColsInfo.size(); i++) {
			if (vecColsInfo.elementAt(i).getAttributes().contains("e")) {
				edCol = i;
				break;
			}
		}
		// The final check rejects a start column with no editable column after it.
		if (edCol <= vecColsInfo.size() - 1) {
			if (vecColsInfo.elementAt(edCol).getAttributes().contains("e") && oldCol != edCol)
				return edCol;
		}
		return -1;
	}

	/**
	 * @param value
	 *            The isTabNextOnArrow to set.
	 */
	public void setTabNextOnArrow(boolean value) {
		// Enables leaving the table with Up on the first row or Left on the checkbox column.
		this.isTabNextOnArrow = value;
	}

	
	// Keyboard dispatcher; the order of the checks decides which key wins. Escape outside editing
	// goes to the shell. Plain arrows belong to the table. Enter moves between editable columns or
	// opens the menu. Then come Ctrl navigation and select-all, "+" and "-" checks, Shift+arrow
	// checks, function keys, Delete and Insert, and registered shortcuts. Letters and digits start
	// a quick find.
	public void onKeyPress(KeyEvent e)
		{
		boolean bSel = false;
		currStateMask = e.stateMask;
		// Escape is passed to the shell's escape traversal, which dialogs use to close.
		if (e.keyCode == SWT.ESC && !this.isEditMode )
			{
			this.table.getShell().traverse( SWT.TRAVERSE_ESCAPE );
			e.doit = false;
			return;
			}
		// plain arrow keys are left to the table
		if ( e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_LEFT
				|| e.keyCode == SWT.ARROW_RIGHT )
			if ( currStateMask == 0 )
				return;
		
		// The cursor follows the selected row, and bSel remembers that there is one.
		if ( getRowSelected() != -1 )
			{
			tblSrc.setAbsolute( getRowSelected() - tableModel.getHeaderRowCount() + 1 );
			bSel = true;
			}
		// Enter in edit mode goes to the next editable column or ends the row after the last one.
		// Without Ctrl it opens the grid menu as a Return action. Ctrl+Enter is the shell's
		// default button.
		if ( e.character == SWT.CR )
			{
			if ( isEditMode )
				{
				this.editableColumn = findNextEdColumn( this.editableColumn );
				if ( editableColumn != -1 )
					editRow();
				else
					onEndEditRow();
				}
			else if ( currStateMask != SWT.CTRL )
				{
				// The menu scripts can tell Enter from a click through getMouseAction.
				syncRecordset();
				currMouseAction = mReturn;
				showMenu();
				return;
				}
			else
				{
				table.getShell().traverse( SWT.TRAVERSE_RETURN );
				return;
				}
			}
		
		/* Ctrl + */
		boolean isCtrlPress = ( ( e.stateMask & ( 1 << 18 ) ) != 0 );
		// Bit 18 is SWT.CTRL and bit 17 SWT.SHIFT. Ctrl+End selects the last row, Ctrl+Home the
		// first data row.
		if ( e.stateMask == SWT.CTRL && e.keyCode == SWT.END )
			{
			int nCol = this.table.getCellSelection( )[0].x;
			try
				{
				// Errors, for example with nothing selected, are ignored.
				this.table.setSelection( nCol, tableModel.doGetRowCount() - 1, true );
				}
			catch (Exception e1)
				{
				}
			e.doit = false;
			return;
			}
		else if ( e.stateMask == SWT.CTRL && e.keyCode == SWT.HOME )
			{
			int nCol = this.table.getCellSelection()[0].x;
			// The first row after the fixed rows is the first data row.
			this.table.setSelection( nCol, tableModel.getFixedRowCount(), true );
			e.doit = false;
			return;
			}
		else if ( isCtrlPress && ( e.character == '+' || e.character == 'a' || e.character == 'A'
				|| e.character == 0x01 || e.character == 'ф' || e.character == 'Ф' ) )
			{
			/* Ctrl + A */
			selectAll();
			// Ctrl with '+', 'a', 'A', the Ctrl+A control character or the A key on the Russian
			// layout checks all records.
			e.doit = false;
			return;
			}
		else if ( ( e.stateMask & ( 1 << 18 ) ) != 0 && e.character == '-' )
			{
			/* Ctrl + - */
			deSelectAll();
			e.doit = false;
			return;
			}
		
		// '+' checks the current record, tells the check script and moves down one row. On the
		// last row the selection stays, so onSelChange is called directly.
		if ( e.character == '+' && e.stateMask == 0 )
			{
			if ( bSel )
				{
				int nSel = getRowSelected();
				Object id = tblSrc.getRowID();
				// A record already checked is not added again.
				if ( id != null && !selectFwids.contains( tblSrc.getRowID() ) )
					{
					selectFwids.add( tblSrc.getRowID() );
					if ( this.checkHandler != null )
						jsEng.callObjectMethod( this.checkHandler, this.checkHandlerFunc, new Object[] { id, true, this } );
					}
				// getActiveCol() + 1 is the model column with the checkbox column present.
				if ( nSel + 1 < tableModel.getRowCount() )
					this.table.setSelection( getActiveCol() + 1, nSel + 1, true );
				else if ( nSel + 1 == tableModel.getRowCount() )
					{
					this.table.setSelection( getActiveCol() + 1, nSel, true );
					onSelChange();
					}
				isUserChecked = true;
				showSelMassage();
				}
			e.doit = false;
			}
		
		// '-' unchecks the current record and moves down like '+'.
		if ( e.character == '-' && e.stateMask == 0 )
			{
			if ( bSel )
				{
				int nSel = getRowSelected();
				Object id = tblSrc.getRowID();
				selectFwids.removeElement( id );
				if ( this.checkHandler != null )
					jsEng.callObjectMethod( this.checkHandler, this.checkHandlerFunc, new Object[] { id, false, this } );
				if ( nSel + 1 < tableModel.getRowCount() )
					this.table.setSelection( getActiveCol() + 1, nSel + 1, true );
				else if ( nSel + 1 == tableModel.getRowCount() )
					{
					this.table.setSelection( getActiveCol() + 1, nSel, true );
					onSelChange();
					}
				isUserChecked = true;
				showSelMassage();
				}
			e.doit = false;
			}
		
		// Shift+Up and Shift+Down toggle the current record's check and then move; the first data
		// row and the last row keep the selection in place.
		if ( ( ( e.keyCode == SWT.ARROW_UP ) || ( e.keyCode == SWT.ARROW_DOWN ) ) && e.stateMask == SWT.SHIFT
				&& bSel )
			{
			e.doit = false;
			Object id = tblSrc.getRowID();
			if ( id != null )
				{
				// The check state flips: unchecked records are added and checked ones removed.
				boolean bCheck = !selectFwids.contains( id );
				if ( bCheck )
					{
					selectFwids.add( id );
					if ( this.checkHandler != null )
						jsEng.callObjectMethod( this.checkHandler, this.checkHandlerFunc, new Object[] { id, true, this } );
					}
				else
					{
					selectFwids.removeElement( id );
					if ( this.checkHandler != null )
						jsEng.callObjectMethod( this.checkHandler, this.checkHandlerFunc, new Object[] { id, false, this } );
					}
				}
			int nSel = getRowSelected();
			if ( e.keyCode == SWT.ARROW_UP )
				{
				if ( nSel > tableModel.getHeaderRowCount() )
					this.table.setSelection( 1, nSel - 1, true );
				else if ( nSel == tableModel.getHeaderRowCount() )
					this.table.setSelection( 1, nSel, true );
				}
			if ( e.keyCode == SWT.ARROW_DOWN )
				if ( nSel + 1 < tableModel.getRowCount() )
					this.table.setSelection( 1, nSel + 1, true );
				else if ( nSel + 1 == tableModel.getRowCount() )
					this.table.setSelection( 1, nSel, true );
			isUserChecked = true;
			showSelMassage();
			}
		
		// Ctrl+Shift+F3 opens the script console; F3 alone does nothing.
		if ( e.keyCode == SWT.F3 )
			{
			if ( ( e.stateMask & ( 1 << 18 ) ) != 0 )
				if ( ( e.stateMask & ( 1 << 17 ) ) != 0 )
					DebetApp.getDefault().ShowJsCons();
			return;
			}
		else if ( e.keyCode == SWT.F4 && !isF2Edit || e.keyCode == SWT.F2 && isF2Edit )
			{
			// The edit key (F2 or F4 by EDITKEY) runs EDIT, or VIEW with Shift.
			syncRecordset();
			if ( ( e.stateMask & ( 1 << 17 ) ) != 0 )
				runGridMenu( "VIEW" );
			else
				runGridMenu( "EDIT" );
			return;
			}
		else if ( e.keyCode == SWT.F5 )
			{
			// F5 switches between all records and only the checked ones, keeping the current
			// record if present. Without checks it reopens the full data.
			if ( selectFwids.size() > 0 )
				{
				if ( isFull )
					{
					syncRecordset();
					Object oID = tblSrc.getRowID();
					tblSrc.openSel( selectFwids );
					if ( oID != null && !tblSrc.findByID( oID ) )
						tblSrc.moveFirst();
					}
				else
					{
					syncRecordset();
					Object oID = tblSrc.getRowID();
					tblSrc.openFull();
					if ( oID != null && !tblSrc.findByID( oID ) )
						tblSrc.moveFirst();
					}
				// The mode flips only when there are checked records.
				isFull = !isFull;
				refresh();
				}
			else
				{
				tblSrc.openFull();
				isFull = true;
				isUserChecked = false;
				refresh();
				}
			return;
			}
		else if ( e.keyCode == SWT.F7 || e.keyCode == 'f' && e.stateMask == SWT.CTRL
				|| e.character == 'f' && e.stateMask == SWT.CTRL )
			{
			// FIND
			if ( e.keyCode == 'f' )
				{
				// Ctrl+F shows the quick find panel and activates it.
				createFindPanel();
				finddlg.setActive();
				return;
				}
			// F7 opens the find dialog (8), Shift+F7 finds the next match (16).
			if ( e.stateMask == SWT.SHIFT )
				runSelection( 16 );
			else
				runSelection( 8 );
			return;
			}
		else if ( e.character == '*' )
			{
			// '*' with Ctrl opens the uncheck dialog (4) and with Shift the check dialog (2).
			// Alone, it first returns to the full data, then opens the check dialog.
			if ( ( e.stateMask & ( 1 << 18 ) ) != 0 )
				runSelection( 4 );
			else if ( ( e.stateMask & ( 1 << 17 ) ) != 0 )
				runSelection( 2 );
			else
				{
				if ( !isFull )
					{
					tblSrc.openFull();
					isFull = true;
					refresh();
					}
				runSelection( 2 );
				}
			return;
			}
		else if ( e.stateMask == SWT.SHIFT && ( e.character == '$' || e.keyCode == '4' ) )
			{
			// Shift+4 ('$') opens the sums of numeric columns.
			runSumm();
			return;
			}
		else if ( e.stateMask == SWT.CTRL && e.keyCode == SWT.DEL )
			{
			// Ctrl+Delete runs "__XDEL", while Delete alone runs "DEL".
			syncRecordset();
			runGridMenu( "__XDEL" );
			return;
			}
		else if ( e.keyCode == SWT.DEL )
			{
			syncRecordset();
			runGridMenu( "DEL" );
			return;
			}
		else if ( e.keyCode == SWT.INSERT )
			{
			// Insert adds a record; Alt+Insert or Ctrl+Insert copies the current one.
			syncRecordset();
			if ( e.stateMask == SWT.ALT )
				runGridMenu( "COPY" );
			else if ( e.stateMask == SWT.CTRL )
				runGridMenu( "COPY" );
			else
				runGridMenu( "ADD" );
			return;
			}
		// Registered shortcuts are tried only after every built-in key, so a built-in key cannot
		// be overridden.
		if ( handleAccel( e ) )
			return;
		
		// Typing a letter or digit opens the quick find panel and starts a search with that
		// character.
		if ( Character.isLetterOrDigit( e.character ) )
			{
			e.doit = false;
			createFindPanel();
			finddlg.run( e.character );
			}
		// Ctrl+Down opens mass update when records are checked.
		if ( e.stateMask == SWT.CTRL && e.keyCode == SWT.ARROW_DOWN )
			{
			e.doit = false;
			if ( getSelectedCount() > 0 )
				runMassUpdate();
			}
		
		// Shift+Left requeries the previous query; Shift+Right opens the checked records or the
		// next query.
		if ( e.stateMask == SWT.SHIFT && e.keyCode == SWT.ARROW_LEFT )
			{
			tblSrc.requery( tblSrc.getPrevQuery() );
			refresh();
			}
		if ( e.stateMask == SWT.SHIFT && e.keyCode == SWT.ARROW_RIGHT )
			{
			if ( selectFwids.size() > 0 )
				{
				syncRecordset();
				Object oID = tblSrc.getRowID();
				tblSrc.openSel( selectFwids );
				isFull = false;
				if ( oID != null && !tblSrc.findByID( oID ) )
					tblSrc.moveFirst();
				}
			else
				tblSrc.requery( tblSrc.getNextQuery() );
			refresh();
			}
		
		// FIND ADVANCED >>
		if ( ( e.stateMask & ( 1 << 18 ) ) != 0 && ( e.character == 'i' || e.keyCode == 0x69 ) )
			{
			if ( findDataDlg == null )
				{
				findDataDlg = new DpFindDlg( this );
				findDataDlg.restoreState();
				}
			@SuppressWarnings ("unchecked")
			ArrayList<HashMap<String, Object>> state = findDataDlg.showHistory( this.getShell() );
			searchHistorySel( state, "FIND" );
			e.doit = false;
			}
		// FIND ADVANCED
		currMouseAction = mNoAction;
		
		}
	
	// Clears the checks, reopens the full data and returns to the current record when it is still
	// present.
	public void deSelectAll()
		{
		// A new Vector is assigned, so lists returned earlier keep the old IDs.
		this.selectFwids = new Vector<>();
		Object oID = tblSrc.getRowID();
		tblSrc.openFull();
		if ( oID != null && !tblSrc.findByID( oID ) )
			tblSrc.moveFirst();
		isFull = true;
		isUserChecked=false;
		this.showSelMassage();
		refresh();
		}
	
	// Checks every record by walking the record source. The position is restored and a popup shows
	// the count.
	public void selectAll()
		{
		this.selectFwids = new Vector<>();
		// The walk moves the cursor; waspos puts it back afterwards.
		int waspos = tblSrc.getAbsolute();
		tblSrc.moveFirst();
		while ( !tblSrc.isEOF() )
			{
			Object id = tblSrc.getRowID();
			if ( id != null )
				selectFwids.add( tblSrc.getRowID() );
			tblSrc.moveNext();
			}
		tblSrc.setAbsolute( waspos );
		refresh();
		String msg = Messages.getString("DpGrid.198") + String.valueOf( selectFwids.size() ) + Messages.getString("DpGrid.199") //$NON-NLS-1$
				+ String.valueOf( selectFwids.size() ) + Messages.getString("DpGrid.200"); //$NON-NLS-1$
		showTblMessage( msg, 1 );
		this.showSelMassage();
		}
	
	// Rebuilds the popup on every call. The old menu is disposed and a root group "GLOBAL" becomes
	// the current menu. The load script fills the root through AddMenuItem and may return false to
	// suppress the menu. buildMenu then turns the tree into SWT items.
	public void showMenu()
		{
		// In test mode a left double click is reported to the test as action "0".
		if ( DebetApp.getDefault().isTest() && getMouseAction() == 0 )
			{
			DebetApp.getDefault().getTest().run( this, "0" ); //$NON-NLS-1$
			}
		if ( gridMenu != null && !gridMenu.isDisposed() )
			gridMenu.dispose();
		
		gridMenu = new Menu( table.getShell(), SWT.POP_UP );
		// The root is a group, so its children appear directly in the popup.
		dpMenuObject = currMenuObject = new DpMenu( "GLOBAL", true ); //$NON-NLS-1$
		boolean bShowMenu = true;
		
		// The load script gets this grid and adds items to the current menu.
		if ( objLoadMenuHandler != null )
			{
			Object obj = jsEng.callObjectMethod( objLoadMenuHandler, sLoadMenuFunc, new Object[] { this } );
			if ( obj != null && obj instanceof Boolean )
				bShowMenu = ( (Boolean) obj ).booleanValue();
			}
		if ( DebetApp.getDefault().isTest() )
			{
			DebetApp.getDefault().getTest().stepClose();
			}
		// Build errors are swallowed and then no menu appears.
		if ( bShowMenu && !this.table.isDisposed() )
			{
			try
				{
				buildMenu(); // rebuild grid menu
				gridMenu.setVisible( true );
				}
			catch (Exception e)
				{ }
			}
		}
	
	// Replaces the engine used for every script call.
	public void setJsEng(JSEngine jsEng)
		{
		this.jsEng = jsEng;
		}
	
	public JSEngine getJsEng()
		{
		return this.jsEng;
		}
	
	// Runs the find dialog in one of four modes: 2 checks matches, 4 unchecks them, 8 finds the
	// first and 16 finds the next. Mode 16 reuses the last search without the dialog when one
	// exists. The dialog returns the mode or 0 for cancel. After check or uncheck, the AUTOF5
	// parameter switches to showing only the checked records.
	public void runSelection(int iPar)
		{
		// Nothing happens on an empty record source.
		if ( tblSrc.IsEmpty() == true )
			return;
		int openResult = 0;
		syncRecordset();
		if ( findDataDlg == null )
			findDataDlg = new DpFindDlg( this );
		openResult = iPar;
		// Every mode except 16 with a stored search opens the dialog.
		if ( openResult != 16 || findDataDlg.getLastState() == null )
			openResult = findDataDlg.openDialog( iPar );
		if ( openResult != 0 )
			{
			@SuppressWarnings ("unchecked")
			ArrayList<HashMap<String, Object>> retMap;
			searchVec.clear();
			// A search expression from the dialog replaces the field keys, and searchVec then
			// stays empty.
			searchExpr = findDataDlg.getSearchExpr();
			if ( searchExpr.isEmpty() )
				{
				retMap = findDataDlg.getLastState();
				for (HashMap<String, Object> row : retMap)
					searchVec.add( new SearchKey( row.get( "FIELD" ).toString(), //$NON-NLS-1$
							row.get( "ACTION" ).toString(), row.get( "VALUE" ), row.get( "LOGIC" ).toString() ) ); //$NON-NLS-1$ //$NON-NLS-2$
				}
			// Mode 2 clears the checks first, so only the current matches end up checked.
			switch (openResult)
				{
				case 2:
					clearSelected();
					checkedRows( true );
					showTblMessage( Messages.getString("DpGrid.217")+String.valueOf( selectFwids.size())
							+ Messages.getString("DpGrid.218") + Messages.getString("DpGrid.219")+String.valueOf( selectFwids.size())
							+ Messages.getString("DpGrid.220"), 1); //$NON-NLS-1$ //$NON-NLS-2$
					showSelMassage();
					break; // select rows
				case 4:
					checkedRows( false );
					showTblMessage( Messages.getString("DpGrid.221")+String.valueOf( selectFwids.size())
							+ Messages.getString("DpGrid.222") + Messages.getString("DpGrid.223")+String.valueOf( selectFwids.size())
							+ Messages.getString("DpGrid.224"), 1); //$NON-NLS-1$ //$NON-NLS-2$
					showSelMassage();
					break; // unselect rows
				case 8:
					boolean bRet = this.findRow( false );
					if ( bRet == false )
						this.showTblMessage( Messages.getString("DpGrid.NOT_FOUND"), 1 );
					break; // run find
				case 16:
					findRow( true );
					break; // find next
				}
			}
		// AUTOF5 applies only when it is true and at least one record is checked.
		if ( openResult == 2 || openResult == 4 )
			{
			Boolean doSelection = false;
			Object oDoSel = DebetApp.getDefault().getPar( "AUTOF5" ); //$NON-NLS-1$
			if ( oDoSel != null && oDoSel instanceof Boolean )
				{
				doSelection = (Boolean) oDoSel;
				if ( doSelection )
					if ( selectFwids.size() <= 0 )
						doSelection = false;
				}
			if ( doSelection )
				{
				tblSrc.openSel( selectFwids );
				isFull = false;
				refresh();
				}
			}
		}
	
	public void showOnlySelected()
		{
		showOnlySelected( true );
		}
	
	// true opens only the checked records and does nothing else when none are checked. false
	// reopens the full data. The current record is kept when present, else the first one becomes
	// current.
	public void showOnlySelected(boolean b)
		{
		Object oID = tblSrc.getRowID();
		if ( b )
			{
			if ( selectFwids.size() > 0 )
				{
				tblSrc.openSel( selectFwids );
				isFull = false;
				isFilter = true;
				refresh();
				}
			}
		else
			{
			tblSrc.openFull();
			isFull = true;
			isUserChecked = false;
			}
		if ( oID != null && !tblSrc.findByID( oID ) )
			tblSrc.moveFirst();
		refresh();
		}
	
	// Sums the columns whose type is money, currency, real, double, float, numeric or number.
	// Types are filled once by getFieldsTypes. Only checked records are summed when there are any,
	// otherwise all. Non-numeric values count as 0. The cursor is restored and the dialog is
	// reused between calls.
	public void runSumm()
		{
		if ( tblSrc.IsEmpty() == true )
			return;
		// Types are computed once per column set; DeletePages resets the flag.
		if ( typesFilled==false )
			{
			getFieldsTypes();
			typesFilled = true;
			}
		int vLength = vecColsInfo.size();
		Vector<String> saNames = new Vector<>();
		Vector<SummObject> SummObj = new Vector<>();
		int nSumCols = 0;
		for (int i = 0; i < vLength; i++)
			{
			String sMasks4Types = vecColsInfo.elementAt( i ).getType();
			
			// getType must be non-null here, which getFieldsTypes ensures for every column.
			if ( sMasks4Types.equalsIgnoreCase( "money" ) || sMasks4Types.equalsIgnoreCase( "currency" ) //$NON-NLS-1$ //$NON-NLS-2$
					|| sMasks4Types.equalsIgnoreCase( "real" ) || sMasks4Types.equalsIgnoreCase( "double" ) //$NON-NLS-1$ //$NON-NLS-2$
					|| sMasks4Types.equalsIgnoreCase( "float" ) || sMasks4Types.startsWith( "numeric" ) //$NON-NLS-1$ //$NON-NLS-2$
					|| sMasks4Types.startsWith( "number" ) ) //$NON-NLS-1$
				{
				saNames.add( vecColsInfo.elementAt( i ).field );
				SummObj.add( new SummObject( vecColsInfo.elementAt( i ).getFullCaption(), 0. ) );
				nSumCols++;
				}
			}
		// The walk starts at record 1 and visits each record once.
		int itblrowcount = tblSrc.getRowCount();
		int waspos = tblSrc.getAbsolute();
		tblSrc.setAbsolute( 1 );
		// With checked records, only their values are added.
		if ( selectFwids.size() > 0 )
			{
			for (int i = 0; i < itblrowcount; i++)
				{
				Object obj = tblSrc.getRowID();
				if ( selectFwids.contains( obj ) )
					for (int j = 0; j < nSumCols; j++)
						{
						Object oDbl = tblSrc.getValue( saNames.get( j ) );
						double db = 0;
						if ( oDbl != null && oDbl instanceof Number )
							db = ( (Number) oDbl ).doubleValue();
						SummObj.get( j ).add( db );
						}
				tblSrc.MoveNext();
				}
			}
		else
			{
			for (int i = 0; i < itblrowcount; i++)
				{
				for (int j = 0; j < nSumCols; j++)
					{
					Object oDbl = tblSrc.getValue( saNames.get( j ) );
					if ( oDbl == null )
						oDbl = new Double( 0 );
					SummObj.get( j ).add( oDbl instanceof Number ? ( (Number) oDbl ).doubleValue() : 0. );
					}
				tblSrc.MoveNext();
				}
			}
		// The cursor returns to the record that was current.
		tblSrc.setAbsolute( waspos );
		if ( summDataDlg == null )
			{
			summDataDlg = new SummDataDlg( this.table.getShell(), vecColsInfo, nLang );
			summDataDlg.open( SummObj );
			}
		else
			summDataDlg.open( SummObj );
		}
	
	// Running total of a Double field in record order. The current value is added to the total
	// stored in the table's data under the field name, or to the previous record's value when
	// nothing is stored yet. Example: values 10, 20, 30 called at records 2 then 3 give 30, then
	// 60. Record 1, an empty source and non-Double values return 0.
	public Object getSumInc(String sFld)
		{
		try
			{
			if ( tblSrc.IsEmpty() == true )
				return 0;
			int curPos = tblSrc.getAbsolute();
			// The first record has nothing before it and returns 0.
			if ( curPos <= 1 )
				return 0;
			// The field must hold a Double; other types throw and the method returns 0.
			double curVal = (Double) tblSrc.getValue( sFld );
			tblSrc.setAbsolute( curPos - 1 );
			// The stored total is shared by all rows, so calls must come in record order.
			Object oSum = table.getData( sFld );
			if ( oSum == null )
				oSum = tblSrc.getValue( sFld );
			curVal += (Double) oSum;
			tblSrc.setAbsolute( curPos );
			// The new total is stored for the next record's call.
			table.setData( sFld, curVal );
			return curVal;
			}
		catch (Exception e)
			{
			System.err.println( "DpGrid.addSum: " + e.toString() ); //$NON-NLS-1$
			}
		return 0;
		}
	
	// Finds the first record matching checkRow, from the first record or after the current one. It
	// selects the first non-fixed data column of that row and scrolls it into view. Without a
	// match the cursor returns and false is returned. No keys counts as found.
	public boolean findRow(boolean bNext)
		{
		int nCol, nTblRow;
		if ( this.searchVec.size() == 0 )
			return true;
		syncRecordset();
		int nCurrPos = tblSrc.getAbsolute();
		boolean bFind = false;
		int findedRow = 0;
		// Find-next starts after the current record so it does not find it again.
		if ( bNext == true )
			tblSrc.moveNext();
		else
			tblSrc.moveFirst();
		while ( !tblSrc.isEOF() )
			{
			findedRow = tblSrc.getAbsolute();
			bFind = checkRow();
			if ( bFind )
				break;
			tblSrc.MoveNext();
			}
		if ( bFind == true )
			{
			// Converts the 1-based record to its model row.
			nTblRow = findedRow - 1 + tableModel.getHeaderRowCount();
			nCol = 1;
			// Frozen columns are skipped for the selection.
			if ( nCol <= this.nFixColCount )
				nCol = this.nFixColCount + 1;
			this.table.setSelection( nCol, nTblRow, false );
			Rectangle rect = this.table.getVisibleCells();
			// Scrolls only when the row is outside the visible area.
			if ( nTblRow < rect.y || nTblRow >= rect.y + rect.height )
				this.table.scroll( 0, nTblRow );
			}
		else
			tblSrc.setAbsolute( nCurrPos );
		return bFind;
		}
	
	// Walks every record. Each match is removed from the checks and added back when bCheck, so
	// checking never duplicates an ID. The check script runs only for additions. The cursor is
	// restored and the grid refreshes.
	private void checkedRows(boolean bCheck)
		{
		// With no keys and no expression nothing changes.
		if ( this.searchVec.size() == 0 && this.searchExpr.isEmpty())
			return;
		int nCurrPos = tblSrc.getAbsolute();
		boolean bSel = true;
		tblSrc.moveFirst();
		while ( !tblSrc.isEOF() )
			{
			bSel = checkRow();
			if ( bSel == true )
				{
				// Removing first keeps each ID at most once after re-adding.
				selectFwids.removeElement( tblSrc.getRowID() );
				if ( bCheck )
					{
					selectFwids.add( tblSrc.getRowID() );
					if ( this.checkHandler != null )
						jsEng.callObjectMethod( this.checkHandler, this.checkHandlerFunc, new Object[] { tblSrc.getRowID(), true,  this } );
					}
				}
			tblSrc.MoveNext();
			}
		tblSrc.setAbsolute( nCurrPos );
		showSelMassage();
		refresh();
		}

	// Returns the live column vector; changes show on the next build.
	public Vector<DpGridColInfo> getColumns() { return vecColsInfo; }
	
	// Fills the column types before returning, so exporters and dialogs see them.
	public Vector<DpGridColInfo> getColumnsTyped() {getFieldsTypes();typesFilled=true; return vecColsInfo;}


	// ******************* Search Columns Controls ******************

	public Vector<DpGridColInfo> getSearchFields() {
		return this.vecSearchCols;
	}

	// ******************* Columns Controls ******************

	public DpGridColInfo[] getColumnsArray() {
		return (DpGridColInfo[]) vecColsInfo
				.toArray(new DpGridColInfo[vecColsInfo.size()]);
	}

	// Replaces the column vector by reference; the model reads it on the next build.
	public void setColumns(Vector<DpGridColInfo> newCols) {
		vecColsInfo = newCols;
	}

	// Throws for an index outside the list.
	public DpGridColInfo getColumn(int i) {
		return vecColsInfo.get(i);
	}

	// The first column whose field matches, ignoring case, or null.
	public DpGridColInfo getColumn(String fld) {
		for (DpGridColInfo ci : vecColsInfo) {
			if (ci.field.equalsIgnoreCase(fld))
				return ci;
		}
		return null;
	}

	// Decides whether the current record matches. A search expression wins: a Boolean result is
	// used as is, a non-empty string or non-zero number means true, and null or any other type
	// false. Otherwise the keys combine left to right with no precedence; a failing AND stops
	// early.
	private boolean checkRow() {
		boolean bRowRet = true;

		// The "=" prefix makes the record source evaluate the text as an expression.
		if (!searchExpr.isEmpty()) {
			Object tblVar = tblSrc.getValue("=" + searchExpr);
			if (tblVar == null)
				return false;
			if (tblVar instanceof Boolean) {
				bRowRet = (Boolean) tblVar;
			} else if (tblVar instanceof String) {
				bRowRet = !((String) tblVar).isEmpty();
			} else if (tblVar instanceof Number) {
				bRowRet = ((Number) tblVar).intValue() != 0;
			} else {
				bRowRet = false;
			}
			return bRowRet;
		}

		// Example: keys A "=" 1 (AND) and B ">" 5 (OR) give (true && A) || B.
		for (Iterator iterator = searchVec.iterator(); iterator.hasNext();) {
			SearchKey skey = (SearchKey) iterator.next();
			boolean bAND = ("AND".equals(skey.sOperation)) ? true : false;

			// The first key seeds the result: true for AND and false otherwise, so OR starts from
			// false.
			if (searchVec.indexOf(skey) == 0)
				bRowRet = bAND;

			String sCompare = skey.compare;
			String sField = skey.field;
			Object oVal = skey.value;
			Object tblVar = tblSrc.getValue(sField);

			boolean bRet = true;
			// For strings "=" means word containment through strcompare; "==" there means exact
			// equality.
			if (sCompare.equals("=") || sCompare.equals("==")) {
				if (tblVar instanceof String)
					bRet = strcompare(tblVar, oVal, sCompare) == 0;
				else
					bRet = compare(tblVar, oVal) == 0;
			} else if (sCompare.equals("<>")) {
				// For strings with a value, "<>" means not contained; an empty value falls back to
				// compare.
				if (tblVar instanceof String) {
					if (oVal != null && !oVal.equals(""))
						bRet = strcompare(tblVar, oVal, sCompare) == -1;
					else
						bRet = compare(tblVar, oVal) != 0;
				} else
					bRet = compare(tblVar, oVal) != 0;
			} else if (sCompare.equals("<"))
				bRet = compare(tblVar, oVal) < 0;
			else if (sCompare.equals(">"))
				bRet = compare(tblVar, oVal) > 0;
			else if (sCompare.equals("<="))
				bRet = compare(tblVar, oVal) <= 0;
			else if (sCompare.equals(">="))
				bRet = compare(tblVar, oVal) >= 0;
			else
				bRet = false;

			System.out.println(sField + sCompare + " " + oVal + " | " + tblVar
					+ " > " + bRet);

			// OR keys cannot end the loop early; AND keys stop at the first false.
			if (bAND == false)
				bRowRet = bRowRet || bRet;
			else {
				bRowRet = bRowRet && bRet;
				if (bRowRet == false)
					break;
			}
		}

		return bRowRet;
	}

	// Orders two values for searches. Nulls become "". A number against a string tries to parse
	// the string. Strings compare trimmed and lexically. Unhandled type pairs return -1, so "<" is
	// true and "=" false. Example: Integer 5 against "7" parses 7.0 and gives -1. Dates compare to
	// the minute, so 10:15:42 equals 10:15:05.
	private int compare(Object obj1, Object obj2) {
		if (obj1 == null)
			obj1 = new String("");

		if (obj2 == null)
			obj2 = new String("");

		// A string that fails to parse stays a string and falls into the -1 branches.
		if (obj1 instanceof Number && obj2 instanceof String) {
			try {
				Number nm = Double.parseDouble((String) obj2);
				obj2 = nm;
			} catch (Exception e) {
			}
		}

		// The second value's text is used, so a number searched in a text column compares as text.
		if (obj1 instanceof String) {
			return ((String) obj1).trim().compareTo(obj2.toString().trim());
		} else if (obj1 instanceof Boolean) {
			if (obj1 == null)
				obj1 = new Boolean(false);
			return ((Boolean) obj1).compareTo((Boolean) obj2);
		} else if (obj1 instanceof Double) {
			if (obj2 instanceof Integer) {
				if (obj1 == null)
					obj1 = new Integer(0);
				return Double.compare((Double) obj1,
						((Integer) obj2).doubleValue());
			} else if (obj2 instanceof Double) {
				if (obj1 == null)
					obj1 = new Double(0);
				return ((Double) obj1).compareTo((Double) obj2);
			} else
				return -1;

		} else if (obj1 instanceof Float) {
			if (obj2 instanceof Integer) {
				if (obj1 == null)
					obj1 = new Integer(0);
				return Float.compare((Float) obj1,
						((Integer) obj2).floatValue());
			} else if (obj2 instanceof Double) {
				if (obj1 == null)
					obj1 = new Double(0);
				return ((Float) obj1).compareTo(((Double) obj2).floatValue());
			} else if (obj2 instanceof Float) {
				if (obj1 == null)
					obj1 = new Float(0);
				return ((Float) obj1).compareTo((Float) obj2);
			} else
				return -1;

		} else if (obj1 instanceof BigDecimal) {
			if (obj2 instanceof Integer) {
				if (obj1 == null)
					obj1 = new Integer(0);
				return Double.compare(((BigDecimal) obj1).doubleValue(),
						((Integer) obj2).doubleValue());
			} else if (obj2 instanceof Double) {
				if (obj1 == null)
					obj1 = new Double(0);
				return Double.compare(((BigDecimal) obj1).doubleValue(),
						((Double) obj2));
			} else
				return -1;

		} else if (obj1 instanceof Integer) {
			if (obj2 instanceof Integer) {
				if (obj1 == null)
					obj1 = new Integer(0);
				return ((Integer) obj1).compareTo((Integer) obj2);
			} else {
				if (obj1 == null)
					obj1 = new Double(0);
				return Double.compare(((Integer) obj1).doubleValue(),
						((Double) obj2));
			}
		} else if (obj1 instanceof Short) {
			if (obj2 instanceof Integer) {
				if (obj1 == null)
					obj1 = new Short((short) 0);
				return ((Short) obj1).compareTo(new Short(
						((Integer) obj2).shortValue()));
			} else {
				if (obj1 == null)
					obj1 = new Double(0);
				return Double.compare(((Short) obj1).doubleValue(),
						((Double) obj2));
			}

		} else if (obj1 instanceof Date) {
			// Both values must be dates; the second value's type is not checked before the cast.
			if (obj1 == null)
				obj1 = new Date();
			Date d1 = (Date) obj1;
			Date d2 = (Date) obj2;
			// Seconds and milliseconds are zeroed on both sides so values in the same minute are
			// equal.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(d1.getTime());
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			d1 = cal.getTime();
			cal = Calendar.getInstance();
			cal.setTimeInMillis(d2.getTime());
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			d2 = cal.getTime();

			return d1.compareTo(d2);
		} else
			return -1;
	}

	// Returns 0 for a match and -1 otherwise. "==" compares exactly. Other operators unify both
	// strings, then require every space-separated word of the search value to appear somewhere in
	// the field. Example: "ab cd" matches "xx cd ab". A value without spaces just has to be
	// contained.
	private int strcompare(Object obj1, Object obj2, String sCompare) {
		if (obj1 == null)
			obj1 = "";

		if (obj2 == null)
			obj2 = "";

		// The search value is compared as text whatever its type.
		obj2 = obj2.toString();

		if (sCompare.equals("=="))
			return ((String) obj1).compareTo((String) obj2);

		// Both strings go through DpAPI.unifyString before containment is tested.
		String str1 = DpAPI.unifyString((String) obj1);
		String str2 = DpAPI.unifyString((String) obj2);

		if (str2.contains(" ")) {
			String[] stArray = str2.split(" ");
			for (int i = 0; i < stArray.length; i++) {
				if (!str1.contains(stArray[i]))
					return -1;
			}
			return 0;
		}
		if (str1.contains(str2))
			return 0;

		return -1;
	}

	// ==============================

	public void quikFind(int nCol, String findstr, boolean bSelect) {
		// Delegates to the quick find panel, which must already exist.
		finddlg.run(findstr, nCol, bSelect, true);
	}

	// Searches from the active position in all given fields, without checking matches.
	public void quikFind(Vector<String> findVectorFields, String findstr,
			int Flagi) {
		quikFind(findVectorFields, findstr, Flagi, 0, false, true);
	}

	// Quick find over the given fields. Flag bit 1 starts at the first record, bit 2 matches from
	// the start of the text and bit 4 compares in upper case. An activeCol above 0 limits the
	// search to that field. With bSelect, every matching record is collected and the data is
	// reopened with only them. A search text containing "" or '' looks for empty values.
	public void quikFind(Vector<String> findVectorFields, String findstr,
			int Flagi, int activeCol, boolean bSelect, boolean bNext) {
		Vector<String> findFields = findVectorFields;
		if (findFields == null || findFields.size() < 1)
			return;

		int iFieldsCount = findFields.size();
		String str4find = findstr;
		boolean bFind = false;
		int findCol = activeCol + 1;
		int findRow = tblSrc.getAbsolute();
		boolean bEmptyStr = false;

		// A null text also sets the empty-value search.
		if (findstr == null || findstr.contains("\"\"")
				|| findstr.contains("''"))
			bEmptyStr = true;

		Vector<Object> selFwids = new Vector<Object>();
		// A single word with bSelect first tries a SQL filter on the active column. When that
		// works, the scan is skipped.
		if (bSelect == true && str4find.indexOf(" ") == -1) {
			if (quickSel(str4find, Flagi, activeCol)) {
				this.onSelChange();
				return;
			}
		}

		str4find = DpAPI.unifyString(str4find);
		syncRecordset();
		int waspos = tblSrc.getAbsolute();

		int istart = waspos;
		int nCol = getActiveCol();

		// When the panel reports the last search failed, the search restarts rather than
		// continuing.
		bNext = (bNext || !this.finddlg.isFind());

		// Continuing a search moves to the next field, and after the last field wraps to the next
		// record. Select mode and flag bit 1 start from the first record.
		if (bSelect == false && (Flagi & 1) == 0) {
			if (tblSrc.IsEOF() == false) {
				if (bNext) {
					nCol++;
				}
				if (nCol >= iFieldsCount && bNext) {
					tblSrc.MoveNext();
					nCol = 0;
				}
			}
		} else {
			tblSrc.MoveFirst();
		}

		// A cyclic search restarts at the first record after a failure or at the end of the data.
		if (this.finddlg.isCyclic() ==  true && (this.finddlg.isFind() == false || this.tblSrc.IsEOF()) ) {
			tblSrc.MoveFirst();
			nCol = 0;
		}
		bFind = false;
		// istart is the 0-based index of the record being scanned.
		istart = tblSrc.getAbsolute() - 1;
		int nRows = this.tblSrc.getRowCount();
		// Each word must be found; later words are searched from the field where the previous word
		// matched.
		String[] stArray = str4find.split(" ");
		
		for (; istart < nRows; istart++) {
			if (nCol >= iFieldsCount)
				nCol = 0;

			for (int nStr = 0; nStr < stArray.length; nStr++) {
				str4find = stArray[nStr];
				// A word that was not found ends the row's check; otherwise the next word starts
				// unfound.
				if (nStr > 0) {
					if (!bFind)
						break;
					bFind = false;
				}
				for (; nCol < iFieldsCount; nCol++) {
					// With an active column, every other field is skipped.
					if (activeCol > 0 && activeCol != (nCol + 1) && activeCol <= iFieldsCount) {
						continue;
					}
					String strfindName = findFields.get(nCol);
					Object obj = tblSrc.getValue(strfindName);
					System.err.println(obj);
					// Null values match only an empty-value search; non-empty values never match
					// one.
					if (obj == null) {
						if (!bEmptyStr)
							continue;
						else {
							obj = "";
							str4find = "";
						}
					} else if (!obj.equals("") && bEmptyStr)
						continue;

					String stritem = obj.toString();

					// Dates are compared as dd.MM.yyyy text so typed dates match.
					if (obj instanceof Timestamp) {
						SimpleDateFormat df = new SimpleDateFormat();
						df.applyPattern("dd.MM.yyyy");
						stritem = df.format((Timestamp) tblSrc
								.getValue(strfindName));
					} else if (obj instanceof Date) {
						SimpleDateFormat df = new SimpleDateFormat();
						df.applyPattern("dd.MM.yyyy");
						stritem = df.format((Date) tblSrc
								.getValue(strfindName));
					}

					stritem = DpAPI.unifyString(stritem);

					// Bit 4 compares in upper case.
					if ((Flagi & 4) != 0) { // UP
						stritem = stritem.toUpperCase();
						str4find = str4find.toUpperCase();
					}
					// Bit 2 requires the value to start with the word, after trimming.
					if ((Flagi & 2) != 0) { // Fit From Begin
						stritem = stritem.trim();
						if (stritem.startsWith(str4find)) {
							bFind = true;
							break;
						}
					} else if (stritem.contains(str4find)) { // If Small String
																// then find "is
																// like"
						bFind = true;
						break;
					}
				}// FIELD LOOP
			}

			// In find mode the match's model row and column are selected, fixed columns are
			// skipped, and the scan stops.
			if (bFind) {
				if (!bSelect) {
					findRow = istart + tableModel.getHeaderRowCount();
					findCol = nCol + 1;
					if (nCol == 0 && activeCol > 0)
						findCol = activeCol + 1;
					// A match in a frozen column selects the first non-frozen column instead.
					if (findCol <= nFixColCount)
						findCol = nFixColCount + 1;
					table.setSelection(findCol, findRow, false);
					Rectangle rect = table.getVisibleCells();
					// Scrolls only when the found row is out of view.
					if (!(findRow >= rect.y && findRow < (rect.y + rect.height))) 
						table.scroll(findCol, findRow);
					break;
				}

				// In select mode scanning continues after a match, and numeric IDs are collected
				// as int.
				bFind = false;
				Object rowID = tblSrc.getRowID();

				if (rowID instanceof Number)
					selFwids.add(((Number) rowID).intValue());
			}
			tblSrc.MoveNext();
		}

		// Without a match the cursor goes back where it was.
		if (bFind == false)
			tblSrc.setAbsolute(waspos);

		// In select mode an empty search reopens all records. Collected IDs open only those
		// records. No match opens with the always-false condition "1<>1", which yields no rows.
		if (bSelect == true) {
			if (findstr.equals("") && !bEmptyStr) {
				tblSrc.openSel("");
			} else if (selFwids.size() > 0) {
				bFind = true;
				tblSrc.openSel(selFwids);
			} else if (bFind == false) {
				tblSrc.openSel("1<>1");
			}
			refresh();			
			if (findCol <= nFixColCount)
				findCol = nFixColCount + 1;
			table.setSelection(findCol, this.tableModel.getHeaderRowCount(),
					false);
		}

		// The quick find panel remembers the result so the next call knows whether to continue or
		// restart.
		finddlg.setFind(bFind);
		
		showFindMassage(bFind, bSelect);

		if (bFind)
			this.onSelChange();
	}

	// Builds a SQL condition on the active column's field and reopens the record source with it.
	// It returns false for non-plain or unknown fields, for types other than text and number, and
	// on failure, after requerying the current query. Example: "ab" without bit 2 on a text field
	// under alias t gives UPPER(t.F) like '%AB%'.
	private boolean quickSel(String str4find, int Flagi, int selCol) {
		if (selCol < 0)
			return false;

		try {
			int findCol = selCol + 1;
			int nRow = tblSrc.getAbsolute();
			// Computed and joined fields ("." in the name) cannot be filtered this way.
			String sFindFld = vecColsInfo.get(selCol).getField();

			if (sFindFld == null || sFindFld.equals("")
					|| sFindFld.indexOf(".") != -1) {
				return false;
			}

			FieldInfo fi = tblSrc.getFieldInfo(sFindFld);
			if (tblSrc.isField(sFindFld) == false || fi == null) {
				return false;
			}

			// The main alias is prefixed so the field name is unambiguous in the query.
			String sAlias = tblSrc.getMainAlias();
			if (!(sAlias == null || sAlias.equals(""))) {
				sFindFld = sAlias + "." + sFindFld;
			}

			String sWhere = "";
			String sType = fi.getDpType().toLowerCase();
			// Text fields are detected by their type name, including a localized name from the
			// messages.
			boolean bTxt = (sType.contains("text") || sType.contains(Messages.getString("DpGrid.175")));
			// Short, single, long and currency types are treated as numbers.
			boolean bNum = (sType.contains("short")
					|| sType.contains("single") || sType.contains("long") || sType
					.contains("currency"));

			if (bTxt) {
				if (!str4find.equals("")) {
					str4find = str4find + "%";
					// Without bit 2, a leading % allows matches anywhere in the text.
					if ((Flagi & 2) == 0) // Fit From Begin
						str4find = "%" + str4find;
					str4find = str4find.toUpperCase();
					// quotes are doubled so the text stays inside the SQL literal
					str4find = str4find.replace("'", "''");
					str4find = "'" + str4find + "'";
					sFindFld = " UPPER(" + sFindFld + ")";
					sWhere = sFindFld + " like " + str4find;
				}
			} else if (bNum) {
				if ((Object) str4find instanceof Number) {
					sWhere = sFindFld + " = " + str4find;
				} else if (str4find != null && !"".equals(str4find)) {
					// The text must be an integer; otherwise NumberFormatException is caught and
					// the method returns false.
					Integer find = Integer.valueOf(str4find.toString());
					if (find != null) {
						sWhere = sFindFld + " = " + find.toString();
					}
				} else {
					sWhere = "";
				}
			} else {
				return false;
			}

			// Opening with the condition can fail; the previous query is then restored.
			boolean ret = tblSrc.openSel(sWhere, false);
			if (ret == false) {
				tblSrc.requery(tblSrc.getQuery());
				return false;
			} else {
				refresh();
				tblSrc.setAbsolute(nRow);
				table.setSelection(findCol, tableModel.getHeaderRowCount(),
						false);
				showFindMassage(true, true);
				return true;
			}
		} catch (Exception e) {
			System.err.println("DpGrid.quickSel: " + e.getMessage());
			return false;
		}
	}

	// Writes the find result to the status line: not found, the found record's number, or in
	// select mode the number of selected records.
	public void showFindMassage(boolean bFind, boolean bSelect) {
		String sMsg = DebetApp.UR(Messages.getString("DpGrid.NOFIND"));
		if (bFind) {
			sMsg = DebetApp.UR(Messages.getString("DpGrid.ISFIND"))
					+ " " + this.getTable().getAbsolute();
			if (bSelect == true) {
				sMsg = DebetApp.UR(Messages.getString("DpGrid.ISSELECT"))
						+ " " + getTable().getRecordCount();
			}
		}
		DebetApp.getDefault().setStatusMassage(sMsg);
	}

	// Fills the types of both the display columns and the search columns.
	public void getFieldsTypes() {
		getFieldsTypes(vecColsInfo);
		getFieldsTypes(vecSearchCols);
	}

	// Sets a type for each column that has none. Computed or joined fields ("=", "." or "#") take
	// it from their value at the current record. Plain fields use the record source's field type:
	// one-digit zero-scale numbers mean boolean, number(0,0) and numeric(0,0) mean double, and
	// bigint means integer. Unknown fields become "string".
	public void getFieldsTypes(Vector<DpGridColInfo> vecColsInfo) {
		Vector<DpGridColInfo> findFields = vecColsInfo;
		int iFieldsCount = 0;

		if (findFields.size() > 0) {
			iFieldsCount = findFields.size();
			for (int j = 0; j < iFieldsCount; j++) {
				DpGridColInfo ci = findFields.elementAt(j);
				String strfindName = findFields.elementAt(j).getField();
				// The value's Java type decides; a null value leaves the type empty.
				if (strfindName.indexOf("=") != -1 || strfindName.indexOf(".") != -1
						|| strfindName.indexOf("#") != -1) {
					Object obj = tblSrc.getValue(strfindName);
					if (obj instanceof Timestamp || obj instanceof Date)
						ci.setType("date");
					else if (obj instanceof Boolean)
						ci.setType("boolean");
					else if (obj instanceof Integer)
						ci.setType("integer");
					else if (obj instanceof Double || obj instanceof BigDecimal)
						ci.setType("double");
					else if (obj instanceof String)
						ci.setType("string");
				}

				// Runs only when no type was set yet and the field is not an expression.
				if (!(ci.getType() != null && !ci.getType().isEmpty())
						&& strfindName.indexOf("=") == -1) {
					FieldInfo fi = tblSrc.getFieldInfo(strfindName);
					if (fi != null) {
						String sType = fi.getType().toLowerCase();
						if (sType.equalsIgnoreCase("number(1,0)") || sType.equalsIgnoreCase("numeric(1,0)")
								|| sType.equalsIgnoreCase("decimal(1,0)") || sType.equalsIgnoreCase("tinyint(1)"))
							ci.setType("boolean");
						else if (sType.equalsIgnoreCase("number(0,0)")
								|| sType.equalsIgnoreCase("numeric(0,0)")) {
							ci.setType("double");
						} else if (sType.equalsIgnoreCase("bigint"))
							ci.setType("integer");
						else
							ci.setType(fi.getType().toLowerCase());
					} else {
						// Fields the record source does not know are treated as strings.
						findFields.elementAt(j).setType("string");
					}

				}
				log.debug(strfindName + ": "
						+ findFields.elementAt(j).type.toString());
			}
		}
	}

	// The popup is created on first use and reused afterwards.
	public void showTblMessage(String sText, int style) {
		if (this.pop == null)
			this.pop = new DpPopUp(table);
		pop.showPop(sText, style);
	}

	public void showTip(String sText) {
		this.showTblMessage(sText, 1);
	}

	// ********************* Public Methodes ***************

	public void setLanguage(int lng) {
		// Affects captions parsed after the call; existing captions keep their language.
		this.nLang = lng;
	}

	// ---------------------- Get / Set Data ---------------------

	public Object getData() {
		// Free slot for scripts; the grid itself never reads it.
		return this.objData;
	}

	public void setData(Object newData) {
		this.objData = newData;
	}

	// Keyed slots for scripts, separate from the table widget's own data.
	public Object getData(String key) {
		return this.objDataMap.get(key);
	}

	public void setData(String key, Object newData) {
		this.objDataMap.put(key, newData);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	// The script runs after a row edit ends; onEndEditRow passes whether a mouse click ended it.
	public void afterEditHandler(Object handler, String sFunc) {
		afterEditHandler = handler;
		afterEditFunc = sFunc;
	}

	// The script decides whether a field or row is saved; it must return Boolean.
	public void saveRecordHandler(Object handler, String sFunc) {
		saveRecordHandler = handler;
		sSaveRecordFunc = sFunc;
	}

	// The script fills new records after ADD, and also serves as init on EDIT through
	// setUseInitOnEdit.
	public void addRecordHandler(Object handler, String sFunc) {
		addRecordHandler = handler;
		sAddRecordFunc = sFunc;
	}

	// *****************************************************

	public void setUseInitOnEdit(Object handler, String sFunc) {
		// When this script returns true on EDIT, the add script runs in mode 10.
		useInitOnEditHandler = handler;
		useInitOnEditFunc = sFunc;
	}		
	
	// Called with the record ID, the new state and the source of the change each time a record is
	// checked or unchecked.
	public void addCheckHandler(Object handler, String sFunc){
		checkHandler = handler;
		checkHandlerFunc = sFunc;
	}
	
	// Must return true for ADD and EDIT to run in place.
	public void addCanEditRecordHandler(Object handler, String sFunc){
		canEditRecordHandler = handler;
		sCanEditRecordFunc = sFunc;
	}
	
	
	// Called for each text cell with renderer, column, record number and model row.
	public void initCellRenderHandler(Object handler, String sFunc){
		initCellRenderHandler = handler;
		sInitCellRenderFunc = sFunc;
	}	
	
	// Field names in column order.
	public Vector<String> getFieldVec(){
		Vector<String> vecFld = new Vector<String>();
		for(int i=0; i<vecColsInfo.size(); i++){
			vecFld.addElement(vecColsInfo.elementAt(i).getField());
		}
		return vecFld;
	}

	// Captions in column order, already split by language.
	public Vector<String> getCaptVec(){
		Vector<String> vecCapt = new Vector<String>();
		for(int i=0; i<vecColsInfo.size(); i++){
			vecCapt.addElement(vecColsInfo.elementAt(i).getCaption());
		}
		return vecCapt;
	}
	
	// Removes all columns and header groups and marks the grid unbuilt, so columns can be defined
	// again.
	public void DeletePages(){
		header.removeAll();
		vecColsInfo.clear();
		typesFilled = false;
		if(tableModel!=null)
			tableModel.refresh();
		bIsGrid=false;
	}
	// 0 tests Ctrl, 1 Shift and 2 Alt. The modifier mask of the last event must equal exactly that
	// key.
	public boolean askKey(int n){
		switch(n){
			case 0 : 
				if(currStateMask==SWT.CTRL){ 
					return true;
				}
				break;
			case 1 : 
				if(currStateMask==SWT.SHIFT){ 
					return true;
				}
				break;
			case 2 : 
				if(currStateMask==SWT.ALT){ 
					return true;
				}
				break;
			
		}
		return false;
	}
	
	// Script that fills the header's column menu.
	public void setHeaderMenuLoader(Object obj, String sFunc){
		header.loadMenuHandler(obj, sFunc);
	}

	public void setHeaderMenuSelector(Object obj, String sFunc){
		header.selectMenuHandler(obj, sFunc);
	}
	public void addHeaderMenuItem(String sID, String sCaption){
	  header.addMenuItem(sID,sCaption);
	}
	public void addHeaderMenuItem(String sID, String sCaption,int ico){
		  header.addMenuItem(sID,sCaption, ico);
	}
	public DpGridHeader getHeader(){
		return header;
	}
	
	// The ID under which the struct holder stores this grid's column layout.
	public void setViewerID(String newID){
		structHolder.setGridID(newID);
	}
	
	// Stores the column layout now rather than on dispose.
	public void storeFormat(){
		if(structHolder!=null)
			structHolder.store();
	}
	public String getViewerID(){
		return structHolder.getGridID();
	}	
	
	// Lock and UnLock must be paired; redraw stays off until UnLock.
	public void Lock(){
		table.setRedraw(false);
	}
	public void UnLock(){
		table.setRedraw(true);
	}
	// показ ошибки для ввода информации в грид
	public void showErr(String sText){
		// Shows the message in the active editor control; without an editor nothing happens.
		if(isEditable && tableModel.getEditor() != null){
			((IDpTableEditCtrl)tableModel.getEditor().getData()).showErr(DebetApp.UR(sText));
		}
	}
	public DpGridStructHolder getStructHolder(){
		return structHolder;
	}	
	// "|" is a regex metacharacter, so it is split as the class [|]. Example: "A|B" gives
	// expressions A and B.
	public void setFilling(String fExpr){
		fillingExpr = fExpr.split("[|]");
	}
	public void setFilling(String[] fExpr){
		fillingExpr = fExpr;
	}
	
	// Sets a header image for the column at that index; indexes out of range are ignored.
	public void setColImage(int nCol, String sImg){
		Image img = null;
		try{
			img = DebetApp.getImage(sImg);
		}catch(Exception e){
			img = null;
		}
		if(nCol>=0 && nCol<vecColsInfo.size()){
			vecColsInfo.get(nCol).setImage(img);
		}
	}
	
	// Prints all columns through the report builder, with the ofirm parameter as the organisation
	// name.
	public void runDefaultPrint(String sTitle){
		DpJRbuilder bldr = new DpJRbuilder();
		bldr.setTitle(sTitle);
		Object oFirm = DebetApp.getDefault().getPar("ofirm");
		if(oFirm ==null)
			oFirm ="";
		bldr.setOrgName(oFirm.toString());
		bldr.parseGrid(this);
		try{
			bldr.viewReport();
		}catch(Exception ex){
			log.error(ex);
		}
	}
	
	// Accepts a script array and prints only when its first element is column information.
	public void runCustomDefaultPrintEx(String sTitle, Object[] colInfos){
		if(!(colInfos.length>0 && colInfos[0] instanceof DpGridColInfo)){
			return;
		}
		DpGridColInfo[] cis = new DpGridColInfo[colInfos.length];
		for(int nCol = 0; nCol<colInfos.length; nCol++){
			cis[nCol] = (DpGridColInfo)colInfos[nCol];
		}
		runCustomDefaultPrint(sTitle,cis);
		
	}
	
	// Prints the given columns from this grid's record source.
	public void runCustomDefaultPrint(String sTitle, DpGridColInfo[] colInfos){
		DpJRbuilder bldr = new DpJRbuilder();
		bldr.setTitle(sTitle);
		bldr.setTbl(tblSrc);
		Object orgName = DebetApp.getDefault().getPar("OFIRM");
		if(orgName != null){
			bldr.setOrgName(orgName.toString());
		}
		bldr.parseGridCols(colInfos);
		try{
			bldr.viewReport();
		}catch(Exception ex){
			log.error(ex);
		}		
	}
	// Pixels per width unit, measured by the model from the width of 'w'.
	public int getCharWidth() {
		return charWidth;
	}

	public void setCharWidth(int charWidth) {
		this.charWidth = charWidth;
	}

	// When true the model counts rows with the record source's SQL count.
	public boolean isSQLQueryCount() {
		return isSQLQueryCount;
	}

	public void setSQLQueryCount(boolean isSQLQueryCount) {
		this.isSQLQueryCount = isSQLQueryCount;
	}

	

	
	// Passes the finished event to the drag script when one is set.
	@Override
	public void dragFinished(DragSourceEvent event) {
		if(sDragFunc == null) return;
		jsEng.callObjectMethod(dragHandler, sDragFunc, new Object[]{"dragFinished",event});
		
	}
	// The drag text is the selected cell's content, set before the script may change it.
	@Override
	public void dragSetData(DragSourceEvent event) {
		try{
			Point p = table.getCellSelection()[0];
			event.data = tableModel.getContentAt(p.x, p.y);
		}catch(Exception e){}
		if(sDragFunc == null) return;
		jsEng.callObjectMethod(dragHandler, sDragFunc, new Object[]{"dragSetData",event});
		
	}
	// Drags starting over the header rows or left of the first data column are cancelled.
	@Override
	public void dragStart(DragSourceEvent event) {
		Rectangle rect = table.getCellRect(0, 0);
		if(rect.height>event.y || rect.width>event.x){
			event.doit = false;
		}else{
			if(sDragFunc == null) return;
			jsEng.callObjectMethod(dragHandler, sDragFunc, new Object[]{"dragStart",event});
		}
	}
	// A script that receives "dragStart", "dragSetData" or "dragFinished" with the event.
	public void setDragHandler(Object handler, String sFunc) {
		dragHandler = handler;
		sDragFunc = sFunc;
	}
	// With a script set, the dialog goes to the script instead of the default flow. By default a
	// non-zero dialog result requeries and refreshes.
	public void runMassUpdate() {
		DpMassUpdateDlg dlgUpdate= new DpMassUpdateDlg(this);
		dlgUpdate.setDBManager(DebetApp.getDefault().getDBManager());
		if(massUpdateHandler!=null){
			jsEng.callObjectMethod(massUpdateHandler, massUpdateFunc, new Object[]{dlgUpdate});
		}else{
			if(dlgUpdate.openAndRun()!=0){
				getTable().requery();
				refresh();
			}
		}
		
	}
	// Returns a mass update dialog prepared with the database manager, without opening it.
	public DpMassUpdateDlg getMassUpdateDlg() {
		DpMassUpdateDlg dlgUpdate= new DpMassUpdateDlg(this);
		dlgUpdate.setDBManager(DebetApp.getDefault().getDBManager());
		return dlgUpdate;
	
		
	}	
	// Script that takes over the mass update dialog.
	public void setMassUpdateHandler(Object handler, String sFunc) {
		massUpdateHandler = handler;
		massUpdateFunc = sFunc;
	}
	// Index of the first column whose field matches, ignoring case, or -1.
	public int getColumnIndexByName(String sField){
		for(DpGridColInfo col : getColumns()){
			if(col.getField().equalsIgnoreCase(sField)){
				return getColumns().indexOf(col);
			}
		}
		
		return -1;
	}
	
	// The lookup ignores case, so lowercasing the name does not change the result.
	public void setEditField(String sField){
		editableColumn = getColumnIndexByName(sField.toLowerCase());
	}

	// Asks the error script, with no arguments, for the name of an invalid field; null means none.
	private String getErrorValidField() {
		if(errorFieldHandler!=null)
			return (String)jsEng.callObjectMethod(errorFieldHandler, sErrorFieldFunction, new Object[0]);
		else return null;
		
	}
	// Asks the error script about one field; true when there is no script.
	private boolean getFieldValidation(String sFld) {
		if(errorFieldHandler!=null)
			return (Boolean)jsEng.callObjectMethod(errorFieldHandler, sErrorFieldFunction, new Object[]{sFld});
		else return true;
		
	}
	
	// Model row under edit, or -1.
	public int getEditableRow() {
		return editableRow;
	}


	// Puts the grid in edit mode and opens the editor on the named field in the selected row. The
	// model column is the index + 1. Unknown names do nothing.
	public void activateCell(String sVar) {
		for(int i=0; i<vecColsInfo.size();i++){
			if(vecColsInfo.get(i).getField().equalsIgnoreCase(sVar)){
				isEditMode=true;
				editableColumn=i;
				int row=getRowSelected();
				table.setSelection(i+1, row, false);
				editRow();
				
				break;
			}
		}
		
	}
	
	// Lowercased field names indexed by column position.
	public String[] getFieldsName(){
		String[] result =new String[getColumns().size()];
		for(DpGridColInfo col : getColumns()){
			result[getColumns().indexOf(col)]=col.getField().toLowerCase();
		}
		return result;
	}
	
	// Stores the command and the 0-based current record index for setTableSelection.
	private void initSelectionPar(String sID) {
			selectionKeys.put("MODE", sID);
			selectionKeys.put("ID", tblSrc.getAbsolute()-1);
		
	}
	
	// Returns a value stored before the last command, such as MODE or ID.
	public Object getSelectionKey(String ID) {
		return selectionKeys.get(ID);
	}
	
	
	// Places the cursor after a command. After DEL it returns to the same 0-based position,
	// clamped to the last record, walking from the nearer end. Example: 99 records left and
	// position 70 gives 28 steps back from the last record. EDIT only focuses the table, and ADD
	// focuses it when the new record is found. The stored MODE must exist.
	private void setTableSelection() {
		
		if(table==null||table.isDisposed())return;
			
		// Requires initSelectionPar to have stored MODE and ID first.
		String mode = selectionKeys.get("MODE").toString();
		int rowId = (Integer)selectionKeys.get("ID");
		selectionKeys.get("FWID");
		if(mode.equals("DEL")){
			int recordCount = tblSrc.getRecordCount();
			// A position past the end after deletion is clamped to the last record.
			if(rowId>recordCount-1){
				rowId = recordCount-1;
			}
			if(rowId>0){
				// Walks from the first record when the target is in the first half, else from the
				// last.
				if(rowId<recordCount/2){
					tblSrc.moveFirst();
					for(int i=0;i<rowId;i++){
						tblSrc.moveNext();
					}
				}else{
					tblSrc.movelast();
					for(int i=recordCount-1;i>rowId;i--){
						tblSrc.movePrev();
					}
				}
			}
			
			table.setFocus();
			return;
		}
		// EDIT keeps the current record and only returns focus.
		if(mode.equals("EDIT")){
			table.setFocus();
			return;
		}
		if(mode.equals("ADD")){
				// After ADD, focus returns only when the new record can be found.
				if(tblSrc.findByID(tblSrc.getAddFWID())){
					table.setFocus();
					return;
				}
		}
	}
	
	// A spreadsheet exporter for this grid, not yet run.
	public DpGridSCalcExport getSCalcExport(){
		return new DpGridSCalcExport(this);
	}
	
	// Export errors are shown as a generic message.
	public void exportToCalc(int style){
			DpGridSCalcExport exp = new DpGridSCalcExport(this);
			exp.setStyle(style);
			try {
				exp.print();
			} catch (Exception e) {
				DebetApp.showError(DebetApp.UR(Messages.getString("DpGrid.ERROR_IN_EXPORT")));
			}
	}

	// Writes the grid to an XLS file; errors are shown as a generic message.
	public void exportToXLS(String fileName){
		
			DpGridPoiXLSExport exp = new DpGridPoiXLSExport(this);
			try {
				exp.export(fileName);
			} catch (Exception e) {
				DebetApp.showError(DebetApp.UR(Messages.getString("DpGrid.ERROR_IN_EXPORT")));
			}
	}
	
	// Writes the grid to a DBF file in the given encoding; errors are shown as a generic message.
	public void exportToDBF(String fileName, String encoding){
		DpGridDBFExport exp = new DpGridDBFExport(this);
		try {
			exp.export(fileName, encoding);
		} catch (Exception e) {
			DebetApp.showError(DebetApp.UR(Messages.getString("DpGrid.ERROR_IN_EXPORT")));
		}
	}
	
	
	// Opens the grid file, appends an extention element with the alias to its first grid element,
	// and applies the whole document again. Columns from the file are added to the existing ones.
	public void addExtention(String sAlias, String sFileName) {
		sFileName = sXMLDir+sFileName;
		
		try{
			Document doc = DebetApp.openXmlFile(sFileName);
			Element eGrid = (Element) doc.getElementsByTagName("grid").item(0);
			Element ext = doc.createElement("extention");
			ext.setAttribute("alias", sAlias);
			eGrid.appendChild(ext);
			parseXML(doc.getDocumentElement());
		}catch(Exception e){
			DebetApp.showError(e.getLocalizedMessage());
		}
	}
	
	// The number of frozen data columns.
	public int getFixColCount() {
		return nFixColCount;
	}

	// Toggles the frozen column count. Setting the current count again sets it to 0. The marker
	// image moves from the old last frozen column to the new one. If the new last frozen column is
	// a button column, the method returns early and the count stays. Example: count 2,
	// setFixColCount(2) gives 0 and setFixColCount(3) gives 3.
	public void setFixColCount(int fixCol) {
		
		try{
			// Clears the marker on the previous last frozen column; bad indexes are ignored.
			vecColsInfo.get(nFixColCount-1).setImage(null);
			// This return leaves the whole method, so the count is not changed.
			if(vecColsInfo.get(fixCol-1).isButton)
				return;
			vecColsInfo.get(fixCol-1).setImage(null);
		}catch(Exception e){}
		
		try{
			// The marker image is placed only when the count actually changes to a positive value.
			String sImgPath = DebetApp.getAppPlugLoc()+"/icons" +"/knopka.ico";
			if(fixCol>0 && nFixColCount!=fixCol){
			vecColsInfo.get(fixCol-1).setImage(DebetApp.getImage(sImgPath));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(nFixColCount != fixCol)
			this.nFixColCount = fixCol;
		else
			this.nFixColCount = 0;
	}
	
	// A field shown as a column goes through the model for the edited row; other fields are
	// written straight to the record source. null arguments return false.
	public boolean setValue(String sCol, Object value){
		if(sCol==null||value==null)
			return false;
		int iCol = getColumnIndexByName(sCol);
		if(iCol==-1)
			return tblSrc.setValue(sCol,value);
		else
			return setValue(iCol, value);
	}
	
	// Writes to the row being edited.
	public boolean setValue(int iCol, Object value){
		if(value == null) 
			return false;
		return setValue(iCol, getEditableRow(), value);
	}
	
	// Adds 1 to reach the model column, passes the value through doSetContentAt and redraws the
	// cell. The value is applied only in edit mode on the selected row. Returns false on null or
	// error.
	public boolean setValue(int iCol, int iRow, Object value){
		try {
			if(value == null) 
				return false;
			
			iCol++;
			tableModel.doSetContentAt(iCol, iRow, value);
			table.redraw(iCol, iRow, 1, 1);

			return true;
		} catch (Exception e) {
			
			return false;
		}
	}
	// Clears the checks and the user-check flag, and updates the status line.
	public void clearSelected(){
		selectFwids.clear();
		isUserChecked=false;
		showSelMassage();
	}

	public boolean isInEditMode() {
		return isEditMode;
	}
	// Only the flag changes; no editor is opened or closed.
	public void setEditMode(boolean bEdit){
		isEditMode = bEdit;
	}

	// Sets the table's height hint; the next layout applies it.
	public void setHeight(Object newHeight){
		if(!(newHeight instanceof Number))
			return;
		
		int gridHeight = ((Number)newHeight).intValue();

		((GridData)table.getLayoutData()).heightHint = gridHeight;
	}
	// The initial height of model row 1, the first data row with one header row.
	public Object getRowHeight(){
		Object newHeight = tableModel.getInitialRowHeight(1);
		return newHeight;
	}
	public Composite getParent() {
		return parent;
	}

	// 1-based position of the last column equal to ci, or 0 when absent.
	public int getColNum(DpGridColInfo ci){
		int nPos = 0;
		try{
			for(int nCol = 0; nCol<vecColsInfo.size(); nCol++){
				if(vecColsInfo.get(nCol).equals(ci)){
					nPos = nCol+1;
				}
			}
			return nPos;
		}catch(Exception e){}
		return nPos;
	}

	// What is actually shown, updated by hideToolBar and showToolBar.
	public boolean isToolbarVisible() {
		return isToolbarVisible;
	}

	// Shows or hides the toolbar right away.
	public void setToolbarVisible(boolean isToolbarVisible) {
		if(isToolbarVisible)
			showToolBar();
		else
			hideToolBar();
	}

	// Lines per row forced for every data row, or -1 when rows size from content.
	public int getStaticRowspan() {
		return nStaticRowspan;
	}

	public void setStaticRowspan(int staticRowspan) {
		this.nStaticRowspan = staticRowspan;
	}

	// false skips storing the column layout when the parent is disposed.
	public void saveFormat(boolean bSave) {
		bSaveFormat = bSave;
	}
	// The status text shows the checked record count, or a fixed message when nothing is checked.
	public void showSelMassage(){
		String sMsg = Messages.getString("DpGrid.198") + String.valueOf(selectFwids.size()) + Messages.getString("DpGrid.199")+ String.valueOf(selectFwids.size()) + Messages.getString("DpGrid.200");
		// Any count of zero or less uses the fixed message.
		if(selectFwids.size()<=0) sMsg=Messages.getString("DpGrid.156");
		DebetApp.getDefault().setStatusMassage(DebetApp.UR(sMsg));
	}

	// The edit panel's toolbar, or null before createEditPanel.
	public ToolBar getToolBar() {
		return toolBar;
	}
	// создадим панель быстро поиска записей и панельку  с кнопками
	public DpFind createFindPanel(){
		// The panel lives in the coolbar, so a hidden toolbar is shown first.
		if(!isToolbarVisible){
			showToolBar();
		}
		// Created once and reused for every later quick search.
		if(finddlg==null)
			finddlg = new DpFind(this, coolBar);
		return finddlg;
	}
	// Null until createFindPanel has run.
	public DpFind getFindDlg(){
		return finddlg;
	}
	public DpFindDlg getFindDataDlg(){
		return findDataDlg;
	}
	// Falls back to the table when no other control was remembered.
	public Control getFocusControl() {
		if(focusControl == null)
			return table;
		return focusControl;
	}
	public void setFocusControl(Control newControl) {
		focusControl = newControl;
	}
	// Columns that reference a dpobject, gathered from FieldEx and parseField.
	public Vector<DpGridColInfo> getDpObjectCols(){
		return vecDpObjectCols;
	}
	public int getDpObjectCount(){
		return vecDpObjectCols.size();
	}
	// Read by the model when it is built; a change needs a rebuild.
	public boolean isHeaderVisible(){
		return !bNoHead;
	}
	public void setHeaderVisible(boolean isHeaderVisible){
		this.bNoHead= !isHeaderVisible;
	}
	// Needs the quick find panel to exist.
	public void setClearFilterHandler(Object obj, String func){
		finddlg.setClearFilterHandler(obj, func);
	}
	// Only updates the flag and the filter button's state, icon and tooltip; the data is not
	// changed.
	public void setFilter(boolean bFilter){
		isFilter = bFilter;
		if(bFilter==true){
			if(filterBtn!=null){
				filterBtn.setSelection(true);
				setIconOnButton(filterBtn,"filter_on");
				String sText = getTextCaption(Messages.getString("DpGrid.FILTEROFF"));
				filterBtn.setToolTipText(sText);
			}
		}else{
			if(filterBtn!=null){
				filterBtn.setSelection(false);
				setIconOnButton(filterBtn,"filter");
				String sText = getTextCaption(Messages.getString("DpGrid.FILTER"));
				filterBtn.setToolTipText(sText);
			}
		}
	}
	public boolean isFilter(){
		return isFilter;
	}
	public boolean isUserChecked() {
		return isUserChecked;
	}

	public boolean isFull() {
		return isFull;
	}

	// Requeries the base query, clears the checks and the filter state, and returns to the current
	// record when present. Errors are swallowed.
	public void clearFilter(){
		try{
			Object oID = tblSrc.getRowID();
			// Query 0 is the query without filters.
			tblSrc.requery(tblSrc.getQuery(0));
			this.selectFwids.clear();
			isFilter=false;
			// A record filtered out earlier may not exist, so the first record becomes current.
			if(oID!=null)
				if(!tblSrc.findByID(oID))
					tblSrc.moveFirst();
			refresh();
			setFilter(false);
			isUserChecked=false;
		}catch(Exception e){
			
		}
	}
	
	// Toggles a quick filter on one field. When a filter is active it is cleared. Otherwise
	// records whose field contains txt are selected in column nCol and the filter flag is set.
	public void runFilter(String sFldName,String txt, int nCol){
		try{
			if(isFilter){
				clearFilter();
			}else{
				Vector<String> fields = new Vector<String>();
				fields.add(sFldName);
				
				this.quikFind(fields, txt, 0, nCol, true, true);
				setFilter(true);
			}
		}catch(Exception e){
			
		}
	}
	// Unknown names give -1, which is passed on to the panel.
	public void setFindField(String sField){
	int nField =getColumnIndexByName(sField);
	setFindField(nField);		
	}
	// Needs the quick find panel; errors, such as no panel, are ignored.
	public void setFindField(int nField){
		try{
			finddlg.setFindField(nField);
		}catch(Exception e){
		
		}
	}
	// Script that fills a button column's menu, or returns true to handle the click itself.
	public void setButtonColHandler(Object handler, String sFunc) {
		buttonColHandler = handler;
		this.buttonColFunc = sFunc;
		
	}
	// Script called with the key and text of the chosen button column menu item.
	public void runButtonColMenuHandler(Object handler, String sFunc) {
		runButtonColMenuHandler = handler;
		this.runButtonColMenuFunc = sFunc;
		
		
	}
	
	// The current user's access value for the given right.
	private String getAccess(String sMode){
		return DebetApp.getDefault().getUserAccess().getAccess(sMode);
	}
}
