/*
 * Wizard page that collects a JDBC URL, user name and password for the database to copy data from.
 * Whenever any of the three fields loses focus, the page tries to open a connection with the
 * current values. On success it closes the connection it held before, stores the new one and
 * passes it to the wizard. On failure it shows the driver's message as the page error. The Next
 * button follows the result of the latest attempt.
 */
package com.ixvefen.ALEXL.JDBConverter;

import java.sql.Connection;
import java.sql.DriverManager;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class SrcPage extends WizardPage implements Listener
{
    /**
     * Its entries are URL templates with bracketed placeholders. The text is passed to the driver
     * exactly as typed, so the user must replace the placeholders.
     */
    Combo connStr;
    Text tbUser;
    Text tbPwd;
    /**
     * The last connection opened successfully. It is closed when a later attempt succeeds.
     */
    Connection conn;

    public SrcPage(String pageName)
    {
        super(pageName);
        this.setTitle("Источник данных");
        this.setDescription("Введите параметры соединения с базой данных откуда вы хотите скопировать данные");
    }

    public SrcPage(String pageName, String title, ImageDescriptor titleImage)
    {
        super(pageName, title, titleImage);
    }

    public void createControl(Composite parent)
    {
        Composite conParCtrl = new Composite(parent,SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        conParCtrl.setLayout(gl);

        new Label(conParCtrl,SWT.NONE).setText("Строка соединения");
        connStr = new Combo(conParCtrl,SWT.NONE);
        connStr.add("jdbc:odbc:[DNS]");
        connStr.add("jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ=[PATH];DriverID=22}");
        connStr.add("jdbc:mysql://[server]:3306/[database]");
        connStr.add("jdbc:mysql://[server]:3306/[database]?useUnicode=true&characterEncoding=[charset]");
        connStr.add("jdbc:oracle:thin:@[server]:1521:[database]");
        connStr.add("jdbc:oracle:oci:@[database]");
        connStr.add("jdbc:microsoft:sqlserver://[server]:1433;DatabaseName=[database_name]");
        connStr.add("jdbc:sybase:Tds:[server]:2638");
        // Each field triggers an attempt on focus loss, so one may run before the user name or
        // password has been typed.
        connStr.addListener(SWT.FocusOut, this);

        new Label(conParCtrl,SWT.NONE).setText("Пользователь");
        tbUser = new Text(conParCtrl,SWT.BORDER);
        tbUser.addListener(SWT.FocusOut, this);

        new Label(conParCtrl,SWT.NONE).setText("Пароль");
        tbPwd = new Text(conParCtrl,SWT.BORDER | SWT.PASSWORD);
        tbPwd.addListener(SWT.FocusOut, this);

        this.setControl(conParCtrl);
    }

    /**
     * Before any attempt the error is null, so a non-empty URL alone enables Next.
     */
    public boolean canFlipToNextPage()
    {
        if((this.getErrorMessage()==null) && !connStr.getText().equals(""))
            return true;
        else
            return false;
    }

    public void handleEvent(Event e)
    {
        try
        {
            Connection newConn = DriverManager.getConnection(connStr.getText(),tbUser.getText(),tbPwd.getText());
            // Errors while closing the old connection are ignored so they cannot cancel the switch
            // to the new one.
            if(conn != null && conn != newConn)
            {
                try
                {
                    conn.close();
                }
                catch(Exception closeEx)
                {
                }
            }
            conn = newConn;
            this.setErrorMessage(null);
            ((JDbConvWizard) this.getWizard()).setSrcConn(conn);
        }
        catch(Exception ex)
        {
            // The old connection stays in conn, and the wizard keeps the one it had.
            this.setErrorMessage(ex.getMessage());
        }
        // Runs on both success and failure so the buttons reflect the new error state.
        this.getWizard().getContainer().updateButtons();
    }

    /**
     * Always true, so only canFlipToNextPage controls moving on.
     */
    public boolean isPageComplete()
    {
        return true;
    }
}
