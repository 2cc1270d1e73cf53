// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a text entry field with an edit mask and hidden (password) input.
package thinwire.ui;

public class TextField extends AlignTextComponent {
	private String editMask = "";
	private boolean inputHidden;

	public void setEditMask(String editMask) { this.editMask = editMask; }
	public void setInputHidden(boolean inputHidden) { this.inputHidden = inputHidden; }
}
