/*
 * Builds a JFace wizard from an XML form file and lets a script object steer it. addPages parses
 * the file through the dialog builder, makes one DpWizardPage per WizardPage element, registers
 * each page and the wizard itself in the task, then runs the builder's scripts. Once a script
 * handler is set, the wizard callbacks ask the task's script engine whether the handler has a
 * function of the same name and call it. A result of the expected type is used; otherwise the
 * Wizard default applies. Script exceptions are swallowed, and each callback picks its own
 * fallback.
 */
package org.ixvefen.DebetApp.wizards;

import java.io.File;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.IDpInputControl;
import org.ixvefen.DebetApp.DpTask;
import org.ixvefen.DebetApp.DpXMLDialogBuilder;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpWizard extends Wizard implements IPageChangedListener,
		IPageChangingListener {
	String xmlFileName = "";
	File xmlFile = null;
	DpTask task = null;
	DpXMLDialogBuilder dlgBuilder = null;
	Object scriptHandler = null;

	/**
	 * The wizard is registered under "FORM" so task code can reach it. The "language" parameter is
	 * cast to Integer, so any other type there throws ClassCastException.
	 */
	public DpWizard(DpTask task, String xmlFileName) {
		this.task = task;
		this.xmlFileName = xmlFileName;
		this.xmlFile = new File( xmlFileName );
		this.dlgBuilder = new DpXMLDialogBuilder( task );
		this.dlgBuilder.setLanguage( (Integer)DebetApp.getDefault().getPar( "language" ) );
		task.AddObject( "FORM", this );
	}

	public DpTask getTask() {
		return task;
	}

	/**
	 * Pages are added in the document order of WizardPage elements, which is also the default
	 * next/previous order. Both listener casts need the container to be a WizardDialog; any other
	 * container throws ClassCastException.
	 */
	public void addPages() {
		dlgBuilder.parse( xmlFile );
		Element e = dlgBuilder.getFormElement();
		/**
		 * Add pages to the wizard
		 */
		NodeList nl = e.getElementsByTagName( "WizardPage" );
		for ( int i=0; i< nl.getLength(); i++ ) {
			Element xmlPage = (Element)nl.item( i );
			// A missing ID attribute yields an empty string, which then serves as both the page
			// name and the task key.
			String ID = xmlPage.getAttribute( "ID" );
			DpWizardPage page = new DpWizardPage( ID, this, xmlPage );
			task.AddObject( ID, page);
			addPage( page );
		}
		// Scripts run only after every page has been handed to the task under its ID.
		dlgBuilder.runScripts();
		super.addPages();
		((WizardDialog)getContainer()).addPageChangedListener( this );
		((WizardDialog)getContainer()).addPageChangingListener( this );
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#createPageControls(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPageControls(Composite pageContainer) {
		// The base class first builds the controls of all pages, then onPageCreated is called once
		// with no arguments. A script error is ignored.
		super.createPageControls(pageContainer);
		if( scriptHandler != null ) {
			try {
				if( task.getScriptEngine().hasFunction( scriptHandler, "onPageCreated" ) ) {
					task.getScriptEngine().callObjectMethod( scriptHandler, "onPageCreated", new Object[0] );
				}
			} catch (Exception e) {
			}

		}
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#getStartingPage()
	 */
	public IWizardPage getStartingPage() {
		if( scriptHandler != null ) {
			try {
				// A non-page result or a script error falls back to the base starting page, which
				// is the first page added.
				if( task.getScriptEngine().hasFunction( scriptHandler, "getStartingPage" ) ) {
					Object ret =  task.getScriptEngine().callObjectMethod( scriptHandler, "getStartingPage", new Object[0] );
					if( ret != null && ret instanceof IWizardPage ) {
						return ( IWizardPage )ret;
					}
				}
			} catch (Exception e) {
				super.getStartingPage();
			}
		}
		return super.getStartingPage();
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#canFinish()
	 */
	public boolean canFinish() {
		// A script error returns false, so Finish stays disabled. A non-Boolean result falls
		// through to the base rule, which needs every page complete.
		if( scriptHandler != null ) {
			try {
				if( task.getScriptEngine().hasFunction( scriptHandler, "canFinish" ) ) {
					Object ret =  task.getScriptEngine().callObjectMethod( scriptHandler, "canFinish", new Object[0] );
					if( ret instanceof Boolean ) {
						return ( ( Boolean )ret ).booleanValue(); 
					}
				}
			} catch (Exception e) {
				return false;
			}
		}
		return super.canFinish();
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish() {
		// The wizard closes only when the handler's performFinish returns Boolean true. No
		// handler, no such function, a non-Boolean result or an error all return false, so the
		// dialog stays open.
		if( scriptHandler != null ) {
			try {
				if( task.getScriptEngine().hasFunction( scriptHandler, "performFinish" ) ) {
					Object ret =  task.getScriptEngine().callObjectMethod( scriptHandler, "performFinish", new Object[0] );
					if( ret instanceof Boolean ) {
						return ( ( Boolean )ret ).booleanValue(); 
					}
					return false;	// this script must has retnval
				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#performCancel()
	 */
	public boolean performCancel() {
		// Returns true, which lets the dialog close, unless the script returns Boolean false.
		// Errors and non-Boolean results keep the default.
		if( scriptHandler != null ) {
			try {
				if( task.getScriptEngine().hasFunction( scriptHandler, "performCancel" ) ) {
					Object ret =  task.getScriptEngine().callObjectMethod( scriptHandler, "performCancel", new Object[0] );
					if( ret instanceof Boolean ) {
						return ( ( Boolean )ret ).booleanValue(); 
					}
				}
			} catch (Exception e) {
			}
		}
		return true;	// default - call wizardDialog close()
	}

	public DpXMLDialogBuilder getDialogBuilder() {
		return dlgBuilder;
	}

	public Object getScriptHandler() {
		return scriptHandler;
	}
	public void setScriptHandler(Object scriptHandler) {
		this.scriptHandler = scriptHandler;
	}

	public DpWizardPage getCurrentPage() {
		try {
			// Returns null when the cast or the container lookup throws, for example when the
			// current page is not a DpWizardPage.
			return (DpWizardPage)getContainer().getCurrentPage();
		} catch ( Exception e ) {
			return null;
		}
	}
	@Override
	public void pageChanged( PageChangedEvent event ) {
		if( scriptHandler != null ) {
			try {
				if( task.getScriptEngine().hasFunction( scriptHandler, "pageChanged" ) ) {
					// The event is the only argument, and the script's return value is ignored.
					task.getScriptEngine().callObjectMethod( scriptHandler, "pageChanged", new Object[]{event} );
				}
			} catch (Exception e) {
			}
		}
	}
	@Override
	public void handlePageChanging( PageChangingEvent event) {
		if( scriptHandler != null ) {
			try {
				if( task.getScriptEngine().hasFunction( scriptHandler, "handlePageChanging" ) ) {
					// The event object itself is passed to the script, so a script that sets its
					// doit field to false cancels the page change.
					task.getScriptEngine().callObjectMethod( scriptHandler, "handlePageChanging", new Object[]{event} );
				}
			} catch (Exception e) {
			}
		}
	}
	@Override
	public IWizardPage getNextPage( IWizardPage page ) {
		if( scriptHandler != null ) {
			try {
				if( task.getScriptEngine().hasFunction( scriptHandler, "getNextPage" ) ) {
					Object ret = task.getScriptEngine().callObjectMethod( scriptHandler, "getNextPage", new Object[]{page} );
					// Any other result, null included, falls back to the base next page in order
					// of addition.
					if( ret instanceof IWizardPage ) {
						return (IWizardPage)ret;
					}
				}
			} catch (Exception e) {
			}
		}
		return super.getNextPage( page );
	}

	//a null result from the script means there is no previous page
	@Override
	public IWizardPage getPreviousPage( IWizardPage page ) {
		if( scriptHandler != null ) {
			try {
				if( task.getScriptEngine().hasFunction( scriptHandler, "getPreviousPage" ) ) {
					Object ret = task.getScriptEngine().callObjectMethod( scriptHandler, "getPreviousPage", new Object[]{page} );
					if( ret == null ) {
						return null;
					}
					// Results that are neither null nor a page fall through to the base previous
					// page.
					if( ret instanceof IWizardPage ) {
						return (IWizardPage)ret;
					}
				}
			} catch (Exception e) {
			}
		}
		return super.getPreviousPage( page );
	}

	public void setCaption( String caption ) {
		setWindowTitle( caption );
	}

	public String getCaption() {
		return getWindowTitle();
	}

	public void setValid( Object oCtrl, Object obj, String sFunc )
	{
		// Controls that are not IDpInputControl are ignored without notice.
		if( oCtrl instanceof IDpInputControl ) {
			task.setValid( (IDpInputControl)oCtrl, obj, sFunc );
		}
	}

	public boolean runValid( Object oCtrl )
	{
		boolean isOk = true;
		// The result is whatever task.validate returns for the control.
		isOk = isOk & task.validate( oCtrl );
		return isOk;
	}

	public void close() {
		((WizardDialog)getContainer()).close();
	}

	public Object[] getControls() {
		// Returns the keys of the builder's control map, so scripts can list control IDs and then
		// fetch each one with getControl.
		return dlgBuilder.getControlMap().keySet().toArray();
	}

	public Object getControl( String sID ) {
		return dlgBuilder.getControlMap().get( sID );
	}
}
