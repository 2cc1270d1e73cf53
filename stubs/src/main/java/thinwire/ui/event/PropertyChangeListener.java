// Stand-in for thinwire (the ThinWire web UI framework, not served):
// the listener of a component's property changes.
package thinwire.ui.event;

public interface PropertyChangeListener {
	void propertyChange(PropertyChangeEvent ev);
}
