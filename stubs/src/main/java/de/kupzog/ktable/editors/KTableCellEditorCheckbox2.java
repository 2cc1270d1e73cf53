// Stand-in for KTable (de.kupzog.ktable), which no registry serves; written from the Debet Plus callers.
package de.kupzog.ktable.editors;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Check box editor without a control: a click into the sensible area (the check image, placed in the cell
 * by the alignment: 1 left, 4 right, 7 center; 16 top, 32 bottom, 48 middle) flips the Boolean content.
 */
public class KTableCellEditorCheckbox2 extends KTableCellEditor {
	private final Point m_Sensible;
	private final int m_HAlign, m_VAlign;

	public KTableCellEditorCheckbox2(Point sensible, int hAlign, int vAlign) {
		m_Sensible = sensible;
		m_HAlign = hAlign;
		m_VAlign = vAlign;
	}

	@Override
	public void open(KTable table, int col, int row, Rectangle rect) {
		m_Table = table;
		m_Model = table.getModel();
		m_Col = col;
		m_Row = row;
		int x = rect.x, y = rect.y, w = m_Sensible.x, h = m_Sensible.y;
		if ((m_HAlign & 7) == 7)
			x += (rect.width - w) / 2;
		else if ((m_HAlign & 4) != 0)
			x += rect.width - w;
		if ((m_VAlign & 48) == 48)
			y += (rect.height - h) / 2;
		else if ((m_VAlign & 32) != 0)
			y += rect.height - h;
		if (m_ClickLocation != null && !new Rectangle(x - 1, y - 1, w + 2, h + 2).contains(m_ClickLocation))
			return;
		Object v = m_Model.getContentAt(col, row);
		m_Model.setContentAt(col, row, !(Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(String.valueOf(v))));
		table.redraw(col, row, 1, 1);
	}

	@Override
	protected Control createControl() {
		return null;
	}

	@Override
	public void setContent(Object content) {
	}
}
