/*
 * Paints one spreadsheet cell in a KTable using an Apache POI cell style. It turns the style's
 * alignment and wrap settings into the renderer's alignment, lets the parent text renderer paint
 * the cell, then draws per-side borders whose widths come from the XlsTableModel. The style lives
 * in a field that callers must set before drawCell runs for each cell. With no style, text is
 * left-aligned and vertically centered. drawCell casts its model to XlsTableModel, so only that
 * model type works here.
 */
package org.ixvefen.DebetApp.DpControls.spreadsheet;

import de.kupzog.ktable.KTableModel;
import de.kupzog.ktable.SWTX;
import de.kupzog.ktable.renderers.TextCellRenderer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class XlsCellRenderer extends TextCellRenderer {
	CellStyle cellStyle = null;

	public CellStyle getCellStyle() {
		return cellStyle;
	}
	public void setCellStyle(CellStyle cellStyle) {
		this.cellStyle = cellStyle;
	}
	public XlsCellRenderer(int style) {
		super(style);
	}
	public void drawCell(GC gc, Rectangle rect, int col, int row,
			Object content, boolean focus, boolean fixed, boolean clicked,
			KTableModel model) {
		
		if (content == null) {
			content = "";
		}
		
		short align = 0;
		short valign = 0;
		// KTable alignment flags: 1 = left, 4 = right, 7 = center; 16 = top, 32 = bottom, 48 = middle
		int al = 1;
		int val = 48;
		if(cellStyle != null){
			align = cellStyle.getAlignment();
			valign = cellStyle.getVerticalAlignment();
		}
		if(align == CellStyle.ALIGN_RIGHT)
			al = 4;
		else if(align == CellStyle.ALIGN_CENTER)
			al = 7;
		else if(align == CellStyle.ALIGN_GENERAL && cellStyle != null &&
				!isTextCell((XlsTableModel)model, col, row) &&
				cellStyle.getDataFormatString().indexOf('@') == -1){
			al = 4;
		}
		if(valign == CellStyle.VERTICAL_BOTTOM)
			val = 32;
		else if(valign == CellStyle.VERTICAL_TOP)
			val = 16;
		if(cellStyle != null && cellStyle.getWrapText())
			al |= 0x900;
		setAlignment(al | val);
		super.drawCell(gc, rect, col, row, content, focus, fixed, clicked, model);
		// Borders come after the parent paint so that the background fill in drawCellContent
		// cannot cover the top and left lines, which lie inside rect.
		this.drawBorder(gc, rect, col, row, content, focus, fixed, clicked, (XlsTableModel)model);
	}

	private boolean isTextCell(XlsTableModel model, int col, int row) {
		// POI returns null for rows or cells that were never created, and these count as non-text.
		Row xlsRow = model.workSheet.getRow(row);
		Cell cell = xlsRow == null ? null : xlsRow.getCell(col);
		return cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING;
	}

	//костылизировано для нескольких размеров линий
	protected void drawBorder(GC gc, Rectangle rect, int col, int row,
			Object content, boolean focus, boolean fixed, boolean clicked, XlsTableModel model) {
		int oldWidth = gc.getLineWidth();
		int width;
		// A side is drawn only when its width is above zero. The bottom and right lines sit one
		// pixel outside rect.
		width = model.getBorderBottom(col, row);
		if(width > 0){
			gc.setLineWidth(width);
			gc.drawLine(rect.x, rect.y + rect.height + 1,
					rect.x + rect.width + 1, rect.y + rect.height + 1);
		}
		width = model.getBorderTop(col, row);
		if(width > 0){
			gc.setLineWidth(width);
			gc.drawLine(rect.x , rect.y, rect.x + rect.width + 1, rect.y);
		}
		width = model.getBorderLeft(col, row);
		if(width > 0){
			gc.setLineWidth(width);
			gc.drawLine(rect.x , rect.y, rect.x, rect.y + rect.height + 1);
			gc.setLineWidth(oldWidth);
		}
		width = model.getBorderRight(col, row);
		if(width > 0){
			gc.setLineWidth(width);
			gc.drawLine(rect.x + rect.width + 1, rect.y,
					rect.x + rect.width + 1, rect.y + rect.height + 1);
			gc.setLineWidth(oldWidth);
		}
		// Restores the original width so later drawing with this GC is unaffected.
		gc.setLineWidth(oldWidth);
	}
	
	// default grid lines are not drawn; borders come from the cell styles
	protected Rectangle drawDefaultSolidCellLine(GC gc, Rectangle rect,
			Color vBorderColor, Color hBorderColor) {
		// Returns rect unchanged, so the whole area stays available for content.
		return rect;
	}
	protected void drawCellContent(GC gc, Rectangle rect, String text,
			Image img, Color textColor, Color backColor) {
		gc.setBackground(backColor);
		gc.setForeground(textColor);
		gc.fillRectangle(rect);
		// The same alignment value serves for both text and image, and the text is inset one pixel
		// on every side.
		SWTX.drawTextImage(gc, text, getAlignment(), img,
				getAlignment(), rect.x + 1, rect.y + 1, rect.width - 2,
				rect.height - 2);
	}
}
