/*
 * Log4j appender that mirrors log messages into SWT Text controls. append turns each event's
 * message into a string, and doAppend drops it if it equals the previous one. Otherwise doAppend
 * queues a write on the default Display's UI thread and records the message as the last one.
 * Controls that throw are removed from the list.
 */
package org.ixvefen.messager;

import java.util.Vector;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class DpLogAppender extends AppenderSkeleton {
	private Vector< Text > logCtrls;
	private String lastText = "";

	public DpLogAppender() {
		logCtrls = new Vector< Text >();
	}

	public void addLogCtrl( Text newLogCtrl ) {
		logCtrls.add( newLogCtrl );
	}

	private synchronized String getLastText() {
		return lastText;
	}

	private synchronized void setLastText( String sText ) {
		lastText = sText;
		notifyAll(); //let them know that something happened we are listening
	}

	private void doAppend( final String sText ) {
		// Only consecutive repeats are dropped, so A, A, B, A shows A, B, A.
		if( !getLastText().equals( sText ) ) {
			// SWT widgets must be touched on the UI thread, so the write runs there later.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					// iterate over a copy so failing controls can be removed safely
					for ( Text logCtrl : new Vector< Text >( logCtrls ) ) {
						try {
							logCtrl.append( Text.DELIMITER + sText );
						} catch ( Exception e ) {
							logCtrls.remove( logCtrl );
						}
					}
				}
			});
			setLastText( sText );
		}
	}
	/* (non-Javadoc)
	 * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
	 */
	@Override
	protected void append( LoggingEvent loggEvent ) {
		// valueOf turns a null message into "null" rather than throwing.
		doAppend( String.valueOf( loggEvent.getMessage() ) );
	}
	/* (non-Javadoc)
	 * @see org.apache.log4j.Appender#requiresLayout()
	 */
	@Override
	public boolean requiresLayout() {
		return false;
	}
	/* (non-Javadoc)
	 * @see org.apache.log4j.Appender#close()
	 */
	@Override
	public void close() {
		// After this, messages reach no control until addLogCtrl is called again.
		logCtrls.clear();
	}
}
