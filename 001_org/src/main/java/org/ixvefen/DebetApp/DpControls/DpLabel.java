/*
 * Declares an entry point class whose main method does nothing.
 */
package org.ixvefen.DebetApp.DpControls;

public class DpLabel
{
	public static void main(String[] args)
	{

	}
}
