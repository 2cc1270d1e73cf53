/*
 * Abstract base for building SQL text for one database dialect: subclasses supply dialect-specific
 * fragments for literals, dates, string functions, type names and defaults, and a few
 * dialect-neutral fragments have bodies here. Each method returns a String of SQL meant to be
 * spliced into a larger statement, and the concrete helpers here insert their argument verbatim
 * without quoting. getDBType maps internal type codes onto intermediate names by calling itself,
 * so a subclass override of getDBType receives those intermediate names.
 */
package org.ixvefen.AlexL.dbtoolkit;

public abstract class DpSQLToolkit {
    public abstract String sqlStr(String strVal);
    public abstract String sqlDate(java.util.Date dateVal, boolean bWithTime);
    public abstract String sqlBoolean(boolean boolVal);
    public abstract String sqlInStr (String strVal, String subStrVal);
    public abstract String sqlType(String sType, int nSize);
    public abstract String sqlIIF(String sColName, String strWhenTrue, String strWhenFalse);
    public abstract String sqlConvert(String strFrom, String strToType, int nSize);
    public String sqlUpper(String sVal) {
        return "UPPER(" + sVal + ")";
    }
    /**
     * Uses the MIN aggregate, so the result is the smallest value in the group rather than the
     * first row in any order; spaces pad both sides for safe concatenation.
     */
    public String sqlFirst(String sVal) {
        return " min(" + sVal + ") ";
    }
    public abstract String sqlDatToStr(String sVal);
    public abstract String sqlStrIsNotEmp(String sVal);
    public abstract String getType(int type, int size, String typeName, int precision, int scale);
    public abstract String sqlStrIsNull(String sVal);
    public abstract String sqlStrIsNotNull(String sVal);
    public abstract String sqlConCat(String[] sVals);
    public abstract String sqlMonth(String sVal);
    public abstract String sqlYear(String sVal);
    public abstract String sqlDay(String sVal);
    public abstract String sqlLeft(String sVal, int nLen);
    public abstract String sqlRight(String sVal, int nLen);
    public abstract String sqlMid(String sVal, int nFrom, int nLen);
    public abstract String sqlMid(String sVal, int nFrom, String nLenVar);
    public abstract String sqlLen(String sVal);
    public abstract String sqlLPad(String sVal, int n);
    public abstract String sqlDaysBWDates(String sFrom, String sTo);
    public abstract String toSqlDate(String sYear, String sMonth, String sDay);
    public abstract String sqlSpace(int n);
    public abstract String sqlFalse();
    public abstract String sqlTrue();
    public abstract String sqlRound(String sVal, int presision);
    /**
     * Always-true comparison, useful as a neutral starting term when appending further conditions
     * with AND.
     */
    public String sqlCmpTrue() {
        return " 1 = 1 ";
    }
    public String sqlCmpFalse() {
        return " 1 <> 1 ";
    }
    /**
     * Wildcard that callers concatenate around values to build LIKE patterns.
     */
    public String sqlStr4Like() {
        return "%";
    }
    public abstract String sqlMaxDate();
     
    /**
     * Resolves codes in two steps: for example "cid" calls getDBType("long"), which matches
     * nothing here and returns "long" unchanged. "float" and "double" return "double" directly
     * without recursing, and a null dpType throws NullPointerException.
     */
    public String getDBType(String dpType) {
        if (dpType.equalsIgnoreCase("cid") || dpType.equalsIgnoreCase("int")) 
            return getDBType("long");
        else if (dpType.equalsIgnoreCase("rs")) return getDBType("text(30)");
        else if (dpType.equalsIgnoreCase("ccl")) return getDBType("long");
        else if (dpType.equalsIgnoreCase("short:sc")) return getDBType("short");
        else if (dpType.equalsIgnoreCase("short:su")) return getDBType("short");
        else if (dpType.equalsIgnoreCase("short:st")) return getDBType("long");
        else if (dpType.equalsIgnoreCase("sc")) return getDBType("short");
        else if (dpType.equalsIgnoreCase("su")) return getDBType("short");
        else if (dpType.equalsIgnoreCase("st")) return getDBType("long");
        else if (dpType.equalsIgnoreCase("date")) return getDBType("datetime");
        else if (dpType.equalsIgnoreCase("bool")) return getDBType("bit");
        else if (dpType.equalsIgnoreCase("float") || dpType.equalsIgnoreCase("double")) {
            return "double";
        }else if (dpType.equalsIgnoreCase("cval")) return getDBType("short");
        else return dpType;
    }
    
    public abstract String getDBDefault(String sFieldType);    
    public abstract String sqlDateAdd(String sVal, String sAddVal, String sAddType);
}
