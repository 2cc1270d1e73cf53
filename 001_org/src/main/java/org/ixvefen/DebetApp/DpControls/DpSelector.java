/*
 * Builds a two-list picker: a left table of available items, a right table of chosen items, and
 * two buttons between them that move the selected rows across, carrying each row's text and
 * attached data. Callers set a task and optional filler object and function-name pairs. fill()
 * then has the task's script engine call each filler with this selector, and the filler loads rows
 * through addRes and addDest. getRes and getDest return the attached data objects in current row
 * order, and setResText and setDestText retitle the column headers.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class DpSelector extends Composite{
	private DpTask task = null;
	
	private Object destFillerObj = null; // Объект создавший данный список
	private String destFillerFunc = ""; // Имя функции расчитываемой при заполнении формы задачи данными которые требуется заполнить
	private Object resFillerObj = null; // Объект создавший данный список
	private String resFillerFunc = ""; // Имя функции расчитываемой при заполнении формы слева ресурсом из которого можно выбирать

	private Table lstRes = null;
	private Table lstDest = null;
	private Button btnToDest = null;
	private Button btnToRes = null;
	private int style;
	
	public DpSelector(Composite parent, int style) 
	{
		super(parent, style);
		// Must be assigned before addControls, which passes these style bits to the three inner
		// composites.
		this.style = style;
		addControls();
		
		btnToDest.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) 
			{			
				// All selected rows are copied first and then removed in one remove(int[]) call,
				// so no removal shifts an index still to be read. For example, selecting rows 1
				// and 3 of five copies both and leaves rows 0, 2 and 4.
				int[] nIndc =  lstRes.getSelectionIndices();
				if (nIndc.length==0) return;
				
				// выбранные перемещаем в правую часть
				for (int nI=0; nI<nIndc.length; nI++)
				{
					// Moved rows are appended at the end of the other table, so they do not keep
					// their earlier position there.
					TableItem ti = new TableItem(lstDest, SWT.NONE);
					// getText() reads column 0, the only column these tables have.
					ti.setText(lstRes.getItem(nIndc[nI]).getText());
					ti.setData(lstRes.getItem(nIndc[nI]).getData());
				}
				lstRes.remove(nIndc);
				
				// deselect after moving
				lstRes.deselectAll();
			}
		});

		btnToRes.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) 
			{			
				// Mirror of the handler above, moving selected rows from the right table back to
				// the left one.
				int[] nIndc =  lstDest.getSelectionIndices();
				if (nIndc.length==0) return;
				
				// выбранные перемещаем в левую часть
				for (int nI=0; nI<nIndc.length; nI++)
				{
					TableItem ti = new TableItem(lstRes, SWT.NONE);
					ti.setText(lstDest.getItem(nIndc[nI]).getText());
					ti.setData(lstDest.getItem(nIndc[nI]).getData());
				}
				lstDest.remove(nIndc);

				// deselect after moving
				lstDest.deselectAll();
			}
		});
	}

	public void setTask(DpTask task)
	{
		this.task = task;
	}
	public DpTask getTask()
	{
		return task;
	}

	public void setResourseFiller(Object filler, String sFunc) 
	{
		resFillerObj = filler;
		resFillerFunc = sFunc;
	}	

	public void setDestinationFiller(Object filler, String sFunc) 
	{
		destFillerObj = filler;
		destFillerFunc = sFunc;
	}	

	private void addControls()
	{
		// Three grid columns hold the left table, the button strip and the right table. Only the
		// two table panels grab extra width, so the buttons keep their preferred size.
		this.setLayout( new GridLayout(3, false));
		
		Composite resComp = new Composite(this, style);
		resComp.setLayout(new FillLayout());
		GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		resComp.setLayoutData(gd);

		lstRes = new Table(resComp, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
			TableColumn tc = new TableColumn(lstRes, SWT.LEFT);
			tc.setWidth(160);
			tc.setText("t1");
			tc.setMoveable(false); 
			tc.setResizable(true);
			
		// кнопки выбора/отмены
		Composite btnComp = new Composite(this, style);
		btnComp.setLayout(new GridLayout(1, false));
		gd = new GridData(SWT.CENTER,SWT.FILL,false,true);
		btnComp.setLayoutData(gd);
		btnToDest = new Button(btnComp, SWT.PUSH);
		// Aligning the first button to the bottom and the second to the top of equal grabbing
		// cells places both buttons next to each other at the vertical middle of the strip.
		gd = new GridData(SWT.CENTER,SWT.BOTTOM,true,true);
		btnToDest.setLayoutData(gd);
		btnToDest.setText(">");
		btnToRes = new Button(btnComp, SWT.PUSH);
		gd = new GridData(SWT.CENTER,SWT.TOP,true,true);
		btnToRes.setLayoutData(gd);
		btnToRes.setText("<");
			
		Composite destComp = new Composite(this, style);
		destComp.setLayout(new FillLayout());
		gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		destComp.setLayoutData(gd);

		lstDest = new Table(destComp, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
			tc = new TableColumn(lstDest, SWT.LEFT);
			tc.setWidth(160);
			tc.setText("t2");
			tc.setMoveable(false); 
			tc.setResizable(true);
		
		// Refine tables ============================================
		lstRes.setLinesVisible(true);
		lstRes.setHeaderVisible(true);
		lstDest.setLinesVisible(true);
		lstDest.setHeaderVisible(true);
		
		// add row drag-dropper
		new rowDragger(lstRes);
		new rowDragger(lstDest);
		
		pack();
		getParent().layout(true);
	}
	
	public void fill()
	{		
		// Without a task there is no script engine to call, so nothing is filled.
		if (task==null) return;

		try{
			// The resource filler runs before the destination filler. Each receives this selector
			// as its only argument, and a null filler object skips that call.
			if (resFillerObj!=null)
				task.getScriptEngine().callObjectMethod(resFillerObj, resFillerFunc, new Object[] {this});
			if (destFillerObj!=null)
				task.getScriptEngine().callObjectMethod(destFillerObj, destFillerFunc, new Object[] {this});
		} catch (Exception e) 
		{
		}
	}
	
	public void addRes(Object ID, String sTxt)
	{
		// Writes to column 0, the single column. ID is kept as the row's data and comes back from
		// getRes or getDest.
		TableItem ti = new TableItem(lstRes, SWT.NONE);
		ti.setText(0, sTxt);
		ti.setData(ID);
	}
	
	public void addDest(Object ID, String sTxt)
	{
		TableItem ti = new TableItem(lstDest, SWT.NONE);
		ti.setText(0, sTxt);
		ti.setData(ID);
	}
	
	public Object[] getRes()
	{
		// Data comes back in table row order. Rows added with a null ID give null entries, and an
		// empty table gives a zero-length array.
		TableItem[] tis = lstRes.getItems();
		Object[] ret = new Object[tis.length];
		for (int nItm=0; nItm<tis.length; nItm++)
			ret[nItm] = tis[nItm].getData();
		return ret;
	}

	public Object[] getDest()
	{
		TableItem[] tis = lstDest.getItems();
		Object[] ret = new Object[tis.length];
		for (int nItm=0; nItm<tis.length; nItm++)
			ret[nItm] = tis[nItm].getData();
		return ret;
	}
	
	
	public void setResText(String sText)
	{
		// Relies on the single column created in addControls being at index 0.
		lstRes.getColumns()[0].setText(sText);
	}
	
	public void setDestText(String sText)
	{
		lstDest.getColumns()[0].setText(sText);
	}
	
	
}
