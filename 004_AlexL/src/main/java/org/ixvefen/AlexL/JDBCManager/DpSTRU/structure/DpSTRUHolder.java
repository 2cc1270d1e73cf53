package org.ixvefen.AlexL.JDBCManager.DpSTRU.structure;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.AlexL.JDBCManager.DpSTRU.parser.DpSTRUParser;
import org.ixvefen.AlexL.JDBCManager.DpStru;
import org.xml.sax.SAXException;

/**
 * The class keeps information about patterns hierarchy, index information
 * and other stuff
 *
 */
public class DpSTRUHolder {
    private HashMap<String, DpSTRUPattern> patterns = 
            new HashMap<String, DpSTRUPattern>();
    private HashMap<String, DpSTRUTableInfo> tables = 
            new HashMap<String, DpSTRUTableInfo>();
    private HashMap<String, DpSTRUViewInfo> views = 
            new HashMap<String, DpSTRUViewInfo>();
    private Vector<DpSTRUViewInfo> viewsVec = new Vector<DpSTRUViewInfo>();
    private DpSTRUParser struParser = null;

    /**
     * The constructor. Creates a parser for the structure files
     */
    public DpSTRUHolder(DpStru parent) {
		try {
		    struParser = new DpSTRUParser(this);
		} catch (SAXException ex) {
		    System.err.println(ex);
		}
    }
    
    /**
     * Return the parser reference
     *
     * @return The parser reference
     */
    private DpSTRUParser getStruParser() {
		// The constructor leaves the parser null if creating it threw, so creation is retried here
		// on each use; if it fails again, null is returned and the resulting exception is caught
		// in parse(File).
		if (struParser == null) {
		    try {		        
		        struParser = new DpSTRUParser(this);
		    } catch (SAXException ex) {
		        System.err.println(ex);
		    }
		}
		return struParser;
    }

    /**
     * Add a DpSTRUPattern into the list.
     * If the DpSTRUPattern exists in the list, it will be replaced.
     *
     * @param newPattern
     *              A new pattern to be added
     */
    public void addPattern(DpSTRUPattern newPattern) {
        // Names are upper-cased here and in getPattern, so "Orders" and "ORDERS" share one entry
        // and the later one wins.
        patterns.put(newPattern.getName().toUpperCase(), newPattern);
    }

    /**
     * Add a DpSTRUTableInfo into the list.
     * If the table exists in the list, it will be replaced.
     *
     * @param newTable
     *               A new table to be added
     */
    public void addTable(DpSTRUTableInfo newTable) {
        tables.put(newTable.getName().toUpperCase(), newTable);
    }

    /**
     * Add a DpSTRUViewInfo into the list.
     * A view with the same name is replaced in the lookup by name,
     * while the ordered list keeps every added view.
     *
     * @param newView
     *               A new view to be added
     */
    public void addView(DpSTRUViewInfo newView) {
        viewsVec.add(newView);
        views.put(newView.getName().toUpperCase(), newView);
    }

    /**
     * Parse the files in the provided list.
     */
    public void parse(String[] STRUfiles) {
		for (String STRUFile : STRUfiles) {
		    File file = new File(STRUFile);
		    // Paths that do not exist are skipped without any error being reported.
		    if (file.exists()) {
		        parse(file);
		    }
		}
    }

    /**
     * Parse the files in the provided list.
     */
    public void parse(File[] STRUfiles) {
		for (File STRUFile : STRUfiles) {
		    if (STRUFile.exists()) {
		        parse(STRUFile);
		    }
		}
    }

    /**
     * Parse the file specified in the params
     *
     * @param STRUfile The xml file to be parsed
     */
    private void parse(File STRUfile) {
		// Any failure while parsing one file is printed and swallowed, so the caller's loop still
		// goes on to the remaining files.
		try {
		    getStruParser().parse(STRUfile.toURL().toString());
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }

    /**
     * Returns a new instance of the DpSTRUPattern
     *
     * @param pattern the name of the pattern
     *
     * @return A new instance of the DpSTRUPattern
     */
    public DpSTRUPattern createPattern(String pattern) {
        // The pattern is created but not registered; addPattern must be called to make it
        // findable.
        return new DpSTRUPattern(this, pattern);
    }

    /**
     * Returns a pattern with the specified name
     *
     * @param pattern the name of pattern we are looking for
     *
     * @return The DpSTRUPattern object that describes the pattern we're
     *         looking for. If the information about the pattern was not
     *         loaded, null is returned
     */
    public DpSTRUPattern getPattern(String pattern) {
		// An unknown name yields null, while a null name throws NullPointerException.
		return patterns.get(pattern.toUpperCase());
    }

    /**
     * Returns a table with the specified name
     *
     * @param table the name of the table we are looking for
     *
     * @return The DpSTRUTableInfo object that describes
     *         the table. If the information about the table was not
     *         loaded, null is returned
     */
    public DpSTRUTableInfo getTable(String table) {
		return tables.get(table.toUpperCase());
    }

    /**
     * Return all the tables the system knows about
     *
     * @return all the tables the system knows about
     */
    public DpSTRUTableInfo[] getTables() {
		// The order follows the hash map, not the order in which tables were added.
		return ((DpSTRUTableInfo[]) tables.values().toArray(new DpSTRUTableInfo[0]));
    }

    /**
     * Returns a view with the specified name
     *
     * @param view the name of the view we are looking for
     *
     * @return The DpSTRUViewInfo object that describes
     *         the view. If the information about the view was not
     *         loaded, null is returned
     */
    public DpSTRUViewInfo getView(String view) {
        return views.get(view.toUpperCase());
    }

    /**
     * Return all the views the system knows about
     *
     * @return all the views the system knows about
     */
    public DpSTRUViewInfo[] getViews() {
        // Views come back in the order they were added, including every view that shares a name,
        // so this can hold more entries than the name lookup.
        return viewsVec.toArray(new DpSTRUViewInfo[viewsVec.size()]);
    }
}
