/*
 * A connection between two distinct diagram nodes, with text, a condition, a line style and a
 * passed flag. It registers itself with both end nodes when built or reconnected, and unregisters
 * from both on disconnect. An isConnected flag keeps each registration from happening twice. Text
 * and condition are editable properties, and the XML form records both ends by ID.
 */
package org.ixvefen.DebetApp.bpmn.model;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;
import org.w3c.dom.Element;

public abstract class DpConnection extends DpModelElement implements IModelWithText {

	/**
	 * Line style codes: 1 is solid and 2 is dashed.
	 */
	public static final Integer SOLID_CONNECTION = new Integer(1);
	public static final Integer DASHED_CONNECTION = new Integer(2);
	public static final String LINESTYLE_PROP = "LineStyle"; //$NON-NLS-1$

	private static final IPropertyDescriptor descriptors[] = new IPropertyDescriptor[2];

	private static final String SOLID_STR = "Solid"; //$NON-NLS-1$
	private static final String DASHED_STR = "Dashed"; //$NON-NLS-1$

	public static final String TEXT_PROP = "Connection.Text"; //$NON-NLS-1$
	public static final String COND_PROP = "Connection.Condition"; //$NON-NLS-1$
	private static final long serialVersionUID = 1L;

	static {
		descriptors[0] = new TextPropertyDescriptor(TEXT_PROP, DebetApp.UR(Messages.getString("DpConnection.TEXT"))); //$NON-NLS-1$
		descriptors[1] = new TextPropertyDescriptor(COND_PROP, DebetApp.UR(Messages.getString("DpConnection.CONDITION"))); //$NON-NLS-1$
	}

	/**
	 * Guards reconnect and disconnect so the end nodes' lists are changed only once per attach or
	 * detach.
	 */
	private boolean isConnected;
	private int lineStyle = 1; // SOLID_CONNECTION
	private DpBPMNObject source, target;

	private String text = ""; //$NON-NLS-1$
	private String condition = ""; //$NON-NLS-1$

	boolean isPassed = false;

	public boolean isPassed() {
		return isPassed;
	}

	public void setPassed(boolean isPassed) {
		this.isPassed = isPassed;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		// Unlike setText, changing the condition fires no change event.
		this.condition = condition;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		firePropertyChange(TEXT_PROP, null, text);

	}

	/**
	 * Validates both ends and registers the connection with them at once.
	 */
	public DpConnection(DpBPMNObject source, DpBPMNObject target) {
		reconnect(source, target);
	}

	public void disconnect() {
		if (isConnected) {
			source.removeConnection(this);
			target.removeConnection(this);
			isConnected = false;
		}
	}

	public int getLineStyle() {
		return lineStyle;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return descriptors;
	}

	public Object getPropertyValue(Object id) {
		if (id.equals(TEXT_PROP))
			return text;
		if (id.equals(COND_PROP))
			return condition;
		// Maps the style to an index, dashed to 1 and everything else to 0.
		if (id.equals(LINESTYLE_PROP)) {
			if (getLineStyle() == DASHED_CONNECTION.intValue())
				return new Integer(1);
			else
				return new Integer(0);
		}
		return super.getPropertyValue(id);
	}

	public DpBPMNObject getSource() {
		return source;
	}

	public DpBPMNObject getTarget() {
		return target;
	}

	public void reconnect() {
		if (!isConnected) {
			source.addConnection(this);
			target.addConnection(this);
			isConnected = true;
		}
	}

	/**
	 * Rejects null ends and a node linked to itself. It detaches from the old ends before storing
	 * the new ones, so the old nodes drop the connection and the new ones gain it.
	 */
	public void reconnect(DpBPMNObject newSource, DpBPMNObject newTarget) {
		if ((newSource == null) || (newTarget == null) || (newSource == newTarget)) {
			throw new IllegalArgumentException();
		}
		disconnect();
		source = newSource;
		target = newTarget;
		reconnect();
	}

	public void setLineStyle(int lineStyle) {
		// Only 1 and 2 are accepted; any other value throws.
		if ((lineStyle != DASHED_CONNECTION.intValue()) && (lineStyle != SOLID_CONNECTION.intValue())) {
			throw new IllegalArgumentException();
		}
		this.lineStyle = lineStyle;
		firePropertyChange(LINESTYLE_PROP, null, new Integer(this.lineStyle));
	}

	protected void attrToXML(Element el) {
		super.attrToXML(el);
		el.setAttribute("text", text); //$NON-NLS-1$
		el.setAttribute("condition", condition); //$NON-NLS-1$
		// Ends are saved as their IDs, so the two nodes need IDs before saving.
		el.setAttribute("source", String.valueOf(source.getID())); //$NON-NLS-1$
		el.setAttribute("target", String.valueOf(target.getID())); //$NON-NLS-1$
	}

	public void readAttr(String name, String value) {
		// The checks are separate ifs, and names other than ID, text and condition are ignored
		// without reaching the superclass.
		if (name.equalsIgnoreCase("ID")) { //$NON-NLS-1$
			try {
				ID = Long.parseLong(value);
			} catch (Exception e) {}
		}
		if (name.equalsIgnoreCase("text")) { //$NON-NLS-1$
			setText(value);
		}
		if (name.equalsIgnoreCase("condition")) { //$NON-NLS-1$
			setCondition(value);
		}
	}

	public void setPropertyValue(Object id, Object value) {
		if (id.equals(LINESTYLE_PROP)) {
			// Turns the index back into a style, so 1 from getPropertyValue gives dashed and 0
			// gives solid.
			setLineStyle(SOLID_CONNECTION.equals(value) ? DASHED_CONNECTION.intValue() : SOLID_CONNECTION.intValue());
		} else if (id.equals(TEXT_PROP)) {
			setText(value.toString());
		} else if (id.equals(COND_PROP)) {
			setCondition(value.toString());
		} else
			super.setPropertyValue(id, value);
	}

}
