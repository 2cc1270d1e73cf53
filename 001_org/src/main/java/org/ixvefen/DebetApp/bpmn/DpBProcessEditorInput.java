/*
 * Editor input for a BPMN diagram held in memory, using the diagram's text as both its name and
 * its tooltip.
 */
package org.ixvefen.DebetApp.bpmn;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 *	Ввод редактора DpBProcessViewer: диаграмма BPMN в памяти
 */
public class DpBProcessEditorInput implements IEditorInput {
	private final DpBPMNDiagram diagram;

	public DpBProcessEditorInput(DpBPMNDiagram diagram) {
		this.diagram = diagram;
	}

	public DpBPMNDiagram getDiagram() {
		return diagram;
	}

	/**
	 * False keeps the input out of the recently opened list, and the null persistable below means
	 * it is not restored on restart.
	 */
	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return diagram.getText();
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return diagram.getText();
	}

	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
