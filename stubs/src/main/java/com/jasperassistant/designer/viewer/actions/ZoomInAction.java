// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: zooms in to the next zoom level.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

public class ZoomInAction extends AbstractReportViewerAction {
	public ZoomInAction(IReportViewer viewer) {
		super(viewer);
		setText("+");
		setToolTipText(ReportViewer.tr("Збільшити|Увеличить"));
	}

	protected void run(IReportViewer viewer) {
		for (float z : ReportViewer.ZOOM_LEVELS) {
			if (z > viewer.getZoom() + 0.001f) {
				viewer.setZoom(z);
				return;
			}
		}
	}

	protected boolean isEnabledFor(IReportViewer viewer) {
		return viewer.getZoom() < ReportViewer.ZOOM_LEVELS[ReportViewer.ZOOM_LEVELS.length - 1] - 0.001f;
	}
}
