/*
 * Writes the grid's rows to a DBF file. export picks the code page, opens a DBFWriter, then runs
 * createDBFFields, setDBFFields and writeDBFFields in that order, because the header needs the
 * field array and the records need the header. Column names are reduced to unique names of at most
 * 10 characters, and field types are taken from the table's current row. Errors are shown through
 * DebetApp instead of being thrown.
 */
package org.ixvefen.AlexL.DpGrid;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.dpdbf.DBFException;
import org.ixvefen.dpdbf.DBFField;
import org.ixvefen.dpdbf.DBFWriter;

public class DpGridDBFExport {

	private DpGrid grid;
	private DBFWriter dbfTable;
	private DBFField[] dbfFields;
	private Object[] fldValues;
	private String fileName;
	private String encoding;
	/**
	 * Suffix counter for duplicate names; it is never reset, so suffixes keep rising across
	 * columns and across exports made by the same instance.
	 */
	private Integer fldInd = 0;

	public DpGridDBFExport(DpGrid grid) {
		this.grid = grid;
	}

	public void export(String file, String encod) {

		fileName = file;
		File fl = new File(fileName);
		// Case-insensitive: a name containing "win" or "1251" selects cp1251, and anything else
		// selects cp866.
		if (encod.toLowerCase().indexOf("win") != -1
				|| encod.toLowerCase().indexOf("1251") != -1) {
			encoding = "cp1251";
		} else {
			encoding = "cp866";
		}

		try {
			dbfTable = new DBFWriter(fl);
			dbfTable.setCharactersetName(encoding);
		} catch (DBFException e) {
			DebetApp.showError(e.getMessage());
			return;
		}
		Vector<DpGridColInfo> colInfos = grid.getColumns();

		// More than 255 columns only produces a message; the export still goes on.
		if (colInfos.size() > 255) {
			DebetApp.showError(DebetApp.UR(Messages
					.getString("DpGridDBFExport.4")
							+ colInfos.size()
							+ Messages.getString("DpGridDBFExport.5")
							+ Messages.getString("DpGridDBFExport.6")
							+ colInfos.size()
							+ Messages.getString("DpGridDBFExport.7")));
		}
		createDBFFields(colInfos);
		setDBFFields();
		writeDBFFields(colInfos);

	}

	// cut the field name down to 10 letters; after a '^' keep only the part
	// up to the first operator character
	protected String getFldName(String fldName) {
		fldName = (fldName.toUpperCase()).replaceAll("#", "");
		int ind = fldName.indexOf("^");
		if (ind != -1) {
			fldName = fldName.substring(ind + 1);
			String sLex = new String("(,),=,+,-,*,\\,/,<,>, ,',',&,?,|,:,!,");
			for (int n = 0; n < fldName.length(); n++) {
				char cLex = fldName.charAt(n);
				if (sLex.indexOf(cLex) != -1) {
					fldName = fldName.substring(0, n);
					break;
				}
			}
		}
		// Example: "CUSTOMER_NAME" is cut to "CUSTOMER_" and rechecked; if that is taken and the
		// counter is 12, 9+2=11 exceeds 10, so indEnd=7 and the result is "CUSTOME12".
		if (fldName.length() <= 10) {
			if (isFldExists(fldName)) {
				// append an increasing index and repeat until the name is
				// unique
				int fldInd = this.fldInd++;
				String sFldInd = String.valueOf(fldInd);
				if (fldName.length() + sFldInd.length() > 10) {
					int indEnd = fldName.length()
							- (fldName.length() + sFldInd.length() - 9);
					fldName = fldName.substring(0, indEnd);
				}
				return getFldName((fldName + sFldInd));
			} else {
				return fldName;
			}
		} else {
			fldName = fldName.substring(0, 9);
			return (getFldName(fldName));
		}
	}

	// check for existence
	protected Boolean isFldExists(String fldName) {
		// Only fields already placed in dbfFields are seen, so a name is compared, ignoring case,
		// with earlier columns of the current export.
		if (dbfFields == null) {
			return false;
		}
		for (int i = 0; i < dbfFields.length; i++) {
			if (dbfFields[i] == null) {
				continue;
			}
			if (dbfFields[i].getName().equalsIgnoreCase(fldName)) {
				return (true);
			}
		}
		return false;
	}

	public void createDBFFields(Vector<DpGridColInfo> colInfo) {

		// A fresh array on each call, so names from an earlier export never count as duplicates.
		dbfFields = new DBFField[colInfo.size()];

		for (int j = 0; j < colInfo.size(); j++) {
			String fldName;
			DpGridColInfo ci = colInfo.get(j);
			fldName = getFldName(ci.getField());
			DBFField dbfFld = new DBFField();
			dbfFld.setName(fldName);
			// The type comes from the table's current row; a null or unrecognised value gives a
			// 255-character C field.
			Object oVal = grid.getTable().getValue(ci.getField());
			if (oVal instanceof Number) {
				if (oVal instanceof Double || oVal instanceof BigDecimal
						|| oVal instanceof Float) {
					dbfFld.setDataType((byte) 'N');
					// Floating values get 15 characters with 6 decimals, while integer types get
					// no decimal count set.
					dbfFld.setFieldLength(15);
					dbfFld.setDecimalCount(6);
				} else {/* it is Integer or Long */
					dbfFld.setDataType((byte) 'N');
					dbfFld.setFieldLength(15);
				}
			} else if (oVal instanceof Date) {
				dbfFld.setDataType((byte) 'D');
			} else if (oVal instanceof Boolean) {
				dbfFld.setDataType((byte) 'L');
				dbfFld.setFieldLength(1);
			} else {
				dbfFld.setDataType((byte) 'C');
				dbfFld.setFieldLength(255);
			}
			dbfFields[j] = dbfFld;

		}

	}

	public void setDBFFields() {
		try {
			dbfTable.setFields(dbfFields);
		} catch (DBFException e) {
			DebetApp.showError(e.getMessage());
		}
	}

	public void writeDBFFields(Vector<DpGridColInfo> colInfo) {
		int nRowCount = grid.getTable().getRowCount();

		for (int i = 0; i < nRowCount; i++) {
			fldValues = new Object[colInfo.size()];
			// Table rows are addressed from 1.
			grid.getTable().setAbsolute(i + 1);
			for (int j = 0; j < colInfo.size(); j++) {
				DpGridColInfo ci = colInfo.get(j);
				Object oVal = grid.getTable().getValue(ci.getField());
				fldValues[j] = oVal;
			}
			try {
				dbfTable.addRecord(fldValues);
			} catch (DBFException e) {
				// A failed record is reported and skipped; later rows are still added.
				DebetApp.showError(e.getMessage());
			}
		}
		try {
			// The file is written once after all records, and the completion message appears only
			// if this write succeeds.
			dbfTable.write();
			DebetApp.getDefault().alert(
					DebetApp.UR(Messages
							.getString("DpGridDBFExport.EXPORT_COMPLETED")));
		} catch (DBFException e) {
			DebetApp.showError(e.getMessage());
		}

	}

}
