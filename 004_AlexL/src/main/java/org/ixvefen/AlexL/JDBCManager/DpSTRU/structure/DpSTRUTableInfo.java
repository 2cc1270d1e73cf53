package org.ixvefen.AlexL.JDBCManager.DpSTRU.structure;

/**
 * The class keeps information about a table
 *
 */
public class DpSTRUTableInfo {
    private String table = "";
    private String base = "";
    private String pattern = "";
    private String sys = "";
    private String attr = "";
    private String rem = "";
    private DpSTRUHolder holder;

    /**
     * Parameterized Constructor.
     *
     * @param parentHolder Pointer to the class that holds the information
     *         about the system tables and patterns
     * @param name The name of the table
     */
    public DpSTRUTableInfo(DpSTRUHolder parentHolder, String name) {
        this(parentHolder);
        this.table = name;
    }

    /**
     * Parameterized Constructor.
     *
     * @param parentHolder Pointer to the class that holds the information
     *         about the system tables and patterns
     */
    public DpSTRUTableInfo(DpSTRUHolder parentHolder) {
        holder = parentHolder;
    }

    /**
     * Gets the name of the table
     *
     * @return The name of the table
     */
    public String getName() {
        return table;
    }

    /**
     * Set the name of the table
     *
     * @param newTable the name of the table
     */
    public void setName(String newTable) {
        table = newTable;
    }

    /**
     * Gets the name of the database the table is related to
     *
     * @return The name of database
     */
    public String getBase() {
        return base;
    }

    /**
     * Set the name of the database the table is related to
     *
     * @param newBase The name of database
     */
    public void setBase(String newBase) {
        base = newBase;
    }

    /**
     * Return the name of the pattern, the table was created based on
     *
     * @return the name of the pattern, the table was created based on
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * Set the name of the pattern, the table was created based on
     *
     * @param newPattern The new name of the pattern
     */
    public void setPattern(String newPattern) {
        pattern = newPattern;
    }

    /**
     * Return sys field value
     *
     * @return sys field value
     */
    public String getSys() {
        return sys;
    }

    /**
     * Set sys field value
     *
     * @param newSys The new value of the sys field
     */
    public void setSys(String newSys) {
        sys = newSys;
    }

    /**
     * Return the attr field value
     *
     * @return attr field value
     */
    public String getAttr() {
        return attr;
    }

    /**
     * Set the attr field value
     *
     * @param newAttr The new value of the attr field
     */
    public void setAttr(String newAttr) {
        attr = newAttr;
    }

    /**
     * Return the rem field value
     *
     * @return the rem field value
     */
    public String getRem() {
        return rem;
    }

    /**
     * Set the rem field value
     *
     * @param newRem the rem field value
     */
    public void setRem(String newRem) {
        rem = newRem;
    }

    /**
     * Returns the list of fields
     *
     * @return The array of fields
     */
    public DpSTRUFieldInfo[] getFields() {
        if (holder.getPattern(getPattern()) != null) {
            return holder.getPattern(getPattern()).getFields();
        }

        return (new DpSTRUFieldInfo[0]);
    }

    /**
     * Returns the list of indexes for a particular table
     *
     * @return The array of indexes for a particular table
     */
    public DpSTRUIndexInfo[] getIndexes() {
        if (holder.getPattern(getPattern()) != null) {
            return holder.getPattern(getPattern()).getIndexes();
        }

        return (new DpSTRUIndexInfo[] {});
    }
}
