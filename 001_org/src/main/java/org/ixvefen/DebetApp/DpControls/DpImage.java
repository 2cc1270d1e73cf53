/*
 * Shows an image file on an SWT Canvas, scaled to fit with a 5-pixel margin while keeping its
 * proportions. setFileName loads the image and asks for a repaint, the paint listener draws it,
 * and the dispose listener frees it together with the canvas.
 */
package org.ixvefen.DebetApp.DpControls;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Display image with custom data in control
 * 
 * 
 */
public class DpImage {

	Canvas canvas; 
	String fileName;
	/**
	 * Owned here: setFileName disposes each replaced image, and the dispose listener frees the
	 * last one.
	 */
	Image img;
	

	public DpImage(Composite parent, int style) {
		canvas = new Canvas(parent, style);

		
		canvas.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				
				if(img!=null) {
					
					GC gc = e.gc;
					Point size = canvas.getSize();
					ImageData id = img.getImageData();
					
					// scale the image to fit the canvas, keeping its proportions
					double kWidth = (double)(size.x - 5) / id.width;
					double kHeight = (double)(size.y - 5) / id.height;
					// The smaller factor wins so both sides fit. For example, a 205x105 canvas and
					// a 400x100 image give 0.5 and 1.0, so the image is drawn at 200x50 from the
					// top-left.
					double koef = Math.min(kWidth, kHeight);
					
					gc.drawImage(img, 0, 0, id.width, id.height, 0, 0, (int)(koef * id.width), (int)(koef * id.height));
				}
			}

		});
		 
		canvas.addDisposeListener(new DisposeListener() {
		    public void widgetDisposed(DisposeEvent e) {
		    	if (img != null) {
		    		img.dispose();
		    		img = null;
		    	}
		    }
		});
	}

	
	public void setFileName(String strFileName) {
		try {
			this.fileName = strFileName;
			// The new file is loaded before the old image is disposed, so a failed load leaves the
			// previous image showing. fileName, however, already holds the new name.
			ImageData id = new ImageData(this.fileName);
			if(img!=null) img.dispose();
			img = new Image(null, id);
			canvas.redraw();
		} catch (SWTException e) {
		}
	}
	public String getFileName() {
		return fileName;
	}

	public void setLayoutData(Object gd) {
		canvas.setLayoutData(gd);		
	}
}
