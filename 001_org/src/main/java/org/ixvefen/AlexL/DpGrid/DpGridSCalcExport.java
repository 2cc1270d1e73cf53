/*
 * Exports a grid's data into a new hidden spreadsheet document, opened through the office UNO
 * bridge, and can then save that document as an Excel 97 file and close it. print loads the
 * document. getFiller then picks a TableFiller when the STYLE_TABLE bit is set and a GridFiller
 * otherwise, and that filler writes rows onto sheets, adding a sheet whenever the rows pass a
 * per-sheet limit. save calls print first if no document exists yet. close tries to close the
 * document model, retries once a second on a background thread if that is refused, and disposes
 * the component directly when it has no model.
 */
package org.ixvefen.AlexL.DpGrid;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.Locale;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.sheet.XCellRangeData;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.table.BorderLine;
import com.sun.star.table.TableBorder;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellRange;
import com.sun.star.table.XColumnRowRange;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XCloseable;
import com.sun.star.util.XNumberFormats;
import com.sun.star.util.XNumberFormatsSupplier;

import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.AlexL.JDBCManager.FieldInfo;
import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class DpGridSCalcExport
{
	/**
	 * Style bits are tested with bitwise AND, so they can be combined. STYLE_TABLE selects the
	 * table filler, and STYLE_TIES keeps columns whose names contain '#' or '.'.
	 */
	public 	static final int 				STYLE_GRID  = 0x2;
	public 	static final int 				STYLE_TABLE = 0x4;
	public 	static final int 				STYLE_TIES  = 0x8;

	/**
	 * MAX_ROWS_COUNT caps the data rows per sheet, and MAX_COLS_COUNT caps how many fields the
	 * table filler reads.
	 */
	private 	static final int 			MAX_ROWS_COUNT 		= 32768;
	private 	static final int 			MAX_COLS_COUNT 		= 254;

	private 	DpGrid 						grid; 
	private 	int 							printStyle = STYLE_GRID;
	/**
	 * Set by print and read by save and close; it stays null until print has run.
	 */
	private 	XComponent 					xCalcComponent = null;

	abstract class Filler
	{		
		protected XSpreadsheetDocument 		xCalc;
		Filler (XSpreadsheetDocument xcalc)
		{
			xCalc = xcalc;
		}

		/**
		 * Returns null when the index does not exist, because the lookup exception is swallowed;
		 * fill uses that null to decide whether to insert a sheet.
		 */
		XSpreadsheet getSheet (int sheetNum)
		{
			Object sheets = xCalc.getSheets();
			XIndexAccess xIndexedSheets = (XIndexAccess) UnoRuntime.queryInterface( XIndexAccess.class, sheets );
			XSpreadsheet xSpreadsheet = null;

			try
			{   
				Object sheet = xIndexedSheets.getByIndex(sheetNum);
				xSpreadsheet = (XSpreadsheet) UnoRuntime.queryInterface( XSpreadsheet.class, sheet );
			}	
			catch (Exception e)
			{
			}

			return xSpreadsheet;
		}
	
		abstract void fill () throws Exception;
	}
	
	
	class TableFiller extends Filler
	{	
		TableFiller (XSpreadsheetDocument xcalc)
		{		
			super (xcalc);
		}

		/**
		 * Returns 1-based field numbers. For fields "id", "a.b", "x#1" it yields [1] without
		 * STYLE_TIES and [1,2,3] with it; fields after the 254th are never considered.
		 */
		Integer [] getFilteredColumns (DpXTable tbl)
		{
			ArrayList<Integer> ret = new ArrayList<Integer> ();
			for (int nFld = 1 ; nFld <= tbl.getFieldsInfo().length && nFld <= MAX_COLS_COUNT ; nFld++)
			{
				FieldInfo fi = tbl.getFieldInfo (nFld);
				if ((printStyle & STYLE_TIES) != 0 || (!fi.getName().contains("#") && !fi.getName().contains(".")))
				{
					ret.add (nFld);
				}
			}
			return ret.toArray (new Integer[0]);
		}

		/**
		 * Writes the names at row index 1, from column index 1 onward; setDataArray needs the 1 x
		 * columns.length array to match the range exactly.
		 */
		void drowHeader (XSpreadsheet sheet, DpXTable tbl, Integer[] columns) throws Exception
		{
			XCellRange xCellRange = sheet.getCellRangeByPosition(1, 1, columns.length, 1);
			XPropertySet xCellProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, xCellRange );
			xCellProps.setPropertyValue("CharWeight", 200d);

			XCellRangeData xData = (XCellRangeData) UnoRuntime.queryInterface (XCellRangeData.class, xCellRange);
			Object [][] headerData = new Object [1][columns.length];
			for (int nCol = 0; nCol <columns.length ; nCol++)
			{
				headerData [0][nCol] = tbl.getFieldInfo (columns[nCol]).getName();
			}
			xData.setDataArray (headerData);
		}
		
		
		/**
		 * Splits the records into sheet-sized chunks. With 70000 records, sheet 0 gets 32768 rows,
		 * sheet 1 gets 32768 and sheet 2 gets 4464, each under its own header. A new sheet is
		 * inserted only while rows remain and that index is missing; it is named "Sheet" plus
		 * index+1.
		 */
		@Override
		void fill() throws Exception {
			int currSheetNum = 0;
			int rowsLeft = 0;
			
			DpXTable tbl = grid.getTable();
			
			rowsLeft = tbl.getRecordCount();
			Integer[] colNums = getFilteredColumns (tbl);
			int nCol = colNums.length;
			
			tbl.MoveFirst();

			XSpreadsheet currSheet = getSheet (currSheetNum);
			while (!tbl.IsEOF() && rowsLeft >0)
			{	
				drowHeader (currSheet, tbl, colNums);
				
				int nRow = (rowsLeft > MAX_ROWS_COUNT) ? MAX_ROWS_COUNT : rowsLeft;
				rowsLeft -= nRow;
			
				// Data starts at row index 2, just below the header. The range is nRow x nCol,
				// matching the array that getRowData builds.
				XCellRange xCellRange = currSheet.getCellRangeByPosition(1, 2, nCol, nRow + 1);
				XCellRangeData xData = (XCellRangeData) UnoRuntime.queryInterface (XCellRangeData.class, xCellRange);

				Object [][] data = getRowData (tbl, nRow, colNums);

				xData.setDataArray (data);

				currSheetNum ++;				
				if (rowsLeft > 0 && getSheet (currSheetNum) == null) xCalc.getSheets().insertNewByName ("Sheet" + (currSheetNum + 1), (short) currSheetNum);
				currSheet = getSheet (currSheetNum);
			}
		}
		
		/**
		 * Reads from the current cursor row and advances it once per row, so consecutive calls
		 * continue where the last one stopped. Null values become the text "null", and every value
		 * is stored as its toString text. If EOF comes early, the remaining array rows stay null.
		 */
		Object [][] getRowData (DpXTable table, int nRow, Integer [] columns)
		{			
			Object [][] ret   = new Object [nRow][columns.length];
			for (int currRow = 0; (currRow < nRow) && !table.IsEOF(); currRow ++)
			{
				for (int currCol = 0; currCol < columns.length; currCol ++)
				{
					FieldInfo fi = table.getFieldInfo (columns [currCol]);
					Object oValue = table.getValue(fi.getName());
					ret [currRow][currCol] = oValue == null ? "null" : oValue.toString();
				}
				table.MoveNext();
			}
			return ret;
		}
	}
	
	
	class GridFiller extends Filler
	{		
		GridFiller (XSpreadsheetDocument xcalc)
		{
			super (xcalc);
		}
	
		/**
		 * Each caption goes into row index 1, starting at column index 1, with a grey background
		 * and a border. The column width is the grid width times 300; for example, width 10 gives
		 * 3000.
		 */
		void drawHeader (XSpreadsheet sheet) throws Exception
		{
			Vector <DpGridColInfo> colInfos = grid.getColumns();
			
			
			for (DpGridColInfo ci : colInfos)
			{	
				XCell cell = sheet.getCellByPosition (colInfos.indexOf(ci)+1, 1);
				XCellRange cellRange = sheet.getCellRangeByPosition(colInfos.indexOf(ci)+1, 1, colInfos.indexOf(ci)+1, 1);
				XColumnRowRange colRows = (XColumnRowRange) UnoRuntime.queryInterface(XColumnRowRange.class, cellRange);
				
				Object colObj = colRows.getColumns().getByIndex(0);
				cell.setFormula (ci.getCaption());

				XPropertySet xCellProps = (XPropertySet) UnoRuntime.queryInterface( XPropertySet.class, cell );
				xCellProps.setPropertyValue ("CellBackColor", getIntColor (new Color (null, new RGB (200,200,200))));
				xCellProps.setPropertyValue("TableBorder", getTableBorder());
				XPropertySet xColProps = (XPropertySet)(UnoRuntime.queryInterface(XPropertySet.class, colObj));
				xColProps.setPropertyValue("Width", ci.getWidth() * 300);
			}			
			

		
		}
		
		/**
		 * Walks every table row, reads its value and the renderer colors for each grid column, and
		 * picks a cell number format from the value's type.
		 */
		@Override
		void fill() throws Exception {
			
			int nCol = grid.getColumns().size();
			int currSheet = 0;
			int currRow = 0;
			XSpreadsheet sheet = getSheet (0);
			drawHeader (sheet);
			int nRowCount = grid.getTable().getRowCount();
			// Model rows are offset by the fixed header rows so that data row i maps to model row
			// i + nHeaderRow.
			int nHeaderRow = grid.tableModel.getFixedRowCount();
			
			// get the XNumberFormatsSupplier
			XNumberFormatsSupplier xNumberFormatSupplier = null;
			xNumberFormatSupplier = (XNumberFormatsSupplier) UnoRuntime.queryInterface( XNumberFormatsSupplier.class, xCalc );
			XNumberFormats xNumberFormats = null;
			xNumberFormats = xNumberFormatSupplier.getNumberFormats();

			// create a new locale
			Locale aLocale = new Locale();
			aLocale.Country = "RU";
			aLocale.Language = "ru";
			// Under the Russian locale the comma is the decimal separator, so this mask means two
			// decimals. Its key is the default format for floating values that have no mask.
			String sSimple = "0,00";
			SimpleDateFormat sdf = new SimpleDateFormat ();
			// Dates are written as MM/dd/yyyy text through setFormula, while the cell format key
			// displays them as DD.MM.YYYY.
			sdf.applyPattern ("MM/dd/yyyy");
			int iSimpleKey = getNumberFormat (xNumberFormats, sSimple, aLocale);

			for( int i = 0; i < nRowCount; i++ )
			{
				
				// currRow starts at 0 and data goes to row index currRow+2. The first sheet
				// therefore takes currRow 0..32769, 32770 rows, before switching. Later sheets
				// restart at currRow 2, so their data begins at row index 4 and they take 32768
				// rows each.
				if (currRow > MAX_ROWS_COUNT + 1)
				{
					currSheet ++;
					if (getSheet (currSheet) == null) xCalc.getSheets().insertNewByName ("Sheet" + (currSheet + 1), (short) currSheet);
					sheet = getSheet (currSheet);
					drawHeader (sheet);
					currRow = 2;
				}
				
				for (int currCol = 0; currCol < nCol; currCol ++)
				{
					// The renderer's colors are used only for a TextCellRenderer; a color of 0
					// (black) counts as unset and is not applied.
					KTableCellRenderer tr = grid.tableModel.doGetCellRenderer(currCol + 1, i + nHeaderRow); 

					int backColor = 0;
					int textColor = 0;
					if (tr instanceof TextCellRenderer)
					{
						backColor = getIntColor (((TextCellRenderer)tr).getBackground());
						textColor = getIntColor (((TextCellRenderer)tr).getForeground());
					}

					

					XCell cell = sheet.getCellByPosition (currCol + 1, currRow + 2);
					XPropertySet xCellProps = (XPropertySet)UnoRuntime.queryInterface( XPropertySet.class, cell );

					
					DpGridColInfo ci = grid.getColumn (currCol);
					// Moves the table cursor to the matching record. For example, with nHeaderRow
					// 1 and header row count 1, i=0 positions the cursor at 1.
					grid.getTable().setAbsolute (i + nHeaderRow + 1 - grid.tableModel.getHeaderRowCount());
					
					XCellRange xCellRange = sheet.getCellRangeByPosition (currCol+1, currRow + 2 , currCol+1, currRow + 2 );
					XPropertySet xCellProp = (XPropertySet)UnoRuntime.queryInterface( XPropertySet.class, xCellRange);


					Object oVal = grid.getTable().getValue(ci.getField());

					// Double and Float use the column mask or fall back to iSimpleKey. BigDecimal
					// uses the mask, or iSimpleKey only when its scale is nonzero. Other Number
					// types keep the default format.
					if (oVal instanceof Number)
					{
						if (oVal instanceof Double || oVal instanceof Float)
						{						
							String sFormat = getFormatMask (ci.getFormat());
							if (sFormat.equals (""))
							{
								xCellProp.setPropertyValue ("NumberFormat", iSimpleKey);
							}
							else
							{
								xCellProp.setPropertyValue ("NumberFormat", getNumberFormat(xNumberFormats, sFormat, aLocale));
							}
						}
						else if (oVal instanceof BigDecimal)
						{							
							String sFormat = getFormatMask (ci.getFormat());
							if (sFormat.equals (""))
							{
								if (((BigDecimal)oVal).scale() != 0)
								{
									xCellProp.setPropertyValue ("NumberFormat", iSimpleKey);
								}								
							}
							else
							{
								xCellProp.setPropertyValue ("NumberFormat", getNumberFormat(xNumberFormats, sFormat, aLocale));
							}

						}
						cell.setValue (((Number)oVal).doubleValue());

					}
					else if (oVal instanceof Boolean)
					{					
						// Booleans are stored as 1 or 0 under the BOOLEAN format.
						xCellProp.setPropertyValue ("NumberFormat", getNumberFormat(xNumberFormats, "BOOLEAN", aLocale));
						cell.setValue (((Boolean)oVal).booleanValue() ? 1 : 0);
					}
					else if (oVal instanceof Date)
					{						
						xCellProp.setPropertyValue ("NumberFormat", getNumberFormat(xNumberFormats, "DD.MM.YYYY", aLocale));
						if (oVal != null)
						{
							cell.setFormula (sdf.format((Date)oVal));
						}
					}
					else
					{	
												
						// Text cells take the model's displayed content rather than the raw value.
						xCellProp.setPropertyValue ("NumberFormat", getNumberFormat(xNumberFormats, "@", aLocale));
						Object val = grid.tableModel.doGetContentAt(currCol + 1,i + nHeaderRow);
						String sValue = "";
						if ( val != null )
						{
							sValue = val.toString();
						}	
						cell.setFormula (sValue);	
						// If the cell reads back a different formula, for example because the
						// input was parsed as a number or formula, the value is rewritten with a
						// leading apostrophe so it is stored as literal text.
						if (!cell.getFormula ().equals(sValue))
						{
							cell.setFormula ("'" + sValue);
						}
						
						
					}

					if (textColor != 0)
					{
						xCellProps.setPropertyValue ("CharColor", textColor);
					}
					if (backColor != 0)
					{
						xCellProps.setPropertyValue ("CellBackColor", backColor);
					}
					xCellProps.setPropertyValue ("TableBorder", getTableBorder());				
				}

				currRow ++;
			}
		}
	}

	/**
	 * Looks up an existing key and creates the format only when the lookup returns -1. The result
	 * is 0 if creation also returns -1 or an exception occurs before a key is found.
	 */
	public int getNumberFormat (XNumberFormats xNumberFormat, String sFormat, Locale xLanguage)
	{
		int nRetKey = 0;

		try
		{
			nRetKey = xNumberFormat.queryKey (sFormat, xLanguage, true);
			if (nRetKey == -1)		
			{
				nRetKey = xNumberFormat.addNew (sFormat, xLanguage);
				if (nRetKey == -1) nRetKey = 0;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace (System.err);
		}

		return nRetKey;
	}
	
	/**
	 * Turns a printf-style float spec into a spreadsheet mask. "%10.2f" is trimmed and loses its
	 * first and last characters, giving "10.2", whose two decimals produce "0,00". "%d" has no
	 * 'f', and "%.0f" has zero decimals, so both yield "".
	 */
	public String getFormatMask (String sFormat)
	{
		if (sFormat.equals("") || sFormat.indexOf("f") == -1)
		{
			return "";
		}
		
		int nInd = sFormat.indexOf("f");
		sFormat = sFormat.trim();
		sFormat = sFormat.substring(1);
		sFormat = sFormat.substring(0, sFormat.length() - 1);
		
		int nDec = sFormat.indexOf(".");
		if (nDec == -1)
		{
			return "";
		}

		String sDrob = sFormat.substring(nDec + 1);
		int nDrob = 0;
		try
		{
			nDrob = Integer.parseInt(sDrob);
		}
		catch (Exception e)
		{
			return "";
		}
		
		if (nDrob == 0)
		{
			return "";
		}
		
		String sRet = "0,";
		for (int i = 0; i < nDrob; i ++)
		{
			sRet = sRet + "0";
		}
		
		return sRet;
	}
	

	
	/**
	 * Packs the color as 0xRRGGBB; for example, RGB(200,200,200) gives 13158600.
	 */
	int getIntColor (Color color)
	{
		return color.getRed() << 16 | color.getGreen() << 8 | color.getBlue();
	}
	

	public DpGridSCalcExport (DpGrid grid)
	{
		this.grid = grid;
	}
	
	public DpGridSCalcExport (DpGrid grid, int style)
	{
		this (grid);
		this.printStyle = style;
	}

	/**
	 * Affects the next print, both in which filler is chosen and in the column filtering.
	 */
	public void setStyle (int style)
	{
		this.printStyle = style;	
	}
	
	/**
	 * Starts or connects to the office, then loads a new empty spreadsheet into a "_blank" frame
	 * with Hidden set, so no window appears.
	 */
	protected XComponent getNewCalcComponent ()
		throws Exception
	{

		XComponentContext   xRemoteContext  = DebetApp.startOpenOffice();
		XMultiComponentFactory  xRemoteServiceManager = xRemoteContext.getServiceManager();
        Object  desktop =
                xRemoteServiceManager.createInstanceWithContext(
                "com.sun.star.frame.Desktop", xRemoteContext);
        XComponentLoader    xComponentLoader =
                (XComponentLoader)UnoRuntime.queryInterface(
                XComponentLoader.class, desktop);
        PropertyValue[] loadProps = { new PropertyValue("Hidden", -1, Boolean.TRUE, com.sun.star.beans.PropertyState.DIRECT_VALUE) };
        XComponent xComp = xComponentLoader.loadComponentFromURL(
                "private:factory/scalc", "_blank", 0, loadProps);

		return xComp;
	}

	/**
	 * A load failure is rethrown wrapped with the message "1". Each call creates a new document
	 * and replaces the stored reference.
	 */
	public void print () 
		throws Exception
	{
		try
		{
			xCalcComponent = getNewCalcComponent ();
		} 
		catch (Exception e)
		{	
			throw new Exception ("1", e);

		}
		
		XSpreadsheetDocument xSpreadsheetDocument = (XSpreadsheetDocument)UnoRuntime.queryInterface(
                XSpreadsheetDocument.class, xCalcComponent);

		
		Filler filler = getFiller (xSpreadsheetDocument);
		filler.fill();
	}

	
	
	private Filler getFiller (XSpreadsheetDocument xcalc)
	{
		if ((printStyle & STYLE_TABLE) != 0)
		{
			return new TableFiller (xcalc);
		}
		else 
		{
			return new GridFiller (xcalc);
		}
	}
		
	/**
	 * The same line is used for all six edges with OuterLineWidth 10. Each Is...Valid flag must be
	 * true for its line to be applied.
	 */
	protected TableBorder getTableBorder ()
	{

		BorderLine theLine = new BorderLine();
		theLine.OuterLineWidth = (short)10;

		TableBorder bord = new TableBorder ();
		bord.BottomLine = theLine;
		bord.TopLine = theLine;
		bord.RightLine = theLine;
		bord.LeftLine = theLine;
		bord.HorizontalLine = theLine;
		bord.VerticalLine = theLine;

		bord.IsBottomLineValid = true;
		bord.IsTopLineValid = true;
		bord.IsRightLineValid = true;
		bord.IsLeftLineValid = true;
		bord.IsHorizontalLineValid = true;
		bord.IsVerticalLineValid = true;

		return bord;
	} 
	
	
	public void save (String sFile)
		throws Exception
	{
		try
		{
			if (xCalcComponent == null)
			{
				print ();
			}

			XStorable xStorable = (XStorable) UnoRuntime.queryInterface (XStorable.class, xCalcComponent);

			PropertyValue[] storeProps = new PropertyValue[1];
			storeProps[0] = new PropertyValue();
			storeProps[0].Name = "FilterName";
			storeProps[0].Value = "MS Excel 97";

			String storeUrl = "file:///" + sFile.replace('\\', '/');
			xStorable.storeAsURL(storeUrl, storeProps);
		}
		catch (Exception e)
		{
			System.err.println ("DpGridSCalcExport.storeDocComponent: " + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Any exception during closing is swallowed, so callers get no failure signal.
	 */
	public void close ()
	{
		try
		{
			XModel xModel = (XModel) UnoRuntime.queryInterface (XModel.class, xCalcComponent);

			if (xModel != null)
			{
				XCloseable xCloseable = (XCloseable) UnoRuntime.queryInterface (XCloseable.class, xModel);
				
				if (xCloseable != null)
				{
					if (close (xCloseable)) return;
					runClose (xCloseable);
					return;
				}
					
			}
			xCalcComponent.dispose();

		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Returns false when close throws, for example when the document refuses to close, so the
	 * caller can retry.
	 */
	private boolean close (final XCloseable xCloseable)
	{
		try
		{
			xCloseable.close (true);
			return true;
		}
		catch (Exception err)
		{
			System.err.println ("DpGridSCalcExport.close: " + err.toString());
			return false;
		}
	}

	/**
	 * Retries close on a separate thread once a second until it succeeds; an interrupt ends the
	 * retries silently.
	 */
	private void runClose (final XCloseable xCloseable)
	{
		Thread closeThread = new Thread (new Runnable ()
		{
			public void run()
			{
				try
				{
					while (!close (xCloseable))
						Thread.sleep (1000);
				}
				catch (InterruptedException iex)
				{
				}
			}
		});
		closeThread.start ();
	}



}
