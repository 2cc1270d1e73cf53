/*
 * Callback contract through which a grid reports key presses and requests to run a list menu by
 * name.
 */
package org.ixvefen.AlexL.DpGrid;

import org.eclipse.swt.events.KeyEvent;

public interface DpGridActionListener
{
    public abstract void onKeyPress(KeyEvent keyevent);
    public abstract void runListMenu(String sMenuName);
}
