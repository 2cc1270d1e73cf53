// Stand-in for the jasperassistant SWT report viewer (com.jasperassistant.designer.viewer), which no
// registry serves: the viewer the print editor and the viewer actions work with.
package com.jasperassistant.designer.viewer;

import net.sf.jasperreports.engine.JasperPrint;

public interface IReportViewer {
	int ZOOM_MODE_NONE = 0;
	int ZOOM_MODE_FIT_PAGE = 1;
	int ZOOM_MODE_FIT_WIDTH = 2;

	void setDocument(JasperPrint document);
	JasperPrint getDocument();
	boolean hasDocument();
	int getPageCount();
	int getPageIndex();
	void setPageIndex(int index);
	float getZoom();
	void setZoom(float zoom);
	void setZoomMode(int zoomMode);
	void reload();
	/** the listener runs after every change of document, page or zoom */
	void addViewerListener(Runnable listener);
	void removeViewerListener(Runnable listener);
}
