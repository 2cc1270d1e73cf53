// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: export to jrprint.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

import java.io.File;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRSaver;

public class ExportAsJasperReportsAction extends AbstractExportAction {
	public ExportAsJasperReportsAction(IReportViewer viewer) {
		super(viewer, "JasperReports", "jrprint");
	}

	protected void export(JasperPrint jp, File file) throws Exception {
		JRSaver.saveObject(jp, file);
	}
}
