// Stand-in for the draw2d example tree's TreeBranch (draw2d examples are not served by any registry): a
// node figure with a contents pane of child branches laid out below it, indented and joined by lines,
// that can be expanded and collapsed; written from its callers (DpDraw2DTree, DpSchema).
package org.eclipse.draw2d.examples.tree;

import java.util.List;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

public class TreeBranch extends Figure {
	final IFigure node;
	private final Figure contents = new Figure();
	private boolean expanded = true;

	/**
	 * Only one layout is offered: children always sit below the node, indented by indent(); the
	 * draw2d example's TreeBranch can also be built with a style, such as hanging, chosen at
	 * construction.
	 */
	public TreeBranch(IFigure title) {
		node = title;
		add(title);
		add(contents);
		contents.setLayoutManager(new ToolbarLayout(false));
		setLayoutManager(new AbstractLayout() {
			protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
				Dimension n = node.getPreferredSize();
				if (!showsContents()) return new Dimension(n);
				Dimension c = contents.getPreferredSize();
				return new Dimension(Math.max(n.width, indent() + c.width), n.height + gap() + c.height);
			}

			public void layout(IFigure container) {
				Rectangle r = getClientArea();
				Dimension n = node.getPreferredSize();
				node.setBounds(new Rectangle(r.x, r.y, n.width, n.height));
				contents.setVisible(showsContents());
				Dimension c = contents.getPreferredSize();
				contents.setBounds(new Rectangle(r.x + indent(), r.y + n.height + gap(), c.width, c.height));
			}
		});
	}

	private boolean showsContents() {
		return expanded && !contents.getChildren().isEmpty();
	}

	private boolean compressed() {
		for (IFigure f = this; f != null; f = f.getParent())
			if (f instanceof TreeRoot) return ((TreeRoot) f).compression;
		return false;
	}

	int indent() {
		return compressed() ? 12 : 24;
	}

	int gap() {
		return compressed() ? 2 : 6;
	}

	public IFigure getContentsPane() {
		return contents;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		if (this.expanded == expanded) return;
		this.expanded = expanded;
		revalidate();
		repaint();
	}

	public void expand() {
		setExpanded(true);
	}

	public void collapse() {
		setExpanded(false);
	}

	protected void paintFigure(Graphics g) {
		super.paintFigure(g);
		if (!showsContents()) return;
		g.setForegroundColor(ColorConstants.gray);
		Rectangle nb = node.getBounds();
		int x = nb.x + indent() / 2, bottom = nb.bottom();
		for (Object o : (List<?>) contents.getChildren()) {
			IFigure child = (IFigure) o;
			Rectangle cb = child instanceof TreeBranch ? ((TreeBranch) child).node.getBounds() : child.getBounds();
			int y = cb.y + cb.height / 2;
			g.drawLine(x, bottom, x, y);
			g.drawLine(x, y, cb.x, y);
		}
	}
}
