/*
 * Fills a Writer form template with data, then saves, previews or prints it and closes it. print()
 * opens the template, first expands its tables through printTables and printTable, then replaces
 * the text of every text field with the value setField gives for that field's current text.
 * printTable treats a row whose first cell holds "*+" as the start of a template block and a row
 * holding "*-" as its end. It repeats the template rows once per record of a DpXTable that the
 * script engine returns, and the rTbl field carries that record source through the row loop.
 * Closing first tries XCloseable.close, then retries in a background thread, and falls back to
 * dispose.
 */
package org.ixvefen.DebetApp.DpPrint;

import com.sun.star.beans.PropertyValue;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellRange;
import com.sun.star.text.XText;
import com.sun.star.text.XTextField;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextTablesSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;
import com.sun.star.view.XPrintable;

import java.util.HashMap;

import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;

public class DpSWiriterPrint extends DpOfficePrint {
	
	/**
	 * Record source for the table being filled; printTable replaces it on each call through
	 * getRTable.
	 */
	private DpXTable rTbl;
	
	HashMap<Integer,XText> xTableFieldsMap=new HashMap<Integer,XText>();
		
	public DpSWiriterPrint(DebetApp app) {
		super(app);
	}

	public void print() {		
		  try {			  
			// Tables are filled before the field loop, so the table marker rows are removed before
			// fields are rewritten; marker fields that remain are skipped below.
			XComponent xTemplateComponent=getDocument(getFormFile());			
            // Use the established connection to get access to the Text Fields 
            XTextFieldsSupplier xTextFieldsSupplier =
            	(XTextFieldsSupplier) UnoRuntime.queryInterface(
                    XTextFieldsSupplier.class, xTemplateComponent);
            // Access the collection of text fields
            XEnumerationAccess xEnumeratedFields =
            	xTextFieldsSupplier.getTextFields();
            
            // fill all tables of the document
            printTables(xTemplateComponent);
                        
            // Get an enumeration for easy processing of the text field collection
            XEnumeration xe = xEnumeratedFields.createEnumeration();
            // Loop through all the accessible text fields
            while(xe.hasMoreElements()){
                // get the text field object from the enumeration
                Object obj = xe.nextElement();
                // Starts empty so the error message in the catch still has a value if reading the
                // anchor fails.
                String sExpr="";
                try {
                  // Access the text field interface
                  XTextField tf = (XTextField) UnoRuntime.queryInterface(
                      XTextField.class, obj);
                  // get  the current content of the field
                  sExpr = tf.getAnchor().getString();
                  // table markers "*+" and "*-" are left as they are
                  if (sExpr.equals("*+") || sExpr.equals("*-"))
                  {	  
                	  continue;                	  
                  }
                  tf.getAnchor().setString(setField(sExpr));
                  
                } catch(Exception e) {
                	// A failing field is reported and the loop moves on to the next field.
                	DebetApp.showError(sExpr+"\n"+e.getMessage());
                }
            }
            
    		if (isSave) {
    			// Saving happens before preview and print, so the saved file holds the filled
    			// values whichever output follows.
    			storeDocComponent(xTemplateComponent,sSaveFile);
    		}

    		if (isPreview) {
    	        // Show print preview of entire document
    			dispathHelper.executeDispatch(xDispatchProvider, ".uno:PrintPreview", "", 0, new PropertyValue[] {});
        		// Returns without closing, so the document stays open for the preview window.
        		return;
    		}
    		
    		if (isPrint) {
    			quickPrint(xTemplateComponent);
    		}
    	    // Runs for save-only and print runs; a preview run never reaches it.
    	    close(xTemplateComponent);
    		
		} catch (Exception e){
			System.err.println(e.getMessage());
		}	
	}
	
	protected void storeDocComponent(XComponent xDoc,String sFile) throws Exception
	{
	      try {
		      // get the storable
		      XStorable xStorable = (XStorable)UnoRuntime.queryInterface(XStorable.class, xDoc );
		      
		      // setup store properties
		      PropertyValue[] storeProps = new PropertyValue[1]; 
		      storeProps[0] = new PropertyValue();
		      storeProps[0].Name = "FilterName";
		      storeProps[0].Value = "MS Word 97";
		      
		      String storeUrl="file:///"+sFile.replace('\\','/');
		      xStorable.storeAsURL(storeUrl, storeProps);
		      	      
		 } catch (Exception e) {
		          // Store errors are printed and not rethrown, so callers go on as if the save
		          // worked.
		          System.err.println("DpSWiriterPrint.storeDocComponent: "+e.toString()+"  "+sFile);
		 }	      
	}
		
    private boolean  quickPrint(XComponent xTemplateComponent){
    	try {
    	   // Get XPrintable interface to print directly.
    	   XPrintable xPrintable = (XPrintable) UnoRuntime.queryInterface(
    			   XPrintable.class, xTemplateComponent);
    	   xPrintable.print(new PropertyValue[] {});

    	   return true;
    	} catch (Exception e){
    	   // On failure the message also goes to the application's status line, and false is
    	   // returned.
    	   app.setStatusMassage(e.getMessage());
    	   System.err.println("DpSWiriterPrint.quickPrint: "+e.getMessage());    	   
    	   return false;
    	 }
    }
    
    private void close(XComponent xSpreadsheetComponent)
    {
    	try
    	{
            XModel xModel = (XModel) UnoRuntime.queryInterface(XModel.class, xSpreadsheetComponent);
            if(xModel!=null) {
            	XCloseable xCloseable = (XCloseable) UnoRuntime.queryInterface(XCloseable.class, xModel);
            	if (xCloseable!=null) {
                    // If closing is refused, runClose keeps retrying in the background so this
                    // call does not block.
                    if (close(xCloseable)){
                    	return;
                    } else {
						runClose(xCloseable);
						return;
					}
                }}
            // Reached only when the component has no XModel or XCloseable; dispose is then the
            // only way to release it.
            xSpreadsheetComponent.dispose();
    	} catch(Exception e) {    		
    	}
    }
   
    private boolean close(XCloseable xCloseable) {
		try {
			xCloseable.close(true);
			return true;

		} catch (Exception e) {
			System.err.println("DpSWiriterPrint.close: "+e.toString());
			return false;
		}
	}
    
    private void runClose(final XCloseable xCloseable) {
		Thread closeThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Retries once per second until close succeeds; an interrupt ends the thread
					// quietly.
					while (!close(xCloseable)) {
						Thread.sleep(1000);
					}
				} catch (InterruptedException ex) {
				}
			}
		});
		closeThread.start();
	}

	private void printTables(XComponent xTemplateComponent) {
		try {
			XTextTablesSupplier XTableSup = (XTextTablesSupplier) UnoRuntime
					.queryInterface(XTextTablesSupplier.class, xTemplateComponent);
			XNameAccess xNamedTables = XTableSup.getTextTables();

			// Get the indexed object
			XIndexAccess xIndexedTables = (XIndexAccess) UnoRuntime.queryInterface(
					XIndexAccess.class, xNamedTables);

			// Every table is passed with an empty row id, so all tables draw rows from the same
			// script-provided record source.
			if (xIndexedTables.hasElements()) {
				String[] names = xNamedTables.getElementNames();
				String name = names[0];
				Object table = xNamedTables.getByName(name);

				for (int i = 0; i < xIndexedTables.getCount(); i++) {
					table = xIndexedTables.getByIndex(i);
					printTable(table, "");
				}
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

	private void printTable(Object table, String rTableName) {
		try {
			rTbl = getRTable(rTableName);

			XTextTable xTable = (XTextTable) UnoRuntime.queryInterface(
					XTextTable.class, table);
			XCellRange xCellRange = (XCellRange) UnoRuntime.queryInterface(
					XCellRange.class, table);

			int nColCount = xTable.getColumns().getCount();
			int nRowCount = xTable.getRows().getCount();
			String[][] arrExpr = new String[nRowCount][nColCount];

			int nStartRow = 0; // первая строка шаблона после маркера "*+"
			int nEndRow = 0;
			XCell xCell;
			XText xText;
			String sExpr;

			for (int nRow = 0; nRow < xTable.getRows().getCount(); nRow++) {
				xCell = xCellRange.getCellByPosition(0, nRow);
				xText = (XText) UnoRuntime.queryInterface(XText.class, xCell);
				sExpr = xText.getString(); // sExpr - строка

				// Only column 0 is checked for the block markers; the row after "*+" is the first
				// template row.
				if (sExpr.contains("*+")) {
					nStartRow = nRow + 1;
				} else if (sExpr.contains("*-")) {
					nEndRow = nRow;
					// The "*-" row is deleted as soon as it is found; nEndRow keeps its index as
					// the block's exclusive end.
					xTable.getRows().removeByIndex(nRow, 1);

				} else if (nStartRow != 0) {
					for (int nCol = 0; nCol < nColCount; nCol++) {
						xCell = xCellRange.getCellByPosition(nCol, nRow);
						xText = (XText) UnoRuntime.queryInterface(XText.class,
								xCell);
						sExpr = xText.getString();
						// Template texts are stored by original row index, which the fill loop
						// later reads as arrExpr[nRow].
						arrExpr[nRow][nCol] = sExpr;
					}
				}
			}
			for (int nRow = nStartRow; nRow < nEndRow; nRow++) {
				// Deletes the "*+" row and all template rows except the last one. Example: header
				// 0, "*+" 1, template 2, "*-" 3, footer 4 gives nStartRow 2 and nEndRow 3. One row
				// is removed at index 1, leaving header, template, footer.
				xTable.getRows().removeByIndex(nStartRow-1, 1);
			}
			int rowNum = 1;
			int newRow = nStartRow;
			Object oVal;
			for (int nRow = nStartRow; nRow < nEndRow; nRow++) {
				rTbl.moveFirst();

				while (!rTbl.isEOF()) {
					if (nColCount > 1) {
						// When there are two or more columns, the last column's expression acts as
						// a filter, and a record is skipped if it evaluates to the text "false".
						sExpr = arrExpr[nRow][nColCount - 1];
						oVal = setField(sExpr);

						if (oVal != null && oVal.toString().equals("false")) {
							rTbl.moveNext();
							continue;
						}
					}
					xTable.getRows().insertByIndex(newRow, 1);
					
					for (int nCol = 0; nCol < nColCount; nCol++) {
						xCell = xCellRange.getCellByPosition(nCol, newRow);
						xText = (XText) UnoRuntime
								.queryInterface(XText.class, xCell);
						oVal = "";
						sExpr = arrExpr[nRow][nCol];

						if (sExpr != null
								&& sExpr.toLowerCase().indexOf("autonum") != -1) {
							// Text before "autonum" is kept and a running number starting at 1 is
							// appended, e.g. "No. autonum" gives "No. 1", "No. 2", and so on.
							oVal = sExpr.substring(0, sExpr.toLowerCase().indexOf("autonum"))
									+ rowNum++;

						} else {
							oVal = setField(sExpr);
						}
						if (oVal != null) {
							xText.setString(oVal.toString());
						}
					}
					rTbl.moveNext();
					newRow++;
				}
			}
			// Removes the remaining template row; in the example above it sits at index 1, and the
			// filled rows move up between header and footer.
			if(nStartRow>0) xTable.getRows().removeByIndex(nStartRow-1, 1);
		} catch (Exception e) {
			System.err.println("printTable: "+e.toString());
		}
	}

	private DpXTable getRTable(String sRowID) {
		// Asks the script object jsPrt for the record source through its getRTable function.
		Object ret = getJSEngine().callObjectMethod(jsPrt, "getRTable",
				new Object[] { sRowID });
		return (DpXTable) ret;
	}
}
