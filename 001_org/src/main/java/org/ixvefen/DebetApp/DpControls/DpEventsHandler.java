/*
 * Holds a target object and a method name as one pair, which clear resets together.
 */
package org.ixvefen.DebetApp.DpControls;

public class DpEventsHandler {

	public Object handler = null;
	public String funcName = null;
	
	public DpEventsHandler(Object obj, String sFunc){
		handler = obj;
		funcName = sFunc;
	}	
	public void clear(){
		handler = null;
		funcName = null;
	}
}
