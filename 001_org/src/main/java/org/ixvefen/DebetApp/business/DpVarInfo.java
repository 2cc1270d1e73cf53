package org.ixvefen.DebetApp.business;

/**
 * Класс сожержит информацию о локальных или глобальных переменных
 */
public class DpVarInfo {
	public String name = "";
	public int dataType = 1; 
	public String objectType = "";
	public Object defaultVal = null;
	public boolean isCalc = false;
	public String expr = ""; 
	public String rem = "";
	public boolean isDef = false; // Является ли переменная заданной в описании класса

	/**
	 * Конструктор без указания expr
	 * @param sName	Название переменной
	 * @param nDataType	Тип переменной
	 * @param oDefaultVal Значение по умолчанию
	 */
	public DpVarInfo(String sName, int nDataType, Object oDefaultVal){
		this.name = sName;
		this.dataType = nDataType;
		this.defaultVal = oDefaultVal;
	}
	
	/**
	 * Конструктор c указанием обрабатываемого expr
	 * @param sName	Название переменной
	 * @param nDataType	Тип переменной
	 * @param oDefaultVal Значение по умолчанию
	 * @param isCalc Признак является ли вычисляемой
	 * @param sExpr Вычисляемое выражение
	 */
	public DpVarInfo(String sName, int nDataType, Object oDefaultVal, boolean isCalc, String sExpr){
		this(sName, nDataType, oDefaultVal);
		this.isCalc = isCalc;
		this.expr = sExpr;
	}
	
	/**
	 * Установить описание переменной
	 * @param sRem Описание
	 */
	public void setRem(String sRem){
		this.rem = sRem;
	}
	
	/**
	 * Получить описание переменной
	 * @return Описание
	 */
	public String getRem(){
		return this.rem;
	}
	
	@Override
	public String toString(){
		return getClass().getSimpleName() + " - " + name;
	}
}
