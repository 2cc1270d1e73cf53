/*
 * Converts a JasperReports JRXML design into an OpenOffice Calc template and saves it as an Excel
 * 97 file. run or the no-argument toXLS picks the form, and toXLS(String) loads the design and
 * records field descriptions through fillFields. It then connects to a running office over a UNO
 * socket, creates a hidden spreadsheet and lays each band into rows with fillSheet, passing along
 * the last row written so each band starts below the previous one. Marker cells ("*+", "*-",
 * "*****") bracket the detail rows and mark the end. saveXLS writes the file, and the document is
 * disposed in the finally block whenever it was created.
 */
package org.ixvefen.DebetApp.DpPrint;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.container.XIndexAccess;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.table.BorderLine;
import com.sun.star.table.TableBorder;
import com.sun.star.table.XCell;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.File;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.ixvefen.DebetApp.DebetApp;

/**
 * Класс преобразования результатов печати 
 */
public class DpJRTrans
{

	/**
	 * Maps field name to field description; fillFields adds to it and fillSheet reads it to
	 * replace $F{...} expressions. It is never cleared, so entries from earlier forms stay for
	 * later calls on the same instance.
	 */
	HashMap<String, String> fieldMap = new HashMap<String, String>();
	String                  sFormFile = "";
	/**
	 * saveXLS tests this field, not its argument, so an empty value means nothing is saved.
	 */
	String                  sToFile = "";

	/**
	 * Запомнить имена формы и выходного файла
	 * @param sFormFile
	 * @param sToFile
	 */
	public void run(String sFormFile, String sToFile)
	{
		this.sFormFile = sFormFile;
		this.sToFile   = sToFile;
		// Only a target ending in ".xls" (case-sensitive) starts the conversion; any other name is
		// just stored.
		if (sToFile.endsWith(".xls")) toXLS(sFormFile);
	}


	/**
	 * Вызов диалога выбора формы и ее преобразование в XLS
	 */
	public void toXLS()
	{
		// A null result means no form was chosen and the call ends; otherwise the chosen path is
		// kept in sFormFile.
		sFormFile = DebetApp.getDefault().openFile(
				new String[] { "*.jrxml" }, new String[]  { "*.jrxml" });
		if (sFormFile == null)
			return;
		toXLS(sFormFile);
	}

	/**
	 * Заполнение по форме JasperReport шаблона OpenOffice Calc для печати
	 *  
	 * @param sFormFile имя файла формы JasperReport
	 */
	public void toXLS(String sFormFile)
	{

		XComponent xComp = null;
		try
		{
			// A missing form falls back to the dialog, which calls back into this method with the
			// chosen path, so the dialog repeats until an existing file is chosen or it is
			// cancelled.
			if (!new File(sFormFile).exists())
			{
				toXLS();
				return;
			}

			JasperDesign jd = JRXmlLoader.load(sFormFile);

			// Must run before fillSheet so that $F{} substitutions can find their descriptions.
			fillFields(jd);

			DebetApp.startOpenOffice();
			String sPort = String.valueOf(DebetApp.getDefault().getPar("OOPORT"));

			// With port 8100, for example, the URL is
			// "uno:socket,host=localhost,port=8100;urp;StarOffice.ServiceManager".
			String unoUrl = "uno:socket,host=localhost,port="+sPort+";urp;StarOffice.ServiceManager";
			
	        // get the local component context
	        XComponentContext xLocalContext = Bootstrap.createInitialComponentContext(null);

	        // get the local service manager
	        XMultiComponentFactory xLocalServiceManager = xLocalContext.getServiceManager();

	        // create a new UnoUrlResolver
	        Object urlResolver = xLocalServiceManager.createInstanceWithContext("com.sun.star.bridge.UnoUrlResolver", xLocalContext );
	        
	        XUnoUrlResolver xUnoUrlResolver = (XUnoUrlResolver) UnoRuntime.queryInterface(XUnoUrlResolver.class, urlResolver );
	        
	        // resolve url of running server
	        Object initialObject = xUnoUrlResolver.resolve(unoUrl);
	        // The resolved remote service manager exposes its DefaultContext property, and that
	        // remote context is what creates the Desktop below.
	        XPropertySet xPropertySet = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, initialObject);
	        Object context = xPropertySet.getPropertyValue("DefaultContext");
	        XComponentContext xRemoteContext = (XComponentContext)UnoRuntime.queryInterface(XComponentContext.class, context );
	        
			// get the remote office service manager
			XMultiComponentFactory xRemoteServiceManager = xRemoteContext.getServiceManager();

			Object desktop = xRemoteServiceManager.createInstanceWithContext(
					"com.sun.star.frame.Desktop", xRemoteContext);
			XComponentLoader xComponentLoader =  ((XComponentLoader) UnoRuntime.queryInterface(
					XComponentLoader.class, desktop));

			PropertyValue[] loadProps = { new PropertyValue("Hidden", -1, Boolean.TRUE, com.sun.star.beans.PropertyState.DIRECT_VALUE) };

			xComp = null;

			// "private:factory/scalc" creates a new empty Calc document, kept windowless by the
			// Hidden property.
			xComp =	xComponentLoader.loadComponentFromURL(
							"private:factory/scalc", "_blank", 0, loadProps);
    			   
			// get the XSpreadsheetDocument interface
			XSpreadsheetDocument xSpreadsheetDocument = (XSpreadsheetDocument) UnoRuntime
					.queryInterface(XSpreadsheetDocument.class, xComp);

			// get the XSpreadsheet of the first sheet
			Object sheets = xSpreadsheetDocument.getSheets();
			XIndexAccess xIndexedSheets = (XIndexAccess) UnoRuntime.queryInterface(
					XIndexAccess.class, sheets);
			// Only the first sheet is filled.
			Object sheet = xIndexedSheets.getByIndex(0);
			XSpreadsheet xSpreadsheet = (XSpreadsheet) UnoRuntime.queryInterface(
					XSpreadsheet.class, sheet);

			// y is the row cursor: each fillSheet returns the highest row it wrote, and the next
			// non-empty band begins one row lower.
			int y = 0;
			y = fillSheet(jd.getTitle(), xSpreadsheet, y);
			y = fillSheet(jd.getPageHeader(), xSpreadsheet, y);
			y = fillSheet(jd.getColumnHeader(), xSpreadsheet, y);
			// Detail rows are enclosed by marker rows. If the column header ends at row 3, "*+"
			// goes to row 4 and the detail band starts at row 5; if it ends at row 6, "*-" goes to
			// row 7.
			if (jd.getDetail().getElements().length > 0)
			{
				y++;
				XCell cell = xSpreadsheet.getCellByPosition(0,y);
				cell.setFormula("*+");
				y = fillSheet(jd.getDetail(), xSpreadsheet, y);
				y++;
				cell = xSpreadsheet.getCellByPosition(0,y);
				cell.setFormula("*-");
			}
			y = fillSheet(jd.getColumnFooter(), xSpreadsheet, y);
			y = fillSheet(jd.getPageFooter(), xSpreadsheet, y);
			y = fillSheet(jd.getLastPageFooter(), xSpreadsheet, y);
			y = fillSheet(jd.getSummary(), xSpreadsheet, y);
			try
			{
				// The end marker sits two rows below the last band row, for example row 12 when y
				// is 10. A failure here is ignored so that saving still happens.
				XCell cell = xSpreadsheet.getCellByPosition(0, y+2);
				cell.setFormula("*****"); // специальный маркер конца
			}
			catch (Exception e)
			{
			}

			saveXLS(xComp, sToFile);
			
		}
		catch (Exception e)
		{
			// Failures are only printed, so callers get no signal that conversion failed.
			System.err.println("DpJRTrans.toXLS: " + e.toString());
		}
		finally
		{
			if (xComp != null)
			{
				try
				{
					xComp.dispose();
				}
				catch (Exception e)
				{
					System.err.println("DpJRTrans.toXLS: " + e.toString());
				}
			}
		}
	}

	/**
	 * Запомнит все мнемоники полей
	 * @param jd
	 */
	private void fillFields(JasperDesign jd)
	{
        // A field without a description is stored with a null value; fillSheet's null check then
        // keeps the original expression text.
        JRField[] fields = jd.getFields();
        for (int i = 0; i < fields.length; i++)
        {
        	JRField jf = fields[i];
        	String sFld = jf.getName();
        	String sDescr = jf.getDescription();
        	fieldMap.put(sFld, sDescr);
        }
	}
	
	/**
	 * Вывод группы строк в ячейки таблицы
	 * @param jrBand
	 * @param sheet
	 * @param y
	 * @return последняя заполненная строка
	 */
	protected int fillSheet(JRBand jrBand, XSpreadsheet sheet, int y)
	{
		// A null band writes nothing and leaves the cursor where it was.
		if (jrBand == null)
			return y;
		
		JRElement[] elements = jrBand.getElements();

		// A non-empty band starts on the row after the previous cursor.
		if (elements.length > 0)
			y++;
		
		// Element rows are offset from this base: design Y 25 with y0 5 gives row 25/10+5 = 7;
		// columns come from design X/50, so X 120 gives column 2.
		int y0 = y; // Начало для повторных субпечатей (заголовков таблиц)
		
		// ymax is the band's lowest written row and is returned; xmax is its rightmost column,
		// used for the end marker.
		int ymax = y, xmax = 0;

		int x = 0;

		for (int i = 0; i < elements.length; i++)
		{
			try
			{

				// Defaults for each element. Elements that are neither static text nor text fields
				// keep the empty text and are skipped at the write step.
				String sText = "";

				TableBorder border = null;

				int fontSize = 12;
				boolean isBold = false;
				
				if (elements[i] instanceof JRDesignStaticText)
				{
					JRDesignStaticText st = (JRDesignStaticText) elements[i];

					// Если статический текст начинается не с кавычки, то положим между кавычки
					// (и в лейблах могут быть переменные и выражения)
					sText = st.getText();
					if (sText != null) 
					{
						String str = sText.trim();
						// Unquoted labels are wrapped in single quotes, so Итого becomes 'Итого'.
						// The check ignores leading spaces, but the spaces stay inside the quotes.
						if (!(str.startsWith("\"") || str.startsWith("'"))) 
							sText = "'"+sText+"'";
					}
					
					border = getTableBorder(st.getTopBorder(),
							st.getBottomBorder(), st.getRightBorder(),
							st.getLeftBorder());
					
					isBold = st.getFont().isBold();
					
					fontSize = st.getFontSize();

					x = st.getX()/50;
					
					y = st.getY() / 10 + y0;
				}
				if (elements[i] instanceof JRDesignTextField)
				{
					JRDesignTextField tf = (JRDesignTextField) elements[i];

					sText = tf.getExpression().getText();
					
					// Выражения с $V{ и $P{ опускаются
					// Нужная часть $F{ заменена ниже 
					
					if (sText.indexOf("$V{")!=-1 ||
						sText.indexOf("$P{")!=-1) continue;
					// The name is taken between the first "{" and the first "}", so "$F{ sum }"
					// gives "sum". The description replaces the text only when one is mapped;
					// otherwise the expression is kept.
					if (sText.indexOf("$F{")!=-1)
					{
						String sField = sText.substring(sText.indexOf("{") + 1,sText.indexOf("}")).trim();
						if (fieldMap.get(sField)!=null)
							sText = fieldMap.get(sField);
					}
					
					border = getTableBorder(tf.getTopBorder(),
											tf.getBottomBorder(), 
											tf.getRightBorder(),
											tf.getLeftBorder()	   );
					
					isBold = tf.getFont().isBold();
					
					fontSize = tf.getFontSize();
					
					x = tf.getX()/50; 
					
					y = tf.getY() / 10 + y0; 
					
				}

				// Null or blank texts write no cell and do not extend ymax or xmax.
				if (sText != null && !sText.trim().equals(""))
				{

					// Текущая дата выводится как "today"
					if (sText.trim().equals("new java.util.Date()") ||
						sText.trim().equals("new Date()")	)				
						sText = "today";
					
					XCell cell = sheet.getCellByPosition(x, y);

					XPropertySet xCellProps = (XPropertySet) UnoRuntime
							.queryInterface(com.sun.star.beans.XPropertySet.class, cell);

					// All four lines have width 10, but only the sides flagged valid by
					// getTableBorder are drawn.
					xCellProps.setPropertyValue("TableBorder", border);

					xCellProps.setPropertyValue("CharHeight", new Integer(fontSize));
					
					// Weight 200 is set only for bold fonts; other cells keep the default weight.
					if (isBold)	xCellProps.setPropertyValue("CharWeight", new Integer(200));
					
					// Because x++ is post-increment, the first retry rereads the same occupied
					// cell; each further pass moves one column right until an empty cell is found.
					while (!cell.getFormula().equals("")) // ЕСЛИ В У-ВЕ
															// ЭЛЕМЕНТОВ НЕСКОЛЬКО
															// В ОДНОЙ
															// ПОЗИЦИИ,
															// НАПРИМЕР,
															// ДВА СТАТИЧЕСКИХ
															cell = sheet.getCellByPosition(x++, y);

					// Every written cell gets a leading "*", so 'Итого' is stored as *'Итого'.
					if (!sText.trim().equals("")) sText = "*"+sText;
					
					cell.setFormula(sText);
					
					if (x > xmax) xmax = x;

					if (y > ymax) ymax = y;
				}
			} catch (Exception e)
			{
				// A failing element is printed, and the loop goes on with the next one.
				e.printStackTrace();
			}
		}
		
		// При повтроных разделах ниже операции не выполнятся (y0<>1)
		if (y0==1)
		{
			// y0 is 1 only for a band placed when the cursor was 0, normally the first non-empty
			// band. Its marker goes to row 0, two columns past xmax: xmax 5 gives column 7.
			try
			{
				XCell cell = sheet.getCellByPosition(xmax+2, 0);
				cell.setFormula("*****"); // специальный маркер конца
			}
			catch (Exception e)
			{
			}
		}

		return ymax;
	}

	/**
	 * Разборка на границы
	 * @param top
	 * @param bottom
	 * @param right
	 * @param left
	 * @return границы ячейки
	 */
	protected TableBorder getTableBorder(byte top, byte bottom, byte right,
			byte left)
	{
		// A single BorderLine of width 10 is shared by every side; each flag is set only when its
		// JasperReports border byte is non-zero.
		TableBorder bord = new TableBorder();
		BorderLine theLine = new BorderLine();
		theLine.OuterLineWidth = 10;
		bord.BottomLine = theLine;
		bord.TopLine = theLine;
		bord.RightLine = theLine;
		bord.LeftLine = theLine;
		bord.HorizontalLine = theLine;
		bord.VerticalLine = theLine;
		if (top != 0)
			bord.IsTopLineValid = true;
		if (bottom != 0)
			bord.IsBottomLineValid = true;
		if (right != 0)
			bord.IsRightLineValid = true;
		if (left != 0)
			bord.IsLeftLineValid = true;
		
		return bord;
	}

	/**
	 * Запись в файл
	 * @param xCalcComponent
	 * @param sFile
	 * @throws Exception
	 */
	public void saveXLS(XComponent xCalcComponent, String sFile) throws Exception
	{

		try
		{
			// Returns silently when no output file was set.
			if (sToFile.equals(""))
				return; // Выходной файл не задан

			XStorable xStorable = (XStorable) UnoRuntime.queryInterface(
					XStorable.class, xCalcComponent);

			PropertyValue[] storeProps = new PropertyValue[1];

			storeProps[0] = new PropertyValue();
			storeProps[0].Name = "FilterName";
			storeProps[0].Value = "MS Excel 97";

			String storeUrl = "file:///" + sFile.replace('\\','/');

			xStorable.storeAsURL(storeUrl, storeProps);
		} catch (Exception e)
		{
			// Despite the throws clause, errors are printed here and not passed on.
			System.err.println("DpJRTrans.saveXLS: " + e.getMessage());
		}
	}
	
}
