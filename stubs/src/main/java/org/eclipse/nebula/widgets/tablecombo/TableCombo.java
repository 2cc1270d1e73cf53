// Stand-in for Nebula TableCombo (not served by any registry): a text field with a drop-down button
// that opens a Table in a pop-up; choosing a row puts its text in the field and fires Selection, typing
// fires Modify; focus, traverse and key events of the field are passed on; written from its caller DpTableCombo.
package org.eclipse.nebula.widgets.tablecombo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;

public class TableCombo extends Composite {
	private final Text text;
	private final Shell popup;
	private final Table table;
	private int visibleItemCount = 5;

	public TableCombo(Composite parent, int style) {
		super(parent, style & SWT.BORDER);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = gl.marginHeight = gl.horizontalSpacing = 0;
		setLayout(gl);
		text = new Text(this, SWT.SINGLE | (style & SWT.READ_ONLY));
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button arrow = new Button(this, SWT.ARROW | SWT.DOWN);
		popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		popup.setLayout(new FillLayout());
		table = new Table(popup, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		arrow.addListener(SWT.Selection, e -> dropDown(!popup.isVisible()));
		table.addListener(SWT.MouseUp, e -> choose());
		table.addListener(SWT.DefaultSelection, e -> choose());
		popup.addListener(SWT.Deactivate, e -> popup.setVisible(false));
		text.addListener(SWT.Modify, e -> notifyListeners(SWT.Modify, new Event()));
		for (int type : new int[] { SWT.FocusIn, SWT.FocusOut, SWT.Traverse, SWT.KeyDown }) {
			text.addListener(type, e -> {
				if (e.type == SWT.KeyDown && e.keyCode == SWT.ARROW_DOWN && (e.stateMask & SWT.ALT) != 0) dropDown(true);
				Event ev = new Event();
				ev.keyCode = e.keyCode;
				ev.character = e.character;
				ev.stateMask = e.stateMask;
				ev.detail = e.detail;
				ev.doit = e.doit;
				notifyListeners(e.type, ev);
				e.doit = ev.doit;
				e.detail = ev.detail;
			});
		}
		addListener(SWT.Dispose, e -> popup.dispose());
	}

	private void dropDown(boolean show) {
		if (show) {
			Rectangle r = getDisplay().map(getParent(), null, getBounds());
			int rows = Math.max(1, Math.min(visibleItemCount, table.getItemCount()));
			Point size = table.computeSize(SWT.DEFAULT, table.getItemHeight() * rows);
			popup.setBounds(r.x, r.y + r.height, Math.max(r.width, size.x), size.y + 2 * table.getBorderWidth());
			popup.setVisible(true);
			table.setFocus();
		} else {
			popup.setVisible(false);
		}
	}

	private void choose() {
		int i = table.getSelectionIndex();
		popup.setVisible(false);
		if (i < 0) return;
		select(i);
		notifyListeners(SWT.Selection, new Event());
		text.setFocus();
	}

	public void setVisibleItemCount(int count) {
		visibleItemCount = count;
	}

	public Table getTable() {
		return table;
	}

	public int getItemCount() {
		return table.getItemCount();
	}

	public int getSelectionIndex() {
		return table.getSelectionIndex();
	}

	public void select(int index) {
		table.select(index);
		// The field shows the row's first-column text; Nebula's TableCombo can take it from
		// another column set by its display column index.
		if (index >= 0 && index < table.getItemCount()) text.setText(table.getItem(index).getText());
	}

	public void setText(String s) {
		text.setText(s);
	}

	public String getText() {
		return text.getText();
	}

	public void addSelectionListener(SelectionListener listener) {
		TypedListener tl = new TypedListener(listener);
		addListener(SWT.Selection, tl);
		addListener(SWT.DefaultSelection, tl);
	}

	public void addModifyListener(ModifyListener listener) {
		addListener(SWT.Modify, new TypedListener(listener));
	}

	public boolean setFocus() {
		return text.setFocus();
	}

	public void setBackground(Color color) {
		super.setBackground(color);
		text.setBackground(color);
	}

	public void setForeground(Color color) {
		super.setForeground(color);
		text.setForeground(color);
	}

	public void setFont(Font font) {
		super.setFont(font);
		text.setFont(font);
		table.setFont(font);
	}
}
