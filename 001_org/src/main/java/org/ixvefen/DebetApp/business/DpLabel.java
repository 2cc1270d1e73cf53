package org.ixvefen.DebetApp.business;

/**
 * Метка документа: класс метки и её значение (^DOC_LABELS)
 */
public class DpLabel {
	String typeName;
	int value;

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
