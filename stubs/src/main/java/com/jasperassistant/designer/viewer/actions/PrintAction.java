// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: prints the report through the Java print dialog of JasperReports.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

public class PrintAction extends AbstractReportViewerAction {
	public PrintAction(IReportViewer viewer) {
		super(viewer);
		setText(ReportViewer.tr("Друк|Печать"));
	}

	protected void run(IReportViewer viewer) {
		final JasperPrint jp = viewer.getDocument();
		new Thread(() -> {
			try {
				JasperPrintManager.printReport(jp, true);
			} catch (Exception e) {
				System.err.println("PrintAction: " + e.getMessage());
			}
		}).start();
	}
}
