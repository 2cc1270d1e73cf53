// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: the zoom combo: shows the zoom of the viewer and sets a chosen or typed one.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ZoomComboContributionItem extends ContributionItem {
	private IReportViewer viewer;
	private Combo combo;
	private final Runnable listener = this::refresh;

	public ZoomComboContributionItem(IReportViewer viewer) {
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
		combo = new Combo(parent, SWT.DROP_DOWN);
		for (float z : ReportViewer.ZOOM_LEVELS) combo.add(Math.round(z * 100) + "%");
		combo.addListener(SWT.Selection, e -> apply());
		combo.addListener(SWT.DefaultSelection, e -> apply());
		combo.pack();
		item.setWidth(combo.getSize().x + 20);
		item.setControl(combo);
		refresh();
	}

	private void apply() {
		try {
			float z = Float.parseFloat(combo.getText().replace("%", "").trim()) / 100f;
			if (viewer != null && viewer.hasDocument()) viewer.setZoom(z);
		} catch (NumberFormatException e) {
			refresh();
		}
	}

	private void refresh() {
		if (combo == null || combo.isDisposed()) return;
		combo.setEnabled(viewer != null && viewer.hasDocument());
		combo.setText(viewer == null ? "" : Math.round(viewer.getZoom() * 100) + "%");
	}

	public void dispose() {
		setReportViewer(null);
		if (combo != null) combo.dispose();
	}
}
