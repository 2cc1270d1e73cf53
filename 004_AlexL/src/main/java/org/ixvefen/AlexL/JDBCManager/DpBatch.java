/*
 * Collects update statements on one JDBC Statement from a DBManager connection and runs them as
 * one batch inside a transaction. addBatch records failures instead of throwing, and execute folds
 * them into its result before committing or rolling back.
 */
package org.ixvefen.AlexL.JDBCManager;

import java.sql.Statement;

class DpBatch implements IDpBatch
{
    private DBManager dbMan = null;
    private Statement stat = null;
    private boolean addFailed = false;
    
    public DpBatch(DBManager parMan)
    {
        dbMan = parMan;
        
        try
        {
            // If creation fails, stat stays null, so later addBatch calls fail and mark the batch
            // failed.
            stat = this.dbMan.getConnection().createStatement();
        }
        catch( Exception ex ) {
            System.err.println("DBManager.DpBatch - " + ex.getMessage());
        }
    }
    
    @Override
    public void addBatch( String sUpdateQuery )
    {
        try
        {
           sUpdateQuery = this.dbMan.parseQuery(sUpdateQuery);
           stat.addBatch( sUpdateQuery );
        }
        catch( Exception e ) {
            addFailed = true;
            System.err.println("DBManager.DpBatch.addBatch - " + e.getMessage());
        }
        
    } 
    
    @Override
    public boolean execute( boolean doRollBackOnError )
    {
        this.dbMan.beginTransaction( 1 ); 
        
        // A failed addBatch since the last execute makes the result false even if the batch runs;
        // the flag is then cleared for the next batch.
        boolean isOk = !addFailed;
        addFailed = false;
        try
        {
            stat.executeBatch();
        }
        catch( Exception e ) {
            isOk = false; 
        }
       
        // A failed batch is still committed unless rollback was requested.
        if( !isOk && doRollBackOnError )
             this.dbMan.rollbackTransaction();
        else
             this.dbMan.commitTransaction();
        
        return isOk;
    }
    
    @Override
    public void close()
    {
        if( stat == null ) return;
        try
        {
           stat.close(); 
        }
        catch( Exception e ) {}
    }
}
