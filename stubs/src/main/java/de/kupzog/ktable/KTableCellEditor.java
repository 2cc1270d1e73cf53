// Stand-in for KTable (de.kupzog.ktable), which no registry serves; written from the Debet Plus callers.
package de.kupzog.ktable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/** In-place editor: open() puts the control of createControl() over the cell, close() takes it away. */
public abstract class KTableCellEditor {
	protected KTable m_Table;
	protected KTableModel m_Model;
	protected int m_Col;
	protected int m_Row;
	protected Control m_Control;
	/** Where the mouse was pressed when the table opened the editor by a click, else null. */
	protected Point m_ClickLocation;

	protected abstract Control createControl();

	public abstract void setContent(Object content);

	public void open(KTable table, int col, int row, Rectangle rect) {
		m_Table = table;
		m_Model = table.getModel();
		m_Col = col;
		m_Row = row;
		m_Control = createControl();
		if (m_Control == null)
			return;
		table.m_Editor = this;
		m_Control.setBounds(rect);
		m_Control.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				onKeyPressed(e);
			}
		});
		m_Control.addTraverseListener(this::onTraverse);
		m_Control.setFocus();
	}

	/** Takes the control away; subclasses write the value to the model first when save is true. */
	public void close(boolean save) {
		if (m_Table != null && m_Table.m_Editor == this)
			m_Table.m_Editor = null;
		if (m_Control != null && !m_Control.isDisposed())
			m_Control.dispose();
		m_Control = null;
		if (m_Table != null && !m_Table.isDisposed()) {
			m_Table.redraw();
			m_Table.setFocus();
		}
	}

	protected void onKeyPressed(KeyEvent e) {
		if (e.character == SWT.ESC)
			close(false);
		else if (e.character == SWT.CR)
			close(true);
	}

	protected void onTraverse(TraverseEvent e) {
		switch (e.detail) {
		case SWT.TRAVERSE_ESCAPE:
			e.doit = false;
			close(false);
			break;
		case SWT.TRAVERSE_RETURN:
			e.doit = false;
			close(true);
			break;
		case SWT.TRAVERSE_TAB_NEXT:
		case SWT.TRAVERSE_TAB_PREVIOUS:
			e.doit = false;
			KTable table = m_Table;
			int col = m_Col + (e.detail == SWT.TRAVERSE_TAB_NEXT ? 1 : -1), row = m_Row;
			close(true);
			if (col >= m_Model.getFixedHeaderColumnCount())
				table.setSelection(col, row, true);
			break;
		}
	}
}
