/*
 * Mutable holder whose public fields default to an empty string, false or null.
 */
package org.ixvefen.DebetApp.business.synchronization;

import java.util.Date;

class SynchronizationInfo {
    public String sClassID = "";
    public Boolean isSynchronized = false;
    public Integer nNop = null;
    public Date dLastDate = null;
}
