/*
 * Contract for an edit control used with tables: callers attach SWT modify and traverse listeners,
 * set colours, font and grid layout, and show error text.
 */
package org.ixvefen.DebetApp.DpControls;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;

public interface IDpTableEditCtrl {
	public void addModifyListener(ModifyListener modifyListener);
	public void addTraverseListener(TraverseListener traverseListener);

	/**
	 * Reads the value back as an Object to pair with setValue, while getStringValue gives its text
	 * form.
	 */
	public Object getObjValue();
	public void setValue(Object value);

	public String getStringValue();
	
	public void setBackground(Color color);
	public void setForeground(Color color);
	public void setFont(Font font);
	
	public void showErr(String str);
	
	public void setLayoutData(GridData layoutData);	
}
