package org.ixvefen.DebetApp.business.synchronization;

import java.util.HashMap;

/**
 * 
 * Класс, инкапсулирующий основные данные синхронизации и сравнения
 *
 *
 */
public class DpObjectSynchroInfo {
	
	//возможные состония объекта (сравнение с регистром синхронизации)
	public static final int COMPARE_LOCAL_ADD 			= 1; //добавлен локальный объект
	public static final int COMPARE_REMOTE_ADD 			= 2; //добавлен удаленный объект
	public static final int COMPARE_LOCAL_CHANGES_OK 	= 3; //изменения в локальном объекте
	public static final int COMPARE_REMOTE_CHANGES_OK 	= 4; //изменения в удаленном объекте
	public static final int COMPARE_LOCAL_DEL_OK 		= 5; //удаление локального объекта
	public static final int COMPARE_REMOTE_DEL_OK 		= 6; //удаление удаленного объекта
	public static final int COMPARE_CONFLICT 			= 7; //обнаружен конфликт (изменен и там и там)
	public static final int COMPARE_UNKNOWN 			= 8; //статус сравнения не установлен
	public static final int COMPARE_NO_CHANGES			= 9; //Изменений нет
		
	//ИД класса
	public String sClassID;
	//Статус сравнения
	public int compareStatus;
	//ИД объекта
	public Long nObjID;
	// Карта значений основенных реквизитов
	public HashMap<String, Object> attrMap;
	// Информация по файлу архиве локального объекта
	public DpObjectArchiveInfo localArchiveInfo;
	// Информация по файлу архиве удаленного объекта
	public DpObjectArchiveInfo remoteArchiveInfo;
	
	public DpObjectSynchroInfo() {
		sClassID = "";
		compareStatus = COMPARE_UNKNOWN;
		nObjID = null;
		attrMap = new HashMap<String, Object>();
		localArchiveInfo = null;
		remoteArchiveInfo = null; 
	}
}
