// Stand-in for the jasperassistant SWT report viewer actions (com.jasperassistant.designer.viewer.actions),
// which no registry serves: the export drop-down: its menu holds the export actions, a click runs the default one.
package com.jasperassistant.designer.viewer.actions;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.ReportViewer;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class ExportMenuAction extends AbstractReportViewerAction {
	private final MenuManager menuManager = new MenuManager();
	private IAction defaultAction;

	public ExportMenuAction(IReportViewer viewer) {
		super(viewer, AS_DROP_DOWN_MENU);
		setText(ReportViewer.tr("Експорт|Экспорт"));
		setMenuCreator(new IMenuCreator() {
			public Menu getMenu(Control parent) {
				return menuManager.createContextMenu(parent);
			}

			public Menu getMenu(Menu parent) {
				return null;
			}

			public void dispose() {
				menuManager.dispose();
			}
		});
	}

	public MenuManager getMenuManager() {
		return menuManager;
	}

	public void setDefaultAction(IAction action) {
		defaultAction = action;
		setToolTipText(action == null ? null : action.getText());
	}

	protected void run(IReportViewer viewer) {
		if (defaultAction != null) defaultAction.run();
	}
}
