// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: goes to the last page.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

public class LastPageAction extends AbstractReportViewerAction {
	public LastPageAction(IReportViewer viewer) {
		super(viewer);
		setText("▶|");
		setToolTipText(ReportViewer.tr("Остання сторінка|Последняя страница"));
	}

	protected void run(IReportViewer viewer) {
		viewer.setPageIndex(viewer.getPageCount() - 1);
	}

	protected boolean isEnabledFor(IReportViewer viewer) {
		return viewer.getPageIndex() < viewer.getPageCount() - 1;
	}
}
