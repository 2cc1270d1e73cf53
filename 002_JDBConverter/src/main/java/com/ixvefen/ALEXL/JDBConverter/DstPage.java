/*
 * Is the wizard page for the destination database, reusing the inherited connection fields.
 * handleEvent connects with the entered URL, user and password and passes the connection to the
 * wizard as the destination. A failure shows the driver message as the page error.
 */
package com.ixvefen.ALEXL.JDBConverter;

import java.sql.Connection;
import java.sql.DriverManager;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Event;

public class DstPage extends SrcPage {

	public DstPage ( String pageName ) {
		super(pageName);
			
		setTitle("Получатель данных");
		setDescription("Введите параметры соединения с базой данных куда вы хотите скопировать данные" );
	}
	
	public DstPage ( String pageName, String title, ImageDescriptor titleImage ) {
		super( pageName, title, titleImage );
	}
	
	public void handleEvent ( Event e ) {

		try {
			// The new connection is opened first, so a failed attempt leaves the previous
			// connection and the wizard's destination unchanged.
			Connection newConn = DriverManager.getConnection(connStr.getText() , tbUser.getText() , tbPwd.getText());
			if ( conn != null ) {
				try { conn.close(); } catch ( Exception closeEx ) { }
			}
			conn = newConn;
			setErrorMessage(null);
			
			((JDbConvWizard)getWizard()).setDstConn(conn);
		}
		catch ( Exception ex ) {
			setErrorMessage( ex.getMessage() ); 
		}
		
		getWizard().getContainer().updateButtons();
	}
	
	public IWizardPage getNextPage () {
		
		TablesPage page = ((JDbConvWizard)getWizard()).tblPage;
		// Refreshes the tables page each time it is requested as the next page.
		page.onEnterPage();
		
		return page;
	}
}
