// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: the base of the export actions: asks for a file and exports the report into it.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

import java.io.File;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

public abstract class AbstractExportAction extends AbstractReportViewerAction {
	private final String ext;

	protected AbstractExportAction(IReportViewer viewer, String text, String ext) {
		super(viewer);
		this.ext = ext;
		setText(ReportViewer.tr(text));
	}

	protected void run(IReportViewer viewer) {
		FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
		fd.setFilterExtensions(new String[] { "*." + ext });
		fd.setFileName(viewer.getDocument().getName() + "." + ext);
		fd.setOverwrite(true);
		String file = fd.open();
		if (file == null) return;
		try {
			export(viewer.getDocument(), new File(file));
		} catch (Exception e) {
			MessageDialog.openError(getShell(), getText(), e.getMessage());
		}
	}

	protected abstract void export(JasperPrint jp, File file) throws Exception;

	protected static void export(JRExporter exporter, JasperPrint jp, File file) throws JRException {
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jp);
		exporter.setParameter(JRExporterParameter.OUTPUT_FILE, file);
		exporter.exportReport();
	}
}
