package org.ixvefen.DebetApp;

//Подсистема из subsystems.xml: метка, название, иконка и модуль, которому она принадлежит
public class DpSysItem {
	public String label;
	public String name;
	public String iconFile;
	public String moduleID = null;

	public DpSysItem(String label, String name, String iconFile) {
		this.label = label;
		this.name = name;
		this.iconFile = iconFile;
	}
}
