// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a component holding child components placed by a layout.
package thinwire.ui;

import java.util.List;

import thinwire.ui.layout.Layout;

public abstract class Container extends Component {
	public enum ScrollType { NONE, AS_NEEDED, ALWAYS }

	private Layout layout;
	private ScrollType scrollType = ScrollType.NONE;
	private final List<Component> children = new ChildList<Component>() {
		void adopt(Component child) { child.setParent(Container.this); }
	};

	public List<Component> getChildren() { return children; }
	public Layout getLayout() { return layout; }
	public void setLayout(Layout layout) { this.layout = layout; }
	public void setScrollType(ScrollType scrollType) { this.scrollType = scrollType; }
}
