// Stand-in for KTable (de.kupzog.ktable), which no registry serves; written from the Debet Plus callers.
package de.kupzog.ktable;

public interface KTableCellSelectionListener {
	/** A selectable cell got the focus (mouse, keyboard or setSelection). */
	void cellSelected(int col, int row, int statemask);

	/** A fixed header cell was clicked. */
	void fixedCellSelected(int col, int row, int statemask);
}
