package org.ixvefen.AlexL.JDBCManager.DpSTRU.structure;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The class keeps information about the pattern, its fields and indexes
 *
 */
public class DpSTRUPattern {
    // The name of the pattern
    private String name;
    private DpSTRUHolder holder;
    private ArrayList<String> parents = new ArrayList<String>();
    private HashMap<String, DpSTRUFieldInfo> fields = 
            new HashMap<String, DpSTRUFieldInfo>();
    private HashMap<String, DpSTRUIndexInfo> indexes = 
            new HashMap<String, DpSTRUIndexInfo>();

    /**
     * The class creates a new instance of the pattern with the specified name
     *
     * @param parHolder the holder that knows about the other patterns
     * @param name the name of the pattern
     */
    DpSTRUPattern(DpSTRUHolder parHolder, String name) {
        holder = parHolder;
        this.name = name.toUpperCase();
    }

    /**
     * Add a parent pattern to the list. If a pattern is present in the list
     * it will be ignored
     *
     * @param parentPattern The name of the parent pattern
     *
     * @return true if the pattern was added, false in the other case
     */
    public boolean addParent(String parentPattern) {
        parentPattern = parentPattern.toUpperCase();

        // prevent adding the pattern if it is present in the list
        if (parents.contains(parentPattern)) {
            return false;
        }

        parents.add(parentPattern);
        return true;
    }

    /**
     * Add a field to the list
     *
     * @param field the field to be added to the list
     *
     * @return true if the field was added, false in the other case
     */
    public boolean addField(DpSTRUFieldInfo field) {
        if (fields.containsKey(field.getName().toUpperCase())) {
            return false;
        }

        fields.put(field.getName().toUpperCase(), field);
        return true;
    }

    /**
     * Add a field to the list
     *
     * @param name The name of the field
     * @param type The type of the field
     * @param attrs The attribute part of the field description
     * @param def The default value for the field
     *
     * @return true if the field was added, false in the other case
     */
    public boolean addField(String name, String type, String attrs, String def) {
        return addField(new DpSTRUFieldInfo(name, type, attrs, def));
    }

    /**
     * Return the name of the pattern
     *
     * @return the name of the pattern
     */
    public String getName() {
        return name;
    }

    /**
     * Add the index info to the internal list of indexes
     *
     * @param index the index info
     */
    public void addIndex(DpSTRUIndexInfo index) {
        indexes.put((index.getName()).toUpperCase(), index);
    }

    /**
     * Returns a list of fields the pattern consists of.
     *
     * @return An array of the class describing fields
     */
    public DpSTRUFieldInfo[] getFields() {
        return ((DpSTRUFieldInfo[]) (getFieldsMap().values().toArray(
                new DpSTRUFieldInfo[0])));
    }

    /**
     * Return the DpSTRUFieldInfo object for the specified field
     *
     * @param field the name of the field
     *
     * @return The DpSTRUFieldInfo object for the specified field. If not found
     *         null is returned
     */
    public DpSTRUFieldInfo getField(String field) {
        return ((DpSTRUFieldInfo) (getFieldsMap().get(field.toUpperCase())));
    }

    /**
     * Return fields description in map object
     *
     * @return the pattern's fields
     */
    HashMap<String, DpSTRUFieldInfo> getFieldsMap() {
        DpSTRUPattern oParentPattern;
        HashMap<String, DpSTRUFieldInfo> fieldList = new HashMap<String, DpSTRUFieldInfo>();

        for (String parentPattern : parents) {
            oParentPattern = holder.getPattern(parentPattern);

            if (oParentPattern != null) {
                fieldList.putAll(oParentPattern.getFieldsMap());
            }
        }

        fieldList.putAll(fields);

        return fieldList;
    }

    /**
     * Return indexes information in map object
     *
     * @return indexes information in map object
     */
    HashMap<String, DpSTRUIndexInfo> getIndexMap() {
        DpSTRUPattern oParentPattern;
        HashMap<String, DpSTRUIndexInfo> indexList = 
                new HashMap<String, DpSTRUIndexInfo>();

        for (String parentPattern : parents) {
            oParentPattern = holder.getPattern(parentPattern);

            if (oParentPattern != null) {
                indexList.putAll(oParentPattern.getIndexMap());
            }
        }

        indexList.putAll(indexes);

        return indexList;
    }

    /**
     * List indexes information
     *
     * @return the indexes
     */
    public DpSTRUIndexInfo[] getIndexes() {
        return ((DpSTRUIndexInfo[]) (getIndexMap().values().toArray(
                new DpSTRUIndexInfo[0])));
    }

    /**
     * Find the index information by name, looking in the parent patterns
     * when the pattern itself does not define it
     * @param index the index name
     * @return the index information, or null if not found
     */
    public DpSTRUIndexInfo getIndex(String index) {
        index = index.toUpperCase();
        DpSTRUIndexInfo idxInfo = indexes.get(index);
        if (idxInfo != null) {
            return idxInfo;
        }
        for (String parent : parents) {
            DpSTRUPattern par = holder.getPattern(parent);
            if (par != null) {
                idxInfo = par.getIndex(index);
            }
            if (idxInfo != null) {
                break;
            }
        }

        return idxInfo;
    }
}
