// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a tree of items under a root item; items carry a text, an image, a user object and named data.
package thinwire.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Tree extends Component {
	public static class Item {
		private String text = "", image = "";
		private Object userObject;
		private final List<Item> children = new ArrayList<Item>();
		private final HashMap<String, Object> data = new HashMap<String, Object>();

		public List<Item> getChildren() { return children; }
		public void setText(String text) { this.text = text; }
		public void setImage(String image) { this.image = image; }
		public void setUserObject(Object userObject) { this.userObject = userObject; }
		public Object getData(String key) { return data.get(key); }
		public void setData(String key, Object value) { data.put(key, value); }
	}

	private final Item rootItem = new Item();
	private boolean rootItemVisible = true;

	public void setRootItemVisible(boolean rootItemVisible) { this.rootItemVisible = rootItemVisible; }
	public Item getRootItem() { return rootItem; }
}
