/*
 * Copies each table named in dlg.vecTbl from the source connection to the destination connection,
 * on its own thread. run first reduces the destination product name to the token dstSUBD, which
 * then steers type mapping in getType, index naming in getIndName and null binding in convertRow.
 * For each table, convertTable builds a CREATE TABLE statement and a parameterized INSERT from the
 * source column metadata, drops and recreates the table, and then calls createIndexes and
 * convertRow. Each phase is reported to dialog rows n*3, n*3+1 and n*3+2. Each error is printed
 * and the work goes on; both connections are closed only once the loop completes without an
 * exception escaping.
 */
package com.ixvefen.ALEXL.JDBConverter;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Vector;

public class DpConvThread extends Thread {

	JDpConvDialog dlg;
	/**
	 * Metadata of the source connection. It is set in run before any table is processed, and
	 * convertTable and createIndexes read it.
	 */
	DatabaseMetaData dbmd;
	/**
	 * Every later check compares this token with equalsIgnoreCase, so product names such as
	 * "Oracle" or "MySQL" still match.
	 */
	String dstSUBD = "";
	
	public DpConvThread ( JDpConvDialog dlg ) {
		this.dlg = dlg;
	}
	
	public void run () {
		
		try {
			
			dbmd = dlg.srcConn.getMetaData();
			
			dstSUBD = dlg.dstConn.getMetaData().getDatabaseProductName();
			
			if ( dstSUBD.equalsIgnoreCase("Microsoft SQL Server") )
				dstSUBD = "MSSQL";
			
			if ( dstSUBD.equalsIgnoreCase("Adaptive Server Anywhere") ) {
				dstSUBD = "SYBASE";
				Statement st = dlg.dstConn.createStatement();
				// Lets columns created without an explicit NULL or NOT NULL accept nulls for this
				// connection, so the copied null values can be inserted.
				st.executeUpdate("SET TEMPORARY OPTION ALLOW_NULLS_BY_DEFAULT='ON'");
				st.close();
			}
			
			System.out.println("SUBD = "+dstSUBD);
			
			// This must run before any table, because the Oracle triggers created in convertTable
			// refer to the sequence it ensures.
			beforeConvertion();
			
			for ( int n=0; n < dlg.vecTbl.size(); n++ ) {
				
				String sTbl = (String) dlg.vecTbl.elementAt(n);
				convertTable( sTbl , n );
				
				// Progress is set to n+1 after table n, so it equals the number of tables after
				// the last one.
				try { dlg.setProgresPos(n+1); } catch (Exception ex) { System.err.println( ex.getMessage() ); }
			}
			
			dlg.srcConn.close();
			dlg.dstConn.close();
			
		} catch ( Exception e) {
			System.err.println( e.getMessage() );
		}
	}
	
	/**
	 * Acts only on Oracle. It creates the single SEQ_COUNTER if it is missing. Every counter
	 * trigger draws from this one sequence, so counter values are unique across all tables rather
	 * than per table.
	 */
	private void beforeConvertion () {
		
		if ( !dstSUBD.equalsIgnoreCase("ORACLE") ) return;
		
		try {
			
			String sSQL = "SELECT SEQUENCE_NAME FROM USER_SEQUENCES WHERE SEQUENCE_NAME = 'SEQ_COUNTER' ";
			
			ResultSet rs = dlg.dstConn.createStatement().executeQuery( sSQL );
			if ( !rs.next() ) {
			
				sSQL = "CREATE SEQUENCE SEQ_COUNTER INCREMENT BY 1 START WITH 1";
				dlg.dstConn.createStatement().executeUpdate(sSQL);
			}
			
			rs.close();
		}
		catch ( Exception e ) {
			System.err.println( e.getMessage() );
		}
	}
	
	private void convertTable ( String sTableName , int n ) {
		
		System.out.println (sTableName);
		
		Vector vecFld = new Vector();
		
		String sCreateSQl = "CREATE TABLE "+sTableName+" (";
		String sInsertFld = "INSERT INTO "+sTableName+" (";
		String sInsertValue = "VALUES (";
		
		try {
			
			// Filters by schema, using the user name, only when the source is Oracle. Table and
			// schema arguments are patterns, where "_" matches any single character, so a name
			// like A_B can also return columns of AXB; the TABLE_NAME check below drops those
			// rows.
			ResultSet crs = dbmd.getColumns(null,dbmd.getDatabaseProductName().equalsIgnoreCase("ORACLE")?dbmd.getUserName():null,sTableName,null);
			boolean bFirst = true;
			String sFCounter = null;
			
			while (crs.next()) {
				
				String sFld = crs.getString("COLUMN_NAME");
				String sTbl = crs.getString("TABLE_NAME");
				String sTypeName = crs.getString("TYPE_NAME");
				
				if ( sTbl != null && sTbl.equalsIgnoreCase(sTableName) ) { 
					
					if ( bFirst )
						bFirst = false;
					else
						sCreateSQl += " , ";
					
					// For example, a NUMERIC column of size 10 with 2 decimal digits becomes
					// "NUMERIC(10,2)" when no destination-specific mapping applies.
					sCreateSQl += sFld+" "+getType(sTypeName,crs.getInt("COLUMN_SIZE"),crs.getInt("DECIMAL_DIGITS"));
					
					// COUNTER columns appear in CREATE TABLE but not in the INSERT, so the
					// destination generates their values. For example, with ID COUNTER, NAME and
					// AGE the insert becomes "INSERT INTO T (NAME , AGE)VALUES (? , ?)", and
					// vecFld holds NAME and AGE in placeholder order.
					if ( !sTypeName.equalsIgnoreCase("COUNTER") ) {
						if ( !vecFld.isEmpty() ) {
							sInsertFld += " , ";
							sInsertValue += " , ";
						}
						vecFld.add( sFld );
						sInsertFld += sFld;
						sInsertValue += "?";
					}
					else {
						if ( dstSUBD.equalsIgnoreCase("ORACLE") )
							sFCounter = sFld;
					}
				}
			}
			
			sCreateSQl += ")";
			sInsertFld += ")";
			sInsertValue += ")";
			
			String sInsStat = sInsertFld + sInsertValue;
			
			Statement st = dlg.dstConn.createStatement();
			
			try {
				// A failing drop is ignored, for example when the table does not exist yet. Any
				// existing destination table of that name is replaced.
				st.execute("drop table "+sTableName);
			}
			catch ( Exception e1 ) {
			}
			
			try {
				dlg.setInfo( n*3 , "Создание "+sTableName , 1 );
				
				st.execute(sCreateSQl);
				
				// On Oracle, this trigger fills the counter column from SEQ_COUNTER before each
				// insert, because the NUMBER(28) mapping does not generate values itself. If a
				// table has several counter columns, only the last one gets a trigger.
				if ( sFCounter != null ) {
					
					String sTrigSQL = "CREATE OR REPLACE TRIGGER TR_" + sTableName+"_I " +
							"BEFORE INSERT ON " + sTableName + " " +
							"FOR EACH ROW " +
							"BEGIN " +
							"SELECT SEQ_COUNTER.Nextval INTO :new."+sFCounter+" FROM DUAL; " +
							"END;";
					
					st.execute( sTrigSQL );
				}
				
				dlg.setInfo( n*3 , "Создание "+sTableName , 0 );
				
				dlg.setInfo( n*3+1 , "Создание Индексов для "+sTableName , 1 );
				int nRet = createIndexes(sTableName);
				dlg.setInfo( n*3+1 , "Создание Индексов для "+sTableName , nRet );
				
				dlg.setInfo( n*3+2 , "Копирование строк "+sTableName , 1 );
				
				PreparedStatement prSt = dlg.dstConn.prepareStatement(sInsStat);
				nRet = convertRow( prSt , vecFld , sTableName , n*3+2 );
				prSt.close();
				
			}
			catch ( Exception ex ) {

				System.err.println("CREATE: "+ ex.getMessage());
			}
			
			st.close();
			
			crs.close();
			
		}
		catch ( Exception e ) {
 			System.err.println( e.getMessage() );
		}
	}
	
	private int createIndexes ( String sTableName ) {
		
		int bRet = 0;	
		
		try {
			Statement st = dlg.dstConn.createStatement();
			// Asks for all indexes, unique and non-unique. Rows with a null INDEX_NAME are skipped
			// below.
			ResultSet irs = dbmd.getIndexInfo(null,dbmd.getDatabaseProductName().equalsIgnoreCase("ORACLE")?dbmd.getUserName():null,sTableName,false,false);
			
			String sOldInd = "";
			String sFld = null;
			boolean bUnique = false;
			
			// index columns arrive grouped by index name; each group becomes one CREATE INDEX
			while ( irs.next() ) {
				
				String sInd = irs.getString("INDEX_NAME");
				
				if ( sInd == null )
					continue;
				
				if ( !sInd.equals(sOldInd) ) {
					
					// sOldInd is still the initial empty literal only until the first named index
					// has been read, so nothing is flushed before that.
					if ( sOldInd != "" ) {
						
						try {
							st.execute("create "+(bUnique?"unique ":"")+"index "+getIndName(sOldInd,sTableName)+" ON "+sTableName+"("+sFld+")");
						}
						catch ( Exception e ) {
							System.err.println("INDEX: "+ e.getMessage());
							bRet = -1;
						}
					}
					
					sFld = irs.getString("COLUMN_NAME");
					
					// Each column keeps its own direction. For example, rows (IX, A, A) and (IX,
					// B, D) give "create index IX ON T(A,B DESC)", with uniqueness taken from the
					// first row of the group.
					if ( irs.getString("ASC_OR_DESC").equals("D") )
						sFld += " DESC";
					
					sOldInd = sInd;
					bUnique = !irs.getBoolean("NON_UNIQUE");
				}
				else {
					sFld += ","+irs.getString("COLUMN_NAME");
					
					if ( irs.getString("ASC_OR_DESC").equals("D") )
						sFld += " DESC";
					
				}
			}
			
			// Flushes the last group, which no later name change triggers. Each failed index sets
			// -1 without stopping the others.
			if ( sOldInd != "" ) {
				
				try {
					st.execute("create "+(bUnique?"unique ":"")+"index "+getIndName(sOldInd,sTableName)+" ON "+sTableName+"("+sFld+")");
				}
				catch ( Exception e ) { 
					System.err.println("INDEX: "+ e.getMessage());
					bRet = -1;
				}
			}
			
			st.close();
			irs.close();
			
		} catch (Exception ex ) {
			System.err.println( ex.getMessage() );
			bRet = -1;
		}
		
		return bRet;
	}
	
	/**
	 * For example, index PK on ORDERS becomes [PK] on MSSQL, "PK" on SYBASE and I_ORDERS_PK on
	 * ORACLE. The Oracle form adds the table name because index names there must be unique across
	 * the schema.
	 */
	private String getIndName ( String sInd , String sTableName ) {
		
		if ( dstSUBD.equalsIgnoreCase("MSSQL") )
			return "["+sInd+"]";
		
		if ( dstSUBD.equalsIgnoreCase("SYBASE") )
			return "\""+sInd+"\"";
		
		if ( dstSUBD.equalsIgnoreCase("ORACLE") )
			return "I_"+sTableName+"_"+sInd;
		
		return sInd;
	}
	
	private int convertRow ( PreparedStatement prSt, Vector vecFld , String sTableName , int nSt ) {
		
		int bRet = 0;
		int nRow = 0;
		
		int deb = 1;
		
		try {
		
			Statement st = dlg.srcConn.createStatement();
			ResultSet rs = st.executeQuery("SELECT * FROM "+sTableName);
			ResultSetMetaData rsmd = rs.getMetaData();
			
			while ( rs.next() ) {
				
				nRow++;
				
				for ( int n=0; n < vecFld.size(); n++ ) {
				
					String sFld = (String) vecFld.elementAt(n);
					Object oVal = rs.getObject(sFld);
					
					// Parameters are 1-based and follow vecFld order. A null is bound through
					// setNull with the source column's JDBC type, except on MySQL, where
					// setObject(null) is used.
					if ( oVal != null || dstSUBD.equalsIgnoreCase("MYSQL") ) {
						prSt.setObject( n+1 , oVal );	
					}						
					else {
						
						int nCol = rs.findColumn(sFld);
						int nType = rsmd.getColumnType( nCol );
						
						prSt.setNull( n+1 , nType );
					}
				}
				
				try {
					prSt.execute();
				}
				catch ( Exception ex ) {
					System.err.println( "COPY ROW: "+ex.getMessage() );
					bRet = -1;
				}
				
				// With 250 rows the count is shown at 100 and 200, and the final line reports 250
				// together with the overall status.
				if ( nRow % 100 == 0 )
					dlg.setInfo( nSt , "Копирование строк "+sTableName+" ("+String.valueOf(nRow)+")" , 1 );
			}
			
			dlg.setInfo( nSt , "Копирование строк "+sTableName+" ("+String.valueOf(nRow)+")" , bRet );
			
			rs.close();
			st.close();
		}
		catch (Exception e ) {
			System.err.println( "COPY ROWS: "+e.getMessage() ); 
			dlg.setInfo( nSt , "Копирование строк "+sTableName+" ("+String.valueOf(nRow)+")" , -1 );
			bRet = -1;
		}
		
		return bRet;
	}
	
	/**
	 * Applies the destination-specific mapping first. Names not matched there fall through to the
	 * generic VARCHAR(size) and DECIMAL or NUMERIC(size,scale) forms, and any other name is
	 * returned unchanged. For example, INTEGER becomes " NUMBER(10,0) " on Oracle but stays
	 * INTEGER on MySQL. The surrounding spaces in some results do no harm inside the concatenated
	 * DDL.
	 */
	private String getType ( String sType , int nSize , int nScale ) { 
		
		if ( dstSUBD.equalsIgnoreCase("MySQL") ) {
			
			if ( sType.equals("LONGCHAR") )
				return "LONGTEXT";
			
			if ( sType.equals("VARCHAR") )
				return "VARCHAR("+String.valueOf(nSize)+")";
			
			if ( sType.equals("BYTE") )
				return "tinyint unsigned";
			
			if ( sType.equals("CURRENCY") )
				return "DOUBLE";
			
			if ( sType.equals("COUNTER") )
				return " int auto_increment primary key ";
		}
		else if ( dstSUBD.equalsIgnoreCase("MSSQL") ) {
			
			if ( sType.equals("LONGCHAR") )
				return " NVARCHAR(4000) ";
			
			if ( sType.equals("VARCHAR") )
				return " NVARCHAR("+String.valueOf(nSize)+")";
			
			if ( sType.equals("CURRENCY") )
				return " MONEY ";
			
			if ( sType.equals("COUNTER") )
				return " NUMERIC IDENTITY(1,1)  ";
			
			if ( sType.equals("DOUBLE") )
				return " FLOAT  ";
			
			if ( sType.equals("BYTE") )
				return " SMALLINT ";
		}
		else if ( dstSUBD.equalsIgnoreCase("SYBASE") ) {
			
			if ( sType.equals("LONGCHAR") )
				return " TEXT ";
			
			if ( sType.equals("VARCHAR") )
				return " VARCHAR("+String.valueOf(nSize)+")";
			
			if ( sType.equals("CURRENCY") )
				return " MONEY ";
			
			if ( sType.equals("COUNTER") )
				return " NUMERIC IDENTITY  ";
			
			if ( sType.equals("DOUBLE") )
				return " FLOAT  ";
			
			if ( sType.equals("BYTE") )
				return " SMALLINT ";
		}
		
		else if ( dstSUBD.equalsIgnoreCase("ORACLE") ) {
			
			if ( sType.equals("LONGCHAR") )
				return " NVARCHAR2(2000) ";
			
			if ( sType.equals("VARCHAR") )
				return " NVARCHAR2("+String.valueOf(nSize)+")";
			
			if ( sType.equals("CURRENCY") )
				return " NUMBER(19,4) ";
			
			if ( sType.equals("COUNTER") )
				return " NUMBER(28)  ";
			
			if ( sType.equals("DOUBLE") )
				return " FLOAT  ";
			
			if ( sType.equals("BYTE") )
				return " NUMBER(3,0) ";
			
			if ( sType.equals("LONG") )
				return " NUMBER(10,0)  ";
			
			if ( sType.equals("INTEGER") )
				return " NUMBER(10,0) ";
			
			if ( sType.equals("SMALLINT") )
				return " NUMBER(5,0) ";
			
			if ( sType.equals("SHORT") )
				return " NUMBER(5,0) ";
			
			if ( sType.equals("BIT") )
				return " NUMBER(2)  ";
			
			if ( sType.equals("DATETIME") )
				return " DATE ";
		}		
		
		if ( sType.equals("VARCHAR") )
			return "VARCHAR("+String.valueOf(nSize)+")";
		
		if ( sType.equals("DECIMAL") || sType.equals("NUMERIC") )
			return sType+"("+String.valueOf(nSize)+","+String.valueOf(nScale)+")";
		
		return sType;
	}

}
