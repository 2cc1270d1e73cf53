/*
 * Context action that opens the script file belonging to one selected task element in a diagram
 * editor. calculateEnabled enables it only when a single edit part is selected and its model is a
 * DpTaskObject. run passes that object's ID to openFileByID, which looks for a file named ID.js
 * next to the edited diagram and opens it. If no such file is found, openFileByID creates it from
 * a template found under the workspace root and then opens it. init supplies the label, the
 * tooltip and the action id.
 */
package org.ixvefen.DebetApp.bpmn.actions;

import java.io.File;
import java.io.FileInputStream;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.bpmn.model.DpTaskObject;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

public class EditSourceAction extends SelectionAction {

	/**
	 * Assigned to the action in init through setId.
	 */
	public static String ID = "org.ixvefen.bpmn.editsource";

	public EditSourceAction(IWorkbenchPart part) {
		super(part);
	}


	
	@Override
	protected boolean calculateEnabled() {
		// All three conditions must hold; an empty or multiple selection, or a selected part with
		// another model, disables the action.
		if (getSelectedObjects().size() == 1) {		
			if (getSelectedObjects().get(0) instanceof EditPart){
				EditPart part = (EditPart)getSelectedObjects().get(0);				
				if (part.getModel() instanceof DpTaskObject){			
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void run() {
		try{
			// The casts and get(0) repeat calculateEnabled's checks; if the selection no longer
			// fits, the exception is caught and ends in a beep instead of opening a file.
			EditPart part = (EditPart) getSelectedObjects().get(0);
			DpTaskObject taskObject = (DpTaskObject) part.getModel();
			openFileByID(taskObject.getID());
	
		}
		catch (ClassCastException e) {
			Display.getCurrent().beep();
		}
		catch (IndexOutOfBoundsException e) {
			Display.getCurrent().beep();
		}
		
		super.run();
	}

	
	/**
	 * Returns silently unless the part is an editor whose input is a FileEditorInput, because the
	 * script is located relative to that file's folder. Example: ID 42 looks for 42.js in the
	 * diagram's folder.
	 */
	protected void openFileByID(long ID) {
		if (!(getWorkbenchPart() instanceof IEditorPart ))
			return;
		
		IEditorPart ep = (IEditorPart)getWorkbenchPart();
		if (!(ep.getEditorInput() instanceof FileEditorInput))
			return;

		FileEditorInput fei = (FileEditorInput)ep.getEditorInput();
		
		IResource res = fei.getFile().getParent().findMember(String.valueOf(ID)+".js");

		if ((res!=null) && (res instanceof IFile)){
			try{
				IDE.openEditor(getWorkbenchPart().getSite().getPage(), (IFile)res);
			}
			catch (PartInitException e) {
				e.printStackTrace();
			}
		
		}else{
			
			IContainer cont = fei.getFile().getParent();
			
			// A new file is created only when the parent is a folder; a diagram stored directly in
			// a project root gets no new file.
			if (cont instanceof IFolder ){
			
				IFolder folder = (IFolder)cont;
										
				IPath path = new Path(String.valueOf(ID)+".js");
				IFile newFile = folder.getFile(path);
			
				IProgressMonitor pm = DebetApp.getWindowConfigurer()
				.getActionBarConfigurer().getStatusLineManager()
				.getProgressMonitor();
				
				IPath pathTemplate = new Path("JDebet/Source/template/empty.js");						
				// The template path is resolved from the workspace root, the parent of the new
				// file's project.
				IResource resTmpl = newFile.getProject().getParent().findMember(pathTemplate);
				
				try{
					// Any exception while reading the template, creating the file or opening the
					// editor is printed, and no editor is opened.
					FileInputStream fis = new FileInputStream(new File(resTmpl.getLocationURI()));				
					newFile.create(fis, true, pm);
					IDE.openEditor(getWorkbenchPart().getSite().getPage(), newFile);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	
	@Override
	protected void init() {
		super.init();
		setText(Messages.getString("EditSourceAction.HANDLER"));
		setToolTipText(Messages.getString("EditSourceAction.EDIT_HANDLER"));
		setId(EditSourceAction.ID);
	}




}
