/*
 * Wraps an SWT canvas and forwards each of its paint events to a handler object's named method,
 * called through a JSEngine with the event and this wrapper as arguments; until setPaintHandler
 * supplies a handler, paints do nothing.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DpCanvas {
	Canvas canvas=null;
	Object paintHandler=null;
	String paintFunc=null;
	JSEngine eng=new JSEngine();
	
	public DpCanvas(Composite parent, int style) {
		canvas=new Canvas(parent,style);
		canvas.addPaintListener(new PaintListener(){
		@Override
		public void paintControl(PaintEvent e) {
			onPaint(e);	
		}});
	}
	
	public void setPaintHandler(Object obj,String func){
		paintHandler=obj;
		paintFunc=func;
	}

	protected void onPaint(PaintEvent e){
		// A null handler skips the call, so paintFunc is not checked here; a handler set with a
		// null method name is still passed to the engine.
		if (paintHandler==null) return;
		eng.callObjectMethod(paintHandler, paintFunc, new Object[]{e,this});
	}

	/**
	 * @see org.eclipse.swt.widgets.Composite#setLayoutData(java.lang.Object)
	 */
	public void setLayoutData(GridData ld) {
		if (canvas!=null) canvas.setLayoutData(ld);
	}
	
	
	public Control getCtrl() {
		return canvas;
	}
	

}
