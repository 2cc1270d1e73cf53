// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: prints the report's pages on an SWT printer.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

import net.sf.jasperreports.engine.JasperPrint;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

public class NativePrintAction extends AbstractReportViewerAction {
	public NativePrintAction(IReportViewer viewer) {
		super(viewer);
		setText(ReportViewer.tr("Друк|Печать"));
	}

	protected void run(IReportViewer viewer) {
		JasperPrint jp = viewer.getDocument();
		PrintDialog dlg = new PrintDialog(getShell());
		dlg.setStartPage(1);
		dlg.setEndPage(viewer.getPageCount());
		PrinterData data = dlg.open();
		if (data == null) return;
		int from = 0, to = viewer.getPageCount() - 1;
		if (data.scope == PrinterData.PAGE_RANGE) {
			from = Math.max(data.startPage - 1, 0);
			to = Math.min(data.endPage - 1, to);
		}
		Printer printer = new Printer(data);
		try {
			if (!printer.startJob(jp.getName())) return;
			Point dpi = printer.getDPI();
			float zoom = Math.min(dpi.x, 300) / 72f;
			for (int i = from; i <= to; i++) {
				printer.startPage();
				GC gc = new GC(printer);
				Image img = ReportViewer.renderPage(printer, jp, i, zoom);
				gc.drawImage(img, 0, 0, img.getBounds().width, img.getBounds().height, 0, 0,
						jp.getPageWidth() * dpi.x / 72, jp.getPageHeight() * dpi.y / 72);
				img.dispose();
				gc.dispose();
				printer.endPage();
			}
			printer.endJob();
		} catch (Exception e) {
			MessageDialog.openError(getShell(), getText(), e.getMessage());
		} finally {
			printer.dispose();
		}
	}
}
