package org.ixvefen.AlexL.JDBCManager;

/**
 * Менеджер дается приложением
 */
public interface IDpOrgManager {
	/**
	 * Выдает тип СУБД
	 */
	String getSUBD();

	/**
	 * Выдает имя сервера
	 */
	String getServer();

	/**
	 * Выдает путь
	 */
	String getPath(String name);

	/**
	 * Выдает номер порта
	 */
	int getPort();

	/**
	 * Выдает код организации
	 */
	String getComp();
	
	/**
	 * Выдает строку параметров подключения
	 */
	String getConnectionParamsString();
}
