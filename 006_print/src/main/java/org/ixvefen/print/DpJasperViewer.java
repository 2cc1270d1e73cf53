/*
 * Read-only Eclipse editor that displays a filled Jasper report. init accepts only a
 * DpJasperViewerEditorInput, and createPartControl builds the viewer and loads that input's
 * JasperPrint. Saving does nothing because the part is never dirty.
 */
package org.ixvefen.print;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ViewerComposite;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Editor "org.ixvefen.jasper.jasperviewer": shows the filled report of a
 * DpJasperViewerEditorInput; its tool bar is DpJasperEditorActionBarContributor.
 */
public class DpJasperViewer extends EditorPart {

	public static final String ID = "org.ixvefen.jasper.jasperviewer";

	private ViewerComposite viewer = null;

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Any other input fails the opening of the editor with a PartInitException.
		if (!(input instanceof DpJasperViewerEditorInput)) {
			throw new PartInitException("DpJasperViewer: " + input);
		}
		setSite(site);
		setInput(input);
		setPartName(input.getName());
	}

	public void createPartControl(Composite parent) {
		viewer = new ViewerComposite(parent, SWT.NONE);
		viewer.getReportViewer().setDocument(((DpJasperViewerEditorInput) getEditorInput()).getJasperPrint());
	}

	public IReportViewer getReportViewer() {
		// Null until createPartControl has built the viewer.
		return viewer == null ? null : viewer.getReportViewer();
	}

	public void setFocus() {
		if (viewer != null) viewer.setFocus();
	}

	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}

	/**
	 * Never dirty, so the workbench never asks to save the report.
	 */
	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}
}
