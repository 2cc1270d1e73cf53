// Stand-in for thinwire (the ThinWire web UI framework, not served):
// the base of the component model; it keeps state and fires listeners, it renders nothing.
package thinwire.ui;

import java.util.ArrayList;
import java.util.List;

import thinwire.ui.event.ActionEvent;
import thinwire.ui.event.ActionListener;
import thinwire.ui.event.PropertyChangeEvent;
import thinwire.ui.event.PropertyChangeListener;
import thinwire.ui.style.Style;

public abstract class Component {
	private boolean enabled = true, visible = true, focus;
	private Object parent, limit;
	private int width, height;
	private final Style style = new Style();
	private final List<Object[]> actionListeners = new ArrayList<Object[]>();
	private final List<Object[]> propertyListeners = new ArrayList<Object[]>();

	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { firePropertyChange("enabled", this.enabled, this.enabled = enabled); }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { firePropertyChange("visible", this.visible, this.visible = visible); }
	public boolean isFocus() { return focus; }
	public void setFocus(boolean focus) { firePropertyChange("focus", this.focus, this.focus = focus); }
	public Object getParent() { return parent; }
	void setParent(Object parent) { this.parent = parent; }
	public void setLimit(Object limit) { this.limit = limit; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public void setSize(int width, int height) { this.width = width; this.height = height; }
	public Style getStyle() { return style; }

	public void addActionListener(String action, ActionListener listener) {
		actionListeners.add(new Object[] { action, listener });
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyListeners.add(new Object[] { propertyName, listener });
	}

	/** Passes the action (a user's click) to the listeners of its name. */
	public void fireAction(ActionEvent ev) {
		for (Object[] l : new ArrayList<Object[]>(actionListeners))
			if (l[0].equals(ev.getAction())) ((ActionListener) l[1]).actionPerformed(ev);
	}

	protected void firePropertyChange(String name, Object oldValue, Object newValue) {
		if (oldValue == null ? newValue == null : oldValue.equals(newValue)) return;
		PropertyChangeEvent ev = new PropertyChangeEvent(name, oldValue, newValue, this);
		for (Object[] l : new ArrayList<Object[]>(propertyListeners))
			if (l[0].equals(name)) ((PropertyChangeListener) l[1]).propertyChange(ev);
	}
}
