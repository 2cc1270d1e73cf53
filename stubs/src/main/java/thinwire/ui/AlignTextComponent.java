// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a component showing a text with a horizontal alignment.
package thinwire.ui;

public abstract class AlignTextComponent extends Component {
	public enum AlignX { LEFT, CENTER, RIGHT }

	private String text = "";
	private AlignX alignX = AlignX.LEFT;

	public String getText() { return text; }
	public void setText(String text) { firePropertyChange("text", this.text, this.text = (text == null) ? "" : text); }
	public void setAlignX(AlignX alignX) { this.alignX = alignX; }
}
