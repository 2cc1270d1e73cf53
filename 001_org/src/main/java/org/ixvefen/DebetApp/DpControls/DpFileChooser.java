/*
 * Opens a file dialog on the inherited button and writes the chosen path, or only its file name
 * after showFileNameOnly(true), into the text field, then validates.
 */
package org.ixvefen.DebetApp.DpControls;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

public class DpFileChooser extends DpDirChooser{
FileDialog fd;

boolean sfnOnly = false;

public DpFileChooser(Composite parent){
	super(parent);
	fd = new FileDialog(getShell());
}

public DpFileChooser(Composite parent, int style){
	super(parent);
	fd = new FileDialog(getShell(), style);
}


protected void onBtnClick(){

	String sFile = fd.open();
	if (sFile != null) {
		if(!sfnOnly)
			text.setText(sFile);
		else
			text.setText(getFileName(sFile));
	}	
	// Also runs when the dialog is cancelled and the text is unchanged.
	validate();
}

public void setFilterExtensions(String[] sExt){
	fd.setFilterExtensions(sExt);
}

public void setFilterNames(String[] sNameExt){
	fd.setFilterNames(sNameExt);
}

public void setFilterPath(String filterPath){
	fd.setFilterPath(filterPath);
}

/**
 * Cuts at the last '/', or at the last '\' when there is no '/'; C:\a\b.txt gives b.txt, and a
 * name with neither is returned whole.
 */
private String getFileName(String fPuth){
	int i = fPuth.lastIndexOf("/");
	if(i == -1)
		i = fPuth.lastIndexOf("\\");
	if(i != -1)
		return fPuth.substring(i+1);
	return fPuth;
}

public void showFileNameOnly(boolean arg){
	sfnOnly = arg;	
}
}
