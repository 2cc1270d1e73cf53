package org.ixvefen.AlexL.JDBCManager.DpSTRU.structure;

/**
 * The class contains information about a specific field from a
 * pattern
 */
public class DpSTRUFieldInfo {

    private String name = "";
    private String type = "";
    private String attr = "";
    private String def = "";

    /**
     * Empty constructor
     */
    public DpSTRUFieldInfo() {
    }

    /**
     * The constructor. Initializes all fields with provided values
     *
     * @param name The name of the field
     * @param type The type of the field
     * @param attr The attributes field
     * @param def The default value
     */
    public DpSTRUFieldInfo(String name, String type, String attr, String def) {
        this.name = name;
        this.type = type;
        this.attr = attr;
        this.def = def;
    }

    /**
     * Return a name of the field
     *
     * @return The name of the field
     */
    public String getName() {
        return name;
    }

    /**
     * Set a name of the field
     *
     * @param newName a name of the field
     */
    public void setName(String newName) {
        name = newName;
    }

    /**
     * Return the type of the field
     *
     * @return The type of the field
     */
    public String getType() {
        return type;
    }

    /**
     * Set the type of the field
     *
     * @param newType the type of the field
     */
    public void setType(String newType) {
        type = newType;
    }

    /**
     * Return the attributes field. Can be string like the following
     * "not null".
     *
     * @return The attributes field
     */
    public String getAttr() {
        return attr;
    }

    /**
     * Set the attributes field. Can be string like the following
     * "not null".
     *
     * @param newAttr The new value of the attributes field
     */
    public void setAttr(String newAttr) {
        attr = newAttr;
    }

    /**
     * Return the default value for this field.
     *
     * @return the default value for this field
     */
    public String getDef() {
        return def;
    }

    /**
     * Set the default value for this field.
     *
     * @param newDef the default value for this field
     */
    public void setDef(String newDef) {
        def = newDef;
    }
}
