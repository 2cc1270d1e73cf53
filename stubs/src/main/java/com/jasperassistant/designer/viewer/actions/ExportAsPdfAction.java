// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: export to pdf.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

import java.io.File;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPdfExporter;

public class ExportAsPdfAction extends AbstractExportAction {
	public ExportAsPdfAction(IReportViewer viewer) {
		super(viewer, "PDF", "pdf");
	}

	protected void export(JasperPrint jp, File file) throws Exception {
		export(new JRPdfExporter(), jp, file);
	}
}
