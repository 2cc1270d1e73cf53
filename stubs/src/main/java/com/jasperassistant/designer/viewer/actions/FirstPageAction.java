// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: goes to the first page.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

public class FirstPageAction extends AbstractReportViewerAction {
	public FirstPageAction(IReportViewer viewer) {
		super(viewer);
		setText("|◀");
		setToolTipText(ReportViewer.tr("Перша сторінка|Первая страница"));
	}

	protected void run(IReportViewer viewer) {
		viewer.setPageIndex(0);
	}

	protected boolean isEnabledFor(IReportViewer viewer) {
		return viewer.getPageIndex() > 0;
	}
}
