// Stand-in for the draw2d example tree's TreeRoot (draw2d examples are not served by any registry): the top
// branch of the tree, holding the compression (tighter indents and gaps) of the whole tree; written from its
// callers (DpDraw2DTree).
package org.eclipse.draw2d.examples.tree;

import java.util.List;

import org.eclipse.draw2d.IFigure;

public class TreeRoot extends TreeBranch {
	boolean compression;

	public TreeRoot(IFigure title) {
		super(title);
	}

	public void setCompression(boolean compression) {
		this.compression = compression;
	}

	public void invalidateTree() {
		invalidateAll(this);
	}

	private static void invalidateAll(IFigure f) {
		f.invalidate();
		for (Object child : (List<?>) f.getChildren())
			invalidateAll((IFigure) child);
	}
}
