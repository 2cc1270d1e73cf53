/*
 * Records and checks table contents against flat XML expected datasets using DbUnit over a
 * DBManager's connection. In auto or write mode, run turns an INSERT or UPDATE statement into a
 * SELECT over the affected table and adds it under a numbered name to a lazily built query
 * dataset. It then either saves that dataset as XML or loads the matching XML file and compares
 * the two through testTable. testTable compares in a worker thread through a shared column filter,
 * and when a mismatch names a column, reTestTable excludes that column and compares again.
 * Failures are appended as lines to an error file, tagged with the current step.
 */
package org.ixvefen.AlexL.JDBCManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.dbunit.Assertion;
import org.dbunit.DatabaseTestCase;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.database.QueryDataSet;
import org.dbunit.dataset.Column;
import org.dbunit.dataset.CompositeTable;
import org.dbunit.dataset.FilteredTableMetaData;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.ReplacementDataSet;
import org.dbunit.dataset.filter.DefaultColumnFilter;
import org.dbunit.dataset.xml.FlatXmlDataSet;

public class DBTester extends DatabaseTestCase
{

    /**
     * Supplies the JDBC connection, query parsing and error display; both constructors dereference
     * it, so it must not be null.
     */
    private DBManager parent = null;
    /**
     * Built on first use by getActualDataSet and holds the named queries added by addTable.
     */
    private QueryDataSet actualDataset = null;
    /**
     * Expected data parsed from XML by loadEtalon; null until then, so testTable's lookups fail
     * before a successful load.
     */
    private IDataSet etalonDataset = null;
    private String etalonXMLFile = null;
    private IDatabaseConnection connection = null;
    /**
     * Empty means the last test passed, which getLastErrorMessage reports as "OK".
     */
    String lastErrorMessage = "";
    String testName = "test";
    String etalonName;
    String fileName;
    String tblName;
    String dir;
    String errFile;
    String testStep;
    /**
     * Counter appended to each generated dataset name; reParseQuery increments it and setStep sets
     * it.
     */
    Integer tmpNum = 1;
    boolean isError = false;
    boolean bWrite = false;
    boolean bAuto = false;
    /**
     * Names kept across tests: resetFilter excludes them again, and run skips a statement whose
     * table name matches one.
     */
    ArrayList<String> arrIgnore = new ArrayList<String>();
    DefaultColumnFilter columnFilter = new DefaultColumnFilter();
    /**
     * True while reTestTable reruns testTable, so the filter holding the newly excluded column is
     * not reset.
     */
    boolean bRetest = false;

    public DBTester( DBManager parent ) throws Exception
    { 
        this.parent = parent;
        this.connection = new DatabaseConnection( parent.getConnection() );
    }

    /**
     * The name argument is not used, so this behaves like the one-argument constructor.
     */
    public DBTester( DBManager parent, String name ) throws Exception
    {
        this.parent = parent;
        this.connection = new DatabaseConnection( parent.getConnection() );        
    }

    protected IDatabaseConnection getConnection() throws Exception
    {
        return this.connection;
    }

    /**
     * Exceptions from creating the dataset are swallowed, so this returns null when there is no
     * connection or creation fails.
     */
    public QueryDataSet getActualDataSet()
    {
        if ( actualDataset == null )
        {
            if ( connection != null )
            {
                try 
                {
                        this.actualDataset = new QueryDataSet( this.connection );
                } catch( Exception e ) {}
            }
        }        
        return actualDataset;
    }

    /**
     * Returns the XML expected dataset as this DbUnit test case's dataset; null until loadEtalon
     * succeeds.
     */
    protected IDataSet getDataSet() throws Exception
    {        
        return etalonDataset;
    }

    public void addTable( String sID, String sQuery )
    {       
        // Only this overload passes the query through the parent's parseQuery; the DpXTable
        // overload adds its SQL as it is.
        sQuery = this.parent.parseQuery(sQuery);
        getActualDataSet().addTable(sID, sQuery);
    }

    public void addTable( String sID, DpXTable tbl )
    {
        getActualDataSet().addTable(sID, tbl.getSQLQuery());
    }

    /**
     * Returns true only when no error was recorded; errors are logged to the error file and kept
     * in lastErrorMessage.
     */
    public boolean testTable( final String sName ) throws Exception
    {
        this.lastErrorMessage = "";
        isError = false;
        // A fresh test starts from the ignore list alone, while a retest keeps the columns
        // excluded by earlier attempts.
        if( !bRetest )
            resetFilter();
        try
        {        
            // The comparison runs in its own thread so throwables that are not Exceptions, such as
            // assertion errors, reach the handler set below; join makes the call synchronous and
            // makes the thread's writes to isError visible here.
            Thread testRunner = new Thread()
            {
                @Override
                public void run()
                {
                    ITable actTable = null;
                    ITable expTable = null;
                    FilteredTableMetaData metaData = null;

                    try
                    {
                        //получаем таблицы из датасета
                        actTable = getActualDataSet().getTable( sName );
                        expTable = etalonDataset.getTable( sName );

                        // Set here only when no statement has set it, so log lines still carry a
                        // table name.
                        if( tblName == null )
                               tblName = actTable.getTableMetaData().getTableName();              
          
                        // An expected table with no columns and an actual table with no rows count
                        // as a match, and the thread returns before any comparison with isError
                        // false.
                        int rowCount = actTable.getRowCount();

                        //проверяем, если пустой эталон, то ничего не делаем    
                        Column[] expColArgs = expTable.getTableMetaData().getColumns();
                        //если и factual пустая, то ничего не делаем
                        if(expColArgs.length == 0 && rowCount == 0 )
                           return;

                        // The filter includes the columns of whichever table has fewer, so the
                        // extra columns on the other side are not compared. For example, with 3
                        // expected and 5 actual columns, the 3 expected ones are included; "fwid"
                        // is excluded in every case.
                        Column[] actColArgs = actTable.getTableMetaData().getColumns();
                        if ( actColArgs.length < expColArgs.length )
                              columnFilter.includeColumns( actColArgs );
                        else
                              columnFilter.includeColumns( expColArgs );

                        columnFilter.excludeColumn( "fwid" );

                        // When expected has no columns but actual has rows, every actual column is
                        // excluded, so no column values take part in the comparison.
                        if( expColArgs.length == 0 && rowCount != 0 )
                                columnFilter.excludeColumns( actTable.getTableMetaData().getColumns() );

                        //очищаем некорретные значения 
                        ReplacementDataSet rDataSet = new ReplacementDataSet( getActualDataSet() );
                        // Literal "null" strings and single spaces map to empty strings in this
                        // wrapper, which supplies the metadata used to filter the actual table.
                        rDataSet.addReplacementObject( "null" , "" );                    
                        rDataSet.addReplacementObject( " " , "" );
                
                        //фильтруем заданные колонки
                        metaData = new FilteredTableMetaData( rDataSet.getTableMetaData( sName ), columnFilter );
                        // Both sides are rewrapped with metadata filtered by the same column
                        // filter, so only the accepted columns are compared.
                        actTable = new CompositeTable( metaData, actTable );
                                                                                                  
                        metaData = new FilteredTableMetaData( etalonDataset.getTableMetaData( sName ), columnFilter );
                        expTable = new CompositeTable( metaData, etalonDataset.getTable( sName ) ); 
                   
                    }
                    catch( Exception e )
                    {                   
                        //получаем непредвиденную ошибку
                        lastErrorMessage = e.getLocalizedMessage();
                        // If a lookup fails here the tables may stay null; the comparison below
                        // still runs, and its own failure is caught there.
                        if( lastErrorMessage != null )
                                writeToFile( "DBTester: "+tblName, lastErrorMessage );
                        isError = true;
                    }
                    //сравниваем
                    try
                    {
                        Assertion.assertEquals(expTable, actTable);
                    }
                    catch( Exception e )
                    {
                        System.err.println("DBTester: "+e.getMessage());
                        lastErrorMessage = e.getLocalizedMessage();
                        if( lastErrorMessage != null )
                           writeToFile("DBTester: "+tblName, lastErrorMessage);
                        isError = true;
                    }
                  }
            };
                                
            // Catches what escapes both catch blocks, for example an assertion failure thrown as
            // an Error, and marks the test failed.
            testRunner.setUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler()
                                            {
                                                @Override
                                                public void uncaughtException(Thread t, Throwable e)
                                                {
                                                    //получаем ошибку, не пойманную в потоке
                                                    lastErrorMessage = e.getLocalizedMessage();
                                                    writeToFile("DBTester: "+tblName, lastErrorMessage);
                                                    isError = true;
                                                }
                                            }
                                        );
            //запускаем потоковый сравнитель
            testRunner.start();                   
            testRunner.join();
            
            //перетестируем в случае ошибки
            if( isError )
                  this.reTestTable( sName, lastErrorMessage );
            
            return !this.isError;              
                        
        }
        catch( Exception e )
        {
            // Reached when the join is interrupted or the retest throws; the failure is logged and
            // reported as false.
            System.err.println("DBTester: "+e.getMessage());
            lastErrorMessage = e.getLocalizedMessage();
            writeToFile("DBTester: "+tblName, lastErrorMessage);
            return false;
        }
    }

    /*
     * Повторное тестирование текущей таблицы, предварительно строим фильтр строками
     */
    private void reTestTable( String tblName, String lastError )
    {        
       // The column name is read from the failure message, from after "col=" up to the first ")".
       // For a message ending "(table=t1, row=0, col=amount)" it is "amount". A message without
       // "col=" ends the retest.
       int nCol = lastError.indexOf( "col=" );
       if ( nCol == -1 )
          return;
       String colName = lastError.substring( nCol+4, lastError.indexOf(")") );
       // The exclusion goes into the current filter only, not arrIgnore, so it lasts until the
       // next non-retest call resets the filter. Each failed rerun may exclude one more column,
       // recursing until a pass or a message without a column.
       this.columnFilter.excludeColumn(colName);
             
       try  //пробуем исключить некорректные поля
       {          
           bRetest = true;
           this.testTable(tblName);
           bRetest = false;
       }
       catch( Exception e )
       {
           System.err.println("DBTester: "+e.getMessage());
           writeToFile("DBTester: "+tblName, e.getLocalizedMessage());
       }
         
       // The original error and failure flag are restored, so testTable still returns false even
       // when the rerun without the column passes; the rerun only adds log lines.
       this.lastErrorMessage = lastError;
       this.isError = true;
    }

    private void resetFilter()
    {
        // Replacing the filter drops columns excluded by retests; only the names in arrIgnore are
        // excluded again.
        columnFilter = new DefaultColumnFilter();
        for( String sColName : this.arrIgnore )
            columnFilter.excludeColumn( sColName );
    }

    public String getLastErrorMessage()
    {
        // Null maps to "ERROR" and an empty message to "OK"; any other text is returned as is.
        if( this.lastErrorMessage == null )
            return "ERROR";
        if( this.lastErrorMessage.equals("") )
            return "OK";
        else
            return this.lastErrorMessage;
    }

    public boolean loadEtalon( String fileName )
    {
        // The path is remembered before parsing; if parsing fails, the error is logged, false is
        // returned and the previous expected dataset stays in place.
        this.etalonXMLFile = fileName;
        try 
        {
           this.etalonDataset = new FlatXmlDataSet( new File(this.etalonXMLFile) );
        }
        catch( Exception e )
        {
           System.err.println("DBTester: "+e.getMessage());
           this.writeToFile("DBTester: "+tblName, e.getMessage());
           return false;
        }
       
        return true;
    }
    
    /**
     * Writes every table of the actual dataset as flat XML to fileName, with boolean false and
     * true written as 0 and 1; any exception gives false.
     */
    public boolean writeToXML( String fileName ) 
    {
        try
        {
            ReplacementDataSet dataSet = new ReplacementDataSet( this.getActualDataSet() );

            dataSet.addReplacementObject( false, 0 );
            dataSet.addReplacementObject( true, 1 );

            FlatXmlDataSet.write( dataSet, new FileOutputStream( fileName ) );
            return true;
        }
        catch ( Exception e )
        {
           System.err.println("DBTester: "+e.getMessage());
           return false;
        }
                    
    }
    
    public void excludeColumn( String sColName )
    {
        // Unlike exclusions made by reTestTable, this one is kept in arrIgnore and survives later
        // filter resets; run also matches it against table names.
        this.arrIgnore.add(sColName);
        columnFilter.excludeColumn( sColName );
    }
    
    /**
     * Appends one line "step> msg> sql" to errFile, or to "errors.txt" when errFile is unset, and
     * does nothing if either argument is null. Newlines in the message are removed so each entry
     * stays on one line, and I/O errors go to the parent's showError.
     */
    public void writeToFile( String msg, String sql )
    {
        if( msg == null || sql == null ) return;
        
        String sFile = this.errFile;
        
        if( sFile == null ) sFile = "errors.txt";
        
     if( sql != null )
         msg += "> "+sql;
     
     FileWriter fw;
     BufferedWriter bw;
     try
     {
       fw = new FileWriter( sFile,true );
       bw = new BufferedWriter(fw);
       msg = msg.replaceAll("\n","");
       bw.write(this.testStep+"> "+msg);
       bw.newLine();
       bw.close();
     }
     catch(FileNotFoundException e)
     {
      System.err.println("DBTester: "+e.getMessage());
      this.parent.showError(e);
     }
     catch(IOException e)
     {
      System.err.println("DBTester: "+e.getMessage());
      this.parent.showError(e);
     }
        
    }
    
    public void run( String sQuery ) 
    {      
        // Does nothing unless auto or write mode is on. reParseQuery rewrites the statement and
        // sets tblName, etalonName and fileName; a null result means the statement is skipped.
        if( bAuto || bWrite )
           try
           {
              sQuery = this.reParseQuery(sQuery);              
            }
          catch(Exception e)
            {
              System.err.println("DBTester: "+e.getMessage());
              this.writeToFile("DBTester: "+tblName, e.getMessage());
              return;
            }
        else 
            {
               return;
             }
        
        if( sQuery == null ) return;
        
        // A statement whose table name equals an ignored name, ignoring case, is skipped.
        for (String sIgnoreName : this.arrIgnore)
        if( tblName.equalsIgnoreCase(sIgnoreName) )
            return;

        //присоединяем таблицу к датасету
        this.addTable( this.etalonName, sQuery );
        
        // Write mode saves the actual data as the expected file; otherwise that same numbered file
        // is loaded and compared, so a compare run must number its steps the same way as the write
        // run.
        if( this.bWrite )
        {
              //сохраняем в xml
              this.writeToXML( fileName );
        }
        else
     //проходим сет на соответствие если дошли до здеся
        {
            if(!this.loadEtalon( fileName ))
                 return;

            try
            {
               this.testTable( this.etalonName );
            }
            catch(Exception e)
            {
               System.err.println("DBTester: "+e.getMessage());
               this.writeToFile("DBTester: "+tblName, e.getMessage());
            }
        } 
        
       return;
    }
    
    /**
     * Example: "insert into ^dbo.x_orders (a,b) select a,b from y" gives tblName "orders" and the
     * query " select a,b from y". With tmpNum at 3, etalonName becomes "orders3" and the file
     * dir/orders3.xml.
     */
    private String reParseQuery(String sQuery)
    {
        this.etalonName = "temp";
        // TMP_TOTALS is matched ignoring case, TMP_TEST_TBL only in upper case; both make the
        // statement skipped.
        if( sQuery.toUpperCase().indexOf("TMP_TOTALS") != -1 )
            return null;
        
        if( sQuery.indexOf("TMP_TEST_TBL") != -1 ) 
            return null;
        
        if( sQuery.toLowerCase().indexOf("insert") != -1 && sQuery.toLowerCase().indexOf("create") == -1 )
          {
           
            // The table name ends at the first "(" or at " select" if that comes earlier, or at
            // the end of the statement when neither is present.
            int nSel = sQuery.toLowerCase().indexOf(" select");
            int nFld = sQuery.indexOf("(");
            if( nFld == -1 ) nFld = sQuery.length();
            if( nSel < nFld && nSel != -1 ) nFld = nSel; 
    
            tblName = sQuery.substring( sQuery.toLowerCase().lastIndexOf("into ")+5, nFld );                       
            tblName = getTableName( tblName );
            
            // Without a select, or with CASE anywhere in the statement, the whole target table is
            // read instead.
            if( nSel != -1 && sQuery.toLowerCase().indexOf("case") == -1 )
                sQuery = sQuery.substring( nSel, sQuery.length() );
            else
                sQuery = "select * from ^"+tblName;
            
          }
        else if( sQuery.toLowerCase().indexOf("update") != -1 )
          {
            // Example: "update ^dbo.t_sales set x=1 where id=5" gives tblName "sales" and the
            // query "select * from ^sales where id=5".
            int nWhere = sQuery.toLowerCase().indexOf(" where ");
            int nOrder = sQuery.toLowerCase().indexOf(" order ");
            
            String sWhere = "";
            
            if( nOrder == -1 ) nOrder = sQuery.length();
            
            // The WHERE clause is kept only when the statement contains no "select", and it runs
            // up to " order " or the end.
            if( nWhere != -1 && sQuery.toLowerCase().indexOf("select") == -1 )
                sWhere = sQuery.substring( nWhere, nOrder );
            
            tblName = sQuery.substring( sQuery.toLowerCase().lastIndexOf("update ")+7, sQuery.toLowerCase().indexOf(" set") );
            tblName = getTableName( tblName );
            
            sQuery  = "select * from ^"+tblName+sWhere;
          }
        else
          return null;
                
        // Dots become underscores and the name is lowercased; any name containing "temp" or "tmp"
        // becomes "temp". The counter is then appended and incremented, so each statement gets its
        // own file.
        etalonName = tblName.replace(".","_");
        etalonName = etalonName.toLowerCase();
        
        if( tblName.toLowerCase().indexOf("temp") != -1 || tblName.toLowerCase().indexOf("tmp") != -1 )
            etalonName = "temp";
        etalonName = etalonName+(tmpNum++);
        
        fileName  = this.dir+"/"+etalonName+".xml";
                
        return sQuery;            
    }
       
    /**
     * Removes spaces and "^"; a name without a dot comes back with its case unchanged. Otherwise
     * it keeps the part after the last dot, drops everything up to the first underscore and
     * lowercases the rest: "^dbo.x_orders" gives "orders" and "dbo.Orders" gives "orders".
     */
    private String getTableName(String sName)
    {
        sName = sName.trim();
        sName = sName.replace(" ","");
        sName = sName.replace("^","");
        
        if( sName.indexOf(".") == -1 )
            return sName;

        sName = sName.substring(sName.lastIndexOf(".")+1);
        
        if(  sName.indexOf("_") != -1 )
           sName = sName.substring(sName.indexOf("_")+1);
        else
           sName = sName.substring(sName.lastIndexOf(".")+1);
 
        return sName.toLowerCase();
    }
    
    public void setName( String sName )
    {
       this.testName = sName;
    }
    
    public void setDir( String sDir )
    {
       this.dir = sDir;
    }
    
    
    public void setBWrite(boolean isWrite)
    {
      this.bWrite = isWrite;
    }
    
    public String getTblName()
    {
        return tblName;
    }
    
    /**
     * The step label prefixes every error-file line, and the number sets the counter that names
     * the next dataset file.
     */
    public void setStep( String testStep, int tmpNum )
    {
        this.testStep = testStep;
        this.setStep( tmpNum );    
    }
    public void setStep( int tmpNum )
    {
        this.tmpNum = tmpNum;
    }
    
    public int getStep()
    {
        return this.tmpNum;
    }
    
    public void setAuto( boolean isAuto )
    {
        this.bAuto = isAuto;
    }
    
    public boolean isAuto()
    {
        return bAuto;
    }
    
    public void setErrFile( String fileName )
    {
        this.errFile = fileName;
    }
}
