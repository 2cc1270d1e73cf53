/*
 * Composite that remembers its layout data so that hiding collapses it in its parent's layout and
 * showing restores it. Hiding swaps in a zero-size GridData that keeps the original spans, and
 * showing puts the saved data back. In both cases the parent is laid out again.
 * setEnabledAllChildren recurses through nested instances.
 */
package org.ixvefen.DebetApp.DpControls;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DpComposite extends Composite {

	/**
	 * Holds the last layout data passed to setLayoutData, which setVisible(true) puts back.
	 */
	Object ld = null;
	
	public DpComposite(Composite parent, int style) {
		super(parent, style);
	}
	
	public void setLayoutData(Object layoutData) {
		ld = layoutData;
		super.setLayoutData(layoutData);
	}
	
	public void setVisible(boolean visible) {
		
		super.setVisible(visible);
		
		if (visible) {
			// Data is restored only if setLayoutData was called earlier.
			if (ld != null) {
				super.setLayoutData(ld);
				Composite comp = super.getParent();
				if (comp != null && !comp.isDisposed())	
					comp.layout(true, true);
				
			}
		} else {
			// collapse the hidden composite to zero size while keeping its spans
			GridData gd = new GridData();		
			gd.widthHint = 0;
			gd.heightHint = 0;
			gd.horizontalIndent = 0;
			gd.horizontalIndent = 0;
			
			if (ld instanceof GridData) {
				GridData oldGD = (GridData) ld;
				gd.horizontalSpan = oldGD.horizontalSpan;
				gd.verticalSpan = oldGD.verticalSpan;
			}
			
			super.setLayoutData(gd);
			
			Composite comp = super.getParent();
			// The parent is laid out again only while it is visible.
			if (comp != null && !comp.isDisposed() && comp.isVisible())	{
				comp.layout(true, true);
			}
		}
	}
	
	public void setEnabledAllChildren(boolean enabled) {
		Control[] controls = getChildren();
		
		for (int i = 0; i < controls.length; i++) {
			controls[i].setEnabled(enabled);
			if (controls[i] instanceof DpComposite) {
				DpComposite sbComposite = (DpComposite) controls[i];
				sbComposite.setEnabledAllChildren(enabled);
			}
		}
	}
	
	
}
