/*
 * Holds the display settings of one grid column: caption, bound field, format, width, rowspan,
 * colors, image, attributes, edit options and a context menu. Most members are plain accessors
 * over package-visible fields, so classes in the same package may read them directly. A few
 * methods derive values: setCaption turns a multi-line caption into a rowspan, getFullCaption
 * prefixes the group text, and isNumberFormat checks the format letters. The edit-option map is
 * created on first use and handed out as a copy. The menu map is returned as the live instance, so
 * changes made by callers reach the column.
 */
package org.ixvefen.AlexL.DpGrid;

import java.util.HashMap;

import org.eclipse.swt.graphics.Image;

public class DpGridColInfo {

	String caption = "";
	String field = "";
	String tooltip = null;
	/**
	 * 
	 * @return String of column header tooltip
	 */
	public String getTooltip() {
		return tooltip;
	}

	/**
	 * set column header tooltip
	 * 
	 * @param tooltip
	 */
	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	String format = "";
	int width = 0;
	String type = "";
	int rowspan = 1;
	int color = 0;
	int fontColor = 0;
	Image img = null;
	String aggregate = "";
	String colorLabel = "";
	String dpObject = "";
	String dpObjFld = "";
	String sAttr = "";
	FieldGroup parent = null;
	/**
	 * These boxed flags start as null, unlike isButton which starts false, so unboxing either one
	 * before it is set throws a NullPointerException.
	 */
	public Boolean isCheck = null;
	public Boolean isDate = null;
	public Boolean isButton = false;
	private HashMap<Object, String> menu = new HashMap<Object, String>();
	private HashMap<Object, String> editOps = null;

	public DpGridColInfo() {
	}

	public DpGridColInfo(String capt, String fld, String frmt, int wdt) {
		// setCaption runs before the other setters, so a multi-line caption already sets rowspan
		// on construction.
		this();
		setCaption(capt);
		setField(fld);
		setFormat(frmt);
		setWidth(wdt);
	}

	public String getCaption() {
		return caption;
	}
	public String getFullCaption() {
		// With a group the texts are joined by a space, e.g. group "Price" and caption "Net" give
		// "Price Net"; without a group only the caption is returned.
		if (parent != null) {
			return parent.getText() + " " + caption;
		}
		return getCaption();
	}
	
	public void setGroup(FieldGroup fg) {
		parent = fg;
	}
	
	public FieldGroup getGroup() {
		return parent;
	}
	

	public void setCaption(String capt) {
		caption = capt;
		// The rowspan is taken from the caption only while it is still 1, so an earlier setRowspan
		// of another value is kept; "Qty\nUnit" gives 2, but "A\n" gives 1 because split drops
		// trailing empty strings.
		if (capt.indexOf("\n") != -1 && rowspan == 1) {
			rowspan = capt.split("\n").length;
		}
	}

	public String getField() {
		return field;
	}

	public void setField(String fld) {
		field = fld;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * Check if format is numeric
	 * 
	 * @return boolean
	 */
	public boolean isNumberFormat() {
		// Any 'f', 'd' or 'i' anywhere in the format counts, so "%.2f" and "%d" are numeric, "%s"
		// and "" are not, and a word containing 'd' also passes.
		if ((format.indexOf('f')) == -1 && (format.indexOf('d')) == -1
				&& (format.indexOf('i')) == -1) {
			return (false);
		}
		return (true);
	}

	public void setFormat(String frmt) {
		format = frmt;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int wdt) {
		width = wdt;
	}

	public int getRowspan() {
		return rowspan;
	}

	public void setRowspan(int rs) {
		rowspan = rs;
	}

	public String getAttributes() {
		return sAttr;
	}

	public void setAttributes(String attr) {
		sAttr = attr;
	}

	public String getType() {
		return type;
	}

	public void setType(String typ) {
		type = typ;
	}

	public void addEditOption(Object key, String text) {
		// The map is created on first add, and an existing key keeps its first text, unlike
		// addMenuItem which overwrites.
		if (editOps == null) {
			editOps = new HashMap<Object, String>();
		}
		if (editOps.containsKey(key)) {
			return;
		}
		editOps.put(key, text);
	}

	public void removeEditOption(Object key) {
		if (editOps == null) {
			return;
		}
		if (editOps.containsKey(key)) {
			editOps.remove(key);
		}
	}

	public void removeAllEditOptions() {
		if (editOps == null) {
			return;
		}
		editOps.clear();
	}

	/**
	 * 
	 * @return Options list count
	 */
	public int getEditOptonCount() {
		if (editOps == null) {
			return 0;
		}
		return editOps.size();
	}

	public HashMap<Object, String> getEditOptions() {
		// The caller always gets its own map, empty if no option was ever added, so changing it
		// leaves the column unchanged.
		if (editOps == null) {
			return new HashMap<Object, String>();
		}
		return new HashMap<Object, String>(editOps);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getFontColor() {
		return fontColor;
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	public Image getImage() {
		return img;
	}

	public void setImage(Image img) {
		this.img = img;
	}

	public String getDpObject() {
		return dpObject;
	}

	public void setDpObject(String sObject) {
		dpObject = sObject;
	}

	public void setDpObjFld(String sFld) {
		dpObjFld = sFld;
	}

	public String getDpObjFld() {
		return dpObjFld;
	}

	public void setAggregate(String fld) {
		aggregate = fld;
	}

	public String getAggregate() {
		return aggregate;
	}

	public String getColorLabel() {
		return colorLabel;
	}

	public void setColorLabel(String colorLabel) {
		this.colorLabel = colorLabel;
	}
	
	public void addMenuItem(Object key,String txt){
		menu.put(key,txt);
	}
	public void clearMenu(){
		menu.clear();
	}
	public HashMap<Object, String> getMenu(){
		return menu;
	}
}
