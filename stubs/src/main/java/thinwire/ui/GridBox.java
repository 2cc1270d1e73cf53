// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a grid of rows under named columns, with one selected row.
package thinwire.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GridBox extends Component {
	public static class Column {
		private String name = "";
		private int width;
		private boolean visible = true;
		private AlignTextComponent.AlignX alignX = AlignTextComponent.AlignX.LEFT;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public void setWidth(int width) { this.width = width; }
		public void setVisible(boolean visible) { this.visible = visible; }
		public void setAlignX(AlignTextComponent.AlignX alignX) { this.alignX = alignX; }
	}

	public static class Row extends ArrayList<Object> {
		private GridBox grid;

		public Row(Object... values) { super(Arrays.asList(values)); }

		public int getIndex() { return grid == null ? -1 : grid.rows.indexOf(this); }

		public void setSelected(boolean selected) {
			if (grid == null) return;
			if (selected) grid.selectedRow = this;
			else if (grid.selectedRow == this) grid.selectedRow = null;
		}

		@Override
		public boolean equals(Object o) { return this == o; }

		@Override
		public int hashCode() { return System.identityHashCode(this); }
	}

	private final List<Column> columns = new ArrayList<Column>();
	private final List<Row> rows = new ChildList<Row>() {
		void adopt(Row row) { row.grid = GridBox.this; }
	};
	private Row selectedRow;
	private boolean visibleHeader;

	public List<Column> getColumns() { return columns; }
	public List<Row> getRows() { return rows; }
	public Row getSelectedRow() { return rows.contains(selectedRow) ? selectedRow : null; }
	public void setVisibleHeader(boolean visibleHeader) { this.visibleHeader = visibleHeader; }
}
