/*
 * Editor input that carries an already filled JasperPrint and a caption to the report viewer
 * editor. It reports that it does not exist and has no persistable element, image or adapter, so
 * only the caption and the print are supplied.
 */
package org.ixvefen.print;

import net.sf.jasperreports.engine.JasperPrint;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class DpJasperViewerEditorInput implements IEditorInput {
    String sCaption = "aaa";
    JasperPrint jp=null;

    /**
     * The caption serves as both the editor name and the tooltip.
     */
    public DpJasperViewerEditorInput(JasperPrint jp,String sCapt)
    {
      sCaption=sCapt;
      this.jp=jp;
    }

    public boolean exists() {
        return false;
    }

    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    public String getName() {
        return sCaption;
    }

    public IPersistableElement getPersistable() {
        return null;
    }

    public String getToolTipText() {
        return sCaption;
    }

    public Object getAdapter(Class adapter) {
        return null;
    }

    public JasperPrint getJasperPrint() {
        return jp;
    }




}
