// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: export to xls.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

import java.io.File;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;

public class ExportAsMultiXlsAction extends AbstractExportAction {
	public ExportAsMultiXlsAction(IReportViewer viewer) {
		super(viewer, "XLS (аркуш на сторінку)|XLS (лист на страницу)", "xls");
	}

	protected void export(JasperPrint jp, File file) throws Exception {
		JRXlsExporter exporter = new JRXlsExporter();
		exporter.setParameter(JRXlsAbstractExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.TRUE);
		export(exporter, jp, file);
	}
}
