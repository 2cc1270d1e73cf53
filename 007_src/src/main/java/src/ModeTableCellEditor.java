/*
 * Cell editor that shows the current value in a label and, one event later, opens ChoicePattern. A
 * chosen template ends editing with the new value; no choice cancels editing and keeps the old
 * one.
 */
package src;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Редактор столбца "Шаблон": шаблон выбирается в диалоге ChoicePattern.
 */
public class ModeTableCellEditor extends AbstractCellEditor implements TableCellEditor {

	static final long serialVersionUID = -1;

	private JDialog parent;

	private JLabel label = new JLabel();

	/** Значение ячейки */
	private String value;

	public ModeTableCellEditor(JDialog parent) {
		this.parent = parent;
	}

	public Component getTableCellEditorComponent(JTable table, Object val, boolean isSelected, int row, int column) {
		// Cell values must be String or null; any other type fails this cast.
		value = (String) val;
		label.setText(value);
		// диалог выбора открывается после того, как ячейка перешла в режим редактирования
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ChoicePattern cp = new ChoicePattern(parent);
				if (cp.pattern() != null) {
					value = cp.pattern();
					// stopCellEditing makes the table read getCellEditorValue, which now holds the
					// chosen template.
					stopCellEditing();
				} else
					cancelCellEditing();
			}
		});
		return label;
	}

	public Object getCellEditorValue() {
		return value;
	}
}
