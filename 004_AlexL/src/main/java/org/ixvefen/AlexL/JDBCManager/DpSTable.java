/*
 * Adds nothing to DpXTable; its constructor only forwards the parent manager.
 */
package org.ixvefen.AlexL.JDBCManager;

/**
 * Standard Table
 */
public class DpSTable extends DpXTable {

  public DpSTable (DBManager parent) {
    super (parent);
  }

}
