package org.ixvefen.AlexL.JDBCManager.DpSTRU.structure;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The class keeps information about an index
 *
 */
public class DpSTRUIndexInfo {
    private String name = "";
    private String type = "";
    private ArrayList<String> fields = new ArrayList<String>();

    /**
     * Return the name of the index
     *
     * @return The name of the index
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of the index
     *
     * @param newName the name of the index
     */
    public void setName(String newName) {
        name = newName;
    }

    /**
     * Return array of strings with fields names the index applies to
     *
     * @return an array of strings with fields names the index applies to
     */
    public String[] getFields() {
        return (String[]) fields.toArray(new String[0]);
    }

    /**
     * Add a field to the list. This will not add duplicate fields
     *
     * @param newField a new field to be added
     *
     * @return true if a field was added, false in the other case
     */
    public boolean addField(String newField) {
        newField = newField.toUpperCase();

        // prevent the field duplication
        if (fields.contains(newField)) {
            return false;
        }

        fields.add(newField);
        return true;
    }

    /**
     * Append all fields from the array to the list as they are
     *
     * @param newFields new fields to be added
     *
     * @return true if the list changed, false in the other case
     */
    public boolean addFields(String[] newFields) {
        return fields.addAll(Arrays.asList(newFields));
    }

    /**
     * Return all the fields separated by commas
     *
     * @return all the fields separated by commas
     */
    public String getSQLFields() {
        String sqlFields = "";

        for (String field : fields) {
            if (!"".equals(sqlFields)) {
                sqlFields = sqlFields + ",";
            }

            sqlFields = sqlFields + field;
        }

        return sqlFields;
    }

    /**
     * Return the type of the index
     *
     * @return The type of the index
     */
    public String getType() {
        return type;
    }

    /**
     * Set the type of the index
     *
     * @param type the type of the index
     */
    public void setType(String type) {
        this.type = type;
    }
}
