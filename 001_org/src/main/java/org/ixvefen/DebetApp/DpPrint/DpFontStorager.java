/*
 * Resolves absolute paths to regular, bold, bold-italic and italic TrueType fonts: Times files
 * from the Windows font directory, or DejaVu Sans files from the org.ixvefen.jasper plugin's fonts
 * folder when the windowing system is gtk or cocoa.
 */
package org.ixvefen.DebetApp.DpPrint;

import java.io.File;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.core.runtime.Platform;

public class DpFontStorager {
	/**
	 * Any windowing system besides gtk and cocoa counts as Windows; decided once at class load.
	 */
	static boolean isWindows = (Platform.getWS().equals("gtk") || Platform.getWS().equals("cocoa")) ? false : true;
	
	public static String getFont() {
		return ( isWindows ? getFullFontPath("times.ttf") : getFullFontPath("DejaVuSans.ttf") );
	}
	
	public static String getBold() {
		return ( isWindows ? getFullFontPath("timesbd.ttf") : getFullFontPath("DejaVuSans-Bold.ttf") );
	}
	
	public static String getBoldItalic() {
		return ( isWindows ? getFullFontPath("timesbi.ttf") : getFullFontPath("DejaVuSans-BoldOblique.ttf") );
	}
	
	public static String getItalic() {
		return ( isWindows ? getFullFontPath("timesi.ttf") : getFullFontPath("DejaVuSans-Oblique.ttf") );
	}

	protected static String getFullFontPath(String font) {
		String sFontDir = "";
		if( !isWindows ) {
			sFontDir = DebetApp.getDefault().getPluginPath("org.ixvefen.jasper") +"/fonts/";
		} else {
			String winDir = (String)System.getenv().get("WINDIR");
			// Falls back to the lowercase variable name; if neither is set, "null" becomes the
			// directory prefix.
			if( winDir == null ) {
				winDir = (String)System.getenv().get("windir");
			}
			sFontDir = winDir + "\\Fonts\\";
		}
		font = sFontDir + font;
		// The file's existence is not checked.
		return new java.io.File(font).getAbsoluteFile().toString(); 
	}
}
