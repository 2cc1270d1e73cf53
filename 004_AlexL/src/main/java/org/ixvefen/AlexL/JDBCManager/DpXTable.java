/*
 * Presents one SQL query or table name as a scrollable, editable table on top of a JDBC result set
 * obtained through a DBManager (parMan). open() runs the query, and reParseQuery() splits the full
 * query into fields, table, where and order-by. Other methods rebuild SQL from those parts:
 * selection queries, count queries, FindFirst lookups, and UPDATE/INSERT/DELETE statements keyed
 * on the id field fldID. Edits are staged in fldValMap between AddNew()/Edit() and Update(), and
 * mode decides whether getValue reads those staged values. The flag isFull picks whether requery()
 * reopens the full query sQuery or the selection query sQuerySel. vecQuery and nQuery keep a
 * history of opened queries, and several branches depend on the number parMan.getSUBD() returns.
 */
package org.ixvefen.AlexL.JDBCManager;

import com.Ostermiller.util.CSVPrinter;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.ixvefen.JSEngine.JSEngine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The cursor is the shared ResultSet rs, positioned on its first row by open(). Every navigation,
 * value, search and export method moves or reads that one cursor, so callers see the position each
 * one leaves behind.
 */
public class DpXTable {
	DBManager parMan;
	/** FULL QUERY */
    String sQuery = "";
    /**
     * The query last built by buildSelQuery from the parsed parts plus a selected-ids clause;
     * requery() reopens it instead of sQuery while isFull is false.
     */
    String sQuerySel = "";
    ResultSetMetaData rsmd;
    ResultSet rs;
    /**
     * Set only when a result set is opened or replaced: true when the first rs.next() finds no
     * row. Later cursor moves do not change it.
     */
    public boolean bIsEmpty = false;
    private JSEngine jsEng = null;
    
    /**
     * Holds the field values staged by setValue, keyed by upper-case field name so lookups from
     * getValue match whatever case the caller used.
     */
    HashMap<String, Object> fldValMap = new HashMap<String, Object>();
    private String sPattern = "";
    /**
     * The column that identifies a row. It is used in selection clauses, FindFirst/findByID, Edit,
     * Delete and the WHERE of editRow, and defaults to FWID.
     */
    String fldID = "FWID";

    public final int SCROLL = 0;
    public final int EDIT = 1;
    public final int ADD = 2;
    public final int LOCKSCROLL = 10;
    public String index;
    /**
     * Statement that produced rs; requery and close close it along with rs.
     */
    private Statement stat;
    Logger log = Logger.getLogger("DebetPlus");

	public DpXTable() {
	}
	
    public DpXTable(DBManager parent) {
    	parMan = parent;
	}

    public DpXTable(DBManager parent, Connection conn) {
    	parMan = parent;
    	this.conn = conn;
    }
    
    public void setScriptEngine(JSEngine jsEng)
    {
    	this.jsEng = jsEng;
    }
    
	public JSEngine getScriptEngine()
	{
		if (this.jsEng == null)
			this.jsEng = new JSEngine();
		return this.jsEng;
	}
    
	/** Opens table 
	 * sQuery - SQL query or name of table 
	 * sInd - index, structure: FieldName1, FieldName2, ..., FieldNameN
	 */
	public boolean open(String sQuery, String sInd) {
		return open(sQuery, sInd, true);
	}
	
	///Open table with indication of error (bShowError)
	public boolean open(String sQuery, boolean bShowError) {
		return open(sQuery, "", bShowError);
	}
	
	/** Opens table 
	 * sQuery - SQL query or name of table 
	 * sInd - index, structure: FieldName1, FieldName2, ..., FieldNameN
	 * bShowError - indication of error
	 */
	public boolean open(String sQuery, String sInd, boolean bShowError) {
		try {
			// The parameter shadows the field sQuery, so trimming and the table-name rewrite below
			// act on the local copy only.
			sQuery = sQuery.trim();
			// Queries whose text contains bpm_ekz in any case are opened without the console
			// trace.
			if(sQuery.toLowerCase().indexOf("bpm_ekz") == -1)
				info("OpenTable: "+sQuery);
			// anything that is not a query is taken as a table name
			if((sQuery.length() <= 6 || !sQuery.substring(0, 6).equalsIgnoreCase("select"))
					&& !sQuery.toUpperCase().startsWith("SHOW ") && !sQuery.toUpperCase().startsWith("EXEC ")
					&& !sQuery.toUpperCase().startsWith("DECLARE ") && !sQuery.toUpperCase().startsWith("EXECUTE "))
				sQuery = parMan.parseQuery("SELECT * FROM ^"+sQuery);
	    	// Only a full open with a new text replaces the stored query and re-splits it.
	    	// Selection opens (isFull false) keep sQuery and its parsed parts, so buildSelQuery
	    	// can keep building on them.
	    	if(isFull && !this.sQuery.equalsIgnoreCase(sQuery)) {
	    		this.sQuery = sQuery;
	    		reParseQuery();
	    	}
	    	// When getSUBD() is 16, pending work is committed and autocommit turned off before the
	    	// query, and another commit follows the executeQuery below.
	    	if(parMan.getSUBD() == 16) {
	    		parMan.getConnection().commit();
	    		parMan.getConnection().setAutoCommit(false);
	    	}
	    	// An empty sInd keeps the index fields from the last reParseQuery or setIndex.
	    	if (!sInd.equals(""))
	    		sIndexFields = parMan.getIndexFields(sTable, sInd);
	    	// A connection given to the constructor is used only for this statement; editing,
	    	// counting and temp-table code always use parMan.getConnection().
	    	if (conn == null) {
	    		stat = parMan.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	    	}else 
	    		stat = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rs = stat.executeQuery(sQuery);
	    	if(parMan.getSUBD() == 16)
        		parMan.getConnection().commit();
	    	rsmd = rs.getMetaData();
	    	// Moves the cursor onto row 1 right after opening, so getValue works immediately
	    	// without a MoveFirst.
	    	bIsEmpty = !rs.next();
	    	// Only the first query opened goes into the history, so index 0 stays the base query
	    	// that getSelQuery and getQuery(0) rebuild from.
	    	if(vecQuery.size() == 0)
	    		vecQuery.add(sQuery);
	    	// Removing before adding keeps one entry per table in the shared list and moves this
	    	// table to its end.
	    	DBManager.vecOpenTbl.remove(this); 
	    	DBManager.vecOpenTbl.add(this);
			return true;
		}
		catch (Exception ex) {
			// In test mode with the tester not writing, the failing query and message go to a file
			// instead of an error display. Either way open returns false and the statement is
			// closed, with any close failure ignored.
			if(parMan.isTest() && !parMan.getTester().bWrite) {
				parMan.writeToFile(sQuery, ex.getMessage());
			}else if(bShowError) {
				parMan.showError(sQuery, ex);
			}
			try {
				stat.close();
			} catch (Exception exc) {}
			return false;
		}
	}
	
	/**
	 * args: sFld - name of field with unique value
	 * used for bookmark and search / load row 
	 */
	public void setIdFld(String sFld) {
		fldID = sFld;
	}
	
	/**
	 * return name of field with unique value
	 */
	public String getIdFld() {
		return fldID;
	}
	
	/**
	 * get value of field by name
	 */
	public Object get(String sFld){
		return getValue(sFld);
	}
	
	public String getFields() {
		return sFields;
	}
	
	public void setFields(String fields) {
		this.sFields = fields;
	}
	
	public String[] getIndexFields() {
		return sIndexFields;
	}
	
	public void setIndexFields(String[] indexFields) {
		this.sIndexFields = indexFields;
	}
	
	public String getOrderBy() {
		return sOrderBy;
	}
	
	public void setOrderBy(String orderBy) {
		this.sOrderBy = orderBy;
	}
	
	public String getWhere() {
		return sWhere;
	}
	
	public String getWhereSel() {
		return sWhereSel;
	}
	
	public void setWhere(String where) {
		this.sWhere = where;
	}
	
	String [] sIndexFields = null;
	/**
	 * Assumes sQuery starts with a 7-character "SELECT " and uses the last WHERE and ORDER
	 * keywords. Example: "SELECT a,b FROM t WHERE x=1 ORDER BY a" gives sFields "a,b", sTable "t",
	 * sWhere "x=1" and sOrderBy "a". The +10 skips " ORDER BY ". Without " FROM " every part stays
	 * empty.
	 */
	public void reParseQuery() {
		sFields = "";
		sTable = "";
		sWhere = "";
		sOrderBy = "";
		String temp = sQuery.trim();
		int nFrom = temp.toUpperCase().indexOf(" FROM ");
		if(nFrom == -1)
			return;
		sFields = temp.substring(7, nFrom);
		String sAfterFrom = temp.substring(nFrom + 6);
		sAfterFrom = sAfterFrom.trim();
		int nWhere = sAfterFrom.toUpperCase().lastIndexOf(" WHERE ");
		int nOrder = sAfterFrom.toUpperCase().lastIndexOf(" ORDER ");
		if(nWhere != -1) {
			if(nOrder != -1) {
				sWhere = sAfterFrom.substring(nWhere + 7, nOrder);
				sOrderBy = sAfterFrom.substring(nOrder + 10);
			}else
				sWhere = sAfterFrom.substring(nWhere + 7);
			sTable = sAfterFrom.substring(0, nWhere).trim();
		} else {
			if(nOrder != -1) {
				sOrderBy = sAfterFrom.substring(nOrder + 10);
				sTable = sAfterFrom.substring(0, nOrder).trim();
			}else
				sTable = sAfterFrom;
		}
		// The order-by list becomes the index fields used by seek/compareRow. An empty sOrderBy
		// yields a one-element array holding "".
		sIndexFields = sOrderBy.split(",");
	}
	
	
	/** Opens table 
	 * sQuery - SQL query or name of table
	 */
	public boolean open(String sQuery) {
		return open(sQuery, new String(""));
	}
	
	public String getSQLQuery() {
		return sQuery;
	}
	
	///Open selected rows
	/// instead RowID (Fwid) ->  IDs, IDs -> vector
	public void openSel(Vector selIds) {
		// Switching isFull off makes the requery below, and any later requery(), open sQuerySel
		// rather than sQuery.
		isFull = false;
		buildSelQuery(selIds);
		requery();
		addQuery(sQuerySel);
		this.selIDs = selIds;
	}

	String sWhereSel = "";
	Vector<Object> selIDs = new Vector<Object>();

	public Object[] getSelIDs() {
	    return selIDs.toArray(new Object[selIDs.size()]);
	}


	/**
	 * Creates a fresh one-column table named by parMan.createTName(), dropping any table of that
	 * name first. The column takes the DB type for "cid", or "text(255)" when the current row's id
	 * is a String, so it can hold the ids being selected.
	 */
	protected String getTmpIDTbl() {
		tmpIdTbl = parMan.createTName();
		String sType = parMan.getDBType("cid");
		Object value = getRowID();
		if (value != null && value instanceof String)
			sType = parMan.getDBType("text(255)");
		parMan.DropTable(tmpIdTbl);
		parMan.ExecuteSQL("CREATE TABLE "+tmpIdTbl+" (fwid_TMP_  "+sType+" ) ");
		return tmpIdTbl;
	}
	
	public void addSelFwid(Object id) {
	}

	/**
	 * With noWaste true the ids always go through the temp table, even a handful of them. The
	 * returned fragment starts at " in (" with no field name, so the caller supplies the column on
	 * its left.
	 */
	public String getSqlSelected(Vector selIds, boolean noWaste) {
		if (!noWaste)
			return getSqlSelected(selIds);
		String sTbl = fillSelTable(selIds);
		if(selIds != null && selIds.size() > 0) {
			return " in ( select fwid_TMP_ from "+sTbl+")";
		}else 
			return " = "+sqlTo(getRowID())+" ";
	}

	String sMainAlias = "";
	public void setMainAlias(String value) {
		sMainAlias = value; 
	}

	public String getMainAlias(){
		return sMainAlias;
	}

	/**
	 * Builds the condition on fldID, qualified by sMainAlias when one is set, and also stores it
	 * in sWhereSel. For ids [5,7] and alias "t" it gives "t.FWID in (sqlTo(5),sqlTo(7))". Above
	 * 1000 ids it uses a subselect on the filled temp table. A null or empty vector falls back to
	 * equality with the current row's id.
	 */
	public String getSqlSelected(Vector selIds) {
		String sID = this.fldID;
		if(sMainAlias != null && !sMainAlias.equals(""))
			sID = sMainAlias+"."+this.fldID;
		sWhereSel = "";
		if(selIds != null && selIds.size() > 0) {
			if(selIds.size() <= 1000) {
				sWhereSel = sID+" in ("; 
				for(int i = 0; i < selIds.size(); i++) {
					if(i > 0)
						sWhereSel += ",";
					sWhereSel += sqlTo(selIds.get(i));
				}
				sWhereSel += ")";
			}else {
				String sTbl = fillSelTable(selIds);
				sWhereSel = sID+" in ( select fwid_TMP_ from "+sTbl+")";
			}
		}else 
			sWhereSel = sID+" =  "+sqlTo(getRowID())+" ";
        return sWhereSel;
    }

	String tmpIdTbl = "";
	Connection conn = null;
	
	/**
	 * Inserts every id as one batched statement on parMan's connection. Any failure is logged and
	 * rethrown unchecked, so the caller never gets a partly filled table name back.
	 */
	private String fillSelTable(Vector selIds) {
		String sTbl = getTmpIDTbl();
		try {
			Statement stat = parMan.getConnection().createStatement();
			for (int n = 0; n < selIds.size(); n++) { 
				stat.addBatch(" insert into "+sTbl+" values ("+sqlTo(selIds.elementAt(n))+")");
			}
			stat.executeBatch();
			stat.close();
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new RuntimeException(e);
		}
		return sTbl;
	}

	String sqlSelected = "";
    String sFields = "";
    String sTable = "";
    String sWhere = "";
    String sOrderBy = "";
    Vector<String> vecQuery = new Vector<String>();
    private int nQuery = 0;

    /**
     * Combines the parsed parts of sQuery with the selection. For sWhere "x=1" it produces "SELECT
     * f FROM t WHERE x=1 AND FWID in (...) ORDER BY  o". Without a where the selection alone
     * follows WHERE.
     */
    private void buildSelQuery(Vector selIds) {
    	sqlSelected = getSqlSelected(selIds);
		sQuerySel = "SELECT "+sFields+" FROM "+sTable;
		if(sWhere.equals(""))
			sQuerySel += " WHERE "+sqlSelected;
		else
			sQuerySel += " WHERE "+sWhere+" AND "+sqlSelected;
		if(!sOrderBy.equals("")) 
			sQuerySel += " ORDER BY  "+sOrderBy;
		sQuerySel = parMan.parseQuery(sQuerySel);
    }

	private String sqlTo(Object obj) {
		return parMan.sqlTo(obj);
	}

	/** All records are opened */
	public void openFull() {
		isFull = true;
		requery();
    }

    /** Gets value of field (sFld) */
    public Object getValue(String sFld) {
    	try {
    		// ROWNUM is answered from the cursor position rather than a column.
    		if(sFld.equalsIgnoreCase("ROWNUM")) {
				return new Integer(getAbsolute());    			
    		}
    		// A leading "=" marks an expression for eval. An empty sFld makes substring throw, so
    		// the method returns null.
    		if(sFld.substring(0, 1).equals("=")) {
    			return eval(sFld.substring(1));
    		}
        	// While editing or adding (any mode but SCROLL), staged values take precedence over
        	// the row in the result set. Fields not staged still come from the current row.
        	if(mode != 0 && fldValMap.containsKey(sFld.toUpperCase())) {
        		return fldValMap.get(sFld.toUpperCase());
        	}
        	int nFld = rs.findColumn(sFld);
        	return getValue(nFld);
		}
		catch (Exception e) {
			return null;
		}
	}
    
	/**
	 * Like getValue, but staged values win in every mode and there is no ROWNUM case; a missing
	 * column or any other error gives null.
	 */
	public Object getValueOld(String sFld) {
    	try {
    		if(sFld.substring(0, 1).equals("=")) {
    			return eval(sFld.substring(1));
    		}
        	if(fldValMap.containsKey(sFld.toUpperCase())) {
        		return fldValMap.get(sFld.toUpperCase());
        	}
        	int nFld = rs.findColumn(sFld);
        	return getValue(nFld);
		}
		catch (Exception e) {
			return null;
		}
	}	
	
	/**
	 * A plain integer text is returned as an Integer without involving the script engine.
	 * Otherwise each ^Field is rewritten into a call back into this table, registered as this_tbl.
	 * Example: "^PRICE*2" becomes toScrObj(this_tbl.getValue("PRICE"))*2 before evaluation.
	 */
	public Object eval(String sExpr) {
		try {
			return new Integer(Integer.parseInt(sExpr.trim()));
		} catch (Exception e) {}

		getScriptEngine().addObject(this, "this_tbl");
		while (sExpr.indexOf("^") != -1)
			sExpr = parsExpr(sExpr);
		return JSEngine.jsToJava(getScriptEngine().eval(sExpr));
	}

	/**
	 * Replaces only the first ^ per call; eval loops until none remain. The field name runs from
	 * after the ^ up to the first delimiter found by getFieldName.
	 */
	private String parsExpr(String sExpr) {
		int nStart = sExpr.indexOf("^");
		if(nStart == -1)
			return sExpr;
		String sStrEnd = sExpr.substring(nStart + 1);
		String sFld = getFieldName(sStrEnd);
		String sValue = "toScrObj(this_tbl.getValue(\""+sFld+"\"))";
		String sFin = sExpr.substring(0, nStart) + sValue + sExpr.substring(nStart + 1 + sFld.length());
		return sFin;
	}

	private String getFieldName(String str) {
		// Each character of this list ends a field name, the commas included. The doubled
		// backslash is one backslash character.
		String sLex = new String("(,),=,+,-,*,\\,/,<,>, ,',',&,?,|,:,!,");
		for(int n = 0; n < str.length(); n ++) {
			char cLex = str.charAt(n);
			if(sLex.indexOf(cLex) != -1) {
				return str.substring(0, n);
			}
		}
		return str;
	}

	/** Gets value of field(int nFld) */
	public Object getValue(int nFld) {
    	try {
    		// Value conversion depends on getSUBD() and the column's type name, precision and
    		// scale. The first matching branch wins, and anything unmatched is returned by
    		// getObject.
    		String sType = rsmd.getColumnTypeName(nFld);
			// When getSUBD() is 1, VARCHAR2/NVARCHAR2 values never come back null: null and a
			// single space both become "".
			if(parMan.getSUBD() == 1 && 
			  (sType.equalsIgnoreCase("VARCHAR2") || sType.equalsIgnoreCase("NVARCHAR2"))) {
				String s = rs.getString(nFld);
				if(s != null) {
					String ret = rs.getString(nFld);
					if(ret.equals(" "))
						return "";
					else
						return ret;
				}else
					return new String("");
    		}else
    		if(parMan.getSUBD() == 1 && sType.equalsIgnoreCase("NUMBER") &&
               (rsmd.getPrecision(nFld) == 1 || rsmd.getPrecision(nFld) == 2)) {
    			return new Boolean(rs.getInt(nFld) != 0);
    		}else
    		if(parMan.getSUBD() == 32 && sType.equalsIgnoreCase("DECIMAL") &&
               (rsmd.getPrecision(nFld) == 1 || rsmd.getPrecision(nFld) == 2)) {
    			return new Boolean(rs.getInt(nFld) != 0);
    		}else
			if(parMan.getSUBD() == 256 && rsmd.isAutoIncrement(nFld)) {
				return new Integer(rs.getInt(nFld));
    		}else
        	if((parMan.getSUBD() == 16 || parMan.getSUBD() == 64 ||
        		parMan.getSUBD() == 128) && sType.equalsIgnoreCase("NUMERIC") &&
               (rsmd.getPrecision(nFld) == 1 || rsmd.getPrecision(nFld) == 2)) {
    			return new Boolean(rs.getInt(nFld) != 0);
    		}else    			
        	if(parMan.getSUBD() == 1 && sType.equalsIgnoreCase("NUMBER") && 
               rsmd.getScale(nFld) == 0 && rsmd.getPrecision(nFld) == 0) {
    			return rs.getObject(nFld);
    		}else
        	if(parMan.getSUBD() == 1 && sType.equalsIgnoreCase("NUMBER") && 
        	   rsmd.getScale(nFld) == 0 && rsmd.getPrecision(nFld) <= 10) {
        		if(rs.getObject(nFld) == null)
        			return null;
    			return new Integer(rs.getInt(nFld));
    		}else    			
        	if(parMan.getSUBD() == 4 && sType.equalsIgnoreCase("TINYINT")) {
        		if(rsmd.getPrecision(nFld) == 1)
        			return new Boolean(rs.getBoolean(nFld));
        	}else
        	if(parMan.getSUBD() == 4 && sType.equalsIgnoreCase("UNKNOWN")) {
        		return rs.getDouble(nFld);
	        }else
        	if(parMan.getSUBD() == 4 && sType.equalsIgnoreCase("DATETIME")) {
        		return rs.getTimestamp(nFld); // Connector/J 8: getObject gives LocalDateTime
	        }else
	        if(sType.equalsIgnoreCase("BLOB") || sType.equalsIgnoreCase("bytea") || 
	           sType.equalsIgnoreCase("varbinary") || sType.equalsIgnoreCase("LONGBLOB")) {
    			return rs.getBinaryStream(nFld);
        	}else
        	if(sType.equalsIgnoreCase("CLOB") || sType.equalsIgnoreCase("NCLOB") ||
        	   sType.equalsIgnoreCase("NTEXT")) {
    			return rs.getCharacterStream(nFld);
        	}
        	return rs.getObject(nFld);
		}
		catch (Exception e) {
			return null;
		}
	}
 
	/** Set value "value" to field "sFld" in edit mode */
	public boolean setValue(String sFld, Object value) {
		// The empty branch lets LOCKSCROLL fall through to the store below, as EDIT and ADD do;
		// only SCROLL refuses the value and returns false.
		if(mode == LOCKSCROLL); 
		else if(mode == SCROLL) {
			return false;
		}
		
		fldValMap.put(sFld.toUpperCase(), value);
		return true;
	}

	/** Moves cursor to the next position (TRUE in case of success) */
	public boolean MoveNext() {
		try {
			// Returns false once the cursor passes the last row; it is then after-last, so isEOF()
			// is true and getValue returns null.
			rs.next();
			return !rs.isAfterLast();
		}
		catch (Exception e) {
			return false;
		}
	}

	/** Moves cursor to the previous position (TRUE in case of success) */
	public boolean MovePrev() {
		try {
			rs.previous();
			return !rs.isBeforeFirst(); 
		}
		catch (Exception e) {
			return false;
		}
	}

	/** Moves cursor to the first position (TRUE in case of success) */
	public boolean MoveFirst() {
		try {
			rs.first();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/** Moves cursor to the last position (TRUE in case of success) */
	public boolean MoveLast() {
		try {
			rs.last();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public boolean moveNext() {
		return MoveNext();
	}

	public boolean movePrev() {
		return MovePrev();
	}

	public boolean moveFirst() {
		return MoveFirst();
	}
	
	public boolean movelast() {
		return MoveLast();
	}
	
	public ResultSet getResultSet() {
		return rs;
	}

	/** Check for cursor position (on what opened table) in the beginning of table
	 * Used after Prev
	 */
	public boolean isBOF() {
    	try {
			// Also true when the table opened empty, or when rs is unusable (for example null
			// after close), because any exception counts as beginning of table.
			if(bIsEmpty || rs.isBeforeFirst())
				return true;
			return false;
		}
		catch (Exception e) {
			return true;
		}
	}

    /**
     * Same as isBOF
     */
    public boolean IsBOF() {
        return isBOF();
    }

    /**
	 * Same as isEOF
	 */
	public boolean IsEOF() {
		return isEOF();
	}
	
	/** Check for cursor position (on what opened table) in the end of table
	 * Used after Next
	 */
	public boolean isEOF() {
    	try {
			// Same rules as isBOF: an empty open, an after-last cursor or any exception all report
			// end of table.
			if(bIsEmpty || rs.isAfterLast())
				return true;
			return false;
		}
		catch (Exception e) {
			return true;
		}
	}

	/** Go to add mode (adding new record) */
    public void AddNew()
    {
    	mode = ADD;
    	fldValMap.clear();
    }
    
    private Object objEditIdVal = null;
    
    /** Go to edit mode */
    public void Edit() {
    	// The id is read before the mode changes, and it keys the UPDATE in editRow. Staging a new
    	// value for the id field therefore does not change which row is updated.
    	objEditIdVal = getValue(fldID);
    	mode = EDIT;
    	fldValMap.clear();
    }
    
    private Object addFWID = null;
    
    protected void setAddFWID(Object fwid) {
    	addFWID = fwid;
    }
    
	public Object getAddFWID() {
		return addFWID;
	}
	
	/** Saves the record after editing or adding */
	public void Update() {
    	// The mode returns to SCROLL even when saving fails, and the error is only logged and
    	// shown. The staged values stay in fldValMap until the next AddNew, Edit or UnEdit.
    	try {
    		if(mode == EDIT) 
    			editRow();
    		else if(mode == ADD)
    			addRow();
		} catch (Exception ex) {
			log.error(ex.getMessage());
			parMan.showError(ex);
		}
    	mode = SCROLL;
	}
	
	protected void editRow() throws SQLException {
    	// When getSUBD() is 2 or 64, parMan.updateTable builds the statement from the map and a
    	// literal WHERE on the edit-time id.
    	if(parMan.getSUBD() == 2 || parMan.getSUBD() == 64) {
			parMan.updateTable(fldValMap, sTable, false, " "+fldID+" = "+parMan.sqlTo(objEditIdVal));
    	}else {
    		// One key array drives both the SET list and the parameter binding, so the
    		// placeholders and values stay in the same order. Two staged fields give "UPDATE t SET
    		// A = ? ,B = ?  where FWID = ?" with the id bound third.
    		Object[] flds = fldValMap.keySet().toArray();
    		String sSQL = "UPDATE "+sTable+" SET ";
    		for(int i = 0; i < flds.length; i++) {
    			if(i != 0)
    				sSQL += ",";
    			sSQL += (String)flds[i]+" = ? ";
    		}
			sSQL += " where "+this.fldID+" = ? ";
			sSQL = parMan.parseQuery(sSQL);
			PreparedStatement ps = parMan.getConnection().prepareStatement(sSQL);
	    	for(int i = 0; i < flds.length; i++) {
	    		Object val = fldValMap.get(flds[i]);
	    		if(val == null) {
	    			// Setting NULL needs the column's JDBC type, taken from the open result set,
	    			// so every staged field name must be a column of rs.
	    			ps.setNull(i+1, rsmd.getColumnType(rs.findColumn((String)flds[i])));
	    		}else if(val instanceof java.util.Date){
	    			// Any java.util.Date is bound as a Timestamp built from the instant of
	    			// parMan's SQL date conversion.
	    			java.sql.Date test = parMan.convertToSqlDate(val);
	    			ps.setTimestamp(i+1, new java.sql.Timestamp(test.getTime()));
	    		}else {
	    			ps.setObject(i+1, val);
	    		}
	    	}
	    	try {
				ps.setObject(flds.length+1, objEditIdVal);
		    	ps.execute();
		    	ps.close();
			} catch (Exception e) {
				log.error(e.toString());
				ps.close();
				throw new SQLException(e.toString());
			}
    	}
	}

	
    protected void addRow() throws SQLException {
    	// Remembers the id staged for the new row, or null if none was set, so callers can read it
    	// through getAddFWID after Update.
    	setAddFWID(fldValMap.get(fldID));
    	if(parMan.getSUBD() == 2 || parMan.getSUBD() == 64) {
			parMan.updateTable(fldValMap, sTable, true, null);
    	}else {
    		Object[] flds = fldValMap.keySet().toArray();
    		// Builds "INSERT into t (A,B)values (?,?)" from the staged keys. Nulls and dates are
    		// bound as in editRow.
    		String sSQL = "INSERT into "+sTable;
    		String sFldList = " (";
    		String sValList = "values (";
    		for(int i = 0; i < flds.length; i++) {
    			if(i != 0) {
    				sFldList += ",";
    				sValList += ",";
    			}
    			sFldList += (String)flds[i];
    			sValList += "?";
    		}
    		sFldList += ")";
    		sValList += ")";
			sSQL += sFldList + sValList;
			sSQL = parMan.parseQuery(sSQL);
			PreparedStatement ps = parMan.getConnection().prepareStatement(sSQL);
			try {
		    	for(int i = 0; i < flds.length; i++) {
		    		Object val = fldValMap.get(flds[i]);
		    		if(val == null) {
		    			ps.setNull(i+1, rsmd.getColumnType(rs.findColumn((String)flds[i])));
		    		}else if(val instanceof java.util.Date){
		    			java.sql.Date test = parMan.convertToSqlDate(val);
		    			ps.setTimestamp(i+1, new java.sql.Timestamp(test.getTime()));
		    		}else {
		    			ps.setObject(i+1, val);
		    		}
		    	}
		    	ps.execute();
			} catch (Exception e) {
				log.error(e.getMessage());
				ps.close();
				throw new SQLException(e.toString());
			}
	    	ps.close();
    	}
	}

    /** Delete record from table */
	public void Delete() {
		try {
	    	if(parMan.getSUBD() == 2) {
	    		parMan.ExecuteSQL("delete from "+sTable+" where "+this.fldID+" = "+parMan.sqlTo(getValue(fldID)));
	    	}else {
	    		String sSQL = "delete from "+sTable+" where "+this.fldID+" = ? ";
				PreparedStatement st = parMan.getConnection().prepareStatement(
                        parMan.parseQuery(sSQL));
		    	st.setObject(1, getValue(fldID));
		    	st.execute();
		    	st.close();
	    	}
		} catch (Exception e) {
			System.err.println("DpXTable.Delete - "+e.getMessage());
		}
	}

    /** Gets primary key value (fldID) of current record */
	public Object getRowID() {
		return getValue(this.fldID);
	}

    /** Current record position in resultset, see setAbsolute */
	public int getAbsolute() {
		try {
            int nRet = rs.getRow();
            if(nRet == 0 && parMan.getSUBD() == 16) {
                moveNext();
                movePrev();
                nRet = rs.getRow();
            }
			return nRet;
		}
		catch (Exception e) {
			return 0;
		}
	}

	/** Sets record position by number of position in resultset (like getAbsolute) */
	public void setAbsolute(int nPos) {
		try {
			int nOldPos = getAbsolute();
			if(nOldPos == nPos)
				return;
			if(nPos - nOldPos == 1 && nOldPos != 0) {
				moveNext();
				return;
			}
			else if(nOldPos - nPos == 1 && nOldPos != 0) {
				movePrev();
				return;
			}
			rs.absolute(nPos);
		}
		catch (Exception ex) {
            System.out.println(ex.getMessage());
		}
	}

	/** Gets current record position in resultset (like getAbsolute) */
	public int getBookmark() {
		return getAbsolute();
	}

	/** Sets current record position in resultset (like setAbsolute) */
	public void setBookmark(int bm) {
		setAbsolute(bm);
	}
	
    /** Number of records in resultset */
	public synchronized int getRowCount() {
		try {
			int nPos = getAbsolute(); 
			MoveLast();
			int nRowCount = getAbsolute();
			setAbsolute(nPos);
			return nRowCount; 
		}
		catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Counts with count(*) over sTable and sWhere, without the selected-ids clause. If that fails
	 * it reads the last row number of a fresh run of sQuery, and after that it falls back to
	 * getRowCount.
	 */
	public int getRowCountEx2() {
		String sSQL = "select count(*) from "+sTable;
		if(!sWhere.equals(""))
			sSQL += " WHERE "+sWhere;
    	try {
			Statement stat = parMan.getConnection().createStatement();
			ResultSet rset = stat.executeQuery(parMan.parseQuery(sSQL));
			rset.next();
			int rowCount = rset.getInt(1);
			rset.close();
			stat.close();
	    	return rowCount; 
    	} catch (Exception e) {
            try {
                ResultSet rset = parMan.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery(sQuery);
                rset.next();
                rset.last();
                int nRowCount = rset.getRow();
                rset.close();
                return nRowCount;
            }catch (Exception ee) {
                return getRowCount();
            }
		}
	}
	
	/**
	 * The count(*) query is used only for a full open when getSUBD() is 1; otherwise, or on
	 * failure, rows are counted by cursor.
	 */
	public int getRowCountEx() {
		if(!isFull || parMan.getSUBD() != 1)
			return getRowCount();
		String sSQL = "select count(*) from "+sTable;
		if(!sWhere.equals(""))
			sSQL += " WHERE "+sWhere;
    	try {
			Statement stat = parMan.getConnection().createStatement();
			ResultSet rset = stat.executeQuery(parMan.parseQuery(sSQL));
			rset.next();
			int rowCount = rset.getInt(1);
			rset.close();
			stat.close();
	    	return rowCount; 
    	} catch (Exception e) {
            return getRowCount();
		}
	}   
	
	public int getRecordCount() {
		return getRowCount();
	}
	
	/** Empty or not */
	
	public boolean isEmpty() {
		int subd = parMan.getSUBD();
		if(subd == 2 || subd == 16 || subd == 32)
			return bIsEmpty; 
		if(isBOF() && isEOF())
			return true;
		return false;
	}

	/**
	 * True only while the cursor is on an actual row.
	 */
	public boolean isRecord() {
		if(isBOF() || isEOF())
			return false;
		else
			return true;
	}
	
	public boolean IsRecord() {
		return isRecord();
	}
	
	public boolean IsEmpty() {
		return isEmpty();
	}

	public void requery() {
		requery(true);
	}

	/** Requery and removes cursor to previous position
	 * int bm - previous position
	 */
	public void requery(boolean bShowError) {
		int bm = getBookmark();
		try {
			rs.close();
			stat.close();
		} catch (Exception e) {}
		if (isFull) {
			open(sQuery);
			if (bm != 0)
				setBookmark(bm);
		} else 
			open(sQuerySel, bShowError);
	}

	/**
	 * Replaces internal resultset with external new resultset
	 */
	public void requery(ResultSet newRS) {
		try {
			if (rs != null)
				rs.close();
			if (stat != null)
				stat.close();
		} catch (Exception e) {}
		try {
			rs = newRS;
			if (rs != null) {
				bIsEmpty = !rs.next();
				rsmd = rs.getMetaData();
			}
			else {
				rsmd = null;
				bIsEmpty = true;
			}			
		} catch (Exception e) {}
	}
	
    /** Cancel editing */
	public void UnEdit() {
    	mode = SCROLL;
    	fldValMap.clear();
	}

	/** Execute new SQL query, showing errors */
	public boolean requery(String sSQL) {
		return requery(sSQL, true);
	}
	
	/**
	 * Setting isFull before open makes open store the new text as sQuery and re-split it, so later
	 * requery() calls reopen this query.
	 */
	public boolean requery(String sSQL, boolean bShowError) {
		isFull = true;
		try {
			rs.close();
			stat.close();
		} catch (Exception e) {}
		return open(parMan.parseQuery(sSQL), bShowError);
	}

	/** Reopens the table with a new SQL query */
	public void Requery(String sSQL) {
		isFull = true;
		requery(sSQL);
	}

	/** Reopens the table with the current "sQuery" */
	public void Requery() {
		requery(sQuery);
	}
	
	/** Checks for field name (sFldName) */
	public boolean isField(String sFldName) {
		try {
			rs.findColumn(sFldName);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/** Checks for field name (sFldName) */
	public boolean IsField(String sFldName) {
		return isField(sFldName);
	}
	
	
	/** Closes the table and releases its resources */
	public void close() {
    	try {
    		jsEng = null;
    		DBManager.vecOpenTbl.remove(this);
			rs.close();
			stat.close();
	    	rs = null;
	    	stat = null;
	    	sIndexFields = null;
	    	vecQuery.clear();
	    	fldValMap.clear();
	    	fldValMap = null;
	    	rsmd = null;
    	}catch (Exception e) {}
	}

	/** Same as close() */
	public void close(int n) {
		close();
	}
	
	/** Same as close() */
	public void Close(int n) {
		close();
	}
	
	/** Same as close() */
	public void Close() {
		close();
	}
	
	public String getPattern() {
		return sPattern;
	}
	
	public void setPattern(String pattern) {
		sPattern = pattern;
	}
	
	public String getIndex() {
		return index;
	}
	
	public void setIndex(String index) {
		// The index text is resolved against the current table name by parMan, replacing the list
		// taken from the order-by.
		this.sIndexFields = parMan.getIndexFields(sTable, index);
		this.index = index;
	}
	
	/** Searches record in table by given condition (sSearch) */
	public boolean findFirst(String sSearch) {
		return FindFirst(sSearch);
	}

	/** Searches record in table by given condition (sSearch) */
	public boolean FindFirst(String sSearch) {
		return FindFirst(sSearch, "");
	}

	/** Searches record in table by given condition (sSearch) */
	public boolean FindFirst(String sSearch, String sAlias) {
		if(!sAlias.equals(""))
			sAlias += ".";
		log.debug("FindFirst - "+sSearch);
		String sQuery = "select "+sAlias+fldID+" from "+sTable;
		if(sWhere.equals(""))
			sQuery += " WHERE "+sSearch;
		else
			sQuery += " WHERE "+"("+sWhere+") AND "+sSearch;
		if(!sOrderBy.equals("")) 
			sQuery += " ORDER BY  "+sOrderBy;
		JDpSnap snap = parMan.getSnap(sQuery, false);
		if(snap == null)
			return false;
		Object obj = snap.item(0); 
		snap.close();
		return findByID(obj);
	}
	
	/**
	 * Scans linearly from the first row and leaves the cursor on the match, or after the last row
	 * when there is none. Numbers of different classes match by long value, so an Integer 5 and a
	 * BigDecimal 5 are equal here.
	 */
	public boolean findByID(Object key) {
		if(key == null)
			return false;
		moveFirst();
		while(!isEOF()) {
			Object value = getValue(fldID);
			if(value != null && value.equals(key))
				return true;
			if(value != null && key != null)
				if(value instanceof Number && key instanceof Number) {
					Long v = new Long(((Number)value).longValue()); 
					Long k = new Long(((Number)key).longValue());
					if(v.equals(k))
						return true;
				}
			moveNext();
		}
		return false;
	}
	
	/** Field count */
	public int fieldCount()	{
		try {
			return rsmd.getColumnCount();
		} catch (Exception e) {
			return 0;
		}
	}
	
	/** Returns FieldInfo of the field with the given 1-based index */
	public FieldInfo getFieldInfo(int i) {
		try {
			FieldInfo fi = new FieldInfo();
			fi.setName(rsmd.getColumnLabel(i));
			fi.setType(parMan.getType(rsmd.getColumnType(i), rsmd.getColumnDisplaySize(i), 
					rsmd.getColumnTypeName(i), rsmd.getPrecision(i), rsmd.getScale(i)));
			fi.setDpType(parMan.getDpType(rsmd.getColumnType(i), rsmd.getColumnDisplaySize(i), 
					rsmd.getColumnTypeName(i), rsmd.getPrecision(i), rsmd.getScale(i)));
			fi.JSQLType = rsmd.getColumnType(i);
			fi.setSize(rsmd.getColumnDisplaySize(i));
			return fi; 
		} catch (Exception e) {
			return null;
		}
	}
	
	/** Returns all FieldInfo (array) */
	public FieldInfo[] getFieldsInfo() {
		int nfldCount = fieldCount();
		FieldInfo[] fis = new FieldInfo[nfldCount];
		for(int n = 0; n < nfldCount; n++) {
			fis[n] = getFieldInfo(n+1);
		}
		return fis;
	}

	
	/** Searches record by index key value (sCmpr is not used) */
	public boolean seek(String sCmpr, Object key1)
	{
		return seek(sCmpr, new Object[]{key1});
	}

	/** Searches record by index key values (sCmpr is not used) */
	public boolean seek(String sCmpr, Object key1, Object key2)
	{
		return seek(sCmpr, new Object[]{key1, key2});
	}

	/** Searches record by index key values (sCmpr is not used) */
	public boolean seek(String sCmpr, Object key1, Object key2, Object key3)
	{
		return seek(sCmpr, new Object[]{key1, key2, key3});
	}

	/** Searches record by index key value (sCmpr is not used) */
	public boolean Seek(String sCmpr, Object key1)
	{
		return seek(sCmpr, new Object[]{key1});
	}

	/** Searches record by index key values (sCmpr is not used) */
	public boolean Seek(String sCmpr, Object key1, Object key2)
	{
		return seek(sCmpr, new Object[]{key1, key2});
	}

	/** Searches record by index key values (sCmpr is not used) */
	public boolean Seek(String sCmpr, Object key1, Object key2, Object key3)
	{
		return seek(sCmpr, new Object[]{key1, key2, key3});
	}
		
	/** Binary search of the record by index key values (sCmpr is not used) */
	public boolean seek(String sCmpr, Object[] keys)	{
		int nMin = 1;
		int nMax = getRecordCount();
		int nCheckRow;
		int nRet = -1;
		nCheckRow = (nMax + nMin) / 2;
		while (nMin != nCheckRow)
		{
			setAbsolute(nCheckRow);
			nRet = compareRow(keys);

			if (nRet == 0)
				return true;
			if (nRet < 0)
				nMin = nCheckRow;
			else
				nMax = nCheckRow;
			nCheckRow = (nMax + nMin) / 2;
		}
		//если диапазон неоднозначен, то есть к этому моменту будет рез + - 1	
		setAbsolute(nCheckRow);
		nRet = compareRow(keys);
		if (nRet == 0)
			return true;
		setAbsolute(nMax);
		return compareRow(keys) == 0;
	}
		
	/**
	 * Compares the current row with keys field by field and returns the first non-zero result. A
	 * negative result means the row sorts before the keys. keys needs at least as many entries as
	 * sIndexFields.
	 */
	public int compareRow(Object[] keys)	{
		for(int i = 0; i < sIndexFields.length; i++)
		{
			String sFld = sIndexFields[i].trim();
			Object key = keys[i];
			Object oVal = getValue(sFld);
			int nRet = compare(oVal, key);
			if(nRet != 0)
				return nRet;
		}
		return 0;
	}
	
	/**
	 * Integer rows are compared with any Number key as doubles. A Double row accepts Integer or
	 * Double keys. Every other case, a null row value included, gives -1, which makes seek search
	 * higher rows.
	 */
	private int compare(Object obj1, Object obj2)
	{
		if(obj1 instanceof String)
			return ((String)obj1).compareTo((String)obj2);
		if(obj1 instanceof Double) {
			if(obj2 instanceof Integer)
				return ((Double)obj1).compareTo(new Double(((Integer)obj2).doubleValue()));
			else if(obj2 instanceof Double)
				return ((Double)obj1).compareTo((Double)obj2);
		    else
			    return -1;
		}
		if(obj1 instanceof Integer)
			return 	new Double(((Integer)obj1).doubleValue()).compareTo(new Double(((Number)obj2).doubleValue()));
		if(obj1 instanceof java.sql.Date)
			return ((java.sql.Date)obj1).compareTo((java.sql.Date)obj2);
		return -1;
	}

	/** Returns field (sFName) info */
	public FieldInfo getFieldInfo(String sFName) {
		try {
			int nFldIdx = rs.findColumn(sFName);
			return getFieldInfo(nFldIdx);
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		} catch (Exception e) {
		}
		super.finalize();
	}

	public String getTableName() {
		return sTable;
	}

	public void setTableName(String sTbl) {
		this.sTable = sTbl;	
	}

	public boolean lock() {
		return true;
	}

	public boolean unlock() {
		return true;
	}
	
	/**
	 * One of SCROLL, EDIT, ADD or LOCKSCROLL. getValue and setValue read it, and AddNew, Edit,
	 * Update and UnEdit set it.
	 */
	public int mode = SCROLL;

	/**
	 * 
	 * @return the fillFields
	 */
	public HashMap<String, Object> getFillFields() {
		return fldValMap;
	}
		
	/**
	 * Does nothing; the mode is changed by AddNew, Edit, Update and UnEdit
	 * @param mode the mode to set
	 */
	public void setMode(int mode) {
	}
	
	/**
	 * @return the mode 
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Chooses what requery() reopens: sQuery when true, sQuerySel when false. It also lets open()
	 * replace sQuery with a newly opened text.
	 */
	private boolean isFull = true;
	
    /**
     * Rebuilds from history entry 0, restoring nQuery afterwards because getQuery moves it. The
     * entry's last where is kept and ANDed with sSelWhere, and the current sOrderBy replaces its
     * order. Base "select * from t where a=1 order by b" with sSelWhere "c=2" gives "select * from
     * t where a=1 and c=2 order by b".
     */
    private String getSelQuery(String sSelWhere) {
		int curQuery = nQuery;
		String sQuery = getQuery(0);
        nQuery = curQuery;
        try {
            String sOrder = getOrderBy();
	        String sWhere = "";
	        int nWhere = sQuery.toLowerCase().lastIndexOf(" where ");
	        int nOrder = sQuery.toLowerCase().lastIndexOf(" order ");
	        if(nWhere != -1) {
	            if(nOrder == -1)
	            	sWhere = sQuery.substring(nWhere + 7);
	            else
	            	sWhere = sQuery.substring(nWhere + 7, nOrder);
	            sQuery = sQuery.substring(0, nWhere); 
	        }
	        if(nOrder != -1 && nWhere == -1) 
	        	sQuery = sQuery.substring(0, nOrder);
	        
	        if(sWhere.trim().equals("") && !sSelWhere.equals("")) 
	        	sWhere = sSelWhere;
	        else if (!sSelWhere.equals(""))
	        	sWhere += " and "+sSelWhere;
	        if(!sWhere.equals(""))
	        	sQuery += " where " + sWhere;
	        if(!sOrder.trim().equals(""))
	        	sQuery += " order by " + sOrder;
        } catch (Exception e) {
            System.err.println("DpXTable.getSelQuery: "+e.getMessage());
        }
		return sQuery;
	}
	
	public boolean openSel(String sSelWhere) {
		return openSel(sSelWhere, true);
	}
	
	/**
	 * The filter is remembered even if opening fails; the new query joins the history only on
	 * success.
	 */
	public boolean openSel(String sSelWhere, boolean bShowError) {
		sFilter = sSelWhere;
		String sQuery = getSelQuery(sSelWhere);
		boolean ret = requery(sQuery, bShowError);
		if(ret)
			addQuery(sQuery);
		return ret;
	}

	String sFilter = "";
	
	public String getFilter() {
		return sFilter;
	}
	
	public void setFilter(String filter) {
		sFilter = filter; 
	}

	public String getQuery() {
		return getQuery(nQuery);
	}
	
	/**
	 * Also moves the history position. An index out of range, or an empty entry, falls back to
	 * entry 0; with no history at all it returns sQuery and sets the position to 0.
	 */
	public String getQuery(int nQuery) {
		String sQuery = "";
		try {
			this.nQuery = nQuery;
			if(nQuery >= 0 && nQuery < vecQuery.size())
				sQuery = vecQuery.get(nQuery);
			if(sQuery == null || sQuery.equals("")) {
				this.nQuery = 0;
				sQuery = vecQuery.get(0);
			}
			if(sQuery != null && !sQuery.equals(""))
				return sQuery;
		} catch (Exception e) {		
			this.nQuery = 0;
		}
		return getSQLQuery();
	}
	
	public String getNextQuery() {
		return getQuery(++nQuery);
	}
	
	public String getPrevQuery() {
		return getQuery(--nQuery);
	}

	public void clearQuery() {
		try {
			this.nQuery = 0;
			vecQuery.clear();
			this.sQuery = "";
		} catch (Exception e) {
		}
	}
	
	public void addQuery() {
		addQuery(sQuery);
	}
	
	/**
	 * Duplicates are ignored. Since open stores the first query at index 0 without moving nQuery,
	 * the first addQuery leaves nQuery at 1, pointing at the newly added entry.
	 */
	public void addQuery(String sQuery) {
		if(vecQuery.contains(sQuery))
			return;
		nQuery ++;
		vecQuery.add(sQuery);
	}
	
	/**
	 * Parses and records the query and makes it the current one without reopening the table.
	 */
	public void setQuery(String sQuery) {
		sQuery = parMan.parseQuery(sQuery);
		this.sQuery = sQuery;
		addQuery(sQuery);
	}
	
	/**
	 * Empty while the history position is on the base query, so callers get a query only after a
	 * selection has been added.
	 */
	public String getQueryWithSelected() {
		if(nQuery == 0)
			return "";
		else 
			return getQuery(nQuery);
	}

	public Element toXML() {
	    return toXML(null, null);
	}

	public Element toXML(String elemName) {
	    return toXML(null, elemName);
	}

	public Element toXML(Document doc) {
	    return toXML(doc, null);
	}

	/**
	 * Produces table, fields and rows elements, with one child per non-null column value, written
	 * as CDATA. Dates use the dd.MM.yyyy HH:mm:ss pattern. The element is not attached to the
	 * document, and the cursor is left after the last row.
	 */
	public Element toXML(Document doc, String elemName) {
	    if (doc == null)
	        try {
	            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	            DocumentBuilder builder = factory.newDocumentBuilder();
	            doc = builder.newDocument();
	        } catch (Exception e) {
                return null;
            }
	    if (elemName == null || elemName.isEmpty())
	        elemName = "table";
	    Element table = doc.createElement(elemName);
	    Element fields = doc.createElement("fields");
	    table.appendChild(fields);
	    FieldInfo[] fis = getFieldsInfo();
		for(int i = 0; i < fis.length; i++){
			FieldInfo fi = fis[i];
		    Element field = doc.createElement("field");
		    fields.appendChild(field);
		    field.setAttribute("name", fi.getName());
		    field.setAttribute("type", fi.getDpType());
		}
	    Element rows = doc.createElement("rows");
	    SimpleDateFormat df = new SimpleDateFormat();
	    df.applyPattern("dd.MM.yyyy HH:mm:ss");
		moveFirst();
		while(!isEOF()) {
		    Element row = doc.createElement("row");
			for(int i = 0; i < fis.length; i++){
				FieldInfo fi = fis[i];
				String fieldName = fi.getName();
			    Element field = doc.createElement(fieldName);
				Object oValue = getValue(fieldName);
				if(oValue != null) {
				    String sValue = oValue.toString();
					if(oValue instanceof java.util.Date)
					    sValue = df.format((java.util.Date)oValue);
				    field.appendChild(doc.createCDATASection(sValue));
	                row.appendChild(field);
				}
			}
	        rows.appendChild(row);
			moveNext();
		}
	    table.appendChild(rows);
	    return table;
	}
    
	/**
	 * With withFieldInfo the first line lists each column as name:type. Null values become empty
	 * cells and dates use the same pattern as toXML. The cursor is moved from first to after the
	 * last row.
	 */
	public String toCSV(boolean withFieldInfo) {
	    StringWriter sw = new StringWriter();
	    CSVPrinter printer = new CSVPrinter(sw);
	    FieldInfo[] fi = getFieldsInfo();
	    if(withFieldInfo) {
		    String[] fieldsInfo = new String[fi.length];
	        for(int i = 0; i < fi.length; i++){
	        	fieldsInfo[i] = fi[i].getName()+":"+fi[i].getDpType(); 
	        }
	        printer.println(fieldsInfo);
	    }
	    SimpleDateFormat df = new SimpleDateFormat();
	    df.applyPattern("dd.MM.yyyy HH:mm:ss");
	    moveFirst();
	    while(!isEOF()) {
	        String[] row = new String[fi.length];
	        for(int i = 0; i < fi.length; i++){
	            String fieldName = fi[i].getName();
	            Object value = getValue(fieldName);
	            String strValue = "";
	            if(value != null) {
	                strValue = value.toString();
	                if(value instanceof java.util.Date)
	                    strValue = df.format((java.util.Date)value);
	            }
	            row[i] = strValue;
	        }
	        printer.println(row);
	        moveNext();
	    }
	    return new String(sw.getBuffer());
	}
	
	
	/**
	 * Prints a time-of-day-stamped line to standard output.
	 */
	public void info(String txt) {
		SimpleDateFormat sd = new SimpleDateFormat("HH:mm:ss");
		System.out.println(sd.format(new Date())+"> "+txt);
	}
	
}
