package org.ixvefen.AlexL.DpGrid;

import de.kupzog.ktable.KTable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import org.ixvefen.AlexL.DpGrid.dlg.DpFind;
import org.ixvefen.AlexL.DpGrid.dlg.DpFindDlg;
import org.ixvefen.AlexL.DpGrid.dlg.SummDataDlg;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.contextmenu.DpMenu;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;

public class DpGrid implements DragSourceListener
	{
	
	KTable table;
	private Vector<DpGridColInfo> vecColsInfo = new Vector<>();
	
	boolean typesFilled=false;
	
	DpXTable tblSrc = null;
	int editableColumn = 0;
	private Menu gridMenu;
	
	protected DpMenu currMenuObject;
	protected DpMenu dpMenuObject;
	private DpFind finddlg;
	boolean isEditMode = false;
	
	private int nLang = 1;
	
	private Object objLoadMenuHandler;
	private String sLoadMenuFunc;
			
	private Object checkHandler = null;
	private String checkHandlerFunc = "";
	
	private JSEngine jsEng = new JSEngine();
	
	private DpFindDlg findDataDlg = null;
	private SummDataDlg summDataDlg = null;
	
	ArrayList<SearchKey> searchVec = new ArrayList<>();
	String searchExpr="";
	
	Vector<Object> selectFwids = new Vector<>();
	boolean isFull = true;
	
	private int currMouseAction = -1;
	
	private static int mNoAction = -1;
	private static int mReturn = 2;
	
	private int currStateMask = 0;
	
	int nFixColCount = 0;
	
	DpGridTableModel tableModel;
	
	boolean isFilter = false;
	
	protected boolean isF2Edit = false;
	
	boolean isUserChecked = false;
	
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
	
	public void onKeyPress(KeyEvent e)
		{
		boolean bSel = false;
		currStateMask = e.stateMask;
		if (e.keyCode == SWT.ESC && !this.isEditMode )
			{
			this.table.getShell().traverse( SWT.TRAVERSE_ESCAPE );
			e.doit = false;
			return;
			}
		// plain arrow keys are left to the table
		if ( e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_LEFT
				|| e.keyCode == SWT.ARROW_RIGHT )
			if ( currStateMask == 0 )
				return;
		
		if ( getRowSelected() != -1 )
			{
			tblSrc.setAbsolute( getRowSelected() - tableModel.getHeaderRowCount() + 1 );
			bSel = true;
			}
		if ( e.character == SWT.CR )
			{
			if ( isEditMode )
				{
				this.editableColumn = findNextEdColumn( this.editableColumn );
				if ( editableColumn != -1 )
					editRow();
				else
					onEndEditRow();
				}
			else if ( currStateMask != 0x40000 )
				{
				syncRecordset();
				currMouseAction = mReturn;
				showMenu();
				return;
				}
			else
				{
				table.getShell().traverse( SWT.TRAVERSE_RETURN );
				return;
				}
			}
		
		/* Ctrl + */
		boolean isCtrlPress = ( ( e.stateMask & ( 1 << 18 ) ) != 0 );
		if ( e.stateMask == 0x40000 && e.keyCode == SWT.END )
			{
			int nCol = this.table.getCellSelection( )[0].x;
			try
				{
				this.table.setSelection( nCol, tableModel.doGetRowCount() - 1, true );
				}
			catch (Exception e1)
				{
				}
			e.doit = false;
			return;
			}
		else if ( e.stateMask == 0x40000 && e.keyCode == SWT.HOME )
			{
			int nCol = this.table.getCellSelection()[0].x;
			this.table.setSelection( nCol, tableModel.getFixedRowCount(), true );
			e.doit = false;
			return;
			}
		else if ( isCtrlPress && ( e.character == '+' || e.character == 'a' || e.character == 'A'
				|| e.character == 0x01 || e.character == '\ufffd' || e.character == '\ufffd' ) )
			{
			/* Ctrl + A */
			selectAll();
			e.doit = false;
			return;
			}
		else if ( ( e.stateMask & ( 1 << 18 ) ) != 0 && e.character == '-' )
			{
			/* Ctrl + - */
			deSelectAll();
			e.doit = false;
			return;
			}
		
		if ( e.character == '+' && e.stateMask == 0 )
			{
			if ( bSel )
				{
				int nSel = getRowSelected();
				Object id = tblSrc.getRowID();
				if ( id != null && !selectFwids.contains( tblSrc.getRowID() ) )
					{
					selectFwids.add( tblSrc.getRowID() );
					if ( this.checkHandler != null )
						jsEng.callObjectMethod( this.checkHandler, this.checkHandlerFunc, new Object[] { id, true, this } );
					}
				if ( nSel + 1 < tableModel.getRowCount() )
					this.table.setSelection( getActiveCol() + 1, nSel + 1, true );
				else if ( nSel + 1 == tableModel.getRowCount() )
					{
					this.table.setSelection( getActiveCol() + 1, nSel, true );
					onSelChange();
					}
				isUserChecked = true;
				showSelMassage();
				}
			e.doit = false;
			}
		
		if ( e.character == '-' && e.stateMask == 0 )
			{
			if ( bSel )
				{
				int nSel = getRowSelected();
				Object id = tblSrc.getRowID();
				selectFwids.removeElement( id );
				if ( this.checkHandler != null )
					jsEng.callObjectMethod( this.checkHandler, this.checkHandlerFunc, new Object[] { id, false, this } );
				if ( nSel + 1 < tableModel.getRowCount() )
					this.table.setSelection( getActiveCol() + 1, nSel + 1, true );
				else if ( nSel + 1 == tableModel.getRowCount() )
					{
					this.table.setSelection( getActiveCol() + 1, nSel, true );
					onSelChange();
					}
				isUserChecked = true;
				showSelMassage();
				}
			e.doit = false;
			}
		
		if ( ( ( e.keyCode == SWT.ARROW_UP ) || ( e.keyCode == SWT.ARROW_DOWN ) ) && e.stateMask == SWT.SHIFT
				&& bSel )
			{
			e.doit = false;
			Object id = tblSrc.getRowID();
			if ( id != null )
				{
				boolean bCheck = !selectFwids.contains( id );
				if ( bCheck )
					{
					selectFwids.add( id );
					if ( this.checkHandler != null )
						jsEng.callObjectMethod( this.checkHandler, this.checkHandlerFunc, new Object[] { id, true, this } );
					}
				else
					{
					selectFwids.removeElement( id );
					if ( this.checkHandler != null )
						jsEng.callObjectMethod( this.checkHandler, this.checkHandlerFunc, new Object[] { id, false, this } );
					}
				}
			int nSel = getRowSelected();
			if ( e.keyCode == SWT.ARROW_UP )
				{
				if ( nSel > tableModel.getHeaderRowCount() )
					this.table.setSelection( 1, nSel - 1, true );
				else if ( nSel == tableModel.getHeaderRowCount() )
					this.table.setSelection( 1, nSel, true );
				}
			if ( e.keyCode == SWT.ARROW_DOWN )
				if ( nSel + 1 < tableModel.getRowCount() )
					this.table.setSelection( 1, nSel + 1, true );
				else if ( nSel + 1 == tableModel.getRowCount() )
					this.table.setSelection( 1, nSel, true );
			isUserChecked = true;
			showSelMassage();
			}
		
		if ( e.keyCode == SWT.F3 )
			{
			if ( ( e.stateMask & ( 1 << 18 ) ) != 0 )
				if ( ( e.stateMask & ( 1 << 17 ) ) != 0 )
					DebetApp.getDefault().ShowJsCons();
			return;
			}
		else if ( e.keyCode == SWT.F4 && !isF2Edit || e.keyCode == SWT.F2 && isF2Edit )
			{
			syncRecordset();
			if ( ( e.stateMask & ( 1 << 17 ) ) != 0 )
				runGridMenu( "VIEW" );
			else
				runGridMenu( "EDIT" );
			return;
			}
		else if ( e.keyCode == SWT.F5 )
			{
			if ( selectFwids.size() > 0 )
				{
				if ( isFull )
					{
					syncRecordset();
					Object oID = tblSrc.getRowID();
					tblSrc.openSel( selectFwids );
					if ( oID != null && !tblSrc.findByID( oID ) )
						tblSrc.moveFirst();
					}
				else
					{
					syncRecordset();
					Object oID = tblSrc.getRowID();
					tblSrc.openFull();
					if ( oID != null && !tblSrc.findByID( oID ) )
						tblSrc.moveFirst();
					}
				isFull = !isFull;
				refresh();
				}
			else
				{
				tblSrc.openFull();
				isFull = true;
				isUserChecked = false;
				refresh();
				}
			return;
			}
		else if ( e.keyCode == SWT.F7 || e.keyCode == 'f' && e.stateMask == SWT.CTRL
				|| e.character == 'f' && e.stateMask == SWT.CTRL )
			{
			// FIND
			if ( e.keyCode == 'f' )
				{
				createFindPanel();
				finddlg.setActive();
				return;
				}
			if ( e.stateMask == 0x20000 )
				runSelection( 16 );
			else
				runSelection( 8 );
			return;
			}
		else if ( e.character == '*' )
			{
			if ( ( e.stateMask & ( 1 << 18 ) ) != 0 )
				runSelection( 4 );
			else if ( ( e.stateMask & ( 1 << 17 ) ) != 0 )
				runSelection( 2 );
			else
				{
				if ( !isFull )
					{
					tblSrc.openFull();
					isFull = true;
					refresh();
					}
				runSelection( 2 );
				}
			return;
			}
		else if ( e.stateMask == 0x20000 && ( e.character == '$' || e.keyCode == '4' ) )
			{
			runSumm();
			return;
			}
		else if ( e.stateMask == 0x40000 && e.keyCode == SWT.DEL )
			{
			syncRecordset();
			runGridMenu( "__XDEL" );
			return;
			}
		else if ( e.keyCode == SWT.DEL )
			{
			syncRecordset();
			runGridMenu( "DEL" );
			return;
			}
		else if ( e.keyCode == SWT.INSERT )
			{
			syncRecordset();
			if ( e.stateMask == SWT.ALT )
				runGridMenu( "COPY" );
			else if ( e.stateMask == 0x40000 )
				runGridMenu( "COPY" );
			else
				runGridMenu( "ADD" );
			return;
			}
		if ( handleAccel( e ) )
			return;
		
		if ( Character.isLetterOrDigit( e.character ) )
			{
			e.doit = false;
			createFindPanel();
			finddlg.run( e.character );
			}
		if ( e.stateMask == SWT.CTRL && e.keyCode == SWT.ARROW_DOWN )
			{
			e.doit = false;
			if ( getSelectedCount() > 0 )
				runMassUpdate();
			}
		
		if ( e.stateMask == 0x20000 && e.keyCode == SWT.ARROW_LEFT )
			{
			tblSrc.requery( tblSrc.getPrevQuery() );
			refresh();
			}
		if ( e.stateMask == 0x20000 && e.keyCode == SWT.ARROW_RIGHT )
			{
			if ( selectFwids.size() > 0 )
				{
				syncRecordset();
				Object oID = tblSrc.getRowID();
				tblSrc.openSel( selectFwids );
				isFull = false;
				if ( oID != null && !tblSrc.findByID( oID ) )
					tblSrc.moveFirst();
				}
			else
				tblSrc.requery( tblSrc.getNextQuery() );
			refresh();
			}
		
		// FIND ADVANCED >>
		if ( ( e.stateMask & ( 1 << 18 ) ) != 0 && ( e.character == 'i' || e.keyCode == 0x69 ) )
			{
			if ( findDataDlg == null )
				{
				findDataDlg = new DpFindDlg( this );
				findDataDlg.restoreState();
				}
			@SuppressWarnings ("unchecked")
			ArrayList<HashMap<String, Object>> state = findDataDlg.showHistory( this.getShell() );
			searchHistorySel( state, "FIND" );
			e.doit = false;
			}
		// FIND ADVANCED
		currMouseAction = mNoAction;
		
		}
	
	public void deSelectAll()
		{
		this.selectFwids = new Vector<>();
		Object oID = tblSrc.getRowID();
		tblSrc.openFull();
		if ( oID != null && !tblSrc.findByID( oID ) )
			tblSrc.moveFirst();
		isFull = true;
		isUserChecked=false;
		this.showSelMassage();
		refresh();
		}
	
	public void selectAll()
		{
		this.selectFwids = new Vector<>();
		int waspos = tblSrc.getAbsolute();
		tblSrc.moveFirst();
		while ( !tblSrc.isEOF() )
			{
			Object id = tblSrc.getRowID();
			if ( id != null )
				selectFwids.add( tblSrc.getRowID() );
			tblSrc.moveNext();
			}
		tblSrc.setAbsolute( waspos );
		refresh();
		String msg = Messages.getString("DpGrid.198") + String.valueOf( selectFwids.size() ) + Messages.getString("DpGrid.199") //$NON-NLS-1$
				+ String.valueOf( selectFwids.size() ) + Messages.getString("DpGrid.200"); //$NON-NLS-1$
		showTblMessage( msg, 1 );
		this.showSelMassage();
		}
	
	public void showMenu()
		{
		if ( DebetApp.getDefault().isTest() && getMouseAction() == 0 )
			{
			DebetApp.getDefault().getTest().run( this, "0" ); //$NON-NLS-1$
			}
		if ( gridMenu != null && !gridMenu.isDisposed() )
			gridMenu.dispose();
		
		gridMenu = new Menu( table.getShell(), SWT.POP_UP );
		dpMenuObject = currMenuObject = new DpMenu( "GLOBAL", true ); //$NON-NLS-1$
		boolean bShowMenu = true;
		
		if ( objLoadMenuHandler != null )
			{
			Object obj = jsEng.callObjectMethod( objLoadMenuHandler, sLoadMenuFunc, new Object[] { this } );
			if ( obj != null && obj instanceof Boolean )
				bShowMenu = ( (Boolean) obj ).booleanValue();
			}
		if ( DebetApp.getDefault().isTest() )
			{
			DebetApp.getDefault().getTest().stepClose();
			}
		if ( bShowMenu && !this.table.isDisposed() )
			{
			try
				{
				buildMenu(); // rebuild grid menu
				gridMenu.setVisible( true );
				}
			catch (Exception e)
				{ }
			}
		}
	
	public void setJsEng(JSEngine jsEng)
		{
		this.jsEng = jsEng;
		}
	
	public JSEngine getJsEng()
		{
		return this.jsEng;
		}
	
	public void runSelection(int iPar)
		{
		if ( tblSrc.IsEmpty() == true )
			return;
		int openResult = 0;
		syncRecordset();
		if ( findDataDlg == null )
			findDataDlg = new DpFindDlg( this );
		openResult = iPar;
		if ( openResult != 16 || findDataDlg.getLastState() == null )
			openResult = findDataDlg.openDialog( iPar );
		if ( openResult != 0 )
			{
			@SuppressWarnings ("unchecked")
			ArrayList<HashMap<String, Object>> retMap;
			searchVec.clear();
			searchExpr = findDataDlg.getSearchExpr();
			if ( searchExpr.isEmpty() )
				{
				retMap = findDataDlg.getLastState();
				for (HashMap<String, Object> row : retMap)
					searchVec.add( new SearchKey( row.get( "FIELD" ).toString(), //$NON-NLS-1$
							row.get( "ACTION" ).toString(), row.get( "VALUE" ), row.get( "LOGIC" ).toString() ) ); //$NON-NLS-1$ //$NON-NLS-2$
				}
			switch (openResult)
				{
				case 2:
					clearSelected();
					checkedRows( true );
					showTblMessage( Messages.getString("DpGrid.217")+String.valueOf( selectFwids.size())
							+ Messages.getString("DpGrid.218") + Messages.getString("DpGrid.219")+String.valueOf( selectFwids.size())
							+ Messages.getString("DpGrid.220"), 1); //$NON-NLS-1$ //$NON-NLS-2$
					showSelMassage();
					break; // select rows
				case 4:
					checkedRows( false );
					showTblMessage( Messages.getString("DpGrid.221")+String.valueOf( selectFwids.size())
							+ Messages.getString("DpGrid.222") + Messages.getString("DpGrid.223")+String.valueOf( selectFwids.size())
							+ Messages.getString("DpGrid.224"), 1); //$NON-NLS-1$ //$NON-NLS-2$
					showSelMassage();
					break; // unselect rows
				case 8:
					boolean bRet = this.findRow( false );
					if ( bRet == false )
						this.showTblMessage( Messages.getString("DpGrid.NOT_FOUND"), 1 );
					break; // run find
				case 16:
					findRow( true );
					break; // find next
				}
			}
		if ( openResult == 2 || openResult == 4 )
			{
			Boolean doSelection = false;
			Object oDoSel = DebetApp.getDefault().getPar( "AUTOF5" ); //$NON-NLS-1$
			if ( oDoSel != null && oDoSel instanceof Boolean )
				{
				doSelection = (Boolean) oDoSel;
				if ( doSelection )
					if ( selectFwids.size() <= 0 )
						doSelection = false;
				}
			if ( doSelection )
				{
				tblSrc.openSel( selectFwids );
				isFull = false;
				refresh();
				}
			}
		}
	
	public void showOnlySelected()
		{
		showOnlySelected( true );
		}
	
	public void showOnlySelected(boolean b)
		{
		Object oID = tblSrc.getRowID();
		if ( b )
			{
			if ( selectFwids.size() > 0 )
				{
				tblSrc.openSel( selectFwids );
				isFull = false;
				isFilter = true;
				refresh();
				}
			}
		else
			{
			tblSrc.openFull();
			isFull = true;
			isUserChecked = false;
			}
		if ( oID != null && !tblSrc.findByID( oID ) )
			tblSrc.moveFirst();
		refresh();
		}
	
	public void runSumm()
		{
		if ( tblSrc.IsEmpty() == true )
			return;
		if ( typesFilled==false )
			{
			getFieldsTypes();
			typesFilled = true;
			}
		int vLength = vecColsInfo.size();
		Vector<String> saNames = new Vector<>();
		Vector<SummObject> SummObj = new Vector<>();
		int saind = 0;
		for (int i = 0; i < vLength; i++)
			{
			String sMasks4Types = vecColsInfo.elementAt( i ).getType();
			
			if ( sMasks4Types.equalsIgnoreCase( "money" ) || sMasks4Types.equalsIgnoreCase( "currency" ) //$NON-NLS-1$ //$NON-NLS-2$
					|| sMasks4Types.equalsIgnoreCase( "real" ) || sMasks4Types.equalsIgnoreCase( "double" ) //$NON-NLS-1$ //$NON-NLS-2$
					|| sMasks4Types.equalsIgnoreCase( "float" ) || sMasks4Types.startsWith( "numeric" ) //$NON-NLS-1$ //$NON-NLS-2$
					|| sMasks4Types.startsWith( "number" ) ) //$NON-NLS-1$
				{
				saNames.add( vecColsInfo.elementAt( i ).field );
				SummObj.add( new SummObject( vecColsInfo.elementAt( i ).getFullCaption(), 0. ) );
				saind++;
				}
			}
		int itblrowcount = tblSrc.getRowCount();
		int waspos = tblSrc.getAbsolute();
		tblSrc.setAbsolute( 1 );
		if ( selectFwids.size() > 0 )
			{
			for (int i = 0; i < itblrowcount; i++)
				{
				Object obj = tblSrc.getRowID();
				if ( selectFwids.contains( obj ) )
					for (int j = 0; j < saind; j++)
						{
						Object oDbl = tblSrc.getValue( saNames.get( j ) );
						double db = 0;
						if ( oDbl != null && oDbl instanceof Number )
							db = ( (Number) oDbl ).doubleValue();
						SummObj.get( j ).add( db );
						}
				tblSrc.MoveNext();
				}
			}
		else
			{
			for (int i = 0; i < itblrowcount; i++)
				{
				for (int j = 0; j < saind; j++)
					{
					Object oDbl = tblSrc.getValue( saNames.get( j ) );
					if ( oDbl == null )
						oDbl = new Double( 0 );
					SummObj.get( j ).add( (Double) oDbl );
					}
				tblSrc.MoveNext();
				}
			}
		tblSrc.setAbsolute( waspos );
		if ( summDataDlg == null )
			{
			summDataDlg = new SummDataDlg( this.table.getShell(), vecColsInfo, nLang );
			summDataDlg.open( SummObj );
			}
		else
			summDataDlg.open( SummObj );
		}
	
	public Object getSumInc(String sFld)
		{
		try
			{
			if ( tblSrc.IsEmpty() == true )
				return 0;
			int curPos = tblSrc.getAbsolute();
			if ( curPos <= 1 )
				return 0;
			double curVal = (Double) tblSrc.getValue( sFld );
			tblSrc.setAbsolute( curPos - 1 );
			Object oSum = table.getData( sFld );
			if ( oSum == null )
				oSum = tblSrc.getValue( sFld );
			curVal += (Double) oSum;
			tblSrc.setAbsolute( curPos );
			table.setData( sFld, curVal );
			return curVal;
			}
		catch (Exception e)
			{
			System.err.println( "DpGrid.addSum: " + e.toString() ); //$NON-NLS-1$
			}
		return 0;
		}
	
	public boolean findRow(boolean bNext)
		{
		int nCol, nTblRow;
		if ( this.searchVec.size() == 0 )
			return true;
		syncRecordset();
		int nCurrPos = tblSrc.getAbsolute();
		boolean bFind = false;
		int findedRow = 0;
		if ( bNext == true )
			tblSrc.moveNext();
		else
			tblSrc.moveFirst();
		while ( !tblSrc.isEOF() )
			{
			findedRow = tblSrc.getAbsolute();
			bFind = checkRow();
			if ( bFind )
				break;
			tblSrc.MoveNext();
			}
		if ( bFind == true )
			{
			nTblRow = findedRow - 1 + tableModel.getHeaderRowCount();
			nCol = 1;
			if ( nCol <= this.nFixColCount )
				nCol = this.nFixColCount + 1;
			this.table.setSelection( nCol, nTblRow, false );
			Rectangle rect = this.table.getVisibleCells();
			if ( nTblRow < rect.y || nTblRow >= rect.y + rect.height )
				this.table.scroll( 0, nTblRow );
			}
		else
			tblSrc.setAbsolute( nCurrPos );
		return bFind;
		}
	
	private void checkedRows(boolean bCheck)
		{
		if ( this.searchVec.size() == 0 && this.searchExpr.isEmpty())
			return;
		int nCurrPos = tblSrc.getAbsolute();
		boolean bSel = true;
		tblSrc.moveFirst();
		while ( !tblSrc.isEOF() )
			{
			bSel = checkRow();
			if ( bSel == true )
				{
				selectFwids.removeElement( tblSrc.getRowID() );
				if ( bCheck )
					{
					selectFwids.add( tblSrc.getRowID() );
					if ( this.checkHandler != null )
						jsEng.callObjectMethod( this.checkHandler, this.checkHandlerFunc, new Object[] { tblSrc.getRowID(), true,  this } );
					}
				}
			tblSrc.MoveNext();
			}
		tblSrc.setAbsolute( nCurrPos );
		showSelMassage();
		refresh();
		}

	public Vector<DpGridColInfo> getColumns() { return vecColsInfo; }
	
	public Vector<DpGridColInfo> getColumnsTyped() {getFieldsTypes();typesFilled=true; return vecColsInfo;}

}
