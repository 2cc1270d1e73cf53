/*
 * Decides whether a file name matches a mask in which each * stands for any run of characters and
 * each ? for exactly one character, by rewriting the mask as a regular expression and matching the
 * whole name against it.
 */
package org.ixvefen.DebetApp.custom;

public class FileFilter {
	
	public static boolean FileFilterAccept(String sfilename,String smask){
		
		// The 1 markers keep a leading or trailing * or ? from vanishing in split, which drops
		// trailing empty pieces. For example, a*b becomes 1a*b1, then .*1a.*b1, and trimming
		// leaves a.*b.
		smask = "1"+smask+"1"; //$NON-NLS-1$ //$NON-NLS-2$
		String[] maskparts; 
		maskparts = smask.split("[*]"); //$NON-NLS-1$
		String sFMask = new String();  
		for (int i = 0; i  < maskparts.length; i++) {
			sFMask=sFMask+".*"+maskparts[i]; //$NON-NLS-1$
		}
		// Drops the leading .*1 and the trailing 1 that the markers added.
		sFMask=sFMask.substring(3);
		sFMask=sFMask.substring(0, sFMask.length()-1);
		
		sFMask="1"+sFMask+"1"; //$NON-NLS-1$ //$NON-NLS-2$		
		
		maskparts = sFMask.split("[?]"); //$NON-NLS-1$
		sFMask = new String();  
		for (int i = 0; i  < maskparts.length; i++) {
			sFMask=sFMask+".{1}"+maskparts[i];			 //$NON-NLS-1$
		}
		sFMask=sFMask.substring(5);
		sFMask=sFMask.substring(0, sFMask.length()-1);
				
		if(sfilename.matches(sFMask)){
			return true;
		}else {
			return false;			
		}
		
	}	

}
