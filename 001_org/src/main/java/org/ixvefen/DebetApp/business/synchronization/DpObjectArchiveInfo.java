package org.ixvefen.DebetApp.business.synchronization;

import java.util.Date;

/**
 * Данные архива объекта (^ARCHIVE) и его отметки синхронизации (^OBJSYNC)
 */
public class DpObjectArchiveInfo {
	//ИД объекта
	public Long nObjID;
	//ИД класса
	public String sClassID;
	//Дата изменения
	public Date dArchDate;
	//Папка (номер операции), может отсутствовать
	public Integer nFolder;
	//Пользователь
	public String sUser;
	//Действие
	public String sArchiveAction;
	//Объект есть в списке синхронизации
	public boolean bInSynchroList;
	//ИД записи архива
	public long nArchID;
	//Версия объекта в архиве
	public int version;
	//Версия объекта при синхронизации
	public int sync_version;
}
