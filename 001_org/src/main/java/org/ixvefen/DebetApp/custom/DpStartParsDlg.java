/*
 * Shows a modal SWT dialog for editing startup settings: the working directory, local port, client
 * mode and server host and port. The constructor builds the widgets, fills them from the
 * application's shared DpSysProperties, then calls onApply so the fields start locked until the
 * settings password matches. Apply re-checks the password and toggles which fields can be edited.
 * Save validates the directory, writes every value back into DpSysProperties and disposes the
 * shell, while Cancel disposes it without writing. open() runs the event loop until the shell is
 * disposed, so it blocks its caller.
 */
package org.ixvefen.DebetApp.custom;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpSysProperties;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DpStartParsDlg {
	Shell shell;
	Display display;
	DebetApp app;

	Text txtScr;
	Text txtPwd;
	Button btnScr;
	Button btnApply;
	Button btnOK;
	Button btnCnsl;

	Text localPort;
	Button checkClient;
	Text serverHost;
	Text serverPort;

	class NumberVerifyListener implements VerifyListener {
		public void verifyText(VerifyEvent e) {
		}
	}

	public DpStartParsDlg(DebetApp app) {
		this.app = app;
		// The widgets must exist before fillWithDefs writes into them, so this order matters.
		initControlls();
		fillWithDefs();
	}

	private void fillWithDefs() {
		DpSysProperties props = app.getSysProp();
		txtScr.setText(app.getWrkDir());
		localPort.setText(String.valueOf(props.getLocalPort()));
		checkClient.setSelection(props.isClientMode());
		serverHost.setText(props.getServerHost());
		serverPort.setText(String.valueOf(props.getServerPort()));

		// The password box is still empty here, so unless it somehow matched, every editable field
		// starts disabled.
		onApply();
	}

	public void open() {
		shell.pack();
		shell.open();
		// Returns only after onSave, onCancel or the window's close button disposes the shell.
		while (!shell.isDisposed())
			if (!shell.getDisplay().readAndDispatch())
				shell.getDisplay().sleep();
	}

	private void initControlls() {
		display = Display.getDefault();
		// The shell is parented to app.getEclipse() and is application modal, so the rest of the
		// application is blocked while it is open.
		shell = new Shell(app.getEclipse(), SWT.APPLICATION_MODAL
				| SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("DpCustom.START_PARAM"));
		// Three columns: label, field and an optional button; fields without a button span two
		// columns to complete the row.
		shell.setLayout(new GridLayout(3, false));

		GridData gd = new GridData();
		Label lblPwd = new Label(shell, SWT.NONE);
		lblPwd.setText(Messages.getString("DpCustom.PASSWORD_FORSETTINGS"));
		txtPwd = new Text(shell, SWT.BORDER);
		txtPwd.setEchoChar('*');
		gd.widthHint = 100;
		txtPwd.setLayoutData(gd);

		btnApply = new Button(shell, SWT.PUSH);
		btnApply.setText(Messages.getString("DpCustom.APPLY"));
		btnApply.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				onApply();
			}
		});

		Label lblScr = new Label(shell, SWT.NONE);
		lblScr.setText(Messages.getString("DpCustom.TO_JDEBET"));
		txtScr = new Text(shell, SWT.BORDER);
		// Each control gets its own GridData, because a layout data object must not be shared
		// between controls.
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.widthHint = 350;
		txtScr.setLayoutData(gd);
		btnScr = new Button(shell, SWT.PUSH);
		btnScr.setText("...");
		btnScr.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				DirectoryDialog dd = new DirectoryDialog(shell);
				String sPath = dd.open();
				// The directory dialog returns null when the user cancels, and the current path is
				// then kept.
				if (null != sPath) {
					txtScr.setText(sPath);
				}
			}
		});
		gd = new GridData();
		gd.widthHint = 20;
		gd.heightHint = 20;
		gd.horizontalAlignment = SWT.BEGINNING;
		btnScr.setLayoutData(gd);

		Label lblLocPort = new Label(shell, SWT.NONE);
		lblLocPort.setText(DebetApp.UR(Messages
				.getString("DpStartParsDlg.LOCAL_PORT_UR")));
		localPort = new Text(shell, SWT.BORDER);
		gd = new GridData();
		gd.widthHint = 100;
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = SWT.BEGINNING;
		localPort.setLayoutData(gd);

		checkClient = new Button(shell, SWT.CHECK);
		checkClient.setText(Messages.getString("DpStartParsDlg.RUN_AS_CLIENT"));
		checkClient.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// This fires only when the checkbox is enabled, which onApply allows only after
				// the password matches.
				serverHost.setEnabled(checkClient.getSelection());
				serverPort.setEnabled(checkClient.getSelection());
				super.widgetSelected(e);
			}
		});
		gd = new GridData();
		gd.horizontalSpan = 3;
		gd.horizontalAlignment = SWT.BEGINNING;
		checkClient.setLayoutData(gd);

		Label lblSrvHost = new Label(shell, SWT.NONE);
		lblSrvHost.setText(DebetApp.UR(Messages
				.getString("DpStartParsDlg.SERVER_PORT_UR")));
		serverHost = new Text(shell, SWT.BORDER);
		gd = new GridData();
		gd.widthHint = 120;
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = SWT.BEGINNING;
		serverHost.setLayoutData(gd);
		// Both server fields start disabled here; onApply, called from fillWithDefs, sets their
		// real state.
		serverHost.setEnabled(false);

		Label lblSrvPort = new Label(shell, SWT.NONE);
		lblSrvPort.setText(DebetApp.UR(Messages
				.getString("DpStartParsDlg.SERVER_PORT_UR")));
		serverPort = new Text(shell, SWT.BORDER);
		gd = new GridData();
		gd.widthHint = 100;
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = SWT.BEGINNING;
		serverPort.setLayoutData(gd);
		serverPort.setEnabled(false);

		btnOK = new Button(shell, SWT.PUSH);
		btnOK.setText(Messages.getString("DpCustom.SAVE"));

		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.END;
		gd.horizontalSpan = 2;
		btnOK.setLayoutData(gd);
		btnOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				onSave();
			}
		});

		btnCnsl = new Button(shell, SWT.PUSH);
		btnCnsl.setText(Messages.getString("DpCustom.CANCEL"));
		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		btnCnsl.setLayoutData(gd);
		btnCnsl.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				onCansel();
			}
		});

	}

	// settings become editable only after the settings password (SETTINGSPWD of debet.ini) is entered
	private void onApply() {
		String sPwd = app.getSysProp().getSettingsPassword();
		// An empty configured password never unlocks anything, not even an empty entry. For
		// example, with "abc" configured, typing "abc" unlocks and typing "" does not.
		boolean isPwd = !sPwd.isEmpty() && sPwd.equals(txtPwd.getText());
		txtScr.setEditable(isPwd);
		btnScr.setEnabled(isPwd);
		btnOK.setEnabled(isPwd);

		localPort.setEnabled(isPwd);
		checkClient.setEnabled(isPwd);
		// The server fields need both a matching password and client mode.
		serverHost.setEnabled(isPwd && checkClient.getSelection());
		serverPort.setEnabled(isPwd && checkClient.getSelection());
	}

	private void onSave() {
		boolean valid = app.isValidDir(txtScr.getText());
		// On an invalid directory, only a warning is shown; nothing is saved and the dialog stays
		// open.
		if (!valid) {
			MessageDialog.openWarning(shell, Messages
					.getString("DpCustom.WRONG_PATH"), Messages
					.getString("DpCustom.DIRECTORY")
					+ txtScr.getText() + Messages.getString("DpCustom.NOT_EXISTS"));
		} else {
			String src = txtScr.getText();
			// A separator is added only if neither kind ends the path: "C:\data" gives script path
			// "C:\data/scripts/", while "/opt/x/" gives "/opt/x/scripts/".
			if (!src.endsWith("/") && !src.endsWith("\\"))
				src += "/";
			String scriptPath = src + "scripts/";
			app.getSysProp().setScriptPath(scriptPath);
			app.getSysProp().setWorkDir(src);
			// Empty, non-numeric or out-of-int-range text such as "abc" or "99999999999" throws,
			// and the port is stored as 0. There is no range check, so 70000 is stored as is.
			try {
				app.getSysProp().setLocalPort(
						Integer.parseInt(localPort.getText()));
			} catch (Exception e) {
				app.getSysProp().setLocalPort(0);
			}
			app.getSysProp().setClientMode(checkClient.getSelection());
			// The host and port are saved even when client mode is off and their fields are
			// disabled.
			app.getSysProp().setServerHost(serverHost.getText());
			try {
				app.getSysProp().setServerPort(
						Integer.parseInt(serverPort.getText()));
			} catch (Exception e) {
				app.getSysProp().setServerPort(0);
			}
			// Disposing the shell ends the loop in open().
			shell.dispose();
		}
	}

	/**
	 * Discards all edits, since only onSave writes to DpSysProperties.
	 */
	private void onCansel() {
		shell.dispose();
	}
}
