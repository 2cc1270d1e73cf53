package org.ixvefen.AlexL.DpGrid;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.ixvefen.AlexL.DpGrid.dlg.DpFind;
import org.ixvefen.AlexL.DpGrid.dlg.DpFindDlg;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.IDpTableEditCtrl;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;

public class DpGrid implements DragSourceListener
{
	KTable table;
	Composite main;
	String sXMLDir; //Путь к каталогу с XML-файлами описаний

	HashMap<String, Integer> widthMap = new HashMap<String, Integer>();
	HashMap<String, String> formatMap = new HashMap<String, String>();

	DpXTable tblSrc = null;
	boolean isEditable = false;
	int editableRow = -1;
	private DpFind finddlg;
	boolean bIsGrid = false;

	//Методы-обработчики событий

	private Object objLoadMenuHandler;
	private String sLoadMenuFunc;

	private Object objSelectMenuHandler;
	private String sSelectMenuFunc;

	private Object saveRecordHandler;
	private String sSaveRecordFunc;

	private Object selRecordHandler;
	private String sSelRecordFunc;

	private Object selColumnHandler;
	private String sSelColumnFunc;

	private Object startFieldEditHandler = null;
	private String sStartFieldEditFunction = "";

	private Object errorFieldHandler = null;
	private String sErrorFieldFunction = "";

	private Object focusGainedHandler = null;
	private String focusGainedFunctionName = "";

	private JSEngine jsEng = new JSEngine();
	private DpFindDlg findDataDlg = null; //Диалог поиска и отбора записей
	ArrayList<SearchKey> searchVec = new ArrayList<SearchKey>();
	String searchExpr = "";

	Vector<Object> selectFwids = new Vector<Object>();

	boolean isFull = true;
	//Перечень допустимых цветов
	static final RGB DP_COLOR_SYS_1 = new RGB(192, 228, 255);
	static final RGB DP_COLOR_SYS_2 = new RGB(236, 245, 255);
	static final RGB DP_COLOR_WHITE = new RGB(255, 255, 255);
	static final RGB DP_COLOR_BLACK = new RGB(0, 0, 0);
	static final RGB DP_COLOR_LTGRAY = new RGB(192, 192, 192);
	static final RGB DP_COLOR_RED = new RGB(255, 0, 0);
	static final RGB DP_COLOR_GREEN = new RGB(0, 255, 0);
	static final RGB DP_COLOR_YELLOW = new RGB(255, 255, 0);
	static final RGB DP_COLOR_DKBLUE = new RGB(0, 0, 128);
	static final RGB DP_COLOR_DKGREEN = new RGB(0, 128, 0);
	static final RGB DP_COLOR_DKMAGENTA = new RGB(128, 0, 0);
	static RGB DP_COLOR_DKYELLOW = new RGB(128, 0, 128);

	private String[] fillingExpr = null; //массив полей, которы заполняют строку при физическом добавлении
	private static ImageRegistry imgReg = null; //for icons in the table

	DpGridTableModel tableModel;

	private Control focusControl = null;

	int nCheckedCol = 1;

	class SearchKey
	{
		public String field;
		public String compare;
		public Object value;
		public String sOperation;

		public SearchKey(String sField, String compare, Object value, String sOperation)
		{
			this.field = sField;
			this.compare = compare;
			this.value = value;
			this.sOperation = sOperation;
		}
	}

	private void searchHistorySel(ArrayList<HashMap<String, Object>> state, String sMode, boolean showMessage)
	{
		try
		{
			String sLogic = "OR";
			searchVec.clear();
			searchExpr = "";
			for (HashMap<String, Object> row : state)
			{
				if (row.get("LOGIC") != null)
					sLogic = row.get("LOGIC").toString();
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
			if (findDataDlg != null)
				findDataDlg.setLastState(state);
		}

		catch (Exception e)
		{
		}
	}

	private void setSelectedByCoordinates(int x, int y)
	{
		Point point = ( (DpKTable) table).getCellByCoordinates(x, y);
		table.setSelection(point.x, point.y, false);
	}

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

	public void setRowSelected(int nRow)
	{
		int nSel = nRow - tableModel.getHeaderRowCount();
		if (nSel >= 0)
			tblSrc.setAbsolute(nSel + 1); // Записи нумеруются с 1
	}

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

	protected void onSelChange()
	{
		try
		{
			if (selRecordHandler != null && bIsGrid)
			{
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

	public ImageRegistry getImageRegistry()
	{
		if (imgReg == null)
		{
			fillRegistry();
		}

		return imgReg;
	}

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

	private boolean runSaveHandler(String columnSaved)
	{
		if (saveRecordHandler == null)
			return true;
		boolean bSave = true;
		IDpTableEditCtrl ctrl = null;
		Object oldValue = null;
		boolean isNull = false;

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

		try
		{
			bSave = (Boolean) jsEng.callObjectMethod(saveRecordHandler, sSaveRecordFunc, new Object[] { "EDIT", //$NON-NLS-1$
					columnSaved, ctrl });
		}
		catch (Exception e)
		{
			e.getMessage();
		}

		if (bSave && ctrl != null && (tblSrc.get(columnSaved) == null || !oldValue.equals(ctrl.getObjValue()))) //Update storage information
		{
			tblSrc.setValue(columnSaved, ctrl.getObjValue());
			tableModel.cashvalues.put((getColumnIndexByName(columnSaved) + 1) + "|" + editableRow, ctrl.getStringValue());
		}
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

	public void setSelectedIDs(int nRow1, int nRow2)
	{
		try
		{
			int nPos = nRow2;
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

	public void setSelectedIDs(Object[] arrIDs, int podrValue) //Работает с запсисями, а не строками
	{
		if (arrIDs == null)
			return;
		selectFwids.clear();
		for (int i = 0; i < arrIDs.length; i++)
		{
			if (tblSrc == null || tblSrc.findByID(arrIDs[i]))
			{
				if (arrIDs[i] instanceof Number)
					arrIDs[i] = ( (Number) arrIDs[i]).intValue();
				selectFwids.add(arrIDs[i]);
			}
		}
		showSelMassage();
	}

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

	public boolean setFocus()
	{
		if (focusControl != null && !focusControl.isDisposed())
		{
			boolean bRet = focusControl.setFocus();
			return (bRet);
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
			Document doc = builder.parse(sXml);
			parseXML(doc.getDocumentElement());
		}
		catch (Exception ex)
		{
			MessageDialog.openError(getShell(), DebetApp.UR(Messages.getString("DpGrid.ERROR")), ex.getMessage());
		}
	}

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
}
