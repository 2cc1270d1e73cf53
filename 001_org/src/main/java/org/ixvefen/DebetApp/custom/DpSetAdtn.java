/*
 * Edits two optional attributes, PORT and COMPNAME, of a DOM element through a modal dialog. The
 * constructor builds the controls and calls setDefaults, which turns each non-empty attribute into
 * an unticked "use default" box with an enabled, pre-filled field. open then blocks in its own
 * event loop until the shell is disposed. Toggling a box only enables or disables its field, and
 * only onSave changes the element: a ticked box removes the attribute, an unticked one writes the
 * field's text. Cancel and the window's close button dispose the shell without touching the
 * element.
 */
package org.ixvefen.DebetApp.custom;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

public class DpSetAdtn {

    /**
     * The element is edited in place; its attributes are read once at construction and written
     * only on save.
     */
    Element orgEl;

    Display display;
    Shell shell;

    Label lblPort;
    Label lblName;

    Text txtPort;
    Text txtName;

    Button chkPort;
    Button chkName;

    Button btnSave;
    Button btnCnsl;

    Group grpPort;
    Group grpName;

    Composite bott;

    public DpSetAdtn(Element org) {
        orgEl = org;
        display = Display.getDefault();
        // The currently active shell becomes the parent; when none is active, SWT creates a
        // top-level shell instead.
        shell = new Shell(display.getActiveShell(), SWT.TITLE | SWT.BORDER | SWT.CLOSE | SWT.APPLICATION_MODAL);
        GridLayout layout = new GridLayout();
        // Three columns: the groups span all three, and Save and Cancel share the bottom row.
        layout.numColumns = 3;
        shell.setLayout(layout);
        shell.setText(Messages.getString("DpSetOrgs.CUSTOM"));

        grpPort = new Group(shell, SWT.NONE);
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = 3;
        grpPort.setLayoutData(data);
        grpPort.setText(Messages.getString("DpSetOrgs.PORT_SETTINGS"));
        GridLayout portlay = new GridLayout();
        portlay.numColumns = 4;
        // Four columns: the checkbox spans the whole first row, and the label and field take the
        // first two cells of the next.
        grpPort.setLayout(portlay);

        chkPort = new Button(grpPort, SWT.CHECK);
        chkPort.setText(Messages.getString("DpSetOrgs.USE_DEFAULT"));
        // Ticked means the default is used, so the field starts disabled; setDefaults may reverse
        // both when a value is stored.
        chkPort.setSelection(true);
        data = new GridData();
        data.horizontalAlignment = GridData.BEGINNING;
        data.horizontalSpan = 4;
        chkPort.setLayoutData(data);
        chkPort.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onPort();
            }
        });

        lblPort = new Label(grpPort, SWT.NONE);
        lblPort.setText(Messages.getString("DpSetOrgs.PORT2"));

        txtPort = new Text(grpPort, SWT.BORDER);
        txtPort.setEnabled(false);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = 1;
        data.horizontalAlignment = GridData.FILL;
        txtPort.setLayoutData(data);
        // An empty insertion, as from Backspace or Delete, also matches [0-9]*, so deleting still
        // works, while a paste such as "80a" is refused as a whole.
        txtPort.addVerifyListener(new VerifyListener() {
            @Override
            public void verifyText(VerifyEvent e) {
                // only digits may be typed or pasted
                e.doit = String.valueOf(e.text).matches("[0-9]*");
            }
        });

        grpName = new Group(shell, SWT.NONE);
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = 3;
        grpName.setLayoutData(data);
        grpName.setText(Messages.getString("DpSetOrgs.COMP_NAME"));
        GridLayout namelay = new GridLayout();
        namelay.numColumns = 4;
        grpName.setLayout(namelay);

        chkName = new Button(grpName, SWT.CHECK);
        chkName.setText(Messages.getString("DpSetOrgs.USE_DEFAULT"));
        chkName.setSelection(true);
        data = new GridData();
        data.horizontalAlignment = GridData.BEGINNING;
        data.horizontalSpan = 4;
        chkName.setLayoutData(data);
        chkName.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onName();
            }
        });

        lblName = new Label(grpName, SWT.NONE);
        lblName.setText(Messages.getString("DpSetOrgs.NAME"));

        txtName = new Text(grpName, SWT.BORDER);
        txtName.setEnabled(false);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = 1;
        data.horizontalAlignment = GridData.FILL;
        txtName.setLayoutData(data);

        btnSave = new Button(shell, SWT.PUSH);
        btnSave.setText(Messages.getString("DpSetOrgs.SAVE"));
        data = new GridData();
        // Grabbing the spare width with END alignment pushes Save, and Cancel beside it, toward
        // the right edge.
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = GridData.END;
        btnSave.setLayoutData(data);
        btnSave.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onSave();
            }
        });

        btnCnsl = new Button(shell, SWT.PUSH);
        btnCnsl.setText(Messages.getString("DpSetOrgs.CANCEL"));
        btnCnsl.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onCnsl();
            }
        });

        setDefaults();
    }

    /**
     * Blocks the caller until Save, Cancel or the close button disposes the shell; afterwards the
     * element holds the result.
     */
    public void open() {
        shell.pack();
        shell.open();
        while (!shell.isDisposed()) {
            if (!shell.getDisplay().readAndDispatch()) {
                shell.getDisplay().sleep();
            }
        }
    }

    private void onCnsl() {
        shell.dispose();
    }

    private void onSave() {
        // An unticked box saves the field as is, even when empty; an empty PORT reads as absent in
        // setDefaults, so the next dialog shows the default ticked again.
        if (!chkPort.getSelection()) {
            orgEl.setAttribute("PORT", txtPort.getText());
        } else {
            orgEl.removeAttribute("PORT");
        }
        if (!chkName.getSelection()) {
            orgEl.setAttribute("COMPNAME", txtName.getText());
        } else {
            orgEl.removeAttribute("COMPNAME");
        }
        shell.dispose();
    }

    /**
     * Keeps the field editable exactly when the default is not in use; the listener calls this
     * after the selection has already changed.
     */
    private void onPort() {
        txtPort.setEnabled(!chkPort.getSelection());
    }

    private void onName() {
        txtName.setEnabled(!chkName.getSelection());
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so only a stored non-empty
     * value unticks the box. For example, PORT="8080" shows 8080 in an enabled field, while no
     * PORT leaves the default ticked and the field disabled.
     */
    private void setDefaults() {
        String sPort = orgEl.getAttribute("PORT");
        String sName = orgEl.getAttribute("COMPNAME");
        if (!sPort.equals("")) {
            txtPort.setText(sPort);
            txtPort.setEnabled(true);
            chkPort.setSelection(false);
        }
        if (!sName.equals("")) {
            txtName.setText(sName);
            txtName.setEnabled(true);
            chkName.setSelection(false);
        }
    }
}
