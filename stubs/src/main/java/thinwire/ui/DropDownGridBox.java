// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a text field whose drop-down is a grid box.
package thinwire.ui;

public class DropDownGridBox extends AlignTextComponent {
	private final GridBox component = new GridBox();

	public DropDownGridBox() { component.setParent(this); }

	public GridBox getComponent() { return component; }
}
