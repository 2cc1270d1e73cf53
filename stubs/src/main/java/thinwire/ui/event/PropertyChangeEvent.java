// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a change of a component's property (text, checked, focus, enabled, visible, title).
package thinwire.ui.event;

import java.util.EventObject;

public class PropertyChangeEvent extends EventObject {
	private final String propertyName;
	private final Object oldValue, newValue;

	public PropertyChangeEvent(String propertyName, Object oldValue, Object newValue, Object source) {
		super(source);
		this.propertyName = propertyName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getPropertyName() { return propertyName; }
	public Object getOldValue() { return oldValue; }
	public Object getNewValue() { return newValue; }
}
