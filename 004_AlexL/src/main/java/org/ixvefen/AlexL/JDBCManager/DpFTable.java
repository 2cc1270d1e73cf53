/*
 * Loads a whole DBF file into memory through DBFReader and exposes it as a read-only DpXTable.
 * open fills two lists, the field descriptors and the record arrays, and the navigation and read
 * methods work on those lists plus the zero-based cursor nCurrRow, so open must succeed before
 * values are read. Navigation, lookup by field name or 1-based number, and absolute positioning
 * all index the same record list. The edit and delete methods do nothing, and the SQL-oriented
 * requery and selection variants are empty.
 */
package org.ixvefen.AlexL.JDBCManager;

import java.io.FileInputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Vector;

import org.ixvefen.dpdbf.DBFField;
import org.ixvefen.dpdbf.DBFReader;

/**
 * DbfFile
 */
public class DpFTable extends DpXTable {
  /**
   * Zero-based index into arrecords: -1 means before the first record and arrecords.size() means
   * past the last.
   */
  private int nCurrRow = 0;
  private String sDbfPath;
  private String sCharset;
  /**
   * Holds the current record's array and is refreshed on each getValue call.
   */
  private Object arrfields[];
  /**
   * Field descriptors in file column order, so entry i describes element i of every record array;
   * starts with capacity 15 and grows by 5.
   */
  private Vector<DbfFieldInfo> vecFieldInfos = new Vector<DbfFieldInfo>(15, 5);
  private ArrayList<Object[]> arrecords = new ArrayList<Object[]>();

  public DpFTable(DBManager parent) {
    super(parent);
  }

  public boolean open(String spath, String scharset) {
    try {
      sDbfPath = spath;
      sCharset = scharset;
      // An empty charset falls back to cp866.
      if(sCharset.equals("")) sCharset = "cp866";
      // Both lists are cleared first so that reopening replaces the data instead of appending to
      // it.
      vecFieldInfos.clear();
      arrecords.clear();

      DBFReader reader = new DBFReader(new FileInputStream(sDbfPath));
      reader.setCharactersetName(sCharset);
      reader.setFileName(sDbfPath);

      //получаю инфу по полям
      int nFldCount = reader.getFieldCount();
      for (int i = 0; i < nFldCount; i++) {
        DBFField field = reader.getField(i);
        DbfFieldInfo fieldobj = new DbfFieldInfo(field.getName(), field);
        vecFieldInfos.add(fieldobj);
      }

      //получаю все записи ДБФа
      int recCount = reader.getRecordCount();
      for (int i = 0; i < recCount; i++) {
        Object[] objs = reader.nextRecord();
        // Null records are skipped, so arrecords can end up shorter than the record count in the
        // header.
        if (objs == null) continue;
        arrecords.add(objs);
      }
      reader.close();
      nCurrRow = 0;
      return true;
    } catch (Exception ex) {
      // On any failure the error is reported and false is returned; the lists may then be empty or
      // only partly filled.
      parMan.showError(Messages.getString("DpFTable.DBF_FILE") + sDbfPath, ex); //$NON-NLS-1$
      return false;
    }
  }

  public void requery() {
    // Rereads the whole file with the same path and charset, which also resets the cursor to the
    // first record.
    open(sDbfPath, sCharset);
  }

  public boolean MoveNext() {
    System.out.println("nCurrRow= " + nCurrRow + "; arrecords.size()= " + arrecords.size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    nCurrRow++;
    // The cursor is clamped at the end: with 3 records, moving from 2 gives 3, which stays at 3,
    // returns false and makes isEOF true.
    if (nCurrRow >= arrecords.size()) {
      nCurrRow = arrecords.size();
      return false;
    }
    return true;
  }

  public boolean MovePrev() {
    nCurrRow--;
    if (nCurrRow < 0) {
      // The cursor is clamped at -1, the before-first position that isBOF reports.
      nCurrRow = -1;
      return false;
    }
    return true;
  }

  public boolean MoveFirst() {
    nCurrRow = 0;
    return true;
  }

  public boolean MoveLast() {
    // On an empty table this gives -1, so isBOF becomes true.
    nCurrRow = arrecords.size() - 1;
    System.out.println("nCurrRow= " + nCurrRow + "; arrecords.size()= " + arrecords.size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    return true;
  }

  public boolean isBOF() {
    if (nCurrRow < 0) {
      return true;
    }
    return false;
  }

  public boolean isEOF() {
    // The size check also makes an empty table count as EOF when the cursor is at -1.
    if (nCurrRow >= arrecords.size() || arrecords.size() == 0) {
      return true;
    }
    return false;
  }

  public int getRowCount() {
    return arrecords.size();
  }

  public Object getValue(String sFld) {
    // A name starting with "=" is handled by the superclass.
    if(sFld.startsWith("=")) //$NON-NLS-1$
      return super.getValue(sFld);

    int icol = -1;
    arrfields = (Object[]) arrecords.get(nCurrRow);
    for (int i = 0; i < arrfields.length; i++) {
      String str = vecFieldInfos.get(i).getName();
      // The requested name is uppercased and compared case-sensitively, so a stored field name
      // matches only if it is uppercase.
      if (str.equals(sFld.toUpperCase())) {
        icol = i;
        break;
      }
    }
    //если требуемый столбец не найден, то вернуть null
    if (icol == -1) {
      parMan.showError(Messages.getString("DpFTable.DBF_FILE") + sDbfPath, new Exception(Messages.getString("DpFTable.NOT_FOUND"))); //$NON-NLS-1$ //$NON-NLS-2$
      return null;
    }

    return arrfields[icol];
  }
  
  public Object getValue(int nFld) {
  // Field numbers are 1-based: nFld 1 reads arrfields[0], and anything outside 1..fieldCount is
  // reported and gives null.
  if (nFld > 0 && nFld <= vecFieldInfos.size()) {
      arrfields = (Object[]) arrecords.get(nCurrRow);
      if(nFld > 0) return arrfields[nFld - 1];
    } else {
      parMan.showError(Messages.getString("DpFTable.DBF_FILE") + sDbfPath, new Exception(Messages.getString("DpFTable.NOT_FOUND"))); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return null;
  }

  public void Delete() {
    //не делаю
  }

  public boolean setValue(String sFld, Object value) {
    //не делаю
    return true;
  }

  public void Update() {
    //не делаю
  }

  public int getAbsolute () {
    // The position is reported 1-based, so the first record is 1.
    return nCurrRow + 1;
  }
  
  public void setAbsolute (int nPos) {
    // A 1-based position is converted, so setAbsolute(1) sets nCurrRow to 0; an out-of-range value
    // leaves the cursor unchanged and reports the range 1..size, or 1..1 when the table is empty.
    if(nPos > 0 && nPos <= arrecords.size())
      nCurrRow = nPos - 1;
    else {
      int ilast = 1;
      if(arrecords.size() > 0) ilast = arrecords.size();
      parMan.showError(Messages.getString("DpFTable.DBF_DILE") + sDbfPath, new Exception(nPos + Messages.getString("DpFTable.OUT_OF_RANGE_FROM_ONE_TO") + ilast)); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
  
  public String getCharacterSetName () {
    return sCharset;
  }

  public String getTableName () {
    return sDbfPath;
  }

  public String getFileName () {
    StringBuffer sb = new StringBuffer (sDbfPath);
    // The name is the text after the last backslash, so "C:\data\a.dbf" gives "a.dbf"; with no
    // backslash lastIndexOf returns -1 and the whole path comes back.
    int ipos = sb.lastIndexOf(new String("\\")); //$NON-NLS-1$
    return sb.substring(ipos + 1);
  }

  public String getSQLQuery() {
    return sDbfPath + " " + sCharset;  //$NON-NLS-1$
  }

  //не делаю ничего - здесь это не имеет смысла
  public void openSel(Vector selIds) {}
  public ResultSet getResultSet() {
    return null;
  }
  public void Edit() {}
	/**
	 * The row id is the 1-based record position.
	 */
	public Object getRowID() {return nCurrRow + 1;}

	public boolean isEmpty() {
		if (arrecords.size() == 0) return true;
		return false;
	}

	public void requery(ResultSet newRS) {}

	public void UnEdit() {}

	public boolean requery(String sSQL) {return true;}

	public void Requery(String sSQL) {}

	public void Requery() {}

	public boolean isField(String sFld) {
    int icol = -1;
    for (int i = 0; i < vecFieldInfos.size(); i++) {
      String str = vecFieldInfos.get(i).getName();
      // This uses the same uppercase matching as getValue(String).
      if (str.equals(sFld.toUpperCase())) {
        icol = i;
        break;
      }
    }
    //если не найден, то вернуть false
    if (icol == -1) return false;
    
    return true;
	}

	public boolean IsField(String sFldName) {
    return isField(sFldName);
	}
  
  public void close () {
    vecFieldInfos.clear();
    // The path and charset are kept, so requery can reload the file after close.
    arrfields = null;
    arrecords.clear();
  }
  
	@Override
	public int fieldCount() {
    return vecFieldInfos.size();
	}
  
	@Override
	public FieldInfo getFieldInfo(int i) {
    try {
      // The index is 1-based; an index out of range throws inside the try and yields null.
      return (FieldInfo) vecFieldInfos.get(i - 1);
    } catch (Exception e) {
      return null;
    }
	}

	@Override
	public FieldInfo[] getFieldsInfo() {
    //actually, getFieldsInfo() in this class returns dbf fields only
    int nfldCount = fieldCount();
    FieldInfo fis[] = new FieldInfo[nfldCount];
    for(int n=0; n<nfldCount; n++)
      fis[n] = this.getFieldInfo(n + 1);
    return vecFieldInfos.toArray(new FieldInfo[vecFieldInfos.size()]);
	}

	public void close(int n) {
    close();
	}

	public void Close(int n) {
    close();
	}

	public void Close() {
    close();
	}
  
	public String getFields(String alias) {
    String sFields = ""; //$NON-NLS-1$
    if (!alias.equals("")) alias = alias + "."; //$NON-NLS-1$ //$NON-NLS-2$
    for (int i = 0; i < vecFieldInfos.size(); i++) {
      String sFld = vecFieldInfos.get (i).getName();
      sFields = sFields + "," + alias + sFld; //$NON-NLS-1$
    }
    // Strips the leading comma: with alias "t" and fields NAME, CODE the text ",t.NAME,t.CODE"
    // becomes "T.NAME,T.CODE" after uppercasing.
    sFields = sFields.substring(1);
    return sFields.toUpperCase();
	}
}
