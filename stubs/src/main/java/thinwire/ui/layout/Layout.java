// Stand-in for thinwire (the ThinWire web UI framework, not served):
// what places a container's children.
package thinwire.ui.layout;

public interface Layout {
}
