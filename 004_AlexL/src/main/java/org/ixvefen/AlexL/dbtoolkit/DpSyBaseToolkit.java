/*
 * Builds Sybase-style SQL text fragments by joining strings, overriding the dialect hooks of
 * DpSQLToolkit. Each method takes field expressions or type names and returns a snippet to splice
 * into a larger statement. None of them runs SQL or keeps any state. Type names go through
 * separate mappings: sqlType and getDBType turn logical type names into column types, getDBDefault
 * gives a matching DEFAULT clause, and getType maps JDBC type codes. toSqlDate builds its result
 * with sqlConvert, so the two must keep matching formats.
 */
package org.ixvefen.AlexL.dbtoolkit;

import java.sql.Types;
import java.util.Date;

public class DpSyBaseToolkit extends DpSQLToolkit {

	@Override
	public String sqlStr(String str) {
		return null;
	}

	@Override
	public String sqlDate(Date date,boolean bWithTime) {
		// The deprecated java.util.Date getters count years from 1900 and months from 0, hence the
		// offsets. Parts are not zero-padded, so 5 March 2021 gives '2021-3-5'. bWithTime is not
		// read, so no time part is ever added.
		return "'"+ Integer.toString(date.getYear() +1900) +
				"-"+Integer.toString(date.getMonth()+1)+
				"-"+Integer.toString( date.getDate()) + "'";
	}

	@Override
	public String sqlBoolean(boolean bool) {
		// Uses the same 1/0 encoding as sqlTrue and sqlFalse, matching bit columns.
		return bool? "1" : "0";
	}

	//------------------------
	@Override
	public String sqlInStr(String sPatern, String sFindTo) {
		// The test is true when LOCATE returns a nonzero position. Both arguments are inserted
		// verbatim, so callers must pass quoted literals or column expressions.
		return  " LOCATE("+ sPatern + "," +sFindTo + ")<>0 ";
	}

	//------------------------
	@Override
	public String sqlType(String sType,int nSize) {
		// A size of 0 means "unspecified" and becomes 255, so ("char", 0) gives VARCHAR(255).
		if( nSize == 0 )
			nSize = 255;
		// Upper-casing makes every comparison below case-insensitive. Unknown names fall through
		// to the upper-cased name plus the size, e.g. ("numeric", 10) gives NUMERIC(10).
		sType  = sType.toUpperCase();
		if( sType.equals("DATE") || sType.equals("DATETIME") )
			return " DATETIME ";
		if( sType.equals("LOGICAL") || sType.equals("BIT") || sType.equals("BOOL"))
			return " bit ";
		if( sType.equals("SHORT") || sType.equals("INTEGER1") || sType.equals("INTEGER2") )
			return " SMALLINT ";
		if( sType.equals("LONG") || sType.equals("INTEGER4") || sType.equals("INTEGER") || sType.equals("INT") )
			return " INT ";
		if( sType.equals("BYTE") )
			return " SMALLINT ";
		if( sType.equals("SINGLE") || sType.equals("DOUBLE") || sType.equals("FLOAT") )
			return " FLOAT ";
		else if( sType.equals("CHAR") || sType.equals("TEXT")  )
			return  " VARCHAR("+String.valueOf(nSize)+")";
		else if( sType.equals("LONGTEXT") || sType.equals("MEMO")  )
			return  " TEXT ";
		if( sType.equals("CURRENCY") || sType.equals("MONEY") )
			return " MONEY ";
		if( sType.equals("COUNTER") )
			return " int IDENTITY ";
		else return sType + "(" + nSize + ")" ;
	}

	@Override
	public String sqlIIF(String sCond,String sWhenTrue,String sWhenFalse) {
		// The parentheses keep the CASE expression together as one operand inside larger
		// expressions.
		return  "(CASE WHEN "+ sCond +" THEN " + sWhenTrue + " ELSE " + sWhenFalse + " END)";
	}

	@Override
	public String sqlConvert(String field, String sType,int nSize) {
		// As in sqlType, a zero size becomes 255, so ("NVC", 0) produces
		// CONVERT(VARCHAR(255),field).
		if( nSize == 0 )			nSize =  255;
		sType = sType.toUpperCase();
		if( sType.equals("MONEY") )
			return " CONVERT(MONEY,"+field+")";
		else if( sType.equals("BYTE") )
			return " CONVERT(SMALLINT,"+field+") ";
		else if( sType.equals("DATE") )
			return " CONVERT(DATETIME,"+field+") ";

		else if( sType.equals("NUMERIC") )
			 return " CONVERT(NUMERIC,"+field+") ";
		else if( sType.equals("BOOL") )
			 return " CONVERT(BIT,"+field+") ";
		else if( sType.equals("DBL") )
			 return " CONVERT(FLOAT,"+field+") ";
		else if( sType.equals("INT") || sType.equals("INTEGER1") || sType.equals("INTEGER2") ||
				 sType.equals("INTEGER4"))
			 return " CONVERT(INT,"+field+") ";
		else if( sType.equals("LONG") || sType.equals("LNG") )
			 return " CONVERT(LONG,"+field+") ";
		else if( sType.equals("NVARCHAR") || sType.equals("NVC") )
			 return " CONVERT(VARCHAR("+ ( nSize != 0 ? nSize : 25 ) +"),"+field+") ";
		else if( sType.equals("STR") || sType.equals("CHAR") )
			 return " CONVERT(CHAR("+ ( nSize != 0 ? nSize : 15 ) +"),"+field+") ";

		// Any type name not matched above yields null.
		return null;
	}
	@Override
	public String sqlDatToStr(String field){
		// The field is cast to DATETIME first so both string and date inputs work; style 104 then
		// formats it as dd.mm.yyyy.
		field = " (CONVERT(DATETIME,"+ field + "))";
		return " CONVERT(NVARCHAR(15)," + field + ",104)";
	}
	@Override
	public String sqlStrIsNotEmp(String field){
		// Compares only against the empty string; under SQL three-valued logic a NULL field does
		// not satisfy this test.
		return " "+field + " <> '' ";
	}
	@Override
	public String sqlStrIsNull(String field){
		return " "+field + " IS NULL ";
	}
	@Override
	public String sqlStrIsNotNull(String field){
		return " "+field + " IS NOT NULL ";
	}

	@Override
	public String sqlConCat(String[] fields) {

		int n = fields.length;
		String sRet = "";
		// Puts the string concatenation operator between fields: {"a","b","c"} gives "a + b + c",
		// and an empty array gives "".
		for(int i=0;i<n;i++){
			if( i != 0 )
				sRet += " + ";
			sRet += fields[i];
		}
		return sRet;
	}

	@Override
	public String sqlMonth(String field) {
		return " MONTH(" + field +") ";
	}

	@Override
	public String sqlYear(String field) {
		return " YEARS(" + field +") ";
	}

	@Override
	public String sqlDay(String field) {
		return " DAY(" + field +") ";
	}

	@Override
	public String sqlLeft(String field, int nLen) {
		return " LEFT("+field+","+nLen+") ";
	}

	@Override
	public String sqlRight(String field, int nLen) {
		return " RIGHT("+field+","+nLen+") ";
	}

	@Override
	public String sqlMid(String field, int nBegin, int nLength) {
		// nBegin is passed through unchanged, and SQL SUBSTRING positions start at 1.
		return " SUBSTRING("+field+", "+nBegin+", "+nLength+") ";
	}

	@Override
	public String sqlMid(String field, int nBegin, String nLength) {
		// Same as the numeric overload, but the length is an SQL expression string.
		return " SUBSTRING("+field+", "+nBegin+", "+nLength+") ";
	}

	@Override
	public String sqlLen(String field) {
		return " length(" + field +") ";
	}

	@Override
	public String sqlLPad(String field, int n) {
		// Left-pads to width n by putting n-len(field) spaces in front; with n=5 and 'ab' the
		// result is '   ab'.
		return " (space("+n+"-len("+field+")) +"+field+") ";
	}

	@Override
	public String sqlDaysBWDates(String dat1, String dat2) {
		// DATEDIFF counts day boundaries from dat1 to dat2, giving a positive result when dat2 is
		// later.
		return " DATEDIFF(day, " +dat1+","+dat2+") ";
	}

	@Override
	public String sqlSpace(int n) {
		return " SPACE("+n+") ";
	}

	@Override
	public String sqlFalse() {
		return " 0 ";
	}

	@Override
	public String sqlTrue() {
		return " 1 ";
	}

	@Override
	public String sqlMaxDate() {
		// A far-future sentinel date, the same one getDBDefault uses for date columns.
		return " '3000-01-01 00:00:00' ";
	}
	// бух. округление
	@Override
	public String sqlRound(String field,int presision) {

		return " ROUND("+field+","+presision+") ";
	}
	/*  Возвращает тип
	 *
	 */
	@Override
	public String getDBType(String sType ) {


		// Matching ignores case. Aliases call this method again with a base name, e.g. "cid"
		// becomes getDBType("long"), giving "long", and "date" becomes "datetime".
		if (sType.equalsIgnoreCase("long"))
			return "long";
		else if (sType.equalsIgnoreCase("cid"))
			return getDBType("long");
		else if (sType.equalsIgnoreCase("short"))
			return "smallint";
		else if (sType.equalsIgnoreCase("datetime"))
			return "datetime";
		else if (sType.equalsIgnoreCase("single"))
			return "real";
		else if (sType.equalsIgnoreCase("currency"))
			return "money";
		else if (sType.equalsIgnoreCase("byte"))
			return "tinyint";
		else if (sType.equalsIgnoreCase("bit"))
			return "bit";
		else if (sType.equalsIgnoreCase("counter"))
			return "int identity";
		else if (sType.equalsIgnoreCase("ccl"))
			return getDBType("long");
		else if (sType.equalsIgnoreCase("short:sc"))
			return getDBType("long");
		else if (sType.equalsIgnoreCase("short:su"))
			return getDBType("long");
		else if (sType.equalsIgnoreCase("short:st"))
			return getDBType("long");
		else if (sType.equalsIgnoreCase("sc"))
			return getDBType("short");
		else if (sType.equalsIgnoreCase("su"))
			return getDBType("short");
		else if (sType.equalsIgnoreCase("st"))
			return getDBType("long");
		else if (sType.equalsIgnoreCase("date"))
			return getDBType("datetime");
		else if (sType.equalsIgnoreCase("float")||sType.equalsIgnoreCase("double"))
			return "float";
		else if (sType.equalsIgnoreCase("cval"))
			return getDBType("short");
		else if (sType.equalsIgnoreCase("longtext"))
			return "text";
		else if (sType.equalsIgnoreCase("text"))
			return "varchar(255)";
		else if (sType.length() > 5) {
			// Names that start with "text(" carry a length: "text(40)" gives varchar(40) and
			// "text(1)" gives char. Any other name is returned unchanged.
			if (sType.substring(0, 5).equalsIgnoreCase("text(")) {

				// Takes the text between "text(" and the first ")". A ")" must follow the opening
				// parenthesis, otherwise substring throws StringIndexOutOfBoundsException.
				String dlina = sType.substring(5, sType.indexOf(")"));
				if ("1".equals(dlina))
					return "char";
				return "varchar(" + dlina + ")";
			} else {
				return sType;
			}
		} else
			return sType;



	}
	@Override
	public String getDBDefault(String sFieldType) {

		String resDef = "";

		// Empty, counter, XML and BLOB types get no DEFAULT clause. Text types, including
		// "text(40)" through startsWith, default to ''. Dates get the far-future sentinel, and
		// every other type gets 0, e.g. "short" gives " DEFAULT 0".
		if ((sFieldType.equalsIgnoreCase(""))
				|| (sFieldType.equalsIgnoreCase("counter"))
				)
			resDef = "";
		else if ((sFieldType.equalsIgnoreCase("XML"))
				|| (sFieldType.equalsIgnoreCase("BLOB")))
			resDef = "";
		else if ((sFieldType.equalsIgnoreCase("longtext")) || (sFieldType.toLowerCase().startsWith("text")) )
			resDef = " DEFAULT ''";

		else if ((sFieldType.equalsIgnoreCase("datetime"))
				|| (sFieldType.equalsIgnoreCase("date")))
			resDef = " DEFAULT '3000-01-01'";
		else
			resDef = " DEFAULT 0";

		return  resDef;
		}

	@Override
	public String toSqlDate(String year, String month, String day) {
		// Each part goes through the "NVC" branch of sqlConvert as VARCHAR of width 2, 2 or 4. The
		// parts are then joined with '-' into a year-month-day string that CONVERT parses as
		// DATETIME.
		day = sqlConvert(day,"NVC",2);
		month = sqlConvert(month,"NVC",2);
		year = sqlConvert(year,"NVC",4);

		return " CONVERT(DATETIME,"+year+" +'-'+ "+month+" +'-'+ "+day+") ";
	}

	@Override
	public String sqlDateAdd(String date, String kol, String type) {
		return null;
	}
	@Override
	public String getType(int nType,int nSize,String sType,int nPrecision,int nScale){

		// JDBC codes are checked first, then the type name, which here is compared
		// case-sensitively, unlike in sqlType. CHAR is also mapped to VARCHAR of the reported
		// size. An unmatched code returns sType unchanged.
		if( nType == Types.LONGVARCHAR		 )
			return "TEXT";
		else if( nType == Types.VARCHAR )
			return "VARCHAR("+String.valueOf(nSize)+")";
		else if( nType == Types.CHAR )
			return "VARCHAR("+String.valueOf(nSize)+")";
		else if( sType.equals("CURRENCY") )
			return "MONEY";
		else if( sType.equals("COUNTER") )
			return "NUMERIC IDENTITY";
		else if( nType == Types.DOUBLE )
				return "DOUBLE";
		else if( nType == Types.SMALLINT )
				return "SMALLINT";
		else if( nType == Types.BINARY ||
					nType == Types.BLOB )
				return "BLOB";
		else
			return sType;
	}

}
