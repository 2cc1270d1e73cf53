/*
 * Adapts an Apache POI sheet to a read-only KTable model. Column widths and row heights from the
 * sheet are converted to pixels, and cell text is formatted by a POI DataFormatter. Frozen panes
 * become fixed rows and columns, and each cell in a merged region is mapped to the region's
 * top-left cell. One shared renderer is reconfigured for each cell with its style, a cached SWT
 * font and a cached palette colour, and the width of each edge's border is resolved against the
 * neighbouring cell.
 */
package org.ixvefen.DebetApp.DpControls.spreadsheet;

import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableDefaultModel;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.PaneInformation;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public class XlsTableModel extends KTableDefaultModel {
	Sheet workSheet = null;
	/**
	 * This single renderer is returned for every cell; doGetCellRenderer resets and reconfigures
	 * it on each call.
	 */
	XlsCellRenderer renderer = new XlsCellRenderer(16);
	Point dpi = null;
	DataFormatter df = null;
	public XlsTableModel(Sheet workSheet) {

		this.workSheet = workSheet;
		dpi = Display.getDefault().getDPI();
		df = new DataFormatter(Locale.getDefault());
	}
	public int getFixedHeaderRowCount() {
		return 0;
	}
	public int getFixedSelectableRowCount() {
		if(workSheet == null)
			return 0;
		PaneInformation pi = workSheet.getPaneInformation();
		if(pi == null)
			return 0;
		// A frozen pane's horizontal split position is the number of rows kept fixed at the top; a
		// split that is not frozen gives no fixed rows.
		if(pi.isFreezePane()){
			return pi.getHorizontalSplitPosition();
		}
		return 0;
	}
	public int getFixedHeaderColumnCount() {
		return 0;
	}
	public int getFixedSelectableColumnCount() {
		if(workSheet == null)
			return 0;
		PaneInformation pi = workSheet.getPaneInformation();
		if(pi == null)
			return 0;
		if(pi.isFreezePane()){
			
			return pi.getVerticalSplitLeftColumn();
		}
		return 0;
	}
	public boolean isColumnResizable(int col) {
		return false;
	}
	public boolean isRowResizable(int row) {
		return false;
	}

	public int getRowHeightMinimum() {
		return 0;
	}

	public int getInitialColumnWidth(int column) {
		int ret = 0;
		try{
			// Scales the POI width by 10/325, so a width of 2560 gives 78 px. An exception or a
			// non-positive result falls back to the sheet's default width with the same scaling.
			ret = workSheet.getColumnWidth(column) * 10 / 325;
		}catch(Exception e){}
		
		if(ret <= 0)
			ret = workSheet.getDefaultColumnWidth() * 10 / 325;
		return ret;
	}

	public int getInitialRowHeight(int row) {
		int ret = 0;
		try{
			// Converts points to pixels: 15 pt on a 96 dpi screen gives 20 px. For an undefined
			// row getRow returns null, and the resulting exception is swallowed so the default row
			// height is used.
			ret = (int)(workSheet.getRow(row).getHeightInPoints() * dpi.y / 72.0f);
		}catch(Exception e){}
		
		if(ret <= 0)
			ret = (int)(workSheet.getDefaultRowHeightInPoints() * dpi.y / 72.0f);
		return ret;
	}
	public Object doGetContentAt(int col, int row) {
		
		Row xlsRow = workSheet.getRow(row);
		if(xlsRow == null)
			return null;
		Cell cell = xlsRow.getCell(col);
		if(cell == null)
			return null;
		String ret = POI_getStringCellValue(cell);
		return ret;
	}
	public Object POI_getCellValue(Cell cell)
	{
		if(cell.getCellType() == Cell.CELL_TYPE_BLANK)
			return "";
		else if(cell.getCellType() == Cell.CELL_TYPE_BOOLEAN)
			return (cell.getBooleanCellValue()) ? true : false;
		else if(cell.getCellType() == Cell.CELL_TYPE_ERROR)
			return "";
		else if(cell.getCellType() == Cell.CELL_TYPE_FORMULA)
			return cell.getCellFormula();
		else if(cell.getCellType() == Cell.CELL_TYPE_NUMERIC){
			return cell.getNumericCellValue();
		}else if(cell.getCellType() == Cell.CELL_TYPE_STRING)
			return cell.getStringCellValue();
		else return "";
	}
	/**
	 * The raw value is only checked for null; the text shown is what DataFormatter produces for
	 * the cell in the default locale.
	 */
	public String POI_getStringCellValue(Cell cell){
		Object cellValue = POI_getCellValue(cell);
		if(cellValue == null)
			return "";
		return df.formatCellValue(cell);
	}
	/**
	 * Maps a POI border style to a line width in pixels: thick gives 4, every other listed style
	 * gives 1, and no border or an unlisted style gives 0.
	 */
	public int getBorderWidth(short borderType){
		switch (borderType) {
		case CellStyle.BORDER_THIN:
			return 1;
		case CellStyle.BORDER_DOTTED:
			return 1;
		case CellStyle.BORDER_MEDIUM_DASH_DOT_DOT:
			return 1;
		case CellStyle.BORDER_SLANTED_DASH_DOT:
			return 1;
		case CellStyle.BORDER_DASHED:
			return 1;
		case CellStyle.BORDER_THICK:
			return 4;
		case CellStyle.BORDER_MEDIUM:
			return 1;
		case CellStyle.BORDER_HAIR:
			return 1;
		case CellStyle.BORDER_MEDIUM_DASH_DOT:
			return 1;
		case CellStyle.BORDER_MEDIUM_DASHED:
			return 1;
		case CellStyle.BORDER_DOUBLE:
			return 1;
		case CellStyle.BORDER_DASH_DOT_DOT:
			return 1;
		case CellStyle.BORDER_DASH_DOT:
			return 1;

		default:
			return 0;
		}
	}
	/**
	 * An edge shared by two cells takes the wider of the two borders, so a thin top (1) under a
	 * cell with a thick bottom (4) gives 4. Row 0 has no cell above to consult.
	 */
	public int getBorderTop(int col, int row){
		int retWidth = 0, nbWidth = 0;
		CellStyle cs = getCellStyle(col, row);
		if(cs != null){
			retWidth = getBorderWidth(cs.getBorderTop());
		}
		if(row > 0){
			cs = getCellStyle(col, row - 1);
			if(cs != null)
				nbWidth = getBorderWidth(cs.getBorderBottom());
		}
		return Math.max(retWidth, nbWidth);
	}
	public int getBorderBottom(int col, int row){
		int retWidth = 0, nbWidth = 0;
		CellStyle cs = getCellStyle(col, row);
		if(cs != null){
			retWidth = getBorderWidth(cs.getBorderBottom());
		}
		cs = getCellStyle(col, row + 1);
		if(cs != null)
			nbWidth = getBorderWidth(cs.getBorderTop());
		return Math.max(retWidth, nbWidth);
	}
	public int getBorderLeft(int col, int row){
		int retWidth = 0, nbWidth = 0;
		CellStyle cs = getCellStyle(col, row);
		if(cs != null){
			retWidth = getBorderWidth(cs.getBorderLeft());
		}
		if(col > 0){
			cs = getCellStyle(col - 1, row);
			if(cs != null)
				nbWidth = getBorderWidth(cs.getBorderRight());
		}
		return Math.max(retWidth, nbWidth);
	}
	public int getBorderRight(int col, int row){
		int retWidth = 0, nbWidth = 0;
		CellStyle cs = getCellStyle(col, row);
		if(cs != null){
			retWidth = getBorderWidth(cs.getBorderRight());
		}
		cs = getCellStyle(col + 1, row);
		if(cs != null)
			nbWidth = getBorderWidth(cs.getBorderLeft());
		return Math.max(retWidth, nbWidth);
	}
	public CellStyle getCellStyle(int col, int row){
		Row xlsRow = workSheet.getRow(row);
		if(xlsRow == null)
			return null;
		Cell cell = xlsRow.getCell(col);
		if(cell == null)
			return null;
		return cell.getCellStyle();
	}
	
	public KTableCellEditor doGetCellEditor(int col, int row) {
		return null;
	}

	public void doSetContentAt(int col, int row, Object value) {
		
	}

	/**
	 * The shared renderer is reset first so that a style, font or background left from the
	 * previous cell does not carry over to a cell without a style.
	 */
	public KTableCellRenderer doGetCellRenderer(int col, int row) {
		
		renderer.setCellStyle(null);
		renderer.setFont(null);
		renderer.setBackground(renderer.COLOR_BACKGROUND);
		Row xlsRow = workSheet.getRow(row);
		if(xlsRow != null){
			Cell cell = xlsRow.getCell(col);
			if(cell != null){
				CellStyle cellStyle = cell.getCellStyle();
				if(cellStyle != null){
					renderer.setCellStyle(cellStyle);
					renderer.setFont(getFont(cellStyle.getFontIndex()));
					// The style's fill foreground colour becomes the background; an index with no
					// palette entry leaves the default background.
					Color bgColor = getColor(cellStyle.getFillForegroundColor());
					if(bgColor != null)
						renderer.setBackground(getColor(cellStyle.getFillForegroundColor()));
				}
			}
			
		}
		
		return renderer;
	}
	public int doGetRowCount(){
		// Counts one row beyond the last sheet row, so a last row index of 9 gives 11 rows.
		return workSheet.getLastRowNum() + 1 + 1;
	}
	/**
	 * The code adds one to each row's getLastCellNum and one more at the end, so a widest row with
	 * getLastCellNum 5 gives 7 columns.
	 */
	public int doGetColumnCount(){
		int ret = 0;
		int lastRow = workSheet.getLastRowNum();
		for(int i = 0; i <= lastRow; i++){
			Row row = workSheet.getRow(i);
			if(row != null)
				ret = Math.max(ret, row.getLastCellNum()+1);
		}
		return ret + 1;
	}
	
	//мерджинг ячеек
	public Point doBelongsToCell(int col, int row){
		int n = workSheet.getNumMergedRegions();
		for (int i = 0; i < n; i++) {
			org.apache.poi.ss.util.CellRangeAddress address = workSheet.getMergedRegion(i);
			if (address.isInRange(row, col)) {
				return new Point(address.getFirstColumn(), address.getFirstRow());
			}
		}
		return super.doBelongsToCell(col, row);
	}
	
	HashMap<Short, org.eclipse.swt.graphics.Font> mapFont = new HashMap<Short, org.eclipse.swt.graphics.Font>();
	/**
	 * Each font is created once per POI font index and cached. Italic and bold can combine, and
	 * any boldweight above normal counts as bold.
	 */
	public org.eclipse.swt.graphics.Font getFont(short idx){
		if(mapFont.get(idx) != null)
			return mapFont.get(idx);
		if(workSheet == null)
			return null;
		org.apache.poi.ss.usermodel.Font poiFont = workSheet.getWorkbook().getFontAt(idx);
		String name = poiFont.getFontName();
		int height = poiFont.getFontHeightInPoints(), style = SWT.NORMAL;
		if(poiFont.getItalic())
			style = SWT.ITALIC;
		if(poiFont.getBoldweight() > org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_NORMAL)
			style |= SWT.BOLD;
		org.eclipse.swt.graphics.Font font;
		font = new org.eclipse.swt.graphics.Font(null, name, height, style);
		mapFont.put(idx, font);
		return font;
	}
	HashMap<Integer, org.eclipse.swt.graphics.Color> mapColor = new HashMap<Integer, org.eclipse.swt.graphics.Color>();
	/**
	 * Colours come from the HSSF palette by index and are cached. An index missing from the
	 * palette returns null and is not cached, so it is looked up again on every call.
	 */
	public org.eclipse.swt.graphics.Color getColor(int idx){
		if(mapColor.get(idx) != null)
			return mapColor.get(idx);
		java.util.Map tableColor = HSSFColor.getIndexHash();
		HSSFColor poiColor = (HSSFColor)tableColor.get(idx);
		if(poiColor == null){
			return null;
		}
		short[] rgb = poiColor.getTriplet();
		org.eclipse.swt.graphics.Color color;
		color = new org.eclipse.swt.graphics.Color(null, rgb[0], rgb[1], rgb[2]);
		
		mapColor.put(idx, color);
		return color;
		
	}
}
