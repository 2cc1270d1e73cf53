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

public class DpGrid implements DragSourceListener {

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

    private Vector<DpGridColInfo> vecColsInfo = new Vector<DpGridColInfo>();
    private Vector<DpGridColInfo> vecSearchCols = new Vector<DpGridColInfo>();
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

    HashMap<String, String> condMap = new HashMap<>();
    HashMap<String, DpGridColorInfo> colorMap = new HashMap<>();
    HashMap<String, Boolean> boldMap = new HashMap<>();
    HashMap<Integer, DpGridColInfo> buttonColMap = new HashMap<>();

    private String sColorFld = "";
    private String sBoldFld = "";
    private String sImgFld = "";

    Vector<Color> colorVec = new Vector<>();
    HashMap<String, Integer> widthMap = new HashMap<>();
    HashMap<String, String> formatMap = new HashMap<>();

    DpXTable tblSrc = null;

    TableEditor editor = null;
    boolean isEditable = false;

    private HashMap<String, Object> selectionKeys = new HashMap<>();
    protected DpGridHeader header;
    int editableColumn = 0;
    int editableRow = -1;
    int currSelectedRows = -1;
    int nFontSize = -1;

    private Menu gridMenu;
    protected DpMenu currMenuObject;
    protected DpMenu dpMenuObject;

    private DpFind finddlg;

    int nShowRow = 50;
    int nTopRow = 0;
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
    String searchExpr = "";
    Vector<Object> selectFwids = new Vector<Object>();

    boolean isFull = true;
    HashMap<Integer, Object> mapIds = new HashMap<>();
    private Object objData = null;
    private HashMap<String, Object> objDataMap = new HashMap<String, Object>();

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

    private int currMouseAction = -1;
    private boolean endEditByMouse = false;
    private static int mNoAction = -1;
    private static int mLBtnDblClk = 0;
    private static int mRBtnClk = 1;
    private static int mReturn = 2;
    private int currStateMask = 0;
    private DpPopUp pop = null;
    boolean[] isShowsItems = null;
    private String[] fillingExpr = null;
    private static ImageRegistry imgReg = null;
    Logger log = Logger.getLogger("DebetPlus");

    private int charWidth = 10;
    private boolean isSQLQueryCount = false;
    int nFixColCount = 0;
    DpGridTableModel tableModel;
    Vector<KeyEvent> vecAccel = new Vector<>();
    private int nStaticRowspan = -1;
    private boolean bSaveFormat = true;
    private Control focusControl = null;
    int nCheckedCol = 1;

    ToolItem filterBtn = null;
    boolean isFilter = false;
    public boolean isTabNextOnArrow = false;

    Combo filterCombo = null;
    boolean bShowFilterCombo = true;
    public boolean bShowFindFieldsCombo = true;
    protected boolean isF2Edit = false;

    boolean isUserChecked = false;
    boolean isRedNegative = true;
    private Vector<DpGridColInfo> vecDpObjectCols = new Vector<>();

    public DpGrid() {

    }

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

        @Override
        protected void onMouseDown(MouseEvent e) {

            if (isEditMode) {
                endEditByMouse = true;
            }
            super.onMouseDown(e);
            endEditByMouse = false;
        }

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

        public Point getCellByCoordinates(int x, int y) {
            return this.calcNonSpanColumnNum(x, y);
        }

    }
}
