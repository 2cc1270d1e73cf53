/*
 * Table description holder: the ID field defaults to FWID and the field list starts empty.
 */
package org.ixvefen.DebetApp.business.synchronization;

import java.util.ArrayList;

class TableInfo {
    String sTable = "";
    String sAlias = "";
    String sIDFld = "FWID";
    ArrayList <String> Fields = new ArrayList <String>();
}
