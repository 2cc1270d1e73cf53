/*
 * Callback contract with one method that hands an Exception to the implementer, returning nothing.
 */
package com.ixvefen.connecter;

public interface IDpErrorThreadListener {
	public void errorHandler(Exception e); 
}
