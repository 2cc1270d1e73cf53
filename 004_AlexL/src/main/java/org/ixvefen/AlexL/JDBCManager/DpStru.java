/*
 * Loads a database structure description from XML files into one shared holder and answers lookups
 * of tables, views, patterns, fields and indexes from it. The system structure path must be set
 * before `parseFiles`, which reads the system file first, then every `.xml` file in a `dbstru`
 * directory beside it, then each directory added with `addSTRUPath` in the order added, then the
 * optional user directory. All later lookups delegate to the holder. Field and index lookups
 * accept either a pattern name or a table name, which `getTableOrPattern` resolves to the table's
 * pattern.
 */
package org.ixvefen.AlexL.JDBCManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUFieldInfo;
import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUHolder;
import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUIndexInfo;
import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUPattern;
import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUTableInfo;
import org.ixvefen.AlexL.JDBCManager.DpSTRU.structure.DpSTRUViewInfo;

public class DpStru {

	private String usrSTRUPath = null;
	private String sysSTRUPath = null;
	/**
	 * Extra structure directories, scanned by `parseFiles` in insertion order after the system
	 * files and before the user directory.
	 */
	private Vector<String> vecSTRUPath = new Vector<String>();
	
	/**
	 * Receives every parsed file and manually added table; every getter below reads from it.
	 */
	private DpSTRUHolder holder = new DpSTRUHolder(this);

	
	public void setSysSTRUPath(String sysPath){
		this.sysSTRUPath = sysPath;
	}
	
	public void setUsrSTRUPath(String usrPath){
		this.usrSTRUPath = usrPath;
	}
	
	public void addSTRUPath(String path){
		vecSTRUPath.add(path);
	}

	/**
	 * Registers a table description directly, without parsing any file; the holder keys it by
	 * `tableName` for `getTable` and `getTableOrPattern`.
	 */
	public void addTable(String path,String tableName,String sys,String pattern){
		DpSTRUTableInfo sti = new DpSTRUTableInfo(holder, tableName);
		sti.setBase(path);
		sti.setSys(sys);
		sti.setPattern(pattern);
		
		holder.addTable(sti);
	}
	
	public void parseFiles() 
	{		
		File sysSTRU = new File(this.sysSTRUPath);
		
		// A missing system file, or a directory given in its place, stops the whole parse, so no
		// extra or user directories are read either.
		if(!sysSTRU.exists() || sysSTRU.isDirectory()){
			String msgStr1 = "Не найден файл структуры БД : " + sysSTRU; 
			System.err.println(msgStr1);
			return ;
		}
		
		holder.parse(new File[]{sysSTRU});
		
		// The `dbstru` directory is resolved from the absolute parent of the system file, e.g. a
		// system path `conf/db.xml` gives `<working dir>/conf/dbstru`.
		File sysDir = new File( (new File(this.sysSTRUPath).getAbsoluteFile().getParentFile().getAbsolutePath()) + "/dbstru");
		
		File[] sysFiles = null;
		
		if(sysDir.exists() && sysDir.isDirectory()) {
			sysFiles = sysDir.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					
					// Only regular files whose names end in lowercase `.xml` are kept; `A.XML` or
					// subdirectories are skipped.
					if ((pathname.isFile()) && (pathname.getName().endsWith(".xml"))) {
						return true;
					}
					return false;
				}
			});
			
			holder.parse(sysFiles);
		}
		
		for(String path : vecSTRUPath){
			File dir = new File(path);
			
			sysFiles = null;
			
			// A path that does not exist or is not a directory is skipped without any message.
			if(dir.exists() && dir.isDirectory()){
				sysFiles = dir.listFiles(new FileFilter() {
					
					@Override
					public boolean accept(File pathname) {
						
						if ((pathname.isFile()) && (pathname.getName().endsWith(".xml"))) {
							return true;
						}
						return false;
					}
				});
				
				holder.parse(sysFiles);
			}
		}

		// The user directory is optional; without it parsing ends after the system and extra
		// directories.
		if (this.usrSTRUPath == null) {
			return;
		}
		
		File usrDir = new File(this.usrSTRUPath);
		
		// Any existing path that is not a regular file is listed as a directory of user structure
		// files.
		if(usrDir.exists() && !usrDir.isFile()){
		
			File[] usrFiles = usrDir.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					
					if ((pathname.isFile()) && (pathname.getName().endsWith(".xml"))) {
						return true;
					}
					return false;
				}
			});
			
			holder.parse(usrFiles);
		}
	}
	
	public DpSTRUTableInfo[] getTables(){
		return holder.getTables();
	}
	
	/**
	 * Returns an empty array rather than null when the name matches neither a pattern nor a table,
	 * so callers can iterate directly.
	 */
	public DpSTRUFieldInfo[] getFields(String pattern)
	{		
		DpSTRUPattern oPattern = getTableOrPattern(pattern);
		
		if (oPattern == null) {
			return new DpSTRUFieldInfo[0];
		}
		return oPattern.getFields();
	}
	
	public DpSTRUFieldInfo getField(String pattern,String field){
		DpSTRUPattern oPattern = getTableOrPattern(pattern);
		
		if (oPattern == null) {
			return null;
		}
		return oPattern.getField(field);
	}
	
	public DpSTRUIndexInfo getIndex(String pattern,String index){
		DpSTRUPattern oPattern = getTableOrPattern(pattern);
		
		if (oPattern == null) {
			return null;
		}
		return oPattern.getIndex(index);
	}
	
	public DpSTRUIndexInfo[] getIndexes(String pattern){
		DpSTRUPattern oPattern = getTableOrPattern(pattern);
		
		if (oPattern == null) {
			return new DpSTRUIndexInfo[0];
		}
		return oPattern.getIndexes();
	}
	
	/**
	 * Both field lists are sorted by case-insensitive name so each field of the first pattern can
	 * be found in the second by binary search. The result holds the first pattern's field objects
	 * in that sorted order, e.g. {ID, Name} against {CODE, name} gives {Name}. A name repeated in
	 * the first pattern appears once per occurrence.
	 */
	public DpSTRUFieldInfo[] GetPatternIntersection(String pattern1, String pattern2)
	{		
		List<DpSTRUFieldInfo> fields1 = Arrays.asList(this.getFields(pattern1));
		List<DpSTRUFieldInfo> fields2 = Arrays.asList(this.getFields(pattern2));
		
		Comparator<DpSTRUFieldInfo> comparator = new Comparator<DpSTRUFieldInfo>() {
			
			@Override
			public int compare(DpSTRUFieldInfo o1, DpSTRUFieldInfo o2) 
			{
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		};
		
		Collections.sort(fields1,comparator);
		Collections.sort(fields2,comparator);
		
		ArrayList<DpSTRUFieldInfo> intersection = new ArrayList<DpSTRUFieldInfo>();
		
		for(int nFld = 0; nFld < fields1.size(); nFld++)
		{
			int idx = Collections.binarySearch(fields2, fields1.get(nFld), comparator);
			if(idx >= 0)
			{	
				intersection.add(fields1.get(nFld));
			}
		}
			
		return intersection.toArray(new DpSTRUFieldInfo[0]);
	}
	
	/**
	 * Uses the same sort and binary search as `GetPatternIntersection` but keeps the first
	 * pattern's fields with no case-insensitive name match in the second, e.g. {ID, Name} against
	 * {CODE, name} gives {ID}. An unknown second name yields every field of the first.
	 */
	public DpSTRUFieldInfo[] GetPatternAbsentFields(String pattern1, String pattern2)
	{		
		List<DpSTRUFieldInfo> fields1 = Arrays.asList(this.getFields(pattern1));
		List<DpSTRUFieldInfo> fields2 = Arrays.asList(this.getFields(pattern2));
		
		Comparator<DpSTRUFieldInfo> comparator = new Comparator<DpSTRUFieldInfo>() {
			
			@Override
			public int compare(DpSTRUFieldInfo o1, DpSTRUFieldInfo o2)
			{
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		};
		
		Collections.sort(fields1, comparator);
		Collections.sort(fields2, comparator);
		
		ArrayList<DpSTRUFieldInfo> intersection = new ArrayList<DpSTRUFieldInfo>();
		
		for(int nFld = 0; nFld < fields1.size(); nFld++)
		{
			int idx = Collections.binarySearch(fields2, fields1.get(nFld), comparator);
			if(idx < 0)
			{	
				intersection.add(fields1.get(nFld));
			}
		}
		
		return intersection.toArray(new DpSTRUFieldInfo[0]);		
	}
	
	/**
	 * A pattern with the given name wins over a table of the same name. Otherwise the table's own
	 * pattern name is looked up, and null is returned when neither exists.
	 */
	public DpSTRUPattern getTableOrPattern(String pattern)
	{
		DpSTRUPattern oPattern = null;
		oPattern = holder.getPattern(pattern);
		if (oPattern == null) {
			if (holder.getTable(pattern) != null) {
				oPattern = holder.getPattern(holder.getTable(pattern).getPattern());
			}
		}
		return oPattern;
	}
	
	public DpSTRUTableInfo getTable(String table)
	{
		return holder.getTable(table);
	}
	
	public DpSTRUViewInfo[] getViews(){
		return holder.getViews();
	}
	
	public DpSTRUViewInfo getView(String name){
		return holder.getView(name);
	}
	
	public DpSTRUPattern getPattern(String pattern){
		return holder.getPattern(pattern);
	}
}
