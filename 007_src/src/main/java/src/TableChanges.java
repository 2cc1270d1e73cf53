package src;

/**
 * Класс для взаимодействия между строкой таблицы в диалоге обрабатываемых таблиц и слушателем в этом классе.
 */
public class TableChanges {

	/** The row index. */
	private static int rowIndex;

	/** The row. */
	private static String[] row = new String[5];

	// Параметры строки

	/**
	 * Sets the row.
	 *
	 * @param rowNumber the new row
	 */
	public static void setRow(int rowNumber) {
		rowIndex = rowNumber;
	}

	/**
	 * Gets the row.
	 *
	 * @return the row
	 */
	public static int getRow() {
		return rowIndex;
	}

	/**
	 * Sets the copy row.
	 *
	 * @param cell0 the cell 0
	 * @param cell1 the cell 1
	 * @param cell2 the cell 2
	 * @param cell3 the cell 3
	 * @param cell4 the cell 4
	 */
	// Параметры скопированной строки
	public static void setCopyRow(String cell0, String cell1, String cell2, String cell3, String cell4) {
		row[0] = cell0;
		row[1] = cell1;
		row[2] = cell2;
		row[3] = cell3;
		row[4] = cell4;
	}

	/**
	 * Gets the copy row.
	 *
	 * @return the copy row
	 */
	public static String[] getCopyRow() {
		return row;
	}

}
