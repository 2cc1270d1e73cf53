/*
 * Maps line numbers of one source to breakpoint state; a cleared line stays mapped to false, and
 * unmapped lines report no breakpoint.
 */
package org.ixvefen.JSEngine;

import java.util.HashMap;

public class DpSourceInfo {
	
	HashMap<Integer, Boolean> brkpointsMap = new HashMap<Integer, Boolean>();

	public void setBreakpoint(int line){
		brkpointsMap.put(line, true);
	}
	public void clearBreakpoint(int line){
		if(brkpointsMap.containsKey(line)){
			brkpointsMap.put(line, false);
		}
	}
	public boolean isSetBreakpoint(int line){
		Boolean ret = brkpointsMap.get(line);
		if(ret != null)	return ret.booleanValue();
		return false;
	}
}
