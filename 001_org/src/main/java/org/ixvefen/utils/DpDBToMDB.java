/*
 * Copies tables read over JDBC into a newly created Access file through Jackcess, reporting
 * progress with the notify calls inherited from the XML exporter. exportToXML creates the file and
 * calls exportTable for each table. exportTable maps result set metadata to Jackcess columns,
 * creates the table and, if rows are wanted, passes the same open result set to exportTblRows.
 * exportTblRows reads each cell with getValue, which converts values by the DBMS code from
 * getSUBD. The database field is set only by exportToXML, so the other methods work only inside
 * its run.
 */
package org.ixvefen.utils;

import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.Table;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.ixvefen.AlexL.JDBCManager.DBManager;
import org.ixvefen.AlexL.JDBCManager.JDpSnap;

public class DpDBToMDB extends DpDbToXML {
	/**
	 * Target Access file, opened and closed by exportToXML.
	 */
	Database database = null;

	/**
	 * @param dm -
	 *            DBManager.
	 */
	public DpDBToMDB(DBManager dm) {
		super(dm);
	}

	/**
	 * @param sBase -
	 * @param sFile -
	 * @param tables -
	 * @param exportRows -
	 * @throws Exception
	 */
	@Override
	public void exportToXML(String sBase, String sFile, String[] tables, boolean exportRows) throws Exception {

		System.setProperty("com.healthmarketscience.jackcess.bigIndex", "true");
		database = Database.create(new File(sFile), false);
		database.setUseBigIndex(true);

		// The source connection stays read-only while exporting; the finally block restores it and
		// closes the file even when a table fails.
		parent.getConnection().setReadOnly(true);

		notifyStart(tables.length);
		int nTbl;
		try {
			for (nTbl = 0; nTbl < tables.length; nTbl++) {

				notifyStep(1, sBase + parent.getDivPoint() + tables[nTbl]);
				exportTable(sBase, tables[nTbl], exportRows);
			}
		} finally {
			parent.getConnection().setReadOnly(false);

			database.close();
		}

		// Reached only when every table succeeds, because exceptions from exportTable propagate
		// out of the try.
		notifyEnd();
	}

	@Override
	protected void exportTable(String sBase, String sTblName, boolean exportRows) {

		ResultSet rs;
		Statement stmt;
		System.out.println(sTblName);
		String sTableName = sBase + parent.getDivPoint() + sTblName;
		String sSql = " SELECT *  FROM "+sTableName;
		int type = 0;
		try {
			stmt = parent.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rs = stmt.executeQuery(sSql);

			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			int size;
			// создание структуры таблицы
			List<Column> columns = new ArrayList<Column>();

			for (int i = 1; i <= columnCount; i++) {
				Column column = new Column();
				column.setName(rsmd.getColumnName(i));

				type = rsmd.getColumnType(i);
				// Text wider than 255 display characters becomes LONGVARCHAR; for example, size
				// 300 maps to LONGVARCHAR and size 50 to VARCHAR of length 50.
				if (type == Types.VARCHAR || type == Types.NVARCHAR) {
					size = rsmd.getColumnDisplaySize(i);
					if (size > 255) {
						column.setSQLType(Types.LONGVARCHAR);
					} else {
						column.setSQLType(Types.VARCHAR);
						column.setLengthInUnits((short) rsmd.getColumnDisplaySize(i));
					}
				} else if (type == Types.DECIMAL || type == Types.NUMERIC) {
					// Precision 1 or 2 maps to BOOLEAN whatever the scale; otherwise scale 0 with
					// precision up to 4 maps to SMALLINT, up to 10 to BIGINT, and anything else,
					// such as (12,2), to DOUBLE.
					if (rsmd.getPrecision(i) == 1 || rsmd.getPrecision(i) == 2) {
						type = Types.BOOLEAN;
					} else if (rsmd.getScale(i) == 0 && rsmd.getPrecision(i) <= 4) {
						type = Types.SMALLINT;
					} else if (rsmd.getScale(i) == 0 && rsmd.getPrecision(i) <= 10) {
						type = Types.BIGINT;
					} else
						type = Types.DOUBLE;
					column.setSQLType(type);
				} else if (type == Types.TINYINT && rsmd.getPrecision(i) == 1) {
					if (rsmd.getPrecision(i) == 1)
						type = Types.BOOLEAN;
					column.setSQLType(type);
				}
				else if (type == Types.BIT) {
					type =Types.BOOLEAN;
					column.setSQLType(type);
				} else {
					column.setSQLType(type);
				}
				// конец создания структуры таблицы
				columns.add(column);
			}
			// The Access table takes the bare table name, without the base prefix used in the
			// query.
			database.createTable(sTblName, columns);

			if (exportRows) {
				long fullRowCount = -1;
				// Row total comes from a separate COUNT query and stays -1 if no numeric result
				// arrives; it only feeds progress reporting.
				JDpSnap rowSnap = parent.getSnap(" SELECT COUNT(*) FROM "+sTableName);
				if (rowSnap != null) {
					Object rCount = rowSnap.item(0);
					if (rCount != null && rCount instanceof Number) {
						fullRowCount = ((Number) rCount).longValue();
					}
				}
				// Rows are read from the forward-only result set already used for metadata, so it
				// must not have been advanced.
				Table table = database.getTable(sTblName);
				if (table != null) {
					exportTblRows(table, rs, rsmd, fullRowCount);
				}
			}
stmt.close();
rs.close();
		} catch (Exception e) {
			// Any failure is printed and rethrown, which stops the loop in exportToXML.
			System.err.println(e.getMessage());
			throw new RuntimeException(e);
		}
	}

	protected void exportTblRows(Table table, ResultSet set, ResultSetMetaData metaData, long fullRowCount) {
		int columnCount = 0;
		ArrayList<String> columnsArray = new ArrayList();

		notifyStep(2, new Long(fullRowCount));
		long recordNumber = 0;
		boolean bEnd = false;

		try {
			columnCount = metaData.getColumnCount();
			for (int nCol = 1; nCol <= columnCount; nCol++) {
				columnsArray.add(metaData.getColumnName(nCol));
			}
			// The cursor is positioned before the loop; an empty result leaves bEnd true and no
			// row is added.
			bEnd = !set.next();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		while (!bEnd) {

			// Progress fires every 100 rows, at rows 100, 200 and so on.
			if ((++recordNumber) % 100 == 0) {
				notifyStep(3, new Long(recordNumber));
			}
			Object[] values = new Object[columnsArray.size()];
			for (int i = 0; i < columnCount; i++) {
				Object oValue = null;
				try {
					oValue = getValue(set, metaData, i + 1);
				} catch (Exception e) {
					// A cell whose read throws stays null in the row.
					continue;
				}
				values[i] = oValue;
			}
			try {
				// The cursor advances before the current values are written; those values are
				// already copied, and a failed advance still lets this row be added before the
				// loop ends.
				bEnd = !set.next();
			} catch (Exception e) {
				bEnd = true;
			}

			try {
				table.addRow(values);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				throw new RuntimeException(e);
			}
		}
	}

	// коды СУБД - как их возвращает DBManager.getSUBD()
	private Object getValue(ResultSet rs, ResultSetMetaData metaData, int nFld) {
		// Branches test the DBMS code and column type name in order, and the first match wins.
		// Unmatched cases fall through to getObject, and any exception yields null.
		try {
			String sType = metaData.getColumnTypeName(nFld);
			if (parent.getSUBD() == 1
					&& ((sType.equalsIgnoreCase("VARCHAR2")))) {
				String s = rs.getString(nFld);
				if (s != null) {
					String ret = rs.getString(nFld);
					// For code 1 VARCHAR2, both null and a single space become an empty string.
					if (ret.equals(" ")) {
						return "";
					} else {
						return ret;
					}
				} else {
					return new String("");
				}
			} else if (parent.getSUBD() == 1
					&& (sType.equalsIgnoreCase("NUMBER"))
					&& (metaData.getPrecision(nFld) == 1 || metaData.getPrecision(nFld) == 2)) {
				return new Boolean(rs.getInt(nFld) != 0);
			} else if (parent.getSUBD() == 32
					&& (sType.equalsIgnoreCase("DECIMAL"))
					&& (metaData.getPrecision(nFld) == 1 || metaData.getPrecision(nFld) == 2)) {
				return new Boolean(rs.getInt(nFld) != 0);

			} else if ((parent.getSUBD() == 16 || parent.getSUBD() == 64 || parent
					.getSUBD() == 128)
					&& (sType.equalsIgnoreCase("NUMERIC"))
					&& (metaData.getPrecision(nFld) == 1 || metaData.getPrecision(nFld) == 2)) {
				return new Boolean(rs.getInt(nFld) != 0);
			} else if (parent.getSUBD() == 1
					&& (sType.equalsIgnoreCase("NUMBER")) && metaData.getScale(nFld) == 0
					&& metaData.getPrecision(nFld) == 0) {
				return rs.getObject(nFld);
			} else if (parent.getSUBD() == 1
					&& (sType.equalsIgnoreCase("NUMBER")) && metaData.getScale(nFld) == 0
					&& metaData.getPrecision(nFld) <= 10) {
				// NUMBER with scale 0 and precision up to 10 returns Integer, and null is kept.
				if (rs.getObject(nFld) == null) {
					return null;
				} else {
					return new Integer(rs.getInt(nFld));
				}
			} else if (parent.getSUBD() == 4 && sType.equalsIgnoreCase("TINYINT")) {
				// TINYINT with a precision other than 1 falls through to getObject.
				if (metaData.getPrecision(nFld) == 1) {
					return new Boolean(rs.getBoolean(nFld));
				}
			} else if (parent.getSUBD() == 4 && sType.equalsIgnoreCase("UNKNOWN")) {
				return rs.getDouble(nFld);
			}
			return rs.getObject(nFld);
		} catch (Exception e) {
			return null;
		}
	}
}
