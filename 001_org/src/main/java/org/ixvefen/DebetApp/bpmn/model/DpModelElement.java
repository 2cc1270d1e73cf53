/*
 * Base of the BPMN model objects: each gets a numeric ID at creation, and property changes go to
 * registered listeners. XML export and import go through getAttributes and readAttr, which
 * subclasses can override. toXML names the element after getType, then writes ID followed by the
 * attribute map. fromXML passes every attribute to readAttr, where an ID read from a file replaces
 * the generated one and raises the counter.
 */
package org.ixvefen.DebetApp.bpmn.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 *	Базовый элемент модели BPMN: уникальный ID, слушатели изменений свойств,
 *	свойства для Properties view, запись в XML и чтение из XML.
 */
public abstract class DpModelElement implements IPropertySource, Serializable {

	private static final long serialVersionUID = 1L;
	private static final IPropertyDescriptor[] EMPTY_ARRAY = new IPropertyDescriptor[0];
	/**
	 * Holds the highest ID issued or read so far, shared by all elements and changed only inside
	 * the synchronized static methods.
	 */
	private static long lastID = 0;

	/**
	 *	Уникальный ID элемента (по нему названы файлы <ID>.js обработчиков)
	 */
	protected long ID = nextID();
	private PropertyChangeSupport pcsDelegate = new PropertyChangeSupport(this);

	// новый ID: время в мс, но всегда больше всех выданных и прочитанных
	private static synchronized long nextID() {
		// Example: a lastID of 1000 and a clock of 900 give 1001, while a clock of 5000 gives
		// 5000; IDs therefore keep growing even when several are issued in the same millisecond.
		lastID = Math.max(lastID + 1, System.currentTimeMillis());
		return lastID;
	}

	private static synchronized void usedID(long id) {
		lastID = Math.max(lastID, id);
	}

	public long getID() {
		return ID;
	}

	public abstract String getType();

	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		if (l == null)
			throw new IllegalArgumentException();
		pcsDelegate.addPropertyChangeListener(l);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
		if (l != null)
			pcsDelegate.removePropertyChangeListener(l);
	}

	protected void firePropertyChange(String property, Object oldValue, Object newValue) {
		// Skips building the event when nobody listens for this property.
		if (pcsDelegate.hasListeners(property))
			pcsDelegate.firePropertyChange(property, oldValue, newValue);
	}

	// IPropertySource: по умолчанию свойств нет

	public Object getEditableValue() {
		return this;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return EMPTY_ARRAY;
	}

	public Object getPropertyValue(Object id) {
		return null;
	}

	public boolean isPropertySet(Object id) {
		return false;
	}

	public void resetPropertyValue(Object id) {
	}

	public void setPropertyValue(Object id, Object value) {
	}

	// Conversion to and from XML

	/**
	 *	Атрибуты элемента для XML (кроме ID)
	 */
	public HashMap<String, String> getAttributes() {
		return new HashMap<String, String>();
	}

	public void readAttr(String name, String value) {
		if (name.equalsIgnoreCase("ID")) { //$NON-NLS-1$
			try {
				// A value that is not a number leaves the ID generated at construction in place.
				ID = Long.parseLong(value);
				usedID(ID);
			} catch (NumberFormatException e) {}
		}
	}

	public Element toXML(Document doc) {
		Element el = doc.createElement(getType());
		attrToXML(el);
		return el;
	}

	protected void attrToXML(Element el) {
		el.setAttribute("ID", String.valueOf(ID)); //$NON-NLS-1$
		// Map entries are written after ID, so a map holding the key ID overwrites it.
		for (Map.Entry<String, String> e : getAttributes().entrySet())
			el.setAttribute(e.getKey(), e.getValue());
	}

	public void fromXML(Element el) {
		parseAttr(el);
	}

	protected void parseAttr(Element el) {
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			readAttr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
	}
}
