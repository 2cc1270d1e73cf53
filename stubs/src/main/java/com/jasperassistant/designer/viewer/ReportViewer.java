// Stand-in for the jasperassistant SWT report viewer (com.jasperassistant.designer.viewer), which no
// registry serves: shows one page of a filled report, rendered by JasperReports into an SWT image.
package com.jasperassistant.designer.viewer;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ReportViewer implements IReportViewer {
	public static final float[] ZOOM_LEVELS = { 0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 3f, 4f };
	private static final int MARGIN = 10;

	private JasperPrint document;
	private int pageIndex;
	private float zoom = 1f;
	private int zoomMode = ZOOM_MODE_NONE;
	private final List<Runnable> listeners = new ArrayList<Runnable>();
	private ScrolledComposite scroll;
	private Canvas canvas;
	private Image image;

	/** "ua|ru" text: the Ukrainian half, the Russian one under a Russian locale */
	public static String tr(String uaRu) {
		int n = uaRu.indexOf('|');
		return n < 0 ? uaRu : "ru".equals(Locale.getDefault().getLanguage()) ? uaRu.substring(n + 1) : uaRu.substring(0, n);
	}

	/** renders page index of the report at the zoom (1 = 72 dpi) */
	public static Image renderPage(Device device, JasperPrint jp, int index, float zoom) throws JRException {
		BufferedImage bi = (BufferedImage) JasperPrintManager.printPageToImage(jp, index, zoom);
		int w = bi.getWidth(), h = bi.getHeight();
		ImageData data = new ImageData(w, h, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			data.setPixels(0, y, w, row, 0);
		}
		return new Image(device, data);
	}

	public Control createControl(Composite parent) {
		scroll = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		canvas = new Canvas(scroll, SWT.NONE);
		canvas.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		scroll.setContent(canvas);
		scroll.getHorizontalBar().setIncrement(20);
		scroll.getVerticalBar().setIncrement(20);
		canvas.addPaintListener(e -> {
			if (image != null) e.gc.drawImage(image, MARGIN, MARGIN);
		});
		scroll.addListener(SWT.Resize, e -> {
			if (zoomMode != ZOOM_MODE_NONE) refresh();
		});
		canvas.addListener(SWT.Dispose, e -> {
			if (image != null) image.dispose();
			image = null;
			scroll = null;
		});
		refresh();
		return scroll;
	}

	public void setDocument(JasperPrint document) {
		this.document = document;
		pageIndex = 0;
		refresh();
	}

	public JasperPrint getDocument() {
		return document;
	}

	public boolean hasDocument() {
		return document != null && getPageCount() > 0;
	}

	public int getPageCount() {
		return document == null ? 0 : document.getPages().size();
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int index) {
		pageIndex = Math.max(0, Math.min(index, getPageCount() - 1));
		refresh();
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		if (zoom <= 0) return;
		this.zoom = zoom;
		zoomMode = ZOOM_MODE_NONE;
		refresh();
	}

	public void setZoomMode(int zoomMode) {
		this.zoomMode = zoomMode;
		refresh();
	}

	public void reload() {
		refresh();
	}

	public void addViewerListener(Runnable listener) {
		listeners.add(listener);
	}

	public void removeViewerListener(Runnable listener) {
		listeners.remove(listener);
	}

	private void refresh() {
		if (scroll != null && !scroll.isDisposed()) {
			if (image != null) image.dispose();
			image = null;
			if (hasDocument()) {
				Rectangle area = scroll.getClientArea();
				float fitWidth = (area.width - 2f * MARGIN) / document.getPageWidth();
				if (zoomMode == ZOOM_MODE_FIT_WIDTH) zoom = fitWidth;
				if (zoomMode == ZOOM_MODE_FIT_PAGE) zoom = Math.min(fitWidth, (area.height - 2f * MARGIN) / document.getPageHeight());
				zoom = Math.max(zoom, 0.05f);
				try {
					image = renderPage(scroll.getDisplay(), document, pageIndex, zoom);
				} catch (JRException e) {
					System.err.println("ReportViewer: " + e.getMessage());
				}
			}
			Rectangle b = image == null ? new Rectangle(0, 0, 0, 0) : image.getBounds();
			canvas.setSize(b.width + 2 * MARGIN, b.height + 2 * MARGIN);
			canvas.redraw();
		}
		for (Runnable l : new ArrayList<Runnable>(listeners)) l.run();
	}
}
