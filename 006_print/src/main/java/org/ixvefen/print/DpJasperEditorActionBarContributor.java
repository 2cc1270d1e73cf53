/*
 * Builds the report-viewer toolbar for the editor: an export dropdown with nine formats (PDF as
 * default), a print button, reload, page navigation and zoom controls. contributeToToolBar creates
 * every control with a null report viewer and records each action in actionList through addAction.
 * setActiveEditor later walks that list, together with the zoom combo and the optional page-number
 * item, and binds them to the report viewer of the active DpJasperViewer. contributeToToolBar must
 * therefore run before setActiveEditor, so that the list and the zoom combo already exist.
 */
package org.ixvefen.print;

import com.jasperassistant.designer.viewer.IReportViewer;
import com.jasperassistant.designer.viewer.actions.AbstractReportViewerAction;
import com.jasperassistant.designer.viewer.actions.ExportAsCsvAction;
import com.jasperassistant.designer.viewer.actions.ExportAsHtmlAction;
import com.jasperassistant.designer.viewer.actions.ExportAsJasperReportsAction;
import com.jasperassistant.designer.viewer.actions.ExportAsMultiXlsAction;
import com.jasperassistant.designer.viewer.actions.ExportAsPdfAction;
import com.jasperassistant.designer.viewer.actions.ExportAsRtfAction;
import com.jasperassistant.designer.viewer.actions.ExportAsSingleXlsAction;
import com.jasperassistant.designer.viewer.actions.ExportAsXmlAction;
import com.jasperassistant.designer.viewer.actions.ExportAsXmlWithImagesAction;
import com.jasperassistant.designer.viewer.actions.ExportMenuAction;
import com.jasperassistant.designer.viewer.actions.FirstPageAction;
import com.jasperassistant.designer.viewer.actions.LastPageAction;
import com.jasperassistant.designer.viewer.actions.NativePrintAction;
import com.jasperassistant.designer.viewer.actions.NextPageAction;
import com.jasperassistant.designer.viewer.actions.PageNumberContributionItem;
import com.jasperassistant.designer.viewer.actions.PreviousPageAction;
import com.jasperassistant.designer.viewer.actions.PrintAction;
import com.jasperassistant.designer.viewer.actions.ReloadAction;
import com.jasperassistant.designer.viewer.actions.ZoomActualSizeAction;
import com.jasperassistant.designer.viewer.actions.ZoomComboContributionItem;
import com.jasperassistant.designer.viewer.actions.ZoomFitPageAction;
import com.jasperassistant.designer.viewer.actions.ZoomFitPageWidthAction;
import com.jasperassistant.designer.viewer.actions.ZoomInAction;
import com.jasperassistant.designer.viewer.actions.ZoomOutAction;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.EditorActionBarContributor;

public class DpJasperEditorActionBarContributor extends
        EditorActionBarContributor {

     /**
      * Holds every action passed through addAction: the export menu, its nine entries and the
      * toolbar buttons. setActiveEditor rebinds exactly these; contribution items added straight
      * to the toolbar are not in it.
      */
     ArrayList<AbstractReportViewerAction> actionList = new ArrayList<AbstractReportViewerAction>();
     /**
      * Kept in its own field because it is a contribution item, not an action, so setActiveEditor
      * has to rebind it separately.
      */
     ZoomComboContributionItem zoomComboAction = null;
     /**
      * Stays null unless the platform is win32, which is why setActiveEditor checks it before use.
      */
     PageNumberContributionItem pageNumberAction = null;

     public void contributeToToolBar(IToolBarManager tbManager) {
         // Clearing first means a repeated contribution replaces the recorded actions instead of
         // adding duplicates, which would otherwise also be rebound.
         actionList.clear();

         // actions are bound to the real viewer later in setActiveEditor
         IReportViewer reportViewer = null;

        // The dropdown's own menu manager collects the export actions below; the dropdown itself
        // goes onto the toolbar afterwards, at the front.
        ExportMenuAction exportMenu = new ExportMenuAction(reportViewer);

        // Kept so the PDF export can be made the dropdown's default once the menu is filled.
        ExportAsPdfAction pdfAction = null;
        addAction(exportMenu.getMenuManager(), pdfAction = new ExportAsPdfAction(
                reportViewer));
        addAction(exportMenu.getMenuManager(), new ExportAsRtfAction(
                reportViewer));
        addAction(exportMenu.getMenuManager(),
                new ExportAsJasperReportsAction(reportViewer));
        addAction(exportMenu.getMenuManager(), new ExportAsHtmlAction(
                reportViewer));
        addAction(exportMenu.getMenuManager(), new ExportAsSingleXlsAction(
                reportViewer));
        addAction(exportMenu.getMenuManager(), new ExportAsMultiXlsAction(
                reportViewer));
        addAction(exportMenu.getMenuManager(), new ExportAsCsvAction(
                reportViewer));
        addAction(exportMenu.getMenuManager(), new ExportAsXmlAction(
                reportViewer));
        addAction(exportMenu.getMenuManager(),
                new ExportAsXmlWithImagesAction(reportViewer));

        exportMenu.setDefaultAction(pdfAction);

        addAction(tbManager, exportMenu);
        // On win32 the toolbar gets PrintAction; on every other platform it gets
        // NativePrintAction.
        if (SWT.getPlatform().equals("win32")) {
            addAction(tbManager, new PrintAction(reportViewer));
        } else {
            addAction(tbManager, new NativePrintAction(reportViewer));
        }
        addAction(tbManager, new ReloadAction(reportViewer));

        tbManager.add(new Separator());

        addAction(tbManager, new FirstPageAction(reportViewer));
        addAction(tbManager, new PreviousPageAction(reportViewer));
        // page number combo is only added on win32
        if (SWT.getPlatform().equals("win32")) {
            tbManager.add(pageNumberAction = new PageNumberContributionItem(
                    reportViewer));
        }
        addAction(tbManager, new NextPageAction(reportViewer));
        addAction(tbManager, new LastPageAction(reportViewer));

        tbManager.add(new Separator());

        addAction(tbManager, new ZoomActualSizeAction(reportViewer));
        addAction(tbManager, new ZoomFitPageAction(reportViewer));
        addAction(tbManager, new ZoomFitPageWidthAction(reportViewer));

        tbManager.add(new Separator());

        addAction(tbManager, new ZoomOutAction(reportViewer));
        // The zoom combo sits between zoom-out and zoom-in and is added directly, so it bypasses
        // actionList.
        tbManager.add(zoomComboAction = new ZoomComboContributionItem(
                reportViewer));
        addAction(tbManager, new ZoomInAction(reportViewer));

        super.contributeToToolBar(tbManager);
    }

    /**
     * Adds the action to a toolbar or a menu manager, chosen by the runtime type of obj; for any
     * other object it only records the action. Either way the action is appended to actionList so
     * it can be rebound later.
     */
    protected void addAction(Object obj, AbstractReportViewerAction action) {
        if (obj instanceof IToolBarManager) {
            IToolBarManager tbm=(IToolBarManager)obj;
            tbm.add(action);
        }

        if (obj instanceof MenuManager) {
           MenuManager mm=(MenuManager)obj;
           mm.add(action);
       }

        actionList.add(action);
    }

    /**
     * Rebinds the recorded controls only when the target is a DpJasperViewer whose report viewer
     * is non-null; otherwise the controls keep whatever viewer they had. The superclass is
     * notified in every case.
     */
    public void setActiveEditor(IEditorPart targetEditor) {

        if (targetEditor != null
                && targetEditor instanceof DpJasperViewer) {
            IReportViewer rv=null;
            rv = ((DpJasperViewer) targetEditor).getReportViewer();
            if (rv!=null) {
                for (Iterator<AbstractReportViewerAction> i = actionList.iterator(); i.hasNext();) {
                    AbstractReportViewerAction a = i.next();
                    a.setReportViewer(rv);
                }
				// Neither contribution item is in actionList, so each one is rebound here
				// explicitly.
				zoomComboAction.setReportViewer(rv);
				if (pageNumberAction != null) {
				                    pageNumberAction.setReportViewer(rv);
				                }
            }
        }

        super.setActiveEditor(targetEditor);
    }

}
