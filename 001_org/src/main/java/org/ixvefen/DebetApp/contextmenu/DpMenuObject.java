/*
 * Holds the common state of menu entries: an ID fixed at construction, display text and an icon
 * name that are empty by default, an enabled flag that is true by default, and the parent menu,
 * which DpMenu.add sets.
 */
package org.ixvefen.DebetApp.contextmenu;

//Элемент описания контекстного меню (грид, дерево, рабочий стол): подменю или пункт
public abstract class DpMenuObject {
	//иконки по номеру, как в AddMenuItem(sCmd, sCaption, nIcon)
	private static final String[] ICONS = { "add", "copy", "edit", "del", "export", "import", "find", "findx",
			"param", "prnlist", "form", "viewdoc", "frm_lst" };

	private String sID;
	private String sText = "";
	private String sIcon = "";
	private boolean isEnabled = true;
	DpMenu parent = null;

	protected DpMenuObject(String sID) {
		this.sID = sID;
	}

	public String getID() {
		return sID;
	}

	public String getText() {
		return sText;
	}

	public void setText(String sText) {
		this.sText = sText;
	}

	public String getIcon() {
		return sIcon;
	}

	public void setIcon(String sIcon) {
		this.sIcon = sIcon;
	}

	public void setIcon(int nIcon) {
		// Indices 0 to 12 pick from ICONS, so 3 gives "del"; 1000 and 1001 give "check" and
		// "radio", and any other number leaves the icon unchanged.
		if (nIcon >= 0 && nIcon < ICONS.length)
			sIcon = ICONS[nIcon];
		else if (nIcon == 1000)
			sIcon = "check";
		else if (nIcon == 1001)
			sIcon = "radio";
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public DpMenuObject getParent() {
		return parent;
	}
}
