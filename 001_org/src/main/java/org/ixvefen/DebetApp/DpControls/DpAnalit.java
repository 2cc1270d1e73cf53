/*
 * Builds a seven-column grid that shows one row per code triple (Sc, Su, St), with four read-only
 * labels and three drop-down combos per row. The constructor lays out a two-row header first, and
 * each addRow call then appends exactly one grid row. Each row's combos are stored in cmbHash
 * under the key "Sc_Su_St". Each combo's SWT widget is tagged with that key plus its position
 * digit, so the shared selection listener can find its row from the event widget alone. getCls and
 * getAll read the current combo values back out of that map.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.HashMap;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class DpAnalit {

	Composite ctrlCompos;
	DpTask task;
	Composite parent;
	/**
	 * Maps the row key "Sc_Su_St" to its ScContainer; a second addRow with the same three numbers
	 * replaces the stored container, while the earlier row's widgets stay on screen.
	 */
	HashMap cmbHash;
	HashMap prefixMap;

	/**
	 * The header is built immediately, so rows added later always land below it.
	 */
	public DpAnalit(Composite parent, DpTask task) {
		this.task = task;
		this.parent = parent;
		this.cmbHash = new HashMap();
		initComposite();
	}
	
	private void initComposite() {
		this.ctrlCompos = new Composite(this.parent, SWT.NONE);
		// Seven columns match one header row: four code and name columns, then three analytics
		// columns.
		GridLayout gl = new GridLayout(7, false);
		gl.horizontalSpacing = 1;
		gl.verticalSpacing = 1;
		gl.marginWidth = 5;
		gl.marginHeight = 5;
		this.ctrlCompos.setLayout(gl);
		
		FontData fd = new FontData("TimesRoman", 9, SWT.BOLD);
		int lblStyle = SWT.BORDER | SWT.CENTER | SWT.SHADOW_IN;
		// The first four header labels span two rows, so the second header row has only three free
		// cells left, which the "1", "2" and "3" labels fill.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		
		Label lbl = new Label(this.ctrlCompos, lblStyle);
		lbl.setText(DebetApp.UR(Messages.getString("DpAnalit.SC")));
		lbl.setFont(new Font(null, fd));
		lbl.setLayoutData(gd);
		
		lbl = new Label(this.ctrlCompos, lblStyle);
		lbl.setText(DebetApp.UR(Messages.getString("DpAnalit.SU")));
		lbl.setFont(new Font(null, fd));
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		lbl.setLayoutData(gd);
		
		lbl = new Label(this.ctrlCompos, lblStyle);
		lbl.setText(DebetApp.UR(Messages.getString("DpAnalit.STAT")));
		lbl.setFont(new Font(null, fd));
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		lbl.setLayoutData(gd);
		
		lbl = new Label(this.ctrlCompos, lblStyle);
		lbl.setText(DebetApp.UR(Messages.getString("DpAnalit.NAZV")));
		lbl.setFont(new Font(null, fd));
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		lbl.setLayoutData(gd);

		lbl = new Label(this.ctrlCompos, lblStyle);
		lbl.setText(DebetApp.UR(Messages.getString("DpAnalit.ANALIT")));
		lbl.setFont(new Font(null, fd));
		// Spans the three analytics columns, completing the first header row: 4 + 3 = 7 cells.
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1);
		lbl.setLayoutData(gd);

		// Sub-headers over the three combo columns; with these the second header row is also full
		// (4 spanned cells + 3 = 7).
		lbl = new Label(this.ctrlCompos, lblStyle);
		lbl.setText("1");
		lbl.setFont(new Font(null, fd));
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		lbl.setLayoutData(gd);

		lbl = new Label(this.ctrlCompos, lblStyle);
		lbl.setText("2");
		lbl.setFont(new Font(null, fd));
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		lbl.setLayoutData(gd);

		lbl = new Label(this.ctrlCompos, lblStyle);
		lbl.setText("3");
		lbl.setFont(new Font(null, fd));
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		lbl.setLayoutData(gd);
	}
	
	public void setLayoutData(Object gd) {
		this.ctrlCompos.setLayoutData(gd);
	}

	/**
	 * Adds exactly seven children (four labels and three combos), so every call fills one whole
	 * grid row. A class value of "0" marks that class as absent, and the combos read it through
	 * String.valueOf, so null becomes "null" and counts as present.
	 */
	public void addRow(int Sc, int Su, int St, String txt, Object cl1, Object cl2, Object cl3) {
		int lblStyle = SWT.BORDER | SWT.CENTER | SWT.SHADOW_IN;

		Label lbl = new Label(this.ctrlCompos, lblStyle);
		lbl.setText(String.valueOf(Sc));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		lbl.setLayoutData(gd);
		
		lbl = new Label(this.ctrlCompos, lblStyle);
		lbl.setText(String.valueOf(Su));
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		lbl.setLayoutData(gd);
		
		lbl = new Label(this.ctrlCompos, lblStyle);
		lbl.setText(String.valueOf(St));
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		lbl.setLayoutData(gd);

		lbl = new Label(this.ctrlCompos, lblStyle);
		lbl.setText(txt);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		lbl.setLayoutData(gd);
		
		DpCombo C1 = new DpCombo(this.ctrlCompos, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		C1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Index 0 is the "-" entry, meaning no class chosen; the selection listener treats value 0
		// the same way.
		C1.addItem(0, "-");
		// Absent classes are left out of the list, but the indexes stay fixed at 1, 2 and 3 for
		// whichever classes are present.
		if (!String.valueOf(cl1).equals("0"))
			C1.addItem(1, String.valueOf(cl1));
		if (!String.valueOf(cl2).equals("0"))
			C1.addItem(2, String.valueOf(cl2));
		if (!String.valueOf(cl3).equals("0"))
			C1.addItem(3, String.valueOf(cl3));
		// By default combo N starts on class N, so a row with all three classes begins as 1, 2, 3
		// with no repeats.
		C1.setValue(1);
		
		DpCombo C2 = new DpCombo(this.ctrlCompos, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		C2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		C2.addItem(0, "-");
		if (!String.valueOf(cl1).equals("0"))
			C2.addItem(1, String.valueOf(cl1));
		if (!String.valueOf(cl2).equals("0"))
			C2.addItem(2, String.valueOf(cl2));
		if (!String.valueOf(cl3).equals("0"))
			C2.addItem(3, String.valueOf(cl3));
		C2.setValue(2);
		
		DpCombo C3 = new DpCombo(this.ctrlCompos, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		C3.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		C3.addItem(0, "-");
		if (!String.valueOf(cl1).equals("0"))
			C3.addItem(1, String.valueOf(cl1));
		if (!String.valueOf(cl2).equals("0"))
			C3.addItem(2, String.valueOf(cl2));
		if (!String.valueOf(cl3).equals("0"))
			C3.addItem(3, String.valueOf(cl3));
		C3.setValue(3);
		
		// Absence cascades to the right: if cl1 is "0", all three combos are forced to "-" and
		// disabled; if only cl2 is "0", combos 2 and 3 are; if only cl3 is "0", combo 3 is.
		if (String.valueOf(cl1).equals("0")) {
			C1.setValue(0);
			C1.setEnabled(false);
			C2.setValue(0);
			C2.setEnabled(false);
			C3.setValue(0);
			C3.setEnabled(false);
		} else if (String.valueOf(cl2).equals("0")) {
			C2.setValue(0);
			C2.setEnabled(false);
			C3.setValue(0);
			C3.setEnabled(false);
		} else if (String.valueOf(cl3).equals("0")) {
			C3.setValue(0);
			C3.setEnabled(false);
		}
		
		// For example, Sc=1, Su=2, St=3 gives "1_2_3", and the combos are tagged "1_2_31",
		// "1_2_32" and "1_2_33"; the listener strips the last character to get back the map key.
		String prefix = String.valueOf(Sc) + "_" + String.valueOf(Su) + "_" + String.valueOf(St);
		cmbHash.put(prefix, new ScContainer(Sc, Su, St, C1, C2, C3));
		C1.combo.setData(prefix + "1");
		C2.combo.setData(prefix + "2");
		C3.combo.setData(prefix + "3");
		
		C1.addSelectionListener(new selAdapter());
		C2.addSelectionListener(new selAdapter());
		C3.addSelectionListener(new selAdapter());
		
		// Packs the composite and then its shell so the window grows to fit the new row.
		ctrlCompos.pack();
		ctrlCompos.getShell().pack();
	}
	
	/**
	 * Returns null if no row was added for this triple; otherwise returns the three combos'
	 * current values in column order.
	 */
	public Object[] getCls(int Sc, int Su, int St) {
		String prefix = String.valueOf(Sc) + "_" + String.valueOf(Su) + "_" + String.valueOf(St);
		if (!cmbHash.containsKey(prefix))
			return null;
		ScContainer scCont = (ScContainer)cmbHash.get(prefix);
		Object[] ret = new Object[3];
		ret[0] = scCont.getCl1();
		ret[1] = scCont.getCl2();
		ret[2] = scCont.getCl3();
		return ret;
	}

	/**
	 * The array holds ScContainer objects in HashMap order, not in the order the rows were added.
	 */
	public Object[] getAll() {
		return cmbHash.values().toArray();
	}

	public class ScContainer {
		public int Sc;
		public int Su;
		public int St;
		/**
		 * Set by the selection listener on any combo change in the row; nothing in this class
		 * clears it.
		 */
		public boolean isChange = false;
		private DpCombo C1;
		private DpCombo C2;
		private DpCombo C3;
		private ScContainer(int Sc, int Su, int St, DpCombo c1, DpCombo c2, DpCombo c3) {
			this.Sc = Sc;
			this.Su = Su;
			this.St = St;
			this.C1 = c1;
			this.C2 = c2;
			this.C3 = c3;
		}		
		public Object getCl1() {
			return this.C1.getValue();
		}
		public Object getCl2() {
			return this.C2.getValue();
		}
		public Object getCl3() {
			return this.C3.getValue();
		}
		public int getSc() {
			return this.Sc;
		}
		public int getSu() {
			return this.Su;
		}
		public int getSt() {
			return this.St;
		}
		public DpCombo getCombo1() {
			return this.C1;
		}
		public DpCombo getCombo2() {
			return this.C2;
		}
		public DpCombo getCombo3() {
			return this.C3;
		}
		public boolean isChange() {
			return this.isChange;
		}
		public void setChange(boolean isChange) {
			this.isChange = isChange;
		}
	}
	
	// Keeps the three combos of a row from selecting the same value
	private class selAdapter extends SelectionAdapter {
		/**
		 * Runs after any of a row's three combos changes. If combo 1 is "-", the other two are
		 * cleared; if combo 2 is "-", combo 3 is cleared. Otherwise a neighbour that now repeats
		 * the chosen value is moved to another value. For example, with values 1, 2, 3 and entries
		 * 0, 1, 2, 3 in vectVal, picking 2 in combo 1 collides with combo 2, so the scan from
		 * index 1 skips 2 (chosen) and 3 (combo 3) and sets combo 2 to 1.
		 */
		public void widgetSelected(SelectionEvent e) {
			DpCombo sCombo;
			DpCombo cmb1;
			DpCombo cmb2;
			String prefix = (String)e.widget.getData();
			ScContainer scCont = (ScContainer)cmbHash.get(prefix.substring(0, prefix.length() - 1));
			// Marks the row before any early return, so even a clearing change counts as a change.
			scCont.setChange(true);
			// The digit appended in addRow tells which combo fired; the other two become cmb1 and
			// cmb2 in column order.
			if (prefix.endsWith("1")) {
				sCombo = scCont.getCombo1();
				cmb1 = scCont.getCombo2();
				cmb2 = scCont.getCombo3();
			} else if (prefix.endsWith("2")) {
				sCombo = scCont.getCombo2();
				cmb1 = scCont.getCombo1();
				cmb2 = scCont.getCombo3();
			} else {
				sCombo = scCont.getCombo3();
				cmb1 = scCont.getCombo1();
				cmb2 = scCont.getCombo2();
			}
			if (scCont.getCombo1().getValue().equals(0)) {
				scCont.getCombo2().setValue(0);
				scCont.getCombo3().setValue(0);
				return;
			} else if (scCont.getCombo2().getValue().equals(0)) {
				scCont.getCombo3().setValue(0);
			}
			// The scan starts at index 1 so that entry 0 ("-") is never picked as a replacement.
			Object[] arr = (Object[])sCombo.vectVal.toArray();
			if (sCombo.getValue().equals(cmb1.getValue()) && !sCombo.getValue().equals(0)) {
				for (int i = 1; i < arr.length; i++) {
					if (!arr[i].equals(sCombo.getValue()) && !arr[i].equals(cmb2.getValue())) {
						cmb1.setValue(arr[i]);
						break;
					}
				}
			}
			// Checked after cmb1 may have moved, so the comparison uses cmb1's new value.
			if (sCombo.getValue().equals(cmb2.getValue()) && !sCombo.getValue().equals(0)) {
				for (int i = 1; i < arr.length; i++) {
					if (!arr[i].equals(sCombo.getValue()) && !arr[i].equals(cmb1.getValue())) {
						cmb2.setValue(arr[i]);
						break;
					}
				}
			}
		}
	}
	
	public void setData(String key, Object data) {
		this.ctrlCompos.setData(key, data);
	}
	
	public Object getData(String key) {
		return this.ctrlCompos.getData(key);
	}

	public Control getCtrl() {
		return ctrlCompos;
	}


}
