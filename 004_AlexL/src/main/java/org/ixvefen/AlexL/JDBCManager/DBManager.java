/*
 * Keeps one JDBC connection to an organization database and runs all SQL, DDL, metadata, counter
 * and mapper writes through it. setConnection turns the DBMS name from IDpOrgManager into a bit
 * code (1 shifted by its index in SUBD_NAMES); that code picks the driver, the URL form, the SQL
 * toolkit and the dialect branches below. Queries pass through parseQuery, which rewrites ^name
 * into base, separator and name, using the label from the structure loaded by initSTRU. The shared
 * fields conn, nSUBD, toolkit, stru and bTrans tie the methods together: commit() skips statement
 * commits while bTrans is set. Call setOrgManager, then setConnection, then initSTRU, so that a
 * newly created database gets its tables.
 */
package org.ixvefen.AlexL.JDBCManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.derby.drda.NetworkServerControl;
import org.ixvefen.DebetApp.business.DpObject;
import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUFieldInfo;
import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUIndexInfo;
import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUTableInfo;
import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUViewInfo;
import org.ixvefen.AlexL.dbtoolkit.DpDB2Toolkit;
import org.ixvefen.AlexL.dbtoolkit.DpDerbyToolkin;
import org.ixvefen.AlexL.dbtoolkit.DpH2Toolkit;
import org.ixvefen.AlexL.dbtoolkit.DpHSQLDBToolkit;
import org.ixvefen.AlexL.dbtoolkit.DpMsSQLToolkit;
import org.ixvefen.AlexL.dbtoolkit.DpMySQLToolkit;
import org.ixvefen.AlexL.dbtoolkit.DpOracleToolkit;
import org.ixvefen.AlexL.dbtoolkit.DpPostGreToolkit;
import org.ixvefen.AlexL.dbtoolkit.DpSQLToolkit;
import org.ixvefen.AlexL.dbtoolkit.DpSyBaseToolkit;
import org.w3c.dom.Document;

/**
 * Менеджер соединения с БД организации: подключение по параметрам IDpOrgManager,
 * разбор имён ^таблиц по структуре, курсоры, DDL, метаданные, счётчики,
 * файлы организации в БД, запись объектов по маперу
 */
public class DBManager {
	/** Открытые таблицы */
	public static Vector<DpXTable> vecOpenTbl = new Vector<DpXTable>();

	/** Коды СУБД: ORACLE 1, MSSQL 2, MYSQL 4, SYBASE 8, DERBY 16, DB2 32, POSTGRE 64, HSQLDB 128, H2 256 */
	static final String[] SUBD_NAMES = { "ORACLE", "MSSQL", "MYSQL", "SYBASE", "DERBY", "DB2", "POSTGRE", "HSQLDB", "H2" };
	/**
	 * Same order as SUBD_NAMES, so a code's trailing-zero count is its driver index: DERBY 16 has
	 * four trailing zeros, which gives index 4, the embedded Derby driver.
	 */
	static final String[] DRIVERS = { "oracle.jdbc.OracleDriver", "com.microsoft.sqlserver.jdbc.SQLServerDriver",
			"com.mysql.jdbc.Driver", "com.sybase.jdbc2.jdbc.SybDriver", "org.apache.derby.jdbc.EmbeddedDriver",
			"com.ibm.db2.jcc.DB2Driver", "org.postgresql.Driver", "org.hsqldb.jdbc.JDBCDriver", "org.h2.Driver" };

	/**
	 * Supplies server, port, database name, URL parameters and label paths; it must be set before
	 * setConnection, which reads it without a null check.
	 */
	private IDpOrgManager orgMng = null;
	private IErrorViewer errViewer = null;
	/**
	 * Replaced only after a new connection has opened; null after close().
	 */
	private Connection conn = null;
	/**
	 * Kept so that cloneConnection can reopen the same database. sTemp is the temporary-table
	 * schema and is empty when none was given.
	 */
	private String sURL = "", sUser = "", sPass = "", sTemp = "";
	/**
	 * 0 until a connection is made. getSqlToolkit, connect, getURL and sqlTo all treat 0 like
	 * Derby.
	 */
	private int nSUBD = 0;
	/**
	 * Dialect helper for nSUBD. It is null before the first successful setConnection.
	 */
	private DpSQLToolkit toolkit = null;
	/**
	 * Null until initSTRU; without it, every ^name resolves to the ALL_MDB label.
	 */
	private DpStru stru = null;
	/**
	 * When non-null, error() is in test mode and may write errors to the tester's file instead of
	 * showing them.
	 */
	private DBTester tester = null;
	private String lastError = "";
	/**
	 * Set by beginTransaction and cleared by endTransaction. While it is set, commit() does
	 * nothing, so statements join the open transaction.
	 */
	private boolean bTrans = false;
	/** БД только что создана (Derby): таблицы структуры создаются в initSTRU */
	private boolean bNewBase = false;
	/**
	 * Per-instance sequence that keeps names from createTName distinct within the same
	 * millisecond.
	 */
	private int nTmp = 0;

	public DBManager() {
	}

	public void setOrgManager(IDpOrgManager orgMng) {
		this.orgMng = orgMng;
	}

	/**
	 * Without a viewer, showError prints to standard error.
	 */
	public void setErrorViewer(IErrorViewer viewer) {
		errViewer = viewer;
	}

	/*-------------------------- соединение --------------------------*/

	/**
	 * Подключение к БД текущей организации; при неудаче остаётся прежнее соединение
	 * @param tempSchema - схема (БД) временных таблиц
	 */
	public boolean setConnection(String tempSchema, String user, String pass) {
		// An unknown or null DBMS name gives code 0, which then runs the Derby branches.
		int subd = getSUBDCode(orgMng.getSUBD());
		String url = getURL(subd);
		try {
			Connection con = connect(subd, url, user, pass);
			// The old connection is closed only after the new one opened; close() first commits
			// any uncommitted work on it.
			close();
			conn = con;
			nSUBD = subd;
			toolkit = getSqlToolkit(subd);
			sURL = url;
			sUser = user;
			sPass = pass;
			// A null schema becomes empty, so createTName and the schema creation below both skip
			// it.
			sTemp = tempSchema == null ? "" : tempSchema;
			// For Derby, setupDerby detects a new database from the connect warnings instead of
			// probing a table.
			if (nSUBD == 16)
				setupDerby();
			else {
				// This needs conn to be assigned already, because isTable runs through it. stru
				// may still be null here, so ^dbversion resolves under ALL_MDB.
				bNewBase = !isTable("^dbversion"); // пустая БД: нет таблицы версии
				// Errors are not shown, so an existing schema only leaves its message in
				// lastError.
				if (!sTemp.isEmpty()) // схема временных таблиц (Derby создаёт схемы сама)
					ExecuteSQL("CREATE SCHEMA " + sTemp, false);
			}
			// Runs only for a new H2 base, so the alias is created once. It points H2 at the
			// static mid method of this class.
			if (bNewBase && nSUBD == 256) // функция MID, которую вызывает DpH2Toolkit
				ExecuteSQL("CREATE ALIAS MID FOR '" + DBManager.class.getName() + ".mid'");
			return true;
		} catch (Exception e) {
			// The URL, not the password, is the context passed to the error report.
			error(url, e, true);
			return false;
		}
	}

	private static Connection connect(int subd, String url, String user, String pass) throws SQLException {
		try {
			// Code 0 is mapped to 16, which loads the Derby driver. A failed Class.forName is
			// ignored, and getConnection then raises the SQLException if no driver accepts the
			// URL.
			Class.forName(DRIVERS[Integer.numberOfTrailingZeros(subd == 0 ? 16 : subd)]);
		} catch (Exception e) {
		}
		// With no user, the URL-only form is used, so any credentials must be inside the URL or
		// its parameters.
		return user == null || user.isEmpty() ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, pass);
	}

	static int getSUBDCode(String sSUBD) {
		// The match ignores case and surrounding blanks: " mysql " matches index 2 and returns 4.
		// Null is compared as "" and matches nothing.
		for (int i = 0; i < SUBD_NAMES.length; i++)
			if (SUBD_NAMES[i].equalsIgnoreCase(sSUBD == null ? "" : sSUBD.trim()))
				return 1 << i;
		return 0;
	}

	private String getURL(int subd) {
		String srv = orgMng.getServer(), comp = orgMng.getComp(), par = orgMng.getConnectionParamsString();
		// Without a positive port the ":port" part is left out, so the driver's default port is
		// used.
		String port = orgMng.getPort() > 0 ? ":" + orgMng.getPort() : "";
		String url;
		switch (subd) {
		// For example, Oracle with server "srv", port 1521 and database "orcl" gives
		// jdbc:oracle:thin:@srv:1521:orcl.
		case 1: url = "jdbc:oracle:thin:@" + srv + port + ":" + comp; break;
		case 2: url = "jdbc:sqlserver://" + srv + port; break;
		case 4: url = "jdbc:mysql://" + srv + port + "/"; break;
		case 8: url = "jdbc:sybase:Tds:" + srv + port; break;
		case 32: url = "jdbc:db2://" + srv + port + "/" + comp; break;
		// PostgreSQL swaps the roles: comp is the host and srv is the database.
		case 64: url = "jdbc:postgresql://" + comp + port + "/" + srv; break;
		case 128: url = "jdbc:hsqldb:file:" + srv; break;
		// H2 paths are made absolute against the working directory.
		case 256: url = "jdbc:h2:" + new File(srv).getAbsolutePath(); break;
		// Derby and code 0 land here. With create=true, Derby creates the database when it is
		// missing.
		default: url = "jdbc:derby:" + srv + ";create=true";
		}
		// Parameters are appended verbatim, so they have to carry their own DBMS-specific
		// separator.
		return url + (par == null ? "" : par);
	}

	/** Новая БД Derby: функции DPFUNC, которые вызывает DpDerbyToolkin */
	private void setupDerby() throws SQLException {
		// With create=true, Derby connects to an existing database with warning 01J01; without
		// that warning, the database was just created.
		for (SQLWarning w = conn.getWarnings(); w != null; w = w.getNextWarning())
			if ("01J01".equals(w.getSQLState())) // БД уже существовала
				return;
		// Makes initSTRU build the structure tables for this new database.
		bNewBase = true;
		// The shared clause ends with the class name; each statement appends '.method' and the
		// closing quote, so every function is bound to a static method of this class.
		String ext = " LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL EXTERNAL NAME '" + DBManager.class.getName();
		// The functions live in schema DPFUNC, which Derby creates implicitly on the first CREATE
		// FUNCTION.
		ExecuteSQL("CREATE FUNCTION DPFUNC.DATEADD(D TIMESTAMP, N INT, T VARCHAR(20)) RETURNS TIMESTAMP" + ext + ".dateAdd'");
		ExecuteSQL("CREATE FUNCTION DPFUNC.GETDIFFERENCEPERIOD(D2 TIMESTAMP, D1 TIMESTAMP) RETURNS INT" + ext + ".getDifferencePeriod'");
	}

	/** DPFUNC.DATEADD: дата + n единиц (YEAR, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND) */
	public static Timestamp dateAdd(Timestamp d, int n, String type) {
		if (d == null)
			return null;
		// A null type becomes "", which falls through to days.
		String t = type == null ? "" : type.trim().toUpperCase();
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// The order of tests matters. "M" alone or a type starting with "MO" means month; "MI..."
		// reaches the minute test only after the Y, MO, W and H tests. Examples: " w " gives
		// WEEK_OF_YEAR, "mi" gives MINUTE, "D" or any unknown type gives DAY_OF_MONTH. A negative
		// n subtracts.
		c.add(t.startsWith("Y") ? Calendar.YEAR : t.equals("M") || t.startsWith("MO") ? Calendar.MONTH
				: t.startsWith("W") ? Calendar.WEEK_OF_YEAR : t.startsWith("H") ? Calendar.HOUR_OF_DAY
				: t.startsWith("MI") ? Calendar.MINUTE : t.startsWith("S") ? Calendar.SECOND : Calendar.DAY_OF_MONTH, n);
		// The result keeps only millisecond precision of the input.
		return new Timestamp(c.getTimeInMillis());
	}

	/** DPFUNC.GETDIFFERENCEPERIOD: число дней от d1 до d2 */
	public static Integer getDifferencePeriod(Timestamp d2, Timestamp d1) {
		if (d1 == null || d2 == null)
			return null;
		// Only calendar dates count, and times are ignored: 23:59 on one day to 00:01 on the next
		// gives 1. The result is negative when d2 is before d1.
		return (int) ChronoUnit.DAYS.between(d1.toLocalDateTime().toLocalDate(), d2.toLocalDateTime().toLocalDate());
	}

	/** MID (H2): n символов строки с позиции b (от 1) */
	public static String mid(String s, int b, int n) {
		// Both ends are clipped to the length: mid("ABCDEF", 2, 3) takes substring(1, 4) = "BCD",
		// mid("ABC", 2, 10) = "BC", and mid("ABC", 5, 1) = "".
		return s == null ? null : s.substring(Math.min(b - 1, s.length()), Math.min(b - 1 + n, s.length()));
	}

	public boolean isConnected() {
		try {
			// A failure of isClosed itself counts as not connected.
			return conn != null && !conn.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	public void close() {
		try {
			// Uncommitted work on a manual-commit connection is committed rather than lost.
			if (conn != null && !conn.getAutoCommit())
				conn.commit();
			if (conn != null)
				conn.close();
		} catch (Exception e) {
		}
		conn = null;
	}

	public Connection getConnection() {
		return conn;
	}

	/** Ещё одно соединение с той же БД */
	public Connection cloneConnection() throws SQLException {
		// This uses the parameters saved by the last successful setConnection. The new connection
		// has its own autocommit state and is not closed by close().
		return connect(nSUBD, sURL, sUser, sPass);
	}

	public int getSUBD() {
		return nSUBD;
	}

	/** Разделитель БД (схемы) и таблицы */
	public String getDivPoint() {
		// MSSQL and Sybase use base..table, which takes the default owner; the others use
		// base.table.
		return nSUBD == 2 || nSUBD == 8 ? ".." : ".";
	}

	/** Схема временных таблиц */
	public String getUserName() {
		return sTemp;
	}

	/** Версия БД (последняя запись ^dbversion) */
	public String getDBVersion() {
		JDpSnap snap = getSnap("SELECT FVERSION FROM ^dbversion ORDER BY FDATE DESC", false);
		// A missing table or an empty result comes back as null from the silent getSnap, and that
		// gives "0.0.0". Ordering by FDATE descending puts the newest row first.
		return snap == null || snap.item(0) == null ? "0.0.0" : snap.item(0).toString().trim();
	}

	/** БД (схема) по метке базы */
	public String getBase(String sLabel) {
		String base = orgMng == null ? null : orgMng.getPath(sLabel);
		// No org manager or an unknown label gives "", which makes getRealTableName and parseQuery
		// emit bare table names.
		return base == null ? "" : base;
	}

	public DpSQLToolkit getSqlToolkit() {
		return toolkit;
	}

	public DpSQLToolkit getSqlToolkit(int subd) {
		// Uses the same codes as getURL; 16 and the unknown code 0 both get the Derby toolkit.
		switch (subd) {
		case 1: return new DpOracleToolkit();
		case 2: return new DpMsSQLToolkit();
		case 4: return new DpMySQLToolkit();
		case 8: return new DpSyBaseToolkit();
		case 32: return new DpDB2Toolkit();
		case 64: return new DpPostGreToolkit();
		case 128: return new DpHSQLDBToolkit();
		case 256: return new DpH2Toolkit();
		default: return new DpDerbyToolkin();
		}
	}

	/** Сетевой сервер Derby для других клиентов (хост - свойство derby.drda.host) */
	public void startDerbyServer(int port) {
		try {
			// Without the derby.drda.host property the server binds to localhost only. Start
			// failures are reported through showError and do not throw.
			new NetworkServerControl(InetAddress.getByName(System.getProperty("derby.drda.host", "localhost")), port).start(null);
		} catch (Exception e) {
			showError(e);
		}
	}

	/*-------------------------- SQL --------------------------*/

	/** Заменяет ^имя на полное имя таблицы (вне строковых констант) */
	public String parseQuery(String sQuery) {
		return parseQuery(sQuery, null);
	}

	private String parseQuery(String sQuery, String sLabel) {
		// Null, or text with no caret, is returned unchanged without copying.
		if (sQuery == null || sQuery.indexOf('^') == -1)
			return sQuery;
		StringBuilder sb = new StringBuilder();
		boolean inStr = false;
		for (int i = 0; i < sQuery.length(); i++) {
			char c = sQuery.charAt(i);
			// A quote toggles literal mode, so a carets inside a '...' literal stay untouched. A
			// doubled quote '' toggles twice and leaves the mode unchanged.
			if (c == '\'')
				inStr = !inStr;
			int j = i + 1;
			// A name is the run of letters, digits and underscores after the caret.
			if (c == '^' && !inStr)
				while (j < sQuery.length() && (Character.isLetterOrDigit(sQuery.charAt(j)) || sQuery.charAt(j) == '_'))
					j++;
			// When no name follows, as with a lone caret, a caret inside a literal or any other
			// character, the character is copied as it is.
			if (j == i + 1) {
				sb.append(c);
				continue;
			}
			String name = sQuery.substring(i + 1, j);
			// For example, "SELECT * FROM ^docs d WHERE d.f = '^x'" becomes "SELECT * FROM
			// <base>.docs d WHERE d.f = '^x'". With a label, every ^name uses that label's base
			// and skips the structure lookup.
			sb.append(sLabel == null ? getRealTableName(name) : getBase(sLabel) + getDivPoint() + name);
			// Moves i to the last name character, so the loop's increment continues right after
			// the name.
			i = j - 1;
		}
		return sb.toString();
	}

	/** Полное имя таблицы: БД метки из структуры (по умолчанию ALL_MDB) + имя */
	public String getRealTableName(String sTable) {
		String name = sTable.startsWith("^") ? sTable.substring(1) : sTable;
		String lbl = "ALL_MDB";
		// A table entry is checked before a view entry; a name in neither falls back to the
		// ALL_MDB label.
		if (stru != null && stru.getTable(name) != null)
			lbl = stru.getTable(name).getBase();
		else if (stru != null && stru.getView(name) != null)
			lbl = stru.getView(name).getBase();
		String base = getBase(lbl);
		// MySQL names are lowercased only here, not on the label-based path of parseQuery.
		if (nSUBD == 4) // имена MySQL - в нижнем регистре (как БД меток в IDpOrgManager)
			name = name.toLowerCase();
		// An empty base gives the bare name, for example when no org manager is set.
		return base.isEmpty() ? name : base + getDivPoint() + name;
	}

	/** ^имя или имя без БД - через структуру, иначе как есть */
	private String fullName(String sTable) {
		// Names that already contain a dot, such as "CL.tbl", are used as they are; "^tbl" and
		// "tbl" are resolved through the structure.
		return sTable.startsWith("^") || sTable.indexOf('.') == -1 ? getRealTableName(sTable) : sTable;
	}

	/**
	 * Открытие таблицы по коду типа: s - DpSTable, m - DpMTable, e&lt;вид&gt; - DpETable,
	 * c - DpCTable, f - DpFTable (файл DBF), x - DpXMLTable (файл XML), o - DpOTable.
	 * ^имена запроса заменяются; таблица возвращается и тогда, когда открыть не удалось
	 */
	public DpXTable OpenTable(String sType, String sSQL, String sInd) {
		// Only the first character of the type decides, case-insensitively; null or empty means
		// 's'.
		char c = sType == null || sType.isEmpty() ? 's' : Character.toLowerCase(sType.charAt(0));
		if (c == 'e') {
			DpETable etbl = new DpETable(this);
			// The rest of the type string, for example "XYZ" from "eXYZ", is passed as the kind.
			// This path does no ^ substitution and passes sInd as given, even null.
			etbl.open(sType.substring(1), sSQL, sInd);
			return etbl;
		}
		DpXTable tbl = c == 'm' ? new DpMTable(this) : c == 'c' ? new DpCTable(this) : c == 'f' ? new DpFTable(this)
				: c == 'x' ? new DpXMLTable(this) : c == 'o' ? new DpOTable(this) : new DpSTable(this);
		// DBF and XML tables get a file name, so their text is not parsed for ^names. A null index
		// becomes "".
		tbl.open(c == 'f' || c == 'x' ? sSQL : parseQuery(sSQL), sInd == null ? "" : sInd);
		return tbl;
	}

	/** Первая строка запроса, null если строк нет */
	public JDpSnap getSnap(String sQuery) {
		return getSnap(sQuery, true);
	}

	public JDpSnap getSnap(String sQuery, boolean showErr) {
		// Substitution happens before locking, and the parsed text is what an error report shows.
		sQuery = parseQuery(sQuery);
		// the snap reads its row before another thread's statement can commit and close it
		try {
			synchronized (conn) {
				JDpSnap snap = new JDpSnap(conn.createStatement());
				// A false result from open means no row, which the caller sees as null.
				return snap.open(sQuery) ? snap : null;
			}
		} catch (Exception e) {
			// showErr false lets probes such as getDBVersion fail quietly; the message still goes
			// to lastError.
			error(sQuery, e, showErr);
			return null;
		}
	}

	public boolean ExecuteSQL(String sSQL) {
		return ExecuteSQL(sSQL, true);
	}

	public boolean ExecuteSQL(String sSQL, boolean bShowErr) {
		// Runs on the main connection.
		return ExecSQL(conn, sSQL, bShowErr);
	}

	/** Выполнение в БД метки sLabel (^имя - таблица этой БД) */
	public boolean ExecuteSQLEx(String sLabel, String sSQL, boolean bShowErr) {
		// The label substitution runs first; ExecSQL's second pass then finds no ^names left
		// outside literals.
		return ExecSQL(conn, parseQuery(sSQL, sLabel), bShowErr);
	}

	/**
	 * Accepts any connection, such as one from cloneConnection, but honours the shared bTrans flag
	 * for it.
	 */
	public boolean ExecSQL(Connection con, String sSQL, boolean bShowErr) {
		sSQL = parseQuery(sSQL);
		try {
			Statement st = con.createStatement();
			try {
				st.execute(sSQL);
			} finally {
				// The statement is closed even when execute fails, before the error is reported.
				st.close();
			}
			// Commits after success unless the connection is in autocommit or a transaction is
			// open.
			commit(con);
			return true;
		} catch (Exception e) {
			error(sSQL, e, bShowErr);
			return false;
		}
	}

	/** Фиксация, если соединение не в автофиксации и нет начатой транзакции */
	private void commit(Connection con) throws SQLException {
		// Within beginTransaction/endTransaction, bTrans defers every commit to endTransaction.
		if (!bTrans && !con.getAutoCommit())
			con.commit();
	}

	/** Проверка запроса без вывода ошибки */
	public boolean testSQL(String sSQL) {
		try (Statement st = conn.createStatement()) {
			// A one-row limit keeps the probe cheap. isTable relies on this with a WHERE 1<>1
			// query.
			st.setMaxRows(1);
			st.executeQuery(parseQuery(sSQL)).close();
			return true;
		} catch (Exception e) {
			// The error is only recorded, never shown or written to the test file.
			lastError = e.getMessage();
			return false;
		}
	}

	public IDpBatch getBatch() {
		return new DpBatch(this);
	}

	public boolean beginTransaction(int isoLevel) {
		try {
			// Autocommit is switched off before bTrans is set, so the flag is never set while the
			// connection still auto-commits.
			conn.setAutoCommit(false);
			bTrans = true;
		} catch (Exception e) {
			error("BEGIN TRANSACTION", e, true);
			return false;
		}
		try {
			// A level of 0 or below keeps the current isolation. An unsupported level is ignored,
			// and the level is not restored when the transaction ends.
			if (isoLevel > 0)
				conn.setTransactionIsolation(isoLevel);
		} catch (Exception e) {
		}
		return true;
	}

	public boolean commitTransaction() {
		return endTransaction(true);
	}

	public boolean rollbackTransaction() {
		return endTransaction(false);
	}

	private boolean endTransaction(boolean bCommit) {
		// Cleared first, so after a failed commit the connection stays in manual commit but
		// commit() again commits each later statement on its own.
		bTrans = false;
		try {
			if (bCommit)
				conn.commit();
			else
				conn.rollback();
			// Restores autocommit only after the commit or rollback has succeeded.
			conn.setAutoCommit(true);
			return true;
		} catch (Exception e) {
			error(bCommit ? "COMMIT" : "ROLLBACK", e, true);
			return false;
		}
	}

	/** INSERT (bInsert) или UPDATE ... WHERE sWhere значений полей vals */
	public void updateTable(HashMap<String, Object> vals, String sTbl, boolean bInsert, String sWhere) throws SQLException {
		// An empty map writes nothing and opens no statement.
		if (vals.isEmpty())
			return;
		// This key order fixes the parameter positions used in the loop below.
		String[] flds = vals.keySet().toArray(new String[0]);
		// For keys A and B: "INSERT INTO t (A, B) VALUES (?, ?)" or "UPDATE t SET A = ?, B = ?
		// WHERE ...". Without sWhere, the UPDATE touches every row.
		String sSQL = bInsert ? "INSERT INTO " + sTbl + " (" + String.join(", ", flds) + ") VALUES (?"
				+ ", ?".repeat(flds.length - 1) + ")"
				: "UPDATE " + sTbl + " SET " + String.join(" = ?, ", flds) + " = ?" + (sWhere == null ? "" : " WHERE " + sWhere);
		try (PreparedStatement ps = conn.prepareStatement(parseQuery(sSQL))) {
			for (int i = 0; i < flds.length; i++) {
				Object val = vals.get(flds[i]);
				// A null value is bound with the type reported by the driver's parameter metadata.
				if (val == null)
					ps.setNull(i + 1, ps.getParameterMetaData().getParameterType(i + 1));
				else
					ps.setObject(i + 1, val instanceof Date ? new Timestamp(((Date) val).getTime()) : val);
			}
			ps.executeUpdate();
			// Unlike ExecSQL, failures propagate to the caller as SQLException instead of being
			// reported here.
			commit(conn);
		}
	}

	public java.sql.Date convertToSqlDate(Object oDate) {
		// Anything that is not a Date gives null.
		return oDate instanceof Date ? new java.sql.Date(((Date) oDate).getTime()) : null;
	}

	/** Значение в виде SQL-константы */
	public String sqlTo(Object obj) {
		return sqlTo(obj, false);
	}

	public String sqlTo(Object obj, boolean bFullDate) {
		if (obj == null)
			return "NULL";
		if (obj instanceof Number)
			return obj.toString();
		if (obj instanceof Boolean)
			return nSUBD == 4 ? obj.toString() : (Boolean) obj ? "1" : "0";
		if (obj instanceof Date) {
			// Derby, DB2 and code 0 use a quoted literal. Without bFullDate the time is written as
			// 00:00:00, so only the day survives.
			if (nSUBD == 16 || nSUBD == 32 || nSUBD == 0)
				return "'" + new SimpleDateFormat(bFullDate ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd 00:00:00").format(obj) + "'";
			// Other DBMSs use their toolkit's date syntax.
			return toolkit.sqlDate((Date) obj, bFullDate);
		}
		// Quotes are doubled: O'Brien becomes 'O''Brien'. MySQL also doubles backslashes, since it
		// treats them as escapes inside literals.
		String s = obj.toString().replace("'", "''");
		return "'" + (nSUBD == 4 ? s.replace("\\", "\\\\") : s) + "'";
	}

	public String getType(int nType, int nSize, String sTypeName, int nPrec, int nScale) {
		return toolkit.getType(nType, nSize, sTypeName, nPrec, nScale);
	}

	/** Тип Дебета по типу JDBC */
	public String getDpType(int nType, int nSize, String sTypeName, int nPrec, int nScale) {
		switch (nType) {
		case Types.BIT: case Types.BOOLEAN: return "bit";
		// A TINYINT of precision 1 is treated as a flag.
		case Types.TINYINT: return nPrec == 1 ? "bit" : "byte";
		case Types.SMALLINT: return "short";
		case Types.INTEGER: case Types.BIGINT: return "long";
		case Types.NUMERIC: case Types.DECIMAL:
			// NUMERIC(10,2) gives double, NUMERIC(1,0) gives bit, NUMERIC(9,0) gives long, and
			// NUMERIC(15,0) gives double.
			return nScale != 0 ? "double" : nPrec <= 2 ? "bit" : nPrec <= 10 ? "long" : "double";
		case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
			// Floating types named MONEY or CURRENCY map to currency.
			return "MONEY".equalsIgnoreCase(sTypeName) || "CURRENCY".equalsIgnoreCase(sTypeName) ? "currency" : "double";
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP: return "datetime";
		case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR:
			// VARCHAR(50) gives "text(50)"; sizes over 4000 give longtext.
			return nSize > 4000 ? "longtext" : "text(" + nSize + ")";
		case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB: return "longtext";
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "blob";
		// Unlisted JDBC types get plain "text".
		default: return "text";
		}
	}

	public String getDBType(String dpType) {
		return toolkit.getDBType(dpType);
	}

	public String getDBDefault(String dpType) {
		return toolkit.getDBDefault(dpType);
	}

	/** Уникальное полное имя временной таблицы */
	public synchronized String createTName() {
		// The current milliseconds in base 36 plus the per-instance counter keep names apart
		// within the same millisecond; synchronization keeps the counter consistent across
		// threads.
		String name = "T" + Long.toString(System.currentTimeMillis(), 36).toUpperCase() + "_" + (++nTmp);
		// The name is placed in the temporary schema when one was configured.
		return sTemp.isEmpty() ? name : sTemp + getDivPoint() + name;
	}

	/** Блок из nOffSet уникальных номеров, возвращает первый */
	public synchronized long getNUID(int nOffSet) {
		// Counter 0 is advanced by the whole block in one update and created when missing.
		Integer n = nextUID(0, nOffSet, true);
		// The value read is the block's last number. With the counter at 100 and nOffSet 5, it
		// reads 105 and returns 101, reserving 101 to 105. A failure gives 0.
		return n == null ? 0 : n - nOffSet + 1;
	}

	/** Следующее значение счётчика nID; без bCreate несуществующий счётчик даёт null */
	public Integer GetNextUID(int nID) {
		return GetNextUID(nID, false);
	}

	public synchronized Integer GetNextUID(int nID, boolean bCreate) {
		// The synchronized callers serialize nextUID within this instance; the database row update
		// covers other connections.
		return nextUID(nID, 1, bCreate);
	}

	private Integer nextUID(int nID, int nStep, boolean bCreate) {
		String sTbl = parseQuery("^dpuid");
		try (Statement st = conn.createStatement()) {
			// Incrementing first and reading afterwards means two clients never get the same
			// value. Zero updated rows means the counter does not exist yet.
			if (st.executeUpdate("UPDATE " + sTbl + " SET FVAL = FVAL + " + nStep + " WHERE FID = " + nID) == 0) {
				if (!bCreate)
					return null;
				// A new counter starts at nStep, so the first value or block ends at nStep; with
				// step 1, the first value is 1.
				st.executeUpdate("INSERT INTO " + sTbl + " (FID, FVAL) VALUES (" + nID + ", " + nStep + ")");
			}
			ResultSet rs = st.executeQuery("SELECT FVAL FROM " + sTbl + " WHERE FID = " + nID);
			rs.next();
			int n = rs.getInt(1);
			rs.close();
			// Commits the increment unless a transaction is open.
			commit(conn);
			return n;
		} catch (Exception e) {
			error("UID " + nID, e, true);
			return null;
		}
	}

	/*-------------------------- ошибки --------------------------*/

	public String getLastErrorMessage() {
		return lastError;
	}

	private void error(String sSQL, Exception e, boolean bShow) {
		lastError = e.getMessage();
		// In test mode with the tester's bWrite false, errors go to its file even when bShow is
		// true. Otherwise they are shown only on request.
		if (isTest() && !tester.bWrite)
			writeToFile(sSQL, lastError);
		else if (bShow)
			showError(sSQL, e);
	}

	public void showError(Exception e) {
		// Each error path keeps lastError current before it is displayed.
		lastError = e.getMessage();
		if (errViewer != null)
			errViewer.showError(e);
		else
			System.err.println("DBManager: " + e);
	}

	public void showError(String sSQL, Exception e) {
		lastError = e.getMessage();
		if (errViewer != null)
			errViewer.showError(sSQL, e);
		else
			System.err.println("DBManager: " + sSQL + " - " + e);
	}

	/*-------------------------- DDL и метаданные --------------------------*/

	public boolean DropTable(String sTbl) {
		// Errors are silent, so dropping a missing table just returns false; createTableAs relies
		// on this.
		return ExecuteSQL("DROP TABLE " + fullName(sTbl), false);
	}

	public boolean DropTableEx(String sLabel, String sTbl) {
		// The label form bypasses the structure lookup and takes the table name literally.
		return ExecuteSQL("DROP TABLE " + getBase(sLabel) + getDivPoint() + sTbl, false);
	}

	public boolean DropTableEx(String sFullName) {
		return ExecuteSQL("DROP TABLE " + sFullName, false);
	}

	public void CreateTable(String sTbl, String sPattern, String sInd) {
		CreateTable(sTbl, sPattern, sInd, "");
	}

	/**
	 * Создание таблицы по шаблону структуры
	 * @param sInd - индексы шаблона через запятую (пусто - все)
	 * @param sType - параметры таблицы, дописываемые после описания полей
	 */
	public void CreateTable(String sTbl, String sPattern, String sInd, String sType) {
		createTable(fullName(sTbl), sPattern, sInd, sType);
	}

	public void CreateTableEx(String sLabel, String sTbl, String sPattern, String sInd) {
		createTable(getBase(sLabel) + getDivPoint() + sTbl, sPattern, sInd, "");
	}

	private void createTable(String sTbl, String sPattern, String sInd, String sType) {
		// With no structure or an unknown pattern there are no fields, and the failure is reported
		// as "pattern ... ?".
		DpSTRUFieldInfo[] flds = stru == null ? new DpSTRUFieldInfo[0] : stru.getFields(sPattern);
		if (flds.length == 0) {
			error("CREATE TABLE " + sTbl, new Exception("pattern " + sPattern + " ?"), true);
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (DpSTRUFieldInfo fld : flds) {
			String type = getDBType(fld.getType());
			sb.append(sb.length() == 0 ? "" : ", ").append(fld.getName()).append(' ').append(type);
			// A default from the structure overrides the toolkit's default text, which is appended
			// as it is.
			sb.append(fld.getDef() != null && !fld.getDef().isEmpty() ? " DEFAULT " + fld.getDef() : getDBDefault(fld.getType()));
			// NOT NULL is added only when the field attribute asks for it and the type text does
			// not already contain it.
			if (fld.getAttr() != null && fld.getAttr().toUpperCase().contains("NOT NULL") && !type.toUpperCase().contains("NOT NULL"))
				sb.append(" NOT NULL");
		}
		// When creation fails, no indexes are attempted.
		if (!ExecuteSQL("CREATE TABLE " + sTbl + " (" + sb + ")" + (sType == null || sType.isEmpty() ? "" : " " + sType)))
			return;
		// For "db..DOCS" the last dot is the second one, so the remainder is still the bare table
		// name.
		int n = sTbl.lastIndexOf('.');
		// Commas around the list give exact matching: "pk, dt" becomes ",PK,DT,"; an empty or null
		// list gives ",,", which means all indexes.
		String inds = "," + (sInd == null ? "" : sInd.replace(" ", "").toUpperCase()) + ",";
		for (DpSTRUIndexInfo ind : stru.getIndexes(sPattern)) {
			if (!inds.equals(",,") && !inds.contains("," + ind.getName().toUpperCase() + ","))
				continue;
			// Oracle, Derby and DB2 keep the schema prefix, because the index lives in a schema:
			// "ORG.DOCS" with index PK gives "ORG.DOCS_PK" there and "DOCS_PK" elsewhere.
			String name = (nSUBD == 1 || nSUBD == 16 || nSUBD == 32 ? sTbl.substring(0, n + 1) : "")
					+ sTbl.substring(n + 1) + "_" + ind.getName();
			ExecuteSQL("CREATE " + ("unique".equalsIgnoreCase(ind.getType()) ? "UNIQUE " : "") + "INDEX " + name
					+ " ON " + sTbl + " (" + ind.getSQLFields() + ")");
		}
	}

	/** Таблица из запроса (с порядком строк sOrder) */
	public boolean createTableAs(String sTbl, String sSQL, String sOrder) {
		sTbl = fullName(sTbl);
		String sel = sSQL + (sOrder == null || sOrder.isEmpty() ? "" : " ORDER BY " + sOrder);
		// The old table is dropped silently first, so the target may be missing or existing.
		DropTable(sTbl);
		// Derby and DB2 copy the column layout first, then fill the table in a second step. &&
		// skips the insert when creation fails.
		if (nSUBD == 16 || nSUBD == 32)
			return ExecuteSQL("CREATE TABLE " + sTbl + " AS " + sSQL + " WITH NO DATA") && ExecuteSQL("INSERT INTO " + sTbl + " " + sel);
		// MSSQL and Sybase use SELECT INTO over a derived table aliased T.
		if (nSUBD == 2 || nSUBD == 8)
			return ExecuteSQL("SELECT * INTO " + sTbl + " FROM (" + sSQL + ") T" + (sOrder == null || sOrder.isEmpty() ? "" : " ORDER BY " + sOrder));
		return ExecuteSQL("CREATE TABLE " + sTbl + " AS " + sel);
	}

	public boolean isTable(String sTbl) {
		// WHERE 1<>1 returns no rows; success only shows that the table exists and is readable.
		return testSQL("SELECT * FROM " + fullName(sTbl) + " WHERE 1<>1");
	}

	public boolean isTableEx(String sLabel, String sTbl) {
		return testSQL("SELECT * FROM " + getBase(sLabel) + getDivPoint() + sTbl + " WHERE 1<>1");
	}

	/** Наличие таблицы по метаданным JDBC */
	public boolean isTable(String sCatalog, String sSchema, String sTbl) {
		// The names act as JDBC patterns with the letter case the DBMS stores; null catalog or
		// schema does not restrict the search.
		try (ResultSet rs = conn.getMetaData().getTables(sCatalog, sSchema, sTbl, null)) {
			return rs.next();
		} catch (Exception e) {
			lastError = e.getMessage();
			return false;
		}
	}

	/** Поля таблицы через запятую */
	public String getTableFields(String sTbl) {
		return getFields(fullName(sTbl));
	}

	public String getTableFieldsEx(String sDB, String sTbl) {
		return getFields(sDB + getDivPoint() + sTbl);
	}

	private String getFields(String sTbl) {
		// Column names come from the metadata of an empty result and are joined by commas without
		// spaces.
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + sTbl + " WHERE 1<>1")) {
			ResultSetMetaData md = rs.getMetaData();
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= md.getColumnCount(); i++)
				sb.append(i > 1 ? "," : "").append(md.getColumnName(i));
			return sb.toString();
		} catch (Exception e) {
			lastError = e.getMessage();
			return "";
		}
	}

	/** Значение столбца sKey (COLUMN_SIZE, TYPE_NAME ...) метаданных поля */
	public String getTableFieldInfo(String sDB, String sTbl, String sCol, String sKey) {
		ArrayList<String> ret = meta(0, sDB, sTbl, sCol, sKey);
		// Gives the first matching value, or "" when nothing matched or the lookup failed.
		return ret.isEmpty() ? "" : ret.get(0);
	}

	public Object[] getTablesForPattern(String sBase, String sPattern) {
		return meta(1, sBase, sPattern, null, "TABLE_NAME").toArray();
	}

	public Object[] getIndexes(String sBase, String sTbl) {
		ArrayList<String> ret = new ArrayList<String>();
		// Index metadata has one row per indexed column, so names are de-duplicated in first-seen
		// order.
		for (String s : meta(2, sBase, sTbl, null, "INDEX_NAME"))
			if (!ret.contains(s))
				ret.add(s);
		return ret.toArray();
	}

	public String[] getIndexFieldsEx(String sBase, String sTbl, String sIndex) {
		// meta keeps only the rows of the named index, so the columns come in the metadata row
		// order.
		return meta(2, sBase, sTbl, sIndex, "COLUMN_NAME").toArray(new String[0]);
	}

	/** Метаданные: 0 - поля, 1 - таблицы, 2 - индексы (sName - имя поля или индекса) */
	private ArrayList<String> meta(int nKind, String sBase, String sTbl, String sName, String sKey) {
		ArrayList<String> ret = new ArrayList<String>();
		// MSSQL, MySQL and Sybase treat the database as a catalog, passed as is; the others use a
		// schema adjusted by dbCase.
		boolean bCat = nSUBD == 2 || nSUBD == 4 || nSUBD == 8;
		String cat = bCat ? sBase : null, sch = bCat ? null : dbCase(sBase);
		try {
			DatabaseMetaData md = conn.getMetaData();
			ResultSet rs = nKind == 0 ? md.getColumns(cat, sch, dbCase(sTbl), dbCase(sName))
					: nKind == 1 ? md.getTables(cat, sch, dbCase(sTbl), new String[] { "TABLE" })
					: md.getIndexInfo(cat, sch, dbCase(sTbl), false, true);
			while (rs.next())
				if (rs.getString(sKey) != null && (nKind != 2 || sName == null || sName.equalsIgnoreCase(rs.getString("INDEX_NAME"))))
					ret.add(rs.getString(sKey));
			rs.close();
		} catch (Exception e) {
			// A failure returns whatever was collected so far and records the message.
			lastError = e.getMessage();
		}
		return ret;
	}

	/** Регистр имён, в котором СУБД хранит их в метаданных */
	private String dbCase(String s) {
		if (s == null)
			return null;
		// For example, "docs" becomes "DOCS" on Derby and "docs" on PostgreSQL. MSSQL, MySQL,
		// Sybase and code 0 keep the case given.
		return nSUBD == 64 ? s.toLowerCase() : nSUBD == 1 || nSUBD == 16 || nSUBD == 32 || nSUBD == 128 || nSUBD == 256 ? s.toUpperCase() : s;
	}

	public boolean isStoredProc(String sLabel, String sProc) {
		// The % makes this a prefix search, so GET_A_BY_B also matches GET_A_BY_B2. Any error
		// counts as absent.
		try (ResultSet rs = conn.getMetaData().getProcedures(getBase(sLabel), null, sProc + "%")) {
			return rs.next();
		} catch (Exception e) {
			return false;
		}
	}

	/** MSSQL: процедура GET_&lt;таблица&gt;_BY_&lt;индекс&gt; для выборки связанной таблицы */
	public void createTieStoredProc(String sTbl, String sInd) {
		String name = "GET_" + sTbl.toUpperCase() + "_BY_" + sInd.toUpperCase();
		// Acts only on MSSQL and only when the procedure is not yet in the CL_MDB database.
		if (nSUBD != 2 || isStoredProc("CL_MDB", name))
			return;
		String[] flds = getIndexFields(sTbl, sInd);
		if (flds.length == 0)
			return;
		String pars = "", where = "";
		for (int i = 0; i < flds.length; i++) {
			// Parameter types come from the structure; unknown fields fall back to text(255). For
			// fields FID and FDATE this gives "@P0 <type>, @P1 <type>" and "FID = @P0 AND FDATE =
			// @P1".
			DpSTRUFieldInfo fi = stru.getField(sTbl, flds[i].trim());
			pars += (i > 0 ? ", " : "") + "@P" + i + " " + getDBType(fi == null ? "text(255)" : fi.getType());
			where += (i > 0 ? " AND " : "") + flds[i].trim() + " = @P" + i;
		}
		// USE switches the database, and EXEC runs CREATE PROCEDURE as its own batch, which MSSQL
		// requires.
		ExecuteSQL("USE " + getBase("CL_MDB") + " EXEC('CREATE PROCEDURE " + name + " " + pars + " AS SELECT * FROM "
				+ getRealTableName(sTbl) + " WHERE " + where + "')", false);
	}

	/*-------------------------- структура --------------------------*/

	/** Загрузка структуры; в новой БД создаются её таблицы и представления */
	public void initSTRU(String sSysFile, String sUsrDir, String[] moduleDirs) {
		// Each call replaces the previous structure.
		stru = new DpStru();
		stru.setSysSTRUPath(sSysFile);
		stru.setUsrSTRUPath(sUsrDir);
		if (moduleDirs != null)
			for (String dir : moduleDirs)
				stru.addSTRUPath(dir);
		// Parsing runs after all paths are registered.
		stru.parseFiles();
		if (!bNewBase || !isConnected())
			return;
		// Cleared before building, so the schema is built at most once per new database.
		bNewBase = false;
		HashSet<String> bases = new HashSet<String>();
		// The set passes each distinct base once; CREATE SCHEMA errors stay silent for existing
		// schemas.
		for (DpSTRUTableInfo ti : stru.getTables()) // схемы (БД MySQL) меток
			if (bases.add(getBase(ti.getBase())))
				ExecuteSQL("CREATE SCHEMA " + getBase(ti.getBase()), false);
		for (DpSTRUTableInfo ti : stru.getTables())
			if (!isTable("^" + ti.getName()))
				CreateTable("^" + ti.getName(), ti.getPattern(), "");
		// Views come after the tables they select from, and their errors are shown.
		for (DpSTRUViewInfo vi : stru.getViews())
			ExecuteSQL("CREATE VIEW " + getRealTableName(vi.getName()) + " AS " + vi.getQuery());
		if (stru.getTable("dbversion") != null)
			ExecuteSQL("INSERT INTO ^dbversion (FDATE) VALUES (" + sqlTo(new Date(), true) + ")");
	}

	public DpStru getDpStru() {
		return stru;
	}

	public TableInfo[] getSTRUTables() {
		DpSTRUTableInfo[] tis = stru.getTables();
		TableInfo[] ret = new TableInfo[tis.length];
		for (int i = 0; i < tis.length; i++) {
			ret[i] = new TableInfo();
			ret[i].table = tis[i].getName();
			ret[i].base = tis[i].getBase();
			ret[i].pattern = tis[i].getPattern();
			ret[i].sys = tis[i].getSys();
			ret[i].attr = tis[i].getAttr();
			ret[i].rem = tis[i].getRem();
		}
		return ret;
	}

	public String[] getSTRUIndexes(String sTbl) {
		DpSTRUIndexInfo[] inds = stru.getIndexes(sTbl);
		String[] ret = new String[inds.length];
		for (int i = 0; i < inds.length; i++)
			ret[i] = inds[i].getName();
		return ret;
	}

	public FieldInfo[] getSTRUFields(String sTbl) {
		DpSTRUFieldInfo[] flds = stru.getFields(sTbl);
		FieldInfo[] ret = new FieldInfo[flds.length];
		for (int i = 0; i < flds.length; i++)
			ret[i] = new FieldInfo(flds[i].getName(), flds[i].getType(), flds[i].getDef() == null ? "" : flds[i].getDef());
		return ret;
	}

	public String getSTRUSQLIndexFields(String sTbl, String sIndex) {
		DpSTRUIndexInfo ind = stru.getIndex(sTbl, sIndex);
		return ind == null ? "" : ind.getSQLFields();
	}

	/** Поля индекса sIndex таблицы по структуре (имя может быть полным, с псевдонимом) */
	public String[] getIndexFields(String sTbl, String sIndex) {
		// The first token drops an alias, and the last dot drops the base: "^docs d" gives "docs",
		// and "ORG..DOCS" gives "DOCS".
		String name = sTbl.trim().split("\\s")[0];
		name = name.substring(name.lastIndexOf('.') + 1).replace("^", "");
		DpSTRUIndexInfo ind = stru == null ? null : stru.getIndex(name, sIndex);
		return ind == null ? new String[0] : ind.getFields();
	}

	/** Общие поля шаблонов через запятую, с псевдонимом */
	public String GetPatternIntersection(String sPatt1, String sPatt2, String sAlias) {
		return fieldList(stru.GetPatternIntersection(sPatt1, sPatt2), sAlias, false);
	}

	/** Поля шаблона 1, которых нет в шаблоне 2 */
	public String GetPatternAbsentFields(String sPatt1, String sPatt2, String sAlias) {
		return fieldList(stru.GetPatternAbsentFields(sPatt1, sPatt2), sAlias, false);
	}

	/** Поля шаблона 1, которых нет в шаблоне 2, как значения по умолчанию: "0 AS FSUM" */
	public String getAbsentFields(String sPatt1, String sPatt2, String sAlias) {
		return fieldList(stru.GetPatternAbsentFields(sPatt1, sPatt2), sAlias, true);
	}

	private String fieldList(DpSTRUFieldInfo[] flds, String sAlias, boolean bDef) {
		String pref = sAlias == null || sAlias.isEmpty() ? "" : sAlias + ".";
		StringBuilder sb = new StringBuilder();
		for (DpSTRUFieldInfo fld : flds) {
			// The toolkit default loses a leading DEFAULT keyword: " DEFAULT 0" for FSUM gives "0
			// AS FSUM"; an empty default gives "NULL AS FSUM".
			String def = getDBDefault(fld.getType()).replaceFirst("(?i)^\\s*DEFAULT\\s*", "");
			// Without bDef, fields get the alias prefix, such as "d.FSUM"; with bDef the alias is
			// not used.
			sb.append(sb.length() == 0 ? "" : ",").append(bDef ? (def.isEmpty() ? "NULL" : def) + " AS " + fld.getName() : pref + fld.getName());
		}
		return sb.toString();
	}

	/*-------------------------- файлы и объекты --------------------------*/

	/** Запись двоичных данных по ключу (замена или добавление строки) */
	public boolean storeBinaryToDB(String sTbl, String sDataFld, String sKeyFld, String sKey, InputStream is, int nLen) {
		sTbl = fullName(sTbl);
		// The existence probe quotes the key through sqlTo and reports no error, so a failed probe
		// leads to an INSERT.
		boolean exists = getSnap("SELECT " + sKeyFld + " FROM " + sTbl + " WHERE " + sKeyFld + " = " + sqlTo(sKey), false) != null;
		// Both forms put the data first and the key second, so one binding serves both.
		String sSQL = exists ? "UPDATE " + sTbl + " SET " + sDataFld + " = ? WHERE " + sKeyFld + " = ?"
				: "INSERT INTO " + sTbl + " (" + sDataFld + ", " + sKeyFld + ") VALUES (?, ?)";
		try (PreparedStatement ps = conn.prepareStatement(sSQL)) {
			ps.setBinaryStream(1, is, nLen);
			ps.setString(2, sKey);
			ps.executeUpdate();
			commit(conn);
			return true;
		} catch (Exception e) {
			error(sSQL, e, true);
			return false;
		}
	}

	/** XML-документ из файла или из ^orgfilesys (путь dborg:...) */
	public Document openXmlFile(String sFile) throws Exception {
		// Built from a default factory, so no parser features are changed here.
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		if (!sFile.startsWith("dborg:"))
			return builder.parse(new File(sFile));
		// The key drops the six-character prefix, turns backslashes into slashes and strips
		// slashes at either end: "dborg:/rpt\a.xml" gives "rpt/a.xml".
		String key = sFile.substring(6).replace('\\', '/').replaceAll("^/+|/+$", "");
		try (PreparedStatement ps = conn.prepareStatement(parseQuery("SELECT FDATA FROM ^orgfilesys WHERE FPATH = ?"))) {
			ps.setString(1, key);
			ResultSet rs = ps.executeQuery();
			// A missing row is raised as FileNotFoundException with the original path.
			if (!rs.next())
				throw new FileNotFoundException(sFile);
			// Parsing happens inside the try, so the statement and its stream stay open while they
			// are read.
			return builder.parse(rs.getBinaryStream(1));
		}
	}

	/**
	 * Запись переменных объекта в таблицы мапера: строка каждой таблицы заголовка
	 * (поле ID = nID) и строки конструкции (поле без переменной получает nID,
	 * FWID - новый номер, если не noGenID). oTbl - дата для таблиц с суффиксом %LD.
	 */
	public void objToDB(int nID, DpObject obj, IDBMapper mapper, Object oTbl, boolean bDel) {
		if (bDel)
			delObjFromDB(nID, obj, mapper, oTbl);
		try {
			for (IDBMapper.Table tbl : mapper.getTables()) {
				HashMap<String, Object> vals = new HashMap<String, Object>();
				vals.put(tbl.idfld.toUpperCase(), nID);
				// Each header row gets a fresh FWID unless the id field is FWID itself, which
				// already holds nID.
				if (!tbl.idfld.equalsIgnoreCase("FWID"))
					vals.put("FWID", getNUID(1));
				for (IDBMapper.Field fld : mapper.getFields())
					if (fld.table.equalsIgnoreCase(tbl.name) && isVar(fld.varName))
						vals.put(fld.name.toUpperCase(), obj.getVar(fld.varName));
				updateTable(vals, "^" + mapTable(tbl.name, oTbl), true, null);
			}
			for (IDBMapper.ConstrRow row : mapper.getConstrRows()) {
				HashMap<String, Object> vals = new HashMap<String, Object>();
				// Unless noGenID is set, each row also gets a fresh FWID.
				if (!row.noGenID)
					vals.put("FWID", getNUID(1));
				for (IDBMapper.Field fld : row.fields)
					vals.put(fld.name.toUpperCase(), isVar(fld.varName) ? obj.getVar(fld.varName) : (Object) nID);
				// Without its own table name, a row uses the table of its first field.
				updateTable(vals, "^" + mapTable(row.tableName.isEmpty() ? row.fields.get(0).table : row.tableName, oTbl), true, null);
			}
		} catch (Exception e) {
			// The first failure stops the remaining inserts. Rows already written stay, because
			// each insert commits unless a transaction is open.
			showError(e);
		}
	}

	/** Удаление строк объекта: таблицы заголовка, строк (по полю-ссылке) и конструкции (кроме noDel) */
	public void delObjFromDB(int nID, DpObject obj, IDBMapper mapper, Object oDat) {
		for (IDBMapper.Table tbl : mapper.getTables())
			ExecuteSQL("DELETE FROM ^" + mapTable(tbl.name, oDat) + " WHERE " + tbl.idfld + " = " + nID);
		for (IDBMapper.Table tbl : mapper.getRowsTables())
			ExecuteSQL("DELETE FROM ^" + mapTable(tbl.name, oDat) + " WHERE " + tbl.reffld + " = " + nID);
		for (IDBMapper.ConstrRow row : mapper.getConstrRows())
			for (IDBMapper.Field fld : row.fields)
				if (!row.noDel && !isVar(fld.varName)) {
					ExecuteSQL("DELETE FROM ^" + mapTable(row.tableName.isEmpty() ? fld.table : row.tableName, oDat)
							+ " WHERE " + fld.name + " = " + nID);
					break;
				}
	}

	private static boolean isVar(String sVar) {
		// A blank or "="-prefixed name counts as no variable.
		return sVar != null && !sVar.trim().isEmpty() && !sVar.startsWith("=");
	}

	/** Таблица с суффиксом %LD - помесячная: суффикс заменяется на ГГГГММ даты */
	private static String mapTable(String sTbl, Object oPar) {
		int n = sTbl.toUpperCase().indexOf("%LD");
		// The search ignores case and cuts everything from %LD on. "OPER%LD" with a date in month
		// MM of year YYYY gives "OPERYYYYMM". A non-Date parameter leaves the name, %LD included,
		// unchanged.
		return n != -1 && oPar instanceof Date ? sTbl.substring(0, n) + new SimpleDateFormat("yyyyMM").format((Date) oPar) : sTbl;
	}

	/*-------------------------- тестирование (dbunit) --------------------------*/

	public DBTester createDBTester() {
		try {
			tester = new DBTester(this);
		} catch (Exception e) {
			// When creation fails, the earlier tester, possibly null, stays and is returned.
			showError(e);
		}
		return tester;
	}

	public DBTester getTester() {
		return tester;
	}

	public boolean isTest() {
		return tester != null;
	}

	public void closeTest() {
		// Leaving test mode restores normal error display.
		tester = null;
	}

	/** Ошибка запроса в файл ошибок теста */
	public void writeToFile(String sSQL, String sMsg) {
		if (tester != null)
			tester.writeToFile("DBManager: " + sMsg, sSQL);
	}
}
