/*
 * Builds a POI sheet with a title merged over three columns, 59 rows whose second cell holds a
 * number in a yellow 0.00 style, and a frozen first row. It shows the sheet in a DpSpreadsheet
 * inside a 400x300 shell and checks the table's model, its cell rectangles and the pixels it
 * prints. The test is skipped through an assumption when no display can be opened, and the shell
 * is disposed whether the checks pass or fail.
 */
package org.ixvefen.DebetApp.DpControls.spreadsheet;

import static org.junit.Assert.*;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Assume;
import org.junit.Test;

/** A POI sheet shown by the spreadsheet control (needs a display: Xvfb in CI). */
public class DpSpreadsheetTest {

	@Test
	public void showsSheetWithFormatsMergedCellsFrozenRowAndFill() {
		Display display = null;
		try {
			display = Display.getDefault();
		} catch (Throwable e) {
			Assume.assumeNoException("no display", e);
		}
		HSSFWorkbook wb = new HSSFWorkbook();
		Sheet sheet = wb.createSheet();
		sheet.createRow(0).createCell(0).setCellValue("Title");
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));
		CellStyle st = wb.createCellStyle();
		st.setDataFormat(wb.createDataFormat().getFormat("0.00"));
		st.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		st.setFillPattern(CellStyle.SOLID_FOREGROUND);
		for (int i = 1; i < 60; i++) {
			Row row = sheet.createRow(i);
			row.createCell(0).setCellValue("row " + i);
			Cell cell = row.createCell(1);
			cell.setCellValue(1234.5 * i);
			cell.setCellStyle(st);
		}
		sheet.createFreezePane(0, 1);

		Shell shell = new Shell(display);
		try {
			shell.setLayout(new FillLayout());
			shell.setSize(400, 300);
			DpSpreadsheet sp = new DpSpreadsheet(shell, SWT.NONE);
			sp.setSheet(sheet);
			shell.open();
			// Runs the event loop until no events are pending, so the shell is laid out and
			// painted before any cell is measured.
			while (display.readAndDispatch())
				;
			// Arguments are column then row, so (1,1) is the cell holding 1234.5 shown in the 0.00
			// format; either decimal separator is accepted, since the separator depends on the
			// locale.
			assertTrue(sp.table.getModel().getContentAt(1, 1).toString().matches("1234[.,]50"));
			// Column 2 of the title row lies inside the merged range, so it reports the rectangle
			// of the whole range, three column widths wide.
			Rectangle merged = sp.table.getCellRect(2, 0);
			assertEquals(sp.table.getCellRect(0, 0), merged);
			assertEquals(sp.table.getCellRect(0, 1).width * 3, merged.width);

			// After scrolling, row 20 is the first visible scrolling row, while the frozen title
			// row keeps its place at the top.
			sp.table.scroll(0, 20);
			assertEquals(20, sp.table.getVisibleCells().y);
			assertEquals(0, sp.table.getCellRect(0, 0).y); // the frozen row stays
			Rectangle r = sp.table.getCellRect(1, 20);
			// The table is printed into an off-screen image, and the pixel just inside cell (1,20)
			// must be the yellow fill.
			Image img = new Image(display, sp.table.getSize().x, sp.table.getSize().y);
			GC gc = new GC(img);
			sp.table.print(gc);
			gc.dispose();
			ImageData data = img.getImageData();
			img.dispose();
			assertEquals(new RGB(255, 255, 0), data.palette.getRGB(data.getPixel(r.x + 2, r.y + 2)));
		} finally {
			shell.dispose();
		}
	}
}
