// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a check box.
package thinwire.ui;

public class CheckBox extends AlignTextComponent {
	private boolean checked;

	public boolean isChecked() { return checked; }
	public void setChecked(boolean checked) { firePropertyChange("checked", this.checked, this.checked = checked); }
}
