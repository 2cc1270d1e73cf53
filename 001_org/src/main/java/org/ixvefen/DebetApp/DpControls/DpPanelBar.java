/*
 * Holds panels in an SWT SashForm that starts vertical and switches to horizontal whenever it
 * becomes wider than it is tall. createPanel passes this bar to each new panel and records it, so
 * that removeAllPanel and closeAllExpandPanel can walk the same list. Layout and data calls are
 * forwarded to the sash.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Контрол панели
 */
public class DpPanelBar{
	/**
	 * Panels in creation order; only removeAllPanel clears it.
	 */
	Vector<DpPanel> vectPanel = new Vector<DpPanel>();
	SashForm sash = null;
	boolean noChangeOrient = false;
	
	public DpPanelBar(Composite parent){
		sash = new SashForm(parent, SWT.VERTICAL);
		sash.setLayout(new FillLayout());
		
		sash.addControlListener(new ControlListener()
		{			
			public void controlResized(ControlEvent e)
			{
				if (noChangeOrient) return;			
				Rectangle rect = sash.getBounds();
				// Sizes of 50 or less are skipped, so 300x200 turns horizontal, 200x300 turns
				// vertical and 40x500 stays as it is.
				if (rect.width>50 && rect.height>50) {
					// The flag makes a resize event raised during the orientation change return at
					// once instead of running this handler again.
					noChangeOrient = true;
					setHorizontal(rect.width>rect.height);
					noChangeOrient = false;
				}
			}
			
			public void controlMoved(ControlEvent e)
			{
					System.out.println(e.getSource());
			}
		});
	}
	
	public DpPanel createPanel(){
		DpPanel panel = new DpPanel(this);
		// Lays out the sash and all its descendants before the panel is recorded.
		sash.layout(true, true);
		vectPanel.add(panel);
		return panel;
	}
	
	public void removeAllPanel(){
		for (DpPanel panel: vectPanel){
			// Each panel is disposed before the vector is emptied, so no disposed panel stays in
			// the list.
			panel.dispose();
		}
		sash.layout(true, true);
		vectPanel.removeAllElements();
	}
	
	public Control getCtrl(){
		return sash;
	}	
	
	public void closeAllExpandPanel() {
		for (DpPanel panel: vectPanel) {
			panel.closeExpandPanel();
		}
	}
	
	public void setLayoutData(Object layoutData) {
		getCtrl().setLayoutData(layoutData);
	}
	
	public void setData(Object obj) {
		getCtrl().setData(obj);
	}
	
	public Object getData() {
		return getCtrl().getData();
	}

	public void setData(String id, Object obj) {
		getCtrl().setData(id, obj);
	}
	
	public Object getData(String id) {
		return getCtrl().getData(id);
	}	
	
	public void setHorizontal(boolean isGoriz)
	{
		sash.setOrientation(isGoriz ? SWT.HORIZONTAL : SWT.VERTICAL);
	}
}
