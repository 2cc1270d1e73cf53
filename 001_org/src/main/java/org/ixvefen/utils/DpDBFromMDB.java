/*
 * Copies the tables of an Access MDB file, read through Jackcess, into a relational database over
 * JDBC. runImport opens the file read-only and settles the table list, the target connection, the
 * DBMS code and the SQL toolkit, then calls importTable for each table. importTable rebuilds the
 * target table with DDL mapped by getDBType and getDBDefault, and convertRows fills it with one
 * prepared INSERT per row. The fields database, connection, currSUBD, sqlToolkit and tablePrefix
 * are set by runImport and read by the per-table methods, so those methods only work inside a
 * runImport call.
 */
package org.ixvefen.utils;

import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.Table;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.ixvefen.AlexL.JDBCManager.DBManager;
import org.ixvefen.AlexL.dbtoolkit.DpSQLToolkit;
import org.ixvefen.DebetApp.DebetApp;

public class DpDBFromMDB extends DpDbFromXML {


	Database database = null;
	Statement stmt = null;
	/**
	 * Prepended to every imported table name; built in runImport as sBase followed by the parent's
	 * divider.
	 */
	String tablePrefix = "";
	// код СУБД, как его возвращает DBManager.getSUBD()
	int currSUBD = 0;
	private String logFileName = "import.log";
	/**
	 * Target connection: either supplied through setConnection or picked in runImport when still
	 * null.
	 */
	Connection connection = null;

	public Connection getConnection() {
		return connection;
	}

	/**
	 * An external connection makes runImport take the DBMS code from defineSUBD on it instead of
	 * parent.getSUBD(), and runImport does not close it at the end.
	 */
	public void setConnection(Connection connection) {
		this.isExtConnection = true;
		this.connection = connection;
	}

	boolean isExtConnection = false;
	private DpSQLToolkit sqlToolkit;
	// первая ошибка импорта, передаётся из runImport после завершения
	private SQLException importError = null;

	/**
	 * @param par
	 */
	public DpDBFromMDB(DBManager par) {
		super(par);
	}

	/**
	 * @param sBase
	 * @param sFile
	 * @param tables -
	 *            таблицы для импорта; null - все таблицы файла.
	 * @param importRows -
	 *            не используется.
	 * @throws IOException
	 * @throws SQLException
	 */
	@Override
	public void runImport(String sBase, String sFile, String[] tables, boolean importRows) throws IOException,
			SQLException {
		// создать лог имени
		SimpleDateFormat sdf = new SimpleDateFormat();
		// Produces a name like importFromMDB_yyyyMMdd_HHmmss.log with the current time filled in,
		// so each run appends to its own log.
		sdf.applyPattern("_yyyyMMdd_HHmmss");
		logFileName = "importFromMDB" + sdf.format(new Date()) + ".log";

		// Cleared so an error from a previous run is not rethrown by this one.
		importError = null;
		database = Database.open(new File(sFile), true);
		tablePrefix = sBase + parent.getDivPoint();

		if (tables == null) {
			tables = getTables();
		}
		currSUBD = parent.getSUBD();

		// соединение с БД
		boolean isCloneConn = false;

		// With no preset connection, DBMS code 16 uses the parent's connection directly; any other
		// code works on a clone, which is closed when the run ends.
		if (connection == null) {
			connection = parent.getConnection();
			if (currSUBD != 16) {
				isCloneConn = true;
				connection = parent.cloneConnection();
			}
		} else {
			// внешнее соединение - СУБД определяем по нему
			this.currSUBD = defineSUBD(connection);
		}
		sqlToolkit = parent.getSqlToolkit(currSUBD);

		// One step per table plus one extra.
		notifyStart(tables.length + 1);
		notifyProgress(3, "");
		for (int i = 0; i < tables.length; i++) {
			importTable(tables[i]);
		}

		database.close();

		// Only the clone is closed; resetting the field to null lets the next run choose a
		// connection again.
		if (isCloneConn) {
			connection.close();
			connection = null;
		}
		notifyEnd();
		// Thrown only after every table was attempted and cleanup done, so one failing table does
		// not stop the others.
		if (importError != null) {
			throw importError;
		}
	}

	private String[] getTables() {
		return (String[]) database.getTableNames().toArray(new String[0]);
	}

	/**
	 * A table that cannot be read is skipped after its stack trace, with no progress message and
	 * no finishTable call.
	 */
	protected void importTable(String tblName) {

		Table table = null;
		try {
			table = database.getTable(tblName);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (table == null) {
			return;
		}

		int rowCnt = table.getRowCount();
		notifyProgress(1, new Object[] { tblName, rowCnt });

		Column[] columns = (Column[]) table.getColumns().toArray(new Column[0]);

		// Builds "name type default" entries joined by commas, in Jackcess column order, which
		// convertRows reuses for its parameter order.
		String strFields = "";
		for (int i = 0; i < columns.length; i++) {
			String name = columns[i].getName();
			String type = columns[i].getType().toString();
			System.out.println(name + " : " + type);
			if (!"".equals(strFields)) {
				strFields += ",";
			}
			String sType = getDBType(columns[i].getType(), columns[i].getLengthInUnits());
			strFields += name + " " + sType;
			// Default
			strFields += " " + getDBDefault(columns[i].getType());
		}

		// With sBase "db", a divider of "." and table "Clients", the target becomes "db.clients".
		tblName = tablePrefix + tblName;
		tblName = tblName.toLowerCase();
		String sSQL = "CREATE TABLE " + tblName.toLowerCase() + "(" + strFields + ")";

		// Удаляем в любом случае
		parent.ExecSQL(connection, "DROP TABLE " + tblName.toLowerCase(), false);

		// CREATE follows an unconditional DROP, so a re-import replaces the existing table and its
		// rows; a create failure is kept in importError and the next table still runs.
		try {
			Statement stmt = connection.createStatement();
			stmt.execute(sSQL);
			stmt.close();

			// Only the first failure of the run is kept; later ones are just printed.
			if (convertRows(tblName, table, columns) != 0 && importError == null) {
				importError = new SQLException("Rows of table " + tblName + " were not fully imported");
			}

		} catch (SQLException e) {
			e.printStackTrace();
			if (importError == null) {
				importError = e;
			}
		}
		finishTable();
	}

	/**
	 * Returns 0 when every row was inserted and -1 if any row or the setup failed; failures are
	 * printed, not thrown. Autocommit is off while rows are inserted, so they are committed
	 * together at the end. The log entry records Jackcess's row count, not the number inserted.
	 */
	private int convertRows(String sTableName, Table table, Column[] columns) {
		int bRet = 0;

		int rowCnt = table.getRowCount();

		try {
			String sInsertFld = "INSERT INTO " + sTableName + " (";
			String sInsertValue = "VALUES (";
			for (int i = 0; i < columns.length; ++i) {
				if (i > 0) {
					sInsertFld += ",";
					sInsertValue += ",";
				}
				sInsertFld += columns[i].getName();
				sInsertValue += "?";
			}
			sInsertFld += ")";
			sInsertValue += ")";
			String sInsStat = sInsertFld + sInsertValue;
			this.connection.setAutoCommit(false);
			PreparedStatement prSt = this.connection.prepareStatement(sInsStat);

			for (Map<String, Object> row = null; (row = table.getNextRow()) != null;) {
				for (int n = 0; n < columns.length; ++n) {
					String sFld = columns[n].getName();
					String sType = columns[n].getType().toString();
					Object oVal = row.get(sFld);
					// Jackcess dates become Timestamps so the time of day is bound as well as the
					// date.
					if ((oVal instanceof Date) && (oVal != null)) {
						oVal = new Timestamp(((Date) oVal).getTime());
					}
					// Java bytes are signed but Access bytes are not: a stored 200 arrives as -56,
					// and adding 256 gives 200 back.
					if ((sType == "BYTE") && (oVal instanceof Byte)) {
						Integer iVal = new Integer(((Byte) oVal).intValue());
						if (iVal.intValue() < 0) {
							iVal = new Integer(iVal.intValue() + 256);
						}
						prSt.setInt(n + 1, iVal.intValue());
					} else if ((oVal == null) && (this.currSUBD != 4)) {
						int nType = columns[n].getSQLType();
						if ((this.currSUBD == 64) && ((nType == Types.BOOLEAN) || (nType == Types.BIT))) {
							nType = Types.INTEGER;
						}
						prSt.setNull(n + 1, nType);
					} else if ((oVal != null)
							&& ((this.currSUBD == 64) || (this.currSUBD == 128))
							&& ((oVal instanceof Boolean))) {
						// Under codes 64 and 128, booleans are written as 1 or 0.
						prSt.setInt(n + 1, ((Boolean) oVal).booleanValue() ? 1 : 0);
					} else if ((oVal instanceof Double) && (((Double) oVal).isInfinite())) {
						// Infinite doubles are written as 0.
						prSt.setObject(n + 1, new Integer(0));
					} else {
						try {
							// A value the driver rejects is replaced by a typed null, so the row
							// is still inserted.
							prSt.setObject(n + 1, oVal);
						} catch (Exception e) {
							int nType = columns[n].getSQLType();
							if ((this.currSUBD == 64) && ((nType == Types.BOOLEAN) || (nType == Types.BIT))) {
								nType = Types.INTEGER;
							}
							prSt.setNull(n + 1, nType);
						}
					}
				}
				// A failed row only sets -1, and the loop goes on to the next row.
				try {
					notifyProgress(2, "");
					prSt.execute();
				} catch (Exception ex) {
					System.err.println("COPY ROW: " + ex.getMessage());
					bRet = -1;
				}
			}
			this.connection.commit();
			this.connection.setAutoCommit(true);
			prSt.close();
			prSt = null;
		} catch (Exception e) {
			System.err.println("COPY ROWS: " + e.getMessage());
			bRet = -1;
		}
		// Written even when rows failed.
		DebetApp.getDefault().appendImportTableLog(logFileName, sTableName, rowCnt);
		return bRet;
	}

	/**
	 * Maps Jackcess type names to neutral names and lets sqlToolkit give the target type; names
	 * not matched are passed on lowercased. A TEXT column of length 50 becomes "text(50)", and INT
	 * and BYTE both become "long".
	 */
	protected String getDBType(DataType type, int length) {

		String sType = type.toString().toLowerCase();
		if (sType.equals("int") || sType.equals("byte")) {
			sType = "long";
		} else if (sType.equals("money")) {
			sType = "currency";
		} else if (sType.equals("boolean")) {
			sType = "bool";
		} else if (sType.equals("short_date_time")) {
			sType = "datetime";
		} else if (sType.equals("memo")) {
			sType = "longtext";
		} else if (sType.equals("text")) {
			sType = "text(" + length + ")";
		}

		return sqlToolkit.getDBType(sType);
	}

	/**
	 * Same mapping as getDBType, except INT and BYTE become "int" and text carries no length.
	 */
	protected String getDBDefault(DataType type) {

		String sType = type.toString().toLowerCase();
		if (sType.equals("int") || sType.equals("byte")) {
			sType = "int";
		} else if (sType.equals("money")) {
			sType = "currency";
		} else if (sType.equals("boolean")) {
			sType = "bool";
		} else if (sType.equals("short_date_time")) {
			sType = "datetime";
		} else if (sType.equals("memo")) {
			sType = "longtext";
		}
		return sqlToolkit.getDBDefault(sType);
	}

	/**
	 * Commits and restores autocommit on the parent's connection and closes the cached statement;
	 * any exception is swallowed.
	 */
	private void finishTable() {
		try {

			this.parent.getConnection().commit();
			this.parent.getConnection().setAutoCommit(true);
			if (this.stmt != null) {
				this.stmt.close();
				this.stmt = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Lazily creates one statement on the parent's connection with autocommit off and caches it
	 * until finishTable closes it; returns null if creation fails.
	 */
	Statement getStatement() {
		try {
			if (stmt == null) {
				parent.getConnection().setAutoCommit(false);
				stmt = parent.getConnection().createStatement();
			}
		} catch (SQLException e) {
		}

		return stmt;
	}
}
