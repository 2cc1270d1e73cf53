// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: export to rtf.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

import java.io.File;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRRtfExporter;

public class ExportAsRtfAction extends AbstractExportAction {
	public ExportAsRtfAction(IReportViewer viewer) {
		super(viewer, "RTF", "rtf");
	}

	protected void export(JasperPrint jp, File file) throws Exception {
		export(new JRRtfExporter(), jp, file);
	}
}
