/*
 * A wizard page whose content comes from its XML element. The page title comes from the element's
 * "title" attribute. The owning wizard's dialog builder builds the controls into a new composite.
 * Whether Next is enabled is decided by the wizard's script handler when it defines
 * canFlipToNextPage.
 */
package org.ixvefen.DebetApp.wizards;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpWizardPage extends WizardPage {
	DpWizard wizard = null;
	Element xmlPage = null;

	public DpWizardPage( String pageName, DpWizard wizard, Element xml ) {
		super( pageName );
		this.wizard = wizard;
		this.xmlPage = xml;
	}

	public void createControl( Composite parent ) {
		setTitle( DebetApp.UR( xmlPage.getAttribute( "title" ) ) );
		NodeList nl = xmlPage.getElementsByTagName( "Controls" );
		Composite mainCtrl = new Composite( parent, SWT.NULL );
		// Only the first Controls descendant of the page element is built; any later ones are
		// ignored.
		wizard.getDialogBuilder().buildCtrlArea( mainCtrl, (Element)nl.item( 0 ) );
		setControl( mainCtrl );
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizardPage#canFlipToNextPage()
	 */
	public boolean canFlipToNextPage() {
		// There is one handler for the whole wizard, and it is called with no arguments, so the
		// same function answers for every page. An error disables Next. A non-Boolean result falls
		// back to the base rule, which needs a complete page and a next page.
		if( wizard.getScriptHandler() != null ) {
			try {
				if( wizard.getTask().getScriptEngine().hasFunction( wizard.getScriptHandler(), "canFlipToNextPage" ) ) {
					Object ret =  wizard.getTask().getScriptEngine().callObjectMethod( wizard.getScriptHandler(), "canFlipToNextPage", new Object[0] );
					if( ret instanceof Boolean ) {
						return ( ( Boolean )ret ).booleanValue(); 
					}
				}
			} catch (Exception e) {
				return false;
			}
		}
		return super.canFlipToNextPage();
	}
}
