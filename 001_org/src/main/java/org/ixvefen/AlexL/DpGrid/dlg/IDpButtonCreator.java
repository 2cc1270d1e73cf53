/*
 * Callback that lets implementers place their own buttons inside a supplied SWT Composite.
 */
package org.ixvefen.AlexL.DpGrid.dlg;

import org.eclipse.swt.widgets.Composite;

public interface IDpButtonCreator {

	public abstract void createButtons(Composite parent);

}
