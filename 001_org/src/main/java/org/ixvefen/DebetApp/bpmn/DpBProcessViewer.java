/*
 * Read-only GEF editor that displays a BPMN diagram. The constructor activates a tool that does
 * nothing, so the diagram is only shown. setInput builds the model either from a
 * DpBProcessEditorInput or by parsing the XML file behind a file editor input.
 * configureGraphicalViewer installs a freeform root and the edit part factory, and
 * initializeGraphicalViewer hands the model to the viewer, so setInput has to run before the
 * viewer is created.
 */
package org.ixvefen.DebetApp.bpmn;

import java.io.File;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.FreeformGraphicalRootEditPart;
import org.eclipse.gef.tools.AbstractTool;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DpBProcessViewer extends GraphicalEditor{
	
		private DpBPMNDiagram bpmnDiagram;
		
		/**
		 * Tool with a null command name and no overridden handlers, made the active tool in the
		 * constructor so no editing tool is in use.
		 */
		public class DoNothingTool extends AbstractTool
		{
			protected String getCommandName() {
				return null;
			}			
		}
		
		
		public DpBProcessViewer()
		{
			setEditDomain(new DefaultEditDomain(this));	
			getEditDomain().setActiveTool(new DoNothingTool());
		}
		
		public DpBPMNDiagram getModel() {
			return bpmnDiagram;
		}	
		

		protected void configureGraphicalViewer() {
			super.configureGraphicalViewer();
			GraphicalViewer viewer = getGraphicalViewer();
			viewer.setRootEditPart(new FreeformGraphicalRootEditPart());
			viewer.setEditPartFactory(new DpBPMNEditPartFactory());
		}

		@Override
		public void doSave(IProgressMonitor monitor) {			
		}

		@Override
		protected void initializeGraphicalViewer() {
			getGraphicalViewer().setContents(getModel());					
		}
		
		@Override
		protected void setInput(IEditorInput input) 
		{
			// This input already carries a built diagram, and the diagram's text becomes the part
			// name.
			if(input instanceof DpBProcessEditorInput)
			{
				bpmnDiagram = ((DpBProcessEditorInput)input).getDiagram();
				super.setInput(input);
				setPartName(bpmnDiagram.getText());				
			}
			else
			{
				// Any other input must be an IFileEditorInput; its file is read from its local
				// filesystem location and parsed into a fresh diagram.
				bpmnDiagram = new DpBPMNDiagram();	
				super.setInput(input);
				IFile file = ((IFileEditorInput)input).getFile();
				File fl =  file.getLocation().toFile();
				Document doc = DebetApp.openXmlFile(fl.getAbsolutePath());
		
				Element root = doc.getDocumentElement();		
				// A document without a root element leaves the diagram empty.
				if(root!=null)
				{
					bpmnDiagram.fromXML(root);
				}
						
				setPartName(file.getName());
			}
		}		
	
}
