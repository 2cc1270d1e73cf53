/*
 * Links a parent DpMTable row to extra data in a DpETable keyed by a numeric id. The id is read
 * from the parent's first key field, FWID by default, and passed as a long for reads, writes and
 * deletes. getValue requeries only when the flag is set, while refreshTie also requeries when the
 * id has changed. A null id makes getValue return null and makes setValue and Delete do nothing.
 */
package org.ixvefen.AlexL.JDBCManager;

class ExtTie extends Tie
{
	/**
	 * This extra-data table is built on the parent's manager and closed together with the tie.
	 */
	DpETable etbl;
    public ExtTie(DpMTable parTable)
    {
        super();
        sKeyFlds = new String[]{"FWID"};
        this.parTbl = parTable;
        etbl = new DpETable(parTable.parMan);
    }

    public ExtTie(DpMTable parTable, String sFields)
    {
        super();
        // Only the first listed field is used as the id; for example, "FWID,OTHER" keys on FWID.
        sKeyFlds = sFields.split(",");
        this.parTbl = parTable;
        etbl = new DpETable(parTable.parMan);
    }

    public DpMTable getTbl()
    {
        return etbl;
    }

    Object getValue(String sFld)
    {
    	// The key value must be a Number, so any other type causes a ClassCastException here.
    	Number fldVal = (Number)parTbl.getValue(sKeyFlds[0]);
    	if(fldVal == null)
    		return null;
        // The requery is driven only by the flag. Each read still passes the current id to
        // etbl.getValue.
        if (bMustRequery) 
        {
        	etbl.currID = fldVal.longValue();
        	etbl.requery();
            bMustRequery = false;
        }
       	return etbl.getValue(fldVal.longValue(), sFld);
    }

    public void refreshTie()
    {
    	Number fldVal = (Number)parTbl.getValue(sKeyFlds[0]);
    	Long newID = null;
    	if(fldVal != null)
    		newID = fldVal.longValue();
        // Example: if currID is 5 and the parent key is now 7, the table requeries with 7. If the
        // key is null and the flag is clear, nothing happens.
        if(bMustRequery || (newID != null && !newID.equals(etbl.currID)))
        {
        	etbl.currID = newID;
        	etbl.requery();
            bMustRequery = false;
        }
    }

    public void setValue(String field, Object value)
    {
    	Number fmainwid = (Number)parTbl.getValue(sKeyFlds[0]);
    	if(fmainwid == null)
    		return;
        etbl.setValue(fmainwid.longValue(), field, value);
    }

    /**
     * Удаляет доп. данные по
     * Fwid в текущей основной записи
     */
    public void Delete()
    {
    	Number fwid = (Number)parTbl.getValue(sKeyFlds[0]);
    	if(fwid == null)
    		return;
    	Delete(fwid.longValue());
    }

    /**
     * Удаляет доп. данные по
     * заданному Fwid
     */
    public void Delete(Long fwid)
    {
        etbl.Delete(fwid);
    }

    void close()
    {
        // The no-argument base constructor leaves pst and mtbl null, so the base close skips both
        // and only etbl is actually closed.
        super.close();
        etbl.close();
    }
	
}
