/*
 * Fills the given composite with one right-aligned Ok push button; pressing it hides the button's
 * shell instead of disposing it.
 */
package org.ixvefen.AlexL.DpGrid.dlg;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Метод по умолчанию для создания кнопок на форме
 */
class DefaultButtonCreator implements IDpButtonCreator
{
  @Override
	public void createButtons(final Composite cmpButt) {
		// A one-column grid gives the button its own row.
		cmpButt.setLayout(new GridLayout(1,false));
		final Button btnOk = new Button(cmpButt,SWT.PUSH);
		btnOk.setText("Ok");
		// END alignment plus grabbed horizontal space pushes the button to the right edge.
		GridData gd=new GridData(GridData.END,GridData.CENTER,true,false,1,1);
		gd.widthHint=50;
		gd.heightHint=19;
		btnOk.setLayoutData(gd);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Hiding leaves the shell and its widgets undisposed for later reuse.
				btnOk.getShell().setVisible(false);
			}
			});
	}
	}
