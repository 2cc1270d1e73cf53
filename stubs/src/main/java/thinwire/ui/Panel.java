// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a plain container.
package thinwire.ui;

public class Panel extends Container {
}
