/*
 * Looks up a record through a relation table by a code, using either one inlined value and one
 * bound parameter or two bound parameters. sFields is a comma list: if its first entry starts with
 * "=spr" or "=getPar(", the parent table evaluates it once and the result goes straight into the
 * SQL. Otherwise the entry stays as a "?" to bind later. The constructor then prepares the
 * statement on the parent's connection.
 */
package org.ixvefen.AlexL.JDBCManager;

public class CLTie extends Tie     
{
    CLTie( DpMTable partbl, String sFields )
    {                                            
        sKeyFlds = sFields.split(",");
        mtbl = new DpMTable( partbl.parMan );
                
        String sCL = " ? ";
        boolean isStatic = false;
        if( sKeyFlds[0].startsWith("=spr") || sKeyFlds[0].startsWith("=getPar(") )
        {
            sCL = partbl.parMan.sqlTo( partbl.getValue( sKeyFlds[0] ) );
            isStatic = true;
        }                    
      
        //строка из партнера с кодом CL
        String strPSSQL = "select * from ^cl c , ^clrelclcl r where c.fwid = r.fwid_cl"+"\tand r.fcl = "+sCL+" and r.fcod = ?";                               
        
        //заменяем на хранимую процедуру, если она есть
        if( partbl.parMan.getSUBD() == 2 && partbl.parMan.isStoredProc("CL_MDB","GET_CL") )
            strPSSQL = "EXEC "+partbl.parMan.getBase("CL_MDB")+"..GET_CL "+sCL+", ?";                
                
        // Once the first value is inlined, only the r.fcod placeholder remains, so the key list
        // shrinks to the second entry, e.g. "=spr,FCOD" becomes {"FCOD"}.
        if( isStatic )
            sKeyFlds = new String[] {sKeyFlds[1]};            
                        
        parTbl = partbl;
        
        strPSSQL = partbl.parMan.parseQuery(strPSSQL);
        try 
        {  
            pst =  partbl.parMan.getConnection().prepareStatement( strPSSQL );
            // When getSUBD() returns 16, pending work is committed and auto-commit is switched
            // off.
            if( partbl.parMan.getSUBD() == 16 )
                {
                    partbl.parMan.getConnection().commit();
                    partbl.parMan.getConnection().setAutoCommit( false );
                }
        }
        catch( Exception ex )
        {
            System.err.println("Open Tie:"+ex.getMessage());
        }
    }
}
