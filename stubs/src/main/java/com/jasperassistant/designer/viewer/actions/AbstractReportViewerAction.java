// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: the base of the viewer actions; the viewer may be null and set later.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractReportViewerAction extends Action {
	private IReportViewer viewer;
	private final Runnable listener = this::update;

	public AbstractReportViewerAction(IReportViewer viewer) {
		this(viewer, AS_PUSH_BUTTON);
	}

	protected AbstractReportViewerAction(IReportViewer viewer, int style) {
		super(null, style);
		setReportViewer(viewer);
	}

	public void setReportViewer(IReportViewer viewer) {
		if (this.viewer != null) this.viewer.removeViewerListener(listener);
		this.viewer = viewer;
		if (viewer != null) viewer.addViewerListener(listener);
		update();
	}

	public IReportViewer getReportViewer() {
		return viewer;
	}

	protected void update() {
		setEnabled(viewer != null && viewer.hasDocument() && isEnabledFor(viewer));
	}

	protected boolean isEnabledFor(IReportViewer viewer) {
		return true;
	}

	public void run() {
		if (viewer != null && viewer.hasDocument()) run(viewer);
	}

	protected abstract void run(IReportViewer viewer);

	protected Shell getShell() {
		Display d = Display.getDefault();
		return d.getActiveShell() != null ? d.getActiveShell() : d.getShells()[0];
	}
}
