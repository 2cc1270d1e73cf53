/*
 * Modal search dialog over grid columns. For each column with a non-empty field name it builds a
 * row with a caption label, a comparison-operator combo and a typed input control, and it adds one
 * final general row. Column types are turned into input masks once, in the constructor, by
 * setMask4Type, and buildFields picks the kind of control from each mask. Pressing one of the four
 * result buttons copies every operator and value into compareVec and valueVec, sets retMode and
 * closes the dialog; open blocks in the event loop until then. These copies survive to the next
 * build, which restores them row by row.
 */
package org.ixvefen.AlexL.DpGrid.dlg;

import java.util.Vector;

import org.ixvefen.AlexL.DpGrid.DpGridColInfo;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.DpCheck;
import org.ixvefen.DebetApp.DpControls.DpDate;
import org.ixvefen.DebetApp.DpControls.DpTextEx;
import org.ixvefen.DebetApp.DpControls.IDpInputControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;

public class FindDataDlg extends FieldsDataDlg {

	/**
	 * Codes stored in retMode by the matching button. open resets retMode to -1, so -1 after open
	 * returns means no result button closed the dialog.
	 */
	public static final int RET_FIND = 1;
	public static final int RET_NEXT = 2;
	public static final int RET_SELECT = 3;
	public static final int RET_DESELECT = 4;

	/**
	 * Values for open's iDefault argument, which choose the shell's default button. SELECT and
	 * DESELECT also retitle the shell; any other value falls back to FIND.
	 */
	public static final int FIND = 5;	
	public static final int SELECT = 6;	
	public static final int DESELECT = 7;	
	
	private int iDefaultBtn = FIND;
	
	/**
	 * Parallel per-row vectors: fldCtrlVec and comboCtrlVec hold one entry per built row,
	 * including the trailing general row, and fieldsVec holds that row's field name or general
	 * caption.
	 */
	Vector<IDpInputControl> fldCtrlVec;
	Vector<Combo> comboCtrlVec;
	
	Vector<String> fieldsVec;
	/**
	 * vMasks4Types holds one mask per vecCols entry at the same index, even for columns that
	 * buildFields skips because their field is empty.
	 */
	Vector<DpGridColInfo> vecCols;
	Vector<String> vMasks4Types;
	
	/**
	 * Filled by fillVec when a result button is pressed and null until then; buildFields feeds
	 * them back by row position.
	 */
	Vector<String> compareVec;
	Vector<Object> valueVec;
	
	/**
	 * Scratch reference to the input control most recently created while building rows.
	 */
	IDpInputControl fDpControl = null;
	
	public FindDataDlg(Shell shell, Element xml, int nLang) {
		super(shell, xml, nLang);
		fldCtrlVec = new Vector<IDpInputControl>();
		comboCtrlVec = new Vector<Combo>();
		fieldsVec = new Vector<String>();
	}

	/**
	 * Only this constructor sets vecCols and computes vMasks4Types, and buildFields reads both.
	 */
	public FindDataDlg(Shell shell,
					   Vector<DpGridColInfo> vCols, int nLang) {
		super(shell);
		
		vecCols = vCols;
		setCtrlMask();
		
		fldCtrlVec = new Vector<IDpInputControl>();
		comboCtrlVec = new Vector<Combo>();
		fieldsVec = new Vector<String>();
	}

	@Override
	public void buildFields(Composite parent) {
		fieldsVec = new Vector<String>();
		GridLayout gl = new GridLayout( 3, false);
		gl.marginHeight = 0; gl.marginWidth = 0;
		gl.horizontalSpacing = 2; gl.verticalSpacing = 2;
		parent.setLayout(gl);

		// Emptying the row lists lets the fields be rebuilt without old controls staying at the
		// front of the row order.
		comboCtrlVec.clear();
		fldCtrlVec.clear();
		
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = 200;
		
		int i;
		// i indexes vecCols and vMasks4Types, while row positions come from the sizes of the
		// control vectors. A skipped column therefore shifts later rows but keeps each mask with
		// its own column.
		for (i = 0; i < vecCols.size(); i++) {
			String sField = vecCols.elementAt(i).getField();
			if (sField.equals("")) continue;

			String sType = "String";
			if (sType.equals("")) sType = "";

			String sText = vecCols.elementAt(i).getFullCaption();
			
			sText = getTextCaption(sText);
			
			fieldsVec.add(sField);
			
			Label lbl = new Label(parent, SWT.WRAP); 
			lbl.setText(sText);
			
			Combo combo = createCombo(parent);
			comboCtrlVec.add(combo);
			// The combo just added is row size()-1. If an earlier copy has an operator at that
			// position it is restored; for example, the third row takes compareVec element 2.
			if ((compareVec != null) && (compareVec.size() > comboCtrlVec.size() - 1)) combo.setText(compareVec.elementAt(comboCtrlVec.size() - 1)); 
			
			// "+" (bit or boolean) gives a check box and "##.##.##" (date types) gives a date
			// control. Any other mask, whether a numeric '#' mask or a text '&' mask, gives a
			// masked text field.
			String sMasks4Types = vMasks4Types.elementAt(i);
			if (sMasks4Types.equalsIgnoreCase("+")) {
				fDpControl = new DpCheck(parent);
			}
			//{ datetime
			else if (sMasks4Types.contains("#")) {
				if (sMasks4Types.equalsIgnoreCase("##.##.##")) {
					fDpControl = new DpDate(parent, 0, "dd.MM.yyyy", null, sText);
					((DpDate)fDpControl).setLayoutData(gd);
					fDpControl.setMask(sMasks4Types); 
				} else if (!sMasks4Types.equalsIgnoreCase("+") && !sMasks4Types.equalsIgnoreCase("$")) {
					fDpControl = new DpTextEx(parent, SWT.NONE, null, sText);
					((DpTextEx)fDpControl).setLayoutData(gd);
					fDpControl.setMask(sMasks4Types); 
				} 
			} else {
				fDpControl = new DpTextEx(parent, SWT.NONE, null, sText);
				((DpTextEx)fDpControl).setLayoutData(gd);
				fDpControl.setMask(sMasks4Types); 
			}
			//} datetime
			
			fldCtrlVec.add(fDpControl);
			// Restores this row's previously entered value by the same position rule used for the
			// operator.
			if ((valueVec != null) && (valueVec.size() > fldCtrlVec.size() - 1)) fDpControl.setValue(valueVec.elementAt(fldCtrlVec.size() - 1));
		}
		

		// The extra general row has no column and no mask. Its caption is the last entry in
		// fieldsVec, and its text field is left unmasked.
		fieldsVec.add(getTextCaption("Загальний|Общий "));
		Label lbl = new Label(parent, SWT.WRAP); 
		lbl.setText(getTextCaption("Загальний|Общий "));
		
		Combo combo = createCombo(parent);
		comboCtrlVec.add(combo);
		if ((compareVec != null) && (compareVec.size() > comboCtrlVec.size() - 1)) combo.setText(compareVec.elementAt(comboCtrlVec.size() - 1));

		fDpControl = new DpTextEx(parent, SWT.NONE, null, getTextCaption("Загальний|Общий "));
		((DpTextEx)fDpControl).setLayoutData(gd);
		fldCtrlVec.add(fDpControl);
		if ((valueVec != null) && (valueVec.size() > fldCtrlVec.size() - 1)) fDpControl.setValue(valueVec.elementAt(fldCtrlVec.size() - 1));
		
		setCaption(DebetApp.UR("Пошук|Поиск"));
	}

	public Vector<String> getFldsVec() {
		return fieldsVec;
	}

	public Vector<String> getCompareVec() {
		return compareVec;
	}

	public Vector<Object> getValueVec() {
		return valueVec;
	}
	
	/**
	 * Every row gets the same seven operators. READ_ONLY limits the choice to these, and the combo
	 * starts on "=".
	 */
	private Combo createCombo(Composite parent) {
		Combo combo = new Combo(parent, SWT.FLAT|SWT.READ_ONLY|SWT.DROP_DOWN);
		combo.add("="); 
		combo.add("<"); 
		combo.add(">");
		combo.add("<=");
		combo.add(">=");
		combo.add("<>"); 
		combo.add("==");		
		combo.setText("=");
		return combo;
	}

	/**
	 * Walks rows by index over fldCtrlVec and reads comboCtrlVec at the same index; buildFields
	 * keeps the two the same length by adding one of each per row. New vectors are created on each
	 * call, so vectors returned earlier by the getters keep their old contents.
	 */
	protected void fillVec() {
		compareVec = new Vector<String>();
		valueVec = new Vector<Object>();
		for(int i = 0; i < fldCtrlVec.size(); i++) {
			compareVec.add(comboCtrlVec.elementAt(i).getText());
			Object obj = fldCtrlVec.elementAt(i).getValue();
			valueVec.add(obj);
		}
	}
	
	@Override
	public void buildButtons(Composite parent) {
		RowLayout rowLayout = new RowLayout();
		rowLayout.spacing = 2;
		parent.setLayout(rowLayout);
		
		Button btnFind = new Button(parent, SWT.PUSH);
		btnFind.setText("Найти");
		btnFind.addSelectionListener(new ButtonSelectionAdapter(RET_FIND));
		
		Button btnNext = new Button(parent, SWT.PUSH);
		btnNext.setText("Далее");
		btnNext.addSelectionListener(new ButtonSelectionAdapter(RET_NEXT));
		
		Button btnSelect = new Button(parent, SWT.PUSH);
		btnSelect.setText("Отметить");
		btnSelect.addSelectionListener(new ButtonSelectionAdapter(RET_SELECT));

		Button btnDeSel = new Button(parent, SWT.PUSH);
		btnDeSel.setText("Снять отметку");
		btnDeSel.addSelectionListener(new ButtonSelectionAdapter(RET_DESELECT));

		Button btnClear = new Button(parent, SWT.PUSH);
		btnClear.setText("Очистить");
		btnClear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clears only the input values. Operators stay as chosen and the dialog stays
				// open.
				for(int i = 0; i < fldCtrlVec.size(); i++) 
					fldCtrlVec.elementAt(i).setValue(null);
			}
		});

		switch (iDefaultBtn) {
			case SELECT:
				shell.setDefaultButton(btnSelect);
				shell.setText(DebetApp.UR("Відмітити|Отметить"));
				break;
			case DESELECT:
				shell.setDefaultButton(btnDeSel);
				shell.setText(DebetApp.UR("Зняти відмітку|Снять отметку"));
				break;
			case FIND:
			default:
				shell.setDefaultButton(btnFind);
		}
	}
	
	public void open(int iDefault) {
		// buildButtons reads iDefaultBtn, so it is stored before the dialog is built.
		iDefaultBtn = iDefault;
		buildDialog();
		// Reset after building. A close through the window frame passes through no
		// ButtonSelectionAdapter and therefore leaves -1.
		retMode = -1;
		shell.layout(true);
		shell.open();
		
		// SWT modal loop that returns only once the shell is disposed, so the caller can read
		// retMode and the vectors right after open.
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	private void setCtrlMask(){
		
	//{Инициализируем маски для разных значений полей
	
		int vLength = vecCols.size();
		
		String sMask = "";
		
		// Filled once from the constructor, one mask per column in column order.
		vMasks4Types = new Vector<String>();
		for (int i=0; i < vLength; i++){
		    sMask = vecCols.elementAt(i).getType();
		    String str = setMask4Type(sMask);
		    vMasks4Types.add(i, str);
		}
		
	//} Инициализируем маски    
	}

	/**
	 * Maps a column type name to a mask made of '#' for numeric types, '&' for text types and "+"
	 * for boolean types. Whole-name tests ignore case, but the substring tests for "(", "char",
	 * "text", "int" and "number(" are case-sensitive. Money, float-like and integer-like types
	 * recurse through a number(p,s) form.
	 */
	private String setMask4Type(String sTypeName){
		
		String sMask = sTypeName;
		
		if (   sMask.equalsIgnoreCase("datetime") 
			|| sMask.equalsIgnoreCase("timestamp") 
			|| sMask.equalsIgnoreCase("date")){
			return "##.##.##";
		}
		else if ( sMask.equalsIgnoreCase("string") 
				  || sMask.equalsIgnoreCase("text")
				  || sMask.equalsIgnoreCase("ntext")
				  || sMask.equalsIgnoreCase("longvarchar") 
				  || sMask.equalsIgnoreCase("longtext")
				  ){
		  // Unsized text types get 255 '&': one to start with plus 254 from j = 1 to 254.
		  sMask = "&";
		  for (int j=1; j<255; j++){ 
			  sMask+="&"; 
		  }
		  return sMask;
		}
		else if (sMask.equalsIgnoreCase("char")) {
			return "&";
		}
		else if (sMask.contains("(") 
				 && (sMask.contains("char") 
				     || sMask.contains("text"))
				 ){
		  // Sized text takes the length inside the parentheses and adds that many '&' after the
		  // first one, so varchar(5) gives six '&'. A length that does not parse falls back to 10,
		  // which gives eleven.
		  int j = 0;
		  try{j = Integer.parseInt(
			      sMask.substring(sMask.indexOf("(")+1,sMask.indexOf(")")));}
		  catch(Exception eS){
			  j = 10;
		  }
		  sMask = "&";
		  for (int k=1; k<= j; k++){ 
			  sMask+="&"; 
		  }		  
		  return sMask;
		}	
		else if (sMask.equalsIgnoreCase("integer"))
			return "##########";
		else if (sMask.equalsIgnoreCase("byte"))
			return "###";
		else if (sMask.equalsIgnoreCase("bit") || sMask.equalsIgnoreCase("boolean"))
			return "+";
		else if (sMask.equalsIgnoreCase("integer")) {
			return "##########";
		} else 
		if (   sMask.equalsIgnoreCase("money") 
			|| sMask.equalsIgnoreCase("currency")) {
			// Money is treated as number(19,4): nineteen '#' followed by ".####".
			return setMask4Type("number(19,4)");
		}
		else if (   sMask.equalsIgnoreCase("float")
				 || sMask.equalsIgnoreCase("double")
				 || sMask.equalsIgnoreCase("real")
				 || sMask.equalsIgnoreCase("currency")) {
			if (!sMask.contains("(")) {
				// Float, double and real are treated as number(19,6): nineteen '#', a '.', then
				// six '#'.
				return setMask4Type("number(19,6)");
			}
		}
		
		// This second chain handles every type the first chain did not return for, including the
		// number(...) strings passed in by the recursive calls.
		if (   sMask.equalsIgnoreCase("money") 
			|| sMask.equalsIgnoreCase("currency")){
			sMask = setMask4Type("number(19,4)");
		}
		else if (   sMask.contains("tinyint") 
				 || sMask.contains("smallint")
				 || sMask.contains("short")){
			sMask = setMask4Type("number(4,0)");
		}
		else if (   sMask.contains("numeric") 
				 || sMask.contains("counter")
				 || sMask.contains("int ") // пробел нужен чтобы как число записи всякие PointInterval не идентифицировались, а только int или int(+длина)
				 || sMask.equalsIgnoreCase("int")){
			sMask = setMask4Type("number(28,0)");
		}
		else if (sMask.contains("number(") 
				 && (   !sMask.contains(",") 
					 && !sMask.contains("."))){
		  int j = 0;
		  try{j = Integer.parseInt(
			      sMask.substring(sMask.indexOf("(")+1,sMask.indexOf(")")));}
		  catch(Exception eS){
			  j = 10;
		  }
		  sMask = "#";
		  for (int k=1; k< j; k++){ 
			  sMask+="#"; 
		  }		  
		}	
		else if (   sMask.contains("number(") 
				 && (   sMask.contains(",") 
					 || sMask.contains("."))){
			
		  sMask.replace(',','.');
		  
		  // For number(10,2), j=10 and n=2 give ten '#', then ".#" and one more '#', i.e.
		  // "##########.##". A failed parse uses 10 and 6 instead.
		  int j = 0, n = 0;
		  try{
			  if (sMask.contains(",")){
			      j = Integer.parseInt(
			          sMask.substring(sMask.indexOf("(")+1,sMask.indexOf(",")));
			      n = Integer.parseInt(
				          sMask.substring(sMask.indexOf(",")+1,sMask.indexOf(")")));
			  }
			  else{
			      j = Integer.parseInt(
				      sMask.substring(sMask.indexOf("(")+1,sMask.indexOf(".")));
			      n = Integer.parseInt(
				          sMask.substring(sMask.indexOf(".")+1,sMask.indexOf(")")));
			  }	  
		  }
		  catch(Exception eS){
			  j = 10; 
			  n = 6;
		  }
		  
		  sMask = "#";
		  for (int k=1; k<j; k++){ 
			  sMask+="#"; 
		  }		  
		  if (n == 0){
			  sMask = sMask.substring(0,sMask.length());
		  }
		  else{
			  sMask+=".#"; 
			  for (int k=1; k<n; k++){ 
				  sMask+="#"; 
			  }		  
		  }	  
		}	
		else{
		   // Any other type name gets a fixed mask made only of '&'.
		   sMask = "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&";
		}

		return sMask;
	}
	
	//умеет нажимать на кнопки, сохранять данные из текстовых полей, закрывать диалог и выставлять код возврата
	class ButtonSelectionAdapter extends SelectionAdapter {
		/**
		 * The retMode code this button reports; it is fixed when the listener is created.
		 */
		int nRet = -1;
		public ButtonSelectionAdapter(int nRet) {
			this.nRet = nRet;
		}
		/**
		 * fillVec runs before close so the values are read while the controls still exist.
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			fillVec(); //сохраняет данные из текстовых полей значений в массив
			retMode = nRet; //сохраняет код возврата
			close(); //закрывает диалог
		} 
	}
	
}
