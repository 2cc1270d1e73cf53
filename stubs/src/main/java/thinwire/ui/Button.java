// Stand-in for thinwire (the ThinWire web UI framework, not served):
// the Button component: a text.
package thinwire.ui;

public class Button extends AlignTextComponent {
}
