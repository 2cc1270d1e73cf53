// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: zooms out to the previous zoom level.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

public class ZoomOutAction extends AbstractReportViewerAction {
	public ZoomOutAction(IReportViewer viewer) {
		super(viewer);
		setText("−");
		setToolTipText(ReportViewer.tr("Зменшити|Уменьшить"));
	}

	protected void run(IReportViewer viewer) {
		for (int i = ReportViewer.ZOOM_LEVELS.length - 1; i >= 0; i--) {
			if (ReportViewer.ZOOM_LEVELS[i] < viewer.getZoom() - 0.001f) {
				viewer.setZoom(ReportViewer.ZOOM_LEVELS[i]);
				return;
			}
		}
	}

	protected boolean isEnabledFor(IReportViewer viewer) {
		return viewer.getZoom() > ReportViewer.ZOOM_LEVELS[0] + 0.001f;
	}
}
