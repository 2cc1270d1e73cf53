/*
 * Builds PostgreSQL SQL text for a dialect toolkit: each method takes SQL expressions, type names
 * or numbers and returns a string fragment to splice into a query or DDL statement, and holds no
 * state. Arguments are concatenated as given, so callers pass ready SQL expressions, not raw
 * values. Type names are mapped in three places: sqlType for column types, getDBType with
 * getDBDefault for DDL (deferring unknown names to the parent class), and getType for JDBC column
 * metadata. Booleans are 0/1 in NUMERIC(1,0) throughout, and toSqlDate builds on sqlConvert.
 */
package org.ixvefen.AlexL.dbtoolkit;

import java.sql.Types;

public class DpPostGreToolkit extends DpSQLToolkit{
    public String sqlStr(String val) { return null; }

    public String sqlDate(java.util.Date val, boolean bWithTime) {
        // Parts are not zero-padded, so 5 March 2024 at 9:07:03 gives CAST('2024-3-5 9:7:3' AS
        // TIMESTAMP); the cast parses these short forms.
        return "CAST('" + (val.getYear() + 1900)
            + "-" + (val.getMonth() + 1)
            + "-" + val.getDate() + (bWithTime ? (" " + val.getHours() + ":" + val.getMinutes() + ":" + val.getSeconds()) : "")
            + "' AS TIMESTAMP)";
    }

    /**
     * Matches the NUMERIC(1,0) storage chosen for LOGICAL, BIT and BOOL in sqlType.
     */
    public String sqlBoolean(boolean bVal) { return bVal ? "1" : "0"; }

    public String sqlInStr (String sPatern, String sFindTo) {
        // position() gives a 1-based index and 0 when sFindTo does not occur, so any nonzero
        // result means found.
        return " position (" + sFindTo + " in " + sPatern + ")<>0 ";
    }

    public String sqlType(String sType, int nSize) {
        // A size of 0 becomes 255, which only affects the VARCHAR and fallback branches.
        if ( nSize == 0 ){
            nSize = 255;
        }
        sType = sType.toUpperCase();
        if ( sType.equals("DATE") || sType.equals("DATETIME") ) {
            return " timestamp ";
        } else if (sType.equals("LOGICAL")||sType.equals("BIT")||sType.equals("BOOL")) {
            return " NUMERIC(1,0) ";
        } else if (sType.equals("SHORT")||sType.equals("INTEGER1")||sType.equals("INTEGER2")) {
            return " SMALLINT ";
        } else if (sType.equals("LONG")||sType.equals("INTEGER4")||sType.equals("INTEGER")
                || sType.equals("INT")) {
            return " INT ";
        } else if (sType.equals("BYTE")) {
            return " SMALLINT ";
        } else if (sType.equals("SINGLE")||sType.equals("DOUBLE")||sType.equals("FLOAT")) {
            return " FLOAT ";
        } else if (sType.equals("CHAR")||sType.equals("TEXT")){
            return " VARCHAR(" + String.valueOf(nSize) + ")";
        } else if (sType.equals("LONGTEXT") || sType.equals("MEMO")|| sType.equals("XML")) {
            return " text ";
        } else if (sType.equals("CURRENCY")||sType.equals("MONEY")) {
            return " NUMERIC(19,4) ";
        } else if (sType.equals("COUNTER")) {
            return " SERIAL ";
        } else {
            // Unknown names pass through uppercased with the size, e.g. "number" with size 10
            // gives "NUMBER(10)".
            return sType + "(" + nSize + ")";
        }
    }

    public String sqlIIF(String sCond, String sWhenTrue, String sWhenFalse) {
        return "(CASE WHEN " + sCond + " THEN " + sWhenTrue + " ELSE " + sWhenFalse + " END)";
    }

    public String sqlConvert(String sVal, String sTo, int size) {
        // Only the listed targets are handled; any other target yields null.
        sTo = sTo.toUpperCase();
        if (sTo.equals("MONEY")) {
            return "cast (" + sVal + " as numeric(19,4)) ";
        }
        if (sTo.equals("BYTE")) {
            return " cast ( " + sVal + " as smallint) ";
        }
        if (sTo.equals("DATE")) {
            return " CAST(" + sVal + " AS timestamp) ";
        }
        if (sTo.equals("NUMERIC")) {
            return "cast (" + sVal + " as numeric) ";
        }
        if (sTo.equals("BOOL")) {
            return "cast( (CASE WHEN " +sVal +" = 0 THEN 0 ELSE 1 END) as numeric(1,0) ) ";
        }
        if (sTo.equals("DBL")) {
            return " cast( " + sVal + " as float) ";
        }
        if (sTo.equals("INT") || sTo.equals("INTEGER1") 
            || sTo.equals("INTEGER2") || sTo.equals("INTEGER4") 
            || sTo.equals("LONG") || sTo.equals("LNG")) {
            return " cast( " + sVal + " as int) ";
        }
        if (sTo.equals("NVARCHAR") || sTo.equals("NVC")) {
            // A size of 0 defaults to 25, so sqlConvert(x, "NVC", 0) gives " CAST(x AS
            // VARCHAR(25)) ".
            size = size != 0 ? size : 25;
            return " CAST(" + sVal + " AS VARCHAR(" + size + ")) ";
        }
        if (sTo.equals("STR") || sTo.equals("CHAR")) {
            size = size != 0 ? size : 25;
            return " CAST(" + sVal + " AS VARCHAR(" + size + ")) ";
        }
        return null;
    }

    public String sqlDatToStr(String sVal) {
        return " to_char(" + sVal + ", 'DD.MM.YYYY')  ";
    }

    public String sqlStrIsNotEmp(String sVal) {
        return " " + sVal + " <> '' ";
    }

    public String sqlStrIsNull(String sVal) {
        return " " + sVal + " IS NULL ";
    }

    public String sqlStrIsNotNull(String sVal) {
        return " " + sVal + " IS NOT NULL ";
    }

    public String sqlConCat(String[] sVals) {
        int n = sVals.length;
        String sRet = "";
        for(int i = 0; i<n; i++) {
            if (i != 0) 
                sRet += " || ";
            sRet += sVals[i];
        }
        // Pieces are joined with the || operator, e.g. {"a","b","c"} gives "(a || b || c)"; an
        // empty array gives "()".
        return "(" + sRet + ")";
    }

    public String sqlMonth(String sVal) {
        return " date_part('MONTH', " + sVal + ") ";
    }

    public String sqlYear(String sVal) {
        return " date_part('YEAR', " + sVal + ") ";
    }

    public String sqlDay(String sVal) {
        return " date_part('DAY', " + sVal + ") ";
    }

    public String sqlLeft(String sVal, int nLen) {
        return " substr(" + sVal + ",1," + nLen + ") ";
    }

    public String sqlRight(String sVal, int nLen) {
        // The start is counted back from the end: for a length of 10 and nLen 3 it is 10 - 2 = 8,
        // covering characters 8 to 10.
        return " substr(" + sVal + ", length(" + sVal + ") - (" + nLen + " - 1), " + nLen + ") ";
    }

    public String sqlMid(String sVal, int nFrom, int nLen) {
        // nFrom is zero-based and substr is 1-based, so nFrom 0 starts at the first character.
        return " substr(" + sVal + ", " + (nFrom + 1) + ", " + nLen + ") ";
    }

    public String sqlMid(String sVal, int nFrom, String sLenVar) {
        return " substr(" + sVal + ", " + (nFrom + 1) + ", " + sLenVar + ") ";
    }

    public String sqlLen(String sVal) {
        return " CHAR_LENGTH(" + sVal + ") ";
    }

    public String sqlLPad(String sVal, int n) {
        // With two arguments LPAD pads on the left with spaces to n characters and cuts longer
        // values down to n.
        return " LPAD(" + sVal + "," + n + ") ";
    }

    public String sqlDaysBWDates(String sFrom, String sTo) {
        // Subtracting two timestamps gives an interval, and only its day field is extracted.
        return " extract( DAY from  " + sTo + " - " + sFrom + " ) ";
    }

    public String sqlSpace(int n) {
        return " repeat(' ', " + n + ") ";
    }

    public String sqlFalse() { return " 0 "; }
    public String sqlTrue() { return " 1 "; }

    public String sqlMaxDate() { return " '3000-01-01 00:00:00' "; }

    public String sqlRound(String sVal, int presision) {
        return " ROUND(cast(" + sVal + " as numeric)," + presision + ") ";
    }
    
    public String getDBType(String sType){
        // Checks run in order and ignore case; a plain "text" is caught before the "text(" branch
        // and becomes varchar(255).
        if (sType.equalsIgnoreCase("long")) return "integer";
        else
        if (sType.equalsIgnoreCase("short")) return "smallint";
        else
        if (sType.equalsIgnoreCase("datetime")) return "TIMESTAMP";
        else
        if (sType.equalsIgnoreCase("single")) return "float";
        else
        if (sType.equalsIgnoreCase("currency")) return "numeric(19,4)";
        else
        if (sType.equalsIgnoreCase("byte")) return "smallint";
        else
        if (sType.equalsIgnoreCase("bit")) return "numeric(1,0)";
        else
        if (sType.equalsIgnoreCase("counter")) return "SERIAL ";
        else
        if (sType.equalsIgnoreCase("longtext")) return "text";
        else
        if (sType.equalsIgnoreCase("xml")) return "text";
        else
        if (sType.equalsIgnoreCase("blob")) return "bytea";
        else 
        if (sType.equalsIgnoreCase("text")) return "varchar(255)";
        else
        if ( sType.equalsIgnoreCase("float") || sType.equalsIgnoreCase("double") ) return "float";
        else
        if ( sType.length() > 5 && sType.substring(0,5).equalsIgnoreCase("text(") ){
            // The name must contain a closing parenthesis; "text(1)" maps to char and "text(40)"
            // to varchar(40).
            String dlina = sType.substring(5,sType.indexOf(")"));
            if ("1".equals(dlina))
                return "char";
                else
                return "varchar("+dlina+")";
        }
        else return super.getDBType(sType);
    }

    public String getDBDefault(String sFieldType){
        String resDef = "";
        // Empty and counter types get no default, since a SERIAL column fills itself.
        if (sFieldType.equalsIgnoreCase("") || sFieldType.equalsIgnoreCase("counter")) return resDef;
        else
        if ( sFieldType.equalsIgnoreCase("XML") || sFieldType.equalsIgnoreCase("BLOB") ) return "";
        else
        if (sFieldType.equalsIgnoreCase("longtext") || sFieldType.toLowerCase().startsWith("text") ) resDef = " DEFAULT ''";
        else
        if (sFieldType.equalsIgnoreCase("datetime") || sFieldType.equalsIgnoreCase("date") ) resDef = " DEFAULT '3000-01-01'";
        else 
        resDef = " DEFAULT 0";
        // Any type not matched above, including unknown ones, gets " DEFAULT 0".
        return resDef;
    }

    public String toSqlDate(String sYear, String sMonth, String sDay) {
        // Each part is cast to text first so the pieces can be joined with || into one string such
        // as 2024.3.5, which to_timestamp reads with the 'YYYY.MM.DD' pattern.
        sYear = sqlConvert(sYear, "NVC", 4);
        sMonth = sqlConvert(sMonth, "NVC", 2);
        sDay = sqlConvert(sDay, "NVC", 2);
        return "cast( to_timestamp(" + sYear + "||'.'||" + sMonth + "||'.'|| " + sDay + ", 'YYYY.MM.DD') as timestamp)";
    }

    public String sqlDateAdd(String sVal, String sAddVal, String sAddType) {
        sAddType = sAddType.toUpperCase();
        // The amount and unit are joined into text and cast, e.g. value 3 and type "day" give (d +
        // CAST(3 ||' DAY' AS INTERVAL)).
        return " (" + sVal + " + CAST(" + sAddVal + " ||' " + sAddType + "' AS INTERVAL))";
    }

public String getType(int type, int size, String typeName, int precision, int scale) {
    
    // -1 is the value of Types.LONGVARCHAR; this test comes first, so a column named text maps to
    // TEXT even when its JDBC type is CHAR or VARCHAR.
    if (type == -1 || typeName.equalsIgnoreCase("text")) {
        return "TEXT";
    } else if (type == Types.CHAR) {
        return "VARCHAR(" + String.valueOf(size) + ")";
    } else if (type == Types.VARCHAR) {
        return "VARCHAR(" + String.valueOf(size) + ")";
    }
      
    else if (typeName.equals("CURRENCY")) {
        return "NUMERIC(19,4)";
    } else if (typeName.equals("COUNTER")) {
        return "SERIAL";
    } else if (type == Types.DOUBLE) {
        return "FLOAT";
    } else if (type == Types.SMALLINT) {
        return "SMALLINT";
    } else if (type == Types.INTEGER) {
        return "INTEGER";
    } else if (type == Types.NUMERIC) {
        // precision and scale come straight from the metadata, e.g. 10 and 2 give NUMERIC(10,2).
        return  "NUMERIC("+String.valueOf(precision)+","+String.valueOf(scale)+")";
    } else if (type == Types.BINARY || type == Types.BLOB) {
        return  "BYTEA";
    }
    
    // Any type not listed returns its database type name unchanged.
    return typeName;
    
}





}
