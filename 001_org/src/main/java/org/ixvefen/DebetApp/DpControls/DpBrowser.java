/*
 * Wraps an SWT Browser as an IDpInputControl and passes its navigation events to a script object
 * through a JSEngine. Location "changing" and "changed" events, and progress "completed" events,
 * go to the handler set by setLocationHandler. Each is called only if that object has a function
 * of the same name, with the event as its single argument. The input-control methods for mask,
 * validation and value reading do nothing or return null. Most widget calls first check that the
 * browser exists and is not disposed.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DpBrowser implements IDpInputControl {
	
	Browser browser = null;
	Object locHandler = null;
	/**
	 * Used only to check for and call functions on locHandler.
	 */
	JSEngine eng = new JSEngine();
	
	public DpBrowser(Composite parent, int style) {
		browser = new Browser(parent, style);
		browser.addLocationListener(new LocationListener() {
			public void changing(LocationEvent event) {
				changeLocation(event, "changing");
			}
			
			public void changed(LocationEvent event) {
				changeLocation(event, "changed");
			}
		});		
		browser.addProgressListener(new ProgressListener() {
			public void changed(ProgressEvent event) {
			}
			// The per-step progress event is ignored; only page completion is forwarded.
			public void completed(ProgressEvent event) {
				if (locHandler != null && eng.hasFunction(locHandler, "completed"))
					eng.callObjectMethod(locHandler, "completed", new Object[] {event});
			}
		});
		
	}
	
	public void setLayoutData(GridData ld) {
		if (browser != null)
			browser.setLayoutData(ld);
	}
	
	/**
	 * Until this is called, all browser events are dropped; passing null turns forwarding off
	 * again.
	 */
	public void setLocationHandler(Object obj) {
		this.locHandler = obj;
	}
	
	/**
	 * func is both the event kind and the name of the script function looked up on the handler.
	 */
	protected void changeLocation(LocationEvent event, String func) {
		if (locHandler == null)
			return;
		if (eng.hasFunction(locHandler, func))
			eng.callObjectMethod(locHandler, func, new Object[] {event});
	}

	
	public Control getCtrl() {
		return this.browser;
	}

	
	public String getMask() {
		return null;
	}

	
	/**
	 * The browser has no readable input value, so this always returns null even after setValue.
	 */
	public Object getValue() {
		return null;
	}

	
	public boolean isEnabled() {
		return (browser != null && !browser.isDisposed() && browser.isEnabled());
	}

	
	public boolean isVisible() {
		return (browser != null && !browser.isDisposed() && browser.isVisible());
	}

	
	public void setEnabled(boolean en) {
		if (browser != null && !browser.isDisposed())
			browser.setEnabled(en);
	}

	
	public boolean setFocus() {
		if (browser != null && !browser.isDisposed())
			return browser.setFocus();
		else
			return false;
	}

	
	public void setMask(String mask) {
	}

	
	public void setValidate(boolean doValidate) {
	}

	
	/**
	 * The value is shown as the page content, not loaded as a URL; null shows an empty page.
	 */
	public void setValue(Object obj) {
		String text = "";
		if (obj != null)
			text = obj.toString();
		if (browser != null && !browser.isDisposed())
			this.browser.setText(text);
	}

	
	public void setVisible(boolean en) {
		if (browser != null && !browser.isDisposed())
			browser.setVisible(en);
	}
	
	public void setURL(String url) {
		if (browser != null && !browser.isDisposed())
			browser.setUrl(url);
	}
	
	public String getURL() {
		if (browser != null && !browser.isDisposed()) {
			String str = browser.getUrl();
			return str;
		} else {
			return null;
		}		
	}
	
	public Object getData(String key) {
		return this.getCtrl().getData(key);
	}

	
	public Object getData() {
		return this.getCtrl().getData();
	}

	public void setData(String key, Object data) {
		this.getCtrl().setData(key, data);
	}

	
	public void setData(Object data) {
		this.getCtrl().setData(data);
	}
	
	public void setBackground(int rgb) {
		this.browser.setBackground(new Color(null, DpAPI.rgb(rgb)));
	}

	/**
	 * A size of zero or less keeps the current height but still installs a new Font built from the
	 * current data.
	 */
	public void setFontSize(int size) {
		FontData fd = browser.getFont().getFontData()[0];
		if (size > 0)
			fd.setHeight(size);
		browser.setFont(new Font(null, fd));
	}
	
}
