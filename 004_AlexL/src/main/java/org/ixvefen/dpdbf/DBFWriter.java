/*
 * Wraps a JavaDBF writer for one file and rethrows library errors as this package's DBFException;
 * fields are set with setFields, rows added with addRecord, and the file written by write.
 */
package org.ixvefen.dpdbf;

import java.io.File;

/**
 * Запись DBF-файла (поверх JavaDBF)
 */
public class DBFWriter {
	private com.linuxense.javadbf.DBFWriter writer;

	public DBFWriter(File file) throws DBFException {
		try {
			writer = new com.linuxense.javadbf.DBFWriter(file);
		} catch (com.linuxense.javadbf.DBFException e) {
			throw new DBFException(e.getMessage());
		}
	}

	public void setCharactersetName(String charset) {
		writer.setCharactersetName(charset);
	}

	/**
	 * This package's DBFField extends the JavaDBF type, so the array passes to the library as it
	 * is.
	 */
	public void setFields(DBFField[] fields) throws DBFException {
		try {
			writer.setFields(fields);
		} catch (com.linuxense.javadbf.DBFException e) {
			throw new DBFException(e.getMessage());
		}
	}

	public void addRecord(Object[] values) throws DBFException {
		// числовые поля принимают любые числа (JavaDBF - только Double)
		for (int i = 0; i < values.length; i++)
			if (values[i] instanceof Number && !(values[i] instanceof Double))
				values[i] = ((Number) values[i]).doubleValue();
		try {
			// The loop above has changed the caller's array in place: an Integer 5, for example,
			// is now the Double 5.0.
			writer.addRecord(values);
		} catch (com.linuxense.javadbf.DBFException e) {
			throw new DBFException(e.getMessage());
		}
	}

	public void write() throws DBFException {
		try {
			writer.write();
		} catch (com.linuxense.javadbf.DBFException e) {
			throw new DBFException(e.getMessage());
		}
	}
}
