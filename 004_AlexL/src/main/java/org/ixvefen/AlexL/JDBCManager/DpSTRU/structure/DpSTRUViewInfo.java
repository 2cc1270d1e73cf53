package org.ixvefen.AlexL.JDBCManager.DpSTRU.structure;

/**
 * The class keeps information about a view
 */
public class DpSTRUViewInfo {
    private String view = "";
    private String base = "";
    private String query = "";
    private String attr = "";
    private String rem = "";
    private DpSTRUHolder holder;

    /**
     * Parameterized Constructor.
     *
     * @param parentHolder Pointer to the class that holds the information
     *         about the system views and patterns
     * @param name The name of the view
     */
    public DpSTRUViewInfo(DpSTRUHolder parentHolder, String name) {
        this(parentHolder);
        this.view = name;
    }

    /**
     * Parameterized Constructor.
     *
     * @param parentHolder Pointer to the class that holds the information
     *         about the system views and patterns
     */
    public DpSTRUViewInfo(DpSTRUHolder parentHolder) {
        holder = parentHolder;
    }

    /**
     * Gets the name of the view
     *
     * @return The name of the view
     */
    public String getName() {
        return view;
    }

    /**
     * Set the name of the view
     *
     * @param newView the name of the view
     */
    public void setName(String newView) {
        view = newView;
    }

    /**
     * Gets the name of the database the view is related to
     *
     * @return The name of database
     */
    public String getBase() {
        return base;
    }

    /**
     * Set the name of the database the view is related to
     *
     * @param newBase The name of database
     */
    public void setBase(String newBase) {
        base = newBase;
    }

    /**
     * @return the query
     */
    public String getQuery() {
        return query;
    }

    /**
     * @param query the query to set
     */
    public void setQuery(String query) {
        this.query = query;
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
}
