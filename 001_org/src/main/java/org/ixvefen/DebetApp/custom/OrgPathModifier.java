/*
 * Lets a two-column SWT table be edited in place through a JFace cell editor. The property "path"
 * maps to column 1 and any other property maps to column 0, for both reading and writing.
 */
package org.ixvefen.DebetApp.custom;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class OrgPathModifier implements ICellModifier {
	Table table;

	public OrgPathModifier(Table tbl) {
		table = tbl;
	}

	public boolean canModify(Object element, String property) {
		return true;
	}

	/**
	 * Reads the table's first selected row, not the given element, so a row must be selected when
	 * editing starts.
	 */
	public Object getValue(Object element, String property) {
		TableItem[] tis = table.getSelection();
		if ("path".equals(property)) { //$NON-NLS-1$
			return tis[0].getText(1);
		} else {
			return tis[0].getText(0);
		}
	}

	/**
	 * The element may be the table itself, in which case its first selected row is used, or a row.
	 * Anything else is ignored.
	 */
	public void modify(Object element, String property, Object value) {
		TableItem ti = null;
		if (element instanceof Table) {
			ti = ((Table) element).getSelection()[0];
		}
		if (element instanceof TableItem) {
			ti = (TableItem) element;
		}
		if (ti == null)
			return;
		if ("path".equals(property)) { //$NON-NLS-1$
			ti.setText(1, (String) value);
		} else {
			ti.setText(0, (String) value);
		}
	}

}
