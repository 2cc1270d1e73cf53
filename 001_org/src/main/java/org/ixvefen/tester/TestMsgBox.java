/*
 * Stands in for a dialog during tests by answering automatically: the constructor logs the caption
 * and message to the test writer, and open picks the reply from the mode letters without showing
 * anything.
 */
package org.ixvefen.tester;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpMsgBox;
import org.eclipse.swt.widgets.Shell;

public class TestMsgBox extends DpMsgBox 
{

	public TestMsgBox(Shell par, String sMod, String sMsg, String sCapt) 
	{
		super(par, sMod, sMsg, sCapt, "" ); //$NON-NLS-1$

		DebetApp.getDefault().getTest().writeMsg( "MsgBox (" + sCapt + "): " + sMsg ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void open() 
	{
	    Object OK=null;
		Object NO=null;

		// pick the answer from the mode letters instead of showing a dialog
		for (int j=0; j< mode.length(); j++)
		{
			switch(mode.charAt(j))
			{
				case '+': OK='+';	break;
				case '-': OK='-';	break;
				case 'a': OK='a';	break;	
				case 'c': NO='c';	break;	
				case 'i': NO='i';	break;	
				case 'k': NO='k';	break;	
				case 'n': NO='n';	break;	
				case 'o': OK='o';	break;	
				case 'q': NO='q';	break;	
				case 'r': NO='r';	break;	
				case 't': OK='t';	break;	
				case 'y': OK='y';	break;	
			}
		}
		// For mode "ny" the result is "y"; if mode holds no known letter, sRet keeps its previous
		// value.
		if (OK!=null)
			sRet=OK.toString();
		else
			if (NO!=null)
				sRet=NO.toString();
	}

}
