/*
 * Checks that DpCombo maps keys to captions. Selecting a key shows its caption in the
 * DropDownGridBox behind getCtrl.
 */
package org.ixvefen.DebetApp.web.controls;

import static org.junit.Assert.*;

import org.junit.Test;

import thinwire.ui.DropDownGridBox;

public class DpComboTest {

	@Test
	public void comboReturnsTheValueItWasSetTo() {
		DpCombo combo = new DpCombo();
		combo.addItem("a", "Alpha");
		combo.addItem("b", "Beta");
		combo.setValue("b");
		assertEquals("b", combo.getValue());
		assertEquals("Beta", ((DropDownGridBox) combo.getCtrl()).getText());
		// 2.0 is a Double and matches none of the String keys added.
		combo.setValue(2.0);
		assertEquals("unknown value keeps the selection", "b", combo.getValue());
	}

}
