// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: export to csv.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

import java.io.File;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRCsvExporter;

public class ExportAsCsvAction extends AbstractExportAction {
	public ExportAsCsvAction(IReportViewer viewer) {
		super(viewer, "CSV", "csv");
	}

	protected void export(JasperPrint jp, File file) throws Exception {
		export(new JRCsvExporter(), jp, file);
	}
}
