/*
 * Turns a report form file into a filled JasperReports print, with a script object supplying
 * parameters, computed text and row data. print() loads the design and first rewrites it: static
 * texts are converted and given PDF fonts. Script-driven expressions in page-level bands are
 * evaluated once and stored as literals. Those in detail and group bands become generated fields,
 * which are read for each row through getFieldValue. The compiled report is filled with this
 * object as its data source, then saved as PDF, printed or shown. Subreports and mass printing
 * reuse the same rewriting and data-source calls.
 */
package org.ixvefen.DebetApp.DpPrint;

import com.jasperassistant.designer.viewer.ViewerApp;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JRSection;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextElement;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.view.JasperDesignViewer;
import net.sf.jasperreports.view.JasperViewer;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.DebetApp.DpJRbuilder;
import org.ixvefen.DebetApp.DpTask;
import org.ixvefen.print.DpJasperViewerEditorInput;
import org.ixvefen.print.DpJrDataSource;
import org.eclipse.ui.IWorkbenchPage;

public class DpJRPrint extends DpPrint implements DpJrDataSource
{

	public DpJRPrint(DebetApp app)
	{
		super(app);
	}

	/**
	 * Compiles the form file as it is, without the script rewriting that print() does, and opens
	 * it in the JasperReports design viewer; any failure is swallowed, so nothing is shown.
	 */
	public void designReport()
	{
		try {
			JasperReport jr = JasperCompileManager.compileReport(sFormFile); 
			net.sf.jasperreports.view.JasperDesignViewer.viewReportDesign( jr);
		} catch( Exception e ) {
		}
	}

	@Override
	public void print() {
		try {
			// These Eclipse JDT compiler options are set before compileReport runs, so they are in
			// effect when the rewritten design is compiled.
			System.setProperty("org.eclipse.jdt.core.compiler.compliance", "1.5");
			System.setProperty("org.eclipse.jdt.core.compiler.source", "1.5");
			System.setProperty("org.eclipse.jdt.core.compiler.codegen.targetPlatform", "1.5");
			long t = new Date().getTime();
			JasperDesign jasperDesign = JRXmlLoader.load(sFormFile); 
			// Parameters are read from the unmodified design; the result is null when the script
			// has no getPrintParam, and fillReport then receives null parameters.
			HashMap<String, Object> params = getParams(jasperDesign);
			// Static texts and text fields must be rewritten before compiling, because
			// compileReport works from the design as it stands at that moment.
			modifyStatic(jasperDesign);
			modifyTextField(jasperDesign); // scan all text fields and modify it
			JasperReport jr = JasperCompileManager.compileReport(jasperDesign);
			JasperPrint jp = null;
			System.out.println("compile report - "+(new Date().getTime() - t));

			try {
				// This object is the data source, so the filler calls next() and getFieldValue()
				// on the script for every row.
				jp = JasperFillManager.fillReport(jr, params, this);
			}
			catch (JRException e) {
				// Fill errors often name a generated field such as $F{FLDGEN2}; the message is
				// rewritten to show that field's original script expression instead.
				String sMsg = getErrorMerssage( e.getMessage(), jasperDesign );
				Throwable cause = e.getCause();
				if( cause != null ) {
					sMsg += "\n" + cause.getMessage();
				}
				DebetApp.showError(sMsg, "JasperReport");
				System.err.println(sMsg);
				e.printStackTrace();
			}

			// A failed fill has already been reported above, so nothing is exported or shown.
			if( jp == null ) return;

			// Outside preview, the report is saved as PDF when isSave is set and then returned
			// from unless printing was asked. A successful silent print ends here too. A failed
			// print falls through to the on-screen viewer.
			if( !isPreview ) {
				if( isSave ) {
					exportToPDF(jp, sSaveFile);
				}
				if( !isPrint ) return;
				if( quickPrint(jp) ) return;
			}
			viewReport(jp);
		} catch( Exception e ) {
			DebetApp.showError(e.getMessage(), "JasperReport");
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}
	
	// get parameters from script getPrintParam
	private HashMap<String, Object> getParams(JasperDesign jasperDesign) {
		if( !getJSEngine().hasFunction(jsPrt, "getPrintParam") ) {
			return null;
		}

		HashMap<String, Object> ret = new HashMap<String, Object>();
		JRParameter[] params = jasperDesign.getParameters();
		for (int i = 0; i < params.length; i++) {
			if( !params[i].isSystemDefined() ) {
				String name = params[i].getName(); 	
				Object value = getJSEngine().callObjectMethod(jsPrt, "getPrintParam", new Object[] { name, params[i] });
				if( value != null ) {
					ret.put(name, value);
				}
			}

		}
		return ret;
	}

	/**
	 * Shows the print in a workbench editor. With no workbench page nothing is shown. If opening
	 * the editor throws, the PRTPREVIEWAPP setting picks the fallback: only an Integer equal to 1
	 * selects the ViewerApp window, and any other value uses JasperViewer. JasperViewer is opened
	 * with exitOnClose false, so closing it leaves the application running.
	 */
	protected void viewReport(JasperPrint jp) {
		DpJasperViewerEditorInput ei = new DpJasperViewerEditorInput(jp,
				DebetApp.UR(Messages.getString("DpJRPrint.PRINT")));
		IWorkbenchPage wbPage = app.getWorkbenchPage();
		if( wbPage == null ) return;

		try {
			wbPage.openEditor(ei, "org.ixvefen.jasper.jasperviewer");
		} catch( Exception e ) {
			Object obj = DebetApp.getDefault().getPar("PRTPREVIEWAPP");
			if( obj != null && (obj instanceof Integer) && ((Integer)obj).intValue() == 1 ) {
				com.jasperassistant.designer.viewer.ViewerApp app = new com.jasperassistant.designer.viewer.ViewerApp( this.app.getMainShell() );
		        app.getReportViewer().setDocument( jp );
		        app.open();
			}
			else {
				JasperViewer.viewReport(jp, false);
			}
		}

		return;
	}

	/**
	 * Only the first $F{FLDGEN...} reference is replaced. Example: for "bad $F{FLDGEN2} here", the
	 * closing brace is at offset 10 of the rest, so the field name is "FLDGEN2". The result is
	 * "bad " followed by that field's description and " here". If no field matches, the message
	 * comes back unchanged.
	 */
	private String getErrorMerssage(String sMsg, JasperDesign jasperDesign) {
		int n = sMsg.indexOf("$F{FLDGEN");
		if( n == -1 ) return sMsg;
		else {
			String sFirst = sMsg.substring(0, n);
			String sRest = sMsg.substring(n);
			int nScob = sRest.indexOf("}");
			String sFld = sRest.substring(3, nScob);
			sRest = sRest.substring(nScob+1);
			JRField[] fields = jasperDesign.getFields();
			for( int i=0; i < fields.length; i++ ) {
				if( fields[i].getName().equals(sFld) ) {
					return sFirst + fields[i].getDescription() + sRest;
				}
			}
		}
		return sMsg;
	}

	/**
	 * Prints with no print dialog; false tells print() to fall back to the viewer.
	 */
	private boolean quickPrint(JasperPrint jp) {
		try {
			JasperPrintManager.printReport(jp, false);
		} catch( Exception e ) {
			System.err.println("DpJRPrint.quickPrint: " +e.getMessage());
			return false;
		}
		return true;
	}

	protected void modifyTextField(JasperDesign jd) {
		modifyTextField(jd, false);
	}

	@SuppressWarnings("unchecked")
	protected void modifyTextField(JasperDesign jd, boolean isSubRep) {
		if( isSubRep ) {
			modifyDetailTextFieldOnBand(jd.getColumnFooter(), jd);
			modifyDetailTextFieldOnBand(jd.getColumnHeader(), jd);
			modifyDetailTextFieldOnBand(jd.getLastPageFooter(), jd);
			modifyDetailTextFieldOnBand(jd.getPageFooter(), jd);
			modifyDetailTextFieldOnBand(jd.getPageHeader(), jd);
			modifyDetailTextFieldOnBand(jd.getSummary(), jd);
			modifyDetailTextFieldOnBand(jd.getTitle(), jd);
		} else {
			modifyTextFieldOnBand(jd.getColumnFooter());
			modifyTextFieldOnBand(jd.getColumnHeader());
			modifyTextFieldOnBand(jd.getLastPageFooter());
			modifyTextFieldOnBand(jd.getPageFooter());
			modifyTextFieldOnBand(jd.getPageHeader());
			modifyTextFieldOnBand(jd.getSummary());
			modifyTextFieldOnBand(jd.getTitle());
		}
	
		JRSection jrSect = jd.getDetailSection();
		JRBand[] detailBands = jrSect.getBands();
		for(int i=0; i < detailBands.length; i++ ) {
			modifyDetailTextFieldOnBand(detailBands[i], jd);
		}

		JRGroup[] groups = jd.getGroups();
		for(int i=0; i < groups.length; i++ ) {

			JRSection jrHeaderSect = groups[i].getGroupHeaderSection();
			JRBand[] headerBands = jrHeaderSect.getBands();
			for(int j=0; j < headerBands.length; j++ ) {
				modifyDetailTextFieldOnBand(headerBands[j], jd);
			}
			JRSection jrFooterSect = groups[i].getGroupFooterSection();
			JRBand[] footerBands = jrFooterSect.getBands();
			for(int j=0; j < footerBands.length; j++ ) {
				modifyDetailTextFieldOnBand(footerBands[j], jd);
			}
		}
	}

	/**
	 * 
	 * convert all available setStaticText only
	 * 
	 * @param jr
	 */
	@SuppressWarnings("unchecked")
	protected void modifyStatic(JasperDesign jr) {
		modifyStaticOnBand(jr.getColumnFooter()); 
		modifyStaticOnBand(jr.getColumnHeader());
		JRSection jrSect = jr.getDetailSection();

		JRBand[] detailBands = jrSect.getBands();
		for(int i=0; i < detailBands.length; i++ ) { 
			modifyStaticOnBand(detailBands[i]); 
		}

		modifyStaticOnBand(jr.getLastPageFooter());
		modifyStaticOnBand(jr.getPageFooter());
		modifyStaticOnBand(jr.getPageHeader());
		modifyStaticOnBand(jr.getSummary());
		modifyStaticOnBand(jr.getTitle());

		JRGroup[] groups = jr.getGroups();
		for(int i=0; i < groups.length; i++ ) { 
			JRSection jrHeaderSect = groups[i].getGroupHeaderSection();
			JRBand[] headerBands = jrHeaderSect.getBands();
			for(int j=0; j < headerBands.length; j++ ) {
				modifyStaticOnBand(headerBands[j]);
			}

			JRSection jrFooterSect = groups[i].getGroupFooterSection();
			JRBand[] footerBands = jrFooterSect.getBands();
			for(int j=0; j < footerBands.length; j++ ) { 
				modifyStaticOnBand(footerBands[j]); 
			}
		}
	}

	/**
	 * Null bands are allowed because a design may lack any of the page-level bands.
	 */
	protected void modifyTextFieldOnBand(JRBand jrBand) {
		if( jrBand == null ) return;

		JRElement[] elements = jrBand.getElements();
		for(int i=0; i < elements.length; i++ ) {
			if( !(elements[i] instanceof JRDesignTextField) ) continue;

			JRDesignTextField tf = (JRDesignTextField)elements[i];
			setPdfAttr(tf);
			boolean bExec = true;
			// A non-trivial print-when expression is evaluated once by the script's setField. The
			// answer is read as follows: null is false, a Number is true when non-zero, a String
			// goes through Boolean.parseBoolean (empty is false), and any other type leaves
			// printing on.
			JRExpression pwe = tf.getPrintWhenExpression();
			if( pwe != null && !pwe.getText().equals("") ) {
					String sExpr = pwe.getText();
					if( !isSkipExpr(sExpr) ) {
					Object ret = getJSEngine().callObjectMethod(jsPrt, "setField", new Object[] { sExpr });
					if( ret == null ) {
						bExec = false;
					} else if( ret instanceof Boolean ) {
						bExec = (Boolean)ret;
					} else if( ret instanceof Number ) {
						bExec = (((Number)ret).intValue() != 0);
					} else if( ret instanceof String ) {
						bExec = !(((String)ret).isEmpty()) ? Boolean.parseBoolean((String)ret) : false;
					}
					// The result is baked into the design as a constant: an always-false
					// expression hides the field, while null removes the condition so the field
					// always prints.
					if( !bExec ) { // insert PRINT_WHEN=false
						JRDesignExpression pwExpr = new JRDesignExpression();
						pwExpr.setValueClass(Boolean.class);
						pwExpr.setValueClassName( Boolean.class.getName() );
						pwExpr.setText("java.lang.Boolean.FALSE");
						tf.setPrintWhenExpression(pwExpr);
					} else {
						tf.setPrintWhenExpression(null);	
					}
				}
			}


			// The text expression is evaluated once by the script and replaced with a quoted,
			// escaped string literal, so this field shows the same value on every page. When the
			// field is hidden the script is not called and the placeholder text is stored instead.
			String sExpr = tf.getExpression().getText();
			if( !isSkipExpr(sExpr) ) {
				Object ret = "''";
				if( bExec ) { // set value only when PRINT_WHEN = true.
					ret = getJSEngine().callObjectMethod(jsPrt, "setField", new Object[] { sExpr });
					ret = (ret != null) ? ret.toString() : "";
				}
				JRDesignExpression dExpr = new JRDesignExpression(); 
				dExpr.setValueClass(tf.getExpression().getValueClass());
				dExpr.setValueClassName(tf.getExpression().getValueClassName());
				dExpr.setText("\"" + org.ixvefen.DebetApp.DpAPI.addSlashes(ret.toString()) + "\"" );
				tf.setExpression( dExpr );
			}

		}
	}

	/**
	 * Sets the PDF encoding and picks one of four fonts from the bold and italic flags, so that
	 * exported PDFs use the stored fonts.
	 */
	private void setPdfAttr(JRDesignTextElement style) {
		if( style == null ) return;

		style.setPdfEncoding("Cp1251");
		if( style.isBold()&&style.isItalic() ) {
			style.setPdfFontName( DpFontStorager.getBoldItalic() );
		} else if( style.isBold() ) {
			style.setPdfFontName( DpFontStorager.getBold() );
		} else if( style.isItalic() ) {
			style.setPdfFontName( DpFontStorager.getItalic() );
		} else {
			style.setPdfFontName( DpFontStorager.getFont() );
		}
	}

	/**
	 * An expression is left to JasperReports when any of these hold: it is empty, it refers to
	 * $F{, $V{ or $P{, or it starts with "new ". It is also left alone when, after trimming, it is
	 * a single quoted literal with no inner quotes, for example "Total". Anything else, such as
	 * sum(), is treated as script text.
	 */
	protected boolean isSkipExpr(String sExpr) {
		boolean bRet = (sExpr.equals("") || sExpr.indexOf("$F{") != -1 
				|| sExpr.indexOf("$V{") != -1 || sExpr.indexOf("$P{") != -1) 
				? true : false;
		if( !bRet ) bRet = (sExpr.trim().equals("\"\"") || sExpr.startsWith("new ")) ? true : false;
		if( !bRet ) bRet = sExpr.trim().matches("^\"[^\"]*\"$") ? true : false;
		return bRet; 
	}

	@SuppressWarnings("unchecked")
	protected void modifyDetailTextFieldOnBand(JRBand jrBand, JasperDesign jd) {
		if( jrBand == null ) return;

		// A band's print-when is rewritten whenever it has no $F, $V or $P reference, without the
		// isSkipExpr test, so a constant like true also becomes a Boolean field.
		JRExpression pwe = jrBand.getPrintWhenExpression();
		if( pwe != null && !pwe.getText().equals("") ) {

			String sExpr = pwe.getText();
			if( !sExpr.isEmpty() 
					&& sExpr.indexOf("$F{") == -1 && sExpr.indexOf("$V{") == -1 && sExpr.indexOf("$P{") == -1 ) {
				JRDesignExpression pwExpr = new JRDesignExpression();
				pwExpr.setValueClass(Boolean.class);
				pwExpr.setValueClassName(Boolean.class.getName());

				pwExpr.setText( "$F{" + getFieldName(sExpr,jd,Boolean.class) + "}" );
				((JRDesignBand)jrBand).setPrintWhenExpression( pwExpr );
			}
		}

		// A text field is also a JRDesignElement, so both blocks below run for it: its value and
		// its own print-when may each become a field reference.
		JRElement[] elements = jrBand.getElements();
		for(int i=0; i < elements.length; i++ ) {
			if( (elements[i] instanceof JRDesignTextField) ) {
				JRDesignTextField tf = (JRDesignTextField)elements[i];
				String sExpr = tf.getExpression().getText();
				setPdfAttr(tf);
				if( !isSkipExpr(sExpr) ) {
					JRDesignExpression dExpr = new JRDesignExpression(); 
					dExpr.setValueClass(tf.getExpression().getValueClass());
					dExpr.setValueClassName(tf.getExpression().getValueClassName());
					// The generated field keeps the text field's value class, and the script is
					// asked for its value on every row through getFieldValue.
					dExpr.setText( "$F{" + getFieldName(sExpr, jd, tf.getExpression().getValueClass()) + "}" );
					tf.setExpression( dExpr );
				}
			}
			if( (elements[i] instanceof JRDesignElement) ) {
				JRDesignElement tf = (JRDesignElement)elements[i];
				JRExpression pwef = tf.getPrintWhenExpression();
				if( pwef != null && !pwef.getText().equals("") ) {
					String sExpr = pwef.getText();
					if( !sExpr.equals("") && sExpr.indexOf("$F{") == -1 && sExpr.indexOf("$V{") == -1 && sExpr.indexOf("$P{") == -1 ) {
						JRDesignExpression pwExpr = new JRDesignExpression();
						pwExpr.setValueClass(Boolean.class);
						pwExpr.setValueClassName(Boolean.class.getName());

						pwExpr.setText( "$F{" + getFieldName(sExpr,jd,Boolean.class) + "}" );
						tf.setPrintWhenExpression( pwExpr );
					}
				}
			}
		}
	}

	Vector<JRDesignField> fields = new Vector<JRDesignField>();
	@SuppressWarnings("unchecked")
	public String getFieldName(String sExpr, JasperDesign jd, Class cls) {
		JRField[] fields = jd.getFields();
		for( int i=0; i < fields.length; i++ ) {
			JRField fld = fields[i];
			if( !fld.getValueClassName().equals(cls.getName()) ) continue;

			if( sExpr.equals(fld.getDescription()) ) {
				return fld.getName();
			}
		}
		JRDesignField dField = new JRDesignField();
		dField.setName("FLDGEN" + fields.length);
		dField.setValueClass( cls );
		dField.setValueClassName( cls.getName() );
		dField.setDescription(sExpr);
		try {
			// An addField failure is ignored and the name is still returned, so the expression can
			// point at a field the design lacks.
			jd.addField(dField);
		} catch( Exception e ) {

		}
		return dField.getName(); 
	}

	@SuppressWarnings("unchecked")
	protected void modifyStaticOnBand(JRBand jrBand) {
		if( jrBand == null ) return;

		JRElement[] elements = jrBand.getElements();
		for(int i=0; i < elements.length; i++ ) {

			if( !(elements[i] instanceof JRDesignStaticText) ) continue;

			JRDesignStaticText st = (JRDesignStaticText)elements[i];
			// Static text is passed through DebetApp.UR before compiling, and PDF fonts are
			// applied in the same pass.
			st.setText(DebetApp.UR(st.getText()));
			setPdfAttr(st);

		}
	}

	/**
	 * Moves the main script data source to the next row; any non-Boolean answer, null included,
	 * ends the data.
	 */
	public boolean next() throws JRException 
	{
		Object ret = getJSEngine().callObjectMethod(jsPrt, "next", new Object[] {});
		if( ret instanceof Boolean ) {
			return (Boolean)ret;
		} 
		return false;
	}

	/**
	 * Builds a subreport from a form file with the same rewriting, but with every band in
	 * field-reference mode. Errors are logged and null is returned.
	 */
	public JasperReport getReport(String sFile) {
		try {
			System.err.println("getReport :" +sFile);
			JasperDesign jasperDesign = JRXmlLoader.load(sFile);
			modifyStatic(jasperDesign);
			modifyTextField(jasperDesign, true);
			JasperReport jr = JasperCompileManager.compileReport(jasperDesign);

			return jr;
		} catch( Exception ex ) {
			System.err.println("getReport :" +ex);
			System.err.println(ex.getStackTrace());
		}
		return null;
	}

	/**
	 * Wraps a script object as a rewindable data source for subreports. Field values and row steps
	 * go to that object rather than to the main print script.
	 */
	public JRDataSource createJRDataSource(Object j) {
		return new JRRewindableDataSource() {
			Object srcObj;
			{
				srcObj = j;
			}
			public Object getFieldValue(JRField jrf) throws JRException 
			{
				// The field's name and the field object itself are passed, so the script can also
				// read the description that holds the original expression.
				Object ret = getJSEngine().callObjectMethod(srcObj, "setField", new Object[] {jrf.getName(), jrf });
				if( ret != null && jrf.getValueClass() == String.class ) {
					return ret.toString();
				}
				return ret;
			}

			public boolean next() throws JRException 
			{
				Object ret = getJSEngine().callObjectMethod(srcObj, "next", new Object[] {});
				if( ret instanceof Boolean ) {
					return (Boolean)ret;
				} 
				return false;
			}

			// Rewinding calls the script's first() only when it defines one; otherwise, or on
			// error, moveFirst does nothing.
			public void moveFirst() throws JRException {
				try {
					if( getJSEngine().hasFunction(srcObj, "first") ) {
						getJSEngine().callObjectMethod(srcObj, "first", new Object[] {});
					}
				} catch( Exception e ) {}
			}			
		};
	}

	public Object getFieldValue(JRField jrf) throws JRException 
	{
		// For String fields the script's answer is turned into text so the filler gets the
		// declared type; any other class is passed through unchanged.
		Object ret = getJSEngine().callObjectMethod(jsPrt, "setField", new Object[] {jrf.getName(), jrf });
		if( ret != null && jrf.getValueClass() == String.class ) ret = ret.toString();

		return ret;
	}

	public void printMass() throws Exception 
	{
		DpJRbuilder jrBuilder = new DpJRbuilder();
		Object bDivPages = app.getPar("PRINT_DIVPAGES");
		// Only a Boolean TRUE setting turns page division on; a missing value or any other value
		// means false.
		Boolean bDividePages = ((bDivPages != null && Boolean.TRUE.equals(bDivPages)) ? true:false);
		jrBuilder.prepareForMass(sFormFile, bDividePages);

		JasperDesign design = jrBuilder.getDesigne();
		// The context class loader is switched to the system loader for compiling and filling and
		// then restored. Exceptions in between are caught, so the restore line is reached.
		ClassLoader defaultCL = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader( ClassLoader.getSystemClassLoader() );
			JasperReport jr = JasperCompileManager.compileReport(design); 
			JasperPrint jp = JasperFillManager.fillReport(jr, null, this);
			viewReport(jp);
		} catch( Exception e ) {
			System.err.println( e.getMessage() );
			e.printStackTrace();
		}
		Thread.currentThread().setContextClassLoader( defaultCL );
	}

	public Object evalScript(String src) {
		try {
			// Falls back to the application's active task when this print has none. Any failure,
			// including a missing script engine, gives null.
			DpTask task = this.task;
			if( task == null ) task = DebetApp.getDefault().getActiveTask();
			return task.getScriptEngine().evalString(src);
		}
		catch(Exception e) {
		}
		return null;				
	}

	/**
	 * Writes the print to the given file as PDF and returns true on success. On failure it shows
	 * an error and returns false; print() ignores this result.
	 */
	public boolean exportToPDF(JasperPrint jp, String sFile) {
		try {
			JRPdfExporter exporter = new JRPdfExporter();
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jp);
			exporter.setParameter(JRExporterParameter.OUTPUT_FILE, new File(sFile));
			exporter.exportReport();
			return true;
		} catch( Exception ex ) {
			DebetApp.showError(ex.getMessage(), "JasperReport");
			System.err.println("DpJRPrint.exportToPDF: " +ex.getMessage());
		}
		return false;
	}
}
