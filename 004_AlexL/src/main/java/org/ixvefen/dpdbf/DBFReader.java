/*
 * Wraps a JavaDBF reader over a stream and rethrows each library DBFException as this package's
 * DBFException, prefixed with the file name set by setFileName.
 */
package org.ixvefen.dpdbf;

import java.io.IOException;
import java.io.InputStream;

/**
 * Чтение DBF-файла (поверх JavaDBF)
 */
public class DBFReader {
	private InputStream in;
	private com.linuxense.javadbf.DBFReader reader;
	private String fileName = "";

	public DBFReader(InputStream in) throws DBFException {
		this.in = in;
		try {
			reader = new com.linuxense.javadbf.DBFReader(in);
		} catch (com.linuxense.javadbf.DBFException e) {
			// No file name can be set yet, so this message carries no prefix.
			throw new DBFException(e.getMessage());
		}
	}

	/** Имя файла, из которого читаем (для сообщений об ошибках) */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setCharactersetName(String charset) {
		reader.setCharactersetName(charset);
	}

	public int getFieldCount() throws DBFException {
		try {
			return reader.getFieldCount();
		} catch (com.linuxense.javadbf.DBFException e) {
			throw error(e);
		}
	}

	public DBFField getField(int i) throws DBFException {
		try {
			// Returns a copy of the library field as this package's DBFField.
			return new DBFField(reader.getField(i));
		} catch (com.linuxense.javadbf.DBFException e) {
			throw error(e);
		}
	}

	public int getRecordCount() {
		return reader.getRecordCount();
	}

	public Object[] nextRecord() throws DBFException {
		try {
			return reader.nextRecord();
		} catch (com.linuxense.javadbf.DBFException e) {
			throw error(e);
		}
	}

	public void close() throws DBFException {
		try {
			// Closes the stream that the caller passed to the constructor.
			in.close();
		} catch (IOException e) {
			throw error(e);
		}
	}

	private DBFException error(IOException e) {
		// Until setFileName is called, the message starts with ": ".
		return new DBFException(fileName + ": " + e.getMessage());
	}
}
