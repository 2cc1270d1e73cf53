package org.ixvefen.AlexL.DpGrid;

import de.kupzog.ktable.KTable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.ixvefen.AlexL.DpGrid.dlg.DpFind;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.AlexL.JDBCManager.FieldInfo;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.DebetApp.DpControls.DpPopUp;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.graphics.Rectangle;

public class DpGrid implements DragSourceListener {

	KTable table;

	private Vector<DpGridColInfo> vecColsInfo = new Vector<DpGridColInfo>();
	private Vector<DpGridColInfo> vecSearchCols = new Vector<DpGridColInfo>();

	DpXTable tblSrc = null;

	private DpFind finddlg;

	private int nLang = 1;

	// ******************* Search Columns Info ******************
	class SearchKey {
		public String field;
		public String compare;
		public Object value;
		public String sOperation;

		public SearchKey(String sField, String compare, Object value,
				String sOperation) {
			this.field = sField;
			this.compare = compare;
			this.value = value;
			this.sOperation = sOperation;
		}

	}

	ArrayList<SearchKey> searchVec = new ArrayList<DpGrid.SearchKey>();
	String searchExpr = "";

	// ******************* addidtional info ******************

	private Object objData = null;
	private HashMap<String, Object> objDataMap = new HashMap<String, Object>();

	// ------------- Popup messages ---------
	private DpPopUp pop = null;

	// ------- Loger ------------
	Logger log = Logger.getLogger("DebetPlus");

	int nFixColCount = 0;

	DpGridTableModel tableModel;

	// ******************* Search Columns Controls ******************

	public Vector<DpGridColInfo> getSearchFields() {
		return this.vecSearchCols;
	}

	// ******************* Columns Controls ******************

	public DpGridColInfo[] getColumnsArray() {
		return (DpGridColInfo[]) vecColsInfo
				.toArray(new DpGridColInfo[vecColsInfo.size()]);
	}

	public void setColumns(Vector<DpGridColInfo> newCols) {
		vecColsInfo = newCols;
	}

	public DpGridColInfo getColumn(int i) {
		return vecColsInfo.get(i);
	}

	public DpGridColInfo getColumn(String fld) {
		for (DpGridColInfo ci : vecColsInfo) {
			if (ci.field.equalsIgnoreCase(fld))
				return ci;
		}
		return null;
	}

	private boolean checkRow() {
		boolean bRowRet = true;

		if (!searchExpr.isEmpty()) {
			Object tblVar = tblSrc.getValue("=" + searchExpr);
			if (tblVar == null)
				return false;
			if (tblVar instanceof Boolean) {
				bRowRet = (Boolean) tblVar;
			} else if (tblVar instanceof String) {
				bRowRet = !((String) tblVar).isEmpty();
			} else if (tblVar instanceof Number) {
				bRowRet = ((Number) tblVar).intValue() != 0;
			} else {
				bRowRet = false;
			}
			return bRowRet;
		}

		for (Iterator iterator = searchVec.iterator(); iterator.hasNext();) {
			SearchKey skey = (SearchKey) iterator.next();
			boolean bAND = ("AND".equals(skey.sOperation)) ? true : false;

			if (searchVec.indexOf(skey) == 0)
				bRowRet = bAND;

			String sCompare = skey.compare;
			String sField = skey.field;
			Object oVal = skey.value;
			Object tblVar = tblSrc.getValue(sField);

			boolean bRet = true;
			if (sCompare.equals("=") || sCompare.equals("==")) {
				if (tblVar instanceof String)
					bRet = strcompare(tblVar, oVal, sCompare) == 0;
				else
					bRet = compare(tblVar, oVal) == 0;
			} else if (sCompare.equals("<>")) {
				if (tblVar instanceof String) {
					if (oVal != null && !oVal.equals(""))
						bRet = strcompare(tblVar, oVal, sCompare) == -1;
					else
						bRet = compare(tblVar, oVal) != 0;
				} else
					bRet = compare(tblVar, oVal) != 0;
			} else if (sCompare.equals("<"))
				bRet = compare(tblVar, oVal) < 0;
			else if (sCompare.equals(">"))
				bRet = compare(tblVar, oVal) > 0;
			else if (sCompare.equals("<="))
				bRet = compare(tblVar, oVal) <= 0;
			else if (sCompare.equals(">="))
				bRet = compare(tblVar, oVal) >= 0;
			else
				bRet = false;

			System.out.println(sField + sCompare + " " + oVal + " | " + tblVar
					+ " > " + bRet);

			if (bAND == false)
				bRowRet = bRowRet || bRet;
			else {
				bRowRet = bRowRet && bRet;
				if (bRowRet == false)
					break;
			}
		}

		return bRowRet;
	}

	private int compare(Object obj1, Object obj2) {
		if (obj1 == null)
			obj1 = new String("");

		if (obj2 == null)
			obj2 = new String("");

		if (obj1 instanceof Number && obj2 instanceof String) {
			try {
				Number nm = Double.parseDouble((String) obj2);
				obj2 = nm;
			} catch (Exception e) {
			}
		}

		if (obj1 instanceof String) {
			return ((String) obj1).trim().compareTo(obj2.toString().trim());
		} else if (obj1 instanceof Boolean) {
			if (obj1 == null)
				obj1 = new Boolean(false);
			return ((Boolean) obj1).compareTo((Boolean) obj2);
		} else if (obj1 instanceof Double) {
			if (obj2 instanceof Integer) {
				if (obj1 == null)
					obj1 = new Integer(0);
				return Double.compare((Double) obj1,
						((Integer) obj2).doubleValue());
			} else if (obj2 instanceof Double) {
				if (obj1 == null)
					obj1 = new Double(0);
				return ((Double) obj1).compareTo((Double) obj2);
			} else
				return -1;

		} else if (obj1 instanceof Float) {
			if (obj2 instanceof Integer) {
				if (obj1 == null)
					obj1 = new Integer(0);
				return Float.compare((Float) obj1,
						((Integer) obj2).floatValue());
			} else if (obj2 instanceof Double) {
				if (obj1 == null)
					obj1 = new Double(0);
				return ((Float) obj1).compareTo(((Double) obj2).floatValue());
			} else if (obj2 instanceof Float) {
				if (obj1 == null)
					obj1 = new Float(0);
				return ((Float) obj1).compareTo((Float) obj2);
			} else
				return -1;

		} else if (obj1 instanceof BigDecimal) {
			if (obj2 instanceof Integer) {
				if (obj1 == null)
					obj1 = new Integer(0);
				return Double.compare(((BigDecimal) obj1).doubleValue(),
						((Integer) obj2).doubleValue());
			} else if (obj2 instanceof Double) {
				if (obj1 == null)
					obj1 = new Double(0);
				return Double.compare(((BigDecimal) obj1).doubleValue(),
						((Double) obj2));
			} else
				return -1;

		} else if (obj1 instanceof Integer) {
			if (obj2 instanceof Integer) {
				if (obj1 == null)
					obj1 = new Integer(0);
				return ((Integer) obj1).compareTo((Integer) obj2);
			} else {
				if (obj1 == null)
					obj1 = new Double(0);
				return Double.compare(((Integer) obj1).doubleValue(),
						((Double) obj2));
			}
		} else if (obj1 instanceof Short) {
			if (obj2 instanceof Integer) {
				if (obj1 == null)
					obj1 = new Short((short) 0);
				return ((Short) obj1).compareTo(new Short(
						((Integer) obj2).shortValue()));
			} else {
				if (obj1 == null)
					obj1 = new Double(0);
				return Double.compare(((Short) obj1).doubleValue(),
						((Double) obj2));
			}

		} else if (obj1 instanceof Date) {
			if (obj1 == null)
				obj1 = new Date();
			Date d1 = (Date) obj1;
			Date d2 = (Date) obj2;
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(d1.getTime());
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			d1 = cal.getTime();
			cal = Calendar.getInstance();
			cal.setTimeInMillis(d2.getTime());
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			d2 = cal.getTime();

			int iComp = d1.compareTo(d2);
			return iComp;
		} else
			return -1;
	}

	private int strcompare(Object obj1, Object obj2, String sCompare) {
		if (obj1 == null)
			obj1 = "";

		if (obj2 == null)
			obj2 = "";

		obj2 = obj2.toString();

		if (sCompare.equals("=="))
			return ((String) obj1).compareTo((String) obj2);

		String str1 = DpAPI.unifyString((String) obj1);
		String str2 = DpAPI.unifyString((String) obj2);

		if (str2.contains(" ")) {
			String[] stArray = str2.split(" ");
			for (int i = 0; i < stArray.length; i++) {
				if (!str1.contains(stArray[i]))
					return -1;
			}
			return 0;
		}
		if (str1.contains(str2))
			return 0;

		return -1;
	}

	// ==============================

	public void quikFind(int nCol, String findstr, boolean bSelect) {
		finddlg.run(findstr, nCol, bSelect, true);
	}

	public void quikFind(Vector<String> findVectorFields, String findstr,
			int Flagi) {
		quikFind(findVectorFields, findstr, Flagi, 0, false, true);
	}

	public void quikFind(Vector<String> findVectorFields, String findstr,
			int Flagi, int activeCol, boolean bSelect, boolean bNext) {
		Vector<String> findFields = findVectorFields;
		if (findFields == null || findFields.size() < 1)
			return;

		int iFieldsCount = findFields.size();
		String str4find = findstr;
		boolean bFind = false;
		int findCol = activeCol + 1;
		int findRow = tblSrc.getAbsolute();
		boolean bEmptyStr = false;

		if (findstr == null || findstr.contains("\"\"")
				|| findstr.contains("''"))
			bEmptyStr = true;

		Vector<Object> selFwids = new Vector<Object>();
		if (bSelect == true && str4find.indexOf(" ") == -1) {
			if (quickSel(str4find, Flagi, activeCol)) {
				this.onSelChange();
				return;
			}
		}

		str4find = DpAPI.unifyString(str4find);
		syncRecordset();
		int waspos = tblSrc.getAbsolute();

		int istart = waspos;
		int nCol = getActiveCol();

		bNext = (bNext || !this.finddlg.isFind());

		if (bSelect == false && (Flagi & 1) == 0) {
			if (tblSrc.IsEOF() == false) {
				if (bNext) {
					nCol++;
				}
				if (nCol >= iFieldsCount && bNext) {
					tblSrc.MoveNext();
					nCol = 0;
				}
			}
		} else {
			tblSrc.MoveFirst();
		}

		if (this.finddlg.isCyclic() ==  true && (this.finddlg.isFind() == false || this.tblSrc.IsEOF()) ) {
			tblSrc.MoveFirst();
			nCol = 0;
		}
		bFind = false;
		istart = tblSrc.getAbsolute() - 1;
		int nRows = this.tblSrc.getRowCount();
		String[] stArray = str4find.split(" ");
		
		for (; istart < nRows; istart++) {
			if (nCol >= iFieldsCount)
				nCol = 0;

			for (int nStr = 0; nStr < stArray.length; nStr++) {
				str4find = stArray[nStr];
				if (nStr > 0) {
					if (!bFind)
						break;
					bFind = false;
				}
				for (; nCol < iFieldsCount; nCol++) {
					if (activeCol > 0 && activeCol != (nCol + 1) && activeCol <= iFieldsCount) {
						continue;
					}
					String strfindName = findFields.get(nCol);
					Object obj = tblSrc.getValue(strfindName);
					System.err.println(obj);
					if (obj == null) {
						if (!bEmptyStr)
							continue;
						else {
							obj = "";
							str4find = "";
						}
					} else if (!obj.equals("") && bEmptyStr)
						continue;

					String stritem = obj.toString();

					if (obj instanceof Timestamp) {
						SimpleDateFormat df = new SimpleDateFormat();
						df.applyPattern("dd.MM.yyyy");
						stritem = df.format((Timestamp) tblSrc
								.getValue(strfindName));
					} else if (obj instanceof Date) {
						SimpleDateFormat df = new SimpleDateFormat();
						df.applyPattern("dd.MM.yyyy");
						stritem = df.format((Date) tblSrc
								.getValue(strfindName));
					}

					stritem = DpAPI.unifyString(stritem);

					if ((Flagi & 4) != 0) { // UP
						stritem = stritem.toUpperCase();
						str4find = str4find.toUpperCase();
					}
					if ((Flagi & 2) != 0) { // Fit From Begin
						stritem = stritem.trim();
						if (stritem.startsWith(str4find)) {
							bFind = true;
							break;
						}
					} else if (stritem.contains(str4find)) { // If Small String
																// then find "is
																// like"
						bFind = true;
						break;
					}
				}// FIELD LOOP
			}

			if (bFind) {
				if (!bSelect) {
					findRow = istart + tableModel.getHeaderRowCount();
					findCol = nCol + 1;
					if (nCol == 0 && activeCol > 0)
						findCol = activeCol + 1;
					if (findCol <= nFixColCount)
						findCol = nFixColCount + 1;
					table.setSelection(findCol, findRow, false);
					Rectangle rect = table.getVisibleCells();
					if (!(findRow >= rect.y && findRow < (rect.y + rect.height))) 
						table.scroll(findCol, findRow);
					break;
				}

				bFind = false;
				Object rowID = tblSrc.getRowID();

				if (rowID instanceof Number)
					selFwids.add(((Number) rowID).intValue());
			}
			tblSrc.MoveNext();
		}

		if (bFind == false)
			tblSrc.setAbsolute(waspos);

		if (bSelect == true) {
			if (findstr.equals("") && !bEmptyStr) {
				tblSrc.openSel("");
			} else if (selFwids.size() > 0) {
				bFind = true;
				tblSrc.openSel(selFwids);
			} else if (bFind == false) {
				tblSrc.openSel("1<>1");
			}
			refresh();			
			if (findCol <= nFixColCount)
				findCol = nFixColCount + 1;
			table.setSelection(findCol, this.tableModel.getHeaderRowCount(),
					false);
		}

		finddlg.setFind(bFind);
		
		showFindMassage(bFind, bSelect);

		if (bFind)
			this.onSelChange();
	}

	private boolean quickSel(String str4find, int Flagi, int selCol) {
		if (selCol < 0)
			return false;

		try {
			int findCol = selCol + 1;
			int nRow = tblSrc.getAbsolute();
			String sFindFld = vecColsInfo.get(selCol).getField();

			if (sFindFld == null || sFindFld.equals("")
					|| sFindFld.indexOf(".") != -1) {
				return false;
			}

			FieldInfo fi = tblSrc.getFieldInfo(sFindFld);
			if (tblSrc.isField(sFindFld) == false || fi == null) {
				return false;
			}

			String sAlias = tblSrc.getMainAlias();
			if (!(sAlias == null || sAlias.equals(""))) {
				sFindFld = sAlias + "." + sFindFld;
			}

			String sWhere = "";
			String sType = fi.getDpType().toLowerCase();
			boolean bTxt = (sType.contains("text") || sType.contains(Messages.getString("DpGrid.175")));
			boolean bNum = (sType.contains("short")
					|| sType.contains("single") || sType.contains("long") || sType
					.contains("currency"));

			if (bTxt) {
				if (!str4find.equals("")) {
					str4find = str4find + "%";
					if ((Flagi & 2) == 0) // Fit From Begin
						str4find = "%" + str4find;
					str4find = str4find.toUpperCase();
					// quotes are doubled so the text stays inside the SQL literal
					str4find = str4find.replace("'", "''");
					str4find = "'" + str4find + "'";
					sFindFld = " UPPER(" + sFindFld + ")";
					sWhere = sFindFld + " like " + str4find;
				}
			} else if (bNum) {
				if ((Object) str4find instanceof Number) {
					sWhere = sFindFld + " = " + str4find;
				} else if (str4find != null && !"".equals(str4find)) {
					Integer find = Integer.valueOf(str4find.toString());
					if (find != null) {
						sWhere = sFindFld + " = " + find.toString();
					}
				} else {
					sWhere = "";
				}
			} else {
				return false;
			}

			boolean ret = tblSrc.openSel(sWhere, false);
			if (ret == false) {
				tblSrc.requery(tblSrc.getQuery());
				return false;
			} else {
				refresh();
				tblSrc.setAbsolute(nRow);
				table.setSelection(findCol, tableModel.getHeaderRowCount(),
						false);
				showFindMassage(true, true);
				return true;
			}
		} catch (Exception e) {
			System.err.println("DpGrid.quickSel: " + e.getMessage());
			return false;
		}
	}

	public void showFindMassage(boolean bFind, boolean bSelect) {
		String sMsg = DebetApp.UR(Messages.getString("DpGrid.NOFIND"));
		if (bFind) {
			sMsg = DebetApp.UR(Messages.getString("DpGrid.ISFIND"))
					+ " " + this.getTable().getAbsolute();
			if (bSelect == true) {
				sMsg = DebetApp.UR(Messages.getString("DpGrid.ISSELECT"))
						+ " " + getTable().getRecordCount();
			}
		}
		DebetApp.getDefault().setStatusMassage(sMsg);
	}

	public void getFieldsTypes() {
		getFieldsTypes(vecColsInfo);
		getFieldsTypes(vecSearchCols);
	}

	public void getFieldsTypes(Vector<DpGridColInfo> vecColsInfo) {
		Vector<DpGridColInfo> findFields = vecColsInfo;
		int iFieldsCount = 0;

		if (findFields.size() > 0) {
			iFieldsCount = findFields.size();
			for (int j = 0; j < iFieldsCount; j++) {
				DpGridColInfo ci = findFields.elementAt(j);
				String strfindName = findFields.elementAt(j).getField();
				if (strfindName.indexOf("=") != -1 || strfindName.indexOf(".") != -1
						|| strfindName.indexOf("#") != -1) {
					Object obj = tblSrc.getValue(strfindName);
					if (obj instanceof Timestamp || obj instanceof Date)
						ci.setType("date");
					else if (obj instanceof Boolean)
						ci.setType("boolean");
					else if (obj instanceof Integer)
						ci.setType("integer");
					else if (obj instanceof Double || obj instanceof BigDecimal)
						ci.setType("double");
					else if (obj instanceof String)
						ci.setType("string");
				}

				if (!(ci.getType() != null && !ci.getType().isEmpty())
						&& strfindName.indexOf("=") == -1) {
					FieldInfo fi = tblSrc.getFieldInfo(strfindName);
					if (fi != null) {
						String sType = fi.getType().toLowerCase();
						if (sType.equalsIgnoreCase("number(1,0)") || sType.equalsIgnoreCase("numeric(1,0)")
								|| sType.equalsIgnoreCase("decimal(1,0)") || sType.equalsIgnoreCase("tinyint(1)"))
							ci.setType("boolean");
						else if (sType.equalsIgnoreCase("number(0,0)")
								|| sType.equalsIgnoreCase("numeric(0,0)")) {
							ci.setType("double");
						} else if (sType.equalsIgnoreCase("bigint"))
							ci.setType("integer");
						else
							ci.setType(fi.getType().toLowerCase());
					} else {
						findFields.elementAt(j).setType("string");
					}

				}
				log.debug(strfindName + ": "
						+ findFields.elementAt(j).type.toString());
			}
		}
	}

	public void showTblMessage(String sText, int style) {
		if (this.pop == null)
			this.pop = new DpPopUp(table);
		pop.showPop(sText, style);
	}

	public void showTip(String sText) {
		this.showTblMessage(sText, 1);
	}

	// ********************* Public Methodes ***************

	public void setLanguage(int lng) {
		this.nLang = lng;
	}

	// ---------------------- Get / Set Data ---------------------

	public Object getData() {
		return this.objData;
	}

	public void setData(Object newData) {
		this.objData = newData;
	}

	public Object getData(String key) {
		return this.objDataMap.get(key);
	}

	public void setData(String key, Object newData) {
		this.objDataMap.put(key, newData);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	// ***************************************************
	// Этот handler вызывается на события AfterEditHandler
	private Object afterEditHandler;

	private String afterEditFunc;

	public void afterEditHandler(Object handler, String sFunc) {
		afterEditHandler = handler;
		afterEditFunc = sFunc;
	}

	// ***************************************************
	// Этот handler вызывается на события SaveRecord
	private Object saveRecordHandler;

	private String sSaveRecordFunc;

	public void saveRecordHandler(Object handler, String sFunc) {
		saveRecordHandler = handler;
		sSaveRecordFunc = sFunc;
	}

	// ***************************************************
	// Этот handler вызывается на события addNew (addRecord)
	private Object addRecordHandler;

	private String sAddRecordFunc;

	public void addRecordHandler(Object handler, String sFunc) {
		addRecordHandler = handler;
		sAddRecordFunc = sFunc;
	}

	// *****************************************************
}
