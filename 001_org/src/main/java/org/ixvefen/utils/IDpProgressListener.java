/*
 * Progress listener: started with a length, stepped with data, then ended.
 */
package org.ixvefen.utils;

/**
 * Abstrakcija progres bara
 *
 */
public interface IDpProgressListener {
	/**
	 * Sentinel -1 for a length that is not known.
	 */
	public final static long LENGTH_UNDEFINED = -1;
	public void processStarted(long length);
	public void processEnded();
	public void processStep(int step, Object data);
}
