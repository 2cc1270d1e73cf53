/*
 * Lays out radio buttons in a grid of cols columns and treats them as one input whose value is the
 * data string of the selected button. The listener kept in sl is attached to buttons that already
 * exist and to any added later, so addValidListener and addRadio may be called in either order.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DpRadioGroup extends Composite implements IDpInputControl {
	Composite parent;
	int cols;
	Vector<Button> radioVector;
	SelectionListener sl = null;

	public DpRadioGroup(Composite par, int style, int cols) {
		super(par, style);
		parent = par;
		this.cols = cols;
		super.setLayout(new GridLayout(cols, false));
		radioVector = new Vector<Button>();
	}

	/**
	 * Attaching also affects earlier buttons, so calling this twice leaves both listeners on those
	 * buttons.
	 */
	public void addValidListener(SelectionListener sl) {
		this.sl = sl;
		for (int i = 0; i < radioVector.size(); i++)
			radioVector.get(i).addSelectionListener(sl);
	}

	public Button addRadio(String text, String value) {
		Button newRadio = new Button(this, SWT.RADIO);
		newRadio.setText(text);
		newRadio.setData(value);
		if (sl != null)
			newRadio.addSelectionListener(sl);
		newRadio.addTraverseListener(new DpTraverseListener());
		radioVector.add(newRadio);		
		return newRadio;
	}

	/**
	 * Selects each button whose data equals newVal and clears all others. A value that matches
	 * none leaves all buttons unselected, and a null newVal throws NullPointerException.
	 */
	public void setValue(String newVal) {
		for (int r = 0; r < radioVector.size(); r++)
			if (newVal.equals((String) radioVector.get(r).getData()))
				radioVector.get(r).setSelection(true);
			else
				radioVector.get(r).setSelection(false);
	}

	@Override
	public String getValue() {
		// Returns the first selected button's data in insertion order, or "" when none is
		// selected.
		for (int r = 0; r < radioVector.size(); r++)
			if (radioVector.get(r).getSelection())
				return (String) radioVector.get(r).getData();
		return "";
	}
	
	@Override
	public String toString() {
	    return getValue();
	}

	@Override
	public void setValue(Object obj) {
		String sInd = "";
		// The condition reduces to obj != null, so null becomes "", which clears every button.
		if (obj instanceof String || obj != null)
			sInd = obj.toString();
		setValue(sInd);
	}

	@Override
	public void setMask(String sMask) {
	}

	@Override
	public String getMask() {
		return "";
	}

	@Override
	public boolean setFocus() {
		// Focus goes to the selected button, and the composite takes focus when none is selected.
		for (int r = 0; r < radioVector.size(); r++)
			if (radioVector.get(r).getSelection())
				return radioVector.get(r).setFocus();
		return super.setFocus();
	}

	@Override
	public Control getCtrl() {
		return this;
	}

	@Override
	public void setValidate(boolean doValidate) {
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Each button is enabled or disabled individually as well as the composite.
		super.setEnabled(enabled);
		for(Button btn : radioVector){
			btn.setEnabled(enabled);
		}
	}

}
