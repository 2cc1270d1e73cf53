/*
 * Holds a start and an end Date as two public, mutable fields.
 */
package org.ixvefen.utils;

import java.util.Date;

public class DpPeriod {
  public Date start;
  public Date end;
}
