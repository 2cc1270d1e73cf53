/*
 * Restores tables from an XML dump into the schema named by sBase, using two SAX passes over the
 * same file. preparseFile first counts each table's row elements so progress events can report
 * totals. The second pass, driven by the handler from getDefaultContentHandler, recreates each
 * selected table when its fields block closes and inserts each row when it closes, Base64-decoding
 * every column's text as UTF-8. Each table is loaded on one Statement with auto-commit off and
 * committed when its table element ends; abortImport rolls it back if parsing fails.
 */
package org.ixvefen.utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.ixvefen.AlexL.JDBCManager.DBManager;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderAdapter;
import org.xml.sax.helpers.XMLReaderFactory;

import java.util.Base64;

public class DpDbFromXML
{
    /**
     * Supplies the connection, name separator, type mapping and SQL literal formatting for every
     * statement built here.
     */
    protected DBManager parent;
    /**
     * Row count per table name from the preparse pass; the import handler reads it when a selected
     * table starts, so it must be filled before the second parse.
     */
    private HashMap<String, Integer> preparse;

    private IDpProgressListener prListener = null;
    /**
     * Statement of the table currently being loaded, shared with the handler so abortImport can
     * roll back and close it; null while no table is open.
     */
    private Statement importStmt = null;
    /**
     * Step types sent to the listener: one per imported table, one per row, and one for the
     * preparse pass.
     */
    public static final int PROGRESS_STEP_TYPE_TBLIMPORT = 1;
    public static final int PROGRESS_STEP_TYPE_ROWIMPORT = 2;
    public static final int PROGRESS_STEP_TYPE_PREPARSE = 3;

    public DpDbFromXML(DBManager par)
    {
        parent = par;
    }

    public void setProgressListener(IDpProgressListener lstnr)
    {
        prListener = lstnr;
    }

    // Switches off resolving of external entities; features the parser doesn't know are skipped
    private static void disableExternalEntities(XMLReader reader)
    {
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities"
        };
        for (String feature : features)
        {
            try
            {
                // Each feature is set on its own, so a rejected name does not stop the other from
                // being applied.
                reader.setFeature(feature, false);
            } catch (SAXException e)
            {
            }
        }
    }

    /**
     * Counts row elements under each table element, keyed by its name attribute; returns null only
     * when no reader can be created, while parse errors are thrown to the caller.
     */
    public HashMap<String, Integer> preparseFile(File inFile) throws SAXException, IOException, MalformedURLException
    {
        XMLReader saxParser = null;
        try
        {
            saxParser = XMLReaderFactory.createXMLReader();
        } catch (Exception e1)
        {
            return null;
        }
        disableExternalEntities(saxParser);
        final HashMap<String, Integer> parsingMap = new HashMap<String, Integer>();
        saxParser.setContentHandler(new XMLReaderAdapter()
        {
            private Stack<String> elementStack = new Stack<String>();
            private Stack<String> tableStack = new Stack<String>();

            public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
            {
                elementStack.push(localName);
                if ("table".equals(localName))
                {
                    String tblName = atts.getValue("", "name");
                    if (tblName != null)
                        tableStack.push(tblName);
                    // A table name seen a second time has its count reset to zero.
                    parsingMap.put(tblName, 0);
                }
                else if ("row".equalsIgnoreCase(localName))
                {
                    // tableStack is never popped, so each row is charged to the most recently
                    // opened table; tables A with 3 rows then B with 2 give {A=3, B=2}.
                    String lastTbl = tableStack.lastElement();
                    parsingMap.put(lastTbl, (parsingMap.get(lastTbl)) + 1);
                }
            }
        });
        saxParser.parse(inFile.toURL().toString());
        return parsingMap;
    }

    public void runImport(String sBase, String sFile, String[] tables, boolean importRows) throws SAXException, IOException, SQLException
    {
        // One step for the preparse plus one per requested table, so three tables give a length of
        // 4.
        notifyStart(tables.length + 1);
        notifyProgress(DpDbFromXML.PROGRESS_STEP_TYPE_PREPARSE, "");
        preparse = preparseFile(new File(sFile));
        // A null map means no reader could be created, which is reported as an invalid file.
        if (preparse == null)
            throw new SAXException("file not valid");
        XMLReader saxParser = XMLReaderFactory.createXMLReader();
        disableExternalEntities(saxParser);
        ContentHandler defConHandler = getDefaultContentHandler(sBase, Arrays.asList(tables));
        saxParser.setContentHandler(defConHandler);
        try
        {
            saxParser.parse(new File(sFile).toURL().toString());
        } catch (SAXException | IOException e)
        {
            // SQLExceptions from the handler arrive wrapped in SAXException, so a failure
            // mid-table rolls back that table's uncommitted work before the error is rethrown.
            abortImport();
            throw e;
        }
        this.notifyEnd();
    }

    // Rolls back the unfinished table and releases its statement
    private void abortImport()
    {
        // importStmt is cleared after each commit, so there is nothing to undo between tables.
        if (importStmt == null)
            return;
        try
        {
            // Auto-commit is restored after the rollback so the shared connection is not left in
            // manual-commit mode; errors are ignored so the statement still gets closed.
            parent.getConnection().rollback();
            parent.getConnection().setAutoCommit(true);
        } catch (SQLException e)
        {
        }
        try
        {
            importStmt.close();
        } catch (SQLException e)
        {
        }
        importStmt = null;
    }

    public void importToXML(String sBase, String sFile, String[] tables, boolean importRows) throws SAXException, IOException, SQLException
    {
        runImport(sBase, sFile, tables, importRows);
    }//EndOf importToXML

    protected String getDBType(String sType)
    {
        return parent.getDBType(sType);
    }

    /**
     * Builds the stateful handler for the import pass; its fields track the current table, its
     * declared columns and the row being read, and hold for a single parse only.
     */
    private ContentHandler getDefaultContentHandler(String sBase, List<String> _tables) throws SAXException, SQLException
    {
        final List<String> tables = _tables;
        // Table names are qualified with the base and the manager's separator, e.g. base "acc" and
        // separator "." give "acc.clients".
        final String prefix = sBase + parent.getDivPoint();
        // The MIME decoder tolerates line breaks inside the encoded column text.
        final Base64.Decoder decoder = Base64.getMimeDecoder();
        XMLReaderAdapter xra = new org.xml.sax.helpers.XMLReaderAdapter()
        {
            // Selected tables in the order they open; lastElement names the table that the CREATE
            // and INSERT statements target.
            Stack<String> tablesStack = new Stack<String>();
            // Declared columns of the current table, lower-cased name to type name, filled by
            // field elements and cleared in finishTable.
            HashMap<String, String> sqlFields = new HashMap<String, String>();
            Stack<String> elementStack = new Stack<String>();
            Statement stmt = null;
            // True while inside a table missing from the requested list, so its elements and text
            // are skipped.
            boolean bIgnore = true;
            long currTableRows = 0;

            private boolean isRow()
            {
                if (elementStack.size() > 0)
                {
                    String sRow = elementStack.lastElement();
                    if ("row".equals(sRow))
                        return true;
                }
                return false;
            }

            // Opens the per-table statement on first use and switches to manual commit, so a
            // table's DROP, CREATE and INSERTs share one transaction until finishTable commits.
            Statement getStatement()
            {
                try
                {
                    if (stmt == null)
                    {
                        parent.getConnection().setAutoCommit(false);
                        stmt = parent.getConnection().createStatement();
                        importStmt = stmt;
                    }
                }
                catch (SQLException e)
                {
                }
                return stmt;
            }
            // Text gathered for each column of the current row, keyed by lower-cased element name;
            // holds Base64 text until finishField replaces it with the decoded value.
            HashMap<String, String> RowFields = new HashMap<String, String>();
            // Open column elements in the current row; the top one receives character data.
            Stack<String> fields = new Stack<String>();

            public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
            {
                if ("table".equals(localName))
                {
                    String tblName = atts.getValue("", "name");
                    // A table is selected when its name appears in the list as written or
                    // upper-cased, so requesting "CLIENTS" also picks up a table named "clients".
                    bIgnore = (tables.indexOf(tblName) == -1 && tables.indexOf(tblName.toUpperCase()) == -1);
                    if (!bIgnore)
                    {
                        // Reports the table name together with its preparsed row count.
                        notifyProgress(PROGRESS_STEP_TYPE_TBLIMPORT, new Object[]
                                {
                                    tblName, preparse.get(tblName)
                                });
                        tablesStack.push(tblName);
                    }
                } else if (!bIgnore)
                {
                    if ("field".equals(localName))
                    {
                        // Names are lower-cased here and in the row handling so finishRow matches
                        // row elements to declarations regardless of case.
                        String sName = atts.getValue("", "name").toLowerCase();
                        sqlFields.put(sName, atts.getValue("", "type"));
                    } else if ("row".equals(localName))
                    {
                        elementStack.push("row");
                    } else if (isRow())
                    {
                        // Starting from an empty string lets characters append chunks directly.
                        RowFields.put(localName.toLowerCase(), "");
                        fields.push(localName.toLowerCase());
                    }

                }
            }

            public void endElement(String uri, String localName, String qName) throws SAXException
            {
                if ("table".equals(localName))
                {
                    if (!bIgnore)
                    {
                        try
                        {
                            finishTable();
                        } catch (SQLException ex)
                        {
                            throw new SAXException(ex);
                        }
                    }
                    bIgnore = false;
                } else if (!bIgnore)
                {
                    if ("fields".equals(localName))
                    {
                        try
                        {
                            // The table is created once every field declaration has been read,
                            // before any row is inserted.
                            createTable();
                        } catch (SQLException ex)
                        {
                            throw new SAXException(ex);
                        }
                    } else if ("row".equals(localName))
                    {
                        try
                        {
                            notifyProgress(PROGRESS_STEP_TYPE_ROWIMPORT, "");
                            finishRow();
                        } catch (SQLException ex)
                        {
                            throw new SAXException(ex);
                        }
                    } else if (isRow())
                    {
                        // A column is decoded only when the closing tag matches the innermost open
                        // column.
                        if (fields.lastElement().equals(localName.toLowerCase()))
                        {
                            finishField();
                        }
                    }
                }
            }

            // The parser may deliver one element's text across several calls, so chunks are
            // appended and decoded only when the column closes.
            public void characters(char[] ch, int start, int length) throws SAXException
            {
                if (bIgnore)
                {
                    return;
                }
                try
                {
                    if (isRow() && fields.size() > 0)
                    {
                        String sField = fields.lastElement().toLowerCase();
                        String str = new String(ch, start, length);
                        {
                            RowFields.put(sField, String.valueOf(RowFields.get(sField)) + str);
                        }
                    }
                } catch (Exception e)
                {
                }
            }

            public void endDocument() throws SAXException
            {
            }

            private void finishTable() throws SQLException
            {

                // Commits the table and restores auto-commit, then clears the statement in both
                // places so abortImport no longer acts on a finished table.
                parent.getConnection().commit();
                parent.getConnection().setAutoCommit(true);
                stmt.close();
                stmt = null;
                importStmt = null;
                sqlFields.clear();
                currTableRows = 0;
            }

            private void finishField()
            {
                String lastField = fields.pop().toLowerCase();
                String value = "";
                try
                {
                    // The whole collected text is decoded at once; text that is not valid Base64
                    // or UTF-8 becomes an empty string.
                    value = new String(decoder.decode(
                            RowFields.get(lastField)), "utf8");
                } catch (Exception e)
                {
                    value = "";
                }
                RowFields.put(lastField, value);
            }

            // Builds one INSERT from the row's declared columns; names and values are appended in
            // the same loop, so their orders always agree.
            private void finishRow() throws SQLException
            {
                String strFields = "";
                String strValues = "";
                for (String sField : RowFields.keySet())
                {
                    sField = sField.toLowerCase();
                    // Row elements without a matching field declaration are left out of the
                    // statement.
                    if (sqlFields.get(sField) == null)
                    {
                        continue;
                    }
                    if (!"".equals(strFields))
                    {
                        strFields += ",";
                        strValues += ",";
                    }
                    strFields += sField;
                    String sVal = "";
                    try
                    {
                        sVal = RowFields.get(sField);
                        // The text is parsed by the column's simple type code and rendered as an
                        // SQL literal by the manager; a failure makes only that column NULL.
                        Object oVal = DpAPI.str2Obj(sVal, getSimpleType(sqlFields.get(sField)));
                        sVal = parent.sqlTo(oVal, true);
                    } catch (Exception e)
                    {
                        System.err.println(sField + ": " + e.getMessage());
                        sVal = "NULL";
                    }
                    strValues += sVal;
                }//EndOf for
                String sSQL = "INSERT INTO " + prefix + tablesStack.lastElement().toLowerCase() + "(" + strFields + ")" + " VALUES (" + strValues + ")";
                // A row with no declared columns issues no statement and is not counted.
                if (!"".equals(strFields))
                {
                    try
                    {
                        getStatement().execute(sSQL);
                    } catch (Exception e)
                    {
                        e.getMessage();
                    }
                    currTableRows++;
                }
                // Empties the row buffers and pops the "row" marker so the next row starts clean.
                RowFields.clear();
                fields.clear();
                elementStack.pop();
            }

            // Drops any existing table of that name before creating it, so an import replaces
            // earlier data instead of appending.
            private void createTable() throws SQLException
            {
                String table = prefix + tablesStack.lastElement();
                String strFields = "";
                for (String sField : sqlFields.keySet())
                {
                    if (!"".equals(strFields))
                    {
                        strFields += ",";
                    }
                    String sType = getDBType(sqlFields.get(sField));
                    strFields += sField + " " + sType;
                    strFields += " " + parent.getDBDefault(sqlFields.get(sField));
                }

                // The existence check uses the base and bare table name; a failed DROP is ignored
                // so CREATE still runs.
                if (isTable(sBase, tablesStack.lastElement()))
                {
                    try
                    {
                        getStatement().execute("DROP TABLE " + table.toLowerCase());
                    }
                    catch (Exception e)
                    {
                    }
                }
                String sSQL = "CREATE TABLE " + table.toLowerCase() + "(" + strFields + ")";
                getStatement().execute(sSQL);
            }

            // Compares case-insensitively and falls back to 1 for unlisted names; the codes match
            // those DpDbToXML passes to DpAPI.obj2XmlStr for Double (4), Integer (2), Date (3) and
            // Boolean (5) values.
            private int getSimpleType(String dpType)
            {
                dpType = dpType.toUpperCase();

                if (dpType.equals("CURRENCY") || dpType.equals("DOUBLE"))
                    return 4;

                if (dpType.equals("LONG") || dpType.equals("SHORT") || dpType.equals("BYTE"))
                    return 2;

                if (dpType.equals("DATETIME"))
                    return 3;

                if (dpType.equals("BIT"))
                    return 5;
                return 1;
            }
        };
        return xra;
    }//EndOf getDefaultContentHandler

    /**
     * <p>Проверяет существует таблица  или нет</p>
     * @param sSchema - имя схемы
     * @param sTableName - имя таблицы
     * @return true - если таблица существует и false - если не существует
     */
    protected boolean isTable(String sSchema, String sTableName)
    {
        try
        {
            DBManager mngr = DebetApp.getDefault().getDBManager();
            String sBase = null;
            // 1, 16, 32 and 64 are the codes defineSUBD returns for Oracle, Apache Derby, DB2 and
            // PostgreSQL; for them names are upper-cased, otherwise the schema moves to the first
            // argument and the schema argument becomes null.
            if (mngr.getSUBD() != 1 && mngr.getSUBD() != 16 && mngr.getSUBD() != 32 && mngr.getSUBD() != 64)
            {
                sBase = sSchema;
                sSchema = null;
            } else
            {
                if (sSchema != null)
                {
                    sSchema = sSchema.toUpperCase();
                }
                sTableName = sTableName.toUpperCase();
            }
            // Uses the application-wide manager from DebetApp rather than parent; any exception is
            // printed and treated as "no table".
            return DebetApp.getDefault().getDBManager().isTable(sBase, sSchema, sTableName);
        } catch (Exception e)
        {
            System.err.println("DBManager.isTableEx: " + e.toString());
            return false;
        }
    }

    /**
     * Each notify method does nothing when no listener is set.
     */
    protected void notifyStart(long prLength)
    {
        if (prListener != null)
        {
            prListener.processStarted(prLength);
        }
    }

    protected void notifyProgress(int stepType, Object info)
    {
        if (prListener != null)
        {
            prListener.processStep(stepType, info);
        }
    }

    protected void notifyEnd()
    {
        if (prListener != null)
        {
            prListener.processEnded();
        }
    }

    /**
     * Compares product names case-insensitively, except HSQL, which matches any name starting with
     * "HSQL"; an unknown product gives 0.
     */
    protected int defineSUBD(Connection connection) throws SQLException
    {
        String dbName = connection.getMetaData().getDatabaseProductName();
        if (dbName.equalsIgnoreCase("Microsoft SQL Server"))
        {
            return 2;
        }

        if (dbName.equalsIgnoreCase("Adaptive Server Anywhere"))
        {
            return 8;
        }

        if (dbName.equalsIgnoreCase("Apache Derby"))
        {
            return 16;
        }

        if (dbName.equalsIgnoreCase("PostgreSQL"))
        {
            return 64;
        }

        if (dbName.equalsIgnoreCase("MySQL"))
        {
            return 4;
        }

        if (dbName.startsWith("HSQL"))
        {
            return 128;
        }

        if (dbName.equalsIgnoreCase("ORACLE"))
        {
            return 1;
        }

        if (dbName.equalsIgnoreCase("DB2"))
        {
            return 32;
        }

        if (dbName.equalsIgnoreCase("H2"))
        {
            return 256;
        }

        return 0;
    }
}
