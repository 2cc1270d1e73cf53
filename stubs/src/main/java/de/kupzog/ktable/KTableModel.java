// Stand-in for KTable (de.kupzog.ktable), which no registry serves; written from the Debet Plus callers.
package de.kupzog.ktable;

import org.eclipse.swt.graphics.Point;

/** What the table asks of its data. Fixed rows/columns come first and do not scroll; the header ones are not selectable. */
public interface KTableModel {
	Object getContentAt(int col, int row);

	void setContentAt(int col, int row, Object value);

	KTableCellEditor getCellEditor(int col, int row);

	KTableCellRenderer getCellRenderer(int col, int row);

	/** The top-left cell of the spanned cell that (col,row) belongs to, or null if it stands alone. */
	Point belongsToCell(int col, int row);

	int getRowCount();

	int getColumnCount();

	int getFixedHeaderRowCount();

	int getFixedHeaderColumnCount();

	int getFixedRowCount();

	int getFixedColumnCount();

	int getColumnWidth(int col);

	void setColumnWidth(int col, int width);

	int getRowHeight(int row);

	void setRowHeight(int row, int height);

	boolean isColumnResizable(int col);

	boolean isRowResizable(int row);

	int getRowHeightMinimum();

	String getTooltipAt(int col, int row);
}
