// Stand-in for swtplus PGroup (not served by any registry): a titled group whose body can be expanded
// and collapsed by clicking its header, the toggle drawn by the group strategy; written from its caller
// DpXMLDialogBuilder.addPGroup.
package com.swtplus.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.swtplus.widgets.group.IGroupStrategy;

public class PGroup extends Composite {
	private final IGroupStrategy strategy;
	private final Label header;
	private final Composite body;
	private String text = "";
	private boolean expanded = true;

	public PGroup(Composite parent, IGroupStrategy strategy) {
		super(parent, SWT.BORDER);
		this.strategy = strategy;
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = gl.marginHeight = 0;
		setLayout(gl);
		header = new Label(this, SWT.NONE);
		header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		header.addListener(SWT.MouseUp, e -> setExpanded(!expanded));
		body = new Composite(this, SWT.NONE);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		updateHeader();
	}

	private void updateHeader() {
		header.setText(strategy.getToggleText(expanded) + " " + text);
	}

	public Composite getBody() {
		return body;
	}

	public void setText(String text) {
		this.text = text;
		updateHeader();
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		body.setVisible(expanded);
		((GridData) body.getLayoutData()).exclude = !expanded;
		updateHeader();
		layout(true);
		getParent().layout(true, true);
		notifyListeners(SWT.Resize, null);
	}
}
