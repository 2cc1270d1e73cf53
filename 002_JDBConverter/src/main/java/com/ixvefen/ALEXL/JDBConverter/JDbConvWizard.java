/*
 * Wizard that collects a source and a destination JDBC connection, plus a set of tables, and then
 * opens a conversion dialog for them. The constructor loads several driver classes, and addPages
 * adds the source, destination and tables pages in that order. The two connections are stored
 * through the setters, and canFinish checks them.
 */
package com.ixvefen.ALEXL.JDBConverter;

import java.sql.Connection;
import java.util.Vector;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class JDbConvWizard extends Wizard implements INewWizard  {
	
	public  TablesPage tblPage;
	protected IStructuredSelection 	selection;
	protected IWorkbench 				   workbench;
	
	Connection srcConn = null;
	Connection dstConn = null;

	public JDbConvWizard() {
		
		// Each driver class is loaded and instantiated so it can register itself; a missing driver
		// only prints its message, so the wizard still builds with the others.
		String[] drivers = { "sun.jdbc.odbc.JdbcOdbcDriver", "oracle.jdbc.OracleDriver", "com.mysql.jdbc.Driver",
				"com.microsoft.jdbc.sqlserver.SQLServerDriver", "com.sybase.jdbc2.jdbc.SybDriver",
				"org.apache.derby.jdbc.EmbeddedDriver" };
		for ( String drv : drivers ) {
			try {
				Class.forName(drv).newInstance();
			} catch (Exception e) {
				System.err.println( e.getMessage() );
			}
		}
	}
	
	public void init ( IWorkbench workbench , IStructuredSelection selection ) {
		
		this.workbench = workbench;
		this.selection = selection;
	}
	
	public boolean performFinish () {
		
		Vector vectTbl = tblPage.getTables();
		
		// An empty table list closes the wizard without opening the dialog.
		if ( vectTbl.size() == 0 )
			return true;
		
		JDpConvDialog dlg = new JDpConvDialog( vectTbl ,  srcConn , dstConn );
		dlg.show();
		
		return true;
	}
	
	public void addPages () {
		
		SrcPage src = new SrcPage("Источник данных");
		addPage(src);
		
		DstPage dst = new DstPage("");
		addPage(dst);
		
		tblPage = new TablesPage("");
		addPage(tblPage);
		
		super.addPages();
	}

	public Connection getDstConn() {
		return dstConn;
	}

	public void setDstConn(Connection dstConn) {
		this.dstConn = dstConn;
	}

	public Connection getSrcConn() {
		return srcConn;
	}

	public void setSrcConn(Connection srcConn) {
		this.srcConn = srcConn;
	}
	
	public boolean canFinish() { 
		
		try {
			// An exception from isClosed counts as an unusable connection and disables Finish.
			if ( srcConn == null || srcConn.isClosed() ||
					 dstConn == null || dstConn.isClosed() )
				return false;
			
		}
		catch ( Exception e ) {
			return false;
		}
		
		// Even with both connections open, Finish stays disabled until the tables page is showing.
		if ( getContainer().getCurrentPage() == tblPage )
			return true;
		
		return false;
	}
}
