/*
 * Asks for a user name and password in a modal shell that open creates itself. The shell shows an
 * image, a user field prefilled from setLogin, a masked password field, and OK and Cancel buttons.
 * open then runs a local event loop until the shell is disposed and returns the result field. OK
 * copies both fields into sLogin and sPass and sets the result to OK, Cancel sets it to CANCEL,
 * and callers read getLogin and getPass after open returns.
 */
package org.ixvefen.DebetApp.custom;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DpPasswDialog extends Dialog    
{
    /**
     * These are the values open returns.
     */
    public static final int OK = 1;
    public static final int CANCEL = 0;

    public DpPasswDialog(Shell parent)
    {
        super(parent);
    }
    /**
     * Starts as CANCEL, so closing the window from its title bar on a first open reports CANCEL.
     */
    private int result = CANCEL;
    private Shell shell;
    /**
     * Preset through setLogin to prefill the user field, and overwritten only when OK is pressed.
     */
    private String sLogin = ""; //$NON-NLS-1$
    private String sPass = ""; //$NON-NLS-1$
    private Text loginTxt;
    private Text passwTxt;

    public DpPasswDialog(Shell parent, int style)
    {
        super(parent, style);
    }

    public int open()
    {
        // Uses the default prompt from Messages as the window title.
        return open(Messages.getString("DpPasswDialog.ENTER_USPWD")); //$NON-NLS-1$
    }

    public int open(String text)
    {
        // Create the dialog window
        Shell parent = getParent();
        shell = new Shell(parent, SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.ON_TOP | SWT.APPLICATION_MODAL);

        Rectangle rect = Display.getDefault().getPrimaryMonitor().getClientArea();
        if (shell != null) {
            // Positions the shell against the client area of the parent's monitor.
            rect = parent.getMonitor().getClientArea();
        }
        // The shell is placed just left of and above the centre; for a 1920x1080 area it starts at
        // (860, 490). The 10x10 size is only temporary, because pack sets the real size.
        shell.setBounds(rect.width / 2 - 100, rect.height / 2 - 50, 10, 10);

        shell.setText(text);

        buildDialog();
        shell.pack();
        shell.open();
        // With a prefilled user name, the cursor goes straight to the password field.
        if (!loginTxt.getText().equals("")) //$NON-NLS-1$
        {
            passwTxt.setFocus();
        }
        Display display = parent.getDisplay();
        // Keeps open from returning until OK, Cancel or the title bar closes and disposes the
        // shell.
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }

        return this.result;
    }

    public void buildDialog()
    {
        Font font = new Font(shell.getDisplay(), "Arial", 10, SWT.NONE); //$NON-NLS-1$
        // Uses three columns: the image spans three rows in the first column, and each label and
        // field pair fills the other two.
        shell.setLayout(new GridLayout(3, false));
        GridData gd = new GridData();


        gd.verticalSpan = 3;
        Label lbl = new Label(shell, SWT.WRAP);
        ImageData id = new ImageData(DebetApp.getAppPlugLoc() + "icons/3D65KeyG.jpg"); //$NON-NLS-1$
        // The palette entry matching RGB(214,214,206) becomes the transparent pixel, so that
        // background colour of the image is not drawn.
        int whitePixel = id.palette.getPixel(new RGB(214, 214, 206));
        id.transparentPixel = whitePixel;

        lbl.setLayoutData(gd);
        lbl.setImage(new Image(null, id));

        Label lblUs = new Label(shell, SWT.WRAP);
        lblUs.setText(DebetApp.UR(Messages.getString("DpPasswDialog.USER"))); //$NON-NLS-1$

        loginTxt = new Text(shell, SWT.BORDER | SWT.SINGLE);
        gd = new GridData();
        gd.widthHint = 100;
        loginTxt.setFont(font);
        loginTxt.setLayoutData(gd);
        loginTxt.setText(sLogin);

        Label lblPass = new Label(shell, SWT.WRAP);
        lblPass.setText(DebetApp.UR(Messages.getString("DpPasswDialog.PASSWORD"))); //$NON-NLS-1$

        passwTxt = new Text(shell, SWT.BORDER | SWT.SINGLE);
        passwTxt.setFont(font);
        // Masks the typed password with asterisks.
        passwTxt.setEchoChar('*');
        gd = new GridData();
        gd.widthHint = 100;
        passwTxt.setLayoutData(gd);

        if (sLogin.equals("")) //$NON-NLS-1$
        {
            loginTxt.setFocus();
        } else
        {
            passwTxt.setFocus();
        }


        Composite btnComp = new Composite(shell, SWT.NONE);
        gd = new GridData();
        gd.horizontalSpan = 3;
        gd.horizontalIndent = 20;
        gd.horizontalAlignment = GridData.END;
        btnComp.setLayoutData(gd);
        btnComp.setLayout(new RowLayout());

        Button btnOk = new Button(btnComp, SWT.PUSH);
        btnOk.setText(DebetApp.UR(Messages.getString("DpPasswDialog.OK"))); //$NON-NLS-1$
        // As the default button, OK also fires when Enter is pressed.
        shell.setDefaultButton(btnOk);

        btnOk.addSelectionListener(new SelectionAdapter()
        {

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
             */
            public void widgetSelected(SelectionEvent e)
            {
                // Values are copied only here, so after Cancel, getLogin still returns the preset
                // name and getPass still returns the last accepted value.
                sLogin = loginTxt.getText();
                sPass = passwTxt.getText();
                result = OK;
                // Closing disposes the shell, which ends the event loop in open.
                shell.close();
            }
        });

        Button btnCancel = new Button(btnComp, SWT.PUSH);
        btnCancel.setText(DebetApp.UR(Messages.getString("DpPasswDialog.CANCEL"))); //$NON-NLS-1$

        btnCancel.addSelectionListener(new SelectionAdapter()
        {

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
             */
            public void widgetSelected(SelectionEvent e)
            {

                result = CANCEL;
                shell.close();
            }
        });
    }

    /**
     *
     * @return login
     */
    public String getLogin()
    {
        return sLogin;
    }

    /**
     * Must be called before open to take effect; a non-empty value also moves focus to the
     * password field.
     */
    public void setLogin(String login)
    {
        this.sLogin = login;
    }

    /**
     *
     * @return password
     */
    public String getPass()
    {
        return sPass;
    }
}
