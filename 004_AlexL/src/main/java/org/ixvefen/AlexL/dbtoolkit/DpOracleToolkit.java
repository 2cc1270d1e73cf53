/*
 * Turns database-neutral type names and expression requests into Oracle SQL text, replacing the
 * behaviour of DpSQLToolkit for Oracle. Each method builds a fragment by concatenating its
 * arguments, and field expressions are inserted verbatim without quoting or escaping. The methods
 * share conventions: logical values are stored as NUMBER(1,0), blank text is the single space ' ',
 * and the far-future date 3000-01-01 is both sqlMaxDate and the date column default. getDBType and
 * getDBDefault together produce a column's type and DEFAULT clause, and toSqlDate builds on
 * sqlConvert.
 */
package org.ixvefen.AlexL.dbtoolkit;

import java.sql.Types;
import java.util.Date;

public class DpOracleToolkit extends DpSQLToolkit {

	public String sqlStr(String str) {
		return null;
	}

	/**
	 * Builds a TO_DATE literal from the deprecated Date getters, adding 1900 to getYear and 1 to
	 * the zero-based getMonth. Parts are not zero-padded, so month index 2 with day 5 gives
	 * "-3-5", which Oracle still parses with the given mask.
	 */
	public String sqlDate(java.util.Date date, boolean bWithTime) {

		if (!bWithTime) {
			return new StringBuilder("TO_DATE('").append(
					date.getYear() + 1900).append("-").append(
					date.getMonth() + 1).append("-").append(date.getDate())
					.append("'").append(",'YYYY-MM-DD')").toString();
		} else {
			// With time, hours come from getHours (0–23), which matches the hh24 mask.
			return new StringBuilder("TO_DATE('").append(
					date.getYear() + 1900).append("-").append(
					date.getMonth() + 1).append("-").append(date.getDate())
					.append(" ").append(date.getHours()).append(":").append(
							date.getMinutes()).append(":").append(
							date.getSeconds()).append("'").append(
							",'YYYY-MM-DD hh24:mi:ss')").toString();
		}
	}

	public String sqlBoolean(boolean bBoolean) {
		return bBoolean ? "1" : "0";
	}

	/**
	 * Yields a boolean condition that is true when InStr finds sFindTo inside sPatern, searching
	 * from position 1.
	 */
	public String sqlInStr(String sPatern, String sFindTo) {
		return new StringBuilder(" InStr(").append(sPatern).append(", ")
				.append(sFindTo).append(", 1)<>0 ").toString();
	}

	/**
	 * Maps a generic type name to an Oracle column type. Names are compared after upper-casing, so
	 * "text" and "TEXT" match the same branch.
	 */
	public String sqlType(String sType, int nSize) {

		// A size of zero means unspecified and becomes 255, so CHAR with size 0 gives
		// NVARCHAR2(255).
		if (nSize == 0)
			nSize = 255;

		sType = sType.toUpperCase();

		if (sType.equals("DATE") || sType.equals("DATETIME"))
			return " DATE ";
		// The DATE branch is a separate if, and the rest form one else-if chain. Any unmatched
		// name is returned upper-cased with "(size)" appended and no surrounding spaces, for
		// example "RAW" with size 16 gives RAW(16).
		if (sType.equals("LOGICAL") || sType.equals("BIT")
				|| sType.equals("BOOL"))
			return " NUMBER(1,0) ";
		else if (sType.equals("SHORT") || sType.equals("INTEGER1")
				|| sType.equals("INTEGER2"))
			return " NUMBER(5,0) ";
		else if (sType.equals("LONG") || sType.equals("INTEGER4")
				|| sType.equals("INTEGER") || sType.equals("INT"))
			return " NUMBER(10,0) ";
		else if (sType.equals("BYTE"))
			return " NUMBER(3,0) ";
		else if (sType.equals("SINGLE") || sType.equals("DOUBLE")
				|| sType.equals("FLOAT"))
			return " FLOAT ";
		else if (sType.equals("CHAR") || sType.equals("TEXT"))
			return new StringBuilder(" NVARCHAR2(").append(String.valueOf(nSize))
					.append(")").toString();
		else if (sType.equals("LONGTEXT") || sType.equals("MEMO"))
			return " NVARCHAR2(2000)";
		else if (sType.equals("CURRENCY") || sType.equals("MONEY"))
			return " NUMBER(19, 4) ";
		else if (sType.equals("COUNTER"))
			return " NUMBER(28) ";
		else if (sType.equals("XML"))
			return " NCLOB ";
		else
			return new StringBuilder(sType).append("(").append(nSize).append(
					")").toString();
	}

	public String sqlIIF(String sCond, String sWhenTrue, String sWhenFalse) {
		return new StringBuilder("(CASE WHEN ").append(sCond).append(" THEN ")
				.append(sWhenTrue).append(" ELSE ").append(sWhenFalse).append(
						" END)").toString();
	}

	/**
	 * Конвертация поля из varchar <field> в тип STR, NVARCHAR(nSize), INTEGER,
	 * NUMERIC(nSize,nDec)
	 */
	public String sqlConvert(String field, String sType, int nSize) {
		// Returns null when sType matches no branch, and callers must handle that. The literal
		// field text NULL, in any case, short-circuits to a blank-filled TO_CHAR before the type
		// is checked.
		String retstr;
		sType = sType.toUpperCase();

		if (field.equalsIgnoreCase("NULL"))
			return " TO_CHAR('                           ') ";
		if (sType.equals("MONEY"))
			return new StringBuilder(" TO_NUMBER(").append(field).append(")")
					.toString();
		else if (sType.equals("BYTE"))
			return new StringBuilder(" FLOOR(TO_NUMBER(").append(field).append(
					"))").toString();
		else if (sType.equals("DATE"))
			return new StringBuilder(" TO_DATE(").append(field).append(")")
					.toString();
		else if (sType.equals("NUMERIC"))
			return new StringBuilder(" TO_NUMBER(").append(field).append(")")
					.toString();
		else if (sType.equals("BOOL"))
			return new StringBuilder(
					" (CASE WHEN TO_NUMBER(").append(field).append(
					") = 0 THEN TO_NUMBER(0) ELSE TO_NUMBER(-1) END) ")
					.toString();
		else if (sType.equals("DBL"))
			return new StringBuilder(" TO_NUMBER(").append(field).append(")")
					.toString();
		else if (sType.equals("INT") || sType.equals("INTEGER1")
				|| sType.equals("INTEGER2") || sType.equals("INTEGER4"))
			return new StringBuilder(" FLOOR(TO_NUMBER(").append(field).append(
					"))").toString();
		else if (sType.equals("LONG") || sType.equals("LNG"))
			return new StringBuilder(" FLOOR(TO_NUMBER(").append(field).append(
					"))").toString();
		else if (sType.equals("NVARCHAR") || sType.equals("NVC"))
			return new StringBuilder(" TO_CHAR(").append(field).append(")")
					.toString();
		else if (sType.equals("STR") || sType.equals("CHAR")) {
			// The field must contain a non-space character, because charAt(0) is read after
			// trimming.
			String tmpStr = field.trim();
			// Целиковая строка-константа
			if (tmpStr.charAt(0) == '\'') {
				tmpStr = tmpStr.substring(1);
				tmpStr = tmpStr.trim();
				// Only an empty or all-blank quoted literal reaches this branch, since after the
				// opening quote is removed just the closing quote remains. It is replaced by nSize
				// spaces, or 1 space when nSize is 0, so "' '" with nSize 3 gives TO_CHAR('   ').
				if (tmpStr.equals("'")) {
					retstr = " TO_CHAR('";
					int nMax = nSize != 0 ? nSize : 1;
					for (int i = 0; i < nMax; i++)
						retstr += " ";
					retstr += "') ";
					return retstr;
				}
			}
			return new StringBuilder(" TO_CHAR(").append(field).append(")")
					.toString();
		}
		return null;
	}

	public String sqlDatToStr(String field) {
		return new StringBuilder(" TO_CHAR(TO_DATE(").append(field).append(
				"),'DD.MM.YYYY')").toString();
	}

	public String sqlStrIsNotEmp(String field) {
		return new StringBuilder(" trim(").append(field).append(
				") IS NOT NULL ").toString();
	}

	/**
	 * The empty-string test is a comparison with a single space, the same value getDBDefault uses
	 * as the default for text columns.
	 */
	public String sqlStrIsNull(String field) {
		return new StringBuilder(" ").append(field).append(" = ' ' ")
				.toString();
	}

	public String sqlStrIsNotNull(String field) {
		return new StringBuilder(" ").append(field).append(" <> ' ' ")
				.toString();
	}

	/**
	 * Joins the expressions with the Oracle || operator, so {a, b, c} gives "a || b || c". An
	 * empty array gives "".
	 */
	public String sqlConCat(String[] fields) {
		int n = fields.length;
		String sRet = "";

		for (int i = 0; i < n; i++) {
			if (i != 0) {
				sRet += " || ";
			}
			sRet += fields[i];
		}
		return sRet;
	}

	public String sqlMonth(String field) {
		return new StringBuilder(" TO_NUMBER(TO_CHAR(").append(field).append(
				",'MM')) ").toString();
	}

	public String sqlYear(String field) {
		return new StringBuilder(" TO_NUMBER(TO_CHAR(").append(field).append(
				",'YYYY')) ").toString();
	}

	public String sqlDay(String field) {
		return new StringBuilder(" TO_NUMBER(TO_CHAR(").append(field).append(
				",'DD')) ").toString();
	}

	public String sqlLeft(String field, int nLen) {
		// Uses 0 as the start position, which Oracle SUBSTR treats the same as 1.
		return new StringBuilder(" SUBSTR(").append(field).append(",0,").append(
				nLen).append(") ").toString();
	}

	/**
	 * Starts at length - (n - 1) and takes n characters. For a length-10 value and n = 3, the
	 * start is 8 and the result covers characters 8 to 10.
	 */
	public String sqlRight(String field, int nLen) {
		return new StringBuilder(" SUBSTR(").append(field).append(
				", length(").append(field).append(") - ").append("(").append(
				nLen).append(" - 1), ").append(nLen).append(") ").toString();
	}

	public String sqlMid(String field, int nBegin, int nLength) {
		return new StringBuilder(" SUBSTR(").append(field).append(", ").append(
				nBegin).append(", ").append(nLength).append(") ").toString();
	}

	public String sqlMid(String field, int nBegin, String nLength) {
		return new StringBuilder(" SUBSTR(").append(field).append(", ").append(
				nBegin).append(", ").append(nLength).append(") ").toString();
	}

	public String sqlLen(String field) {
		return new StringBuilder(" length(").append(field).append(") ")
				.toString();
	}

	public String sqlLPad(String field, int n) {
		return new StringBuilder(" LPAD(").append(field).append(",").append(n)
				.append(") ").toString();
	}

	/**
	 * Subtracting two Oracle DATE values gives the day count from dat1 to dat2, which is negative
	 * when dat1 is later.
	 */
	public String sqlDaysBWDates(String dat1, String dat2) {
		return new StringBuilder(" (TO_DATE(").append(dat2).append(
				") - TO_DATE(").append(dat1).append(")) ").toString();
	}

	/**
	 * Returns a quoted literal of n spaces, and '' when n is 0 or negative.
	 */
	public String sqlSpace(int n) {
		String retstr = "'";
		for (int i = 0; i < n; i++)
			retstr += " ";
		retstr += "'";
		return retstr;
	}

	public String sqlFalse() {
		return " 0 ";
	}

	public String sqlTrue() {
		return " 1 ";
	}

	public String sqlMaxDate() {
		return " TO_DATE('3000-01-01','YYYY-MM-DD') ";
	}

	public String sqlRound(String field, int presision) {
		return new StringBuilder(" ROUND(").append(field).append(",").append(
				presision).append(") ").toString();
	}

	/**
	 * Checks are case-insensitive. Names this class does not know are handed to super.getDBType.
	 */
	public String getDBType(String sType) {
		if (sType.equalsIgnoreCase("long"))
			return "NUMBER(10,0)";
		else if (sType.equalsIgnoreCase("short"))
			return "NUMBER(5,0)";
		else if (sType.equalsIgnoreCase("datetime"))
			return "DATE";
		else if (sType.equalsIgnoreCase("float")
				|| sType.equalsIgnoreCase("double"))
			return "FLOAT";
		else if (sType.equalsIgnoreCase("single"))
			return "FLOAT";
		else if (sType.equalsIgnoreCase("currency"))
			return "NUMBER(19,4)";
		else if (sType.equalsIgnoreCase("byte"))
			return "NUMBER(3,0)";
		else if (sType.equalsIgnoreCase("bit"))
			return "NUMBER(1,0)";
		else if (sType.equalsIgnoreCase("counter"))
			return "NUMBER(28,0)";
		else if (sType.equalsIgnoreCase("longtext"))
			return "NVARCHAR2(2000)";
		else if (sType.equalsIgnoreCase("text"))
			return "NVARCHAR2(255)";
		else if (sType.equalsIgnoreCase("xml"))
			return " NCLOB ";
		else if (sType.equalsIgnoreCase("blob"))
			return " BLOB ";
		else if(sType.length()>5 && sType.substring(0, 5).equalsIgnoreCase("text(")) {
			// Takes the text between "text(" and the first ")", so "TEXT(40)" becomes
			// NVARCHAR2(40). A closing parenthesis is required, otherwise indexOf returns -1 and
			// substring throws.
			String dlina = sType.substring(5, sType.indexOf(")"));
			return new StringBuilder("NVARCHAR2(").append(dlina).append(")").toString();
		}
		else
			return super.getDBType(sType);
	}

	public String getDBDefault(String sFieldType) {
		String resDef = "";

		// Matching runs in order. Anything starting with "text", including "text(40)", gets a
		// blank-space default. Unlisted types fall through to DEFAULT 0.
		if (sFieldType.equalsIgnoreCase("")
				|| sFieldType.equalsIgnoreCase("counter")) {
			// nothing for counter and nothing if there is no type
		} else if (sFieldType.equalsIgnoreCase("XML")
				|| sFieldType.equalsIgnoreCase("BLOB")) {
			resDef = "";
		} else if (sFieldType.equalsIgnoreCase("longtext")
				|| sFieldType.toLowerCase().startsWith("text")) {
			resDef = " DEFAULT ' '";
		} else if (sFieldType.equalsIgnoreCase("datetime")
				|| sFieldType.equalsIgnoreCase("date")) {
			resDef = " DEFAULT TO_DATE('3000-01-01','YYYY-MM-DD')";
		} else {
			resDef = " DEFAULT 0";
		}

		return resDef;
	}

	public String toSqlDate(String year, String month, String day) {
		// Each part is wrapped in TO_CHAR through the NVC branch of sqlConvert, which ignores the
		// size argument. The parts are then joined with '.' and parsed with DD.MM.YYYY.
		day = sqlConvert(day, "NVC", 2);
		month = sqlConvert(month, "NVC", 2);
		year = sqlConvert(year, "NVC", 4);
		return new StringBuilder("TO_DATE((").append(day).append(" ||'.'|| ")
				.append(month).append(" ||'.'|| ").append(year).append(
						"),'DD.MM.YYYY')").toString();
	}

	public String sqlDateAdd(String date, String kol, String type) {
		// NUMTOYMINTERVAL accepts only YEAR or MONTH as its unit, so type is upper-cased and
		// should name one of these.
		return new StringBuilder(" TO_DATE(").append(date).append(
				") + NUMTOYMINTERVAL (").append(kol).append(
				", '").append(type.toUpperCase()).append("')").toString();

	}

	/**
	 * Maps JDBC metadata to an Oracle column type. The case-sensitive sType checks for CURRENCY
	 * and COUNTER come before the JDBC code, so sType must not be null.
	 */
	public String getType(int nType, int nSize, String sType, int nPrecision,
			int nScale) {


		if (sType.equals("CURRENCY"))
			return "NUMBER(19,4)";
		else if (sType.equals("COUNTER")) {
			return "NUMBER(28)";
		} else if (nType == Types.LONGVARCHAR) {
			return "NVARCHAR2(2000)";
		} else if (nType == Types.NVARCHAR || nType == Types.VARCHAR)
			return new StringBuilder("NVARCHAR2(").append(String.valueOf(nSize))
					.append(")").toString();
		else if (nType == Types.DOUBLE) {
			return "FLOAT  ";
		} else if (nType == Types.SMALLINT) {
			return "NUMBER(5,0)";
		}
		else if (nType == Types.INTEGER) {
			return "NUMBER(10,0)";
		} else if (nType == Types.BIT) {
			return "NUMBER(1,0)";
		} else if (nType == Types.DATE)
			return "DATE";
		else if (nType == Types.TIMESTAMP)
			return "DATE";
		else if (nType == Types.NUMERIC) {
			// NUMERIC columns with precision 126 or 0 become FLOAT, and any other precision is
			// kept with its scale, for example 12 and 2 give NUMBER(12,2). JDBC codes not listed
			// return sType unchanged.
			if (nPrecision != 126 && nPrecision != 0)
				return new StringBuilder("NUMBER(").append(
						String.valueOf(nPrecision)).append(",").append(
						String.valueOf(nScale)).append(")").toString();
			else
				return "FLOAT";
		} else if (nType == Types.BINARY || nType == Types.BLOB)
			return "BLOB";
		else if (nType == Types.NCLOB || nType == Types.CLOB)
			return "NCLOB";
		else
			return sType;
	}
}
