/*
 * A batch of SQL strings: add them with addBatch, run them with execute (optionally in a
 * transaction), then close.
 */
package org.ixvefen.AlexL.JDBCManager;

public interface IDpBatch {

	public abstract void addBatch(String query);

	public abstract boolean execute(boolean transact);

	
	public abstract void close();

}
