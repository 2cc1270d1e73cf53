/*
 * Builds the window that shows the progress of a data conversion. It holds a wrapping status
 * label, a progress bar whose maximum is the number of entries in vecTbl, and a three-column
 * status table. The caller fills status rows through setInfo and moves the bar through
 * setProgresPos. open() then runs the SWT event loop and blocks until the shell is disposed,
 * either by the Close button or by close(). Both update methods swallow exceptions, so a bad row
 * index or a disposed widget has no visible effect.
 */
package com.ixvefen.ALEXL.JDBConverter;

import java.sql.Connection;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class DpConvDialog {

	private Shell shell;
	
	Vector vecTbl;
	Connection srcConn;
	Connection dstConn;
	
	Table statusTbl;
	ProgressBar progr;
	Label statusLbl;
	
	public DpConvDialog ( Shell parentShell, Vector vecTbl, Connection srcConn, Connection dstConn ) {
		
		this.vecTbl  = vecTbl;
		this.srcConn = srcConn;
		this.dstConn = dstConn;
		
		shell = new Shell ( parentShell , SWT.TITLE );
		shell.setLayout ( new GridLayout ( 2 , false ) );
		shell.setText ("Конвертация данных");
		
		statusLbl = new Label (shell , SWT.WRAP );
		progr = new ProgressBar( shell , SWT.HORIZONTAL);
		
		GridData gd = new GridData ();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.horizontalSpan = 2;
		gd.widthHint = 400;
		statusLbl.setLayoutData(gd);
		
		gd = new GridData ();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.horizontalSpan = 2;
		gd.widthHint = 400;
		progr.setLayoutData(gd);
		
		// With one step per table, a value of n means n tables are finished. For example, with 4
		// tables the bar is full once setProgresPos(4) is called.
		progr.setMaximum( vecTbl.size() );
		
		statusTbl = new Table(shell , SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER );
		statusTbl.setLinesVisible(true);
		
		// The narrow first column is never written by setInfo, which fills only columns 1 and 2.
		TableColumn tic = new TableColumn ( statusTbl , SWT.CENTER );
		tic.setWidth( 17 );
		
		TableColumn tac = new TableColumn ( statusTbl , SWT.LEFT );
		tac.setWidth( 380 );
		
		// The status column gets no fixed width, because setInfo packs it after every update so
		// that it fits the longest status word.
		new TableColumn ( statusTbl , SWT.LEFT );
		
		gd = new GridData ();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		gd.horizontalSpan = 2;
		gd.heightHint = 150;
		
		statusTbl.setLayoutData(gd);
		
		// three status rows per table: creation, indexes, row copying
		statusTbl.setItemCount( vecTbl.size() * 3 );
		
		Button btnClose = new Button ( shell , SWT.PUSH);
		btnClose.setText("Закрыть");
		btnClose.addSelectionListener( new SelectionAdapter () {
			
			public void widgetSelected ( SelectionEvent e ) {
			
				shell.close();
			}
		});

		Button btnStop = new Button ( shell , SWT.PUSH);
		btnStop.setText("Прервать");
	}

	public void setProgresPos ( int n ) {
		try {
			progr.setSelection(n);
		}
		catch ( Exception e ) {}
	}

	/**
	 * nRow indexes the rows created by setItemCount. For example, phase 1 of the third table
	 * (index 2) is row 2*3+1 = 7. An index outside that range makes getItem throw, and the catch
	 * below ignores it.
	 */
	public void setInfo ( int nRow , String sText , int status ) {
		
		try {
			statusTbl.getItem(nRow).setText(1,sText);
			
			String sStat = "";
			
			// -1 means error, 0 means done and 1 means in progress. Any other code leaves the
			// status cell empty.
			switch ( status ) {
				
				case -1:
					sStat = "Ошибка";
					break;
				case 0:
					sStat = "Завершено";
					break;
				case 1:
					sStat = "В процессе";
					break;
			}
			statusTbl.getItem(nRow).setText(2,sStat);
			statusTbl.getColumn(2).pack();
		}
		catch ( Exception e ) {}
	}

	public void open() {
		
		shell.open();
		// pack runs after open so the shell sizes itself to the width and height hints set above.
		shell.pack();
		
		while ( !shell.isDisposed() ) {
			
			if ( !shell.getDisplay().readAndDispatch() )
				shell.getDisplay().sleep();
		}
	}

	public void close ( ) {
		shell.close();
	}

	public void setCaption ( String caption ) {
		shell.setText(caption);
	}
}
