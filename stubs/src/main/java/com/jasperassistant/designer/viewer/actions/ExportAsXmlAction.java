// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: export to xml.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

import java.io.File;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRXmlExporter;

public class ExportAsXmlAction extends AbstractExportAction {
	public ExportAsXmlAction(IReportViewer viewer) {
		super(viewer, "XML", "xml");
	}

	protected void export(JasperPrint jp, File file) throws Exception {
		export(new JRXmlExporter(), jp, file);
	}
}
