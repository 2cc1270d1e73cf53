/*
 * A callback that displays an exception, with or without a caption.
 */
package org.ixvefen.AlexL.JDBCManager;

/**
 * Для показа ошибок
 */
public interface IErrorViewer {
	void showError(String caption, Exception e);
	void showError(Exception e);
}
