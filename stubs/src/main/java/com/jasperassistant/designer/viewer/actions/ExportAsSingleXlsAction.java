// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: export to xls.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

import java.io.File;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRXlsExporter;

public class ExportAsSingleXlsAction extends AbstractExportAction {
	public ExportAsSingleXlsAction(IReportViewer viewer) {
		super(viewer, "XLS (один аркуш)|XLS (один лист)", "xls");
	}

	protected void export(JasperPrint jp, File file) throws Exception {
		export(new JRXlsExporter(), jp, file);
	}
}
