/*
 * Lets the user reorder the rows of an SWT table by dragging them. The SWT DragDetect event
 * records the item under the pointer and starts a drag. Mouse moves then draw an insertion line
 * above or below the row under the pointer. Mouse up rebuilds the table with the dragged row moved
 * to that place. The three handlers share the drag state, so a drop only happens after a drag
 * detect that landed on an item.
 */
package org.ixvefen.DebetApp.DpControls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

//Работа drag&drop в таблицах
public class rowDragger implements MouseListener, Listener, MouseMoveListener{
	private boolean dragging = false;
	private Table tab = null;
	private TableItem draggedItm = null;
	/**
	 * Registers this object for mouse, mouse-move and drag-detect events on the given table, so
	 * constructing it is all that is needed to enable dragging.
	 */
	public rowDragger(Table t){
		tab = t;
		tab.addMouseListener(this);
		tab.addMouseMoveListener(this);
		tab.addListener(SWT.DragDetect, this);
	}
	public void mouseDoubleClick(MouseEvent me){
		
	}
	public void mouseDown(MouseEvent me){
		
	}
	public void mouseUp(MouseEvent me){
		if(dragging){
			TableItem itTo = tab.getItem(new Point(me.x, me.y));
			// Dropping outside any item ends the drag and redraws the table to erase the insertion
			// line.
			if(itTo == null || draggedItm == null){
				dragging = false;
				tab.redraw();
				return;
			}
			boolean after = false;
			Rectangle bnd = itTo.getBounds(0);
			// If the point half a row lower is no longer this item, the pointer is in the item's
			// lower half and the row goes after it. With 20 px rows, a pointer 12 px into the item
			// plus 10 px reaches the next row, so after is true.
			if(tab.getItem(new Point(me.x, me.y + bnd.height / 2))!= itTo)
				after = true;
			reOrder(itTo, draggedItm, after);
			dragging = false;
		}
	}
	private void reOrder(TableItem to, TableItem from, boolean after){
		if(to == from)
			return;
		int toInd = tab.indexOf(to);
		int frInd = tab.indexOf(from);
		TableItem[] tis = tab.getItems();
		// Appends copies of the column-0 text, data and checked state in the new order, then
		// removes the originals at the front. For rows A, B, C, D, dragging A onto C's upper half
		// appends B, A, C, D.
		for(int nI = 0; nI < tis.length; nI++){
			if(nI != frInd){
				if(nI == toInd && after == false){
					TableItem ti = new TableItem(tab, SWT.NONE);
					ti.setText(0, from.getText()); 
					ti.setData(from.getData());
					ti.setChecked(from.getChecked());
					
				}
				TableItem ti;
				ti = new TableItem(tab, SWT.NONE);
				ti.setText(0, tis[nI].getText()); 
				ti.setData(tis[nI].getData());
				ti.setChecked(tis[nI].getChecked());
				if(nI == toInd && after == true){
					ti = new TableItem(tab, SWT.NONE);
					ti.setText(0, from.getText()); 
					ti.setData(from.getData());
					ti.setChecked(from.getChecked());
				}
			}
		}
		tab.remove(0, tis.length-1);
	}
	private Rectangle oldlineRect = null, oldRect = null;
	public void mouseMove(MouseEvent me) {
		if(dragging && draggedItm != null){
			GC gc = new GC(tab);
			gc.setLineWidth(2);
			TableItem itTo = tab.getItem(new Point(me.x, me.y));
			if(itTo == null){
				gc.dispose();
				return;
			}
			Rectangle bnd = itTo.getBounds(0);
			boolean after = false;
			if(tab.getItem(new Point(me.x, me.y + bnd.height / 2))!= itTo)
				after = true;
			int x_1, x_2, y;
			x_1 = 0;
			x_2 = bnd.x + bnd.width;
			y = bnd.y;
			if(after)
				y += bnd.height;
			gc.drawLine(x_1, y, x_2, y);
			Rectangle r = new Rectangle(x_1, y, x_2, y);
			// When the line has moved, the previous line's area is redrawn with a pixel of margin
			// to erase it.
			if(oldlineRect != null)
				if(!r.equals(oldlineRect))
					tab.redraw(oldlineRect.x, oldlineRect.y - 1, oldlineRect.width, oldlineRect.height + 2, true);
			oldlineRect = r;
			gc.dispose();
		}
		
	}
	public void handleEvent(Event me){
		draggedItm = tab.getItem(new Point(me.x, me.y));
		if(draggedItm == null)
			return;
		dragging = true;
	};	
}
