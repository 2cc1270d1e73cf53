// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a menu bar of items; a click on an item is an action "click" of the menu with the item as its source.
package thinwire.ui;

import java.util.ArrayList;
import java.util.List;

public class Menu extends Component {
	public static class Item {
		private String text = "", image = "", keyPressCombo = "";
		private boolean enabled = true;
		private Object userObject;
		private final List<Item> children = new ArrayList<Item>();

		public Item() {
		}

		public Item(String text) { this.text = text; }

		public List<Item> getChildren() { return children; }
		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
		public void setImage(String image) { this.image = image; }
		public Object getUserObject() { return userObject; }
		public void setUserObject(Object userObject) { this.userObject = userObject; }
		public void setKeyPressCombo(String keyPressCombo) { this.keyPressCombo = keyPressCombo; }
		public void setEnabled(boolean enabled) { this.enabled = enabled; }
	}

	private final Item rootItem = new Item();

	public Item getRootItem() { return rootItem; }

	/** A click on a disabled item does nothing. */
	@Override
	public void fireAction(thinwire.ui.event.ActionEvent ev) {
		if (!(ev.getSource() instanceof Item) || ((Item) ev.getSource()).enabled) super.fireAction(ev);
	}
}
