/*
 * Translates generic column types, values and expressions into MySQL SQL text by overriding the
 * DpSQLToolkit methods. Nearly every method splices its arguments directly into a string template,
 * so callers pass ready-made SQL expressions such as column names, quoted literals or nested
 * fragments. Most results are padded with spaces so they can be concatenated into a larger query
 * without extra separators. sqlRound and toSqlDate build their output through sqlConvert.
 * getDBType defers names it does not list to the superclass, and getType returns the given sType
 * when nothing matches.
 */
package org.ixvefen.AlexL.dbtoolkit;

import java.sql.Types;
import java.util.Date;

public class DpMySQLToolkit extends DpSQLToolkit {

    @Override
    public String sqlStr(String str) {
        return null;
    }

    @SuppressWarnings("deprecation")
	@Override
    public String sqlDate(Date date, boolean bWithTime) {
		// Uses the deprecated Date getters, adding 1900 to the year and 1 to the zero-based month;
		// 5 March 2021 14:07:09 becomes '2021-3-5 14:7:9', with no zero padding, and the time part
		// appears only when bWithTime is set.
		return "'"+(date.getYear()+1900)+"-"+(date.getMonth()+1)+"-"+date.getDate()+(bWithTime? " "+date.getHours()+":"+date.getMinutes()+":"+date.getSeconds() : "") +"'";       
    }

    @Override
    public String sqlBoolean(boolean bVal) {
    	return bVal ? "true" : "false";
    }

    @Override
    public String sqlInStr(String sPatern, String sFindTo) {
        // The arguments keep this order inside InStr, so the condition holds when sFindTo occurs
        // somewhere in sPatern.
        return " InStr("+sPatern + "," + sFindTo + ")<>0 ";
    }

    @Override
    public String sqlType(String sType, int nSize) {
        // A zero size falls back to 255, which only affects the VARCHAR branch and the final
        // pass-through branch.
        if (nSize == 0) nSize = 255; 

        // Upper-casing first makes every comparison below case-insensitive.
        sType = sType.toUpperCase();

        if (sType.equals("DATE") || sType.equals("DATETIME")) {
            return " DATETIME ";
        } else if (sType.equals("LOGICAL") ||
                   sType.equals("BIT") ||
                   sType.equals("BOOL"))  {
            return " tinyint(1) ";
        } else if (sType.equals("SHORT") ||
                   sType.equals("INTEGER1") ||
                   sType.equals("INTEGER2")) {
            return " SMALLINT ";
        } else if (sType.equals("LONG") ||
                   sType.equals("INTEGER4") ||
                   sType.equals("INTEGER") ||
                   sType.equals("INT")) {
            return " INT ";
        } else if (sType.equals("BYTE")) {
            return " tinyint unsigned ";
        } else if (sType.equals("SINGLE")||
                   sType.equals("DOUBLE") ||
                   sType.equals("FLOAT")) {
            return " DOUBLE ";
        } else if (sType.equals("CHAR") ||
                   sType.equals("TEXT")) {
            return " VARCHAR(" + String.valueOf(nSize) + ")";
        } else if (sType.equals("LONGTEXT") ||
                   sType.equals("MEMO")) {
                   
            return " longtext ";
        } else if (sType.equals("CURRENCY") ||
                   sType.equals("MONEY")) {
            return " DOUBLE ";
        } else if (sType.equals("COUNTER")) {
            return " int auto_increment primary key ";
        } else if (sType.equals("XML")) {
            return " longtext ";    
        } else {
            // Unlisted names pass through upper-cased with the size appended and without the
            // surrounding spaces the other branches add; ("decimal", 0) gives "DECIMAL(255)".
            return sType + "("+ nSize + ")";
        }
    }

    @Override
    public String sqlIIF(String sCond, String sWhenTrue, String sWhenFalse) {
        return "(CASE WHEN "+sCond+" THEN "+sWhenTrue+" ELSE "+sWhenFalse+ " END)";
    }

    @Override
    public String sqlConvert(String sColName, String sType, int nSize) {
        // Returns null for any type name not listed below.
        sType = sType.toUpperCase();
        if (sType.equals("MONEY")) {
            return " CAST("+sColName + " AS DECIMAL(14,5)) ";
        } else if (sType.equals("BYTE")) {
            // Adding zero puts the value in a numeric context and FLOOR drops the fraction, so
            // '7.9' yields 7.
            return " FLOOR("+sColName +" + 0) ";
        } else if (sType.equals("DATE")) {
            return " CAST("+sColName+" AS DATE) ";
        } else if (sType.equals("NUMERIC")) {
            return " ("+sColName +" + 0) ";
        } else if (sType.equals("BOOL")) {
            return " (CASE WHEN "+sColName +" = 0 THEN 0 ELSE 1 END) ";
        } else if (sType.equals("DBL")) {
            return  " CAST("+sColName+ " AS DECIMAL(24,10)) ";
        } else if (sType.equals("INT") || sType.equals("INTEGER1") ||
                   sType.equals("INTEGER2") || sType.equals("INTEGER4")) {
            return " FLOOR("+sColName+" + 0) ";
        } else if (sType.equals("LONG") || sType.equals("LNG")) {
            return  " FLOOR("+sColName+" + 0) ";
        } else if (sType.equals("NVARCHAR") || sType.equals("NVC") ) {
            // A zero size falls back to 25 characters.
            nSize = nSize != 0 ? nSize : 25;
			return " CAST("+sColName+ " AS CHAR("+nSize+")) " ;
        } else if (sType.equals("STR") || sType.equals("CHAR") ) {
            nSize = nSize != 0 ? nSize : 25;
			return " CAST("+sColName+ " AS CHAR("+nSize+")) ";
        }
        return null;        


    }

    @Override
    public String sqlDatToStr(String date) {
        // Gives day.month.year; 2021-03-05 becomes '05.03.2021', which fills the ten characters of
        // the cast exactly.
        return " CAST(DATE_FORMAT(" + date + ", '%d.%m.%Y') as char(10)) ";
    }

    @Override
    public String sqlStrIsNotEmp(String sFieldName) {
        return " "+sFieldName + " <> '' ";
    }

    @Override
    public String sqlStrIsNull(String sFieldName) {
        return " "+sFieldName + " IS NULL ";
    }

    @Override
    public String sqlStrIsNotNull(String sFieldName) {
        return " "+sFieldName + " IS NOT NULL ";
    }
    @Override
    public String sqlConCat(String[] arStrs) {
        // Joins the expressions with commas and no spaces; an empty array yields " CONCAT()".
        int i, n = arStrs.length;
        String sRet = "";
        for (i = 0; i<n; i++) {
            if (i!=0)
                sRet += ",";
            sRet += arStrs[i];
        }
        return " CONCAT("+sRet+")";
    }
    @Override
    public String sqlMonth(String sFieldName) {
        return " MONTH("+sFieldName+") ";
    }
    @Override
    public String sqlYear(String sFieldName) {
        return " YEAR("+sFieldName+") ";
    }
    @Override
    public String sqlDay(String sFieldName) {
        return " DAY("+sFieldName+") ";
    }
    //Left(sStr, nStrPos)
    @Override
    public String sqlLeft(String sFieldName, int nStrPos) {
        return " LEFT("+sFieldName+","+nStrPos+") ";
    }
    @Override
    public String sqlRight(String sFieldName, int nStrPos) {
        return " RIGHT("+sFieldName+","+nStrPos+") ";
    }
    //Mid(sString As String, start As Long, [length As Long]) As String
    @Override
    public String sqlMid(String sFieldName, int nStrBeginPos, int nLength) {
        return " Mid("+sFieldName+", "+nStrBeginPos+", "+nLength+") ";
    }
    @Override
    public String sqlMid(String sFieldName, int nStrBeginPos, String sLength) {
        return " Mid("+sFieldName+", "+nStrBeginPos+", "+sLength+") ";
    }
    @Override
    public String sqlLen(String sFieldName) {
        return " CHAR_LENGTH("+sFieldName+") ";
    }
    // Add space char to begin
    @Override
    public String sqlLPad(String str, int nAddSpaceCount) {
        // LPAD's second argument is the total length of the result, not the number of spaces
        // added, so a longer value is cut to that length.
        return " LPAD("+str+","+nAddSpaceCount+",' ') ";
    }
    @Override
    public String sqlDaysBWDates(String sDate1, String sDate2) {
        // DATEDIFF subtracts its second argument from its first, so the dates are swapped; with
        // sDate1 2021-03-01 and sDate2 2021-03-05 the result is 4.
        return " DATEDIFF("+sDate2+","+sDate1+") ";
    }
    @Override
    public String sqlSpace(int nSpaceCount) {
        return " SPACE("+nSpaceCount+") ";
    }
    @Override
    public String sqlFalse() {
        return " 0 ";
    }
    @Override
    public String sqlTrue() {
        return " true ";
    }
  @Override
  public String sqlMaxDate() {
        // Far-future sentinel timestamp; getDBDefault uses the same date as the default for date
        // columns.
        return " '3000-01-01 00:00:00' ";
    }
    
    @Override
    public String sqlRound(String sValue, int nPrecision) {
        // The value is first cast to DECIMAL(24,10) through sqlConvert's "DBL" branch, then
        // rounded to nPrecision places.
        return " ROUND("+sqlConvert(sValue,"DBL",0)+","+nPrecision+") ";
    }
    
    @Override
    public String getDBType(String sType){
    	// Every match ignores case, and the exact "text" check comes before the "text(" prefix
    	// check, so plain "text" always becomes varchar(255).
    	if(sType.equalsIgnoreCase("long")) return "integer";
    	else if(sType.equalsIgnoreCase("short")) return "smallint";
    	else if(sType.equalsIgnoreCase("datetime")) return "datetime";
    	else if(sType.equalsIgnoreCase("single")) return "double";
    	else if(sType.equalsIgnoreCase("currency")) return "double";
    	else if(sType.equalsIgnoreCase("byte")) return "tinyint unsigned";
    	else if(sType.equalsIgnoreCase("bit")) return "tinyint(1)";
    	else if(sType.equalsIgnoreCase("counter")) return "integer auto_increment primary key ";
    	else if(sType.equalsIgnoreCase("longtext")) return "longtext";
    	else if(sType.equalsIgnoreCase("xml")) return "longtext";
    	else if(sType.equalsIgnoreCase("blob")) return "longblob";
    	else if(sType.equalsIgnoreCase("text")) return "varchar(255)";
        else if(sType.length()>5 && sType.substring(0,5).equalsIgnoreCase("text(")){
    		// The length is the text between "text(" and the first ")"; "text(40)" yields
    		// varchar(40), while "text(1)" yields char.
    		String dlina = sType.substring(5,sType.indexOf(")"));
    		if("1".equals(dlina)) return "char";
    		else return "varchar("+dlina+")";
    	} else return super.getDBType(sType);
    }

    @Override
	public String getDBDefault(String sFieldType) {
    	// The first matching branch wins; empty, counter, XML, BLOB and longtext get no default,
    	// any name starting with "text" gets an empty string, and every other name, such as
    	// "long", gets DEFAULT 0.
    	String resDef = "";
		if (sFieldType.equalsIgnoreCase("") ||
			sFieldType.equalsIgnoreCase("counter")){
			resDef = "";
		}else if(sFieldType.equalsIgnoreCase("XML") ||
				 sFieldType.equalsIgnoreCase("BLOB")){
			resDef="";
		}
		else if(sFieldType.equalsIgnoreCase("longtext") ||
				 sFieldType.equalsIgnoreCase("xml")){
			resDef="";
		}else if(sFieldType.toLowerCase().startsWith("text")){
			resDef=" DEFAULT ''";
		}else if(sFieldType.equalsIgnoreCase("datetime") ||
				 sFieldType.equalsIgnoreCase("date")){
			resDef=" DEFAULT '3000-01-01'";
		}else {
			resDef=" DEFAULT 0";
		}
		return resDef;
	}
    /**
     * Converts sYear, sMonth, sDay string format to standard sql query to cast AS DATE
     * @param sYear
     * @param sMonth
     * @param sDay
     * @return
     */    
    @Override
    public String toSqlDate(String sYear,String sMonth,String sDay)
	{	
    	// Each part is cast to CHAR of width 2, 2 or 4 and then joined with hyphens; year 2021,
    	// month 3 and day 5 produce '2021-3-5' before the final cast to DATE.
    	sDay = sqlConvert(sDay,"NVC",2);
		sMonth = sqlConvert(sMonth,"NVC",2);
		sYear = sqlConvert(sYear,"NVC",4);

		return " CAST( CONCAT("+sYear+",'-',"+sMonth+",'-',"+sDay+") AS DATE) ";		
	}
    
    @Override
    public String sqlDateAdd(String sDate,String sCount,String sIntervalName){
    	// The interval unit is upper-cased, so ("d", "3", "day") gives DATE_ADD(d, INTERVAL 3
    	// DAY).
    	return " DATE_ADD("+sDate+", INTERVAL "+sCount+" "+sIntervalName.toUpperCase()+")";
    }
    
    /*************************************************************************************
	 * The function converts JDBC types <nType,nSize> of ResultSet fields into DBTypes
	 * according to SQLTooklit
	 * @param nType - JDBC field's type
	 * @param nSize - JDBC field's size
	 * @param sType - metadata class of field name (e.g. DECIMAL, CURRENCY, COUNTER, TIMESTAMP, etc.)
	 * @param nPrecision - JDBC field's precision
	 * @param nScale - JDBC field's scale
	 * @return String - result type name
	 **************************************************************************************/
	@Override
	public String getType(int nType, int nSize, String sType, int nPrecision, int nScale){
		// The metadata names are checked before any JDBC code, so a COUNTER column becomes an
		// auto-increment key whatever its nType.
		if(sType.equals("CURRENCY")) return "DOUBLE";
		if(sType.equals("DECIMAL")) return "DOUBLE";
		if(sType.equals("COUNTER")) return "int auto_increment primary key";
		if(nType == -1) return "LONGTEXT";
		// The JDBC size goes straight into the length, with no zero fallback like the one in
		// sqlType.
		if(nType == Types.VARCHAR) return "VARCHAR(" + String.valueOf(nSize) + ")";
		if(nType == Types.SMALLINT) return "SMALLINT";
		if(nType == Types.TINYINT) return "TINYINT UNSIGNED";
		if(nType == Types.BIT) return "TINYINT(1)";
		if(nType == Types.INTEGER) return "INTEGER";
		if(nType == Types.BINARY || nType == Types.BLOB || nType == Types.LONGVARBINARY) return "LONGBLOB";
		return sType;
	}
}
