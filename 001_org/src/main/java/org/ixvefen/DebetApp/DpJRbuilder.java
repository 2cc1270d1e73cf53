/*
 * Builds a JasperReports layout in code for a tabular printout and shows or saves it. The
 * constructor sets up a 595 by 842 point portrait page. parseGrid or parseGridCols then add one
 * column header band and one detail band, and place a bold caption and a text field for each
 * column from left to right. Each column gets a generated field name FLD1, FLD2, and so on, and
 * columnMap links that name to the source column. setTbl or setTree wraps a table or tree as the
 * data source, and that source resolves values through columnMap. viewReport adds the title and
 * footer, widens to landscape when needed, then compiles, fills with progress reporting and opens
 * the result.
 */
package org.ixvefen.DebetApp;

import com.jasperassistant.designer.viewer.ViewerApp;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JRAlignment;
import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRReportFont;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElementGroup;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFont;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlWriter;
import net.sf.jasperreports.view.JasperDesignViewer;
import net.sf.jasperreports.view.JasperViewer;

import org.ixvefen.AlexL.DpGrid.DpFormatter;
import org.ixvefen.AlexL.DpGrid.DpGrid;
import org.ixvefen.AlexL.DpGrid.DpGridColInfo;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DpControls.DpRsTree;
import org.ixvefen.DebetApp.DpPrint.DpFontStorager;
import org.ixvefen.print.DpJasperViewerEditorInput;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IWorkbenchPage;

public class DpJRbuilder {
	private  JasperDesign design;
	private static String name = "defReport";
	private JRDesignBand colHeaderBand;
	private JRDesignBand colDetailsBand;
	/**
	 * X position where the next column will be placed; each addColumn advances it by the column
	 * width.
	 */
	private int currStartX = 2;
	/**
	 * Number used for the next generated field name; it is only advanced when a column is actually
	 * added.
	 */
	private int currCol = 1;
	private static int defaultPageWidth = 595;
	private static int defaultPageHeight = 842;
	/**
	 * Maps generated field names such as FLD3 to the column expression that the data sources pass
	 * to the table or tree.
	 */
	private HashMap<String, String> columnMap = new HashMap<String, String>();
	private String sTitle="";
	private String sOrg=null;
	private int headerRows = 2;
	/**
	 * Row source set by setTbl or setTree; viewReport needs one of them to have been called first.
	 */
	private IDpJRDataSource tblSrc = null;
	private String pdfFont = "";
	private String pdfFontBold = "";

	
	/**
	 * The bold and regular PDF font names come from DpFontStorager once, here, and every text
	 * element built later uses them.
	 */
	public DpJRbuilder() {
		this.pdfFont = DpFontStorager.getFont();
		this.pdfFontBold = DpFontStorager.getBold();
		
		initDesign();
	}
	/**
	 * The column width of 555 equals the page width 595 minus the two 20-point side margins.
	 */
	private void initDesign(){
		design = new JasperDesign();
		design.setName(name);
        design.setColumnCount(1);
        design.setPrintOrder((byte)1);
        design.setOrientation((byte)1);
        design.setPageWidth(defaultPageWidth);
        design.setPageHeight(defaultPageHeight);
        design.setColumnWidth(555);
        design.setColumnSpacing(0);
        design.setLeftMargin(20);
        design.setRightMargin(20);
        design.setTopMargin(30);
        design.setBottomMargin(30);
        design.setWhenNoDataType((byte)1);
        design.setTitleNewPage(false);
        design.setSummaryNewPage(false);

	}
	
	public JasperDesign getDesigne(){
		return this.design;
	}
	
	public void addImport(String sImport){
		this.design.addImport(sImport);
	}
	
	public void setTitle(String title){
		this.sTitle=title;
	}

	public void setOrgName(String orgName){
		this.sOrg=orgName;
	}
	
	
	/**
	 * Uses sTitle and sOrg as they are at call time, so setTitle and setOrgName must run before
	 * build. With an organisation name, the title takes the left half: 595/2 - 2 = 295 points, and
	 * the organisation text starts at x 297.
	 */
	public void initTitle(){
		JRDesignStaticText text = null;
		
		JRDesignBand titleBand = new JRDesignBand();
        titleBand.setHeight(30);
        titleBand.setSplitAllowed(false);
		
		text = new JRDesignStaticText();
		text.setHeight(30);
		if(sOrg!=null && !sOrg.isEmpty()){
			text.setWidth(this.design.getPageWidth()/2 - 2);
		}
		else
			text.setWidth(this.design.getPageWidth() - 2);
		text.setHorizontalAlignment((byte)2);
		text.setVerticalAlignment((byte)4);
		text.setKey("TitleString");
		text.setFontName("Times New Roman");
        text.setPdfEncoding("Cp1251");
        text.setPdfFontName(this.pdfFontBold);
		text.setFontSize(10);
		text.setBold(true);
		text.setText(this.sTitle);
		text.setStretchType((byte)2);
		text.setPositionType((byte)1);
		text.setMode((byte)2);
		titleBand.addElement(text);
		
		if(sOrg!=null && !sOrg.isEmpty()){
			JRDesignStaticText orgText = new JRDesignStaticText();
			orgText.setHeight(30);
			orgText.setWidth(232);
			orgText.setHorizontalAlignment((byte)3);
			orgText.setVerticalAlignment((byte)4);
			orgText.setX(this.design.getPageWidth()/2);
			orgText.setFontName("Times New Roman");
			orgText.setFontSize(8);
			orgText.setBold(true);
			orgText.setPdfEncoding("Cp1251");
			orgText.setPdfFontName(this.pdfFontBold);
			// The localized label is prefixed to the organisation name.
			orgText.setText(DebetApp.UR(Messages.getString("DpJRbuilder.ORGANIZATION"))+this.sOrg);
			orgText.setStretchType((byte)2);
			orgText.setPositionType((byte)1);
			orgText.setMode((byte)2);
			titleBand.addElement(orgText);
		}
		// The title is placed in the page header band, so it repeats on every page rather than
		// printing once.
		this.design.setPageHeader(titleBand);
	}
	
	public void testDesign() throws Exception {
		JasperReport jr = JasperCompileManager.compileReport(this.design);
		JasperDesignViewer.viewReportDesign(jr);
	}
	
	/**
	 * With doBuild set, the title and footer are added before the JRXML is written in UTF-8.
	 */
	public void storeDesignTo(String sPath, boolean doBuild) throws Exception{
		if(doBuild)
			build();
		JRXmlWriter.writeReport(design, sPath, "utf-8" );
	}
	
	/**
	 * Places the page number 200 points in from the right edge of the given width, for example at
	 * x 395 on a 595-point page.
	 */
	private void initFooter(int pageWidth){
		JRDesignBand dBand = new JRDesignBand();
		dBand.setHeight(15);
		dBand.setSplitAllowed(false);
		
		JRDesignTextField dText = new JRDesignTextField();
		dText.setStretchWithOverflow(true);
		dText.setStretchType((byte)1);
		dText.setVerticalAlignment((byte)4);
		dText.setMode((byte)2);
		dText.setPrintWhenDetailOverflows(true);
		dText.setBlankWhenNull(false);
		dText.setX(pageWidth-200);
		dText.setWidth(120);
		dText.setHeight(15);
		dText.setPositionType((byte)1);
		dText.setHorizontalAlignment((byte)1);
		dText.setPrintRepeatedValues(true);
		dText.setRemoveLineWhenBlank(false);
		dText.setFontName("Times New Roman");
		dText.setPdfEncoding("Cp1251");
		dText.setPdfFontName(this.pdfFont);
		dText.setFontSize(8);
		

		JRDesignExpression dExpr = new JRDesignExpression();
		dExpr.setValueClass(String.class);
		dExpr.setValueClassName("java.lang.String");
		// The localized label is wrapped in quotes as a Java string literal inside the expression
		// and joined with the built-in page counter.
		dExpr.setText("\""+DebetApp.UR(Messages.getString("DpJRbuilder.PAGE"))+" \" + $V{PAGE_NUMBER}");
		dText.setExpression(dExpr);
		dBand.addElement(dText);
		
		this.design.setPageFooter(dBand);
		
		
	}
	
	public void initColHeader(){
		this.colHeaderBand = new JRDesignBand();
		// The header is two 11-point rows high (22), matching the caption height set in addColumn.
		this.colHeaderBand.setHeight(11*headerRows);
		this.colHeaderBand.setSplitAllowed(false);
		this.design.setColumnHeader(this.colHeaderBand);
	}
	
	public void initColDetails(){
		this.colDetailsBand = new JRDesignBand();
		this.colDetailsBand.setHeight(11);
		this.colDetailsBand.setSplitAllowed(false);
		this.design.setDetail(this.colDetailsBand);
	}
	
	/**
	 * Treats the value as a String with an empty format.
	 */
	public void addColumn(String sCaption, int width, String sExpr){
		this.addColumn(sCaption, width, sExpr, "java.lang.String", "");		
	}
	
	/**
	 * Callers pass width 0 to get a vertical rule.
	 */
	private JRDesignLine getLine(int x, int y, int width, int height){
		JRDesignLine dLine = new JRDesignLine();
		dLine.setX(x);
		dLine.setY(y);
		dLine.setWidth(width);
		dLine.setHeight(height);
		
		return dLine;
	}
	
	/**
	 * The grid width is multiplied by 6 to get points, so a grid width of 20 becomes a 120-point
	 * column.
	 */
	public void addColumn(DpGridColInfo colInfo){
		this.addColumn(colInfo.getCaption(), colInfo.getWidth()*6, colInfo.getField(), "java.lang.String", colInfo.getFormat());
	}
	
	/**
	 * Needs initColHeader and initColDetails to have run, because it adds elements to both bands.
	 * A column whose right edge would pass 802 (842 - 40) is skipped without error. For example,
	 * with currStartX at 700, a column of width 120 reaches 820 and is dropped.
	 */
	public void addColumn(String sCaption, int width, String sExpr, String sClass, String sFormat){
		if(this.currStartX + width > defaultPageHeight- 40)
			return;
		
		JRDesignStaticText dText = new JRDesignStaticText();
		dText.setHeight(11*headerRows);
		dText.setWidth(width);
		dText.setHorizontalAlignment((byte)2);
		dText.setVerticalAlignment((byte)2);
		dText.setFontName("Times New Roman");
		dText.setFontSize(8);
        dText.setPdfEncoding("Cp1251");
        dText.setPdfFontName(this.pdfFontBold);
		dText.setBold(true);
		dText.setX(this.currStartX);
		dText.setBorder((byte)5);
		dText.setText(sCaption);
		
		this.colHeaderBand.addElement(dText);
		
		JRDesignTextField dTf = new JRDesignTextField();
		dTf.setHeight(11);
		dTf.setWidth(width);
		dTf.setHorizontalAlignment((byte)1);
		dTf.setVerticalAlignment((byte)2);
		dTf.setPrintWhenDetailOverflows(true);
		dTf.setStretchWithOverflow(true);

		dTf.setPositionType((byte)1);
		dTf.setStretchType((byte)1);
		
		dTf.setFontName("Times New Roman");
        dTf.setPdfEncoding("Cp1251");
        dTf.setPdfFontName(this.pdfFont);
		dTf.setFontSize(8);
		dTf.setLeftPadding(3);
		
		dTf.setMode((byte)2);
		dTf.setX(this.currStartX);

		
		dTf.setBorder((byte)5);
		dTf.setTopBorder((byte)0);

		
		JRDesignExpression dExpr = new JRDesignExpression();
		dExpr.setValueClassName(sClass);
		// The detail cell reads the field that is declared below under the same generated name.
		dExpr.setText("$F{FLD"+this.currCol+"}");
		dTf.setExpression(dExpr);
		
		this.colDetailsBand.addElement(dTf);

		JRDesignField dField = new JRDesignField();
		dField.setName("FLD"+this.currCol);
		dField.setValueClassName(sClass);
		// The format string is stored in the field description, which the table data source passes
		// to DpFormatter.
		dField.setDescription(sFormat);
		// Any exception from addField, such as a duplicate field name, is swallowed, and the
		// column is still laid out.
		try{
			this.design.addField(dField);
		}
		catch(Exception e){}
		
		// The post-increment means the map key matches the field just declared before the counter
		// moves on.
		this.columnMap.put("FLD"+this.currCol++, sExpr);
		
		this.currStartX+=width;
	}
	
	public void parseGrid(DpGrid grid){
		this.setTbl(grid.getTable());
		DpGridColInfo[] colInfos = grid.getColumnsArray();
		this.parseGridCols(colInfos);
	}
	
	public void parseGridCols(DpGridColInfo[] colInfos){
		this.initColHeader();
		this.initColDetails();
		for(DpGridColInfo ci:colInfos){
			this.addColumn(ci);
		}
	}
	
	/**
	 * Rows follow the order of the tree's ordered ids. The position starts at -1, so the first
	 * next() moves to index 0, and next() returns false once all ids are used.
	 */
	public void setTree(final DpRsTree tree){
		this.tblSrc = new IDpJRDataSource() {
			private DpRsTree srcTree = tree;
			private int currPos = -1;
			private IDpFillListener fillListener = null;
			private List<String> treeIDs = Arrays.asList(srcTree.getOrderedIDs());
			
			public boolean next() throws JRException {
				if(treeIDs.size() <= currPos+1){
					if(fillListener!=null)
						fillListener.endWorking();
					return false;
				}
				currPos++;
				if(fillListener!=null)
					fillListener.worked(1);
				return true;
			}

			public Object getFieldValue(JRField field) throws JRException {
				// Returns the raw tree value for the current id and mapped column, without the
				// formatting the table source applies.
				return srcTree.getValue(treeIDs.get(currPos), columnMap.get(field.getName()));
			}

			public void setFillListener(IDpFillListener listener) {
				this.fillListener = listener;
				fillListener.setRecordCount(treeIDs.size()-currPos);				
			}
		};		
	}
	/**
	 * The row count is read once, when the source is created. Rows are addressed from 1: with
	 * three rows, next() moves to 1, 2 and 3, and the fourth call ends the fill and notifies the
	 * listener.
	 */
	public void setTbl(final DpXTable tbl){
		this.tblSrc = new IDpJRDataSource() {
			private DpXTable table = tbl;
			private int currPos = 0;
			private IDpFillListener fillListener = null;
			final private int rowCount = table.getRecordCount();

			
			public boolean next() throws JRException {

				if(rowCount < currPos+1){
					if(fillListener!=null)
						fillListener.endWorking();
					return false;
				}
				table.setAbsolute(++currPos);
				if(fillListener!=null)
					fillListener.worked(1);				
				return true;
			}

			public Object getFieldValue(JRField field) throws JRException {
				String sField = field.getName();		
				
				// The table value is turned into a String using the format kept in the field
				// description.
				return DpFormatter.convFieldtoString(table.getValue(columnMap.get(sField)), field.getDescription(), "");
			}

			@Override
			public void setFillListener(IDpFillListener listener) {
				this.fillListener = listener;
				fillListener.setRecordCount(rowCount-currPos);				
			}
		};
	}
	
	/**
	 * Guards build so the title and footer bands are created only once, even after both
	 * storeDesignTo and viewReport.
	 */
	private boolean isBuilt = false;
	
	private void finishLines(){
		this.colHeaderBand.addElement(getLine(this.currStartX, 0, 0, 11*headerRows));
		JRDesignLine dLine = getLine(this.currStartX, 0, 0, 11);
		dLine.setForecolor(Color.GRAY);
		this.colDetailsBand.addElement(dLine);
	}
	
	/**
	 * Uses the page width in effect at call time; viewReport calls it before any switch to
	 * landscape.
	 */
	private void build(){
		if(isBuilt)
			return;
		this.initTitle();
		this.initFooter(this.design.getPageWidth());
		this.isBuilt = true;
	}
	
	public JRDesignBand createBand(){
		return new JRDesignBand();
	}
	
	public JRDesignTextField createTextField(){
		return new JRDesignTextField();
	}
	public JRDesignExpression createExpression(){
		return new JRDesignExpression();
	}
	public JRDesignField createField(){
		return new JRDesignField();
	}
	public JRDesignStaticText createText(){
		return new JRDesignStaticText();
	}
	public JRDesignElementGroup createElementGroup(){
		return new JRDesignElementGroup();
	}
	/**
	 * Matching ignores case; null or any unknown value gives justified.
	 */
	public int getHorisontalAlign(String align){
		if("left".equalsIgnoreCase(align))
			return JRAlignment.HORIZONTAL_ALIGN_LEFT;
		else if("right".equalsIgnoreCase(align))
			return JRAlignment.HORIZONTAL_ALIGN_RIGHT;
		else if("center".equalsIgnoreCase(align))
			return JRAlignment.HORIZONTAL_ALIGN_CENTER;
		else 
			return JRAlignment.HORIZONTAL_ALIGN_JUSTIFIED;
	}
	
	/**
	 * Any value other than top or bottom, including null, gives middle.
	 */
	public int getVerticalAlign(String valign){
		if("top".equalsIgnoreCase(valign))
			return JRAlignment.VERTICAL_ALIGN_TOP;
		else if("bottom".equalsIgnoreCase(valign))
			return JRAlignment.VERTICAL_ALIGN_BOTTOM;
		return JRAlignment.VERTICAL_ALIGN_MIDDLE;
	}
	
	/**
	 * If the columns end past 555, the page becomes landscape at 842 wide. If they end past 842,
	 * an error is shown and nothing is printed. Any failure during compiling, filling or opening
	 * is printed to standard error.
	 */
	public void viewReport(){		
		this.build();
		// too wide for portrait: switch to landscape, or give up if even that is too narrow
		if(this.currStartX>defaultPageWidth-40){
			if(this.currStartX>defaultPageHeight){
				DebetApp.showError(DebetApp.UR(""+Messages.getString("DpJRbuilder.36") +Messages.getString("DpJRbuilder.37") +Messages.getString("DpJRbuilder.38")));
				return;
			}
			this.design.setOrientation((byte)2);
			this.design.setPageWidth(defaultPageHeight);
			this.design.setPageHeight(defaultPageWidth);
		}

		try {
			JasperReport jr = JasperCompileManager.compileReport(this.design);
			IDpJRDataSource ds = this.getDataSource();			
			// The listener connects the data source's row count and progress to the workbench
			// status line. It must be set before filling, since the sources report their counts
			// through it.
			ds.setFillListener(new IDpFillListener() {
				private IProgressMonitor progress = DebetApp.getWindowConfigurer().getActionBarConfigurer().getStatusLineManager().getProgressMonitor();
				
				public void endWorking() {
					progress.done();
				}
				public void worked(int worked) {
					progress.worked(worked);
				}
				public void setRecordCount(int recordCount) {
					progress.beginTask("Printing...", recordCount);
				}
			});
			// Fills with no report parameters; all values come from the data source.
			JasperPrint jp = JasperFillManager.fillReport(jr, null, ds);
			DpJasperViewerEditorInput ei = new DpJasperViewerEditorInput(jp, DebetApp.UR(Messages.getString("DpJRbuilder.PRINT")));

			IWorkbenchPage wbPage = DebetApp.getDefault().getWorkbenchPage();
			// Without a workbench page the filled report is not shown.
			if(wbPage==null) return;
			
			try {
				wbPage.openEditor(ei, "org.ixvefen.jasper.jasperviewer");
			} catch(Exception e){
				// If the viewer editor cannot be opened, the PRTPREVIEWAPP setting chooses the
				// fallback: the Integer 1 opens the embedded ViewerApp, and any other value opens
				// JasperViewer without exiting the application on close.
				Object obj = DebetApp.getDefault().getPar("PRTPREVIEWAPP");
				if(obj!=null && obj instanceof Integer && ((Integer) obj).intValue()==1 ){
					ViewerApp app = new ViewerApp(DebetApp.getDefault().getMainShell());
					app.getReportViewer().setDocument(jp);
		            app.open();
				}
				else
					JasperViewer.viewReport(jp, false);
			}
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}
	
	private IDpJRDataSource getDataSource(){
		
		return this.tblSrc;
	}
	
	/**
	 * Replaces the detail band with one subreport that fills a margin-free page, for printing many
	 * forms in one run. The subreport gets both its compiled report and its data source from
	 * fields of each row.
	 */
	public void prepareForMass(String sFrm, boolean dividePages){
		JRDesignBand details = new JRDesignBand();
		design.setDetail(details);

		design.setBottomMargin(0);
		design.setTopMargin(0);
		design.setLeftMargin(0);
		design.setRightMargin(0);
		
		JRDesignSubreport subreport = new JRDesignSubreport(new JRDefaultStyleProvider() {
			public JRReportFont getDefaultFont(){
				JRDesignFont font = new JRDesignFont();
				font.setFontName("Verdana");
				font.setFontSize(12);
				return font.getReportFont();
			}
			public JRStyle getDefaultStyle(){
				JRDesignStyle style = new JRDesignStyle();
				style.setBlankWhenNull(false);
				style.setForecolor(Color.BLACK);
				style.setFontSize(12);
				style.setFontName("Verdana");
				style.setMode((byte)1);
				style.setVerticalAlignment((byte)4);				
				style.setPdfEncoding("Cp1251");
				return style.getStyle();
			}
		});
		
		JRDesignField DsFld = new JRDesignField();
		DsFld.setName("DS_FLD");
		// The description carries the request text GET_SRC(MASS), which the row source receives
		// along with the field.
		DsFld.setDescription("GET_SRC(MASS)");
		DsFld.setValueClassName("java.lang.Object");
		
		try{
			design.addField(DsFld);
		} catch(Exception ex){
			System.err.println(ex+"\n"+ex.getStackTrace());
		}
		JRDesignExpression datasrcExpr = new JRDesignExpression();
		datasrcExpr.setValueClassName("net.sf.jasperreports.engine.JRDataSource");
		datasrcExpr.setText("$F{DS_FLD}");
		subreport.setDataSourceExpression(datasrcExpr);
		
		// Backslashes become forward slashes, so a\b.jasper is written as a/b.jasper inside
		// GET_REPORT(...).
		sFrm=sFrm.replace('\\', '/');
		
		JRDesignField subRepFld = new JRDesignField();
		subRepFld.setName("SUBREP_FLD");
		subRepFld.setDescription("GET_REPORT("+sFrm+")");
		subRepFld.setValueClassName("net.sf.jasperreports.engine.JasperReport");
			
		try{
			design.addField(subRepFld);
		} catch(Exception ex){
			System.err.println(ex+"\n"+ex.getStackTrace());
		}
		JRDesignExpression repExpression = new JRDesignExpression();
		repExpression.setValueClassName("net.sf.jasperreports.engine.JasperReport");
		repExpression.setText("$F{SUBREP_FLD}");
		subreport.setExpression(repExpression);
		
		subreport.setUsingCache(Boolean.TRUE);
		subreport.setX(0);
		subreport.setY(0);
		// When set, the band and the subreport are a full page height (842) each, so each row
		// starts on its own page.
		if(dividePages){
			details.setHeight(defaultPageHeight);
			subreport.setHeight(defaultPageHeight);
		}
		subreport.setRemoveLineWhenBlank(true);
		subreport.setWidth(defaultPageWidth);
		subreport.setPositionType((byte)1);
		details.addElement(subreport);
		details.setSplitAllowed(false);				
	}
	
}
