/*
 * Wizard page that lists the tables of the wizard's source database in a checkable SWT table and
 * hands back the names the user leaves checked. onEnterPage refills the list from the source
 * connection's metadata with every row checked, the two buttons check or uncheck all rows, and
 * getTables collects the checked names in row order. createControl must run before the other
 * methods, since they all work on the table it creates.
 */
package com.ixvefen.ALEXL.JDBConverter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TablesPage extends WizardPage
{
    Table tblTables;

    public TablesPage(String pageName)
    {
        super(pageName);
        this.setTitle("Выбор таблиц");
        this.setDescription("Выберите таблицы для конвертации");
    }

    public TablesPage(String pageName, String title, ImageDescriptor titleImage)
    {
        // Sets no description, unlike the one-argument constructor.
        super(pageName, title, titleImage);
    }

    public void createControl(Composite parent)
    {
        Composite comp = new Composite(parent,SWT.NONE);
        // Two columns hold the two buttons side by side, while the table spans both through
        // horizontalSpan.
        GridLayout gl = new GridLayout(2,false);
        comp.setLayout(gl);
        // SWT.CHECK gives each row the checkbox that getTables reads; check state is separate from
        // row selection.
        tblTables = new Table(comp, SWT.FULL_SELECTION | SWT.BORDER | SWT.CHECK | SWT.MULTI);
        tblTables.setHeaderVisible(true);
        tblTables.setLinesVisible(true);
        TableColumn tc = new TableColumn(tblTables,SWT.LEFT);
        tc.setWidth(200);
        tc.setText("Таблица");
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        tblTables.setLayoutData(gd);
        Button btnSelAll = new Button(comp,SWT.PUSH);
        btnSelAll.setText("Отметить все");
        btnSelAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                setCheckedAll(true);
            }
        });
        Button btnDeSelAll = new Button(comp,SWT.PUSH);
        btnDeSelAll.setText("Снять все отметки");
        btnDeSelAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                setCheckedAll(false);
            }
        });
        this.setControl(comp);
    }

    public void setCheckedAll(boolean bCheck)
    {
        TableItem [] items = tblTables.getItems();
        for (int n = 0; n < items.length; n++)
            items[n].setChecked(bCheck);
    }

    public Vector getTables()
    {
        // Returns an empty Vector when no row is checked; its elements are the text of each
        // checked row.
        Vector vecTbl = new Vector();
        TableItem [] items = tblTables.getItems();
        for (int n = 0; n < items.length; n++)
            if(items[n].getChecked())
                vecTbl.add(items[n].getText());
        return vecTbl;
    }

    public void onEnterPage()
    {
        // Clearing first keeps re-entry from duplicating rows, and leaves the list empty when
        // there is no source connection.
        tblTables.removeAll();
        // Assumes this page belongs to a JDbConvWizard; the cast sits outside the try.
        Connection conn = ((JDbConvWizard) this.getWizard()).getSrcConn();
        if(conn==null)
            return;
        try
        {
            DatabaseMetaData dbmd = conn.getMetaData();
            String sSUBD = dbmd.getDatabaseProductName();
            String sUser = dbmd.getUserName();
            // A null schema applies no schema filter to getTables.
            String schema = null;
            // Oracle lists tables of all schemas, so restrict to the current user's
            if(sSUBD.equalsIgnoreCase("ORACLE"))
                schema = sUser;
            // The null catalog and name pattern match everything; the type filter keeps plain
            // tables and drops views and other types.
            ResultSet rs = dbmd.getTables(null,schema,null,new String[] {"TABLE"});
            while(rs.next())
            {
                TableItem ti = new TableItem(tblTables,SWT.NONE);
                ti.setText(rs.getString("TABLE_NAME"));
                ti.setChecked(true);
            }
        }
        catch (Exception e)
        {
            // Rows added before the failure stay in the list.
            System.err.println(e.getMessage());
        }
    }
}
