/*
 * Presents a cross table built from three tables: <name>_r supplies the rows, <name>_c the columns
 * and <name>_s the cell values. The cell values are cached in a map keyed by "ROWID|COLID". All
 * navigation, counting and searching delegates to the row table, so the current row comes only
 * from it. open creates all three tables and must run before any other call. requery reloads them
 * and rebuilds the map.
 */
package org.ixvefen.AlexL.JDBCManager;

import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.JSEngine.JSEngine;

/**
 * Table built from separate row (_r), column (_c) and value (_s) tables
 */

public class DpCTable extends DpXTable 
{
   DpSTable tblRow;
   DpSTable tblCol;
   DpSTable tblSrc;
   /**
    * Holds upper-cased "FROWID|FCOLID" keys. If a pair repeats in the source table, the last value
    * read wins.
    */
   HashMap<String,Object> valMap = new HashMap<String,Object>();

    public DpCTable( DBManager parent )
    {
        super( parent );
        fldID = "FROWID";
    }
   
   @Override
    public boolean open(String sTbl, String sInd)
    {
        try
        {
          // sTbl is the base name; e.g. "SALES" opens SALES_r, SALES_c and SALES_s.
          this.sQuery = sTbl;
          
          tblRow = new DpSTable( this.parMan );
          // Only the row table is keyed by FROWID, which lets findByID work on rows.
          tblRow.setIdFld( fldID );
          tblCol = new DpSTable( this.parMan );
          tblSrc = new DpSTable( this.parMan );
          
          tblRow.open("SELECT * FROM "+sTbl+"_r");
          tblCol.open("SELECT * FROM "+sTbl+"_c");
          tblSrc.open("SELECT * FROM "+sTbl+"_s");
          fillValueMap();
          return true;

        }
        catch( Exception ex )
        {
          this.parMan.showError(ex);
          return false;
        }
  }
  
   private void fillValueMap() 
   {
        valMap.clear();
       
        String sKey;
        String sRowID;
        String sColID;
        Object oValue;
        // Scans the source table from its current position to the end and advances it as it goes.
        while( !tblSrc.isEOF() )
        {
            sRowID = "";
            if (tblSrc.getValue("FROWID") != null) {
                sRowID = tblSrc.getValue("FROWID").toString();
            }
            // Upper-casing both parts makes lookups case-insensitive, and a missing ID becomes an
            // empty string, giving keys like "|COL".
            sRowID = sRowID.toUpperCase();
            
            sColID = (String)tblSrc.getValue("FCOLID");
            if (sColID == null) 
                sColID = "";
            sColID = sColID.toUpperCase();
            
            sKey = sRowID + "|" + sColID;
            
            oValue = tblSrc.getValue("FVALUE");
            valMap.put(sKey, oValue);
            tblSrc.MoveNext();
        }
   }
   
   @Override
    public void setScriptEngine( JSEngine jsEng )
    {
        // Only the row table gets the engine, because the cell values come from the map and are
        // not evaluated.
        this.tblRow.setScriptEngine( jsEng );
        super.setScriptEngine(jsEng);
    }
    @Override
   public void requery() 
   {
        tblRow.requery();
        tblCol.requery();
        tblSrc.requery();
        fillValueMap();
   }
   @Override
   public boolean MoveNext()
   {
        return tblRow.MoveNext();
   }
   @Override
   public boolean MovePrev()
   {
        return tblRow.MovePrev();
   }
   @Override
   public boolean MoveFirst()
   {
        return tblRow.MoveFirst();
   }
   @Override
   public boolean MoveLast() 
   {
        return tblRow.MoveLast();
   }
   @Override
   public boolean isBOF()
   {
        return tblRow.isBOF();
   }
   @Override
   public void openFull() 
   {
        tblRow.openFull();
   }
   @Override
   public void openSel( Vector selIds ) 
   {
        tblRow.openSel( selIds );
   }
   @Override
   public boolean isEOF() 
   {
        return tblRow.isEOF();
   }
   @Override
   public int getRowCount()
   {
        return tblRow.getRowCount();
   }
   @Override
   public int getRowCountEx()
   {
        return tblRow.getRowCountEx();
   }
   @Override
   public int getRowCountEx2()
   {
        return tblRow.getRowCountEx2();
   }
   @Override
   public boolean FindFirst( String sSearch )
   {
        return tblRow.FindFirst( sSearch );
   }
   @Override
   public boolean findByID( Object key )
   {
        return tblRow.findByID( key );
   }
   @Override
   public Object getValue (String sFld)
   {
       // A name beginning with "=" is evaluated as an expression, not looked up. An empty name
       // throws StringIndexOutOfBoundsException here.
       if (sFld.substring(0,1).equals("=")) {
            return eval(sFld.substring(1));
       }
       else {
            Object oVal;
            oVal = tblRow.getValue( sFld );
            // A non-null column value in the row table takes precedence over a cross-table cell of
            // the same name.
            if( oVal != null )
                return oVal;
            
            String sRowID = "";
            // Without a current row ID no cell can be addressed, so null is returned.
            if (tblRow.getValue("FROWID") == null) 
                return null;               
            sRowID = tblRow.getValue("FROWID").toString();
            sRowID = sRowID.toUpperCase();
                 
            String sColID = sFld.toUpperCase();    
           
            // E.g. row ID 42 and field "q1" give the key "42|Q1".
            String sKey = sRowID + "|" + sColID;
            
            return valMap.get(sKey);
        }
   }
   
       /**
        * Both spellings return the same column table.
        */
       public DpXTable getCol() 
   {
       return tblCol;
   }
   public DpXTable GetCol() 
   {
       return tblCol;
   }
   
    public DpXTable getRow() 
   {
       return tblRow;
   }
    public DpXTable GetRow() 
   {
       return tblRow;
   }
    /**
     * The position is that of the row table, matching the navigation methods.
     */
    @Override
    public int getAbsolute() {
   return tblRow.getAbsolute();
    }
    @Override
    public void setAbsolute(int nPos) {
   tblRow.setAbsolute(nPos);
    }
    
    /**
     * Closes all three tables; valMap keeps its contents until the next open or requery.
     */
    @Override
    public void close()
    {
        tblRow.close();
        tblCol.close();
        tblSrc.close();
    }
}
