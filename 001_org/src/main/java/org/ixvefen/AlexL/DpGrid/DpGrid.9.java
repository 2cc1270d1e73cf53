package org.ixvefen.AlexL.DpGrid;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableDefaultModel;
import de.kupzog.ktable.renderers.DefaultCellRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import org.ixvefen.AlexL.DpGrid.dlg.DpFindDlg;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings({"unused", "javadoc"})
public class DpGrid implements DragSourceListener {
	KTable table;
	Composite main;
	private Vector<DpGridColInfo> vecColsInfo = new Vector<DpGridColInfo>();

	private HashMap<Integer, Image> mapImages = new HashMap<Integer, Image>();
	boolean noCashColor = false;
	boolean isCycleEdit = false;

	HashMap<String, String> condMap = new HashMap<String, String>();
	HashMap<String, DpGridColorInfo> colorMap = new HashMap<String, DpGridColorInfo>();
	HashMap<String, Boolean> boldMap = new HashMap<String, Boolean>();
	private String sColorFld = "";
	private String sBoldFld = "";
	private String sImgFld = "";
	DpXTable tblSrc = null;
	boolean isEditable = false;
	int editableColumn = 0;
	int editableRow = -1;
	int nFontSize = -1;
	boolean isEditMode = false;
	private Object objSelectMenuHandler;
	private String sSelectMenuFunc;

	private JSEngine jsEng = new JSEngine();
	private DpFindDlg findDataDlg = null;
	Vector<Object> selectFwids = new Vector<Object>();
	boolean isFull = true;
	private int currMouseAction = -1;

	class DpGridTableModel extends KTableDefaultModel {
		int nColoredRow = -1;
		HashMap<Integer, DpGridColorInfo> cashColors = new HashMap<Integer, DpGridColorInfo>();
		HashMap<Integer, Boolean> cashBolds = new HashMap<Integer, Boolean>();
		Font defFont = null;
		Font boldFont = null;

		private void colorRow(DefaultCellRenderer tr, int nRow, DpGridColInfo ci) {
			tr.setFont(defFont);
			if (condMap.size() == 0 && "".equals(sColorFld) && "".equals(sBoldFld))
				return;
			boolean bSetColor = false, bSetBold = false;
			DpGridColorInfo objColor = cashColors.get(nRow);
			if (objColor != null) {
				int nInd = objColor.ID;
				if (nInd != 0) {
					tr.setBackground(objColor.getBackground());
					tr.setForeground(objColor.getForeground());
				}
				bSetColor = true;
			}
			Boolean bBold = cashBolds.get(nRow);
			if (bBold != null) {
				if (bBold)
					tr.setFont(boldFont);
				bSetBold = true;
			}
			if (bSetColor && bSetBold) // yet in cash
				return;
			if (!noCashColor)
				cashColors.put(nRow, new DpGridColorInfo(0));
			cashBolds.put(nRow, false);

			tblSrc.setAbsolute(nRow + 1 - getHeaderRowCount());
			if (!"".equals(sColorFld)) {
				Object oColor = tblSrc.getValue(sColorFld);
				if (oColor != null) {
					Integer iColor = 0;
					if (oColor instanceof Number) {
						iColor = ((Number) oColor).intValue();
						if (iColor == -1)
							iColor = 1;
					} else if (oColor instanceof Boolean && ((Boolean) oColor).booleanValue() == true)
						iColor = 1;
					tr.setBackground(new Color(null, colorLevel(iColor, false)));
					tr.setForeground(new Color(null, fontColorLevel(iColor, false)));
					if (!noCashColor)
						cashColors.put(nRow, new DpGridColorInfo(iColor));
					if (!"".equals(sBoldFld)) {
						Object oBold = tblSrc.getValue(sBoldFld);
						if (oBold != null && (!(oBold instanceof Number) || ((Number) oBold).intValue() != 0)) {
							tr.setFont(boldFont);
							cashBolds.put(nRow, true);
						}
					}
				}
			}
			Set<String> keys = condMap.keySet();
			Iterator<String> itr = keys.iterator();
			while (itr.hasNext()) {
				String sCond = itr.next();
				Object obj = null;
				String sExpr = condMap.get(sCond);
				obj = tblSrc.getValue(sExpr);
				if (obj != null) {
					if (obj instanceof Number)
						obj = ((Number) obj).doubleValue() != 0;
					Boolean bRes = (Boolean) obj;
					if (bRes) {
						DpGridColorInfo oColor = colorMap.get(sCond);
						if (oColor != null) {
							int i = oColor.ID;
							if (oColor.colorLabel.isEmpty() || (ci != null && ci.getColorLabel().equals(oColor.colorLabel))) {
								tr.setBackground(oColor.getBackground());
								tr.setForeground(oColor.getForeground());
								if (!noCashColor)
									cashColors.put(nRow, oColor);
							}
						}
						Object oBold = boldMap.get(sCond);
						if (oBold != null) {
							tr.setFont(boldFont);
							cashBolds.put(nRow, true);
						}
					}
				}
			}
			nColoredRow = nRow;
		}
	}

	DpGridTableModel tableModel;
	int nCheckedCol = 1;

	boolean isFilter = false;

	private Object afterEditHandler;

	private String afterEditFunc;

	private Object addRecordHandler;

	private String sAddRecordFunc;

	private Object useInitOnEditHandler;

	private String useInitOnEditFunc;

	private Object canEditRecordHandler = null;

	private String sCanEditRecordFunc = "";

	private String sInitCellRenderFunc;

	private Object initCellRenderHandler;

	boolean bNoFixedCol = false;
	public boolean isTabNextOnArrow = false;
	boolean isUserChecked = false;

	public void setNOFixedCol(boolean bVal) {
		bNoFixedCol = bVal;
	}

	public Composite getGridControl() {
		return main;
	}

	public void setVisible(boolean visible) {
		getGridControl().setVisible(visible);
	}

	public void setHelp(String ID) {
		if (!ID.startsWith("org.ixvefen.DebetApp.rcp."))
			ID = "org.ixvefen.DebetApp.rcp." + ID;
		PlatformUI.getWorkbench().getHelpSystem().setHelp(table, ID);
	}

	public Composite getTableControl() {
		return table;
	}

	public void setColorField(String sField) {
		this.sColorFld = sField;
	}

	public void addImage(Integer imgNum, String sImgPath) {
		Image img = (Image) getImageRegistry().get(sImgPath);
		if (img == null) {
			File fil = new File(sImgPath);
			if (!fil.exists())
				return;
			ImageData id = new ImageData(sImgPath);
			img = new Image(null, id);
			getImageRegistry().put(sImgPath, img);
		}
		mapImages.put(imgNum, img);
	}

	public void addImage(Integer imgNum, Image img) {
		if (img == null)
			return;
		mapImages.put(imgNum, img);
	}

	public void setImageField(String sField) {
		this.sImgFld = sField;
	}

	public void setBoldField(String sField) {
		this.sBoldFld = sField;
	}

	public int getMouseAction() {
		return currMouseAction;
	}

	public void setMouseAction(int action) {
		this.currMouseAction = action;
	}

	public void setFontSize(int nSize) {
		this.nFontSize = nSize;
	}

	public void setRowSize(int nSize) {
		// not used
	}

	public void syncRecordset() {
		if (getRowSelected() == -1 && tblSrc != null)
			return;
		int nSel = getRowSelected() - tableModel.getHeaderRowCount();
		if (nSel >= 0)
			tblSrc.setAbsolute(nSel + 1);
	}

	/**
	 * @param tbl
	 *            The table to set.
	 */
	public void setTable(DpXTable tbl) {
		this.tblSrc = tbl;
		selectFwids.clear();
		isUserChecked = false;
		showSelMassage();
	}

	protected boolean noInPlaceAdd = false;

	/**
	 * @return Returns the noInPlaceAdd.
	 */
	public boolean isNoInPlaceAdd() {
		return noInPlaceAdd;
	}

	/**
	 * @param noInPlaceAdd
	 *            The noInPlaceAdd to set.
	 */
	public void setNoInPlaceAdd(boolean noInPlaceAdd) {
		this.noInPlaceAdd = noInPlaceAdd;
	}

	public void runGridMenu(String sID) {
		if (!tblSrc.isEmpty())
			syncRecordset();
		if (DebetApp.getDefault().isTest())
			DebetApp.getDefault().getTest().run(this, sID);
		initSelectionPar(sID);
		if (isEditable && ((sID.equals("ADD") && !noInPlaceAdd) || (sID.equals("EDIT"))) && (canEditRecordHandler != null)
				&& (Boolean) jsEng.callObjectMethod(canEditRecordHandler, sCanEditRecordFunc, new Object[] { sID })) {
			if (isEditMode)
				return;
			if (sID.equals("ADD")) {
				table.scroll(getActiveCol() + nCheckedCol, tableModel.getRowCount() - 1);
				Rectangle rect = table.getVisibleCells();
				int nStart = tableModel.getRowCount() - 1 - rect.height;
				table.redraw(1, (nStart < 1) ? 1 : nStart, tableModel.doGetColumnCount() - 1, rect.height + 1);
				tblSrc.AddNew();

				try {
					if (addRecordHandler != null) {
						jsEng.callObjectMethod(addRecordHandler, sAddRecordFunc, new Object[] {});
					}
					tableModel.setAddMode(true);
					table.setSelection(1, tableModel.getRowCount() - 1, false);
				} catch (Exception e) {
					// ignore
				}
			} else {
				// edit
				if (useInitOnEditHandler != null) {
					Object obj = jsEng.callObjectMethod(useInitOnEditHandler, useInitOnEditFunc, new Object[] {});
					if (obj instanceof Boolean && ((Boolean) obj).booleanValue() == true) {
						if (addRecordHandler != null) {
							int mode = tblSrc.getMode();
							tblSrc.setMode(10);
							jsEng.callObjectMethod(addRecordHandler, sAddRecordFunc, new Object[] {});
							tblSrc.setMode(mode);
						}
					}
				}
			}
			editableColumn = findNextEdColumn(getActiveCol() - 1);
			if (!isEditMode && sID.equals("EDIT"))
				tblSrc.Edit();
			table.setSelection(editableColumn + nCheckedCol, getRowSelected(), false);
			isEditMode = true;
			editableColumn = 0;
			editRow();
		} else if (objSelectMenuHandler != null) {
			if (tblSrc.IsEmpty() && (sID.equals("EDIT") || sID.equals("COPY")))
				;
			else
				jsEng.callObjectMethod(objSelectMenuHandler, sSelectMenuFunc, new Object[] { sID, this });
			setTableSelection();
		}
		if (sID.equals("FILTER")) {
			if (isFilter)
				clearFilter();
			else {
				syncRecordset();
				int selCol = getActiveCol();
				String sField = vecColsInfo.get(selCol).getField();
				Object oVal = getTable().getValue(sField);
				String sVal = DpAPI.obj2XmlStr(oVal);
				if (findDataDlg == null) {
					findDataDlg = new DpFindDlg(this);
					findDataDlg.restoreState();
				}
				ArrayList<HashMap<String, Object>> state = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> rowMap = new HashMap<String, Object>();
				rowMap.put("FIELD", sField);
				rowMap.put("ACTION", "=");
				rowMap.put("VALUE", oVal);
				rowMap.put("LOGIC", "AND");
				state.add(rowMap);
				searchHistorySel(state, "FILTER");
				findDataDlg.historyMap.put(sVal, state);
				if (!findDataDlg.historyVec.contains(sVal)) {
					findDataDlg.historyVec.add(0, sVal);
                    findDataDlg.storeState();
                }
			}
		}
		if (sID.equals("PREVIOUS") || sID.equals("NEXT") || sID.equals("REFRESH")) {
			if (sID.equals("REFRESH")) {
				clearFilter();
				clearSelected();
				isFull = true;
			}
			if (sID.equals("PREVIOUS"))
				tblSrc.requery(tblSrc.getPrevQuery());
			if (sID.equals("NEXT"))
			{
				if (selectFwids.size() > 0) {
					syncRecordset();
					Object oID = tblSrc.getRowID();
					tblSrc.openSel(selectFwids);
					isFull = false;
					if (oID != null && !tblSrc.findByID(oID))
						tblSrc.moveFirst();
				} else
					tblSrc.requery(tblSrc.getNextQuery());
			}
			refresh();
		}
		if (DebetApp.getDefault().isTest())
			DebetApp.getDefault().getTest().stepClose(this, sID);
	}

	private void editRow() {
		table.openEditorInFocus();
	}

	public void onEndEditRow() {
		onEndEditRow(false);
	}

	public void onEndEditRow(boolean isMouseClick) {
		if (!isEditMode)
			return;
		String sMsg = Messages.getString("DpGrid.192") + Messages.getString("DpGrid.193"); //$NON-NLS-1$ //$NON-NLS-2$
		MessageBox msgBox = new MessageBox(table.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		msgBox.setMessage(getTextCaption(sMsg));
		msgBox.setText(Messages.getString("DpGrid.DEBET_PLUS")); //$NON-NLS-1$
		boolean bSave = true;
		String errField = getErrorValidField();
		if (errField != null) {
			if (tblSrc.mode == 1)
				do
					errField = getErrorValidField();
				while (errField != null && runSaveHandler(errField));
			if (errField != null) {
				if (msgBox.open() == SWT.YES) {
					setEditField(errField);
					table.setSelection(getColumnIndexByName(errField) + 1, editableRow, true);
					return;
				} else
					bSave = false;
			} else
				bSave = true;
		}
		if (bSave) {
			bSave = runSaveHandler("");
			if (!bSave)
				return;
		}
		if (bSave) {
			tblSrc.Update();
			tblSrc.requery();
		}
		tblSrc.UnEdit();
		isEditMode = false;
		int lastEditRow = editableRow;
		editableRow = -1;
		syncRecordset();
		setTableSelection();
		refresh();
		syncRecordset();
		if (afterEditHandler != null)
			jsEng.callObjectMethod(afterEditHandler, afterEditFunc, new Object[] { Boolean.valueOf(isMouseClick) });
		if (isCycleEdit && !isMouseClick && (lastEditRow < (tableModel.doGetRowCount() - 1)))
			runGridMenu("EDIT");
	}

	public boolean onEndEditCell(int nCell, boolean checkValidation) {
		return onEndEditCell(getFieldsName()[nCell], checkValidation);
	}

	public boolean onEndEditCell(String sFld, boolean checkValidation) {
		if (!isEditMode)
			return true;
		if (checkValidation && !getFieldValidation(sFld))
			return false;
		runSaveHandler("");
		tblSrc.Update();
		tblSrc.requery();
		tblSrc.UnEdit();
		isEditMode = false;
		editableRow = -1;
		syncRecordset();
		setTableSelection();
		refresh();
		if (afterEditHandler != null)
			jsEng.callObjectMethod(afterEditHandler, afterEditFunc, new Object[] {});
		return true;
	}

	public void runInitCellRenderHandler(KTableCellRenderer tr, int row, DpGridColInfo ci) {
		if (tableModel == null || initCellRenderHandler == null)
			return;
		int tblRow = row + 1 - tableModel.getHeaderRowCount();
		jsEng.callObjectMethod(initCellRenderHandler, sInitCellRenderFunc, new Object[] { tr, ci, Integer.valueOf(tblRow), Integer.valueOf(row) });
	}

	int findNextEdColumn(int edCol) {
		int oldCol = edCol;
		for (int i = edCol + 1; i < vecColsInfo.size(); i++) {
			if (vecColsInfo.elementAt(i).getAttributes().contains("e")) {
				edCol = i;
				break;
			}
		}
		if (edCol <= vecColsInfo.size() - 1) {
			if (vecColsInfo.elementAt(edCol).getAttributes().contains("e") && oldCol != edCol)
				return edCol;
		}
		return -1;
	}

	/**
	 * @param value
	 *            The isTabNextOnArrow to set.
	 */
	public void setTabNextOnArrow(boolean value) {
		this.isTabNextOnArrow = value;
	}

}
