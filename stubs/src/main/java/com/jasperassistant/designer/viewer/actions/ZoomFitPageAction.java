// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: fits the whole page into the view.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

public class ZoomFitPageAction extends AbstractReportViewerAction {
	public ZoomFitPageAction(IReportViewer viewer) {
		super(viewer);
		setText("▣");
		setToolTipText(ReportViewer.tr("Сторінка цілком|Страница целиком"));
	}

	protected void run(IReportViewer viewer) {
		viewer.setZoomMode(IReportViewer.ZOOM_MODE_FIT_PAGE);
	}
}
