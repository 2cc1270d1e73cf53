/*
 * A model element that holds an ordered list of child elements and fires events when children are
 * added or removed. Saving writes its attributes, then each child's element in list order. Loading
 * reads attributes, then builds children from element tag names through a fixed table. Lookups of
 * source connections and IDs walk nested containers depth first.
 */
package org.ixvefen.DebetApp.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class DpBPMNObjectContainer extends DpModelElement {

	public static final String CHILD_ADDED_PROP = "ShapesDiagram.ChildAdded"; //$NON-NLS-1$
	public static final String CHILD_REMOVED_PROP = "ShapesDiagram.ChildRemoved"; //$NON-NLS-1$
	private static final long serialVersionUID = 1L;
	/**
	 * Children are kept in insertion order, which sets the order of the saved XML.
	 */
	private List<DpModelElement> shapes = new ArrayList<DpModelElement>();

	public boolean addChild(DpModelElement s) {
		// Null is refused; duplicates are accepted, since an ArrayList add always succeeds.
		if ((s != null) && shapes.add(s)) {
			firePropertyChange(CHILD_ADDED_PROP, null, s);
			return true;
		}
		return false;
	}

	public List<DpModelElement> getChildren() {
		// Returns the live list, so changes made through it skip the add and remove events.
		return shapes;
	}

	public boolean removeChild(DpModelElement s) {
		if ((s != null) && shapes.remove(s)) {
			firePropertyChange(CHILD_REMOVED_PROP, null, s);
			return true;
		}
		return false;
	}

	// Conversion to and from XML

	@Override
	public Element toXML(Document doc) {
		// The superclass builds the element, then attributes and children are added in that order.
		Element el = super.toXML(doc);

		attrToXML(el);

		List<DpModelElement> children = getChildren();
		for (DpModelElement child : children)
			el.appendChild(child.toXML(doc));

		return el;
	}

	@Override
	public void fromXML(Element el) {
		parseAttr(el);
		parseChildren(el);
	}

	protected void parseChildren(Element el) {
		NodeList nodes = el.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Text and comment nodes are skipped, as are tags the factory does not know.
			if (nodes.item(i) instanceof Element) {
				Element elem = (Element) nodes.item(i);
				DpModelElement child = createChildByName(elem.getNodeName());

				if (child != null) {

					// The child is filled from its element before addChild, so the added event
					// carries a fully read child.
					child.fromXML(elem);

					addChild(child);
				}
			}
		}
	}

	/**
	 * Matches tag names exactly and with case; unknown names give null.
	 */
	protected DpModelElement createChildByName(String name) {
		if (name.equals("task")) //$NON-NLS-1$
			return new DpTaskObject();
		if (name.equals("end_event_error")) //$NON-NLS-1$
			return new DpEndEventErrorObject();
		if (name.equals("end_event_message")) //$NON-NLS-1$
			return new DpEndEventMessageObject();
		if (name.equals("end_event")) //$NON-NLS-1$
			return new DpEndEventObject();
		if (name.equals("end_event_terminate")) //$NON-NLS-1$
			return new DpEndEventTerminateObject();
		if (name.equals("gateway_complex")) //$NON-NLS-1$
			return new DpGatewayComplexObject();
		if (name.equals("gateway_db_exclusive")) //$NON-NLS-1$
			return new DpGatewayDBExclusiveObject();
		if (name.equals("gateway_db_inclusive")) //$NON-NLS-1$
			return new DpGatewayDBInclusiveObject();
		if (name.equals("gateway_event_based")) //$NON-NLS-1$
			return new DpGatewayEventBasedObject();
		if (name.equals("gateway_parallel")) //$NON-NLS-1$
			return new DpGatewayParallelObject();
		if (name.equals("intermed_event_message")) //$NON-NLS-1$
			return new DpIntermedEventMessageObject();
		if (name.equals("intermed_event")) //$NON-NLS-1$
			return new DpIntermedEventObject();
		if (name.equals("intermed_event_rule")) //$NON-NLS-1$
			return new DpIntermedEventRuleObject();
		if (name.equals("intermed_event_timer")) //$NON-NLS-1$
			return new DpIntermedEventTimerObject();
		if (name.equals("looping_task")) //$NON-NLS-1$
			return new DpLoopingTaskObject();
		if (name.equals("start_event_message")) //$NON-NLS-1$
			return new DpStartEventMessageObject();
		if (name.equals("start_event")) //$NON-NLS-1$
			return new DpStartEventObject();
		if (name.equals("start_event_rule")) //$NON-NLS-1$
			return new DpStartEventRuleObject();
		if (name.equals("start_event_timer")) //$NON-NLS-1$
			return new DpStartEventTimerObject();

		return null;
	}

	/**
	 * Collects connections only at their source end, so each connection between nodes in this tree
	 * is listed once. Nested containers are searched recursively.
	 */
	public List<DpConnection> getAllSourceConnection() {
		List<DpConnection> ret = new ArrayList<DpConnection>();
		List<DpModelElement> children = getChildren();

		for (DpModelElement child : children) {

			if (child instanceof DpBPMNObjectContainer)
				ret.addAll(((DpBPMNObjectContainer) child).getAllSourceConnection());
			if (child instanceof DpBPMNObject)
				ret.addAll(((DpBPMNObject) child).getSourceConnections());
		}

		return ret;
	}

	/**
	 * Checks this container's own ID first, then searches children depth first. A nested container
	 * is checked through its own recursive call, and null is returned when nothing matches.
	 */
	public DpModelElement findByID(long ID) {
		DpModelElement ret = null;
		if (this.ID == ID)
			return this;
		for (DpModelElement child : shapes) {
			if (child instanceof DpBPMNObjectContainer) {
				ret = ((DpBPMNObjectContainer) child).findByID(ID);
				if (ret != null)
					return ret;
			}

			else if (child.getID() == ID)
				return child;
		}
		return ret;
	}

}
