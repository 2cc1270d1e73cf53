package org.ixvefen.AlexL.DpGrid;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableDefaultModel;
import de.kupzog.ktable.KTableModel;
import de.kupzog.ktable.SWTX;
import de.kupzog.ktable.editors.KTableCellEditorCheckbox2;
import de.kupzog.ktable.renderers.CheckableCellRenderer;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import org.ixvefen.AlexL.JDBCManager.DpMTable;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.IDpTableEditCtrl;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.nebula.widgets.collapsiblebuttons.ColorCache;
import org.eclipse.swt.widgets.Display;

public class DpGrid implements DragSourceListener {
	KTable table;
	private Vector<DpGridColInfo>	vecColsInfo = new Vector<DpGridColInfo>();
	DpXTable	tblSrc = null;
	protected DpGridHeader header;
	int			editableColumn = 0;
	int			editableRow = -1;
	int			currSelectedRows = -1;
	int			nFontSize = -1;
	public boolean bNoHead = false;
	boolean 	isEditMode = false;
	private Object 	checkHandler = null;
	private String 	checkHandlerFunc = "";
	private JSEngine jsEng = new JSEngine();
	Vector<Object> selectFwids = new Vector<Object>();
	HashMap<Integer,Object> mapIds = new HashMap<Integer, Object>();
	private int charWidth = 10;
	private boolean isSQLQueryCount = false;



	DpGridTableModel	tableModel;
	/** для определения параметров выделения строк в таблице **/
	int	nCheckedCol = 1;
	boolean		isUserChecked = false;
	class DpGridTableModel extends KTableDefaultModel {
		int	nGridRowCount = -1;
		int	nHeaderRowCountRow = -1;
		Vector<Integer>	vecWrapColl = new Vector<Integer>();
		HashMap<String,String> cashvalues = new HashMap<String,String>();
		private final DpFixedCellRenderer m_fixedRenderer = new DpFixedCellRenderer(16);
		private final DpTextCellRenderer m_textRenderer = new DpTextCellRenderer(32);

		Color defBackground = null;
		Color defForeground = null;
		Font defFont = null;
		Font boldFont = null;
		int nRowHeight = 18;
		boolean	isAddMode = false;
		boolean isCreatedFont = false;

		public DpGridTableModel(){
			initialize();

			m_fixedRenderer.setAlignment(2359);

			defBackground = m_textRenderer.getBackground();
			defForeground = m_textRenderer.getForeground();
			defFont = m_textRenderer.getFont();
			
			/** Устанавливаем шрифты **/
			if (defFont == null) defFont = Display.getCurrent().getSystemFont();
			if (nFontSize != -1){
				FontData fd = defFont.getFontData()[0];
				fd.setHeight(nFontSize);
				defFont = new Font(null, fd);
				isCreatedFont = true;
			}
			GC gc = new GC(table);
			gc.setFont(defFont);
			Point p = gc.stringExtent("A");
			nRowHeight = p.y+2;
			charWidth = gc.getAdvanceWidth('w');
			gc.dispose();


			for (int i = 0; i < vecColsInfo.size(); i++) {
				if (vecColsInfo.get(i).sAttr.indexOf("w") != -1)
					vecWrapColl.add(i);
			}
			nHeaderRowCountRow = header.getFullRowCount();
			if (bNoHead) nHeaderRowCountRow = 0;

			m_fixedRenderer.setFont(defFont);


			FontData fd = defFont.getFontData()[0];
			fd.setStyle(1);
			boldFont = new Font(null, fd);

		}

		public void dispose(){
			if (boldFont != null && !boldFont.isDisposed())
				boldFont.dispose();
			if (isCreatedFont)
				defFont.dispose();
		}

		@Override
		public Object doGetContentAt(int col, int row) {
			if ((row < getHeaderRowCount()) && (col<nCheckedCol))
				return "";
			if (col < nCheckedCol) {
				try {
					Object id = null;
					if (mapIds.containsKey(row+1-getHeaderRowCount())){
						id = mapIds.get(row+1-getHeaderRowCount());
					}else {
						tblSrc.setAbsolute(row+1-getHeaderRowCount());
						id = tblSrc.getRowID();
						mapIds.put(row+1-getHeaderRowCount(), id);
					}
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
			if (!isEditMode || editableRow != row)
				oValue = cashvalues.get(col + "|" + row);
			if (oValue != null){
				// кеширование
				return oValue;
			}

			if (isEditMode && editableRow == row ||
					!cashvalues.containsKey(col + "|" + row)){
				DpGridColInfo ci =(DpGridColInfo)vecColsInfo.get(col-nCheckedCol);
				if (ci == null)
					return "";

				if (row < getHeaderRowCount()) {
					try {
						String capt = "";
						
						Point p = getFieldBeginPoint(ci, col);
						if (p.y > row){
							FieldGroup fg = ci.getGroup();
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

					String sField = ci.field;
					if (sField == null || sField.equals("")) {
						return "";
					}
					tblSrc.setAbsolute(row+1-getHeaderRowCount());
					Object obj = null;
					obj = tblSrc.getValue(sField);
					if (obj instanceof Boolean) {
						ci.isCheck = true;
					} else if (obj instanceof Date) {
						ci.isDate = true;
					}
					String sValue = DpFormatter.convFieldtoString(obj, ci.getFormat(), ci.getAttributes());
					if (ci.getEditOptonCount()>0){
						for (Object objValue : ci.getEditOptions().keySet())
						{
							if (objValue.equals(obj)){
								sValue = (String)ci.getEditOptions().get(objValue);
								break;
							}
						}

					}

					cashvalues.put(col + "|" + row, sValue);
					return sValue;
				}
			}
			return "";
		}

		DpTableCellEditor	tableEditor = null;

		@Override
		public KTableCellEditor doGetCellEditor(int col, int row) {
			if ((col >= nCheckedCol) && (row >= getHeaderRowCount())){
				DpGridColInfo ci =(DpGridColInfo)vecColsInfo.get(col-nCheckedCol);
				if (isEditMode 	// Режим редактирования
					&& ci.getAttributes().contains("e")) // И колонка в которую мы попали редактируется
				{
					boolean bLast = findNextEdColumn(col-nCheckedCol) == -1;
					tableEditor = new DpTableCellEditor(ci,tblSrc.getValue(ci.getField()),bLast,DpGrid.this);
					return tableEditor;
				} else
					return null;
			}else
			if (row < getHeaderRowCount())
				return null;
			Image img = CheckableCellRenderer.IMAGE_CHECKED;
			Rectangle imgBounds = img.getBounds();
			Point sensible = new Point(imgBounds.width, imgBounds.height);
			return new KTableCellEditorCheckbox2(sensible, 7, 48);
		}

		public DpTableCellEditor getEditor() {
			return tableEditor;
		}

		public void setEditor(DpTableCellEditor editor) {
			this.tableEditor = editor;
		}



		@Override
		public void doSetContentAt(int col, int row, Object value) {
			if (col >= nCheckedCol){
				// работает только для выделенной строки
				if (isEditMode && row == currSelectedRows){
					DpGridColInfo ci =(DpGridColInfo)vecColsInfo.get(col-nCheckedCol);
					if (ci != null)
					{
						editableColumn = col-1;
						editableRow = row;
						tblSrc.setAbsolute(row+1-getHeaderRowCount());
						tblSrc.setValue(ci.getField(), value);
						boolean alreadyMaped = false;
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
							runSaveHandler(ci.getField());
						}if (!alreadyMaped) cashvalues.put(col+"|"+row, value.toString());



						if (tblSrc instanceof DpMTable){
							((DpMTable)tblSrc).requaryTie();
						}
						/// Перерисовываем даные
						Rectangle rect = table.getVisibleCells();
						table.redraw(rect.x, currSelectedRows, rect.width,1);

					}
				}

				//value - новое значение
				return;
			}
			tblSrc.setAbsolute(row+1-getHeaderRowCount());
			Object id = tblSrc.getRowID();
			if (id == null)
				return;
			Boolean bVal = false;
			if (value != null && value instanceof Boolean){
				bVal = (Boolean)value;
			}

			if (bVal)
				selectFwids.add(id);
			else
				selectFwids.removeElement(id);
			if (checkHandler != null){
				Object ret = jsEng.callObjectMethod(checkHandler, checkHandlerFunc, new Object[]{id,bVal,this});
				if (ret instanceof Boolean)
					bVal = (Boolean)ret;
			}
			isUserChecked = true;
			showSelMassage();
		}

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

		public int getHeaderRowCount() {
			return nHeaderRowCountRow;
		}

		@Override
		public int getFixedHeaderRowCount() {
			return nHeaderRowCountRow;
		}

		@Override
		public int doGetColumnCount() {
			return vecColsInfo.size() + nCheckedCol;
		}

		public  Color o2007blueTop = ColorCache.getColor(111,193,255);
		public  Color o2007blueMid = ColorCache.getColor(40,90,255);
		public  Color o2007blueBot = ColorCache.getColor(51,153,255);
		public  Color o2007SilvTop = ColorCache.getColor(200,200,200);
		public  Color o2007SilvMid = ColorCache.getColor(130,130,155);
		public  Color o2007SilvBot = ColorCache.getColor(200,200,200);
		public  Color listBGColor = Display.getDefault().getSystemColor (25);

		public  boolean isGradient = false;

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



		class DpCheckableCellRenderer extends CheckableCellRenderer {
		    public Color borderColor = ColorCache.getColor(193,193,193);

			public DpCheckableCellRenderer(int style) {
				super(style);
			}

			@Override
			public void drawCell(GC gc, Rectangle rect, int col, int row,
					Object content, boolean focus, boolean fixed, boolean clicked, KTableModel model) {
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

		class DpTextCellRenderer extends TextCellRenderer {
		    public Color borderColor = ColorCache.getColor(193,193,193);

			public DpTextCellRenderer(int style) {
				super(style);
			}
			Image image = null;
			@Override
			public void drawCell(GC gc, Rectangle rect, int col, int row,
					Object content, boolean focus, boolean fixed, boolean clicked, KTableModel model) {
				applyFont(gc);
				int actRow = -1;
				if (table.getCellSelection().length > 0){
					actRow = table.getCellSelection()[0].y;
					int x = table.getCellSelection()[0].x;
				}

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
		class DpImageCellRenderer extends DpTextCellRenderer {

			public DpImageCellRenderer(int style) {
				super(style);
			}
			@Override
			public void drawCell(GC gc, Rectangle rect, int col, int row,
					Object content, boolean focus, boolean fixed, boolean clicked, KTableModel model) {
				super.drawCell(gc, rect, col, row, "", focus, fixed, clicked, model);
			}
		}
		class DpFixedCellRenderer extends FixedCellRenderer {

			public DpFixedCellRenderer(int style) {
				super(style);
			}
			Image image = null;

			@Override
			protected void drawCellContent(GC gc, Rectangle rect, int col,
					int row, Object content, KTableModel model, Color bgColor, Color fgColor) {
		        int x = 0;
		        int y = 0;

				if (image != null)
				{
					Rectangle rectimg = image.getBounds();
					x = rect.x;
					y = rect.y+(rect.height-rectimg.height)/2;
					rect.width = rect.width - rectimg.width;
					rect.x += rectimg.width;
				}
				drawCellContent(gc, rect, content.toString(), null, fgColor, bgColor);

				if (image != null){
					gc.drawImage(image, x, y);
				}
			}

			public Image getImage() {
				return image;
			}

			public void setImage(Image image) {
				this.image = image;
			}
		}
	}
}
