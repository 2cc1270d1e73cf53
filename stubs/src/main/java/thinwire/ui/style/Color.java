// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a named colour.
package thinwire.ui.style;

public class Color {
	public static final Color SILVER = new Color("silver");

	private final String name;

	private Color(String name) { this.name = name; }

	@Override
	public String toString() { return name; }
}
