// Stand-in for KTable (de.kupzog.ktable), which no registry serves; written from the Debet Plus callers.
package de.kupzog.ktable;

public interface KTableCellResizeListener {
	void columnResized(int col, int newWidth);

	void rowResized(int row, int newHeight);
}
