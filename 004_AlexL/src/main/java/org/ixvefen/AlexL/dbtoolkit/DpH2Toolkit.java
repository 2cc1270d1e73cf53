/*
 * Builds SQL fragments and column type names in the H2 dialect, overriding the generic toolkit it
 * extends. Each method splices caller-supplied field expressions or values, unquoted, into H2
 * functions, casts or literals, usually padded with spaces so results can be concatenated
 * directly. sqlRound and toSqlDate route their inputs through sqlConvert, and getDBType defers
 * unrecognised names to the parent class. The class declares no fields, so its methods can be
 * called in any order.
 */
package org.ixvefen.AlexL.dbtoolkit;

import java.sql.Types;
import java.util.Date;

public class DpH2Toolkit extends DpSQLToolkit {

	@Override
	public String sqlStr(String str) {
		return null;
	}

	@Override
	public String sqlDate(Date date, boolean bWithTime) {
		// getYear counts from 1900 and getMonth from zero, hence the offsets; parts are not
		// zero-padded, so 5 March 2021 14:07:09 becomes '2021-3-5 14:7:9'.
		return "'"+(date.getYear()+1900)+"-"+(date.getMonth()+1)+"-"+date.getDate()+((bWithTime)? " "+date.getHours()+":"+date.getMinutes()+":"+date.getSeconds() : "")+"'";
	}

	@Override
	public String sqlBoolean(boolean b) {
		return (b)? "true" : "false";
	}

	@Override
	public String sqlInStr(String sPatern, String sFindTo) {
		return  " InStr("+sPatern+","+sFindTo+")<>0 ";
	}

	@Override
	public String sqlType(String sType, int nSize) {
	   // A size of 0 means unspecified and becomes 255, which only matters for the VARCHAR branch
	   // and the fallback, e.g. ("text", 0) gives " VARCHAR(255)".
	   if (nSize==0) nSize=255;
	   // Upper-casing makes matching case-insensitive, and the fallback returns the upper-cased
	   // name with the size and no padding, e.g. ("numeric", 10) gives "NUMERIC(10)".
	   sType=sType.toUpperCase();
	   if ((sType.equals("DATE"))||(sType.equals("DATETIME")))
	      return " DATETIME ";
	   else if ((sType.equals("LOGICAL"))||(sType.equals("BIT"))||(sType.equals("BOOL")))
	      return " bit ";
	   else if ((sType.equals("SHORT"))||(sType.equals("INTEGER1"))||(sType.equals("INTEGER2")))
	      return " SMALLINT ";
	   else if ((sType.equals("LONG"))||(sType.equals("INTEGER4"))||(sType.equals("INTEGER"))||(sType.equals("INT")))
	      return " INT ";
	   else if (sType.equals("BYTE"))
	      return " SMALLINT ";
	   else if ((sType.equals("SINGLE"))||(sType.equals("DOUBLE"))||(sType.equals("FLOAT")))
	      return " DOUBLE ";
	   else if ((sType.equals("CHAR"))||(sType.equals("TEXT")))
		return  (" VARCHAR(" + String.valueOf(nSize) + ")");
	   else if ((sType.equals("LONGTEXT"))||(sType.equals("MEMO")))
		   return " LONGVARCHAR ";
	   else if ((sType.equals("CURRENCY"))||(sType.equals("MONEY")))
	      return " DOUBLE ";
	   else if (sType.equals("COUNTER"))
		return  " IDENTITY ";
	   else if (sType.equals("XML"))
		return  " CLOB ";
	   else if (sType.equals("BLOB"))
			return  " blob ";
	   else
	      return (sType+"("+nSize+")");
}

	@Override
	public String sqlIIF(String sCond, String sWhenTrue, String sWhenFalse) {
		return "(CASE WHEN "+sCond+" THEN "+sWhenTrue+" ELSE "+sWhenFalse+" END)";
	}

	@Override
	public String sqlConvert(String field, String sType, int nSize) {
		// Any type not listed yields null, so callers must check the result. nSize is read only by
		// the string casts, which use 25 when it is 0, e.g. ("name", "STR", 0) gives " CAST(name
		// AS VARCHAR(25)) ". The integer kinds round down with FLOOR, so 2.7 becomes 2 and -2.7
		// becomes -3.
		sType=sType.toUpperCase();
		if (sType.equals("MONEY"))
			return " CAST("+field+" AS DOUBLE) ";
		else if (sType.equals("BYTE"))
			return " FLOOR("+field+" + 0) ";
		else if (sType.equals("DATE"))
			return " CAST("+field+" AS DATE) ";
		else if (sType.equals("NUMERIC"))
			return " ("+field+" + 0) ";
		else if (sType.equals("BOOL"))
			return " CAST("+field+" AS BOOLEAN) ";
		else if (sType.equals("DBL"))
			return " CAST("+field+" AS DOUBLE) ";
		else if (sType.equals("INT")||(sType.equals("INTEGER1"))||(sType.equals("INTEGER2"))||(sType.equals("INTEGER4")))
			return " FLOOR("+field+" + 0) ";
		else if (sType.equals("LONG")||(sType.equals("LNG")))
			return " FLOOR("+field+" + 0) ";
		else if (sType.equals("NVARCHAR")|| sType.equals("NVC"))
			return " CAST("+field+" AS VARCHAR("+( (nSize!=0)? nSize : 25 )+")) ";
		else if (sType.equals("STR")|| sType.equals("CHAR"))
			return " CAST("+field+" AS VARCHAR("+( (nSize!=0)? nSize : 25 )+")) ";
		else 
			return null;
	}

	@Override
	public String sqlDatToStr(String field) {
		// The pattern always yields ten characters with padded day and month, e.g. 2021-03-05
		// becomes '05.03.2021'.
		return " CAST(FORMATDATETIME("+field+", 'dd.MM.yyyy') as varchar(10)) ";
	}

	@Override
	public String sqlStrIsNotEmp(String field) {
		// Only the empty string is excluded here; a NULL field makes the comparison unknown, so
		// such rows also fail the test.
		return " " + field + " <> '' ";
	}

	@Override
	public String sqlStrIsNull(String field) {
		return " " + field + " IS NULL ";
	}

	@Override
	public String sqlStrIsNotNull(String field) {
		return " " + field + " IS NOT NULL ";
	}

	@Override
	public String sqlConCat(String[] fields) {
		// Joins the expressions with commas inside one CONCAT call; an empty array gives "
		// CONCAT()".
		int n=fields.length;
		String sRet="";
		for (int i=0; i<n; i++){
			if (i!=0) sRet+=",";
			sRet += fields[i];
		}
		return  " CONCAT("+sRet+")";
	}

	@Override
	public String sqlMonth(String field) {
		return " MONTH("+field+") ";
	}

	@Override
	public String sqlYear(String field) {
		return " YEAR("+field+") ";
	}

	@Override
	public String sqlDay(String field) {
		return " DAY("+field+") ";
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
		return " Mid("+field+", "+nBegin+", "+nLength+") ";
	}

	@Override
	public String sqlMid(String field, int nBegin, String nLength) {
		// Same as the overload above, but the length may be any SQL expression, such as another
		// column.
		return " Mid("+field+", "+nBegin+", "+nLength+") ";
	}

	@Override
	public String sqlLen(String field) {
		return " CHAR_LENGTH("+field+") ";
	}

	@Override
	public String sqlLPad(String field, int n) {
		return " LPAD("+field+","+n+") ";
	}

	@Override
	public String sqlDaysBWDates(String dat1, String dat2) {
		// Counts day boundaries from dat1 to dat2, positive when dat2 is later.
		return " DATEDIFF('DAY', "+dat1+","+dat2+") ";
	}

	@Override
	public String sqlSpace(int n) {
		return " SPACE("+n+") ";
	}

	@Override
	public String sqlFalse() {
		return " false ";
	}

	@Override
	public String sqlTrue() {
		return " true ";
	}

	@Override
	public String sqlMaxDate() {
		// Far-future literal used as an open end date, matching the date default written by
		// getDBDefault.
		return " '3000-01-01 00:00:00' ";
	}

	@Override
	public String sqlRound(String field, int presision) {
		// The field is first cast to DOUBLE through sqlConvert's "DBL" branch, so text or integer
		// columns round as floating point.
		return " ROUND("+sqlConvert(field, "DBL", 0)+","+presision+") ";
	}

	@Override
	public String getDBType(String sType) {
		// Matching here ignores case, unlike getType below.
		if (sType.equalsIgnoreCase("long")) {
				return "integer";}
			else if (sType.equalsIgnoreCase("short")) {
				return "smallint";}
			else if (sType.equalsIgnoreCase("datetime")) {
				return "datetime";}
			else if (sType.equalsIgnoreCase("single")) {
				return "double";}
			else if (sType.equalsIgnoreCase("currency")) {
				return "double";}
			else if (sType.equalsIgnoreCase("byte")) {
				return "smallint";}
			else if (sType.equalsIgnoreCase("bit")) {
				return "bit";}
			else if (sType.equalsIgnoreCase("counter")) {
				return "identity";}
			else if (sType.equalsIgnoreCase("longtext")) {
				return "longvarchar";}
			else if (sType.equalsIgnoreCase("xml")) {
				return "clob";}
			else if (sType.equalsIgnoreCase("blob")) {
				return "blob";}
			else if (sType.equalsIgnoreCase("text")) {
				return "varchar(255)";}
			else if ((sType.length()>5) && (sType.substring(0,5).equalsIgnoreCase("text("))){
				String dlina=sType.substring(5, sType.indexOf(")"));
				if ("1".equals(dlina)) return "char";
				else return "varchar("+dlina+")";}
			else return super.getDBType(sType);
	}

	@Override
	public String getDBDefault(String sFieldType) {
		// Empty type, counter, XML, BLOB and longtext get no default; any name starting with
		// "text" gets an empty string, dates get 3000-01-01, and everything else 0.
		String resDef="";
		if (!sFieldType.equalsIgnoreCase("")){
			if (!sFieldType.equalsIgnoreCase("counter")){
				if ((sFieldType.equalsIgnoreCase("XML")) || (sFieldType.equalsIgnoreCase("BLOB"))){ 
					resDef = ""; }
				else if ((sFieldType.equalsIgnoreCase("longtext")) || (sFieldType.equalsIgnoreCase("xml"))){ 
					resDef = ""; }
				else {
					if (sFieldType.toLowerCase().startsWith("text")){
						resDef = " DEFAULT ''";}
					else {
						if ((sFieldType.equalsIgnoreCase("datetime")) || (sFieldType.equalsIgnoreCase("date"))){ 
							resDef = " DEFAULT '3000-01-01'";}
						else {
							resDef = " DEFAULT 0";
			                };
			              };
			          };
				};
		}
		return resDef;
	}

	@Override
	public String toSqlDate(String year, String month, String day) {
		// Each part is cast to VARCHAR first so numeric inputs can be concatenated, e.g. year
		// 2021, month 3, day 5 build '2021-3-5', which is then cast to DATE.
		day   = sqlConvert(day, "NVC", 2);
	    month = sqlConvert(month, "NVC", 2);
	    year  = sqlConvert(year, "NVC", 4);
	    return " CAST( CONCAT(" + year + ",'-'," + month + ",'-'," + day + ") AS DATE) ";
	}

	@Override
	public String sqlDateAdd(String date, String kol, String type) {
		// The unit is upper-cased and quoted as H2's date part name, e.g. ("d", "7", "day") gives
		// DATEADD('DAY', 7, d).
		return " DATEADD('"+type.toUpperCase()+"', "+kol+", "+date+")";
	}

	@Override
	public String getType(int nType, int nSize, String sType, int nPrecision, int nScale) {
        // Source type names are checked first, case-sensitively, then the JDBC type code; VARCHAR
        // uses nSize as given with no 255 default, and unmatched codes return sType unchanged.
        if (sType.equals("CURRENCY"))
            return "DOUBLE";
        else if (sType.equals("DECIMAL"))
            return "DOUBLE";
        else if (sType.equals("COUNTER"))
            return "identity";
        else if (nType==Types.LONGVARCHAR)
            return "LONGVARCHAR";
        else if (nType == Types.VARCHAR)
            return ("VARCHAR("+String.valueOf(nSize) + ")");
        else if (nType == Types.TINYINT)
            return "SMALLINT";
        else if (nType == Types.SMALLINT)
            return "SMALLINT";
        else if (nType == Types.BIT)
            return "BIT";
        else if (nType == Types.INTEGER)
            return "INTEGER";
        else if (nType == Types.TIMESTAMP)
            return "DATETIME";
        else if (nType == Types.BOOLEAN)
            return "BIT";
        else if ((nType == Types.BINARY)||(nType == Types.BLOB))
        	return "BLOB";
        else if ((nType == Types.CLOB)||(nType == Types.NCLOB))
        	return "CLOB";
       else
            return sType;
	}

}
