/*
 * A WizardDialog that relabels its button bar once the base class has created it. The back, next,
 * finish, cancel and help buttons get text from Messages, passed through DebetApp.UR.
 */
package org.ixvefen.DebetApp.wizards;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class DpWizardDialog extends WizardDialog {
	public DpWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

	protected void createButtonsForButtonBar( Composite parent ) {
		super.createButtonsForButtonBar( parent );
		// Each button id is paired with one message key. getButton gives null for a button the bar
		// did not create, such as help when the wizard offers none, and that button is skipped.
		Button btn = getButton( 14 );
		if( btn != null ) {
			btn.setText( DebetApp.UR( Messages.getString( "DpWizardDialog.PREV" ) ) );
		}
		btn = getButton( 15 );
		if( btn != null ) {
			btn.setText( DebetApp.UR( Messages.getString( "DpWizardDialog.NEXT" ) ) );
		}
		btn = getButton( 16 );
		if( btn != null ) {
			btn.setText( DebetApp.UR( Messages.getString( "DpWizardDialog.FINISH" ) ) );
		}
		btn = getButton( 1 );
		if( btn != null ) {
			btn.setText( DebetApp.UR( Messages.getString( "DpWizardDialog.CANCEL" ) ) );
		}
		btn = getButton( 17 );
		if( btn != null ) {
			btn.setText( DebetApp.UR( Messages.getString( "DpWizardDialog.HELP" ) ) );
		}
	}
}
