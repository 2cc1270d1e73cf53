// Stand-in for thinwire (the ThinWire web UI framework, not served):
// an action (such as "click") of a component or of one of its items.
package thinwire.ui.event;

import java.util.EventObject;

public class ActionEvent extends EventObject {
	private final String action;

	public ActionEvent(String action, Object source) {
		super(source);
		this.action = action;
	}

	public String getAction() { return action; }
}
