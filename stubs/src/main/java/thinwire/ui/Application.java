// Stand-in for thinwire (the ThinWire web UI framework, not served):
// the application of the current thread (a web session's thread) and its frame.
package thinwire.ui;

public abstract class Application {
	private static final ThreadLocal<Application> current = new ThreadLocal<Application>();
	private final Frame frame = new Frame();

	public static Application current() { return current.get(); }

	/** Makes this the application of the calling thread. */
	public void setCurrent() { current.set(this); }

	public Frame getFrame() { return frame; }
}
