package org.ixvefen.dpdbf;

/**
 * Описание поля DBF-файла (имя, тип, длина, число знаков после запятой)
 */
public class DBFField extends com.linuxense.javadbf.DBFField {

	public DBFField() {
	}

	DBFField(com.linuxense.javadbf.DBFField fld) {
		setName(fld.getName());
		setDataType(fld.getDataType());
		setFieldLength(fld.getFieldLength());
		setDecimalCount(fld.getDecimalCount());
	}
}
