/*
 * Builds and handles the popup menu for a grid's column header, and tracks the field groups that
 * decide how many header rows the grid needs. showMenu creates a new popup, lets an optional
 * script handler add its own items, then appends the built-in items. The chosen ID goes to
 * runHeaderMenu, which handles the built-in IDs and then passes every ID on to an optional script
 * select handler. Both steps share the last clicked column, so showMenu or onMouseDblClick must
 * set it before runHeaderMenu reads it.
 */
package org.ixvefen.AlexL.DpGrid;

import java.text.DecimalFormat;
import java.util.Vector;

import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class DpGridHeader 
{
	int		nRight=1;
	/** count of columns*/
	int		nColumnCount=0;
	/**
	 * Height given to each header row; getHeaderWidth multiplies the row count by it.
	 */
	static final int 	ROW_HEIGHT=20;

	Vector<FieldGroup> vectGroup=new Vector<FieldGroup>();
	Vector             vectRow=new Vector();

	boolean bIsResize=false;

	DpGrid	grid;
	
	Menu headerMenu;

	private Object loadMenuHandler = null;
	private String sLoadMenuFunc = "";
	
	private Object selectMenuHandler = null;
	private String sSelectMenuFunc = "";
	
	private DpGridColInfo lastClickedColInfo;
	
	public DpGridHeader(DpGrid grid,int style)
	{
		this.grid=grid;
	}
	
	public void showMenu(DpGridColInfo ci)
	{
		DpXTable table=grid.getTable();
		this.lastClickedColInfo = ci;
		// A new menu is built on each call, and addMenuItem always adds to whichever menu
		// headerMenu holds at that moment.
		headerMenu=new Menu(grid.getShell(),SWT.POP_UP);
		if(lastClickedColInfo!=null)
		{
			if(loadMenuHandler!=null)
			{
				grid.getJsEng().callObjectMethod(loadMenuHandler,sLoadMenuFunc,
					new Object[] {grid.getJsEng().javaToJS(lastClickedColInfo),grid});
			}
			// A separator is added only when the script handler added items, so the built-in items
			// stay apart from them.
			if(headerMenu.getItemCount()>0)
			{
				addMenuItem(",","");	
			}
			addMenuItem("CONF",Messages.getString("DpGridHeader.CSCOL"),2); //$NON-NLS-1$
			addMenuItem("DECONF",Messages.getString("DpGridHeader.RESTORCOL")); //$NON-NLS-1$
			addMenuItem("FIXED",Messages.getString("DpGridHeader.ALWSHOW"),3); //$NON-NLS-1$
			Object res=table.getValue(lastClickedColInfo.getField());
			// SUM is offered only when the current row's value in this column is an Integer,
			// Double or BigDecimal, so a null in that row hides it.
			if(res instanceof Integer || res instanceof Double || res instanceof java.math.BigDecimal)
			{
				addMenuItem("SUM",Messages.getString("DpGridHeader.SUM"),1); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if(headerMenu.getItemCount()>0)
		{
			headerMenu.setVisible(true);
		}
	}
	
	public MenuItem addMenuItem(final String sID,String sCaption)
	{
		return addMenuItem(sID,sCaption,0);
	}
	
	/**
	 * "" or "," adds a separator, "+++" opens a submenu that takes later items, and "---" goes
	 * back to the parent menu. Any other ID adds an item whose selection calls runHeaderMenu with
	 * that ID.
	 */
	public MenuItem addMenuItem(final String sID,String sCaption,int ico)
	{
		MenuItem mi=null;
		sCaption=DebetApp.UR(sCaption);
		
		if("".equals(sID)||",".equals(sID)) //$NON-NLS-1$ //$NON-NLS-2$
		{
			mi=new MenuItem(headerMenu,SWT.SEPARATOR);
		}
		
		if(sID.equalsIgnoreCase("+++")) //$NON-NLS-1$
		{
			mi=new MenuItem(headerMenu,SWT.CASCADE);
			mi.setText(sCaption);
			headerMenu=new Menu(mi);
			mi.setMenu(headerMenu);
			return mi;
		}
		if(sID.equalsIgnoreCase("---")) //$NON-NLS-1$
		{
			if(headerMenu.getParentMenu()!=null)
				headerMenu=headerMenu.getParentMenu();
			return null;
		}
		if(mi==null)
		{
			mi=new MenuItem(headerMenu,SWT.CASCADE);
			mi.setText(sCaption);
			mi.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e) 
				{
					runHeaderMenu(sID);
				}
			});
		}
		// Icon codes 1, 2, 3 and 1001 pick an image file, and any other non-zero code leaves the
		// item without one.
		if(ico!=0)
		{
			String imageFile=null;
			switch(ico)
			{
			case 1:
				imageFile=DebetApp.getAppPlugLoc()+"icons/summa.gif"; //$NON-NLS-1$
				break;
			case 2:
				imageFile=DebetApp.getAppPlugLoc()+"icons/param.gif"; //$NON-NLS-1$
				break;
			case 3:
				imageFile=DebetApp.getAppPlugLoc()+"icons/knopka.ico"; //$NON-NLS-1$
				break;
			case 1001:
				imageFile=DebetApp.getAppPlugLoc()+"icons/radio.gif"; //$NON-NLS-1$
				break;
			default:
				break;
			}	
			if(imageFile!=null)
				mi.setImage(DebetApp.getImage(imageFile));
		}
		return mi;
	}
	
	public void loadMenuHandler(Object obj,String sFunc)
	{
		loadMenuHandler = obj;
		sLoadMenuFunc = sFunc;
	}
	public void selectMenuHandler(Object obj,String sFunc)
	{
		selectMenuHandler = obj;
		sSelectMenuFunc = sFunc;
	}
	
	public void runHeaderMenu(String sID)
	{
		if("SUM".equals(sID)) //$NON-NLS-1$
		{
			DpXTable table=grid.getTable();
			Double sumRes=new Double(0.0d);
			// The cursor position is saved here and restored after the loop, so summing does not
			// move the table's current row.
			int prevPos=table.getAbsolute();
			table.moveFirst();
			while(!table.IsEOF())
			{
				Object oVal=table.getValue(lastClickedColInfo.getField());
				if(oVal!=null)
				{
					// For example, the values Integer 2, Double 1.5 and null give 3.5, which is
					// shown as "3.5000".
					if(oVal instanceof Integer)
						sumRes+=((Integer)oVal).intValue();
					else if(oVal instanceof Double)
						sumRes+=((Double)oVal).doubleValue();
					else if(oVal instanceof java.math.BigDecimal)
						sumRes+=((java.math.BigDecimal)oVal).doubleValue();
				}
				table.moveNext();
			}
			table.setAbsolute(prevPos);
			DecimalFormat defo=new DecimalFormat();
			defo.applyPattern("#0.0000"); //$NON-NLS-1$
			String sValue=defo.format(sumRes);
			DebetApp.getDefault().msgBox("o", "  "+lastClickedColInfo.getCaption()+" = "+sValue , DebetApp.UR(Messages.getString("DpGridHeader.SUM"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if("CONF".equals(sID)) //$NON-NLS-1$
		{
			this.grid.getStructHolder().edit();
		}
		if("DECONF".equalsIgnoreCase(sID)) //$NON-NLS-1$
		{
			// Refreshes the structure info with false and then stores the result.
			this.grid.getStructHolder().updateInfo(false);
			this.grid.getStructHolder().store();
		}
		
		if(sID.equalsIgnoreCase("FIXED")) //$NON-NLS-1$
		{
			// The clicked column's number becomes the fixed-column count.
			int nCol=grid.getColNum(lastClickedColInfo);
			grid.setFixColCount(nCol);
			grid.refresh();
		}
		// This runs for every ID, built-in or not, after any built-in handling.
		if(selectMenuHandler!=null)
		{
			grid.getJsEng().callObjectMethod(selectMenuHandler,sSelectMenuFunc,new Object[] {sID,lastClickedColInfo,grid});
		}
	}
	
	public void removeAll()
	{
		vectGroup.clear();
		vectRow.clear();
		nRight=1;
		nColumnCount=0;
	}
	
	public void addGroup(FieldGroup group)
	{
		vectGroup.add(group);
	}

	public int getHeaderWidth()
	{
		// For example, 3 rows give 3*20+1 = 61.
		return getFullRowCount()*ROW_HEIGHT+1;
	}
	
	/**
	 * Takes the deepest field group and adds one row under it, or uses the largest column rowspan
	 * when there are no groups. For example, groups of depth 2 with rowspan 1 give 3, and no
	 * groups with rowspan 2 give 2.
	 */
	public int getFullRowCount()
	{
		int fullRowCount=0;
		for(FieldGroup fg:vectGroup)
		{
			fullRowCount=Math.max(fullRowCount,fg.getFullRowCount());
		}
		int maxRowCountForColumns=1;
		for(DpGridColInfo ci:grid.getColumns())
			maxRowCountForColumns=Math.max(maxRowCountForColumns,ci.getRowspan());
		
		fullRowCount+=(fullRowCount==0)?maxRowCountForColumns:1;
		return Math.max(maxRowCountForColumns,fullRowCount);
	}

	public void onMouseDblClick(DpGridColInfo ci,int button)
	{
		if(button==1)
		{
			lastClickedColInfo=ci;
			if(lastClickedColInfo!=null)
				runHeaderMenu("DOUBLECLICK"); //$NON-NLS-1$
		}
	}
	
	public Vector<FieldGroup> getFieldGroups()
	{
		return vectGroup;
	}
	public void setFieldGroups(Vector<FieldGroup> newGroups)
	{
		// Keeps a reference to the given vector, so later changes to it show up here.
		vectGroup=newGroups;
	}
}
