/*
 * Gives every component in the array the widest preferred width among them, keeping each one's own
 * preferred height; an empty array changes nothing.
 */
package src;

import java.awt.Dimension;

import javax.swing.JComponent;

public class componentEditing 
{
	public static void sameSize(JComponent[] a) {
		int width=0;
		for (int i = 0; i < a.length; i++) {
			if (a[i].getPreferredSize().width > width) {
				width=a[i].getPreferredSize().width;
			}
		}
		for (int i = 0; i < a.length; i++) {
			a[i].setPreferredSize(new Dimension(width, a[i].getPreferredSize().height));
		}
	}
}
