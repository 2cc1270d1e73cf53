/*
 * Copies tables from a source database, reached through a JDBC URL, into the target database run
 * by the parent manager. runImport opens or reuses the source connection and reads its metadata.
 * For each named table, importTable builds a CREATE TABLE from the source column metadata, drops
 * and recreates the target table, and hands off to convertRows, which streams every source row
 * through one prepared INSERT inside a single transaction. Column types go through
 * getTypeFromFoxPro (FoxPro sources only) and getType, then the parent's getDBType. The metadata,
 * target connection, prefix, target kind code and log name used by importTable and convertRows are
 * all set in runImport, so it must run first.
 */
package org.ixvefen.utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.ixvefen.AlexL.JDBCManager.DBManager;
import org.ixvefen.DebetApp.DebetApp;

public class DpDBFromJDBC extends DpDbFromXML
{
	private String user="", password="";
	Statement stmt = null;
	String tablePrefix = "";
	/**
	 * Target kind code read from the parent in runImport; the values 1, 4, 16, 64 and 128 select
	 * identifier quoting, name case, connection choice and how values are bound.
	 */
	int currSUBD = 0;
	private Connection srcConn = null;
	DatabaseMetaData dbmd = null;
	private boolean isFoxPro = false;
	private boolean isMySQL = false;
	/**
	 * Target connection used for row inserts: the parent's own connection when the code is 16,
	 * otherwise a clone that runImport closes after all tables.
	 */
	Connection connection;
	
	private String logFileName = "import.log";
	
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public DpDBFromJDBC(DBManager par) 
	{	
		super(par);
	}
	
	@Override
	public void runImport(String sBase, String sFile, String[] tables, boolean bRows) throws IOException, SQLException
	{
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("_yyyyMMdd_HHmmss");
		logFileName = "importFromJDBC" + sdf.format(new Date()) + ".log";
		
		// A connection injected through setConnection is reused only while it is open; runImport
		// closes it at the end, so the next run opens a fresh one with user and password.
		if((srcConn==null)||(srcConn.isClosed()))
		{
			srcConn = DriverManager.getConnection(sFile, user, password);
		}
		
		dbmd = srcConn.getMetaData();
		
		currSUBD=parent.getSUBD();
		connection = parent.getConnection();
		// For every code except 16, inserts and their commit go through the clone, while DROP and
		// CREATE still use the parent's connection.
		if(currSUBD != 16)
		{
			connection = parent.cloneConnection();
		}
		
		
		
		// Only affects how getColumns splits a two-part table name.
		if(dbmd.getDatabaseProductName().toUpperCase().indexOf("MYSQL") != -1)
		{
			isMySQL = true;
		}
		
		tablePrefix=sBase+parent.getDivPoint();
		
		// The step count is one more than the number of tables.
		notifyStart(tables.length+1);
		
	    notifyProgress(3, "");
		for(int i = 0; i < tables.length; i++)
		{
			importTable(tables[i]);
		}
		
		srcConn.close();
		
		if(currSUBD != 16)
		{
			connection.close();
		}
		
		notifyEnd();
	}
	
	public Connection getConnection() 
	{
		return srcConn;
	}

	public void setConnection(Connection conn) 
	{
		srcConn = conn;
	}

	/**
	 * Splits a dotted name into metadata filters. For example, "sales.dbo.orders" becomes catalog
	 * sales, schema dbo, table orders. A two-part name sets the catalog on MySQL and the schema
	 * elsewhere. A name with more than three parts is passed whole as the table pattern.
	 */
	private ResultSet getColumns(String tblName) throws SQLException
	{
		String catalog = null;
		String schemaPattern = null;
		String tableNamePattern = null;

		String[] arr = tblName.split("\\.");
		switch (arr.length)
		{
			case 3:
				catalog = arr[0];
				schemaPattern = arr[1];
				tableNamePattern = arr[2];
				break;
			case 2:
				if(isMySQL) {
					catalog = arr[0];
				}else {
					schemaPattern = arr[0];
				}
				tableNamePattern = arr[1];
				break;
			case 1:
				tableNamePattern = arr[0];
				break;
			default:
				tableNamePattern = tblName;
				break;
		}
		
		// Falls back to the source connection's current catalog; if that lookup throws, the
		// catalog stays null and does not narrow the search.
		if (catalog==null)
		{
			try
			{
				catalog = dbmd.getConnection().getCatalog();
			}
			catch (Exception e)
			{
			}
		}

		return dbmd.getColumns(catalog, schemaPattern, tableNamePattern, null);
	}

	protected void importTable(String tblName)
	{
		try
		{
			isFoxPro = dbmd.getDatabaseProductName().toLowerCase().indexOf("foxpro") != -1;
		}
		catch (Exception e)
		{
		}

		// Example: "dbo.1orders" with tablePrefix "imp_" gives "imp_t_1orders". The whole result
		// is lowercased, whatever the source case.
		String sourceTable = tblName.substring(tblName.lastIndexOf('.')+1);
		String newTableName = sourceTable;
		if (Character.isDigit(newTableName.charAt(0)))
			newTableName = "t_" + newTableName;
		if(currSUBD==4) newTableName=newTableName.toLowerCase();
		newTableName = tablePrefix + newTableName;
		newTableName = newTableName.toLowerCase();
		
		Vector<String> vecFld = new Vector<>();
		
		String sCreateSQl = "CREATE TABLE "+newTableName+" (";
		String sInsertFld = "INSERT INTO "+newTableName+" (";
		String sInsertValue = "VALUES (";
		
		try
		{
			ResultSet crs = getColumns(tblName);
		
			boolean bFirst = true;
			
			while(crs.next())
			{
				String sFld = crs.getString("COLUMN_NAME");
				String newFld = sFld;
				// With code 1 the name is uppercased and double-quoted for CREATE. vecFld keeps
				// the source spelling, which is used to read values and to build the INSERT in
				// convertRows.
				if(currSUBD == 1)
					newFld = "\""+sFld.toUpperCase()+"\"";

				String sTbl = crs.getString("TABLE_NAME");
				String sTypeName = crs.getString("TYPE_NAME");
				int precision = 0;

				int scale = crs.getInt("DECIMAL_DIGITS");
				int dataType = crs.getInt("DATA_TYPE");
				// The metadata call matches by pattern, so columns of other tables can come back;
				// only columns whose table name equals the source name, ignoring case, are used.
				if(sTbl!=null && sTbl.equalsIgnoreCase(sourceTable))
				{
					// COUNTER columns still get a separator in CREATE but are left out of both
					// INSERT lists.
					if(bFirst)
						bFirst = false;
					else
					{
						sCreateSQl+=" , ";
						if(!sTypeName.equalsIgnoreCase("COUNTER"))
						{
							sInsertFld+=" , ";
							sInsertValue+=" , ";
						}
					}
					
					if(!isFoxPro)
					{
						sCreateSQl+=newFld+" "+getType(sTypeName, crs.getInt("COLUMN_SIZE"), precision, scale, dataType);
					} 
					else 
					{
						// For FoxPro the type letter is mapped first, and size, precision and
						// scale come from result columns named length, precision and scale. The
						// other branch passes precision 0, so getType falls back to the column
						// size.
						sCreateSQl+=newFld+" "+getType(getTypeFromFoxPro(sTypeName, crs.getInt("precision"), crs.getInt("scale")), crs.getInt("length"), crs.getInt("precision"), crs.getInt("scale"), dataType);
					}
						
					sCreateSQl +=" "+getDBDefault(dataType);
					
					// Leaving COUNTER columns out of vecFld means no value is ever copied into
					// them.
					if(!sTypeName.equalsIgnoreCase("COUNTER"))
					{
						vecFld.add(sFld);
						sInsertFld += newFld;
						sInsertValue += "?";
					}
					else if(currSUBD == 1)
					{
						String iniCol = newFld;
					}
				}
			}
			
			sCreateSQl+=")";
			sInsertFld+=")";
			sInsertValue+=")";
			
			String sSQLInsert=sInsertFld+sInsertValue;
			
			// The table is dropped first so a repeated import recreates it from scratch.
			parent.ExecuteSQL("DROP TABLE "+newTableName, false);
			
			try{
				
				Statement stmt= parent.getConnection().createStatement();
				stmt.execute(sCreateSQl);
				stmt.close();
				
				// Rows are copied only if CREATE succeeded; a failure here is printed and the
				// table is skipped.
				convertRows(tblName, vecFld, newTableName);
			}catch(Exception ex)
			{
				System.err.println("CREATE: " + ex.getMessage());
			}
			
			crs.close();
		}
		catch(Exception e)
		{
			System.err.println(e.getMessage());
		}

		// Runs after every table, whether or not the copy failed.
		finishTable();
	}
	
	/**
	 * Returns 0 when the count query throws or yields no row.
	 */
	private int getRecordCount(String sTableName) 
	{
	    try
		{
			Statement st = srcConn.createStatement();
			ResultSet rs = st.executeQuery("SELECT count(*) FROM "+sTableName);
			if (rs.next())
			{
				return rs.getInt(1);
			}
			
			rs.close();
			st.close();
		} 
	    catch (SQLException e)
		{
			e.printStackTrace();
		}
	    
	    
	    
		return 0;	
	}
	

	private int convertRows(String sTableName, Vector<String> vecFld, String newTableName)
	{
		int bRet = 0;
		// Stays -1 in the import log if anything fails before the count is taken.
		int rowCnt = -1;
		try
		{	
		    Statement st = srcConn.createStatement();
		    
		    // Set fetch size
		    try
		    {
		    	// Fetch size is only a hint; drivers that reject it are ignored.
		    	st.setFetchSize(300);
		    }
		    catch (Exception e)
		    {
		    }

			ResultSet rs = st.executeQuery("SELECT * FROM "+sTableName);		    
		   
		    rowCnt = getRecordCount(sTableName);
		    
		    notifyProgress(1,new Object[]{sTableName,rowCnt});

			ResultSetMetaData rsmd = rs.getMetaData();
			
			
			
				
			// Example: vecFld [ID, NAME] gives "INSERT INTO t (ID,NAME)VALUES (?,?)", one
			// placeholder per copied column.
			String sInsertFld="INSERT INTO "+newTableName+" (";
			String sInsertValue="VALUES (";
			
			for(int i = 0; i < vecFld.size(); i++)
			{
				if(i > 0)
				{
					sInsertFld+=",";
					sInsertValue+=",";
				}
				
				sInsertFld+=vecFld.get(i);
				sInsertValue+="?";
			}
				
			sInsertFld+=")";
			sInsertValue+=")";
				
			String sInsStat = sInsertFld+sInsertValue;
				

			//Begin save into local DB
			connection.setAutoCommit(false);
			// Autocommit is off here, so all rows are committed together on the commit after the
			// loop.
			PreparedStatement prSt = connection.prepareStatement(sInsStat);
				
			while(rs.next())
			{
				for(int n = 0; n < vecFld.size(); n++)
				{
					String sFld = vecFld.elementAt(n);
					Object oVal = rs.getObject(sFld);
					
					// Nulls are bound with the source column's SQL type. For code 4 they skip this
					// branch and reach setObject(null) instead.
					if(oVal == null && currSUBD!= 4)
					{
						int nCol = rs.findColumn(sFld);
						int nType = rsmd.getColumnType(nCol);
						
						
						// Code 64 receives booleans as integers, so a null boolean or bit is typed
						// as INTEGER to match the 1/0 values bound below.
						if ((currSUBD == 64) && ((nType == Types.BOOLEAN) || (nType == Types.BIT)))
						{
							nType = Types.INTEGER;						
						}	
						
						prSt.setNull(n+1,nType);
					}
					else if(oVal != null && ((currSUBD == 64) || (currSUBD == 128)) &&  (oVal instanceof Boolean))
					{
						prSt.setInt(n+1, ((Boolean) oVal).booleanValue() ? 1 : 0);						
					}
					else if(oVal != null && (oVal instanceof Double) && (((Double) oVal).isInfinite()))
					{
						// Replace infinite doubles with zero values
						prSt.setObject(n+1, Integer.valueOf(0));						
					}		
					else
					{
						try
						{
							// If the driver rejects the value, a typed null is bound instead, so
							// the row is still inserted with that column empty.
							prSt.setObject(n+1, oVal);
						}
						catch (Exception e)
						{
							int nCol = rs.findColumn(sFld);
							int nType = rsmd.getColumnType(nCol);
							
							if ((currSUBD == 64) && ((nType == Types.BOOLEAN) || (nType == Types.BIT)))
							{
								nType = Types.INTEGER;						
							}	
							
							prSt.setNull(n+1,nType);
						}
					}
				}
				
				try
				{
					// Progress is reported once per source row, before the insert and whether or
					// not it succeeds.
					notifyProgress(2, ""); 
					prSt.execute();
				}
				catch(Exception ex)
				{
					System.err.println("COPY ROW: "+ex.getMessage());
					// A failed row marks the result but does not stop the loop; later rows are
					// still inserted.
					bRet = -1;
				}
			}
				

			
			rs.close();
			st.close();
			rs = null;
			st = null;

			connection.commit();
			connection.setAutoCommit(true);
			prSt.close();
			prSt=null;
			
			
		}
		catch(Exception e)
		{
			System.err.println("COPY ROWS: "+e.getMessage());
			bRet = -1;
		}

		// The table is logged even after a failure, with the row count or -1.
		DebetApp.getDefault().appendImportTableLog(logFileName, newTableName, rowCnt);
		
		return bRet;
	}
	
	private void finishTable()
	{
	}
	
	/**
	 * Maps FoxPro type letters to type names. For N with no scale: precision up to 3 gives BYTE,
	 * up to 5 SMALLINT, otherwise INTEGER, so N(4,0) becomes SMALLINT. Any scale above 0 gives
	 * DOUBLE. Unknown letters are returned uppercased.
	 */
	private String getTypeFromFoxPro(String type, int precision, int scale)
	{
		type = type.toUpperCase();
		
		if(type.equals("C"))
		{
			return "VARCHAR";
		}
		else if(type.equals("L"))
		{
			return "BIT";
		}
		else if(type.equals("M"))
		{
			return "LONGCHAR";
		}
		else if(type.equals("D"))
		{
			return "DATETIME";
		}
		else if(type.equals("N"))
		{
			if(scale > 0)
			{
				return "DOUBLE";
			}
			else
			{
				if(precision <= 3)
				{
					return "BYTE";
				}
				else if(precision <= 5)
				{
					return "SMALLINT";
				}
				else
				{
					return "INTEGER";
				}
				
			}
		}
		
		return type;
	}	
	
	/**
	 * Chooses a generic type name from the source type name, or failing that from the SQL type
	 * code, and lets the parent's getDBType turn it into target syntax. Numerics: length 19 or
	 * scale 4 gives currency before anything else, so NUMERIC(10,2) is double but NUMERIC(19,0) is
	 * currency. With scale 0, precision 1 gives bool.
	 */
	protected String getType(String type, int length, int precision, int scale, int sqlType)
	{
		String sType = type.toLowerCase();
		if(sType.equals("number") || sType.equals("numeric") || sqlType == Types.DECIMAL || sqlType == Types.NUMERIC)
		{
			
			if(precision == 0)
			{
				precision = length;
			}
				
			if(length == 19 || scale == 4)
			{
				sType = "currency";
			}
			else if(scale > 0)
			{
				sType = "double";
			}
			else
			{
				if(precision == 1)
				{
					sType = "bool";
				}
				else if(precision <=3)
				{
					sType = "byte";
				}
				else if(precision <= 5)
				{
					sType = "smallint";
				}
				else 
				{
					sType = "long";
				}
			}
		}
		else if(sType.equals("int") || sType.equals("integer") || sType.equals("int4"))
		{
			sType = "long";
		}
		else if(sType.equals("smallint") || sType.equals("int2"))
		{
			sType = "short";
		}
		else if(sType.equals("double") || sType.equals("float") || sType.equals("float8"))
		{
			sType = "double";
		}
		else if(sType.equals("smallint") || sType.equals("tinyint"))
		{
			sType = "byte";
		}
		else if(sType.equals("money"))
		{
			sType = "currency";
		}
		else if(sType.equals("boolean") || sType.equals("bit"))
		{
			sType = "bool";
		}
		else if(sType.equals("short_date_time") || sType.equals("timestamp"))
		{
			sType = "datetime";
		}
		else if(sType.equals("memo") || sType.equals("longchar"))
		{
			sType = "longtext";
		}
		else if(sType.equals("text") || sType.equals("varchar") || sType.equals("nvarchar") || sType.equals("nvarchar2"))
		{
			// Example: varchar of length 255 gives text(255); length 2000 or more gives longtext.
			if(length>=2000)
				sType = "longtext";
			else
				sType = "text("+length+")";
		}
		else
		{
			// Only names matching none of the branches above reach this switch; codes not listed
			// keep the lowercased source name.
			switch(sqlType)
			{
				case Types.INTEGER:
					sType = "long";
					break;
				case Types.BIT:
				case Types.BOOLEAN:
					sType = "bool";
					break;
				case Types.CHAR:
				case Types.NCHAR:
				case Types.VARCHAR:
				case Types.NVARCHAR:
					if(length>=2000)
						sType = "longtext";
					else
						sType = "text("+length+")";
					break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					sType = "datetime";
					break;
				case Types.REAL:
				case Types.DOUBLE:
				case Types.FLOAT:
					sType = "double";
					break;
				case Types.LONGVARCHAR:
				case Types.LONGNVARCHAR:
					sType = "longtext";
					break;
				case Types.TINYINT:
				case Types.SMALLINT:
					sType = "short";
					break;
			}
			
			System.out.println(sType);
		}
		
		return getDBType(sType);
	}
	
	/**
	 * Numeric SQL codes get a literal DEFAULT 0. Bit, text, date and long-text codes ask the
	 * parent using a representative type name. DECIMAL, NUMERIC and any other code get a single
	 * space.
	 */
	protected String getDBDefault(int dataType)
	{
		switch (dataType)
		{
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.TINYINT:
				return " DEFAULT 0";
			case Types.BIT:
			case Types.BOOLEAN:
				return parent.getDBDefault("bit");
			case Types.CHAR:
			case Types.NCHAR:
			case Types.VARCHAR:
			case Types.NVARCHAR:
				return parent.getDBDefault("text(10)");
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return parent.getDBDefault("datetime");
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
				return parent.getDBDefault("longtext");
			default:
				return " ";
		}
			
	}
}
