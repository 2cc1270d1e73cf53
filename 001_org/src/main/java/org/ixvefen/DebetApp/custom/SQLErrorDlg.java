/*
 * Shows database errors to the user. The showError overload that takes a query switches to the UI
 * thread and opens a modal window showing the query and the error message, with OK and Copy
 * buttons. It does not return until that window is closed. The overload without a query shows a
 * standard error box instead.
 */
package org.ixvefen.DebetApp.custom;

import org.ixvefen.AlexL.JDBCManager.IErrorViewer;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SQLErrorDlg implements IErrorViewer {

	protected void open(final String sqlQuery, final String errMsg) {

		Display display = Display.getDefault();
		// The window is parented to whatever shell is active and is application-modal, so the rest
		// of the application stays blocked while it is shown.
		final Shell shellerr = new Shell(display.getActiveShell(),
				SWT.CLOSE | SWT.RESIZE | SWT.APPLICATION_MODAL	);

		shellerr.setText(Messages.getString("SQLErrorDlg.PLUGNAME")); //$NON-NLS-1$
		//Sets shell parameters
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		shellerr.setLayout(gridLayout);

		//Creates label with static text
		Label label = new Label(shellerr, SWT.WRAP);
		label.setText(Messages.getString("SQLErrorDlg.SQLERROR")); //$NON-NLS-1$
		GridData gridata = new GridData();
		gridata.horizontalAlignment = GridData.CENTER;
		gridata.verticalAlignment = GridData.CENTER;
		gridata.grabExcessHorizontalSpace = true;
		gridata.heightHint = 30;
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		

		
		// The query box takes all spare height and width, so it grows when the window is resized.
		// The error box below it keeps a fixed hint height.
		final Text textsql = new Text(shellerr, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.BORDER);
		textsql.setText(sqlQuery);
		gridata = new GridData();
		gridata.horizontalAlignment = SWT.FILL;
		gridata.verticalAlignment = SWT.FILL;
		gridata.grabExcessVerticalSpace = true;
		gridata.grabExcessHorizontalSpace = true;
		textsql.setLayoutData(gridata);

		final Text texterr = new Text(shellerr, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.BORDER);
		texterr.setText(errMsg);
		gridata = new GridData();
		gridata.horizontalAlignment = SWT.FILL;
		gridata.grabExcessHorizontalSpace = true;
		// The hints ask for about three lines of error text at roughly the window's width. The
		// window itself is later sized to 550 by 300.
		gridata.heightHint = 50;
		gridata.widthHint = 500;
		texterr.setLayoutData(gridata);

		//Creates composite for two buttons - OK and Copy
		Composite compos = new Composite(shellerr, SWT.NONE);
		gridata = new GridData();
		gridata.horizontalAlignment = SWT.FILL;
		gridata.grabExcessHorizontalSpace = true;
		FormLayout compositLayout = new FormLayout();
		compositLayout.marginHeight = 5;
		compositLayout.marginWidth = 4;
		compos.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		compos.setLayout(compositLayout);

		//creates OK button
		Button buttonok = new Button(compos, SWT.FLAT | SWT.PUSH);
		buttonok.setText(Messages.getString("SQLErrorDlg.OK")); //$NON-NLS-1$
		buttonok.setFocus();
		buttonok.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent arg0) {
				shellerr.close();

			}

		});
		FormData data = new FormData();
		data.width = 100;
		data.left = new FormAttachment(0, 0);

		buttonok.setLayoutData(data);

		//creates  Copy button
		Button buttoncopy = new Button(compos, SWT.FLAT | SWT.PUSH);
		buttoncopy.setText(Messages.getString("SQLErrorDlg.COPY")); //$NON-NLS-1$
		buttoncopy.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent arg0) {
				// Copies only the query text, not the error message. If the query is empty,
				// nothing is placed on the clipboard.
				Clipboard cb = new Clipboard(Display.getDefault());
				String data = textsql.getText();
				if (data.length() > 0) {
					cb.setContents(new Object[] { data },
							new Transfer[] { TextTransfer.getInstance() });
				}

			}

		});
		data = new FormData();
		data.width = 100;
		// The Copy button sits 5 pixels to the right of OK. Both buttons are 100 pixels wide.
		data.left = new FormAttachment(buttonok, 5, SWT.DEFAULT);
		buttoncopy.setLayoutData(data);

		shellerr.setSize(550, 300);
		shellerr.open();

		// This nested event loop keeps open from returning until the window is disposed, whether
		// by OK or by the close box.
		while (!shellerr.isDisposed()) {
			if (!display.readAndDispatch())
				shellerr.getDisplay().sleep();
		}
	}

	public void showError(final String sSQl, final Exception ex) {
		// syncExec lets showError be called from a background thread. The calling thread waits
		// until the dialog has been closed.
		Display.getDefault().syncExec(new Runnable() {

			public void run() {
				open(sSQl, ex.getLocalizedMessage());
			}
		});
	}

	public void showError(Exception ex) {
		Display display = Display.getDefault();
		Shell actShell = null; 
		// With no display or no active shell, the error box opens without a parent.
		if(display != null)
			actShell = display.getActiveShell();
		MessageDialog.openError(actShell, "DBManager", ex.getLocalizedMessage()); //$NON-NLS-1$
		
	}

}
