/*
 * Builds the workbench's initial page layout, registering one view as a show-view shortcut and
 * show-in target and docking it beside the editor area.
 */
package org.ixvefen.DebetApp;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class DpPerspFactory implements IPerspectiveFactory {

    @Override
	public void createInitialLayout(IPageLayout layout) {
    	
    	layout.addShowViewShortcut("org.ixvefen.DebetApp.DebetAppView");
    	layout.addShowInPart("org.ixvefen.DebetApp.DebetAppView");
 
    	// With a RIGHT split, the editor area keeps 0.3 of the width on the left and the view
    	// takes the remaining 0.7.
    	layout.addView("org.ixvefen.DebetApp.DebetAppView", IPageLayout.RIGHT, (float)0.3,  layout.getEditorArea());
    }
}
