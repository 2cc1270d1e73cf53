// Stand-in for thinwire (the ThinWire web UI framework, not served):
// the listener of a component's actions.
package thinwire.ui.event;

public interface ActionListener {
	void actionPerformed(ActionEvent ev);
}
