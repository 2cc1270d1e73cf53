// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a message to confirm; with nothing rendered, it is written to the standard output.
package thinwire.ui;

public class MessageBox {
	public static void confirm(String title, String message) {
		System.out.println(title + ": " + message);
	}
}
