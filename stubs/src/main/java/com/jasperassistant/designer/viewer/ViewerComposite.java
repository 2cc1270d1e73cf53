// Stand-in for the jasperassistant SWT report viewer (com.jasperassistant.designer.viewer), which no
// registry serves: a composite holding the report viewer.
package com.jasperassistant.designer.viewer;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class ViewerComposite extends Composite {
	private final ReportViewer viewer = new ReportViewer();

	public ViewerComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		viewer.createControl(this);
	}

	public IReportViewer getReportViewer() {
		return viewer;
	}
}
