package org.ixvefen.AlexL.JDBCManager;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

public class JDpSnap
{
	private ResultSet		rs;
	private Statement		st;
	int						nColCount			= 0;
	ResultSetMetaData		rsmd;
	Vector<Object>			fields				= new Vector<Object>();

	JDpSnap(Statement st)
	{
		this.st = st;
	}

	/**
	 * Отрытие снимка
	 * 
	 * @return TRUE / FALSE
	 */
	public boolean open(String sQuery) throws SQLException
	{
		// Создание ДС
		rs = st.executeQuery(sQuery);
		// Берем следующую
		if (!rs.next())
		{
			close();
			return false;
		}
		// Получение метаданных
		rsmd = rs.getMetaData();
		// Количество полей
		nColCount = rsmd.getColumnCount();

		for (int i = 0; i < nColCount; i++)
			fields.add(rsmd.getColumnType(i + 1) == Types.TIMESTAMP ? rs.getTimestamp(i + 1) : rs.getObject(i + 1)); // Connector/J 8: DATETIME as LocalDateTime
		close();
		return true;
	}

	/**
	 * Выдает поле по номеру (0..N-1)
	 */
	public Object item(int i)
	{
		return fields.get(i);
	}

	public int getColCount()
	{
		return nColCount;
	}

	/**
	 * Закрытие снимка
	 */
	public void close()
	{
		try
		{
			rs.close();
			st.close();
			rs = null;
			st = null;
			rsmd = null;
		} catch (Exception e)
		{ /* ничего не делаем */
		}
	}
}
