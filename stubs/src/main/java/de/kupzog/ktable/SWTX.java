// Stand-in for KTable (de.kupzog.ktable), which no registry serves; written from the Debet Plus callers.
package de.kupzog.ktable;

import java.util.ArrayList;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class SWTX {
	/**
	 * Draws an image and text into a box. Alignment bits: 1 left, 4 right, 7 center; 16 top, 32 bottom,
	 * 48 middle; 0x900 wraps the text at the box width. The image stands left of the text (aligned itself
	 * when there is no text); the text is drawn transparent over what the caller filled.
	 */
	public static void drawTextImage(GC gc, String text, int textAlign, Image image, int imageAlign, int x, int y, int w, int h) {
		Rectangle clip = gc.getClipping();
		gc.setClipping(clip.intersection(new Rectangle(x, y, Math.max(0, w), Math.max(0, h))));
		if (text == null)
			text = "";
		if (image != null) {
			Rectangle b = image.getBounds();
			boolean alone = text.isEmpty();
			gc.drawImage(image, alone ? x + offset(imageAlign & 7, w - b.width) : x, y + offset((imageAlign & 48) >> 4, h - b.height));
			if (!alone) {
				x += b.width + 2;
				w -= b.width + 2;
			}
		}
		ArrayList<String> lines = new ArrayList<>();
		for (String l : text.split("\n", -1)) {
			String cur = null;
			for (String word : (textAlign & 0x900) != 0 ? l.split(" ", -1) : new String[] { l }) {
				String t = cur == null ? word : cur + " " + word;
				if (cur != null && gc.textExtent(t).x > w) {
					lines.add(cur);
					t = word;
				}
				cur = t;
			}
			lines.add(cur);
		}
		int lh = gc.getFontMetrics().getHeight(), ty = y + offset((textAlign & 48) >> 4, h - lh * lines.size());
		for (String l : lines) {
			gc.drawText(l, x + offset(textAlign & 7, w - gc.textExtent(l).x), ty, true);
			ty += lh;
		}
		gc.setClipping(clip);
	}

	/** Offset in the free room: 1 start; 2 or 4 end; 0, 3 or 7 center (the vertical bits come shifted down by 4). */
	private static int offset(int align, int room) {
		if (align == 3 || align == 7 || align == 0)
			return room / 2;
		return align == 2 || align == 4 ? room : 0;
	}
}
