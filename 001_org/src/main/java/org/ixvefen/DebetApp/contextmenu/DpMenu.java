package org.ixvefen.DebetApp.contextmenu;

import java.util.ArrayList;

//Подменю; группа (isGroup) встраивает свои пункты в родительское меню без отдельного подменю
public class DpMenu extends DpMenuObject {
	private boolean isGroup;
	private ArrayList<DpMenuObject> childs = new ArrayList<DpMenuObject>();

	public DpMenu(String sID, boolean isGroup) {
		super(sID);
		this.isGroup = isGroup;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void add(DpMenuObject obj) {
		obj.parent = this;
		childs.add(obj);
	}

	public DpMenuObject[] getChilds() {
		return childs.toArray(new DpMenuObject[childs.size()]);
	}

	//поиск подменю по ID, включая это меню и все вложенные
	public DpMenu getMenuByID(String sID) {
		if (sID.equals(getID()))
			return this;
		for (DpMenuObject obj : childs) {
			if (obj instanceof DpMenu) {
				DpMenu ret = ((DpMenu) obj).getMenuByID(sID);
				if (ret != null)
					return ret;
			}
		}
		return null;
	}
}
