/*
 * Forwards SWT widget selections into script code: widgetSelected calls the stored script object's
 * widgetSelected function through the JSEngine, passing the selected widget.
 */
package org.ixvefen.utils;

import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class DpSelectionAdapter 
	extends SelectionAdapter 
{
		  
	private JSEngine engine;
	private Object scriptObject;
	
	public DpSelectionAdapter(JSEngine engine, Object scrObject){
		this.engine = engine;
		this.scriptObject = scrObject;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		engine.callObjectMethod(scriptObject, "widgetSelected", new Object[]{e.widget});
	}
	
}
