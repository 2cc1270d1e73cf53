// Stand-in for the draw2d example tree's PageNode (draw2d examples are not served by any registry): a
// bordered label node of the tree, highlighted when selected; written from its callers (DpDraw2DTree, DpSchema).
package org.eclipse.draw2d.examples.tree;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;

public class PageNode extends Label {
	public PageNode(String text) {
		super(text);
		setOpaque(true);
		setBorder(new CompoundBorder(new LineBorder(ColorConstants.gray), new MarginBorder(2, 6, 2, 6)));
		setSelected(false);
	}

	public void setSelected(boolean selected) {
		setBackgroundColor(selected ? ColorConstants.menuBackgroundSelected : ColorConstants.white);
		setForegroundColor(selected ? ColorConstants.menuForegroundSelected : ColorConstants.black);
	}
}
