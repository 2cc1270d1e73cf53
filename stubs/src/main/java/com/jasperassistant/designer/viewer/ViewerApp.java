// Stand-in for the jasperassistant SWT report viewer (com.jasperassistant.designer.viewer), which no
// registry serves: the viewer in a window of its own with the viewer actions on its tool bar.
package com.jasperassistant.designer.viewer;

import com.jasperassistant.designer.viewer.actions.*;

import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ViewerApp extends ApplicationWindow {
	private final ReportViewer viewer = new ReportViewer();

	public ViewerApp(Shell parent) {
		super(parent);
		addToolBar(SWT.FLAT);
	}

	public IReportViewer getReportViewer() {
		return viewer;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(viewer.hasDocument() ? viewer.getDocument().getName() : "");
		shell.setSize(800, 900);
	}

	protected Control createContents(Composite parent) {
		return viewer.createControl(parent);
	}

	protected ToolBarManager createToolBarManager(int style) {
		ToolBarManager tb = new ToolBarManager(style);
		tb.add(new ExportAsPdfAction(viewer));
		tb.add(new NativePrintAction(viewer));
		tb.add(new Separator());
		tb.add(new FirstPageAction(viewer));
		tb.add(new PreviousPageAction(viewer));
		tb.add(new PageNumberContributionItem(viewer));
		tb.add(new NextPageAction(viewer));
		tb.add(new LastPageAction(viewer));
		tb.add(new Separator());
		tb.add(new ZoomFitPageAction(viewer));
		tb.add(new ZoomOutAction(viewer));
		tb.add(new ZoomComboContributionItem(viewer));
		tb.add(new ZoomInAction(viewer));
		return tb;
	}
}
