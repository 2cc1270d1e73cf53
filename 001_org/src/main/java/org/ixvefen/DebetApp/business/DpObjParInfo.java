package org.ixvefen.DebetApp.business;

import java.util.HashMap;

/**
 * Промежуточный класс для временной информации о параметрах объекта
 */
public class DpObjParInfo {
	public String name;	// Имя параметра
	public String type; // Тип параметра java
	public Object def;	// Значение по умолчанию для объекта
	public String text; // Текст
	
	public boolean hasOpt = false;	// Есть допустимые значения
	public HashMap<String, String> optVals = new HashMap<String, String>(); // Допустимые значения
}
