// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a window over the frame, modal or not; shown, it is one of the frame's dialogs (showing it does not block).
package thinwire.ui;

public class Dialog extends Window {
	private boolean resizeAllowed, modal, waitForWindow;

	public Dialog(String title) {
		setTitle(title);
		super.setVisible(false);
	}

	public void setResizeAllowed(boolean resizeAllowed) { this.resizeAllowed = resizeAllowed; }
	public void setModal(boolean modal) { this.modal = modal; }
	public void setWaitForWindow(boolean waitForWindow) { this.waitForWindow = waitForWindow; }

	public void setBounds(int x, int y, int width, int height) {
		setSize(width, height);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		Application app = Application.current();
		if (app == null) return;
		app.getFrame().getDialogs().remove(this);
		if (visible) app.getFrame().getDialogs().add(this);
	}
}
