/*
 * Exports a DpGrid to an Excel workbook with Apache POI, then writes the file and tries to open
 * it. The file name picks the format: a name ending in .xlsx gives an XSSF workbook, and any other
 * name gives a legacy HSSF workbook. export builds the workbook and a shared DataFormat, then
 * calls drawHeader for the grid's fixed rows, drawRows for the table records, and save. drawRows
 * also builds nested row outlines from the group id columns. Cell styles are cached per format and
 * group flag, so each combination is created once per workbook.
 */
package org.ixvefen.AlexL.DpGrid;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;

public class DpGridPoiXLSExport {

	/** с рамками*/
	public static final int STYLE_GRID = 2;
	/** with table view*/
	public static final int STYLE_TABLE = 4;
	/** with ties*/
	public static final int STYLE_TIES = 8;
	
	private static final int MAX_ROWS_COUNT = 32768;
	private static final int MAX_COLS_COUNT = 254;
	
	
	private DpGrid grid;
	private int printStyle = STYLE_GRID;
	
	public DpGridPoiXLSExport(DpGrid grid) {
		this.grid = grid;
	}
	public DpGridPoiXLSExport(DpGrid grid, int style) {
		this(grid);
		printStyle = style;
	}
	
	public void setStyle(int style) {
		printStyle = style;
	}
	
	/**
	 * Per-export state that export sets up. drawHeader, drawRows and getCellStyleByFormat read
	 * workBook and format, so these methods need export to run first.
	 */
	Workbook workBook = null;
	Sheet workSheet = null;
	String fileName = null;
	private boolean isXSS = false;
	DataFormat format=null;
	
	public void export(String file)
	{
		if(file.toLowerCase().endsWith(".xlsx"))
		{
			workBook=new XSSFWorkbook();
			isXSS=true;
		}
		else
		{
			workBook=new HSSFWorkbook();
			isXSS=false;
		}
		
		// Both draw methods resolve format strings through this object, so it must exist before
		// they run.
		format=workBook.createDataFormat(); 
		workSheet = workBook.createSheet("DebetPlus"); //$NON-NLS-1$
		drawHeader(workSheet);
		
		drawRows();
		
		// save reads fileName, so it must be assigned before save is called.
		this.fileName = file;
		save();		
	}
	
	protected boolean save() {
		try 
		{
			FileOutputStream os= new FileOutputStream(fileName);
			workBook.write(os);
			os.close();
			boolean ret=false;
			// Program.launch opens the file with the system's associated program and returns false
			// if nothing could be launched. On GTK, that failure falls back to DebetApp's
			// shellOpen.
			ret=Program.launch(new File(this.fileName).getAbsolutePath());
			if(!ret)
			{
				if(Platform.getWS().equals("gtk")) //$NON-NLS-1$
					DebetApp.getDefault().shellOpen(fileName);
			}
		}catch (Exception e) {
			// Any I/O or launch error is shown to the user, and save returns false instead of
			// rethrowing.
			DebetApp.showError(e.getMessage());
			return false;
		}		
		return true;

	}
 
	/**
	 * draw Header
	 */
	protected void drawHeader(Sheet workSheet) 
	{
		Vector<DpGridColInfo> colInfos = grid.getColumns();

		// Every fixed row is created up front so the loops below can fetch any header row with
		// getRow.
		Row			row=workSheet.createRow(0);
		for(int j=1;j<grid.tableModel.getFixedRowCount();j++)
		{
			row=workSheet.createRow(j);
		}
		
		CellStyle style = workBook.createCellStyle();
		style.setBorderBottom(CellStyle.BORDER_THIN);
		style.setBorderTop(CellStyle.BORDER_THIN);
		style.setBorderLeft(CellStyle.BORDER_THIN);
		style.setBorderRight(CellStyle.BORDER_THIN);
		style.setAlignment(CellStyle.ALIGN_CENTER);
		style.setWrapText(true);
		style.setFillForegroundColor(IndexedColors.SKY_BLUE.getIndex());
		style.setFillPattern(CellStyle.SOLID_FOREGROUND);	
		
		style.setDataFormat(format.getFormat("@")); //$NON-NLS-1$
		
		// The XSSF branch visits rows and columns in reverse order. Apart from that and the width
		// factor, it does the same work as the HSSF branch.
		if(isXSS)
		{
			for(int j=grid.tableModel.getFixedRowCount()-1;j>=0;j--)
			{
				row=workSheet.getRow(j);
				for(int i=colInfos.size()-1;i>=0;i--)
				{
					DpGridColInfo ci = colInfos.get(i);
					Cell cell=row.createCell(i);
					cell.setCellStyle(style);
					String s=""; //$NON-NLS-1$
					// Model column i+1 maps to sheet column i.
					Object obj = this.grid.tableModel.doGetContentAt(i + 1, j);
					if(obj!=null)
						s =obj.toString();
					
					// doBelongsToCell gives the cell that owns a span. If the owner is not this
					// cell, the cell is covered, and a region from the owner to here is merged.
					// For example, owner (x=2,y=0) seen from (3,1) merges rows 0..1 and sheet
					// columns 1..2. A failed merge is printed and skipped.
					Point p=grid.tableModel.doBelongsToCell(i+1, j);
					if(p!=null && (p.x!=i+1 || p.y!=j))
					{
						try{
							workSheet.addMergedRegion(new CellRangeAddress(p.y,j,p.x-1,i));
						}catch (Exception e) {
							System.out.println(e.getMessage());
						}
					}
					else
					{
						cell.setCellType(Cell.CELL_TYPE_STRING);
						cell.setCellValue(
						isXSS?(RichTextString)new XSSFRichTextString(s):new HSSFRichTextString(s));
						// POI column widths are in 1/256 of a character. A grid width of 10
						// becomes 2560 here, or 3250 in the HSSF branch. Only owning cells set the
						// width.
						int nWidth=(ci.getWidth())*(isXSS?256:325);
						workSheet.setColumnWidth(i,nWidth);
					}
				}
			}
		}
		else
		{
			for(int j=0;j<grid.tableModel.getFixedRowCount();j++)
			{
				row=workSheet.getRow(j);
				for(int i=0;i<colInfos.size();i++)
				{
					DpGridColInfo ci = colInfos.get(i);
					Cell cell=row.createCell(i);
					cell.setCellStyle(style);
					String s=""; //$NON-NLS-1$
					Object obj = this.grid.tableModel.doGetContentAt(i + 1, j);
					if(obj!=null)
						s =obj.toString();
					
					Point p=grid.tableModel.doBelongsToCell(i+1, j);
					if(p!=null && (p.x!=i+1 || p.y!=j))
					{
						try{
							workSheet.addMergedRegion(new CellRangeAddress(p.y,j,p.x-1,i));
						}catch (Exception e) {
							System.out.println(e.getMessage());
						}
					}
					else
					{
						cell.setCellType(Cell.CELL_TYPE_STRING);
						cell.setCellValue(new HSSFRichTextString(s));
						int nWidth=(ci.getWidth())*325;					
						workSheet.setColumnWidth(i,nWidth);
					}
				}
			}
		}

		//freeze pane
		int c=grid.getFixColCount();
		// Freezes the grid's fixed columns and all header rows so they stay visible while
		// scrolling.
		workSheet.createFreezePane(c, grid.tableModel.getFixedRowCount());
	}
	
	
	protected void drawRows() 
	{
		Vector<DpGridColInfo> colInfos = grid.getColumns();
		
		int	nHeaderRow=grid.tableModel.getFixedRowCount();

		int nRowCount=grid.getTable().getRowCount();
		// Grouping is used only when the table has an FGRPID field.
		boolean isGrp=grid.getTable().isField("FGRPID"); //$NON-NLS-1$

		// Puts each outline's toggle above its rows, next to the group header row.
		workSheet.setRowSumsBelow(false);
		
		// Both caches are cleared because group rows and cell styles belong to the previous
		// workbook.
		hashGroups.clear();
		mapStyles.clear();
		
		for(int i=0;i<nRowCount;i++)
		{
			Row row=workSheet.createRow(i+nHeaderRow);
			// Moves the table cursor to record i+1, so the getValue calls below read that record.
			grid.getTable().setAbsolute(i+1);
			//дрознаем не группа ли
			boolean isGrpRow=false;
			if(isGrp)
			{
				Object objIsGrp=grid.getTable().getValue("FISGRP");
				// A non-Boolean FISGRP counts as an ordinary row.
				isGrpRow=objIsGrp instanceof Boolean?(Boolean)objIsGrp:false;
				GroupInfo grpInfo=null;
				if(isGrpRow)
				{
					// A group header row's own group id comes from FWID.
					grpInfo=getGroupInfo(((Number)grid.getTable().getValue("FWID")).intValue());
				}
				Object obj=grid.getTable().getValue("FGRPID"); //$NON-NLS-1$
				if(obj instanceof Number)
				{
					int nGrpID=((Number)obj).intValue();
					if(nGrpID!=-1)
					{
						// Links a header row's group to its parent group. The row is then added to
						// the parent and, through addRowToGrp, to every ancestor.
						if(grpInfo!=null)
							grpInfo.parentId=nGrpID;
						grpInfo=getGroupInfo(nGrpID);
						addRowToGrp(grpInfo,i+nHeaderRow);
					}					
				}				
			}
			
			for(int j=0;j<colInfos.size();j++)
			{
				DpGridColInfo ci =colInfos.get(j);
				Cell cell=row.createCell(j);
				Object oVal=grid.getTable().getValue(ci.getField());
				//проверим тип
				CellStyle style=null;
				// Integer values get format "0", other numbers "0.00", dates "m/d/yy", and
				// anything else text "@". Null is written as an empty string.
				if(oVal instanceof java.lang.Number)
				{
					cell.setCellType(Cell.CELL_TYPE_NUMERIC);
					if(oVal instanceof java.lang.Integer)
						style=getCellStyleByFormat("0",isGrpRow); //$NON-NLS-1$
					else
						style=getCellStyleByFormat("0.00",isGrpRow); //$NON-NLS-1$
					cell.setCellValue(((Number)oVal).doubleValue());
				}
				else if(oVal instanceof Date)
				{
					cell.setCellValue((Date)oVal);
					style=getCellStyleByFormat("m/d/yy",isGrpRow); //$NON-NLS-1$
				}
				else
				{
					style=getCellStyleByFormat("@",isGrpRow); //$NON-NLS-1$
					if(oVal==null)
						oVal=""; //$NON-NLS-1$
					cell.setCellValue(oVal.toString());;
				}
				cell.setCellStyle(style);
			}
		}

		if(isGrp)
		{
			for(GroupInfo grpInfo:hashGroups.values())
			{
				// A row index of 0 means no child was recorded, so groups without children get no
				// outline.
				if(grpInfo.firstChildRow!=0 && grpInfo.lastChildRow!=0)
					workSheet.groupRow(grpInfo.firstChildRow, grpInfo.lastChildRow);
			}
		}
		
	}
	/**
	 * Extends the group's row range to nRow, then recurses up through parentId until it reaches
	 * -1. Rows arrive in increasing order, so only firstChildRow needs the first-set check.
	 */
	protected void addRowToGrp(GroupInfo grpInfo,int nRow)
	{
		if(grpInfo.firstChildRow==0)
			grpInfo.firstChildRow=nRow;
		grpInfo.lastChildRow=nRow;
		if(grpInfo.parentId!=-1)
		{
			addRowToGrp(getGroupInfo(grpInfo.parentId),nRow);
		}
	}
	/**
	 * Returns the group for ID, creating and registering it on first use.
	 */
	protected GroupInfo getGroupInfo(int ID)
	{
		GroupInfo ret=hashGroups.get(ID);
		if(ret==null)
		{
			ret=new GroupInfo();
			ret.id=ID;
			hashGroups.put(ID,ret);
		}
		return ret;
	}
	
	/**
	 * In GroupInfo, 0 means no child row yet and -1 means no parent.
	 */
	class GroupInfo
	{
		public int id=0;
		public int firstChildRow=0;
		public int lastChildRow=0;
		public int parentId=-1;
	}
	
	/**
	 * Maps group id to its GroupInfo for the current export.
	 */
	HashMap<Integer, GroupInfo> hashGroups=new HashMap<Integer, DpGridPoiXLSExport.GroupInfo>();
	
	/**
	 * Style cache keyed by format plus an optional "GRP" suffix.
	 */
	HashMap<String, CellStyle> mapStyles=new HashMap<String, CellStyle>();
	
	public CellStyle getCellStyleByFormat(String sFormat,boolean isGrp) 
	{
		// For example, "0.00" on a group row gives the key "0.00GRP".
		String key=sFormat+(isGrp?"GRP":""); //$NON-NLS-1$ //$NON-NLS-2$
		CellStyle style=mapStyles.get(key);
		if(style!=null)
			return style;
		
		style = workBook.createCellStyle();
		style.setBorderBottom(CellStyle.BORDER_THIN);
		style.setBorderTop(CellStyle.BORDER_THIN);
		style.setBorderLeft(CellStyle.BORDER_THIN);
		style.setBorderRight(CellStyle.BORDER_THIN);
		if(sFormat.equals("@")) //$NON-NLS-1$
			style.setWrapText(true);
		style.setDataFormat(format.getFormat(sFormat));
		// Group header rows get a solid fill from indexed colour 22, which sets them apart from
		// ordinary rows.
		if(isGrp)
		{
			style.setFillForegroundColor((short)22);
			style.setFillPattern(CellStyle.SOLID_FOREGROUND);	
		}
		mapStyles.put(key, style);
		return style;
	}
		
}
