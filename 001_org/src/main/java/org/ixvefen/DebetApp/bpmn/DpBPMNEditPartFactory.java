package org.ixvefen.DebetApp.bpmn;

import org.ixvefen.DebetApp.bpmn.model.DpConnection;
import org.ixvefen.DebetApp.bpmn.model.DpPoolObject;
import org.ixvefen.DebetApp.bpmn.parts.DpBPMNDiagramEditPart;
import org.ixvefen.DebetApp.bpmn.parts.DpConnectionEditPart;
import org.ixvefen.DebetApp.bpmn.parts.DpPoolEditPart;
import org.ixvefen.DebetApp.bpmn.parts.DpTaskObjectEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

/**
 *	Factory классов для редактирования элементов модели
 *	Фабрика задаёт связь между моделью и ее отображением.
 *
 *	Все классы EditPart для BPMN смотри в пакете: org.ixvefen.DebetApp.bpmn.parts
 *	Чтобы добавить новый класс EditPart для новой фигуры, его нужно добавить в эту фабрику.
 */
public class DpBPMNEditPartFactory implements EditPartFactory {
	public EditPart createEditPart(EditPart context, Object modelElement) {
		EditPart part = getPartForElement(modelElement);
		if (part != null) part.setModel(modelElement);
		return part;
	}
	
	private EditPart getPartForElement(Object modelElement) {
		if (modelElement instanceof DpBPMNDiagram)
			return new DpBPMNDiagramEditPart();
		
		if (modelElement instanceof DpConnection)
			return new DpConnectionEditPart();
		
		if (modelElement instanceof DpPoolObject)
			return new DpPoolEditPart();
		
		return new DpTaskObjectEditPart();		
	}
}
