/*
 * Shows at most one balloon tooltip per instance, anchored near the bottom-left corner of the
 * given control. showPop first closes any tip it showed before, then builds a new auto-hiding tip
 * whose icon follows the style constant, and logs the text when the application runs in test mode.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolTip;

public class DpPopUp {
	private Control parent;
	public static final int POP_INFO = 0;
	public static final int POP_TIP = 1;
	public static final int POP_HALT = 2;
	private ToolTip toolTip = null;

	public DpPopUp(Control parent) {
		this.parent = parent;
	}

	public void showPop(String sText, int popStyle) {
		close();

		int style = SWT.ICON_INFORMATION;
		// Only POP_HALT gets the error icon; POP_INFO, POP_TIP and any unknown value show the
		// information icon.
		switch (popStyle) {
		case POP_TIP:
			style = SWT.ICON_INFORMATION;
			break;
		case POP_HALT:
			style = SWT.ICON_ERROR;
			break;
		default:
			style = SWT.ICON_INFORMATION;
		}

		toolTip = new ToolTip(parent.getShell(), style | SWT.BALLOON | SWT.CLOSE);
		toolTip.setAutoHide(true);
		toolTip.setText(DebetApp.UR(sText));
		toolTip.setLocation(calcLocation());
		toolTip.setVisible(true);

		if (DebetApp.getDefault().isTest())
			DebetApp.getDefault().getTest().writeMsg("POPUP: " + DebetApp.UR(sText));
	}

	public void close() {
		if (toolTip != null && !toolTip.isDisposed())
			toolTip.setVisible(false);
		// The reference is dropped even if the tip was already disposed, so a repeated close does
		// nothing.
		toolTip = null;
	}

	private Point calcLocation() {
		Point retLoc = parent.toDisplay(0, 0);

		if (parent != null) {
			// For a control whose origin is at screen point (100,200) and whose height is 30, the
			// tip is placed at (110,225), just above its bottom edge.
			retLoc.x += 10;
			retLoc.y += parent.getBounds().height - 5;
		}

		return retLoc;
	}

}
