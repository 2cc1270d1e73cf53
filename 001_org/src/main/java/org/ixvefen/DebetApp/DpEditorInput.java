/*
 * Minimal Eclipse editor input that only supplies a caption, shown as both the editor name and its
 * tooltip.
 */
package org.ixvefen.DebetApp;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class DpEditorInput implements IEditorInput {

   /**
    * Placeholder caption kept until the constructor or setCaption replaces it.
    */
   String sCaption="aaa";
   
   public DpEditorInput() {}

   public DpEditorInput(String sCapt) {
     sCaption = sCapt;
   }

   public void setCaption(String sCapt) {
	   sCaption = sCapt;
   }
   
   public ImageDescriptor getImageDescriptor() {
      return null;
   }
   // something short
   public String getName() {
      return sCaption;
   }
   // the same as getName()
   public String getToolTipText() {
      return sCaption;
   }

   /**
    * Returning false here and null from getPersistable keeps the workbench from listing or
    * restoring this input in later sessions.
    */
   public boolean exists() {
      return false;
   }

   public IPersistableElement getPersistable() {
      return null;
   }

   public Object getAdapter(Class adapter) {
      return null;
   }
}
