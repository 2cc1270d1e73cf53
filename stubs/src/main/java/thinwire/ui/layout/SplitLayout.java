// Stand-in for thinwire (the ThinWire web UI framework, not served):
// two children split at a ratio, side by side or one over the other.
package thinwire.ui.layout;

public class SplitLayout implements Layout {
	private final double split;
	private final boolean vertical;

	public SplitLayout(double split, boolean vertical) {
		this.split = split;
		this.vertical = vertical;
	}
}
