/*
 * Binds the current row of a parent DpMTable to matching rows of another table through a prepared
 * statement. The constructor builds the SQL once, either as a stored-procedure call or as a select
 * with one equality per index field, and prepares it on the parent's connection. refreshTie binds
 * the parent's key values by position, runs the query and loads the result into mtbl. getValue
 * refreshes while bMustRequery is set, setMustRequery sets that flag, and close releases the
 * statement and the table.
 */
package org.ixvefen.AlexL.JDBCManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

public class Tie
{
    /**
     * Связанная таблица
     */
    DpMTable mtbl;

    /**
     * PrepareStatement
     */
    PreparedStatement pst;
    /**
     * Ключевое поле
     */
    String[] sKeyFlds = null;
    /**
     * Индексное поле
     */
    String[] sIndFlds = null;

    /**
     * Нужно ли перевыполнить запрос
     */
    boolean bMustRequery = true;
    /**
     * Родительская таблица
     */
    DpMTable parTbl = null;

    /**
     * Строка для PrepareStatement
     */
    String strPSSQL = "";

    /**
     * Leaves mtbl and pst null; close checks for null, so it skips both.
     */
    Tie()
    {
    }

    /**
     * Конструктор связи
     * 
     * @param sTbl
     *            -таблица к которой подключаем
     * @param sInd
     *            -имя индекса для выборки
     * @param sFields
     *            -поле или список полей родительской таблицы через запятую
     */
    Tie(DpMTable partbl, String sTbl, String sInd, String sFields)
    {
        super();
        this.parTbl = partbl;
        mtbl = new DpMTable(partbl.parMan);
        String sRealTabName;

        boolean isStorProc = false;

        // For SUBD 2, the manager first creates the lookup procedure for this table and index.
        if (partbl.parMan.getSUBD() == 2)
        {
            partbl.parMan.createTieStoredProc(sTbl, sInd);
        }

        sKeyFlds = sFields.split(",");

        String strPSSQL = "";
        // Example: table "orders" with index "byclient" gives GET_ORDERS_BY_BYCLIENT.
        String storProcName = "GET_" + sTbl.toUpperCase() + "_BY_" + sInd.toUpperCase();

        if (partbl.parMan.getSUBD() == 2 && partbl.parMan.isStoredProc("CL_MDB", storProcName))
        {
            // Если в основной БД есть хранимая процедура,
            // то вызываем ее
            isStorProc = true;
            // The procedure is addressed through the CL_MDB base name; its parameter placeholders
            // are appended further down.
            strPSSQL = " EXEC " + partbl.parMan.getBase("CL_MDB") + ".." + storProcName;
        } else
        {
            sRealTabName = partbl.parMan.getRealTableName(sTbl);
            strPSSQL = ("select * from ") + sRealTabName;
            if (sInd != null && !sInd.equals(""))
                sIndFlds = partbl.parMan.getIndexFields(sTbl, sInd);
            else
                sIndFlds = new String[0];
            // When the manager returns no fields or a single empty name, the index name itself is
            // used as the column, so "CLIENTID" gives WHERE CLIENTID = ?.
            if (sIndFlds.length == 0 || (sIndFlds.length == 1 && "".equals(sIndFlds[0])))
                sIndFlds = new String[] { sInd };
        }

        try
        {
            // For SUBD 16, pending work is committed and autocommit is turned off before the
            // statement is prepared, and again afterwards. Errors from these steps are ignored.
            if (partbl.parMan.getSUBD() == 16)
            {
                partbl.parMan.getConnection().commit();
                partbl.parMan.getConnection().setAutoCommit(false);
            }
        } catch (Exception ex)
        {
        }
        if (!isStorProc)
        {
            // Example: index fields {A,B} give "select * from T WHERE A = ?  AND B = ? ".
            // refreshTie binds the key fields by position, so sFields must list as many fields as
            // the index has, in the same order.
            for (int n = 0; n < sIndFlds.length; n++)
            {
                if (n == 0)
                    strPSSQL += " WHERE ";
                else
                    strPSSQL += " AND ";
                strPSSQL += sIndFlds[n] + " = ? ";
            }
        } else if (partbl.parMan.getSUBD() == 2)
        {
            // One placeholder is added per key field; two keys give " ?  ,  ? ".
            for (int n = 0; n < sKeyFlds.length; n++)
            {
                if (n > 0)
                    strPSSQL += " , ";
                strPSSQL += " ? ";
            }
        }

        try
        {
            pst = partbl.parMan.getConnection().prepareStatement(strPSSQL);
            if (partbl.parMan.getSUBD() == 16)
            {
                partbl.parMan.getConnection().commit();
                partbl.parMan.getConnection().setAutoCommit(false);
            }
        } catch (Exception ex)
        {
            // If preparing fails, pst stays null and the error is only printed.
            System.err.println("Open Tie:" + ex.getMessage());
        }
    }

    /*-------------------------------------------------------------*/

    /**
     * Возвращает значения указанного поля
     */
    Object getValue(String sFld)
    {
        // Выполняет запрос если это необходимо
        if (bMustRequery)
            refreshTie();
        // An empty result returns null without clearing the flag, so the next read queries again.
        if (mtbl == null || mtbl.IsEmpty())
            return null;

        try
        {
            // The flag is cleared only when there is a non-empty result, and any exception from
            // the read is turned into null.
            bMustRequery = false;
            return mtbl.getValue(sFld);
        } catch (Exception e)
        {
            return null;
        }
    }

    public void refreshTie()
    {

        // This is the start time used to log slow queries.
        long t = (new Date()).getTime();

        try
        {
            pst.clearParameters();
        } catch (Exception ex)
        {
        }

        // Установка значений связи
        for (int n = 0; n < sKeyFlds.length; n++)
        {
            // Each name is trimmed so "A, B" works. Parameters are numbered n + 1 because JDBC
            // counts them from 1.
            String sFld = sKeyFlds[n].trim();

            try
            {
                Object oKey = parTbl.getValue(sFld);
                if (oKey != null)
                    pst.setObject(n + 1, oKey);
                else
                {
                    // A null key is bound as SQL NULL using the parent field's JDBC type. If
                    // binding fails, that parameter stays cleared.
                    FieldInfo fi = parTbl.getFieldInfo(sFld);
                    pst.setNull(n + 1, fi.JSQLType);
                }
            } catch (Exception ex)
            {
                String sError = ex.getMessage();
            }
        }

        try
        {
            if (parTbl.parMan.getSUBD() == 16)
            {
                parTbl.parMan.getConnection().commit();
                parTbl.parMan.getConnection().setAutoCommit(false);
            }
            // Запрос
            ResultSet rs = pst.executeQuery();
            long n = (new Date()).getTime() - t;
            // Queries that took more than 100 ms are printed through the statement's toString.
            if (n > 100)
                System.out.println(pst.toString());
            if (parTbl.parMan.getSUBD() == 16)
            {
                parTbl.parMan.getConnection().commit();
                parTbl.parMan.getConnection().setAutoCommit(false);
            }
            // Установка связанной таблицы
            mtbl.requery(rs);
        } catch (Exception ex)
        {
            // On any failure the tied table is requeried with a null result set, and the error is
            // printed.
            mtbl.requery((ResultSet) null);
            System.err.println("Tie:" + ex.getMessage());
        }
    }

    public DpMTable getTbl()
    {
        return mtbl;
    }

    /**
     * Setting this flag makes the next getValue run the query again.
     */
    void setMustRequery()
    {
        bMustRequery = true;
    }

    /**
     * Закрытие связи
     */
    void close()
    {
        // The statement is closed before the table, and errors while closing the statement are
        // ignored.
        if (pst != null)
        {
            try
            {
                pst.close();
            } catch (Exception e)
            {
                /* Ничего не выводим */}
        }
        if (mtbl != null)
            mtbl.close();
    }

}
