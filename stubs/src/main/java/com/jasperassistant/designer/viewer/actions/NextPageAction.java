// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: goes to the next page.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

public class NextPageAction extends AbstractReportViewerAction {
	public NextPageAction(IReportViewer viewer) {
		super(viewer);
		setText("▶");
		setToolTipText(ReportViewer.tr("Наступна сторінка|Следующая страница"));
	}

	protected void run(IReportViewer viewer) {
		viewer.setPageIndex(viewer.getPageIndex() + 1);
	}

	protected boolean isEnabledFor(IReportViewer viewer) {
		return viewer.getPageIndex() < viewer.getPageCount() - 1;
	}
}
