/*
 * Models a BPMN diagram as a container of pools that also saves and loads the connections between
 * its objects as DOM XML. Saving lets the container write its children, then appends one element
 * per connection. Loading rebuilds the children first and only then resolves each connection's
 * ends by numeric ID. The start object and the pool list come from scanning direct children.
 */
package org.ixvefen.DebetApp.bpmn;

import java.util.ArrayList;
import java.util.List;

import org.ixvefen.DebetApp.bpmn.model.DpBPMNObject;
import org.ixvefen.DebetApp.bpmn.model.DpBPMNObjectContainer;
import org.ixvefen.DebetApp.bpmn.model.DpConnection;
import org.ixvefen.DebetApp.bpmn.model.DpFlowConnection;
import org.ixvefen.DebetApp.bpmn.model.DpMessageConnection;
import org.ixvefen.DebetApp.bpmn.model.DpModelElement;
import org.ixvefen.DebetApp.bpmn.model.DpPoolObject;
import org.ixvefen.DebetApp.bpmn.model.DpStartEventObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *	Диаграмма BPMN
 */
public class DpBPMNDiagram extends DpBPMNObjectContainer {
	private static final long serialVersionUID = 1L;
	
	/**
	 *	Текст диаграммы
	 */
	protected String text="";
	public String getText() {
		return text;
	}
	public void setText(String text) {
		// Null is ignored, so text stays non-null, starting as the empty string.
		if (text==null) return;
		this.text=text;
	}
	
	public String getType() {
		return "bpmn_diagram";
	}
	

	protected DpModelElement createChildByName(String name) {
		// Child elements named "pool" become pools; any other name is left to the parent
		// container.
		if (name.equals("pool")) {
			return new DpPoolObject();
		} else
			return super.createChildByName(name);
	}
	
	public Element toXML(Document doc) {
		Element el = super.toXML(doc);
		
		List<DpConnection> cons = getAllSourceConnection();
		for (DpConnection connection : cons)
			el.appendChild(connection.toXML(doc));
		
		return el;
	}
	
	public void fromXML(Element el) {
		// Children must be restored first, because findByID below looks up connection ends among
		// them.
		super.fromXML(el);
		
		NodeList nodes = el.getChildNodes();
		for (int i=0;i<nodes.getLength();i++)
		if (nodes.item(i) instanceof Element) {
			Element elem = (Element)nodes.item(i);
			String name = elem.getNodeName();
			if (name.equals("flow_connection") || name.equals("message_connection")) {
				String sourceStr = elem.getAttribute("source");
				String targetStr = elem.getAttribute("target");
				long sourceID=0;
				long targetID=0;
				try {
					sourceID = Long.parseLong(sourceStr);
					targetID = Long.parseLong(targetStr);
				} catch (NumberFormatException e) {
					continue;
				}
				
				// Zero counts as no reference, so source="0" target="7" is skipped.
				if (sourceID == 0 || targetID == 0) continue;
				DpModelElement source = findByID(sourceID);
				DpModelElement target = findByID(targetID);
				
				if (source == null || !(source instanceof DpBPMNObject) ||
					target == null || !(target instanceof DpBPMNObject)) continue;
					
				DpConnection connection=null;
				if (name.equals("flow_connection"))
					connection = new DpFlowConnection(
								(DpBPMNObject)source,(DpBPMNObject)target);
				
				if (name.equals("message_connection"))
					connection = new DpMessageConnection(
									(DpBPMNObject)source,(DpBPMNObject)target);
				// Here name matched one of the two kinds above, so connection is set.
				connection.fromXML(elem);
			}
		}
	}

	// find start object for execution
	public DpStartEventObject getStartObject() {
		// Pools are tried in child order and the first non-null start object wins; null means no
		// pool has one.
		DpStartEventObject ret=null;

		for (DpModelElement child : getChildren())
		if (child instanceof DpPoolObject) {
			ret = ((DpPoolObject)child).getStartObject();
			if (ret != null) return ret;
		}
		
		return ret;
	}


	public DpPoolObject[] getPools() {
		ArrayList<DpPoolObject> ret = new ArrayList<DpPoolObject>();
		
		for (DpModelElement child : getChildren())
		if (child instanceof DpPoolObject) {
			ret.add((DpPoolObject)child);
		}		
		// Empty when there are no pools; order follows the children list.
		return ret.toArray(new DpPoolObject[]{});
	}
}
