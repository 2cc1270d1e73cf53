package org.ixvefen.DebetApp.DpControls;

import org.eclipse.swt.graphics.Image;

/**
 * Icon of the DpDesktop: text, image, tooltip, selection, the position set by the user (xPos, yPos)
 * and the position it is drawn at (curXPos, curYPos)
 */
public class DpDesktopItem {
	public int xPos = 0, yPos = 0;
	public int curXPos = 0, curYPos = 0;
	private String text = "";
	private String tooltipText = null;
	private Image image = null;
	private boolean selected = false;
	private Object data = null;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public String getTooltipText() {
		return tooltipText;
	}

	public void setTooltipText(String tooltipText) {
		this.tooltipText = tooltipText;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
