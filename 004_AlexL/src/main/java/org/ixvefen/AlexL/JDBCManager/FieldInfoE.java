package org.ixvefen.AlexL.JDBCManager;

import java.util.Date;

public class FieldInfoE extends FieldInfo
{
	/**
	 * Надпись под полем таблички
	 */
	public String	E_Label;

	/**
	 * Надпись поля для печати
	 */
	public String	E_FieldText;

	/**
	 * Дата последнего изменения
	 */
	public Date		E_Date = new Date();

	/**
	 * Ширина отображения поля
	 */
	public int		E_Width;

	/**
	 * Формат отображения
	 */
	public String	E_Format;

	/**
	 * Предваряющее поле в таблице?
	 */
	public boolean	E_isPrefix = false;

	/**
	 * Вычисляемое?
	 */
	public boolean	E_isCulc;

	/**
	 * В первой странице?
	 */
	public boolean	E_isFirstPage = false;

	/**
	 * Суммируемое?
	 */
	public boolean	E_isSum = true;

	/**
	 * Вставлять в поиск?
	 */
	public boolean	E_isSearch = true;

	/**
	 * Вставлять в проверку?
	 */
	public boolean	E_isCheck = false;

	/**
	 * Идентификатор доп. поля
	 */
	public Object		E_Fwid = 0;

	/**
	 * Значение по умолчанию
	 */
	public Object		E_Default;

	/**
	 * Позиция
	 */
	public Object		E_Pos;

	/**
	 * Установка типа и имени поля ("F" + тип)
	 */
	public void setType(String stype)
	{
		super.setName("F" + stype.toUpperCase());
		super.setType(stype);
	}

}
