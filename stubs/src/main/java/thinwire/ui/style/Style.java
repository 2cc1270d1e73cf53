// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a component's style: the colours of its background and border.
package thinwire.ui.style;

public class Style {
	public static class Background {
		private Color color;

		public Color getColor() { return color; }
		public void setColor(Color color) { this.color = color; }
	}

	public static class Border {
		private Color color;

		public Color getColor() { return color; }
		public void setColor(Color color) { this.color = color; }
	}

	private final Background background = new Background();
	private final Border border = new Border();

	public Background getBackground() { return background; }
	public Border getBorder() { return border; }
}
