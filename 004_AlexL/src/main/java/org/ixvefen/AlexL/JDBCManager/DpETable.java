/*
 * Reads the descriptions of extra fields for one kind, class and operation from ^ext_fields, then
 * caches the values of those fields for one main record (currID), keyed by upper-case field name.
 * open must run first: until it sets sKind, requery and Delete do nothing. getValue(id, ...) moves
 * currID and reloads the cache when the id changes. setValue and Delete write to ^ext_values and
 * update the cache when they touch the current record. Stored strings become typed values through
 * toValue.
 */
package org.ixvefen.AlexL.JDBCManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * Таблица дополнительных полей (экстов) записей основной таблицы.
 * Описания полей - ^ext_fields (вид H, R, CL..., класс, операция), значения -
 * ^ext_values (поле, ID основной записи, значение строкой).
 * Тип поля: N - число, D - дата, L - логическое, A&lt;cl&gt;, R0#&lt;cl&gt;#, NMK, CNTRCT - ссылки (ID),
 * остальные - строки
 */
public class DpETable extends DpMTable {
	/** ID текущей основной записи */
	public Long currID = null;
	private DpMTable mainTbl = null;
	private String sKind = null, sClass, sHop;
	/**
	 * Field descriptions in FPOS order; getFieldInfo(int) numbers them from 1.
	 */
	private Vector<FieldInfoE> fields = new Vector<FieldInfoE>();
	private HashMap<String, Object> values = new HashMap<String, Object>();
	/**
	 * Used both to write dates in setValue and to parse them in toValue, so a stored date reads
	 * back as the same Date to the second.
	 */
	private static final String DATE_FMT = "yyyy-MM-dd HH:mm:ss";

	public DpETable(DBManager parent) {
		super(parent);
	}

	/**
	 * Открытие описаний экстов
	 * @param sKind - вид (H, R, CL, CL_NMK ...)
	 * @param sClass - класс объекта или номер классификатора
	 * @param sHop - номер операции
	 */
	public boolean open(String sKind, String sClass, String sHop) {
		fields.clear();
		this.sKind = sKind;
		this.sClass = sClass == null ? "" : sClass;
		this.sHop = sHop == null ? "" : sHop;
		// ORDER BY FPOS fixes the field order seen by getFieldInfo(int) and getFieldsInfo.
		DpXTable tbl = parMan.OpenTable("s", "SELECT * FROM ^ext_fields WHERE " + where("") + " ORDER BY FPOS", "");
		// On failure fields stay empty, but the new kind, class and operation are already kept.
		if (tbl.getResultSet() == null)
			return false;
		for (; !tbl.isEOF(); tbl.moveNext()) {
			FieldInfoE fi = new FieldInfoE();
			fi.setType(str(tbl.getValue("FTYPE")));
			fi.E_Label = str(tbl.getValue("FNAME")).toUpperCase();
			fi.setName(fi.E_Label);
			fi.E_FieldText = str(tbl.getValue("FTEXT"));
			fi.E_Width = tbl.getValue("FWIDTH") == null ? 0 : ((Number) tbl.getValue("FWIDTH")).intValue();
			fi.E_Format = str(tbl.getValue("FFORMAT"));
			fi.E_Fwid = tbl.getValue("FWID");
			fi.E_Default = tbl.getValue("FDEFAULT");
			fi.E_Pos = tbl.getValue("FPOS");
			fields.add(fi);
		}
		tbl.close();
		// Loads the values of currID, if one is set, under the new descriptions.
		requery();
		return true;
	}

	/** Условие отбора описаний экстов этой таблицы */
	private String where(String sAlias) {
		// sAlias is the table prefix: empty in open and Delete, "f." in the join of requery.
		return sAlias + "FKIND = " + parMan.sqlTo(sKind) + " AND " + sAlias + "FCLASS = " + parMan.sqlTo(sClass)
				+ " AND " + sAlias + "FHOP = " + parMan.sqlTo(sHop);
	}

	/** Обратная связь с основной таблицей */
	public void setMain(DpMTable tbl) {
		mainTbl = tbl;
	}

	/** Перечитывает значения экстов текущей записи (currID) */
	@Override
	public void requery() {
		values.clear();
		if (currID == null || sKind == null)
			return;
		// The join keeps only values whose field belongs to the current kind, class and operation.
		DpXTable tbl = parMan.OpenTable("s", "SELECT f.FNAME, f.FTYPE, v.FVALUE FROM ^ext_values v, ^ext_fields f WHERE v.FID_FIELD = f.FWID"
				+ " AND v.FMAINID = " + currID + " AND " + where("f."), "");
		for (; !tbl.isEOF(); tbl.moveNext())
			values.put(str(tbl.getValue("FNAME")).toUpperCase(), toValue(str(tbl.getValue("FTYPE")), (String) tbl.getValue("FVALUE")));
		tbl.close();
	}

	/** Значение экста sFld записи id */
	public Object getValue(Long id, String sFld) {
		if (id == null)
			return null;
		// Changing the record costs one query; repeated reads of the same id use the cache.
		if (!id.equals(currID)) {
			currID = id;
			requery();
		}
		return values.get(sFld.toUpperCase());
	}

	@Override
	public Object getValue(String sFld) {
		// Reads the cache of currID only, with no query.
		return values.get(sFld.toUpperCase());
	}

	/** Запись значения экста sFld записи id (null - удаление) */
	public void setValue(long id, String sFld, Object value) {
		FieldInfoE fi = (FieldInfoE) getFieldInfo(sFld);
		if (fi == null)
			return;
		// A value is replaced by a delete and then an insert, so a null value leaves the row
		// deleted.
		String sDel = "DELETE FROM ^ext_values WHERE FMAINID = " + id + " AND FID_FIELD = " + parMan.sqlTo(fi.E_Fwid);
		parMan.ExecuteSQL(sDel);
		String sVal = value instanceof Date ? new SimpleDateFormat(DATE_FMT).format(value) : value == null ? null : value.toString();
		if (sVal != null)
			parMan.ExecuteSQL("INSERT INTO ^ext_values (FID_FIELD, FMAINID, FVALUE) VALUES (" + parMan.sqlTo(fi.E_Fwid)
					+ ", " + id + ", " + parMan.sqlTo(sVal) + ")");
		// E_Label is upper case, matching the keys getValue looks up; records other than currID
		// are not cached.
		if (currID != null && currID == id)
			values.put(fi.E_Label, toValue(fi.getType(), sVal));
	}

	/** Удаление экстов записи fwid */
	@Override
	public void Delete(Long fwid) {
		if (fwid == null || sKind == null)
			return;
		// Removes the record's values only for fields of this kind, class and operation.
		parMan.ExecuteSQL("DELETE FROM ^ext_values WHERE FMAINID = " + fwid + " AND FID_FIELD IN (SELECT FWID FROM ^ext_fields WHERE "
				+ where("") + ")");
		if (fwid.equals(currID))
			values.clear();
	}

	private static Object toValue(String sType, String sVal) {
		if (sVal == null)
			return null;
		try {
			String t = sType.toUpperCase();
			// Reference types are tested before N, so NMK becomes a Long rather than a Double;
			// "12.0" of type A5 gives 12L.
			if (t.startsWith("A") || t.startsWith("R0#") || t.equals("NMK") || t.startsWith("CNTRCT"))
				return (long) Double.parseDouble(sVal);
			if (t.startsWith("N"))
				return Double.valueOf(sVal);
			if (t.startsWith("D"))
				return new SimpleDateFormat(DATE_FMT).parse(sVal);
			// Boolean.valueOf yields true only for "true", ignoring case.
			if (t.startsWith("L"))
				return Boolean.valueOf(sVal);
		} catch (Exception e) {
		}
		// Unknown types, and values that fail to parse, come back as the raw string.
		return sVal;
	}

	private static String str(Object obj) {
		return obj == null ? "" : obj.toString().trim();
	}

	@Override
	public int fieldCount() {
		return fields.size();
	}

	@Override
	public FieldInfo getFieldInfo(int nFld) {
		// Numbers start at 1: with three fields, 1 to 3 are valid, and 0 or 4 gives null.
		return nFld > 0 && nFld <= fields.size() ? fields.get(nFld - 1) : null;
	}

	@Override
	public FieldInfo getFieldInfo(String sFld) {
		for (FieldInfoE fi : fields)
			if (fi.E_Label.equalsIgnoreCase(sFld))
				return fi;
		return null;
	}

	@Override
	public FieldInfo[] getFieldsInfo() {
		return fields.toArray(new FieldInfo[fields.size()]);
	}

	@Override
	public boolean isField(String sFld) {
		return getFieldInfo(sFld) != null;
	}

	@Override
	public void close() {
		// Drops the cached descriptions and values before the base table closes.
		fields.clear();
		values.clear();
		mainTbl = null;
		super.close();
	}
}
