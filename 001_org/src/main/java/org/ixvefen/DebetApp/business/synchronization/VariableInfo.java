/*
 * Holder pairing a name and a field with a TableInfo, null by default.
 */
package org.ixvefen.DebetApp.business.synchronization;

class VariableInfo {
    String sName = "";
    String sField = "";
    TableInfo Table = null;
}
