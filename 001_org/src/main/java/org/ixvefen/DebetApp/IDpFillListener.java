/*
 * Progress callback that receives a record count, work increments and an end signal.
 */
package org.ixvefen.DebetApp;

interface IDpFillListener {

	void setRecordCount(int count);
	
	void worked(int number);
	
	void endWorking();
}
