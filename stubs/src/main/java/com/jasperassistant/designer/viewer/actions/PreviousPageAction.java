// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: goes to the previous page.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

public class PreviousPageAction extends AbstractReportViewerAction {
	public PreviousPageAction(IReportViewer viewer) {
		super(viewer);
		setText("◀");
		setToolTipText(ReportViewer.tr("Попередня сторінка|Предыдущая страница"));
	}

	protected void run(IReportViewer viewer) {
		viewer.setPageIndex(viewer.getPageIndex() - 1);
	}

	protected boolean isEnabledFor(IReportViewer viewer) {
		return viewer.getPageIndex() > 0;
	}
}
