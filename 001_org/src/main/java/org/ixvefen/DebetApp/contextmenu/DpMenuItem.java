package org.ixvefen.DebetApp.contextmenu;

//Пункт контекстного меню (ID - команда) или разделитель
public class DpMenuItem extends DpMenuObject {
	private boolean isSeparator = false;

	public DpMenuItem(String sID) {
		super(sID);
	}

	public boolean isSeparator() {
		return isSeparator;
	}

	public void setSeparator(boolean isSeparator) {
		this.isSeparator = isSeparator;
	}
}
