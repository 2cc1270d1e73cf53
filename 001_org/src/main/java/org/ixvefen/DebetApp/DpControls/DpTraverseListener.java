package org.ixvefen.DebetApp.DpControls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

/* INVIO (senza CTRL) su testo, combo, check e radio passa al controllo successivo
 * invece di eseguire il comando di default; PAGGIU/PAGSU sui bottoni non radio
 * passano al controllo successivo/precedente
 */
public class DpTraverseListener implements TraverseListener {

	public void keyTraversed(TraverseEvent e) {
		if(e.detail==SWT.TRAVERSE_RETURN && e.stateMask!=SWT.CTRL) {
			if (e.widget instanceof Text) {((Text)e.widget).traverse(SWT.TRAVERSE_TAB_NEXT); e.doit=false;}
			if (e.widget instanceof Combo) {((Combo)e.widget).traverse(SWT.TRAVERSE_TAB_NEXT); e.doit=false;}
			if (e.widget instanceof Button && ((((Button)e.widget).getStyle() & SWT.CHECK) !=0 || (((Button)e.widget).getStyle() & SWT.RADIO) !=0) ) 
				{((Button)e.widget).traverse(SWT.TRAVERSE_TAB_NEXT); e.doit=false;}
		}
		
		if (e.detail==SWT.TRAVERSE_PAGE_NEXT && e.widget instanceof Button  && (((Button)e.widget).getStyle() & SWT.RADIO) ==0 ) 
			{((Button)e.widget).traverse(SWT.TRAVERSE_TAB_NEXT); e.doit=false;}
		
		if (e.detail==SWT.TRAVERSE_PAGE_PREVIOUS && e.widget instanceof Button  && (((Button)e.widget).getStyle() & SWT.RADIO) ==0 ) 
			{((Button)e.widget).traverse(SWT.TRAVERSE_TAB_PREVIOUS); e.doit=false;}
	}

}
