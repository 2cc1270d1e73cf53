// Stand-in for thinwire (the ThinWire web UI framework, not served):
// the Label component: a text.
package thinwire.ui;

public class Label extends AlignTextComponent {
}
