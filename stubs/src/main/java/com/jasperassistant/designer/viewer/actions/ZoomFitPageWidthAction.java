// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: fits the page width into the view.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

public class ZoomFitPageWidthAction extends AbstractReportViewerAction {
	public ZoomFitPageWidthAction(IReportViewer viewer) {
		super(viewer);
		setText("↔");
		setToolTipText(ReportViewer.tr("За шириною сторінки|По ширине страницы"));
	}

	protected void run(IReportViewer viewer) {
		viewer.setZoomMode(IReportViewer.ZOOM_MODE_FIT_WIDTH);
	}
}
