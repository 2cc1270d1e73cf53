package org.ixvefen.dpdbf;

import java.io.IOException;

/**
 * Ошибка чтения или записи DBF-файла
 */
public class DBFException extends IOException {
	private static final long serialVersionUID = 1L;

	public DBFException(String msg) {
		super(msg);
	}
}
