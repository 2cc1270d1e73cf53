/*
 * Container model for a pool that holds a label and a size. Both are offered to a property sheet
 * as text fields, with width and height edited separately. Edits go through setText or setSize,
 * which fire property changes so listeners can redraw. getAttributes and readAttr turn the same
 * three values into string pairs and back. getStartObject scans the children for the first start
 * event.
 */
package org.ixvefen.DebetApp.bpmn.model;

import java.util.HashMap;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public class DpPoolObject extends DpBPMNObjectContainer {

	public static final String TEXT_PROP = "Pool.Text"; //$NON-NLS-1$
	/**
	 * Fired whenever the size changes; it has no descriptor of its own, because width and height
	 * are edited one at a time.
	 */
	public static final String SIZE_PROP = "Pool.Size"; //$NON-NLS-1$
	private static final String WIDTH_PROP = "Pool.Width"; //$NON-NLS-1$	
	private static final String HEIGHT_PROP = "Pool.Height"; //$NON-NLS-1$	
	/**
	 * Shared by all pools; each entry is a text editor, so numeric values travel as strings.
	 */
	private static IPropertyDescriptor[] descriptors =
					{
						new TextPropertyDescriptor(TEXT_PROP, DebetApp.UR(Messages.getString("DpPoolObject.TEXT"))), //$NON-NLS-1$
						new TextPropertyDescriptor(WIDTH_PROP, DebetApp.UR(Messages.getString("DpPoolObject.WIDTH"))), //$NON-NLS-1$
						new TextPropertyDescriptor(HEIGHT_PROP, DebetApp.UR(Messages.getString("DpPoolObject.HEIGHT"))) //$NON-NLS-1$
					};
	protected String text = DebetApp.UR(Messages.getString("DpPoolObject.POOL")); //$NON-NLS-1$
	/**
	 * Changed only in place: setSize copies values into this object, and getSize hands out copies.
	 */
	private Dimension size = new Dimension(700, 350);
	
	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		// A null label is ignored and no event is fired.
		if (text == null)
			return;

		this.text = text;
		firePropertyChange(TEXT_PROP, null, this.text);
	}
	
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return descriptors;
	}

	@Override
	public Object getPropertyValue(Object id) {
		if (TEXT_PROP.equals(id))
			return this.text;
		// Numbers are given as decimal strings to suit the text descriptors, so a width of 700 is
		// returned as "700".
		if (HEIGHT_PROP.equals(id))
			return Integer.toString(this.size.height);
		if (WIDTH_PROP.equals(id))
			return Integer.toString(this.size.width);
		return super.getPropertyValue(id);
	}
	
	public Dimension getSize() {
		// Returning a copy means callers cannot change the pool size without going through setSize
		// and its event.
		return this.size.getCopy();
	}

	public void setSize(Dimension newSize) {
		if (newSize != null) {
			// Copies the width and height into the existing Dimension, so the caller's object is
			// not kept.
			this.size.setSize(newSize);
			firePropertyChange(SIZE_PROP, null, this.size);
		}
	}	
	
	@Override
	public void setPropertyValue(Object id, Object value) {
		if (TEXT_PROP.equals(id)) {
			if (value != null)
				setText(value.toString());
		} else if (HEIGHT_PROP.equals(id)) {
			// The value is cast to String and parsed; a non-numeric string makes parseInt throw
			// NumberFormatException, which is not caught here. For example, setting "200" on a 700
			// by 350 pool calls setSize with 700 by 200.
			int height = Integer.parseInt((String)value);
			setSize(new Dimension(this.size.width, height));
		} else if (WIDTH_PROP.equals(id)) {
			int width = Integer.parseInt((String)value);
			setSize(new Dimension(width, this.size.height));
		} else {
			super.setPropertyValue(id, value);
		}
	}
	
	@Override
	public String getType() {
		return "pool"; //$NON-NLS-1$
	}
	
	@Override	
	public HashMap<String, String> getAttributes() {
		// A new map is built on each call; its keys are the same names that readAttr accepts.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("width", String.valueOf(this.size.width)); //$NON-NLS-1$
		map.put("height", String.valueOf(this.size.height)); //$NON-NLS-1$
		map.put("text", this.text); //$NON-NLS-1$
		return map;
	}
	
	@Override
	public void readAttr(String name, String value) {
		// Names are matched ignoring case. The value is written straight to the field, so no
		// property change is fired. A value that does not parse leaves the current number in
		// place.
		if (name.equalsIgnoreCase("width")) { //$NON-NLS-1$
			try {
				int width = Integer.parseInt(value);
				this.size.width = width;
			} catch(Exception e) {
				// do nothing, use default
			}
		} else if (name.equalsIgnoreCase("height")) { //$NON-NLS-1$
			try {
				int height = Integer.parseInt(value);
				this.size.height = height;
			} catch(Exception e) {
				// do nothing, use default
			}
		} else if (name.equalsIgnoreCase("text")) { //$NON-NLS-1$
			try {
				// Unlike setText, this assigns the value as given, including null.
				this.text = value;
			} catch(Exception e) {
				// do nothing, use default
			}
		} else {
			super.readAttr(name, value);
		}			
	}

	/**
	 * Returns the first child in getChildren order that is a start event, including its message,
	 * rule and timer subclasses, or null if there is none.
	 */
	public DpStartEventObject getStartObject() {
		DpStartEventObject ret = null;
		for (Object child : this.getChildren()) {
			if (child instanceof DpStartEventObject) {
				ret = (DpStartEventObject)child;
				break;
			}
		}
		return ret;
	}
}
