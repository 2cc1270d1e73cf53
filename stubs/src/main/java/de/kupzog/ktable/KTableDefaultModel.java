// Stand-in for KTable (de.kupzog.ktable), which no registry serves; written from the Debet Plus callers.
package de.kupzog.ktable;

import java.util.HashMap;

import org.eclipse.swt.graphics.Point;

/** Model base: the public calls go to the do... methods; sizes start from the initial ones until set. */
public abstract class KTableDefaultModel implements KTableModel {
	private final HashMap<Integer, Integer> m_Widths = new HashMap<>();
	private final HashMap<Integer, Integer> m_Heights = new HashMap<>();

	/** Forgets the sizes set so far: the initial ones apply again. */
	public void initialize() {
		m_Widths.clear();
		m_Heights.clear();
	}

	public abstract Object doGetContentAt(int col, int row);

	public abstract void doSetContentAt(int col, int row, Object value);

	public abstract KTableCellEditor doGetCellEditor(int col, int row);

	public abstract KTableCellRenderer doGetCellRenderer(int col, int row);

	public abstract int doGetRowCount();

	public abstract int doGetColumnCount();

	public abstract int getFixedSelectableRowCount();

	public abstract int getFixedSelectableColumnCount();

	public abstract int getInitialColumnWidth(int col);

	public abstract int getInitialRowHeight(int row);

	public Point doBelongsToCell(int col, int row) {
		return null;
	}

	public Object getContentAt(int col, int row) {
		return doGetContentAt(col, row);
	}

	public void setContentAt(int col, int row, Object value) {
		doSetContentAt(col, row, value);
	}

	public KTableCellEditor getCellEditor(int col, int row) {
		return doGetCellEditor(col, row);
	}

	public KTableCellRenderer getCellRenderer(int col, int row) {
		return doGetCellRenderer(col, row);
	}

	public Point belongsToCell(int col, int row) {
		return doBelongsToCell(col, row);
	}

	public int getRowCount() {
		return doGetRowCount();
	}

	public int getColumnCount() {
		return doGetColumnCount();
	}

	public int getFixedRowCount() {
		return getFixedHeaderRowCount() + getFixedSelectableRowCount();
	}

	public int getFixedColumnCount() {
		return getFixedHeaderColumnCount() + getFixedSelectableColumnCount();
	}

	public int getColumnWidth(int col) {
		Integer w = m_Widths.get(col);
		return w != null ? w : getInitialColumnWidth(col);
	}

	public void setColumnWidth(int col, int width) {
		m_Widths.put(col, width);
	}

	public int getRowHeight(int row) {
		Integer h = m_Heights.get(row);
		return h != null ? h : getInitialRowHeight(row);
	}

	public void setRowHeight(int row, int height) {
		m_Heights.put(row, height);
	}

	public String getTooltipAt(int col, int row) {
		return null;
	}
}
