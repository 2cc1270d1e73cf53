/*
 * Records object locks as rows in the ^objlock table, keyed by class and object ID. lockObject
 * deletes any existing row, inserts a new one with a fresh ID, user, host and time, and then reads
 * it back through getLockState; isLocked and freeObject use the same class and ID key.
 */
package org.ixvefen.DebetApp.business;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.ixvefen.AlexL.JDBCManager.JDpSnap;
import org.ixvefen.DebetApp.DebetApp;

public class DpLocker {
	
	private DebetApp app;
	
	public DpLocker(DebetApp app)
	{
		this.app = app;
	}
	
	public DpLockInfo getLockState(String sClassID, long objID)
	{
	    // Class IDs are upper-cased here, in freeObject and in lockObject, so the same object
	    // matches whatever case the caller passes.
	    sClassID = sClassID.toUpperCase();
	    String sSQL = "SELECT FWID,FUSER,FHOST,FDATE  FROM ^OBJLOCK WHERE FCLASS="
	           +app.getDBManager().sqlTo(sClassID)
	           +" AND FOBJID="+app.getDBManager().sqlTo(Long.valueOf(objID));
	           JDpSnap  oSnap = app.getDBManager().getSnap(sSQL, false);
        // A null snapshot is reported as free with lock ID 0. Any snapshot marks the object
        // locked, with the details filled in from the snapshot's current row.
        if (oSnap==null)
        {
            return new DpLockInfo(0, DpLockInfo.STATE_FREE);
        }
        long lockID;
        Object res = oSnap.item(0);
        if (res instanceof Number)
        {
        	lockID = ((Number)res).longValue();
        }
        else if (res instanceof BigDecimal)
        {
        	lockID = ((BigDecimal)res).longValue();
        }
        else
        {
        	// A lock ID that is not numeric becomes 0, but the state stays locked.
        	lockID = 0;
        }
        DpLockInfo retLock = new DpLockInfo(lockID, DpLockInfo.STATE_LOCKED);
        res = oSnap.item(1);
        if (res != null)
            retLock.setUserName(res.toString());
        res = oSnap.item(2);
        if (res != null)
            retLock.setUserHost(res.toString());
        res = oSnap.item(3);
        if (res instanceof Date)
            retLock.setLockTime((Date)res);
        if (res instanceof java.sql.Date)
            retLock.setLockTime((java.sql.Date)res);
        if (res instanceof Timestamp)
            retLock.setLockTime((Timestamp)res);
        retLock.setClassID(sClassID);
        retLock.setObjectID(objID);
        return retLock;
	}
	
	public boolean isLocked(String sClassID, long nObjID)
	{
        if (this.getLockState(sClassID, nObjID).getLockState() == DpLockInfo.STATE_LOCKED)
            return true;
        return false;
	}
	// Функция освобождает блокировку объекта (открепляет пользователя от объекта)
	public void freeObject(String sClassID, long nObjID)
	{
	    sClassID = sClassID.toUpperCase();
	    String sSQL = "DELETE FROM ^objlock WHERE FCLASS="+
	            app.getDBManager().sqlTo(sClassID)+
	            " AND FOBJID="+app.getDBManager().sqlTo(Long.valueOf(nObjID));
	            app.ExecuteSQL(sSQL);
	}
	// Функция захватывает объект (прикрепляет к нему пользователя)
	public DpLockInfo lockObject(String sClassID, long nObjID, String sUser, String host)
	{
	    // A null host is stored as LOCALHOST, and the host is upper-cased just like the class.
	    if (host == null) host = "LOCALHOST";  
	    String sSQL = "INSERT INTO ^objlock(FWID,FCLASS,FOBJID,FUSER,FHOST,FDATE) VALUES("+
				app.getDBManager().sqlTo(Long.valueOf(app.GetUID()))+","+
				app.getDBManager().sqlTo(sClassID.toUpperCase())+","+
				app.getDBManager().sqlTo(Long.valueOf(nObjID))+","+
				app.getDBManager().sqlTo(sUser)+","+
				app.getDBManager().sqlTo(host.toUpperCase())+","+
				app.getDBManager().sqlTo(new Date())+")";
	    // Вызов функции освобождения блокировки перед захватом
	    this.freeObject(sClassID, nObjID);
	    app.ExecuteSQL(sSQL);
	    // The result is read back from the table instead of being built from the inserted values,
	    // so it reflects what the database holds.
	    return this.getLockState(sClassID, nObjID);
	}

}
