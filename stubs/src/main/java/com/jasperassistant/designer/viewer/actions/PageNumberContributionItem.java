// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: the page number field: shows the current page of the viewer and goes to a typed one.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class PageNumberContributionItem extends ContributionItem {
	private IReportViewer viewer;
	private Text text;
	private final Runnable listener = this::refresh;

	public PageNumberContributionItem(IReportViewer viewer) {
		setReportViewer(viewer);
	}

	public void setReportViewer(IReportViewer viewer) {
		if (this.viewer != null) this.viewer.removeViewerListener(listener);
		this.viewer = viewer;
		if (viewer != null) viewer.addViewerListener(listener);
		refresh();
	}

	public void fill(ToolBar parent, int index) {
		ToolItem item = new ToolItem(parent, SWT.SEPARATOR, index);
		text = new Text(parent, SWT.BORDER | SWT.CENTER);
		text.setText("0000 / 0000");
		text.pack();
		text.addListener(SWT.DefaultSelection, e -> {
			try {
				if (viewer != null) viewer.setPageIndex(Integer.parseInt(text.getText().split("/")[0].trim()) - 1);
			} catch (NumberFormatException ex) {
				refresh();
			}
		});
		item.setWidth(text.getSize().x);
		item.setControl(text);
		refresh();
	}

	private void refresh() {
		if (text == null || text.isDisposed()) return;
		boolean has = viewer != null && viewer.hasDocument();
		text.setEnabled(has);
		text.setText(has ? (viewer.getPageIndex() + 1) + " / " + viewer.getPageCount() : "");
	}

	public void dispose() {
		setReportViewer(null);
		if (text != null) text.dispose();
	}
}
