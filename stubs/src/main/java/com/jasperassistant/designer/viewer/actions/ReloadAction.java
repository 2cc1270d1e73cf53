// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: renders the report again.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

public class ReloadAction extends AbstractReportViewerAction {
	public ReloadAction(IReportViewer viewer) {
		super(viewer);
		setText("⟳");
		setToolTipText(ReportViewer.tr("Оновити|Обновить"));
	}

	protected void run(IReportViewer viewer) {
		viewer.reload();
	}
}
