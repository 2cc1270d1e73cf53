/*
 * Matches file names against wildcard masks by turning each mask into a regular expression, and
 * reads a whole text file into one string; both are static helpers on a class that cannot be
 * instantiated.
 */
package org.ixvefen.DebetApp.custom;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DpFile {

	private DpFile() {

	}

	public static boolean FileFilterAccept(String sfilename, String smask) {
		// The "1" sentinels keep leading and trailing empty parts, which split would otherwise
		// drop; each rebuild below strips them again by cutting the first joiner plus its "1" and
		// the last character.
		String sFMask = "1" + smask + "1";
		if (smask.contains("@") || smask.contains("&") || smask.contains("_") || smask.contains("$") || smask.contains("#")) {
			// Each listed character is wrapped in a character class so that it matches literally;
			// for the mask "a@b" the pattern becomes "1a[@]b1".
			if (smask.contains("@")) {
				String[] maskparts = sFMask.split("[@]");
				sFMask = new String();
				for (int i = 0; i < maskparts.length; i++) {
					sFMask += "[@]" + maskparts[i];
				}
				sFMask = sFMask.substring(4);
				sFMask = sFMask.substring(0, sFMask.length() - 1);
				sFMask = "1" + sFMask + "1";
			}

			if (smask.contains("&")) {
				String[] maskparts = sFMask.split("[&]");
				sFMask = new String();
				for (int i = 0; i < maskparts.length; i++) {
					sFMask += "[&]" + maskparts[i];
				}
				sFMask = sFMask.substring(4);
				sFMask = sFMask.substring(0, sFMask.length() - 1);
				sFMask = "1" + sFMask + "1";
			}

			if (smask.contains("$")) {
				String[] maskparts = sFMask.split("[$]");
				sFMask = new String();
				for (int i = 0; i < maskparts.length; i++) {
					sFMask += "[$]" + maskparts[i];
				}
				sFMask = sFMask.substring(4);
				sFMask = sFMask.substring(0, sFMask.length() - 1);
				sFMask = "1" + sFMask + "1";
			}

			if (smask.contains("#")) {
				String[] maskparts = sFMask.split("[#]");
				sFMask = new String();
				for (int i = 0; i < maskparts.length; i++) {
					sFMask += "[#]" + maskparts[i];
				}
				sFMask = sFMask.substring(4);
				sFMask = sFMask.substring(0, sFMask.length() - 1);
				sFMask = "1" + sFMask + "1";
			}

			if (smask.contains("_")) {
				String[] maskparts = sFMask.split("[_]");
				sFMask = new String();
				for (int i = 0; i < maskparts.length; i++) {
					sFMask += "[_]" + maskparts[i];
				}
				sFMask = sFMask.substring(4);
				sFMask = sFMask.substring(0, sFMask.length() - 1);
				sFMask = "1" + sFMask + "1";
			}
		}

		// Dots are escaped before "*" and "?" are converted, so the dots that those later steps
		// insert stay regex wildcards.
		String[] maskparts = sFMask.split("[.]");
		sFMask = new String();
		for (int i = 0; i < maskparts.length; i++) {
			sFMask += "[.]" + maskparts[i];
		}
		sFMask = sFMask.substring(4);
		sFMask = sFMask.substring(0, sFMask.length() - 1);
		sFMask = "1" + sFMask + "1";

		// Each "*" becomes ".*", which matches any run of characters, including none.
		maskparts = sFMask.split("[*]");
		sFMask = new String();
		for (int i = 0; i < maskparts.length; i++) {
			sFMask += ".*" + maskparts[i];
		}
		sFMask = sFMask.substring(3);
		sFMask = sFMask.substring(0, sFMask.length() - 1);
		sFMask = "1" + sFMask + "1";

		// Each "?" becomes ".{1}", exactly one character; this last step strips the sentinels
		// without adding them back.
		maskparts = sFMask.split("[?]");
		sFMask = new String();
		for (int i = 0; i < maskparts.length; i++) {
			sFMask += ".{1}" + maskparts[i];
		}
		sFMask = sFMask.substring(5);
		sFMask = sFMask.substring(0, sFMask.length() - 1);
		// Example: the mask "*.txt" ends as ".*[.]txt", so "Report.TXT" matches once both sides
		// are lowercased, because matches needs the whole name to fit.
		sFMask = sFMask.toLowerCase();
		sfilename = sfilename.toLowerCase();

		if (sfilename.matches(sFMask)) {
			return true;
		}

		return false;

	}

	/**
	 * Читает содержимое файла в строку
	 * 
	 * @param sfilename
	 * @param encoding
	 */
	public static String ReadTxtFile(String sfilename, String encoding) {

		try {
			FileInputStream txtFileIS = new FileInputStream(sfilename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					txtFileIS, encoding));
			// Lines are joined with "\n" and no newline follows the last line, so "\r\n" endings
			// come back as "\n".
			String resultStr = ""; //$NON-NLS-1$
			String txtstr = reader.readLine();
			while (txtstr != null) {
				resultStr += txtstr;
				txtstr = reader.readLine();
				if (txtstr != null) {
					resultStr += "\n";
				}
			}
			txtFileIS.close();
			return resultStr;
		} catch (Exception e) {

			// Any failure, such as a missing file or an unknown encoding, returns the same empty
			// string as an empty file.
			return ""; //$NON-NLS-1$
		}
	}
}
