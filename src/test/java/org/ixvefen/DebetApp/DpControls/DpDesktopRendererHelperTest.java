/*
 * getBestSize fits an image into a cell without enlarging it and keeps its proportions (100x200
 * into 64x50 scales by 50/200 to 25x50), and getShift centres it ((64-32)/2 is 16).
 */
package org.ixvefen.DebetApp.DpControls;

import static org.junit.Assert.*;

import org.eclipse.swt.graphics.Point;
import org.junit.Test;

public class DpDesktopRendererHelperTest {

	@Test
	public void iconImagesShrinkToTheirCellKeepingProportionsAndAreCentered() {
		assertEquals(new Point(32, 32), DpDesktopRendererHelper.getBestSize(32, 32, 64, 50));
		assertEquals(new Point(64, 32), DpDesktopRendererHelper.getBestSize(128, 64, 64, 50));
		assertEquals(new Point(25, 50), DpDesktopRendererHelper.getBestSize(100, 200, 64, 50));
		assertEquals("no room, nothing drawn", new Point(0, 0), DpDesktopRendererHelper.getBestSize(32, 32, -2, 50));
		assertEquals(16, DpDesktopRendererHelper.getShift(64, 32));
	}
}
