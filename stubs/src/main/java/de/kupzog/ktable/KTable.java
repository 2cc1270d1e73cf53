// Stand-in for KTable (de.kupzog.ktable), which no registry serves; written from the Debet Plus callers.
package de.kupzog.ktable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import de.kupzog.ktable.editors.KTableCellEditorCheckbox2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * A grid drawn on a canvas from a {@link KTableModel}: every cell is drawn by the renderer the model gives,
 * spanned cells (model.belongsToCell) as one; the fixed rows and columns stay while the rest scrolls by
 * whole rows and columns. One focus cell, moved by the mouse, the arrow/page keys and setSelection; an
 * in-place editor from the model; columns resized by dragging their border in the header rows.
 * Style 0x20000: the last column fills the remaining width (KTable's other style bits are left out).
 */
public class KTable extends Canvas {
	protected KTableModel m_Model;
	protected int m_TopRow, m_LeftCol; // first scrolling row and column shown
	protected int m_FocusCol = -1, m_FocusRow = -1;
	KTableCellEditor m_Editor;
	private final boolean m_FillLastCol;
	private Point m_Clicked; // fixed cell pressed by the mouse
	private int m_ResizeCol = -1, m_ResizeStart, m_ResizeWidth;
	private String m_Tooltip;
	private final HashMap<Integer, Integer> m_Heights = new HashMap<>(); // row heights until the next paint
	private final HashSet<Point> m_Drawn = new HashSet<>(); // spanned cells drawn in this paint
	private final Vector<KTableCellSelectionListener> m_SelListeners = new Vector<>();
	private final Vector<KTableCellResizeListener> m_ResizeListeners = new Vector<>();

	public KTable(Composite parent, int style) {
		super(parent, (style & ~(0x400 | 0x20000 | 0x80000000)) | SWT.H_SCROLL | SWT.V_SCROLL);
		m_FillLastCol = (style & 0x20000) != 0;
		addPaintListener(e -> paint(e.gc));
		addListener(SWT.Resize, e -> redraw());
		addListener(SWT.FocusIn, e -> redraw());
		addListener(SWT.FocusOut, e -> redraw());
		addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				onMouseDown(e);
			}

			public void mouseUp(MouseEvent e) {
				onMouseUp(e);
			}
		});
		addMouseMoveListener(this::onMouseMove);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				onKeyDown(e);
			}
		});
		addTraverseListener(e -> {
			switch (e.detail) {
			case SWT.TRAVERSE_ESCAPE:
			case SWT.TRAVERSE_RETURN:
			case SWT.TRAVERSE_ARROW_NEXT:
			case SWT.TRAVERSE_ARROW_PREVIOUS:
			case SWT.TRAVERSE_PAGE_NEXT:
			case SWT.TRAVERSE_PAGE_PREVIOUS:
				e.doit = false;
			}
		});
		getVerticalBar().addListener(SWT.Selection, e -> {
			m_TopRow = m_Model == null ? 0 : m_Model.getFixedRowCount() + getVerticalBar().getSelection();
			scrolled();
		});
		getHorizontalBar().addListener(SWT.Selection, e -> {
			m_LeftCol = m_Model == null ? 0 : m_Model.getFixedColumnCount() + getHorizontalBar().getSelection();
			scrolled();
		});
	}

	public void setModel(KTableModel model) {
		m_Model = model;
		m_Heights.clear();
		if (model != null && (m_FocusCol >= model.getColumnCount() || m_FocusRow >= model.getRowCount()))
			m_FocusCol = m_FocusRow = -1;
		scrolled();
	}

	public KTableModel getModel() {
		return m_Model;
	}

	public void addCellSelectionListener(KTableCellSelectionListener l) {
		m_SelListeners.add(l);
	}

	public void addCellResizeListener(KTableCellResizeListener l) {
		m_ResizeListeners.add(l);
	}

	// ---- geometry

	private Point origin(int col, int row) {
		Point p = m_Model.belongsToCell(col, row);
		return p != null ? p : new Point(col, row);
	}

	private int colWidth(int col) {
		int w = m_Model.getColumnWidth(col);
		if (m_FillLastCol && col == m_Model.getColumnCount() - 1)
			w = Math.max(w, getClientArea().width - colX(col));
		return w;
	}

	private int rowHeight(int row) {
		Integer h = m_Heights.get(row);
		if (h == null)
			m_Heights.put(row, h = m_Model.getRowHeight(row));
		return h;
	}

	private int size(boolean rows, int i) {
		return rows ? rowHeight(i) : colWidth(i);
	}

	private int fixed(boolean rows) {
		return rows ? m_Model.getFixedRowCount() : m_Model.getFixedColumnCount();
	}

	private int first(boolean rows) {
		return rows ? m_TopRow : m_LeftCol;
	}

	private int count(boolean rows) {
		return rows ? m_Model.getRowCount() : m_Model.getColumnCount();
	}

	private int extent(boolean rows) {
		Rectangle a = getClientArea();
		return rows ? a.height : a.width;
	}

	/** Index order of the shown rows/columns: the fixed ones, then the scrolled ones from the first shown. */
	private int next(boolean rows, int i) {
		return i + 1 == fixed(rows) ? Math.max(first(rows), i + 1) : i + 1;
	}

	private int start(boolean rows) {
		return fixed(rows) > 0 ? 0 : first(rows);
	}

	private int fixedSize(boolean rows) {
		int s = 0;
		for (int i = 0; i < fixed(rows) && i < count(rows); i++)
			s += size(rows, i);
		return s;
	}

	/** Pixel position of a row or column (negative or past the end when scrolled out). */
	private int pos(boolean rows, int i) {
		int f = fixed(rows), p = 0;
		for (int k = 0; k < Math.min(i, f); k++)
			p += size(rows, k);
		if (i < f)
			return p;
		for (int k = first(rows); k < i; k++)
			p += size(rows, k);
		for (int k = i; k < first(rows); k++)
			p -= size(rows, k);
		return p;
	}

	private int colX(int col) {
		return pos(false, col);
	}

	private int indexAt(boolean rows, int p) {
		int n = count(rows), s = 0;
		if (p < 0)
			return -1;
		for (int i = start(rows); i < n; i = next(rows, i))
			if (p < (s += size(rows, i)))
				return i;
		return -1;
	}

	/** Number of rows/columns wholly shown from the first scrolled one. */
	private int fullCount(boolean rows) {
		int n = 0, e = extent(rows);
		for (int i = first(rows), p = fixedSize(rows); i < count(rows) && (p += size(rows, i)) <= e; i++)
			n++;
		return n;
	}

	/** The largest first scrolled row/column that still fills the area. */
	private int maxFirst(boolean rows) {
		int f = fixed(rows), i = count(rows), room = extent(rows) - fixedSize(rows);
		while (i > f && room - (rows ? rowHeight(i - 1) : m_Model.getColumnWidth(i - 1)) >= 0)
			room -= rows ? rowHeight(--i) : m_Model.getColumnWidth(--i);
		return Math.max(f, Math.min(i, count(rows) - 1));
	}

	private void clampFirst() {
		m_TopRow = Math.max(fixed(true), Math.min(m_TopRow, maxFirst(true)));
		m_LeftCol = Math.max(fixed(false), Math.min(m_LeftCol, maxFirst(false)));
	}

	/** The rectangle of a cell; for a spanned cell the whole span of its top-left cell. */
	public Rectangle getCellRect(int col, int row) {
		if (m_Model == null || col < 0 || row < 0 || col >= m_Model.getColumnCount() || row >= m_Model.getRowCount())
			return new Rectangle(0, 0, 0, 0);
		Point o = origin(col, row);
		int w = 0, h = 0;
		for (int c = o.x; c < m_Model.getColumnCount() && (c == o.x || o.equals(origin(c, o.y))); c++)
			w += colWidth(c);
		for (int r = o.y; r < m_Model.getRowCount() && (r == o.y || o.equals(origin(o.x, r))); r++)
			h += rowHeight(r);
		return new Rectangle(colX(o.x), pos(true, o.y), w, h);
	}

	/** The cell under a point, not resolved to the top-left cell of a span; -1 where there is none. */
	protected Point calcNonSpanColumnNum(int x, int y) {
		if (m_Model == null)
			return new Point(-1, -1);
		return new Point(indexAt(false, x), indexAt(true, y));
	}

	/** x, y: first scrolled column and row shown; width, height: how many are shown (also in part). */
	public Rectangle getVisibleCells() {
		if (m_Model == null)
			return new Rectangle(0, 0, 0, 0);
		int[] n = new int[2];
		for (int k = 0; k < 2; k++) {
			boolean rows = k == 1;
			for (int i = first(rows), p = fixedSize(rows); i < count(rows) && p < extent(rows); i++, n[k]++)
				p += size(rows, i);
		}
		return new Rectangle(m_LeftCol, m_TopRow, n[0], n[1]);
	}

	public boolean isRowVisible(int row) {
		if (m_Model == null)
			return false;
		if (row < m_Model.getFixedRowCount())
			return true;
		if (row < m_TopRow)
			return false;
		int y = fixedSize(true), h = extent(true);
		for (int r = m_TopRow; r < row; r++)
			if ((y += rowHeight(r)) >= h)
				return false;
		return true;
	}

	// ---- scrolling

	/** Shows the given column and row as the first scrolled ones (as far as the rest fills the area). */
	public void scroll(int col, int row) {
		if (m_Model == null)
			return;
		m_LeftCol = col;
		m_TopRow = row;
		scrolled();
	}

	private void scrolled() {
		if (m_Model != null)
			clampFirst();
		if (m_Editor != null && m_Editor.m_Control != null)
			m_Editor.m_Control.setBounds(getCellRect(m_Editor.m_Col, m_Editor.m_Row));
		redraw();
	}

	private void showCell(int col, int row) {
		for (int k = 0; k < 2; k++) {
			boolean rows = k == 1;
			int i = rows ? row : col, f = first(rows);
			if (i < fixed(rows))
				continue;
			if (i < f)
				f = i;
			else
				while (f < i && pos(rows, i) + size(rows, i) > extent(rows)) {
					f++;
					if (rows)
						m_TopRow = f;
					else
						m_LeftCol = f;
				}
			if (rows)
				m_TopRow = f;
			else
				m_LeftCol = f;
		}
	}

	protected void updateScrollbarVisibility() {
		if (m_Model == null)
			return;
		for (int k = 0; k < 2; k++) {
			boolean rows = k == 1;
			ScrollBar sb = rows ? getVerticalBar() : getHorizontalBar();
			int n = Math.max(1, count(rows) - fixed(rows)), full = Math.max(1, fullCount(rows));
			sb.setValues(first(rows) - fixed(rows), 0, n, Math.min(full, n), 1, full);
			sb.setVisible(full < count(rows) - fixed(rows) || first(rows) > fixed(rows));
		}
	}

	@Override
	public void redraw() {
		updateScrollbarVisibility();
		super.redraw();
	}

	/** Redraws a block of cells. */
	public void redraw(int col, int row, int numCols, int numRows) {
		if (m_Model == null)
			return;
		Rectangle r = getCellRect(col, row).union(getCellRect(col + numCols - 1, row + numRows - 1));
		redraw(r.x, r.y, r.width, r.height, false);
	}

	// ---- drawing

	private void paint(GC gc) {
		Rectangle a = getClientArea();
		gc.setBackground(getBackground());
		gc.fillRectangle(a);
		if (m_Model == null)
			return;
		m_Heights.clear();
		m_Drawn.clear();
		clampFirst();
		for (int r = start(true), y = 0, n = m_Model.getRowCount(); r < n && y < a.height; r = next(true, r)) {
			drawRow(gc, r);
			y += rowHeight(r);
		}
	}

	protected void drawRow(GC gc, int row) {
		int w = getClientArea().width;
		for (int c = start(false), x = 0, n = m_Model.getColumnCount(); c < n && x < w; c = next(false, c)) {
			drawCell(gc, c, row);
			x += colWidth(c);
		}
	}

	private void drawCell(GC gc, int col, int row) {
		Point o = origin(col, row);
		if (!m_Drawn.add(o))
			return;
		Rectangle a = getClientArea();
		int px = col < fixed(false) ? 0 : fixedSize(false), py = row < fixed(true) ? 0 : fixedSize(true);
		gc.setClipping(px, py, a.width - px, a.height - py);
		Object content = m_Model.getContentAt(o.x, o.y);
		KTableCellRenderer r = m_Model.getCellRenderer(o.x, o.y);
		boolean fixed = o.y < m_Model.getFixedHeaderRowCount() || o.x < m_Model.getFixedHeaderColumnCount();
		if (r != null)
			r.drawCell(gc, getCellRect(o.x, o.y), o.x, o.y, content, o.x == m_FocusCol && o.y == m_FocusRow, fixed,
					o.equals(m_Clicked), m_Model);
		gc.setClipping((Rectangle) null);
	}

	// ---- selection and editing

	public Point[] getCellSelection() {
		return m_FocusCol < 0 ? new Point[0] : new Point[] { new Point(m_FocusCol, m_FocusRow) };
	}

	/** Moves the focus to a cell (closing an open editor with saving) and tells the selection listeners. */
	public void setSelection(int col, int row, boolean scroll) {
		if (m_Model == null || col < 0 || row < 0 || col >= m_Model.getColumnCount() || row >= m_Model.getRowCount())
			return;
		focusCell(col, row, scroll, 0);
	}

	private void focusCell(int col, int row, boolean scroll, int stateMask) {
		if (m_Editor != null)
			m_Editor.close(true);
		m_FocusCol = col;
		m_FocusRow = row;
		if (scroll)
			showCell(col, row);
		scrolled();
		for (KTableCellSelectionListener l : new Vector<>(m_SelListeners))
			l.cellSelected(col, row, stateMask);
	}

	/** Opens the model's editor of the focus cell, if it has one. */
	public void openEditorInFocus() {
		if (m_Model == null || m_FocusCol < 0)
			return;
		if (m_Editor != null)
			m_Editor.close(true);
		KTableCellEditor ed = m_Model.getCellEditor(m_FocusCol, m_FocusRow);
		if (ed != null) {
			showCell(m_FocusCol, m_FocusRow);
			scrolled();
			ed.open(this, m_FocusCol, m_FocusRow, getCellRect(m_FocusCol, m_FocusRow));
		}
	}

	protected void onKeyDown(KeyEvent e) {
		if (m_Model == null || (e.stateMask & (SWT.SHIFT | SWT.CTRL | SWT.ALT)) != 0)
			return;
		int minCol = m_Model.getFixedHeaderColumnCount(), minRow = m_Model.getFixedHeaderRowCount();
		int col = Math.max(m_FocusCol, minCol), row = Math.max(m_FocusRow, minRow), page = Math.max(1, fullCount(true) - 1);
		switch (e.keyCode) {
		case SWT.ARROW_UP:
			row--;
			break;
		case SWT.ARROW_DOWN:
			row++;
			break;
		case SWT.ARROW_LEFT:
			col--;
			break;
		case SWT.ARROW_RIGHT:
			col++;
			break;
		case SWT.PAGE_UP:
			row -= page;
			break;
		case SWT.PAGE_DOWN:
			row += page;
			break;
		case SWT.HOME:
			col = minCol;
			break;
		case SWT.END:
			col = m_Model.getColumnCount() - 1;
			break;
		default:
			return;
		}
		col = Math.max(minCol, Math.min(col, m_Model.getColumnCount() - 1));
		row = Math.max(minRow, Math.min(row, m_Model.getRowCount() - 1));
		if (col >= 0 && row >= 0 && (col != m_FocusCol || row != m_FocusRow))
			focusCell(col, row, true, e.stateMask);
	}

	/** The column whose right border in the header rows is under the point, or -1. */
	private int resizeColAt(int x, int y) {
		int row = indexAt(true, y);
		if (row < 0 || row >= m_Model.getFixedHeaderRowCount())
			return -1;
		for (int c = start(false), p = 0; c < m_Model.getColumnCount() && p <= x + 3; c = next(false, c))
			if (Math.abs(x - (p += colWidth(c))) <= 3 && m_Model.isColumnResizable(c))
				return c;
		return -1;
	}

	protected void onMouseDown(MouseEvent e) {
		if (m_Model == null)
			return;
		if (m_Editor != null)
			m_Editor.close(true);
		setFocus();
		if (e.button == 1 && (m_ResizeCol = resizeColAt(e.x, e.y)) >= 0) {
			m_ResizeStart = e.x;
			m_ResizeWidth = m_Model.getColumnWidth(m_ResizeCol);
			return;
		}
		Point p = calcNonSpanColumnNum(e.x, e.y);
		if (p.x < 0 || p.y < 0)
			return;
		Point o = origin(p.x, p.y);
		KTableCellEditor ed = e.button == 1 ? m_Model.getCellEditor(o.x, o.y) : null;
		if (o.y < m_Model.getFixedHeaderRowCount() || o.x < m_Model.getFixedHeaderColumnCount()) {
			m_Clicked = o;
			redraw();
			for (KTableCellSelectionListener l : new Vector<>(m_SelListeners))
				l.fixedCellSelected(o.x, o.y, e.stateMask);
		} else if (e.button == 1)
			focusCell(o.x, o.y, true, e.stateMask);
		if (ed instanceof KTableCellEditorCheckbox2) {
			ed.m_ClickLocation = new Point(e.x, e.y);
			ed.open(this, o.x, o.y, getCellRect(o.x, o.y));
		}
	}

	private void onMouseUp(MouseEvent e) {
		if (m_ResizeCol >= 0) {
			int col = m_ResizeCol, w = m_Model.getColumnWidth(col);
			m_ResizeCol = -1;
			for (KTableCellResizeListener l : new Vector<>(m_ResizeListeners))
				l.columnResized(col, w);
		}
		if (m_Clicked != null) {
			m_Clicked = null;
			redraw();
		}
	}

	private void onMouseMove(MouseEvent e) {
		if (m_Model == null)
			return;
		if (m_ResizeCol >= 0) {
			m_Model.setColumnWidth(m_ResizeCol, Math.max(5, m_ResizeWidth + e.x - m_ResizeStart));
			scrolled();
			return;
		}
		setCursor(resizeColAt(e.x, e.y) >= 0 ? getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE) : null);
		Point p = calcNonSpanColumnNum(e.x, e.y);
		String tip = null;
		if (p.x >= 0 && p.y >= 0) {
			Point o = origin(p.x, p.y);
			tip = m_Model.getTooltipAt(o.x, o.y);
		}
		if (tip != null && tip.isEmpty())
			tip = null;
		if (tip == null ? m_Tooltip != null : !tip.equals(m_Tooltip))
			setToolTipText(m_Tooltip = tip);
	}
}
