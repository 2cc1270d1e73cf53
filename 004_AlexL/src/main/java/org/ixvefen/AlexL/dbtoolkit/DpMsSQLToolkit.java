/*
 * Builds SQL Server (T-SQL) fragments as strings: date and boolean literals, LIKE searches, column
 * type names for table definitions, CONVERT casts, string and date functions, and DEFAULT clauses.
 * Most methods paste their arguments into the text without quoting or escaping, so callers pass
 * ready-made SQL expressions or column names. The only state is a date formatter that sqlDate
 * creates once and then reuses. sqlType, getDBType, getType and getDBDefault each keep their own
 * mapping from type names, and getDBType hands unknown names to the parent toolkit.
 */
package org.ixvefen.AlexL.dbtoolkit;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DpMsSQLToolkit extends DpSQLToolkit{

	/**
	 * Left null until the first sqlDate call with bWithTime, then kept. Its pattern gives the
	 * yyyy-mm-dd hh:mi:ss layout that CONVERT style 120 reads.
	 */
	SimpleDateFormat df=null;

	public String sqlStr( String str ){
		return null;		
	}

	public String  sqlDate(java.util.Date date, boolean bWithTime) {

		// Any exception thrown while formatting is swallowed, and the method falls through to the
		// date-only literal below.
		try{
			if (bWithTime){			
				if(df==null){
					df = new SimpleDateFormat();			
					df.applyPattern("yyyy-MM-dd HH:mm:ss");
				}
				return "CONVERT(DATETIME, '"+df.format(date)+"', 120)";
			}
		}catch (Exception e){}
		// Date-only literal read by CONVERT style 101 as mm/dd/yyyy. getMonth counts from zero and
		// getYear counts from 1900, hence the +1 and +1900.
		return "CONVERT(DATETIME, '"+(date.getMonth()+1)+"/"+ date.getDate()  +"/"+  (date.getYear()+1900)  +"', 101)";    
	};

	public String  sqlBoolean(boolean b){
		return (b)? "1": "0";
	};

	public String  sqlInStr(String sPatern, String sFindTo){
		// Strips one pair of surrounding single quotes so a quoted literal is not quoted twice:
		// ("name", "'abc'") gives name LIKE '%abc%'. sFindTo must not be empty, because charAt(0)
		// throws on "".
		if (sFindTo.charAt(0)=='\''){
			if (sFindTo.charAt(sFindTo.length()-1)=='\''){
				sFindTo = sFindTo.substring(1 , sFindTo.length()-1 );
			}
		}

		return  sPatern+" LIKE '%"+sFindTo+"%' ";

	}

	public String sqlType(String sType, int nSize){
		// A size of 0 becomes 255. Only the CHAR/TEXT branch and the final fallback use the size.
		if(nSize==0) nSize=255;
		sType = sType.toUpperCase();

		if(sType.equals("DATE")||sType.equals("DATETIME")) return (" DATETIME ");
		else	if(sType.equals("LOGICAL")||sType.equals("BIT")||sType.equals("BOOL")) return (" bit ");
		else if(sType.equals("SHORT")||sType.equals("INTEGER1")||sType.equals("INTEGER2")) return (" SMALLINT ");
		else if(sType.equals("LONG")||sType.equals("INTEGER4")||sType.equals("INTEGER")||sType.equals("INT")) return (" INT ");
		else if(sType.equals("BYTE")) return (" SMALLINT ");
		else if(sType.equals("SINGLE")||sType.equals("DOUBLE")||sType.equals("FLOAT")) return (" FLOAT ");
		else if(sType.equals("CHAR")||sType.equals("TEXT")) return (" NVARCHAR(" +  String.valueOf(nSize) + ")");
		else if(sType.equals("LONGTEXT")||sType.equals("MEMO")) return (" NVARCHAR(4000)");
		else if(sType.equals("CURRENCY")||sType.equals("MONEY")) return (" MONEY ");
		else if(sType.equals("COUNTER")) return (" NUMERIC IDENTITY(1,1) ");
		else if(sType.equals("XML")) return (" NTEXT ");
		// Unknown names pass through uppercased with the size appended, so ("decimal", 10) gives
		// DECIMAL(10).
		return (sType+ "(" + nSize + ")");

	};


	public String sqlIIF(String sCond, String sWhenTrue, String sWhenFalse){
		return "(CASE WHEN "+sCond+" THEN "+sWhenTrue+" ELSE "+sWhenFalse+" END)";

	};

	public String sqlConvert(String field, String sType, int nSize){
	      
	       	// Size 0 becomes 255 before any branch runs. Type codes are matched after uppercasing,
	       	// and an unknown code returns null.
	       	if (nSize == 0)
	            nSize = 255;
	            sType = sType.toUpperCase();
		 
		if (sType.equals("MONEY"))     
	            return " CONVERT(MONEY," + field + ")";
	        
		if (sType.equals("BYTE"))       
	            return " CONVERT(SMALLINT," + field + ") ";
			
		if (sType.equals("DATE"))
	            return " CONVERT(DATETIME," + field + ") ";

	        if (sType.equals("NUMERIC"))  
	            return " CONVERT(NUMERIC," + field + ") ";
			
		if (sType.equals("BOOL")) 
	            return " CONVERT(BIT," + field + ") ";
	        
		if (sType.equals("DBL"))
	            return " CONVERT(FLOAT," + field + ") ";
		else
	        if (sType.equals("INT") || sType.equals("INTEGER1") || sType.equals("INTEGER2") || sType.equals("INTEGER4"))
	            return " CONVERT(INT," + field + ") ";
	        else
	        if (sType.equals("LONG") || sType.equals("LNG"))
	            return " CONVERT(INT," + field + ") ";
	        else
	        if (sType.equals("NVARCHAR") || sType.equals("NVC"))
	            return " CONVERT(NVARCHAR(" + (nSize != 0 ? nSize : 25) + ")," + field + ") ";
	        else
	        if (sType.equals("STR") || sType.equals("CHAR"))
	            return " CONVERT(CHAR(" + (nSize != 0 ? nSize : 15) + ")," + field + ") ";
	        else
	            return null;
		
	};


	public String sqlDatToStr(String field) {
		// The field is cast to DATETIME first, so string columns also work. Style 104 then renders
		// it as dd.mm.yyyy.
		field = " (CONVERT(DATETIME,"+ field+"))";
		return  " CONVERT(NVARCHAR(15),"+field+",104)";
	};

	public String sqlStrIsNotEmp(String field) {
		
		return  " " + field + " <> '' ";
		
	}

	public String sqlStrIsNull(String field) {
		
		return  " " + field + " IS NULL ";
		
	}

	public String sqlStrIsNotNull(String field) {
		
		return  " " + field + " IS NOT NULL ";
		
	}


	/**
	 * Joins the parts with the T-SQL + operator, so {a, b, c} gives "a + b + c". An empty array
	 * gives "".
	 */
	public String sqlConCat(String[] fields) {
		int n = fields.length;
		String sRet = "";
		for (int i = 0; i < n; i++) {
			if (i != 0)
				sRet = sRet + " + ";
			sRet = sRet + (fields[i]);
		}
		return sRet;
	};


	public String sqlMonth(String field) {
		return " MONTH("+ field +") ";
	};

	public String sqlYear(String field) {
		return " YEAR("+ field +") ";
	};

	public String sqlDay(String field) {
		return " DAY("+ field +") ";
	};


	public String sqlLeft(String field, int nLen) {
		return " LEFT("+ field +","+ nLen +") ";
	};

	public String sqlRight(String field, int nLen) {
		return " RIGHT("+ field +","+ nLen +") ";
	};

	public String sqlMid(String field, int nBegin, int nLength) {
		return " SUBSTRING(" + field + ", "+nBegin+ ", " + nLength + ") ";
	};

	/**
	 * Same as the int overload, except the length is a SQL expression rather than a number.
	 */
	public String sqlMid(String field, int nBegin, String nLength) {
		return " SUBSTRING(" + field + ", "+nBegin+ ", " + nLength + ") ";
	};


	public String sqlLen(String field) {
		return " len(" + field + ") ";
	};


	public String sqlLPad(String field, int n) {
		// Prepends n - len(field) spaces, so a field of length 3 padded to 5 gets two leading
		// spaces.
		return " (space(" + n + "-len(" + field + ")) +" + field+ ") ";
	};

	public String sqlDaysBWDates(String dat1, String dat2) {
		// Counts whole days from dat1 to dat2. The result is positive when dat2 is later.
		return " DATEDIFF(d, "+dat1+","+dat2+") ";
	};

	public String sqlSpace(int n) {
		return " SPACE("+n+") ";
	};

	public String sqlFalse() {
		return " 0 ";
	};

	public String sqlTrue() {
		return " 1 ";
	};

	public String sqlMaxDate() {
		// Far-future sentinel date, the same value getDBDefault uses as the default for date
		// columns.
		return " CONVERT(DATETIME, '1/1/3000', 101) ";
	};


	public String sqlRound(String field, int presision) {
		return " ROUND("+field+","+ presision +") ";
	}


	/**
	 * Matches names ignoring case. Any name not listed here goes to the parent toolkit's
	 * getDBType.
	 */
	public String getDBType(String sType) {
		if (sType.equalsIgnoreCase("long"))
			return "int";
		if (sType.equalsIgnoreCase("short"))
			return "smallint";
		if (sType.equalsIgnoreCase("datetime"))
			return "datetime";
		if (sType.equalsIgnoreCase("float") || sType.equalsIgnoreCase("double"))
			return "float";
		if (sType.equalsIgnoreCase("single"))
			return "float";
		if (sType.equalsIgnoreCase("currency"))
			return "money";
		if (sType.equalsIgnoreCase("byte"))
			return "tinyint";
		if (sType.equalsIgnoreCase("bit"))
			return "bit";
		if (sType.equalsIgnoreCase("counter"))
			return "int identity";
		if (sType.equalsIgnoreCase("longtext"))
			return "NVARCHAR(4000)";
		if (sType.equalsIgnoreCase("text"))
			return "nvarchar(255)";
		if (sType.equalsIgnoreCase("xml"))
			return "NTEXT";
		if (sType.equalsIgnoreCase("blob"))
			return "varbinary(max)";
		// Turns "text(N)" into nvarchar(N), so "text(40)" gives nvarchar(40). A closing
		// parenthesis is required, because indexOf returns -1 without one and substring then
		// throws.
		if (sType.length() > 5 && sType.substring(0, 5).equalsIgnoreCase("text(")) {
			String dlina = sType.substring(5, sType.indexOf(")"));
		    return "nvarchar("+dlina+")";
		}		
		return super.getDBType(sType);
	}

	public String getDBDefault(String sFieldType) {
		String resDef ="";
		// An empty type, counter, XML or BLOB gets no DEFAULT clause. Any type starting with
		// "text", plus longtext, defaults to ''. Date types default to the sentinel date, and
		// every other type defaults to 0.
		if (!sFieldType.equalsIgnoreCase("") && !sFieldType.equalsIgnoreCase("counter")) {
			if (sFieldType.equalsIgnoreCase("XML") || sFieldType.equalsIgnoreCase("BLOB")) {}
			else{
				if (sFieldType.equalsIgnoreCase("longtext") || sFieldType.toLowerCase().startsWith("text")) resDef=" DEFAULT ''";
				else if (sFieldType.equalsIgnoreCase("datetime") || sFieldType.equalsIgnoreCase("date")) resDef=" DEFAULT CONVERT(DATETIME, '1/1/3000', 101)";
				else resDef=" DEFAULT 0";
			}
		}
		return resDef;
	}

	public String toSqlDate(String year, String month, String day) {

		// Each part is cast to NVARCHAR sized 2, 2 and 4. The parts are then joined as
		// month/day/year and parsed with style 101.
		day = sqlConvert(day , "NVC", 2);
		month = sqlConvert(month , "NVC", 2);
		year = sqlConvert(year , "NVC", 4);

		return " CONVERT(DATETIME," +  month + " +'/'+ " + day + " +'/'+ " + year + ", 101) ";

	}

	public String sqlDateAdd(String date, String kol, String type) {
		// The unit name is uppercased and used as the datepart, so ("d0", "3", "day") gives
		// DATEADD(DAY, 3, d0).
		return " DATEADD("+type.toUpperCase()+", "+kol+", "+date+")";
	}

	public String getType(int nType, int nSize, String sType, int nPrecision, int nScale) {
		// The exact uppercase names CURRENCY and COUNTER are checked before the JDBC type code. An
		// INTEGER whose type name contains IDENTITY skips the INT branch and, like any unmatched
		// type, comes back as sType unchanged.
		if (sType.equals("CURRENCY")) 
			return "MONEY";
		else
			if (sType.equals("COUNTER")) 
				return "INT IDENTITY";
			else
				if (nType==java.sql.Types.LONGVARCHAR) 
					return "NTEXT";
				else
					if (nType==java.sql.Types.VARCHAR) 
						return "NVARCHAR("+String.valueOf(nSize)+")";
					else
						if (nType==java.sql.Types.DOUBLE) 
							return "FLOAT";
						else
							if (nType==java.sql.Types.SMALLINT) 
								return "SMALLINT";
							else
								if (nType==java.sql.Types.INTEGER && sType.toUpperCase().indexOf("IDENTITY")==-1) 
									return "INT";
				else
					if (nType==java.sql.Types.BINARY || nType==java.sql.Types.BLOB || nType==java.sql.Types.VARBINARY) 
						return "varbinary(max)";
				else
					if (nType==java.sql.Types.NCLOB || nType==java.sql.Types.CLOB) 
						return "NTEXT";
				else
						return sType;
	}
}
