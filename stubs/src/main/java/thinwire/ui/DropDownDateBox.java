// Stand-in for thinwire (the ThinWire web UI framework, not served):
// the DropDownDateBox component: a text.
package thinwire.ui;

public class DropDownDateBox extends AlignTextComponent {
}
