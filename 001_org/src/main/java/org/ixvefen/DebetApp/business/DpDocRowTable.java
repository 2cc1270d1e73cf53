/*
 * Presents the rows of one child class of a parent DpObject as a cursor-style table over a
 * ListIterator. The current row is the element the iterator's next() would return; it is read by
 * peeking and stepping back, so reads never move the cursor. currRow keeps a 1-based position in
 * step with each iterator move. getRowCount counts entries in the parent's flags map rather than
 * walking the iterator.
 */
package org.ixvefen.DebetApp.business;

import java.util.HashMap;
import java.util.ListIterator;

import org.ixvefen.AlexL.JDBCManager.DpXTable;

public class DpDocRowTable extends DpXTable {

	DpObject parent;
	String rowsClass;
	ListIterator<DpObject> rowsIterator;
	/**
	 * Starts at 1 because a fresh iterator sits before the first row, which is then the current
	 * row.
	 */
	int currRow = 1;
	String sort = null;
	public DpDocRowTable(DpObject parent, String sRow)
	{
		this.parent = parent;
		this.rowsClass = sRow;
		rowsIterator = parent.getRowsIterator(sRow);
	}

	public DpDocRowTable(DpObject parent, String sRow,String sort)
	{
		this.parent = parent;
		this.rowsClass = sRow;
		this.sort = sort;
		rowsIterator = parent.getRowsIterator(sRow,sort);
	}


	
	
	public boolean isBOF() {
		return !this.rowsIterator.hasPrevious();
	}

	@Override
	public boolean IsBOF() {
		return isBOF();
	}

	@Override
	public boolean isEmpty() {
		return (!rowsIterator.hasNext() && !rowsIterator.hasPrevious());
		
	}

	@Override
	public boolean IsEmpty() {
		return isEmpty();
	}

	@Override
	public boolean isEOF() {
		  // getValue("RNOM") is evaluated on every EOF check.
		  System.out.println("NUMROW"+getValue("RNOM"));
		return !rowsIterator.hasNext();
	}

	@Override
	public boolean IsEOF() {
		return isEOF();
	}

	@Override
	public boolean isField(String sField) {
		DpObject currRow = getRow();
		if (currRow==null) return false;
		// Matches the plain upper-cased name first, then the name with an R prefix, and only for
		// names starting with F asks the default mapper.
		if (currRow.getVarInfo(sField.toUpperCase())!=null) return true;
		if (currRow.getVarInfo("R"+sField.toUpperCase())!=null) return true;
		if (sField.toUpperCase().startsWith("F")) 
		 if( currRow.getDefaultMapper()!=null  && currRow.getDefaultMapper().getField(sField).length>0 ) return true;
		return false;
	}

	public boolean IsField(String sField) {
		return isField(sField);
	}

	public DpObject getRow()
	{
		DpObject ret = null;
		if (this.rowsIterator.hasNext())
		{
				ret = rowsIterator.next();
				// Stepping back after next() keeps the cursor in place; at the end this returns
				// null.
				rowsIterator.previous();
		}
		return ret;
	}
	
	public boolean moveFirst()
	{
		currRow = 1;
		// currRow is reset even when already at the start, yet the method then returns false.
		if (!this.rowsIterator.hasPrevious()) return false;
		while (this.rowsIterator.hasPrevious()) rowsIterator.previous();
		return true;
	}

	@Override
	public boolean MoveFirst() {
		return moveFirst();
	}

	public boolean moveLast()
	{
		if (!rowsIterator.hasNext()) return false;
		while (this.rowsIterator.hasNext()) 
		{
			currRow++;
			rowsIterator.next();
		}
		// With three rows from the first, the loop lifts currRow from 1 to 4; the decrement and
		// previous() leave the third row current at 3.
		currRow--;
		rowsIterator.previous();
		return true;
	}
	
	public boolean MoveLast() {
		return moveLast();
	}

	@Override
	public boolean movePrev() {
		if (!rowsIterator.hasPrevious()) return false; 
		currRow--;
		rowsIterator.previous();
		return true;
	}

	@Override
	public boolean MovePrev() {
		return movePrev();
	}
	public synchronized int getRowCount()
	{
		HashMap map = this.parent.childObjectFlagsMap.get(rowsClass);
		if (map!=null)
			return map.size();
		return 0;
	}

	@Override
	public boolean moveNext() {
		if (!rowsIterator.hasNext()) return false; 
		currRow++;
		rowsIterator.next();
		return true;
	}

	@Override
	public boolean MoveNext() {
		return moveNext();
	}

	@Override
	public Object getValue(String sField) {
		if (sField.equalsIgnoreCase("ROWNUM")||
 				sField.equalsIgnoreCase("RROWNUM") )
			 return getAbsolute();
		DpObject currObj = getRow();
		if (currObj==null) return null;
		return currObj.getVar(sField);
	}

	@Override
	public int getAbsolute() {
		return currRow;
	}

	@Override
	public void setAbsolute(int nPos) {
		moveFirst();
		// For nPos 3 this moves first, then calls moveNext twice, ending at currRow 3; nPos of 1
		// or less stays on the first row.
		for (int i = 0; i < nPos-1; i++) 
			moveNext();
	}

	public void requery(boolean bShowError) {
	
		int bm = getBookmark();
		if (this.sort!=null)
		  this.rowsIterator = parent.getRowsIterator(this.rowsClass,this.sort);
		else
		  this.rowsIterator = parent.getRowsIterator(this.rowsClass);
		// When getBookmark gave 0, setBookmark is not called on the rebuilt iterator.
		if (bm!=0)
		{ 
			setBookmark(bm);
		}
	}
}
