/*
 * Keeps a table purely in memory as a list of rows, each a HashMap from field name to value that
 * is read back by the uppercased name. The cursor is 1-based, where 0 is before the first row and
 * size+1 is after the last. setValue creates a field descriptor when it meets an unknown name.
 * Changes go through the inherited pending-value map fldValMap and the mode flag: Update writes
 * them into the current row in mode 1 or appends them as a new row in mode 2, then resets mode to
 * 0.
 */
package org.ixvefen.AlexL.JDBCManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

/**
 * DpOTable
 */
public class DpOTable extends DpXTable {

  Vector <HashMap <String, Object>> rows = new Vector<HashMap <String, Object>>();
  Vector <FieldInfo> fieldInfos = new Vector<FieldInfo>();
  int currRow = 0;

  public DpOTable(DBManager parent) {
    super(parent);
    setIdFld("ID"); //$NON-NLS-1$
  }

  @Override
  public boolean open(String sTbl, String sInd) {
    return true;
  }

  @Override
  public void requery() {
    //nothing
  }

  @Override
  public boolean MoveNext() {
    // With 3 rows, moving from 3 gives 4, which returns false and makes isEOF true.
    currRow++;
    if (currRow <= rows.size())
      return true;
    return false;
  }

  @Override
  public boolean MovePrev() {
    // Stepping back from row 1 reaches 0, which returns false and makes isBOF true.
    currRow--;
    if (currRow > 0)
      return true;
    return false;
  }

  @Override
  public boolean MoveFirst() {
    currRow = 1;
    if (currRow <= rows.size())
      return true;
    return false;
  }

  @Override
  public boolean MoveLast() {
    currRow = rows.size();
    if (currRow > 0)
      return true;
    return false;
  }

  @Override
  public boolean isBOF() {
    if (currRow == 0)  return true;
    return false;
  }

  @Override
  public int fieldCount() {
    return fieldInfos.size();
  }

  @Override
  public FieldInfo[] getFieldsInfo() {
    return fieldInfos.toArray(new FieldInfo[fieldInfos.size()]);
  }

  @Override
  public FieldInfo getFieldInfo(int i) {
    // The index is 1-based; an index beyond the field count gives null.
    if (fieldInfos.size() < i) return null;
    return fieldInfos.get(i - 1);
  }

  @Override
  public FieldInfo getFieldInfo(String fld) {
    for (Iterator iterator = fieldInfos.iterator(); iterator.hasNext();) {
      FieldInfo info = (FieldInfo) iterator.next();
      // Descriptors are matched ignoring case, whereas row values are looked up by the uppercased
      // name.
      if(info.getName().equalsIgnoreCase(fld)) return info;
    }
    return null;
  }

  @Override
  public void openFull () {}

  @Override
  public void openSel(Vector selIds) {}


  @Override
  public boolean isEOF() {
    if (currRow > rows.size()) return true;
    return false;
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  @Override
  public int getRowCountEx() {
    return getRowCount();
  }

  @Override
  public int getRowCountEx2() {
	return getRowCount();
 }


  @Override
  public boolean FindFirst(String sSearch) {
    //don't do nothing
    return false;
  }

  @Override
  public boolean findByID(Object key) {
    for (int i = 0; i < rows.size(); i++) {
      HashMap<String, Object> row = rows.get(i);
      if(Objects.equals(row.get(fldID), key)) {
        // Stores the 1-based position of the first row whose fldID value equals the key.
        currRow = i + 1;
        return true;
      }
    }
    return false;
  }

  @Override
  public Object getValue(String sFld) {
    try {
      if(mode != 0) {
        Object ret = fldValMap.get(sFld.toUpperCase());
        // Pending values are checked first; in mode 2 the result is returned even when null, so
        // reads of an unsaved new row do not fall back to the stored current row.
        if(ret != null || mode == 2)
          return ret;
      }
      if(sFld.substring(0, 1).equals("=")) //$NON-NLS-1$
        return eval(sFld.substring(1));

      // A cursor at 0 or past the end makes this throw, which the catch turns into null.
      HashMap<String, Object> row = rows.get(currRow - 1);
      
      return row.get(sFld.toUpperCase());
    } catch (Exception e) {
      //do nothing
      return null;
    }
  }

  @Override
  public int getAbsolute() {
    return currRow;
  }

  @Override
  public void setAbsolute(int nPos) {
    // The position is taken as is, with no range check.
    currRow = nPos;
  }

  @Override
  public void close() {
    //don't do nothing
  }

  @Override
  public boolean isEmpty() {
    if (rows.size() == 0) return true;
    return false;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void editRow() throws SQLException {
    HashMap<String, Object> row = rows.get(currRow-1);
    Object[] flds = fldValMap.keySet().toArray();
    for (int i = 0; i < flds.length; i++) {
			// Each pending value overwrites the current row's entry under the uppercased key.
			row.put (((String) flds[i]).toUpperCase(), fldValMap.get (flds[i]));
		}
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void addRow() throws SQLException {
    setAddFWID(fldValMap.get(fldID));
    // Appends a clone of the pending values as the new row, after passing its fldID value to
    // setAddFWID.
    HashMap<String, Object> row = (HashMap<String, Object>) fldValMap.clone();
    rows.add(row);
  }

  @Override
  public void Update() {
    try {
      if (mode == 1)
        editRow();
      else if(mode == 2)
        addRow();
    } catch (Exception ex) {
      log.error(ex.getMessage());
    }
    // Mode is reset even when the write fails; the failure is only logged.
    mode = 0;
  }

  @Override
  public boolean setValue(String sFld, Object value) {
    FieldInfo info = getFieldInfo(sFld);
    // An unknown name gets a new uppercase descriptor, so fieldCount grows as new fields are set.
    if(info == null) {
      info = new FieldInfo();
      info.setName(sFld.toUpperCase());
      fieldInfos.add(info);
    }
    return super.setValue(sFld, value);
  }

  @Override
  public void Delete() {
    if (currRow != 0) { //try, because currRow now unchecked!!!
      try {
        // Out-of-range errors are swallowed, and currRow is not adjusted after the removal.
        rows.removeElementAt(currRow-1);
      } catch(Exception e) {
      }
    }
  }

}
