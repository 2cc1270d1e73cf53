// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a container with a title and a menu bar (Frame, Dialog).
package thinwire.ui;

public abstract class Window extends Container {
	private String title = "";
	private Menu menu;

	public String getTitle() { return title; }
	public void setTitle(String title) { firePropertyChange("title", this.title, this.title = title); }
	public Menu getMenu() { return menu; }
	public void setMenu(Menu menu) { this.menu = menu; if (menu != null) menu.setParent(this); }
}
