// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: export to xml.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

import java.io.File;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.export.JRXmlExporterParameter;

public class ExportAsXmlWithImagesAction extends AbstractExportAction {
	public ExportAsXmlWithImagesAction(IReportViewer viewer) {
		super(viewer, "XML з малюнками|XML с рисунками", "xml");
	}

	protected void export(JasperPrint jp, File file) throws Exception {
		JRXmlExporter exporter = new JRXmlExporter();
		exporter.setParameter(JRXmlExporterParameter.IS_EMBEDDING_IMAGES, Boolean.TRUE);
		export(exporter, jp, file);
	}
}
