/*
 * Fills a spreadsheet template with report data through the office UNO API, then saves, previews
 * or prints it, or leaves it open for editing. print loads the form file, runs printSheet on each
 * sheet and then acts on the inherited save, preview and print flags. printSheet finds a stop
 * marker and the control rows below it, and replaces cells starting with '*' by values from
 * setField. It hands each "*+" data block to printRows, which repeats the template rows once per
 * record of a table fetched from the script engine and writes all values in one setDataArray call.
 * Rows are deleted and inserted as it goes, so methods return the row index the caller continues
 * from, and rTbl and nSkipRecords carry the current table between printSheet and the value and
 * page-break helpers.
 */
package org.ixvefen.DebetApp.DpPrint;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.chart.XChartDocument;
import com.sun.star.chart.XDiagram;
import com.sun.star.container.XNameAccess;
import com.sun.star.document.XEmbeddedObjectSupplier;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.sheet.CellDeleteMode;
import com.sun.star.sheet.XCellAddressable;
import com.sun.star.sheet.XCellRangeAddressable;
import com.sun.star.sheet.XCellRangeData;
import com.sun.star.sheet.XSheetCellCursor;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XUsedAreaCursor;
import com.sun.star.table.CellAddress;
import com.sun.star.table.CellRangeAddress;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellRange;
import com.sun.star.table.XColumnRowRange;
import com.sun.star.table.XTableChart;
import com.sun.star.table.XTableCharts;
import com.sun.star.table.XTableChartsSupplier;
import com.sun.star.uno.UnoRuntime;

import java.util.Vector;

import org.ixvefen.AlexL.JDBCManager.DpCTable;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.graphics.Point;

/**
 * The DpSCalcPrint uses to print a spreadsheet document using a macro form.
 */
public class DpSCalcPrint extends DpOfficePrint {
    /** Spreadsheet document descriptor.
     */
    XSpreadsheetDocument xSprSheetDoc = null;
    /** Document must be opened to edit.
     */
    boolean bEdit = false;
    /** String control parameter of end processing.
     */
    String szStop = "*****"; 
    /**
     * Row table of the data block or cross header being expanded; printSheet sets it, and
     * getExprArray, getValueArray and getArrayPageBreak read it and move its cursor, so they must
     * run after it is assigned.
     */
    private DpXTable rTbl;
    /** Records skipped at the start of the data table.
     */
    private int nSkipRecords = 0;

    /** Create a new instance of spreadsheet printing
     *
     * @param app    The DpSCalcPrint uses this application model and document model.
     */
    public DpSCalcPrint(DebetApp app) {
        super(app);
    }

    /** Makes spreadsheet document from a template added with generated data.
     * Document converted: opened, possible edit, saved, printed, or showed to user.
     */
    public void print() {
        try {
            //Load document
            com.sun.star.lang.XComponent xSpreadsheetComponent =
                    getDocument(getFormFile());
            xSprSheetDoc = (com.sun.star.sheet.XSpreadsheetDocument)
                    UnoRuntime.queryInterface(
                    com.sun.star.sheet.XSpreadsheetDocument.class,
                    xSpreadsheetComponent);
            // Reset for each run so that an EDIT DOCUMENT marker found in an earlier document does
            // not keep this one open.
            bEdit = false;
            // Get the collection of sheets in this spreadsheetDocument.
            com.sun.star.sheet.XSpreadsheets xSpreadsheets =
                    xSprSheetDoc.getSheets();
            try {
                //Process document
                String[] names = xSpreadsheets.getElementNames();
                // A document without sheets returns here, before the save, preview, print and
                // close steps, so it stays loaded.
                if (names.length == 0)
                    return;
                // Sheets are filled one at a time, in the order returned by getElementNames; a
                // null sheet is skipped.
                for (int i = 0; i < names.length; i++) {
                    Object oSheet = xSpreadsheets.getByName(names[i]);
                    if (oSheet != null)
                        printSheet(oSheet);
                }
            } catch (Exception ex) {
                // An exception in one sheet stops the remaining sheets, but the code below still
                // saves, previews or prints what was produced.
                System.err.println("DpSCalcPrint: " + ex.getMessage());
            }
            //Save if possible
            if (isSave) {
                // The save runs before printing or preview, so the stored file holds the filled
                // data whether or not it is printed.
                storeDocComponent(xSpreadsheetComponent, sSaveFile);
            }
            //Preview if possible and needed
            if (bEdit && isPrint)
                return;
            // When a sheet asked for editing and printing was requested, the method returned above
            // and the document stays open. The preview branch also leaves it open, and only the
            // print branch closes it.
            if (isPreview) {
                dispathHelper.executeDispatch(xDispatchProvider, ".uno:PrintPreview", "", 0,
                	new PropertyValue[0]);
            } else {
                //Print if needed
                if (isPrint)
                    quickPrint(xSpreadsheetComponent);
                //Close document
                close(xSpreadsheetComponent);
            }
        } catch (Exception e) {
            app.setStatusMassage(e.getMessage());
            System.err.println("DpSCalcPrint: " + e.getMessage());
        }
    }
    
    /** Locate the lower right point of the used area on the spreadsheet
     */
    protected Point getSheetSize(XSpreadsheet xSheet) throws Exception {
        // The cursor spans from the start to the end of the used area, and its range end is turned
        // into exclusive bounds. A used area ending at E20 gives EndColumn 4 and EndRow 19, so the
        // point is (5, 20): x counts columns and y counts rows.
        XSheetCellCursor xCursor = xSheet.createCursor();
        XUsedAreaCursor xUsedCursor = (XUsedAreaCursor)
            UnoRuntime.queryInterface(XUsedAreaCursor.class, xCursor);
        xUsedCursor.gotoStartOfUsedArea(false);
        xUsedCursor.gotoEndOfUsedArea(true);
        XCellRangeAddressable xSheetRange = (XCellRangeAddressable)
            UnoRuntime.queryInterface(XCellRangeAddressable.class, xCursor);
        CellRangeAddress cellRangeAddress = xSheetRange.getRangeAddress();
        int iY = cellRangeAddress.EndRow + 1;
        int iX = cellRangeAddress.EndColumn + 1;
        return new Point(iX, iY);
    }

    /** Process the spreadsheet
     * Cells beginning with '*', value-calculated field or macro.
     * Calls external functions
     */
    private void printSheet(Object oSheet) throws com.sun.star.lang.IndexOutOfBoundsException {
        // 100 columns by 50 rows are the bounds used when the used area cannot be read.
        int i, j, iX = 100, iY = 50;
        XSpreadsheet xSpreadsheet =
                (XSpreadsheet)UnoRuntime.queryInterface(
                XSpreadsheet.class, oSheet);
        try {
            Point pt = getSheetSize(xSpreadsheet);
            iX = pt.x;
            iY = pt.y;
        } catch (Exception e) {
            e.printStackTrace();
        }
        int iDstY = 0, nRowOnPage;
        XCell maDst = null;
        String sValue, sFormula, sBreakExpr;
        Vector vColumn;
        // First pass: column A is scanned for the stop marker. Its row index becomes nUsedRows,
        // the end of the template, and if no marker exists nUsedRows stays at the full used
        // height.
        nRowOnPage = 0; sBreakExpr = ""; int nUsedRows = iY;
        for (i = 0; i < iY; i++) {
            maDst = xSpreadsheet.getCellByPosition(0, i);
            sValue = maDst.getFormula();
            if (sValue.equals(szStop)) {
                nUsedRows = i;
                // Only the five rows after the stop marker are checked for a PAGE BREAK= setting,
                // and a later match overrides an earlier one.
                for (j = 1; j <= 5; j++) {
                    maDst = xSpreadsheet.getCellByPosition(0, i + j);
                    sFormula = maDst.getFormula();
                    // "PAGE BREAK=40" sets nRowOnPage to 40, which forces a new page every 40
                    // copied records. "PAGE BREAK=*expr" keeps "*expr" with its asterisk as
                    // sBreakExpr, and getArrayPageBreak strips the asterisk before evaluating it.
                    // A value that does not parse is reported and ignored.
                    if ((sFormula != null) && (sFormula.length() >= 11) && (sFormula.substring(0, 11).equals("PAGE BREAK="))) {
                        try {
                            // An expression after "PAGE BREAK=" starts with '*', otherwise it is a row count
                            if (sFormula.substring(11, 12).equals("*")) {
                                sBreakExpr = sFormula.substring(11);
                            } else {
                                nRowOnPage = Integer.parseInt(maDst.getFormula().substring(11));
                            }
                        } catch (Exception ex) {
                            System.out.println(ex.getMessage());
                        }
                    }
                }
                break;
            }
        }
        // Data table begin process
        for (i = 1; i < iY; i++, iDstY++) {
            // Process a data-row
            for (j = 0; j < iX; j++) {
                // Process a cell
                maDst = xSpreadsheet.getCellByPosition(j, iDstY);
                // Second pass: i counts template rows from 1, while iDstY is the real sheet row,
                // which drifts from i once rows are deleted or a data block is inserted. The stop
                // marker is recognised only in the first row, where it ends the column range, or
                // in column A of later rows, where it ends the pass.
                if (!(((1 == i) || (j == 0)) && maDst.getFormula().equals(szStop))) {
                    sValue = maDst.getFormula() + "";
                    // A cell with one or more characters after '*' is a command. "*CROSSH…" widens
                    // a cross header, "*=" deletes the row, "*+…" starts a data block, and any
                    // other text is a field expression.
                    if ((sValue.length() > 1) && (sValue.charAt(0) == '*')) {
                        if ((sValue.length() >= 7) && (sValue.substring(1, 7).equals("CROSSH"))) {
                            // The header uses the default table, fetched with an empty alias. Each
                            // column added by makeCross widens iX, so later cells and rows also
                            // cover the new columns.
                            rTbl = getRTable("");
                            iX += makeCross(xSpreadsheet, (DpCTable) rTbl, maDst, j, iDstY);
                        } else if (sValue.equals("*=")) {
                            // Delete row
                            removeRow(xSpreadsheet, iDstY);
                        } else if ((sValue.length() >= 2) && (sValue.substring(1, 2).equals("+"))) {
                            // "*+MOVE" uses the default alias and skips the first record. "*+name"
                            // selects the table registered under that alias. The marker row is
                            // deleted, so the first template row moves up to iDstY.
                            String sRowID = sValue.substring(2).equals("MOVE") ? "" : sValue.substring(2);
                            setActiveRTableAlias(sRowID);
                            removeRow(xSpreadsheet, iDstY);
                            rTbl = getRTable(sRowID);
                            // With "*+MOVE", the first record is consumed here. nSkipRecords = 1
                            // makes the helpers skip it again after their own MoveFirst, and
                            // nRecords shrinks by one to match.
                            int nRecords = (rTbl != null) ? rTbl.getRowCount() : 0;
                            nSkipRecords = 0;
                            if ((rTbl != null) && (sValue.length() > 2) && (sValue.substring(2).equals("MOVE"))) {
                                nRecords--;
                                rTbl.MoveNext();
                                nSkipRecords = 1;
                            }
                            // printRows returns the last written row, so the loop resumes on the
                            // row after the block. The growth of the block is added to nUsedRows
                            // so the stop position follows the shifted rows, and setting j to iX
                            // ends this row's column loop.
                            int iDstYOld = iDstY;
                            iDstY = printRows(xSpreadsheet, j, iDstY, iX, nUsedRows, nRecords, nRowOnPage, sBreakExpr);
                            nUsedRows += (iDstY - iDstYOld);
                            j = iX;
                        } else {
                            // If column expression, replace it on a calculated value
                            sValue = setField(sValue.substring(1));
                            // A result such as "0123" is written as "'0123" so the spreadsheet
                            // keeps the leading zero as text instead of converting it to 123.
                            if ((sValue != null) && !sValue.equals("") && (sValue.charAt(0) == '0')) {
                                // Prefix a value with a leading zero by an apostrophe,
                                // so the spreadsheet keeps it as text, p.e. "'0123".
                                sValue = "'" + sValue;
                            }
                            maDst.setFormula(sValue);
                        }
                    }
                } else {
                    // Stop marker: clear it in the first row, otherwise delete the row
                    if (i == 1) {
                        // In the first row, the marker's column becomes the width limit iX for all
                        // later rows and for the data blocks.
                        maDst.setFormula("");
                        iX = j;
                    } else {
                        // In a later row, the marker row is deleted and iY = i ends the outer loop
                        // after its increment.
                        removeRow(xSpreadsheet, iDstY);
                        iY = i;
                    }
                    break;
                }
            }
        }
        // The last processed row can hold the EDIT DOCUMENT command. It is removed, and print
        // later keeps the document open instead of printing it.
        maDst = xSpreadsheet.getCellByPosition(0, iDstY - 1);
        if (maDst.getFormula().equals("EDIT DOCUMENT")) {
            // This service command opens a document to editing
            // The document is then left open instead of being printed
            removeRow(xSpreadsheet, iDstY - 1);
            bEdit = true;
        }
        // The cell is read again because deleting the EDIT DOCUMENT row can move a chart or
        // page-break command into the same row index.
        maDst = xSpreadsheet.getCellByPosition(0, iDstY - 1);
        sFormula = maDst.getFormula();
        if ((sFormula != null) && (sFormula.length() >= 11)) {

            // The chart type is the text between the first and last double quotes, or else the
            // first and last single quotes. Without quotes the type is empty and the column list
            // starts after '('. For example, "PASTE CHART(1,3)" gives an empty type and the
            // columns 1 and 3.
            if (sFormula.substring(0, 11).equals("PASTE CHART")) {
                String sTmp = "";
                String sChartType;
                String sPar = maDst.getFormula();
                int fstPos = sPar.indexOf('\"');
                int lstPos = sPar.lastIndexOf('\"');
                if (fstPos != -1 && lstPos != -1) {
                    sChartType = sPar.substring(fstPos + 1, lstPos);
                    sPar = maDst.getFormula().substring(lstPos + 1);
                } else {
                    fstPos = sPar.indexOf("'");
                    lstPos = sPar.lastIndexOf("'");
                    if (fstPos != -1 && lstPos != -1) {
                        sChartType = sPar.substring(fstPos + 1, lstPos);
                        sPar = maDst.getFormula().substring(lstPos + 1);
                    } else {
                        sChartType = "";
                        fstPos = sPar.indexOf("(");
                        sPar = maDst.getFormula().substring(fstPos + 1);
                    }
                }
                sTmp = "";
                vColumn = new Vector();
                // Digits are collected until ',' or ')' and each group is parsed as an integer
                // column index; characters after the last ')' are never parsed. Any non-digit
                // inside a group makes parseInt throw, and that exception leaves this method.
                for (int i2 = 0; i2 < sPar.length(); i2++) {
                    if (sPar.charAt(i2) == ',' || sPar.charAt(i2) == ')') {
                        vColumn.add(Integer.parseInt(String.valueOf(sTmp)));
                        sTmp = "";
                    } else {
                        sTmp = sTmp + sPar.charAt(i2);
                    }
                }
                // The command row is deleted before the chart ranges are built, so iDstY - 2 is
                // the last data row above the removed command.
                removeRow(xSpreadsheet, iDstY - 1); //chart
                // Get the chart
                XTableChartsSupplier chartSheet = (XTableChartsSupplier)
                        UnoRuntime.queryInterface(XTableChartsSupplier.class, xSpreadsheet);
                // Each listed column becomes its own data series, running from sheet row 3 (index
                // 2) down to that last data row.
                CellRangeAddress[] cAdress = new CellRangeAddress[vColumn.size()];
                for (int i2 = 0; i2 < vColumn.size(); i2++) {
                    cAdress[i2] = new CellRangeAddress();
                    cAdress[i2] = createCellRangeAddress(xSpreadsheet,
                            Integer.valueOf(vColumn.elementAt(i2) + "").intValue(),
                            2,
                            Integer.valueOf(vColumn.elementAt(i2) + "").intValue(),
                            iDstY - 2);
                }
                // The title comes from evaluating the field "text", and nUsedRows places the chart
                // below the data. The return skips the page-break check below, so a chart and a
                // trailing PAGE BREAK row do not both apply.
                printChart(sChartType, setField("text"), chartSheet, cAdress, true, true, nUsedRows);
                return;
            } else if (sFormula.substring(0, 11).equals("PAGE BREAK=")) {
                // The PAGE BREAK setting was read in the first pass; its row is only removed here
                // so it does not appear in the output.
                removeRow(xSpreadsheet, iDstY - 1); //delete the PAGE BREAK row
            }
        }
    }

    /**
     * Expands a "*CROSSH" header cell into one column per record of the cross table's column
     * table, and returns how many columns were added.
     */
    private int makeCross(XSpreadsheet xSpreadsheet, DpCTable rTbl, XCell cell, int col, int row) {
        String sVal = cell.getFormula();
        // The remaining text after the seven characters of "*CROSSH" is the field expression
        // evaluated for each column.
        sVal = sVal.substring(7);
        DpXTable cTbl = rTbl.getCol();
        cTbl.MoveFirst();
        int nRow = cTbl.getRecordCount();
        // The source is a one-cell range; column 2, row 4 gives "C5:C5".
        String sSourseRange = getCellName(col) + String.valueOf(row + 1) + ":" +
                getCellName(col) + String.valueOf(row + 1);
        XCellRange cellRange = xSpreadsheet.getCellRangeByName(sSourseRange);
        XColumnRowRange colRows = (XColumnRowRange)
                UnoRuntime.queryInterface(XColumnRowRange.class, cellRange);
        // The template column's width is read once so each added column can match it; if the read
        // fails, widths are left unchanged.
        Object colObj, oWidth = null;
        try {
            colObj = colRows.getColumns().getByIndex(0);
            XPropertySet xColProps = (XPropertySet)
                    UnoRuntime.queryInterface(XPropertySet.class, colObj);
            oWidth = xColProps.getPropertyValue("Width");
        } catch (Exception e1) {
        }
        // For each column record, cells after the first are copied from the template cell so they
        // keep its format, and then the cell at (col + i, row) gets the value of setField while
        // the column cursor rests on that record.
        for (int i = 0; i < nRow; i++) {
            String sDstRange = getCellName(col + i) + String.valueOf(row + 1) + ":" +
                    getCellName(col + i) + String.valueOf(row + 1);
            if (i > 0) {
                copyRange(xSpreadsheet, sSourseRange, sDstRange);
                if (oWidth != null) {
                    cellRange = xSpreadsheet.getCellRangeByName(sDstRange);
                    colRows = (XColumnRowRange)
                            UnoRuntime.queryInterface(XColumnRowRange.class, cellRange);
                    try {
                        colObj = colRows.getColumns().getByIndex(0);
                        XPropertySet xColProps = (XPropertySet)
                                UnoRuntime.queryInterface(XPropertySet.class, colObj);
                        xColProps.setPropertyValue("Width", oWidth);
                    } catch (Exception e11) {
                    }
                }
            }
            String sValue = setField(sVal);
            if ((sValue != null) && !sValue.equals("") && (sValue.charAt(0) == '0')) {
                sValue = "'" + sValue;
            }
            try {
                cell = xSpreadsheet.getCellByPosition(col + i, row);
                cell.setFormula(sValue);
            } catch (com.sun.star.lang.IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            // The cursor advances after each value, so with 3 records the cells C5, D5 and E5 get
            // the values of the first, second and third records.
            cTbl.moveNext();
        }
        // The return value is the number of added columns: 3 records give 2. An empty column table
        // gives -1, which narrows the caller's width.
        return nRow - 1;
    }

    /**
     * preview the document
     *
     * @param  xSpreadsheetComponent    the document to print
     * @return                          true if a preview is done, false if an error occurs
     */
    public boolean printPreview(com.sun.star.lang.XComponent xSpreadsheetComponent) {
        // The preview command is sent through the inherited dispatch provider. On failure the
        // message goes to the status line and false is returned.
        try {
            dispathHelper.executeDispatch(xDispatchProvider,
                    ".uno:PrintPreview",
                    "",
                    0,
                    new PropertyValue[0]);
            return true;
        } catch (Exception e) {
            app.setStatusMassage(e.getMessage());
            System.err.println("DpSCalcPrint.printPreview: " + e.getMessage());
            return false;
        }
    }

    /**
     * print the document
     *
     * @param  xSpreadsheetComponent    the document to print
     * @return                          true if a printing is done, false if an error occurs
     */
    public boolean quickPrint(com.sun.star.lang.XComponent xSpreadsheetComponent) {
        try {
            // An empty property array prints with the document's current printer settings.
            com.sun.star.view.XPrintable xPrint =
                    (com.sun.star.view.XPrintable) UnoRuntime.queryInterface(
                    com.sun.star.view.XPrintable.class, xSpreadsheetComponent);
            xPrint.print(new PropertyValue[0]);
            return true;
        } catch (Exception e) {
            app.setStatusMassage(e.getMessage());
            System.err.println("DpSCalcPrint.quickPrint: " + e.getMessage());
            return false;
        }
    }

    /**
     * Save the document
     *
     * @param  xDoc         the document to save
     * @param  sFile        the file in MSOffice format
     */
    protected void storeDocComponent(com.sun.star.lang.XComponent xDoc, String sFile) throws Exception {
        try {
            com.sun.star.frame.XStorable xStorable =
                    (com.sun.star.frame.XStorable) UnoRuntime.queryInterface(
                    com.sun.star.frame.XStorable.class, xDoc);
            // The document is always written with the "MS Excel 97" filter, whatever extension
            // sFile has.
            PropertyValue[] storeProps = new PropertyValue[1];
            storeProps[0] = new PropertyValue();
            storeProps[0].Name = "FilterName"; //$NON-NLS-1$
            storeProps[0].Value = "MS Excel 97";  //$NON-NLS-1$
            String storeUrl = "file:///" + sFile.replace('\\', '/');  //$NON-NLS-1$
            xStorable.storeAsURL(storeUrl, storeProps);
        } catch (Exception e) {
            System.err.println("DpSCalcPrint.storeDocComponent: " + e.getMessage());
        }
    }

    /**
     * Close the document
     *
     * @param  xSpreadsheetComponent    the document to close
     */
    public void close(com.sun.star.lang.XComponent xSpreadsheetComponent) {
        try {
            // The component is closed through its model's XCloseable. If either interface is
            // missing, the method returns quietly and the document stays open.
            com.sun.star.frame.XModel xModel = (com.sun.star.frame.XModel)
                UnoRuntime.queryInterface(com.sun.star.frame.XModel.class,
                    xSpreadsheetComponent);
            if (xModel == null)
                return;
            com.sun.star.util.XCloseable xCloseable = (com.sun.star.util.XCloseable)
                UnoRuntime.queryInterface(com.sun.star.util.XCloseable.class,
                        xModel);
            if (xCloseable == null)
                return;
                        
            // If the first close attempt fails, runClose retries it.
            if (!close(xCloseable))
                runClose(xCloseable);
        } catch (Exception e) {
        }    
    }
    
    private boolean close(com.sun.star.util.XCloseable xCloseable) {
        try {
            // Passing false keeps ownership with the caller. A close listener can then veto with
            // an exception, which is reported and turned into false.
            xCloseable.close(false);
            return true;
        } catch (Exception e) {
            System.err.println("DpSCalcPrint.close: " + e.toString());
            return false;
        }    
        
    }
    
    private void runClose(final com.sun.star.util.XCloseable xCloseable) {
        // Up to five more attempts are made, one second apart, and it stops at the first success.
        for (int sec = 5; sec > 0; sec--) {
            try {
                timeDelay(1);
            } catch (Exception e) {
                continue;
            }    
            if (close(xCloseable))
                return;
        }
    }
    
    private void timeDelay(int sec) {
        // Busy-waits on the system clock until the elapsed whole seconds, by integer division of
        // milliseconds, reach sec. The thread keeps running the whole time.
        long startTime = new java.util.Date().getTime();
        long curTime = new java.util.Date().getTime();
        long timeDelay = 0;
        while (timeDelay < sec) {
            curTime = new java.util.Date().getTime();
            timeDelay = (curTime-startTime)/1000;
        }    
    }    

    /**
     * Expands one data block. The template rows start at nStartRow and end before a "*-" row in
     * column nStartCol. They are repeated once per record, filled with evaluated values, filtered
     * by a visibility column and given page breaks. The method returns the last output row.
     */
    private int printRows(XSpreadsheet xSpreadsheet, int nStartCol, int nStartRow, int nEndCol,
        int nUsedRow, int nRecords, int nRowOnPage, String sBreakExpr) {
        int nRowHeight = 0;
        XCell xCell;
        // The template height is counted up to the "*-" end marker, which is removed. With two
        // template rows and the marker at nStartRow + 2, nRowHeight is 2. Without a marker, the
        // count runs to nUsedRow.
        for (int i = nStartRow + 1; i < nUsedRow; i++) {
            try {
                nRowHeight++;
                xCell = xSpreadsheet.getCellByPosition(nStartCol, i);
                if (xCell.getFormula().equals("*-")) {
                    removeRow(xSpreadsheet, i);
                    break;
                }
            } catch (Exception e) {
                System.err.println("DpSCalcPrint.printRows: " + e.getMessage());
            }
        }
        // nRow is the first row below the template. Everything from there to nUsedRow, across the
        // used columns, is content that must stay below the data.
        int nRow = nStartRow + nRowHeight;
        String sSourseRange = "A" + String.valueOf(nRow + 1) + ":" +
                getCellName(nEndCol) + String.valueOf(nUsedRow + 1);
        String sDestAddr = "";
        // For more than one record, that trailing content is moved down by (nRecords - 1) *
        // nRowHeight rows to leave room. With nStartRow 10, height 2 and 5 records, it moves from
        // row index 12 to index 20, which is "A21".
        if (nRecords > 1) {
            sDestAddr = "A" + String.valueOf(nRow + 1 + (nRecords - 1) * nRowHeight);
            moveRange(xSpreadsheet, sSourseRange, sDestAddr);
        } else if (nRecords == 1) {
            sDestAddr = sSourseRange;
        } else if (nRecords == 0) {
            // With no records, all template rows are deleted. The return value is the row above
            // the block, so the caller's increment lands on the row that moved up into its place.
            for (int r = 0; r < nRowHeight; r++) {
                removeRow(xSpreadsheet, nStartRow);
            }
            return nStartRow - 1;
        }
        // The template expressions are read before any copying, and "*CROSSR" cells are widened
        // into per-column expressions at this point.
        String[][] exprArr = getExprArray(xSpreadsheet, nStartCol, nEndCol - 1, nRowHeight, nStartRow);
        String sourseRange = "A" + String.valueOf(nStartRow + 1) + ":" + getCellName(nEndCol) +
                String.valueOf(nStartRow + nRowHeight);
        // The page-break array is computed before the copy thread starts, because both this and
        // getValueArray move rTbl's cursor.
        int[] rowsBreakArr = getArrayPageBreak(nRecords, sBreakExpr, nEndCol - nStartCol, nRowHeight);
        final int rowHeight = nRowHeight;
        Thread thread;
        // The worker thread copies the template block (with formats) into each following record
        // slot. Row n starts at nStartRow + n * rowHeight, and every nRowOnPage-th copy starts a
        // new page.
        thread = new Thread() {
            public void run() {
                for (int n = 1; n < nRecords; n++) {
                    String sDestAddr = "A" + String.valueOf(nStartRow + n * rowHeight + 1);
                    copyRange(xSpreadsheet, sourseRange, sDestAddr);
                    if ((nRowOnPage > 0) && (n % nRowOnPage == 0)) {
                        XCellRange cellRange = xSpreadsheet.getCellRangeByName(sDestAddr);
                        XColumnRowRange colRows = (XColumnRowRange)
                                UnoRuntime.queryInterface(XColumnRowRange.class, cellRange);
                        Object objRow;
                        try {
                            objRow = colRows.getRows().getByIndex(0);
                            XPropertySet xColProps = (XPropertySet)
                                    UnoRuntime.queryInterface(XPropertySet.class, objRow);
                            xColProps.setPropertyValue("IsStartOfNewPage", true);
                        } catch (Exception e2) {
                        }
                    }
                }
            }
        };
        thread.start();
        // Values are evaluated on this thread while the copies are made. The join below waits for
        // the copies, so setDataArray does not race the copy operations.
        Object[][] valueArr = getValueArray(nRecords, exprArr, nEndCol - nStartCol, nRowHeight);
        try {
            thread.join();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        // nEnd is the last row of the output block, before any filtered rows are removed.
        int nEnd = nStartRow + nRecords * nRowHeight - 1;
        try {
            // All values are written in one call. The array has nRecords * nRowHeight rows and
            // nEndCol - nStartCol columns, which matches this range.
            XCellRange xCellRange = xSpreadsheet.getCellRangeByPosition(nStartCol, nStartRow,
                    nEndCol - 1, nStartRow + nRecords * nRowHeight - 1);
            XCellRangeData xData = (XCellRangeData)
                    UnoRuntime.queryInterface(XCellRangeData.class, xCellRange);
            xData.setDataArray(valueArr);
        } catch (Exception ex1) {
            System.err.println(ex1.getMessage());
        }
        String sFormula;
        Vector vRemoved = new Vector();
        // The last column acts as a visibility flag. A row whose value ends with "false" is
        // deleted, and one ending with "true" has the flag cleared. The loop runs bottom-up so
        // deletions do not shift rows that are still to be visited, and each deleted index is
        // remembered to correct the break rows.
        for (int n = nStartRow + nRecords * nRowHeight - 1; n >= nStartRow; n--) {
            try {
                xCell = xSpreadsheet.getCellByPosition(nEndCol - 1, n);
                sFormula = xCell.getFormula();
                if ((sFormula != null) && sFormula.endsWith("false")) {
                    removeRow(xSpreadsheet, n);
                    vRemoved.add(Integer.valueOf(n));
                    nEnd--;
                } else if ((sFormula != null) && sFormula.endsWith("true")) {
                    xCell.setFormula("");
                }
            } catch (Exception e) {
            }
        }
        // Unused slots of the page-break array stay 0, so only record indices above zero count as
        // breaks.
        Boolean isNull = true;
        for (int i = 0; i < rowsBreakArr.length; i++) {
            if (rowsBreakArr[i] > 0) {
                isNull = false;
            }
        }
        if (!isNull) {
            for (int n = 1; n + 1 < nRecords; n++) {
                // The break goes at the start of record n + 1's block, so record n ends its page.
                // Each removed row above that point moves it up one. With nStartRow 10, height 2
                // and n 3, that is row 18, or 17 if one row above it was removed.
                int nBreakRow = nStartRow + (n + 1) * nRowHeight;
                for (int r = 0; r < vRemoved.size(); r++) {
                    if (((Integer) vRemoved.elementAt(r)).intValue() < nStartRow + (n + 1) * nRowHeight) {
                        nBreakRow--;
                    }
                }
                sDestAddr = "A" + String.valueOf(nBreakRow + 1);
                if ((sBreakExpr != "") && (nBreakRow <= nEnd) && isInIntArray(rowsBreakArr, n)) {
                    XCellRange cellRange = xSpreadsheet.getCellRangeByName(sDestAddr);
                    XColumnRowRange colRows = (XColumnRowRange)
                            UnoRuntime.queryInterface(XColumnRowRange.class, cellRange);
                    Object objRow;
                    try {
                        objRow = colRows.getRows().getByIndex(0);
                        XPropertySet xColProps = (XPropertySet)
                                UnoRuntime.queryInterface(XPropertySet.class, objRow);
                        xColProps.setPropertyValue("IsStartOfNewPage", true);
                    } catch (Exception e2) {
                    }
                }
            }
            // nEnd has been reduced by one for each removed row.
            return nEnd;
        }
        return nEnd;
    }

    /**
     * Adds an embedded chart named "MyChart" over the given column ranges, unless one with that
     * name already exists on the sheet. bCol and bRow are passed as the column- and row-header
     * flags.
     */
    private void printChart(String sChartType, String sChartTitle, XTableChartsSupplier aSheet,
            CellRangeAddress[] aAddresses, Boolean bCol,
            Boolean bRow, int nRows) {
        String sType;
        String sChartName = "MyChart";
        XTableCharts aChartCollection = aSheet.getCharts();
        XNameAccess aChartCollectionNA = (XNameAccess)
                UnoRuntime.queryInterface(XNameAccess.class, aChartCollection);
        if (aChartCollectionNA != null) {
            if (!aChartCollectionNA.hasByName(sChartName)) {
                // add a new chart image to the chart image collection of the spreadsheet

                // set the chart image rectangle in 1/100th mm ("hmm")
                com.sun.star.awt.Rectangle aRect = new com.sun.star.awt.Rectangle();
                aRect.X = 0;
                // Sizes are in 1/100 mm. The chart is 150 mm wide and 93 mm high and starts 4.5 mm
                // per row below the top; for nRows 20, Y is 9450.
                aRect.Y = (nRows + 1) * 450;
                aRect.Width = 15000;
                aRect.Height = 9300;
                aChartCollection.addNewByName(sChartName, aRect, aAddresses, bCol, bRow);
                try {
                    XTableChart aTableChart = (XTableChart)
                            UnoRuntime.queryInterface(XTableChart.class,
                            aChartCollectionNA.getByName(sChartName));
                    // The chart document is reached through the embedded object of the table
                    // chart, and its diagram type is picked from the type text, ignoring case.
                    XChartDocument aChartDocument = (XChartDocument)
                            UnoRuntime.queryInterface(XChartDocument.class,
                            ((XEmbeddedObjectSupplier)
                            UnoRuntime.queryInterface(XEmbeddedObjectSupplier.class, aTableChart)).getEmbeddedObject());
                    // create a new diagram
                    if (sChartType.toUpperCase().equals("BAR")) {
                        sType = "com.sun.star.chart.BarDiagram";
                    } else if (sChartType.toUpperCase().equals("AREA")) {
                        sType = "com.sun.star.chart.AreaDiagram";
                    } else if (sChartType.toUpperCase().equals("LINE")) {
                        sType = "com.sun.star.chart.LineDiagram";
                    } else if (sChartType.toUpperCase().equals("PIE")) {
                        sType = "com.sun.star.chart.PieDiagram";
                    } else if (sChartType.toUpperCase().equals("DONUT")) {
                        sType = "com.sun.star.chart.DonutDiagram";
                    } else if (sChartType.toUpperCase().equals("NET")) {
                        sType = "com.sun.star.chart.NetDiagram";
                    } else if (sChartType.toUpperCase().equals("XY")) {
                        sType = "com.sun.star.chart.XYDiagram";
                    } else if (sChartType.toUpperCase().equals("STOCK")) {
                        sType = "com.sun.star.chart.StockDiagram";
                    } else {
                        // An empty or unknown type falls back to a bar diagram.
                        sType = "com.sun.star.chart.BarDiagram";
                    }
                    // The diagram service has to be created by the chart document's own factory
                    // before it can be set on that document.
                    XMultiServiceFactory aFact = (XMultiServiceFactory)
                            UnoRuntime.queryInterface(XMultiServiceFactory.class, aChartDocument);
                    XDiagram xDiagram = (XDiagram)UnoRuntime.queryInterface(XDiagram.class,
                            aFact.createInstance(sType));
                    // set the created diagram
                    aChartDocument.setDiagram(xDiagram);
                    // The evaluated title "0" suppresses setting a title.
                    if (!sChartTitle.equals("0")) {
                        XPropertySet oTPS = (XPropertySet)
                                UnoRuntime.queryInterface(XPropertySet.class, aChartDocument.getTitle());
                        oTPS.setPropertyValue("String", sChartTitle);
                    }
                } catch (Exception ex) {
                    System.err.println(ex.getMessage());
                }
            }
        }
    }

    /**
     * the method reads the cell expressions of a data row block
     *
     * @param  xSpreadsheet    the spreadsheet
     * @param  nStartCol       start column
     * @param  nEndCol         end column
     * @param  nRow            number of rows
     * @param  nStartRow       start row
     * @return                 expression array
     */
    private String[][] getExprArray(XSpreadsheet xSpreadsheet, int nStartCol, int nEndCol, int nRow, int nStartRow) {
        // Reads the template formulas of nRow rows and columns nStartCol..nEndCol, both inclusive,
        // into a rows × columns array. A "*CROSSR" cell is widened into one cell per record of the
        // column table.
        int nCols = (nEndCol - nStartCol) + 1;
        XCell xCell;
        String[][] exprArr = new String[nRow][nEndCol - nStartCol + 1];
        for (int i = 0; i < nRow; i++) {
            for (int j = 0; j < nCols; j++) {
                try {
                    xCell = xSpreadsheet.getCellByPosition(nStartCol + j, nStartRow + i);
                    String sExpr = xCell.getFormula();
                    // rTbl is cast to a cross table here, so "*CROSSR" only works when the current
                    // row table is one.
                    if (sExpr.equals("*CROSSR")) {
                        DpXTable cTbl = ((DpCTable) rTbl).getCol();
                        String sSourseRange =
                                getCellName(nStartCol + j) + String.valueOf(nStartRow + i + 1) + ":" +
                                getCellName(nStartCol + j) + String.valueOf(nStartRow + i + 1);
                        cTbl.moveFirst();
                        int nCrossCols = cTbl.getRecordCount();
                        for (int cf = 0; cf < nCrossCols; cf++) {
                            String sDstRange =
                                    getCellName(nStartCol + j + cf) + String.valueOf(nStartRow + i + 1) + ":" +
                                    getCellName(nStartCol + j + cf) + String.valueOf(nStartRow + i + 1);
                            if (cf > 0) {
                                copyRange(xSpreadsheet, sSourseRange, sDstRange);
                            }
                            // Each widened cell becomes the expression "*r" followed by the
                            // record's fcolid value. It is written both to the sheet and to the
                            // array that getValueArray later evaluates.
                            String sValue = "*r" + cTbl.getValue("fcolid").toString();
                            if ((sValue != null) && !sValue.equals("") && (sValue.charAt(0) == '0')) {
                                sValue = "'" + sValue;
                            }
                            sExpr = sValue;
                            try {
                                xCell = xSpreadsheet.getCellByPosition(nStartCol + j + cf, nStartRow + i);
                                xCell.setFormula(sValue);
                            } catch (com.sun.star.lang.IndexOutOfBoundsException e) {
                                e.printStackTrace();
                                }
                            cTbl.moveNext();
                            exprArr[i][j + cf] = sExpr;
                        }
                        // The widened columns are skipped; an empty column table still advances by
                        // one column.
                        j += Math.max(nCrossCols, 1) - 1;
                    } else {
                        exprArr[i][j] = sExpr;
                    }
                } catch (Exception e) {
                    // Any failure reading a cell leaves an empty expression in that slot.
                    exprArr[i][j] = "";
                }
            }
        }
        return exprArr;
    }

    private Object[][] getValueArray(int nRec, String[][] exprArr, int nCol, int nRow) {
        // Evaluates the expressions for each record into rows nR * nRow + i. The record cursor is
        // rewound and moved past the skipped first record so that the output rows line up with the
        // copied template blocks.
        Object[][] ret = new Object[nRec * nRow][nCol];
        rTbl.MoveFirst();
        for (int s = 0; s < nSkipRecords; s++) {
            rTbl.MoveNext();
        }
        for (int nR = 0; nR < nRec; nR++) {
            for (int i = 0; i < nRow; i++) {
                for (int j = 0; j < nCol; j++) {
                    String sValue = "";
                    String sExpr = exprArr[i][j];
                    if ((sExpr != null) && (sExpr.length() > 0) && (sExpr.charAt(0) == '*')) {
                        sValue = setField(sExpr.substring(1));
                    } else {
                        sValue = sExpr;
                    }

                    Object oVal = sValue;
                    // Values are stored as numbers unless they are null or have a leading zero
                    // that is not followed by '.'. "0123" stays text, while "0.5" and "0" become
                    // numbers, and text that does not parse stays a string.
                    boolean isNotNumber = ((sValue == null) || ((sValue.length() > 1) && (sValue.charAt(0) == '0') && sValue.charAt(1) != '.'));

                    if (!isNotNumber)
                    {
                        try {
                            oVal = Double.parseDouble(sValue);
                        } catch (Exception e) {
                        }
                    }
                    ret[(nR * nRow) + i][j] = oVal;
                }
            }
            // The cursor advances once per record, after all template rows for that record are
            // filled.
            rTbl.MoveNext();
        }
        return ret;
    }

    private int[] getArrayPageBreak(int nRec, String expr, int nCol, int nRow) {
        // Evaluates the break expression once per record and collects, packed at the front, the
        // indices of records for which it returns "true". Unused slots stay 0, and without a '*'
        // expression no record is collected.
        int[] ret = new int[nRec];
        rTbl.MoveFirst();
        for (int s = 0; s < nSkipRecords; s++) {
            rTbl.MoveNext();
        }
        int k = 0;
        for (int nR = 0; nR < nRec; nR++) {
            for (int i = 0; i < nRow; i++) {
                String sValue = "";
                // The same expression is evaluated for every column of every template row until it
                // returns "true", so one match is enough to mark the record.
                for (int j = 0; j < nCol; j++) {
                    sValue = "";
                    String sExpr = expr;
                    if ((sExpr != null) && (sExpr.length() > 0) && (sExpr.charAt(0) == '*')) {
                        sValue = setField(sExpr.substring(1));
                    }
                    if ("true".equals(sValue)) {
                        break;
                    }
                }
                if ("true".equals(sValue)) {
                    ret[k] = nR;
                    k++;
                    break;
                }
            }
            rTbl.MoveNext();
        }
        return ret;
    }

    private DpXTable getRTable(String sRowID) {
        Object ret;
        // The row table is obtained from the script object by alias; the empty string selects the
        // default table.
        ret = getJSEngine().callObjectMethod(jsPrt,
                "getRTable", new Object[]{sRowID});
        return (DpXTable) ret;
    }

    private void setActiveRTableAlias(String sAlias) {
        // Tells the script object which alias the following field evaluations use.
        getJSEngine().callObjectMethod(jsPrt,
                "setActiveRTableAlias", new Object[]{sAlias});
    }
    
    /**
     * Remove a cell range from the spreadsheet
     *
     * @param  xSpreadsheet    the spreadsheet
     * @param  sAddr           the cell range address
     */
    private void removeRange(XSpreadsheet xSpreadsheet, String sAddr) {
        // Deletes whole sheet rows covering the named range, and the rows below move up.
        com.sun.star.sheet.XCellRangeMovement xMovement =
                (com.sun.star.sheet.XCellRangeMovement) UnoRuntime.queryInterface(
                com.sun.star.sheet.XCellRangeMovement.class,
                xSpreadsheet);
        xMovement.removeRange(createCellRangeAddress(xSpreadsheet, sAddr),
                CellDeleteMode.ROWS);
    }

    /**
     * move a cell range from one address to another
     *
     * @param  xSpreadsheet    the spreadsheet
     * @param  sFromAddr       the source cell range address
     * @param  sToAddr         the destination cell range address
     */
    private void moveRange(XSpreadsheet xSpreadsheet, String sFromAddr, String sToAddr) {
        // Moves the source range so its top-left lands on the single-cell address sToAddr.
        com.sun.star.sheet.XCellRangeMovement xMovement =
                (com.sun.star.sheet.XCellRangeMovement) UnoRuntime.queryInterface(
                com.sun.star.sheet.XCellRangeMovement.class,
                xSpreadsheet);
        xMovement.moveRange(createCellAddress(xSpreadsheet, sToAddr),
                createCellRangeAddress(xSpreadsheet, sFromAddr));
    }

    /**
     * copying a cell range from one address to another
     *
     * @param  xSpreadsheet    the spreadsheet
     * @param  sFromAddr       the cell range address to copy
     * @param  sToAddr         the destination cell range address
     */
    private void copyRange(XSpreadsheet xSpreadsheet, String sFromAddr, String sToAddr) {
        // Copies contents and formats to the area whose top-left is sToAddr; callers pass either
        // one cell or a same-sized range.
        com.sun.star.sheet.XCellRangeMovement xMovement =
                (com.sun.star.sheet.XCellRangeMovement) UnoRuntime.queryInterface(
                com.sun.star.sheet.XCellRangeMovement.class,
                xSpreadsheet);
        xMovement.copyRange(createCellAddress(xSpreadsheet, sToAddr),
                createCellRangeAddress(xSpreadsheet, sFromAddr));
    }

    private XCellAddressable getCellAddress(XSpreadsheet xSheet, String aRange) {

        // Used with single-cell names such as "A12", whose range object supplies XCellAddressable.
        XCellRange aCellRange = xSheet.getCellRangeByName(aRange);
        XCellAddressable xAddr = (XCellAddressable) UnoRuntime.queryInterface(
                XCellAddressable.class, aCellRange);
        return xAddr;
    }

    private CellAddress createCellAddress(XSpreadsheet xSheet, String aRange) {

        XCellAddressable xAddr = getCellAddress(xSheet, aRange);
        return xAddr.getCellAddress();
    }

    private void removeRow(XSpreadsheet xSpreadsheet, int n) {
        com.sun.star.sheet.XCellRangeMovement xMovement =
                (com.sun.star.sheet.XCellRangeMovement) UnoRuntime.queryInterface(
                com.sun.star.sheet.XCellRangeMovement.class,
                xSpreadsheet);
        // Row n is 0-based: n = 4 deletes "A5" as a whole row, shifting everything below up by
        // one. This is why callers track row indices after each call.
        xMovement.removeRange(createCellRangeAddress(xSpreadsheet, "A" + String.valueOf(n + 1)),
                CellDeleteMode.ROWS);
    }

    public CellRangeAddress createCellRangeAddress(XSpreadsheet xSheet, String aRange) {
        // Resolves a name such as "C5:C5" or "A3:F9" to its numeric range address on this sheet.
        XCellRange xCRR = xSheet.getCellRangeByName(aRange);
        XCellRangeAddressable xAddr = (XCellRangeAddressable)
                UnoRuntime.queryInterface(XCellRangeAddressable.class, xCRR);

        return (CellRangeAddress) xAddr.getRangeAddress();
    }

    public CellRangeAddress createCellRangeAddress(XSpreadsheet xSheet, int n1, int n2, int n3, int n4) {
        try {
        // The arguments are left column, top row, right column and bottom row, all 0-based. An
        // out-of-range position returns null instead of throwing.
        XCellRange xCRR = xSheet.getCellRangeByPosition(n1, n2, n3, n4);
        XCellRangeAddressable xAddr = (XCellRangeAddressable)
                UnoRuntime.queryInterface(XCellRangeAddressable.class, xCRR);

        return (CellRangeAddress) xAddr.getRangeAddress();
        } catch (Exception e) {
            return null;
        }
    }
    //Convert index to cell name p.e. 2 -> 'C'
    String alph = new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ");

    private String getCellName(int iNum) {
        String szRet = "";
        int iMode = 0;
        // Builds letters from the right, with 0 → "A", 25 → "Z", 26 → "AA", 27 → "AB" and 701 →
        // "ZZ". Each loop step takes the remainder as a letter and continues with the quotient
        // minus one.
        for (; iNum > 25; iNum = (int) Math.floor(iNum / 26) - 1) {
            iMode = (iNum % 26);
            szRet = "" + alph.charAt(iMode) + szRet;
        }
        szRet = "" + alph.charAt(iNum) + szRet;
        return szRet;
    }
    
    private Boolean isInIntArray(int[] Arr, int val)
    {
        // Linear search over the page-break indices.
        for (int i = 0; i < Arr.length; i++)
        {
            if (Arr[i] == val)
            {
                return true;
            }
        }
        return false;
    }
}
