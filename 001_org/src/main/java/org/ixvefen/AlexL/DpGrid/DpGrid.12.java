package org.ixvefen.AlexL.DpGrid;

import de.kupzog.ktable.KTable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.ixvefen.AlexL.DpGrid.dlg.DpFind;
import org.ixvefen.AlexL.DpGrid.dlg.DpFindDlg;
import org.ixvefen.AlexL.DpGrid.dlg.DpMassUpdateDlg;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.IDpTableEditCtrl;
import org.ixvefen.DebetApp.DpJRbuilder;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DpGrid implements DragSourceListener{
	Composite parent;
	protected DpGridHeader header;
	KTable table;
	CoolBar coolBar = null;
	ToolBar toolBar = null;
	boolean isToolbarVisible = true;

	private Vector<DpGridColInfo> vecColsInfo = new Vector<DpGridColInfo>();
	
	boolean typesFilled = false;
	String sXMLDir;
	DpXTable tblSrc = null;
	TableEditor editor = null; 
	boolean isEditable = false;
	private HashMap<String, Object> selectionKeys = new HashMap<String, Object>();	
	
	int editableColumn = 0;
	int editableRow = -1;
	private DpFind finddlg;
	boolean bIsGrid=false;
	public boolean bNoHead = false;
	
	boolean isEditMode=false;

	private Object initCellRenderHandler, useInitOnEditHandler;
	private String sInitCellRenderFunc, useInitOnEditFunc;
	
	// ============================ canEditRecord
	private Object canEditRecordHandler = null;
	private String sCanEditRecordFunc = "";

	
	private Object checkHandler = null;
	private String checkHandlerFunc = "";

	private Object errorFieldHandler = null;
	private String sErrorFieldFunction = "";

	private Object dragHandler;
	private String sDragFunc;

	private Object massUpdateHandler = null;

	private String massUpdateFunc = "";

	private Object buttonColHandler = null;
	private String buttonColFunc = "";

	private Object runButtonColMenuHandler =null;
	private String runButtonColMenuFunc ="";

	private JSEngine jsEng = new JSEngine();
	
	protected DpGridStructHolder structHolder = null;
	private DpFindDlg findDataDlg = null;
	
	Vector<Object> selectFwids = new Vector<Object>();
	boolean isFull=true;

	private int currStateMask = 0;
	private String[] fillingExpr = null;
	
	Logger log = Logger.getLogger("DebetPlus");
	
	private int charWidth=10;

	private boolean isSQLQueryCount = false;

	int nFixColCount = 0;

	DpGridTableModel tableModel;

	private int nStaticRowspan = -1;

	private boolean bSaveFormat = true;
	private Control focusControl = null;

	ToolItem filterBtn=null;
	boolean isFilter = false;
	boolean isUserChecked = false;

	private Vector<DpGridColInfo> vecDpObjectCols=new Vector<DpGridColInfo>();

	public void setUseInitOnEdit(Object handler, String sFunc) {
		useInitOnEditHandler = handler;
		useInitOnEditFunc = sFunc;
	}		
	
	public void addCheckHandler(Object handler, String sFunc){
		checkHandler = handler;
		checkHandlerFunc = sFunc;
	}
	
	public void addCanEditRecordHandler(Object handler, String sFunc){
		canEditRecordHandler = handler;
		sCanEditRecordFunc = sFunc;
	}
	
	
	public void initCellRenderHandler(Object handler, String sFunc){
		initCellRenderHandler = handler;
		sInitCellRenderFunc = sFunc;
	}	
	
	public Vector<String> getFieldVec(){
		Vector<String> vecFld = new Vector<String>();
		for(int i=0; i<vecColsInfo.size(); i++){
			vecFld.addElement(vecColsInfo.elementAt(i).getField());
		}
		return vecFld;
	}

	public Vector<String> getCaptVec(){
		Vector<String> vecCapt = new Vector<String>();
		for(int i=0; i<vecColsInfo.size(); i++){
			vecCapt.addElement(vecColsInfo.elementAt(i).getCaption());
		}
		return vecCapt;
	}
	
	public void DeletePages(){
		header.removeAll();
		vecColsInfo.clear();
		typesFilled = false;
		if(tableModel!=null)
			tableModel.refresh();
		bIsGrid=false;
	}
	public boolean askKey(int n){
		switch(n){
			case 0 : 
				if(currStateMask==SWT.CTRL){ 
					return true;
				}
				break;
			case 1 : 
				if(currStateMask==SWT.SHIFT){ 
					return true;
				}
				break;
			case 2 : 
				if(currStateMask==SWT.ALT){ 
					return true;
				}
				break;
			
		}
		return false;
	}
	
	public void setHeaderMenuLoader(Object obj, String sFunc){
		header.loadMenuHandler(obj, sFunc);
	}

	public void setHeaderMenuSelector(Object obj, String sFunc){
		header.selectMenuHandler(obj, sFunc);
	}
	public void addHeaderMenuItem(String sID, String sCaption){
	  header.addMenuItem(sID,sCaption);
	}
	public void addHeaderMenuItem(String sID, String sCaption,int ico){
		  header.addMenuItem(sID,sCaption, ico);
	}
	public DpGridHeader getHeader(){
		return header;
	}
	
	public void setViewerID(String newID){
		structHolder.setGridID(newID);
	}
	
	public void storeFormat(){
		if(structHolder!=null)
			structHolder.store();
	}
	public String getViewerID(){
		return structHolder.getGridID();
	}	
	
	public void Lock(){
		table.setRedraw(false);
	}
	public void UnLock(){
		table.setRedraw(true);
	}
	// показ ошибки для ввода информации в грид
	public void showErr(String sText){
		if(isEditable){
			((IDpTableEditCtrl)editor.getEditor().getData()).showErr(DebetApp.UR(sText));
		}
	}
	public DpGridStructHolder getStructHolder(){
		return structHolder;
	}	
	public void setFilling(String fExpr){
		fillingExpr = fExpr.split("[|]");
	}
	public void setFilling(String[] fExpr){
		fillingExpr = fExpr;
	}
	
	public void setColImage(int nCol, String sImg){
		Image img = null;
		try{
			img = DebetApp.getImage(sImg);
		}catch(Exception e){
			img = null;
		}
		if(nCol>=0 && nCol<vecColsInfo.size()){
			vecColsInfo.get(nCol).setImage(img);
		}
	}
	
	public void runDefaultPrint(String sTitle){
		DpJRbuilder bldr = new DpJRbuilder();
		bldr.setTitle(sTitle);
		Object oFirm = DebetApp.getDefault().getPar("ofirm");
		if(oFirm ==null)
			oFirm ="";
		bldr.setOrgName(oFirm.toString());
		bldr.parseGrid(this);
		try{
			bldr.viewReport();
		}catch(Exception ex){
			log.error(ex);
		}
	}
	
	public void runCustomDefaultPrintEx(String sTitle, Object[] colInfos){
		if(!(colInfos.length>0 && colInfos[0] instanceof DpGridColInfo)){
			return;
		}
		DpGridColInfo[] cis = new DpGridColInfo[colInfos.length];
		for(int nCol = 0; nCol<colInfos.length; nCol++){
			cis[nCol] = (DpGridColInfo)colInfos[nCol];
		}
		runCustomDefaultPrint(sTitle,cis);
		
	}
	
	public void runCustomDefaultPrint(String sTitle, DpGridColInfo[] colInfos){
		DpJRbuilder bldr = new DpJRbuilder();
		bldr.setTitle(sTitle);
		bldr.setTbl(tblSrc);
		Object orgName = DebetApp.getDefault().getPar("OFIRM");
		if(orgName != null){
			bldr.setOrgName(orgName.toString());
		}
		bldr.parseGridCols(colInfos);
		try{
			bldr.viewReport();
		}catch(Exception ex){
			log.error(ex);
		}		
	}
	
	class SearchKey{
		public String field;
		public String compare;
		public Object value;
		public String sOperation;

		public SearchKey(String sField, String compare, Object value, String sOperation){
			field = sField;
			this.compare = compare;
			this.value = value;
			this.sOperation = sOperation;
			
		}
		
	}
	public int getCharWidth() {
		return charWidth;
	}

	public void setCharWidth(int charWidth) {
		this.charWidth = charWidth;
	}

	public boolean isSQLQueryCount() {
		return isSQLQueryCount;
	}

	public void setSQLQueryCount(boolean isSQLQueryCount) {
		this.isSQLQueryCount = isSQLQueryCount;
	}

	

	
	@Override
	public void dragFinished(DragSourceEvent event) {
		if(sDragFunc == null) return;
		jsEng.callObjectMethod(dragHandler, sDragFunc, new Object[]{"dragFinished",event});
		
	}
	@Override
	public void dragSetData(DragSourceEvent event) {
		try{
			Point p = table.getCellSelection()[0];
			event.data = tableModel.getContentAt(p.x, p.y);
		}catch(Exception e){}
		if(sDragFunc == null) return;
		jsEng.callObjectMethod(dragHandler, sDragFunc, new Object[]{"dragSetData",event});
		
	}
	@Override
	public void dragStart(DragSourceEvent event) {
		Rectangle rect = table.getCellRect(0, 0);
		if(rect.height>event.y || rect.width>event.x){
			event.doit = false;
		}else{
			if(sDragFunc == null) return;
			jsEng.callObjectMethod(dragHandler, sDragFunc, new Object[]{"dragStart",event});
		}
	}
	public void setDragHandler(Object handler, String sFunc) {
		dragHandler = handler;
		sDragFunc = sFunc;
	}
	public void runMassUpdate() {
		DpMassUpdateDlg dlgUpdate= new DpMassUpdateDlg(this);
		dlgUpdate.setDBManager(DebetApp.getDefault().getDBManager());
		if(massUpdateHandler!=null){
			jsEng.callObjectMethod(massUpdateHandler, massUpdateFunc, new Object[]{dlgUpdate});
		}else{
			if(dlgUpdate.openAndRun()!=0){
				getTable().requery();
				refresh();
			}
		}
		
	}
	public DpMassUpdateDlg getMassUpdateDlg() {
		DpMassUpdateDlg dlgUpdate= new DpMassUpdateDlg(this);
		dlgUpdate.setDBManager(DebetApp.getDefault().getDBManager());
		return dlgUpdate;
	
		
	}	
	public void setMassUpdateHandler(Object handler, String sFunc) {
		massUpdateHandler = handler;
		massUpdateFunc = sFunc;
	}
	public int getColumnIndexByName(String sField){
		for(DpGridColInfo col : getColumns()){
			if(col.getField().equalsIgnoreCase(sField)){
				return getColumns().indexOf(col);
			}
		}
		
		return -1;
	}
	
	public void setEditField(String sField){
		editableColumn = getColumnIndexByName(sField.toLowerCase());
	}

	private String getErrorValidField() {
		if(errorFieldHandler!=null)
			return (String)jsEng.callObjectMethod(errorFieldHandler, sErrorFieldFunction, new Object[0]);
		else return null;
		
	}
	private boolean getFieldValidation(String sFld) {
		if(errorFieldHandler!=null)
			return (Boolean)jsEng.callObjectMethod(errorFieldHandler, sErrorFieldFunction, new Object[]{sFld});
		else return true;
		
	}
	
	public int getEditableRow() {
		return editableRow;
	}


	public void activateCell(String sVar) {
		for(int i=0; i<vecColsInfo.size();i++){
			if(vecColsInfo.get(i).getField().equalsIgnoreCase(sVar)){
				isEditMode=true;
				editableColumn=i;
				int row=getRowSelected();
				table.setSelection(i+1, row, false);
				editRow();
				
				break;
			}
		}
		
	}
	
	public String[] getFieldsName(){
		String[] result =new String[getColumns().size()];
		for(DpGridColInfo col : getColumns()){
			result[getColumns().indexOf(col)]=col.getField().toLowerCase();
		}
		return result;
	}
	
	private void initSelectionPar(String sID) {
			selectionKeys.put("MODE", sID);
			selectionKeys.put("ID", tblSrc.getAbsolute()-1);
		
	}
	
	public Object getSelectionKey(String ID) {
		return selectionKeys.get(ID);
	}
	
	
	private void setTableSelection() {
		
		if(table==null||table.isDisposed())return;
			
		String mode = selectionKeys.get("MODE").toString();
		int rowId = (Integer)selectionKeys.get("ID");
		selectionKeys.get("FWID");
		if(mode.equals("DEL")){
			int recordCount = tblSrc.getRecordCount();
			if(rowId>recordCount-1){
				rowId = recordCount-1;
			}
			if(rowId>0){
				if(rowId<recordCount/2){
					tblSrc.moveFirst();
					for(int i=0;i<rowId;i++){
						tblSrc.moveNext();
					}
				}else{
					tblSrc.movelast();
					for(int i=recordCount-1;i>rowId;i--){
						tblSrc.movePrev();
					}
				}
			}
			
			table.setFocus();
			return;
		}
		if(mode.equals("EDIT")){
			table.setFocus();
			return;
		}
		if(mode.equals("ADD")){
				if(tblSrc.findByID(tblSrc.getAddFWID())){
					table.setFocus();
					return;
				}
		}
	}
	
	public DpGridSCalcExport getSCalcExport(){
		return new DpGridSCalcExport(this);
	}
	
	public void exportToCalc(int style){
			DpGridSCalcExport exp = new DpGridSCalcExport(this);
			exp.setStyle(style);
			try {
				exp.print();
			} catch (Exception e) {
				DebetApp.showError(DebetApp.UR(Messages.getString("DpGrid.ERROR_IN_EXPORT")));
			}
	}

	public void exportToXLS(String fileName){
		
			DpGridPoiXLSExport exp = new DpGridPoiXLSExport(this);
			try {
				exp.export(fileName);
			} catch (Exception e) {
				DebetApp.showError(DebetApp.UR(Messages.getString("DpGrid.ERROR_IN_EXPORT")));
			}
	}
	
	public void exportToDBF(String fileName, String encoding){
		DpGridDBFExport exp = new DpGridDBFExport(this);
		try {
			exp.export(fileName, encoding);
		} catch (Exception e) {
			DebetApp.showError(DebetApp.UR(Messages.getString("DpGrid.ERROR_IN_EXPORT")));
		}
	}
	
	
	public void addExtention(String sAlias, String sFileName) {
		sFileName = sXMLDir+sFileName;
		
		try{
			Document doc = DebetApp.openXmlFile(sFileName);
			Element eGrid = (Element) doc.getElementsByTagName("grid").item(0);
			Element ext = doc.createElement("extention");
			ext.setAttribute("alias", sAlias);
			eGrid.appendChild(ext);
			parseXML(doc.getDocumentElement());
		}catch(Exception e){
			DebetApp.showError(e.getLocalizedMessage());
		}
	}
	
	public int getFixColCount() {
		return nFixColCount;
	}

	public void setFixColCount(int fixCol) {
		
		try{
			vecColsInfo.get(nFixColCount-1).setImage(null);
			if(vecColsInfo.get(fixCol-1).isButton)
				return;
			vecColsInfo.get(fixCol-1).setImage(null);
		}catch(Exception e){}
		
		try{
			String sImgPath = DebetApp.getAppPlugLoc()+"/icons" +"/knopka.ico";
			if(fixCol>0 && nFixColCount!=fixCol){
			vecColsInfo.get(fixCol-1).setImage(DebetApp.getImage(sImgPath));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(nFixColCount != fixCol)
			this.nFixColCount = fixCol;
		else
			this.nFixColCount = 0;
	}
	
	public boolean setValue(String sCol, Object value){
		if(sCol==null||value==null)
			return false;
		int iCol = getColumnIndexByName(sCol);
		if(iCol==-1)
			return tblSrc.setValue(sCol,value);
		else
			return setValue(iCol, value);
	}
	
	public boolean setValue(int iCol, Object value){
		if(value == null) 
			return false;
		return setValue(iCol, getEditableRow(), value);
	}
	
	public boolean setValue(int iCol, int iRow, Object value){
		try {
			if(value == null) 
				return false;
			
			iCol++;
			tableModel.doSetContentAt(iCol, iRow, value);
			table.redraw(iCol, iRow, 1, 1);

			return true;
		} catch (Exception e) {
			
			return false;
		}
	}
	public void clearSelected(){
		selectFwids.clear();
		isUserChecked=false;
		showSelMassage();
	}

	public boolean isInEditMode() {
		return isEditMode;
	}
	public void setEditMode(boolean bEdit){
		isEditMode = bEdit;
	}

	public void setHeight(Object newHeight){
		if(!(newHeight instanceof Number))
			return;
		
		int gridHeight = ((Number)newHeight).intValue();

		((GridData)table.getLayoutData()).heightHint = gridHeight;
	}
	public Object getRowHeight(){
		Object newHeight = tableModel.getInitialRowHeight(1);
		return newHeight;
	}
	public Composite getParent() {
		return parent;
	}

	public int getColNum(DpGridColInfo ci){
		int nPos = 0;
		try{
			for(int nCol = 0; nCol<vecColsInfo.size(); nCol++){
				if(vecColsInfo.get(nCol).equals(ci)){
					nPos = nCol+1;
				}
			}
			return nPos;
		}catch(Exception e){}
		return nPos;
	}

	public boolean isToolbarVisible() {
		return isToolbarVisible;
	}

	public void setToolbarVisible(boolean isToolbarVisible) {
		if(isToolbarVisible)
			showToolBar();
		else
			hideToolBar();
	}

	public int getStaticRowspan() {
		return nStaticRowspan;
	}

	public void setStaticRowspan(int staticRowspan) {
		this.nStaticRowspan = staticRowspan;
	}

	public void saveFormat(boolean bSave) {
		bSaveFormat = bSave;
	}
	public void showSelMassage(){
		String sMsg = Messages.getString("DpGrid.198") + String.valueOf(selectFwids.size()) + Messages.getString("DpGrid.199")+ String.valueOf(selectFwids.size()) + Messages.getString("DpGrid.200");
		if(selectFwids.size()<=0) sMsg=Messages.getString("DpGrid.156");
		DebetApp.getDefault().setStatusMassage(DebetApp.UR(sMsg));
	}

	public ToolBar getToolBar() {
		return toolBar;
	}
	// создадим панель быстро поиска записей и панельку  с кнопками
	public DpFind createFindPanel(){
		if(!isToolbarVisible){
			showToolBar();
		}
		if(finddlg==null)
			finddlg = new DpFind(this, coolBar);
		return finddlg;
	}
	public DpFind getFindDlg(){
		return finddlg;
	}
	public DpFindDlg getFindDataDlg(){
		return findDataDlg;
	}
	public Control getFocusControl() {
		if(focusControl == null)
			return table;
		return focusControl;
	}
	public void setFocusControl(Control newControl) {
		focusControl = newControl;
	}
	public Vector<DpGridColInfo> getDpObjectCols(){
		return vecDpObjectCols;
	}
	public int getDpObjectCount(){
		return vecDpObjectCols.size();
	}
	public boolean isHeaderVisible(){
		return !bNoHead;
	}
	public void setHeaderVisible(boolean isHeaderVisible){
		this.bNoHead= !isHeaderVisible;
	}
	public void setClearFilterHandler(Object obj, String func){
		finddlg.setClearFilterHandler(obj, func);
	}
	public void setFilter(boolean bFilter){
		isFilter = bFilter;
		if(bFilter==true){
			if(filterBtn!=null){
				filterBtn.setSelection(true);
				setIconOnButton(filterBtn,"filter_on");
				String sText = getTextCaption(Messages.getString("DpGrid.FILTEROFF"));
				filterBtn.setToolTipText(sText);
			}
		}else{
			if(filterBtn!=null){
				filterBtn.setSelection(false);
				setIconOnButton(filterBtn,"filter");
				String sText = getTextCaption(Messages.getString("DpGrid.FILTER"));
				filterBtn.setToolTipText(sText);
			}
		}
	}
	public boolean isFilter(){
		return isFilter;
	}
	public boolean isUserChecked() {
		return isUserChecked;
	}

	public boolean isFull() {
		return isFull;
	}

	public void clearFilter(){
		try{
			Object oID = tblSrc.getRowID();
			tblSrc.requery(tblSrc.getQuery(0));
			this.selectFwids.clear();
			isFilter=false;
			if(oID!=null)
				if(!tblSrc.findByID(oID))
					tblSrc.moveFirst();
			refresh();
			setFilter(false);
			isUserChecked=false;
		}catch(Exception e){
			
		}
	}
	
	public void runFilter(String sFldName,String txt, int nCol){
		try{
			if(isFilter){
				clearFilter();
			}else{
				Vector<String> fields = new Vector<String>();
				fields.add(sFldName);
				
				this.quikFind(fields, txt, 0, nCol, true, true);
				setFilter(true);
			}
		}catch(Exception e){
			
		}
	}
	public void setFindField(String sField){
	int nField =getColumnIndexByName(sField);
	setFindField(nField);		
	}
	public void setFindField(int nField){
		try{
			finddlg.setFindField(nField);
		}catch(Exception e){
		
		}
	}
	public void setButtonColHandler(Object handler, String sFunc) {
		buttonColHandler = handler;
		this.buttonColFunc = sFunc;
		
	}
	public void runButtonColMenuHandler(Object handler, String sFunc) {
		runButtonColMenuHandler = handler;
		this.runButtonColMenuFunc = sFunc;
		
		
	}
	
	private String getAccess(String sMode){
		return DebetApp.getDefault().getUserAccess().getAccess(sMode);
	}
}
