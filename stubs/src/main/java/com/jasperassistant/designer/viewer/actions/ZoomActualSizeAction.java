// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: shows the page at its actual size.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

public class ZoomActualSizeAction extends AbstractReportViewerAction {
	public ZoomActualSizeAction(IReportViewer viewer) {
		super(viewer);
		setText("1:1");
		setToolTipText(ReportViewer.tr("Реальний розмір|Реальный размер"));
	}

	protected void run(IReportViewer viewer) {
		viewer.setZoom(1f);
	}
}
