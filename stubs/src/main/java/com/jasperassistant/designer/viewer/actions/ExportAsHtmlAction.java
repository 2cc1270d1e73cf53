// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: export to html.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

import java.io.File;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRHtmlExporter;

public class ExportAsHtmlAction extends AbstractExportAction {
	public ExportAsHtmlAction(IReportViewer viewer) {
		super(viewer, "HTML", "html");
	}

	protected void export(JasperPrint jp, File file) throws Exception {
		export(new JRHtmlExporter(), jp, file);
	}
}
