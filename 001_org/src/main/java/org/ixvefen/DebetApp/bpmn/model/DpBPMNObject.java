/*
 * A diagram node with a location, a size, text, and lists of the connections that leave it and
 * reach it. Position, size and text are shown as string properties whose numeric fields are
 * checked as non-negative integers. Setters replace the values and fire change events. Connections
 * register themselves through the package-private add and remove methods. getAttributes and
 * readAttr carry the same values as lower-case string keys when saving and loading.
 */
package org.ixvefen.DebetApp.bpmn.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DebetAppPlugin;
import org.ixvefen.DebetApp.bpmn.DpBPMNEditorPaletteFactory;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public abstract class DpBPMNObject extends DpModelElement implements IModelWithText {

	private static final String HEIGHT_PROP = "Shape.Height"; //$NON-NLS-1$
	public static final String LOCATION_PROP = "Shape.Location"; //$NON-NLS-1$
	private static final long serialVersionUID = 1L;
	public static final String SIZE_PROP = "Shape.Size"; //$NON-NLS-1$
	public static final String SOURCE_CONNECTIONS_PROP = "Shape.SourceConn"; //$NON-NLS-1$
	public static final String TARGET_CONNECTIONS_PROP = "Shape.TargetConn"; //$NON-NLS-1$
	private static final String WIDTH_PROP = "Shape.Width"; //$NON-NLS-1$
	private static final String XPOS_PROP = "Shape.xPos"; //$NON-NLS-1$
	private static final String YPOS_PROP = "Shape.yPos"; //$NON-NLS-1$
	public static final String TEXT_PROP = "Shape.Text"; //$NON-NLS-1$

	/**
	 * Property descriptors for position, size and text
	 */
	private static IPropertyDescriptor[] descriptors = { //
	new TextPropertyDescriptor(XPOS_PROP, "X"), //$NON-NLS-1$
			new TextPropertyDescriptor(YPOS_PROP, "Y"), //$NON-NLS-1$
			new TextPropertyDescriptor(WIDTH_PROP, DebetApp.UR(Messages.getString("DpBPMNObject.WIDTH"))), //$NON-NLS-1$
			new TextPropertyDescriptor(HEIGHT_PROP, DebetApp.UR(Messages.getString("DpBPMNObject.HEIGHT"))), //$NON-NLS-1$
			new TextPropertyDescriptor(TEXT_PROP, DebetApp.UR(Messages.getString("DpBPMNObject.TEXT"))), //$NON-NLS-1$
	};

	/**
	 * Loads a PNG from the plugin's obj48/activities folder, and returns null when the path or
	 * image cannot be resolved, since any exception is caught.
	 */
	protected static Image createImage(String name) {
		try {
			String path = DpBPMNEditorPaletteFactory.getImgPath("obj48/activities/", name, "png"); //$NON-NLS-1$ //$NON-NLS-2$
			ImageDescriptor id = DebetAppPlugin.imageDescriptorFromPlugin("org.ixvefen.DebetApp", path); //$NON-NLS-1$
			return id.createImage();
		} catch (Exception e) {
			return null;
		}
	}

	static {
		for (int i = 0; i < descriptors.length; i++) {
			if (!descriptors[i].getId().equals(TEXT_PROP)) {
				((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
					public String isValid(Object value) {
						int intValue = -1;
						try {
							intValue = Integer.parseInt((String) value);
							return (intValue >= 0) ? null : "Value must be >=  0"; //$NON-NLS-1$
						} catch (NumberFormatException e) {
							return "Not a number"; //$NON-NLS-1$
						}
					}
				});
			}
		}
	}

	private Point location = new Point(0, 0);
	/**
	 * Replaced in the constructor by getDefaultSize; an override of that method runs before the
	 * subclass's own field initialisers.
	 */
	private Dimension size = new Dimension(50, 50);

	private List<DpConnection> sourceConnections = new ArrayList<DpConnection>();
	private List<DpConnection> targetConnections = new ArrayList<DpConnection>();

	private String text = ""; //$NON-NLS-1$

	private boolean isActive = false;

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}


	public DpBPMNObject() {
		size = getDefaultSize();
	}

	public Dimension getDefaultSize() {
		return new Dimension(50, 50);
	}

	/**
	 * Rejects null and connections whose two ends are the same object. The connection is added to
	 * the outgoing list when this node is its source, otherwise to the incoming list when it is
	 * its target, and ignored when neither holds.
	 */
	void addConnection(DpConnection conn) {
		if ((conn == null) || (conn.getSource() == conn.getTarget())) {
			throw new IllegalArgumentException();
		}
		if (conn.getSource() == this) {
			sourceConnections.add(conn);
			firePropertyChange(SOURCE_CONNECTIONS_PROP, null, conn);
		} else if (conn.getTarget() == this) {
			targetConnections.add(conn);
			firePropertyChange(TARGET_CONNECTIONS_PROP, null, conn);
		}
	}

	public abstract Image getIcon();

	public Point getLocation() {
		// Returns a copy so callers cannot move the node without going through setLocation.
		return location.getCopy();
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return descriptors;
	}

	public Object getPropertyValue(Object propertyId) {
		if (XPOS_PROP.equals(propertyId))
			return Integer.toString(location.x);
		if (YPOS_PROP.equals(propertyId))
			return Integer.toString(location.y);

		if (HEIGHT_PROP.equals(propertyId))
			return Integer.toString(size.height);

		if (WIDTH_PROP.equals(propertyId))
			return Integer.toString(size.width);

		if (TEXT_PROP.equals(propertyId))
			return text;
		return super.getPropertyValue(propertyId);
	}

	public Dimension getSize() {
		return size.getCopy();
	}

	public String getText() {
		return text;
	}

	public List<DpConnection> getSourceConnections() {
		// Both connection getters return new lists, so changing the result does not change the
		// node's connections.
		return new ArrayList<DpConnection>(sourceConnections);
	}

	public List<DpConnection> getTargetConnections() {
		return new ArrayList<DpConnection>(targetConnections);
	}

	/**
	 * Mirrors addConnection and removes one occurrence from the list of the matching end; an event
	 * fires even when the connection was not in the list.
	 */
	void removeConnection(DpConnection conn) {
		if (conn == null) {
			throw new IllegalArgumentException();
		}
		if (conn.getSource() == this) {
			sourceConnections.remove(conn);
			firePropertyChange(SOURCE_CONNECTIONS_PROP, null, conn);
		} else if (conn.getTarget() == this) {
			targetConnections.remove(conn);
			firePropertyChange(TARGET_CONNECTIONS_PROP, null, conn);
		}
	}

	public void setLocation(Point newLocation) {
		if (newLocation == null) {
			throw new IllegalArgumentException();
		}
		// The point is updated in place, and the event carries the live point object as its new
		// value.
		location.setLocation(newLocation);
		firePropertyChange(LOCATION_PROP, null, location);
	}

	/**
	 * Values arrive as strings from the property sheet. A value that is not a number throws
	 * NumberFormatException here, since the validator is not applied again. Each numeric field
	 * keeps the other coordinate or dimension unchanged.
	 */
	public void setPropertyValue(Object propertyId, Object value) {
		if (XPOS_PROP.equals(propertyId)) {
			int x = Integer.parseInt((String) value);
			setLocation(new Point(x, location.y));
		} else if (YPOS_PROP.equals(propertyId)) {
			int y = Integer.parseInt((String) value);
			setLocation(new Point(location.x, y));
		} else if (HEIGHT_PROP.equals(propertyId)) {
			int height = Integer.parseInt((String) value);
			setSize(new Dimension(size.width, height));
		} else if (WIDTH_PROP.equals(propertyId)) {
			int width = Integer.parseInt((String) value);
			setSize(new Dimension(width, size.height));
		} else if (TEXT_PROP.equals(propertyId)) {
			setText(value.toString());
		} else {
			super.setPropertyValue(propertyId, value);
		}
	}

	public void setSize(Dimension newSize) {
		// A null size is ignored without error, while a null location throws.
		if (newSize != null) {
			size.setSize(newSize);
			firePropertyChange(SIZE_PROP, null, size);
		}
	}

	public void setText(String newText) {
		if (newText != null) {
			text = newText;
			firePropertyChange(TEXT_PROP, null, text);
		}
	}

	@Override
	public HashMap<String, String> getAttributes() {

		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("xpos", String.valueOf(location.x));
		map.put("ypos", String.valueOf(location.y));

		map.put("width", String.valueOf(size.width));
		map.put("height", String.valueOf(size.height));

		map.put("text", text);
		return map;
	}

	@Override
	public void readAttr(String name, String value) {

		if (name.equalsIgnoreCase("xpos")) {
			try {
				int xpos = Integer.parseInt(value);
				location.x = xpos;
			} catch (Exception e) {}
		} else if (name.equalsIgnoreCase("ypos")) {
			try {
				int ypos = Integer.parseInt(value);
				location.y = ypos;
			} catch (Exception e) {}
		} else if (name.equalsIgnoreCase("width")) {
			try {
				int width = Integer.parseInt(value);
				size.width = width;
			} catch (Exception e) {}
		} else if (name.equalsIgnoreCase("height")) {
			try {
				int height = Integer.parseInt(value);
				size.height = height;
			} catch (Exception e) {}
		} else if (name.equalsIgnoreCase("text")) {
			try {
				text = value;
			} catch (Exception e) {}
		} else
		super.readAttr(name, value);
	}
}
