/*
 * Builds a forms-styled side bar with a read-only DpTableCombo on top and, below it, a scrolled
 * form whose body holds DpSystemPanel instances. createPanel builds each panel into that body and
 * records it in vectPanel; removeAllPanel disposes them all and empties the list. Each resize of
 * the main composite runs updateLayout, which gives the panel container one column when the bar is
 * taller than wide and one column per panel when it is wider, so panels sit side by side in a wide
 * bar.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class DpSystemBar {
	/**
	 * Panels in creation order; its size sets the column count of the horizontal layout.
	 */
	Vector<DpSystemPanel> vectPanel = new Vector<DpSystemPanel>();
	FormToolkit toolkit = null;
	/**
	 * True only while updateLayout is calling setHorizontal; a resize that arrives then on a
	 * hidden bar is skipped.
	 */
	boolean noChangeOrient = false;
	private Composite main;
	DpTableCombo combo;
	private Composite panelContainer;
	private ScrolledForm contForm;

	public DpSystemBar(Composite parent) {
		main = new Composite(parent, SWT.NONE);
		
		toolkit = new FormToolkit(parent.getDisplay());
		toolkit.adapt(main);
		// Adapting the grandparent can throw, for example when there is none; the exception is
		// swallowed so the bar is still built.
		try {
			toolkit.adapt(parent.getParent());
		}
		catch (Exception e1) {
		}

		combo = new DpTableCombo(main, SWT.DROP_DOWN|SWT.BORDER|SWT.READ_ONLY);
		toolkit.adapt(combo.getCtrl(), true, false);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight=0;      gl.marginWidth=0;   
		main.setLayout( gl );
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);  
		combo.setLayoutData(gd);
		
		contForm = toolkit.createScrolledForm(main); 
		panelContainer = contForm.getBody();
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);  
		contForm.setLayoutData(gd);
		gl = new GridLayout(1, false);
		gl.marginHeight=0;      gl.marginWidth=0;   
		panelContainer.setLayout(gl);  
		
		// Orientation follows the bar's shape on each resize; moves are only printed.
		main.addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent e) {
				updateLayout();
			}
			
			@Override
			public void controlMoved(ControlEvent e) {
				System.out.println(e.getSource());
			}
		});		
	}
	
	protected void updateLayout() {
		if ( noChangeOrient && ! main.isVisible() )
			return;		
        Rectangle rect = main.getBounds();
        // Bounds of 50 pixels or less on either side leave the layout alone: 300x120 turns
        // horizontal, 120x300 or a square turns vertical, and 300x40 changes nothing.
        if ( rect.width > 50 && rect.height > 50 ) {
        	noChangeOrient = true;
        	setHorizontal(rect.width > rect.height);
        	noChangeOrient = false;
        }        	
	}

	public IDpInputControl getSystemCombo() {
		return combo;
	}
	
	FormToolkit getToolkit() {
		return toolkit;
	}
	
	/**
	 * The panel builds its form into panelContainer in its own constructor; it is added to
	 * vectPanel before updateLayout so the column count already includes it.
	 */
	public DpSystemPanel createPanel() {
		DpSystemPanel panel = new DpSystemPanel(this);
		main.layout(true, true);
		vectPanel.add(panel);
		updateLayout();
		return panel;
	}
	
	/**
	 * Each panel's form is disposed before the layout pass, and the list is cleared last, so
	 * panels created afterwards start a fresh list.
	 */
	public void removeAllPanel() {
		for ( DpSystemPanel panel : vectPanel ) {
			panel.dispose();
		}
		main.layout(true,true);
		vectPanel.removeAllElements();
	}	
	
	public Control getCtrl() {
		return main;
	}
	
	public Control getPanelContainer() {
		return panelContainer;
	}
	
	
	
	public void closeAllExpandPanel() {
		for ( DpSystemPanel panel : vectPanel ) {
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
	
	/**
	 * A new GridLayout replaces the old one on each call: horizontal gives one column per current
	 * panel, e.g. three panels give three columns. The scrolled form is then laid out again so its
	 * content and scroll range follow.
	 */
	public void setHorizontal(boolean isGoriz) { 
	    GridLayout gl = null;
		if ( isGoriz ) 
		   gl = new GridLayout(vectPanel.size(), false);
		else
		   gl = new GridLayout(1, false);  
		gl.marginHeight=0;      gl.marginWidth=0;   
		panelContainer.setLayout(gl);  

		contForm.layout(true, true);
	}
}
