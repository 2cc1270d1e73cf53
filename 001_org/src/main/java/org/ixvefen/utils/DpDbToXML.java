package org.ixvefen.utils;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.ixvefen.AlexL.JDBCManager.DBManager;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.AlexL.JDBCManager.FieldInfo;
import org.ixvefen.AlexL.JDBCManager.JDpSnap;
import org.ixvefen.DebetApp.DpAPI;

public class DpDbToXML {

	/*
	 * Константы
	 */
	public static final int PROGRESS_STEP_TYPE_TBLEXPORT = 1;
	public static final int PROGRESS_STEP_TYPE_ROWEXPORT_START = 2;
	public static final int PROGRESS_STEP_TYPE_ROWEXPORT = 3;
	/*
	 * Поля
	 */
	protected DBManager parent = null;
	protected DpXMLWriter xmlWriter;
	protected IDpProgressListener progressListener = null;

	/*
	 * Методы
	 */
	public DpDbToXML(DBManager dm) {
		this.parent = dm;
		this.xmlWriter = new DpXMLWriter();
	}

	/**
	 * Осуществляет экспорт
	 * @param sBase - Имя экспортируемой базы
	 *  @param sFile - Имя файла куда производить экспорт
	 * @param tables - Таблицы которые нео обходимо включить в экспорт
	 * @param exportRows - флаг указывающий  нео обходимо ли экпортировать и данные таблиц
	 * @throws Exception 
	 */
	public void exportToXML(String sBase, String sFile, String[] tables, boolean exportRows) throws Exception {
		// открываем файл на запись
		xmlWriter.parse(new File(sFile));

		//включим ReadOnly на время экспорта
		this.parent.getConnection().setReadOnly(true);

		try {

			xmlWriter.startDocument();
			/**
			 * <export date="ДАТА" subd="..." database="...">
			 */
			HashMap<String, String> attrs = new HashMap<String, String>();
			attrs.put("date", DpAPI.obj2XmlStr(new Date(), 6));
			attrs.put("subd", DpAPI.obj2XmlStr(this.parent.getSUBD(), 2));
			attrs.put("database", sBase);
			xmlWriter.startElement("export", attrs);
			xmlWriter.startElement("tables");
			// трейс прогресса
			// число таблиц для экспорта
			notifyStart(tables.length);

			for (int nTbl = 0; nTbl < tables.length; nTbl++) {
				// определим имя таблицы
				String sTblName = tables[nTbl];
				//notify progress
				notifyStep(DpDbToXML.PROGRESS_STEP_TYPE_TBLEXPORT, sBase + this.parent.getDivPoint() + sTblName);
				// экпортируем в файл
				exportTable(sBase, sTblName, exportRows);
			}//EndOf for

			xmlWriter.endElement();
			xmlWriter.endElement();

			xmlWriter.endDocument();

		} catch (Exception e) {
			parent.getConnection().setReadOnly(false);
			throw e;
		}
		parent.getConnection().setReadOnly(false);
		notifyEnd();
	}//EndOf exportToXML

	/**
	 * Осуществляет экспорт таблицы
	 */
	protected void exportTable(String sBase, String sTblName, boolean exportRows) {
		System.out.println(sTblName);
		HashMap<String, String> attrs = new HashMap<String, String>();
		// экпортируем таблицу
		attrs.put("name", sTblName);
		xmlWriter.startElement("table", attrs);

		// Полное имя таблицы
		String sTableName = sBase + this.parent.getDivPoint() + sTblName;
		// Экспортируем определения полей таблицы (СТРУКТУРУ)
		String sSql = " SELECT *  FROM " + sTableName + " WHERE 1<>1";

		xmlWriter.startElement("fields");
		DpXTable tbl = this.parent.OpenTable("s", sSql, "");
		FieldInfo[] fis = tbl.getFieldsInfo();
		for (int i = 0; i < fis.length; i++) {
			FieldInfo fi = fis[i];

			attrs = new HashMap<String, String>();
			attrs.put("name", fi.getName());
			// тип данных языка ДЕБЕТ
			attrs.put("type", fi.getDpType());

			xmlWriter.startElement("field", attrs);
			xmlWriter.endElement();
		}
		xmlWriter.endElement();
		if (exportRows) {
			//экспорт данных таблицы
			this.exportTblRows(sTableName);
		}
		tbl.close();
		//закрываем таблицу
		xmlWriter.endElement();
	}//EndOf exportTable

	/**
	 * Экспортирует данные таблицы в xml файл
	 * @param table - таблица из которой идет экспорт
	 */
	protected void exportTblRows(
			String table) {
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		int columnCount = 0;
		ArrayList<String> columnsArray = new ArrayList<String>();
		long recordNumber = 0;
		long fullRowCount = -1;
		boolean hasRows = false;
		// открываем таблицу на экспорт данных
		JDpSnap rowSnap = this.parent.getSnap(" SELECT COUNT(*) FROM "
				+ table);
		if (rowSnap != null) {
			Object rCount = rowSnap.item(0);
			if (rCount != null && (rCount instanceof Number)) {
				fullRowCount = ((Number) rCount).longValue();
			}
		}
		notifyStep(PROGRESS_STEP_TYPE_ROWEXPORT_START, new Long(fullRowCount));
		try {
			stmt = this.parent.getConnection().createStatement(
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			rs = stmt.executeQuery(" SELECT *  FROM " + table);
			rsmd = rs.getMetaData();
			columnCount = rsmd.getColumnCount();
			for (int nCol = 1; nCol <= columnCount; nCol++) {
				columnsArray.add(rsmd.getColumnName(nCol));
			}//EndOf for
			hasRows = rs.next();
		} catch (Exception e) {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e1) {
					// quiet
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e1) {
					//quiet
				}
			}
			throw new RuntimeException(e);
		}

		xmlWriter.startElement("rows");

		// считаем все записи таблицы
		boolean bEnd = !hasRows;
		while (!bEnd) {
			// экспортим по каждой записи
			recordNumber++;
			//заметим рсрогресс
			notifyStep(PROGRESS_STEP_TYPE_ROWEXPORT, recordNumber);

			xmlWriter.startElement("row");

			Iterator<String> itColumns = (columnsArray.iterator());
			while (itColumns.hasNext()) {
				String columnName = (String) itColumns.next();
				// извлечение данных в нужном формате
				Object oValue = null;
				try {
					oValue = rs.getObject(columnName);
				} catch (Exception e) {
					//если данные текущей записи не доступны пропускаем ее
					continue;
				}

				String sValue = "";
				if (oValue == null)
					sValue = "";
				else if (oValue instanceof Integer) {
					sValue = DpAPI.obj2XmlStr(oValue, 2);
				} else if (oValue instanceof Boolean) {
					sValue = DpAPI.obj2XmlStr(oValue, 5);
				} else if (oValue instanceof Date) {
					sValue = DpAPI.obj2XmlStr(oValue, 3);
				} else if (oValue instanceof Double) {
					sValue = DpAPI.obj2XmlStr(oValue, 4);
				} else
					sValue = oValue.toString();
				xmlWriter.startElement(columnName);
				try {
					xmlWriter.setRowData(sValue.getBytes("utf8"));
				} catch (Exception e) {
				}
				xmlWriter.endElement();
			}//EndOf while

			try {
				bEnd = !rs.next();
			} catch (Exception e) {
				bEnd = true;
			}
			xmlWriter.endElement();
		}//END OF WHILE

		//закрываем элемент rows
		xmlWriter.endElement();
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
				// quiet
			}
		}
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
				//quiet
			}
		}
	}

	/**
	 * Установка слушателя
	 */
	public void setProgressListener(IDpProgressListener newProgressListener) {
		progressListener = newProgressListener;
	}//EndOf setProgressListener

	protected void notifyStart(long length) {
		if (progressListener != null)
			progressListener.processStarted(length);
	}//EndOf notifyStart 

	protected void notifyEnd() {
		if (progressListener != null)
			progressListener.processEnded();
	}//EndOf notifyEnd

	protected void notifyStep(int stepType, Object info) {
		if (progressListener != null)
			progressListener.processStep(stepType, info);
	}//EndOf notifyStep

}//EndOf class
