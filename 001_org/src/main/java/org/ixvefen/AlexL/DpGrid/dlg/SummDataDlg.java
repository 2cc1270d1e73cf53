/*
 * Read-only modal dialog that lists totals. open receives a vector of SummObject entries,
 * buildDialog places a vertically scrolling panel in a new modal shell, and buildFields adds one
 * label and one right-aligned, read-only text per entry showing its sum to five decimals. There
 * are no buttons; Escape closes the shell, and open blocks in the SWT event loop until the shell
 * is disposed.
 */
package org.ixvefen.AlexL.DpGrid.dlg;

import java.text.DecimalFormat;
import java.util.Vector;

import org.ixvefen.AlexL.DpGrid.DpGridColInfo;
import org.ixvefen.AlexL.DpGrid.SummObject;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.DpTextEx;
import org.ixvefen.DebetApp.DpControls.IDpInputControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;

public class SummDataDlg extends FieldsDataDlg {

	private int iDefaultBtn = FindDataDlg.FIND;
	
	Vector<IDpInputControl> fldCtrlVec;
	Vector<String> fieldsVec;
	Vector<Object> valueVec;	
	/**
	 * The entries to display. open replaces this vector before the dialog is built; it is empty by
	 * default.
	 */
	Vector<SummObject> SummObj = new Vector<SummObject>(); 
	
	IDpInputControl fDpControl = null;
	
	public SummDataDlg(Shell shell, Element xml, int nLang) {
		super(shell, xml, nLang);
		fldCtrlVec = new Vector<IDpInputControl>();
		fieldsVec = new Vector<String>();
	}

	/**
	 * Registers Escape handling on the shell passed in; open adds the same listener to the shell
	 * it builds.
	 */
	public SummDataDlg(Shell shell,
					   Vector<DpGridColInfo> vCols, int nLang) {
		fldCtrlVec = new Vector<IDpInputControl>();
		fieldsVec = new Vector<String>();
		
		shell.addKeyListener(new KeyAdapter(){	//процедура для отлова нажатий на горячие клавиши
			
			@Override
			public void keyPressed(KeyEvent e){
				onKeyPress(e);
			}
		});
		
	}

	public void open(Vector<SummObject> SumObject) {
		// Must be assigned before buildDialog, because buildFields iterates over it.
		SummObj = SumObject;
		
		buildDialog();
		retMode = -1;
		shell.addKeyListener(new KeyAdapter(){
			
			@Override
			public void keyPressed(KeyEvent e){
				onKeyPress(e);
			}
		});

		shell.layout(true);
		shell.open();

		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	@Override
	protected void buildDialog() {
		// With no parent, the modal shell is owned by the application's main shell.
		if (parent == null)
			shell = new Shell(DebetApp.getDefault().getMainShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		else
			shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.CLOSE);
		
		GridLayout gl = new GridLayout(1, false);
		shell.setLayout(gl);
		gl.marginHeight = 2;
		gl.marginWidth = 2;

		ScrolledComposite scrCompos = new ScrolledComposite(shell, SWT.V_SCROLL);
		scrCompos.setExpandHorizontal(true);
		scrCompos.setExpandVertical(true);
		
		Composite compFlds = new Composite(scrCompos, SWT.NONE);		
		scrCompos.setContent(compFlds);
		
		buildFields(compFlds);
		
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		scrCompos.setLayoutData(gridData);

		// The shell height is the content height capped at 250, plus 35. Content 400 high gives
		// 285; content 180 high gives 215.
		Point sz = scrCompos.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		int y = 250;
		if (sz.y < 250) {
			y = sz.y;
		}
		// The scroll minimum is the full content height, so a shorter viewport shows a vertical
		// scroll bar instead of squeezing the rows.
		scrCompos.setMinHeight(sz.y);

		shell.setSize(sz.x + 30, y + 35);
		shell.pack(true);
		
	}

	@Override
	public void buildFields(Composite parent) {
		fieldsVec = new Vector<String>();
		GridLayout gl = new GridLayout( 2, false);
		gl.marginHeight = 0; gl.marginWidth = 0;
		gl.horizontalSpacing = 2; gl.verticalSpacing = 2;
		parent.setLayout(gl);

		fldCtrlVec.clear();
		
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = 200;		
		
		int i;
		for (i = 0; i < SummObj.size(); i++) {
			
			String sText = SummObj.elementAt(i).getName();
			
			//параметры для формата вывода информации
			DecimalFormat defo = new DecimalFormat();
			// "#0.00000" always shows at least one integer digit and exactly five decimals, with
			// no grouping. For example, 1234.5 becomes 1234.50000 and 0.5 becomes 0.50000.
			defo.applyPattern("#0.00000");
			
			String sValue = defo.format(SummObj.elementAt(i).getSumm());
			
			sText = getTextCaption(sText);
			
			fieldsVec.add(sText);
			
			Label lbl = new Label(parent, SWT.WRAP); 
			lbl.setText(sText);
				
			fDpControl = new DpTextEx(parent, SWT.RIGHT, null, sText);
			((DpTextEx)fDpControl).setLayoutData(gd);
			
			fDpControl.setValue(sValue);
			
			// Only the first row's field takes focus.
			if(i==0){
				fDpControl.setFocus();
			}
			((DpTextEx)fDpControl).setReadOnly(true);
			
			fldCtrlVec.add(fDpControl);
			if ((valueVec != null) && (valueVec.size() > i)) 
				fDpControl.setValue(valueVec.elementAt(i));
		}
		
		if ((valueVec != null) && (valueVec.size() > i)) fDpControl.setValue(valueVec.elementAt(i));
		
		setCaption(DebetApp.UR(Messages.getString("SummDataDlg.SUM"))); //$NON-NLS-1$
	}

	public Vector<String> getFldsVec() {
		return fieldsVec;
	}

	public Vector<Object> getValueVec() {
		return valueVec;
	}
	
	/**
	 * No buttons are created, so the dialog is closed with Escape or the window's close box.
	 */
	@Override
	public void buildButtons(Composite parent) {
	}
		

	/**
	 * Only Escape is handled; every other key is ignored.
	 */
	@Override
	public void onKeyPress(KeyEvent e){
		
		//{ Если нажали esc
		if(e.keyCode==SWT.ESC){
			shell.close();
		} //} Если нажали esc
		
	}	
	
}
