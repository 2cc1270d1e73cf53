package org.ixvefen.AlexL.JDBCManager;

/**
 * Информация о структуре
 */
public class TableInfo
{
	/**
	 * Таблица
	 */
	public String table		= "";
	/**
	 * БД
	 */
	public String base		= "";
	/**
	 * Паттерн
	 */
	public String pattern	= "";
	/**
	 * Системная
	 */
	public String sys		= "";
	/**
	 * Атрибуты
	 */
	public String attr		= "";
	/**
	 * Примечания
	 */
	public String rem		= "";
}
