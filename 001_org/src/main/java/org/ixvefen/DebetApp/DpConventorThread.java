/*
 * Copies tables from a source JDBC connection into a destination connection on its own thread. run
 * works out which product the destination is, lists the source tables, and for each one drops and
 * recreates it on the destination, copies its indexes and then its rows, and finally closes both
 * connections. convertTable builds a CREATE TABLE from source column metadata, with types from
 * getType, plus a parameterized INSERT that convertRow fills row by row. dstSUBD and currSUBD, set
 * in run before anything else, choose the product-specific branches in most later methods. sqlTo,
 * sqlDate and sqlStr render values as literal SQL text. Errors are printed to standard error, and
 * the copy goes on with the next table.
 */
package org.ixvefen.DebetApp;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

public class DpConventorThread extends Thread {

	/**
	 * Source metadata, assigned in run and read by convertTable and createIndexes; loadTableList
	 * fetches its own local copy instead.
	 */
	DatabaseMetaData dbmd;
	/**
	 * Destination product name. run rewrites it to MSSQL, SYBASE or DERBY for those products and
	 * otherwise keeps the driver's name; every later test compares it case-insensitively.
	 */
	String dstSUBD = "";
	/**
	 * VARCHAR length that getType writes for LONGCHAR columns on MySQL or Derby and that
	 * executeCreateTable lowers on a failed create; it is not reset between tables.
	 */
	int useLengthVarChar = 0;
	/**
	 * Floor for that lowering: a length is retried only while it stays above this value.
	 */
	int minLengthVarChar = 300;

	Connection srcConn = null;
	Connection dstConn = null;

	/**
	 * Names of the source tables in copy order, filled by loadTableList.
	 */
	Vector<String> vecTbl = null;

	/**
	 * Product codes compared against currSUBD with == only.
	 */
	public static final int ORACLE = 1;
	public static final int MSSQL = 2;
	public static final int MYSQL = 4;
	public static final int SYBASE = 8;
	public static final int DERBY = 16;
	public static final int DB2 = 32;

	/**
	 * run reassigns this only when the destination name matches one of its checks, so any other
	 * product keeps the ORACLE code here while dstSUBD holds its own name.
	 */
	private int currSUBD = ORACLE;

	public DpConventorThread(Connection src, Connection dst) {
		srcConn = src;
		dstConn = dst;
	}

	@Override
	public void run() {
		try {

			dbmd = srcConn.getMetaData();
			dstSUBD = dstConn.getMetaData().getDatabaseProductName();
			if (dstSUBD.equalsIgnoreCase("Microsoft SQL Server")) {
				dstSUBD = "MSSQL";
				currSUBD = MSSQL;
			}
			if (dstSUBD.equalsIgnoreCase("Adaptive Server Anywhere")) {
				dstSUBD = "SYBASE";
				currSUBD = SYBASE;
				Statement st = dstConn.createStatement();
				// On SQL Anywhere this option makes columns declared without NULL or NOT NULL
				// accept nulls; the generated CREATE statements never state nullability.
				st.executeUpdate("SET TEMPORARY OPTION ALLOW_NULLS_BY_DEFAULT='ON'");
				st.close();
			}
			if (dstSUBD.equalsIgnoreCase("Apache Derby")) {
				dstSUBD = "DERBY";
				currSUBD = DERBY;
			}
			if (dstSUBD.equalsIgnoreCase("ORACLE")) {
				currSUBD = ORACLE;
			}
			if (dstSUBD.equalsIgnoreCase("DB2")) {
				currSUBD = DB2;
			}

			System.out.println("SUBD = " + dstSUBD);

			// The order matters: vecTbl must be filled before the loop, and the Oracle sequence
			// must exist before convertTable creates triggers that use it.
			loadTableList();
			beforeConvertion();
			for (int n = 0; n < vecTbl.size(); n++) {
				String sTableName = vecTbl.elementAt(n);
				convertTable(sTableName, n);
			}

			// The thread closes both connections after the last table, so the caller cannot go on
			// using them.
			srcConn.close();
			dstConn.close();

		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
	}

	private void loadTableList() {
		vecTbl = new Vector<String>();
		if (srcConn == null)
			return;

		try {
			DatabaseMetaData dbmd = srcConn.getMetaData();
			String sSUBD = dbmd.getDatabaseProductName();
			String sUser = dbmd.getUserName();
			String schema = null;
			// On an Oracle source, the listing is limited to the login user's schema; for other
			// products a null schema matches all schemas.
			if (sSUBD.equalsIgnoreCase("ORACLE"))
				schema = sUser;

			// Only the "TABLE" type is requested, so views and system objects are not copied.
			ResultSet rs = dbmd.getTables(null, schema, null,
					new String[] { "TABLE" });

			while (rs.next())
				vecTbl.add(rs.getString("TABLE_NAME"));

		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Runs only for an Oracle destination. It creates the shared SEQ_COUNTER sequence when
	 * USER_SEQUENCES has no such row, because the per-table triggers built in convertTable draw
	 * counter values from it.
	 */
	private void beforeConvertion() {
		if (!dstSUBD.equalsIgnoreCase("ORACLE"))
			return;

		String sSQL;
		try {
			sSQL = "SELECT SEQUENCE_NAME FROM USER_SEQUENCES WHERE SEQUENCE_NAME = 'SEQ_COUNTER' ";
			ResultSet rs = dstConn.createStatement().executeQuery(sSQL);
			if (!rs.next()) {
				sSQL = "CREATE SEQUENCE SEQ_COUNTER INCREMENT BY 1 START WITH 1";
				dstConn.createStatement().executeUpdate(sSQL);
			}
			rs.close();
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}

	}

	/**
	 * Builds the CREATE and INSERT text in one pass over the columns, then drops and recreates the
	 * table, adds an Oracle trigger for a COUNTER column, copies the indexes and copies the rows.
	 */
	private void convertTable(String sTableName, int n) {
		System.out.println(sTableName);

		Vector vecFld = new Vector();
		String sCreateSQl = "CREATE TABLE " + sTableName + " (";
		String sInsertFld = "INSERT INTO " + sTableName + " (";
		String sInsertValue = "VALUES (";
		String sFld, sTbl, sTypeName = null;

		try {
			// Uses the same Oracle schema rule as loadTableList so that columns come from the
			// table that was listed.
			ResultSet crs = dbmd.getColumns(null,
					dbmd.getDatabaseProductName().equalsIgnoreCase("ORACLE") ? dbmd.getUserName() : null,
					sTableName, null);
			boolean bFirst = true;
			String sFCounter = null;
			while (crs.next()) {
				sFld = crs.getString("COLUMN_NAME");
				sTbl = crs.getString("TABLE_NAME");
				sTypeName = crs.getString("TYPE_NAME");

				// The table name is passed as a metadata pattern, where "_" is a wildcard, so rows
				// belonging to other tables are filtered out here.
				if (sTbl != null && sTbl.equalsIgnoreCase(sTableName)) {
					// The CREATE list gets a separator before every column but the first. The
					// INSERT lists get one only for a non-COUNTER column after a field has already
					// been recorded. Example: ID (COUNTER), NAME, AGE gives "(NAME , AGE) VALUES
					// (? , ?)".
					if (bFirst) {
						bFirst = false;
					} else {
						sCreateSQl += " , ";
						if (!sTypeName.equalsIgnoreCase("COUNTER") && !vecFld.isEmpty()) {
							sInsertFld += " , ";
							sInsertValue += " , ";
						}
					}
					sCreateSQl += sFld
							+ " "
							+ getType(sTypeName, crs.getInt("COLUMN_SIZE"), crs.getInt("DECIMAL_DIGITS"));

					// COUNTER columns are left out of the INSERT so the destination generates
					// their values; on Oracle the column name is kept for the trigger.
					if (!sTypeName.equalsIgnoreCase("COUNTER")) {
						vecFld.add(sFld);
						sInsertFld += sFld;
						sInsertValue += "?";

					} else {
						if (dstSUBD.equalsIgnoreCase("ORACLE")) {
							sFCounter = sFld;
						}
					}
				}
			}
			sCreateSQl += ")";
			sInsertFld += ")";
			sInsertValue += ")";
			String sInsStat = sInsertFld + sInsertValue;

			Statement st = dstConn.createStatement();
			boolean b;
			try {
				// Any existing destination table is dropped first; a failure, such as the table
				// not existing, is ignored.
				st.execute("drop table " + sTableName);
			} catch (Exception ex) {
				// the table may not exist yet
			}

			try {
				b = executeCreateTable(st, sCreateSQl);

				// When the create fails even after retries, the table gets no indexes and no rows.
				if (!b) {
					return;
				}

				if (sFCounter != null) {
					// Every Oracle trigger reads the single SEQ_COUNTER sequence, so counter
					// values are unique across all copied tables rather than per table.
					String sTrigSQL = "CREATE OR REPLACE TRIGGER TR_"
							+ sTableName + "_I BEFORE " + "INSERT ON "
							+ sTableName + " FOR EACH ROW BEGIN "
							+ "SELECT SEQ_COUNTER.Nextval INTO :new."
							+ sFCounter + " FROM DUAL; END;";

					b = st.execute(sTrigSQL);
				}

				createIndexes(sTableName);

				PreparedStatement prSt = dstConn.prepareStatement(sInsStat);

				convertRow(prSt, vecFld, sTableName, n * 3 + 2);
				prSt.close();
			} catch (Exception ex) {
				System.err.println("CREATE: " + ex.getMessage());
			}

			st.close();
			crs.close();
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}

	}

	/**
	 * Returns true once the CREATE succeeds, on the first try or after shortening VARCHAR lengths.
	 * Because && binds tighter than ||, the retry runs for any SQLException on Derby, but on MySQL
	 * only for error code 1118.
	 */
	private boolean executeCreateTable(Statement st, String sqlBody) {
		boolean result = false;
		try {
			if (dstSUBD.equalsIgnoreCase("MySQL")
					|| dstSUBD.equalsIgnoreCase("DERBY")) {
				System.out.println(">>>>> "+"USE LENGTH VARCHAR = " + useLengthVarChar);
			}

			st.execute(sqlBody);
			result = true;
		} catch (SQLException ex) {
			System.err.println("CREATE: " + ex.getMessage());
			if (ex.getErrorCode() == 1118 && dstSUBD.equalsIgnoreCase("MySQL")
					|| dstSUBD.equalsIgnoreCase("DERBY")) {
				do {
					int oldUseLengthVarChar = useLengthVarChar;
					// Moves the length halfway toward the floor each round. Starting from 2000 it
					// goes 1150, 725, 512, 406, 353, 326, 313, 306, 303, 301, then reaches 300 and
					// stops. Starting from 0, where no LONGCHAR was seen, it gets 150 and never
					// retries.
					useLengthVarChar = (useLengthVarChar + minLengthVarChar) / 2;

					if (useLengthVarChar > minLengthVarChar) {
						System.out.println(">>>>> "+"SET LENGTH VARCHAR = "
								+ useLengthVarChar);
						// Rewrites every "VARCHAR(old)" in the statement, including a plain
						// VARCHAR column whose declared size happens to equal the old length.
						sqlBody = sqlBody.replace("VARCHAR("
								+ oldUseLengthVarChar + ")", "VARCHAR("
								+ String.valueOf(useLengthVarChar) + ")");
						System.out.println(">>>>> "+"USE LENGTH VARCHAR = "
								+ useLengthVarChar);
						try {
							st.execute(sqlBody);
							result = true;
						} catch (SQLException ex2) {
							System.err.println("CREATE: " + ex2.getMessage());
							result = false;
						}

					} else {
						System.err.println(">>>>> "+"MINIMUM LENGTH");
					}
				} while (result == false && useLengthVarChar > minLengthVarChar);
			}
		}
		return result;
	}

	/**
	 * getIndexInfo returns one row per index column, with the rows of each index next to each
	 * other. The loop collects columns while the name stays the same and emits a CREATE INDEX when
	 * the name changes, with a final one after the loop. It returns -1 if any step failed,
	 * otherwise 0.
	 */
	private int createIndexes(String sTableName) {
		Statement st;
		ResultSet irs;
		String sInd, sOldInd, sFld;
		int bRet = 0;
		try {
			st = dstConn.createStatement();
			irs = dbmd.getIndexInfo(null,
					dbmd.getDatabaseProductName().equalsIgnoreCase("ORACLE") ? dbmd.getUserName() : null,
					sTableName, false, false);
			sOldInd = "";
			sFld = null;
			boolean bUnique = false;

			while (irs.next()) {
				sInd = irs.getString("INDEX_NAME");
				// Rows with no index name, such as table statistics rows, carry no index
				// definition.
				if (sInd == null)
					continue;
				else if (!sInd.equals(sOldInd)) {
					// This compares references: it is false while sOldInd is still the initial
					// literal and true once it holds a name read from the result set.
					if (sOldInd != "") {
						try {
							st.execute("create " + (bUnique ? "unique " : "") + "index "
									+ getIndName(sOldInd, sTableName) + " ON "
									+ sTableName + "(" + sFld + ")");
						} catch (Exception ex) {
							System.err.println("INDEX: " + ex.getMessage());
							bRet = -1;
						}
					}

					sFld = irs.getString("COLUMN_NAME");
					// "D" marks a descending column, so DESC is carried into the column list.
					if ("D".equals(irs.getString("ASC_OR_DESC"))) {
						sFld += " DESC";
					}
					sOldInd = sInd;
					// Uniqueness is taken from the first row of each index.
					bUnique = !irs.getBoolean("NON_UNIQUE");
				} else {
					sFld += "," + irs.getString("COLUMN_NAME");
					if ("D".equals(irs.getString("ASC_OR_DESC"))) {
						sFld += " DESC";
					}
				}
			}

			if (sOldInd != "") {
				try {
					st.execute("create " + (bUnique ? "unique " : "") + "index " + getIndName(sOldInd, sTableName)
							+ " ON " + sTableName + "(" + sFld + ")");
				} catch (Exception ex) {
					System.err.println("INDEX: " + ex.getMessage());
					bRet = -1;
				}
			}
			st.close();
			irs.close();

		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			bRet = -1;
		}
		return bRet;
	}

	/**
	 * Example: index IDX1 on table ORDERS becomes [IDX1] on MSSQL, "IDX1" on Sybase, I_ORDERS_IDX1
	 * on Oracle or Derby, and IDX1 elsewhere.
	 */
	private String getIndName(String sInd, String sTableName) {
		if (dstSUBD.equalsIgnoreCase("MSSQL"))
			return "[" + sInd + "]";
		if (dstSUBD.equalsIgnoreCase("SYBASE"))
			return "\"" + sInd + "\"";
		if (dstSUBD.equalsIgnoreCase("ORACLE") || dstSUBD.equalsIgnoreCase("DERBY"))
			return "I_" + sTableName + "_" + sInd;

		return sInd;
	}

	/**
	 * Reads the whole source table with SELECT * and binds the fields by name in vecFld order,
	 * which is the order of the INSERT placeholders. Each row is executed separately, so a failing
	 * row is logged and skipped, and the method then returns -1.
	 */
	private int convertRow(PreparedStatement prSt, Vector vecFld,
			String sTableName, int nSt) {
		Statement st;
		ResultSet rs;
		String sFld;
		int bRet = 0;
		Object oVal;

		try {
			st = srcConn.createStatement();
			rs = st.executeQuery("SELECT * FROM " + sTableName);
			ResultSetMetaData rsmd = rs.getMetaData();

			while (rs.next()) {
				for (int n = 0; n < vecFld.size(); n++) {
					sFld = (String) vecFld.elementAt(n);
					oVal = rs.getObject(sFld);

					// A null is bound with the source column's SQL type from the result metadata,
					// except on MySQL, where setObject receives the null itself.
					if (oVal == null && !dstSUBD.equalsIgnoreCase("MYSQL")) {
						int nCol = rs.findColumn(sFld);
						int nType = rsmd.getColumnType(nCol);
						prSt.setNull(n + 1, nType);
					} else
						prSt.setObject(n + 1, oVal);

				}
				try {
					prSt.execute();
				} catch (Exception ex) {
					System.err.println("COPY ROW: " + ex.getMessage());
					bRet = -1;
				}
			}
			rs.close();
			st.close();

		} catch (Exception ex) {
			System.err.println("COPY ROWS: " + ex.getMessage());
			bRet = -1;
		}
		return bRet;
	}

	private int convertRowBach(String sIns, Vector vecFld, String sTableName,
			int nSt) {
		Statement st, stDst;
		ResultSet rs;
		String sFld, sValue;
		int bRet = 0;
		Object oVal;
		int nRowBath = 0;
		final int ROW_SIZE_BATCH = 100;

		try {
			st = srcConn.createStatement();
			stDst = dstConn.createStatement();
			rs = st.executeQuery("SELECT * FROM " + sTableName);

			while (rs.next()) {
				nRowBath++;
				sValue = "";
				for (int n = 0; n < vecFld.size(); n++) {
					if (n > 0)
						sValue += ", ";
					sFld = (String) vecFld.elementAt(n);
					oVal = rs.getObject(sFld);
					if (oVal == null) {
						sValue += "NULL";
					} else {
						sValue += sqlTo(oVal, false);
					}

				}

				stDst.addBatch(sIns + " values (" + sValue + ") ");

				if (nRowBath == ROW_SIZE_BATCH) {
					try {
						stDst.executeBatch();
					} catch (Exception ex) {
						System.err.println("COPY ROW: " + ex.getMessage());
						bRet = -1;
					}
					nRowBath = 0;
				}

			}
			if (nRowBath > 0) {
				try {
					stDst.executeBatch();
				} catch (Exception ex) {
					System.err.println("COPY ROW: " + ex.getMessage());
					bRet = -1;
				}
				nRowBath = 0;

			}

			rs.close();
			stDst.close();
		} catch (Exception ex) {
			System.err.println("COPY ROWS: " + ex.getMessage());
			bRet = -1;
		}
		return bRet;
	}

	/**
	 * Numbers become their toString text and Strings go through sqlStr. The exact quoted text
	 * "'3000-01-01 00:00:00'" becomes an Oracle TO_DATE call. Booleans give true or false on MySQL
	 * and 1 or 0 elsewhere, Dates go through sqlDate, and any other type yields "null".
	 */
	public String sqlTo(Object obj, boolean fullDatetime) {
		String val;
		if (obj == null)
			return "NULL";

		if ((obj instanceof Integer) || (obj instanceof Double)
				|| (obj instanceof BigDecimal)
				|| (obj instanceof Float) || (obj instanceof Long)) {
			return obj.toString();
		}

		else if (obj instanceof String) {
			val = (String) obj;
			if (val.equalsIgnoreCase("'3000-01-01 00:00:00'")) {
				return "TO_DATE('3000-01-01 00:00:00','yyyy-mm-dd hh24:mi:ss')";
			} else
				return sqlStr(val, false);
		}

		else if (obj instanceof Boolean) {
			Boolean val1 = (Boolean) obj;
			if (dstSUBD.equalsIgnoreCase("MySQL"))
				return val1 ? "true" : "false";
			else
				return val1 ? "1" : "0";
		}

		else if (obj instanceof Date) {
			return sqlDate((Date) obj, fullDatetime);
		}
		return "null";
	}

	/**
	 * Builds the text from the deprecated Date getters, adding 1900 to the year and 1 to the
	 * month. The parts are not zero-padded, so a single-digit month stays one digit.
	 */
	public String sqlDate(Date date, boolean bWithTime) {
		if (currSUBD == ORACLE) {

			if (!bWithTime) {
				return "TO_DATE('" + (date.getYear() + 1900) + "-"
						+ (date.getMonth() + 1) + "-" + date.getDate() + "'"
						+ ",'YYYY-MM-DD')";
			}

			return "TO_DATE('" + (date.getYear() + 1900) + "-"
					+ (date.getMonth() + 1) + "-" + date.getDate() + " "
					+ date.getHours() + ":" + date.getMinutes() + ":"
					+ date.getSeconds() + "'" + ",'YYYY-MM-DD hh24:mi:ss')";
		} else if (currSUBD == MSSQL) {
			// MSSQL gets month-day-year with no time part.
			return "'" + (date.getMonth() + 1) + "-" + date.getDate() + "-"
					+ (date.getYear() + 1900) + "'";
		} else if (currSUBD == DERBY || currSUBD == DB2 || currSUBD == MYSQL
				|| currSUBD == SYBASE) {
			// These products get the date with a fixed midnight time; the hours, minutes and
			// seconds of the value are dropped.
			return "'" + (date.getYear() + 1900) + "-" + (date.getMonth() + 1)
					+ "-" + date.getDate() + " 00:00:00 '";
		}
		return date.toString();
	}

	/**
	 * Splits the string into quoted runs of plain characters and separate per-character
	 * expressions for special ones, joined with the product's concatenation operator. On Oracle,
	 * a'b becomes 'a'||chr(39)||'b', and with the MYSQL code it becomes concat('a',char(39),'b').
	 * With isScript set, double quotes and String.fromCharCode are used instead.
	 */
	public String sqlStr(String str, boolean isScript) {
		String fishka;
		String retStr;
		char cChar;

		fishka = "'";
		if (isScript)
			fishka = "\"";

		retStr = "";

		if (!str.equals("")) {
			boolean isInQuote = false;
			for (int i = 0; i < str.length(); i++) {
				cChar = str.charAt(i);
				char nChar = str.charAt(i);
				// Special cases
				if ((nChar < 32) || (nChar == 124) || (nChar == 92) ||
						(cChar == "\"".charAt(0))
						|| (cChar == "#".charAt(0))
						|| (cChar == "$".charAt(0))
						|| (cChar == "'".charAt(0))
						|| (cChar == "!".charAt(0))
						|| (cChar == "^".charAt(0))
						|| (cChar == "|".charAt(0))) {

					// A special character closes any open quoted run before its expression is
					// appended.
					if (isInQuote) {
						retStr += fishka;
					}

					if (isScript) {
						// character code for JavaScript
						retStr += "+ String.fromCharCode(" + (int) nChar + ")";
					} else if (currSUBD == ORACLE) {
						retStr += "||chr(" + (int) nChar + ")";
					} else if (currSUBD == DERBY || currSUBD == DB2) {
						retStr += "|| ('" + (cChar == '\'' ? "''" : String.valueOf(cChar)) + "')";
					} else if (currSUBD == MSSQL || currSUBD == SYBASE) {
						retStr += "+char(" + (int) nChar + ")";
					} else if (currSUBD == MYSQL || currSUBD == DERBY) {
						retStr += ",char(" + (int) nChar + ")";
					}
					isInQuote = false;
				} else {
					// A new quoted run is opened with a leading operator, which is stripped below
					// for the first run.
					if (isInQuote == false) {

						if (currSUBD == MSSQL || currSUBD == SYBASE
								|| isScript) {
							retStr += "+" + fishka;
						} else if (currSUBD == ORACLE || currSUBD == DERBY
								|| currSUBD == DB2) {
							retStr += "||" + fishka;
						} else if (currSUBD == MYSQL) {
							retStr += "," + fishka;
						}
					}
					retStr += str.charAt(i);
					isInQuote = true;
				}
			}
			if (isInQuote)
				retStr += fishka;

			// Every part begins with an operator, so the first one is removed: one character for +
			// or , and two for ||.
			if (currSUBD == MSSQL || currSUBD == SYBASE || isScript) {
				retStr = retStr.substring(1);
			} else if (currSUBD == ORACLE || currSUBD == DERBY
					|| currSUBD == DB2) {

				retStr = retStr.substring(2);
			} else if (currSUBD == MYSQL) {
				retStr = " concat(" + retStr.substring(1) + ") ";
			}

		} else {
			// An empty input gives an empty quoted literal rather than a concatenation.
			retStr = "''";
			if (isScript)
				retStr = "\"\"";
		}

		return retStr;
	}

	/**
	 * Maps a source type name to destination DDL for the current product. Names with no match fall
	 * through: DECIMAL and NUMERIC get size and scale, and anything else is returned unchanged.
	 * Example: VARCHAR of size 50 on Oracle gives " NVARCHAR2(50) ", and DECIMAL 10,2 gives
	 * "DECIMAL(10,2)".
	 */
	private String getType(String sType, int nSize, int nScale) {
		if (dstSUBD.equalsIgnoreCase("MySQL")
				|| dstSUBD.equalsIgnoreCase("DERBY")) {
			if (sType.equals("LONGCHAR")) {
				// Sets the shared length as a side effect so that executeCreateTable can find and
				// shorten this exact text if the create fails.
				useLengthVarChar = 2000;
				return "VARCHAR(" + useLengthVarChar + ")";
			} else if (sType.equals("VARCHAR"))
				return "VARCHAR(" + String.valueOf(nSize) + ")";
			else if (sType.equals("BYTE")) {
				return dstSUBD.equalsIgnoreCase("DERBY") ? " SMALLINT "
						: " tinyint unsigned ";
			} else if (sType.equals("CURRENCY"))
				return "DOUBLE";
			else if (sType.equals("COUNTER"))
				return dstSUBD.equalsIgnoreCase("DERBY") ? " INT NOT NULL GENERATED ALWAYS AS IDENTITY"
						: " int auto_increment primary key ";
			else if (sType.equals("DATETIME") && dstSUBD.equalsIgnoreCase("DERBY"))
				return " TIMESTAMP ";
			else if (sType.equals("BIT"))
				return dstSUBD.equalsIgnoreCase("DERBY") ? " numeric(1,0) "
						: "tinyint(1)";
		} else if (dstSUBD.equalsIgnoreCase("MSSQL")) {

			if (sType.equals("LONGCHAR")) {
				return " NVARCHAR(4000) ";
			} else if (sType.equals("VARCHAR"))
				return " NVARCHAR(" + String.valueOf(nSize) + ")";
			else if (sType.equals("CURRENCY"))
				return " MONEY ";
			else if (sType.equals("COUNTER"))
				return " NUMERIC IDENTITY(1,1)  ";
			else if (sType.equals("DOUBLE"))
				return " FLOAT  ";
			else if (sType.equals("BYTE"))
				return " SMALLINT ";
		} else if (dstSUBD.equalsIgnoreCase("SYBASE")) {

			if (sType.equals("LONGCHAR")) {
				return " TEXT ";
			} else if (sType.equals("VARCHAR"))
				return " VARCHAR(" + String.valueOf(nSize) + ")";
			else if (sType.equals("CURRENCY"))
				return " MONEY ";
			else if (sType.equals("COUNTER"))
				return " NUMERIC IDENTITY  ";
			else if (sType.equals("DOUBLE"))
				return " FLOAT  ";
			else if (sType.equals("BYTE"))
				return " SMALLINT ";
		} else if (dstSUBD.equalsIgnoreCase("ORACLE")) {

			if (sType.equals("LONGCHAR")) {
				return " NVARCHAR2(2000) ";
			} else if (sType.equals("VARCHAR"))
				return " NVARCHAR2(" + String.valueOf(nSize) + ")";
			else if (sType.equals("CURRENCY"))
				return " NUMBER(19,4) ";
			else if (sType.equals("COUNTER"))
				return " NUMBER(28)  ";
			else if (sType.equals("DOUBLE"))
				return " FLOAT  ";
			else if (sType.equals("BYTE"))
				return " NUMBER(3,0) ";
			else if (sType.equals("LONG"))
				return " NUMBER(10,0)  ";
			else if (sType.equals("INTEGER"))
				return " NUMBER(10,0) ";
			else if (sType.equals("SMALLINT"))
				return " NUMBER(5,0) ";
			else if (sType.equals("SHORT"))
				return " NUMBER(5,0) ";
			else if (sType.equals("BIT"))
				return " NUMBER(2)  ";
			else if (sType.equals("DATETIME"))
				return " DATE ";
		}
		if (sType.equals("DECIMAL") || sType.equals("NUMERIC"))
			return sType + "(" + String.valueOf(nSize) + "," + String.valueOf(nScale) + ")";
		return sType;
	}
}
