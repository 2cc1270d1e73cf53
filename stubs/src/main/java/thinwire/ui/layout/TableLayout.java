// Stand-in for thinwire (the ThinWire web UI framework, not served):
// columns and rows of given sizes; a child's limit is a Range of cells.
package thinwire.ui.layout;

import java.util.ArrayList;
import java.util.List;

public class TableLayout implements Layout {
	public enum Justify { FULL, LEFT_FULL, CENTER_FULL, RIGHT_FULL }

	public static class Column {
		private double width;

		public Column(double width) { this.width = width; }

		public double getWidth() { return width; }
		public void setWidth(double width) { this.width = width; }
	}

	public static class Row {
		private final double height;

		public Row(double height) { this.height = height; }
	}

	public static class Range {
		private final TableLayout layout;
		private final int column, row, columnSpan, rowSpan;
		private final Justify justify;

		public Range(TableLayout layout, int column, int row, int columnSpan, int rowSpan, Justify justify) {
			this.layout = layout;
			this.column = column;
			this.row = row;
			this.columnSpan = columnSpan;
			this.rowSpan = rowSpan;
			this.justify = justify;
		}
	}

	private final List<Column> columns = new ArrayList<Column>();
	private final List<Row> rows = new ArrayList<Row>();
	private int margin, spacing;

	public TableLayout() {
	}

	/** sizes: the column widths, then the row heights. */
	public TableLayout(double[][] sizes, int margin, int spacing) {
		for (double w : sizes[0]) columns.add(new Column(w));
		for (double h : sizes[1]) rows.add(new Row(h));
		this.margin = margin;
		this.spacing = spacing;
	}

	public List<Column> getColumns() { return columns; }
	public List<Row> getRows() { return rows; }
}
