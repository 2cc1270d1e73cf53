/*
 * Shows a DpPoolObject as a pool figure and reuses the diagram part's handling of model children.
 * Child elements go into the pool figure's freeform content area. The pool's own bounds come from
 * refreshVisuals, which stacks the diagram's pools vertically. Bounds are recomputed whenever the
 * pool's text or size changes.
 */
package org.ixvefen.DebetApp.bpmn.parts;

import java.beans.PropertyChangeEvent;
import java.util.List;

import org.ixvefen.DebetApp.bpmn.DpBPMNDiagram;
import org.ixvefen.DebetApp.bpmn.figures.DpPoolFigure;
import org.ixvefen.DebetApp.bpmn.model.DpModelElement;
import org.ixvefen.DebetApp.bpmn.model.DpPoolObject;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ShortestPathConnectionRouter;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.LayerConstants;

public class DpPoolEditPart extends DpBPMNDiagramEditPart {
	private DpPoolObject getCastedModel() {
		return (DpPoolObject) getModel();
	}

	@Override
	protected IFigure createFigure() {
		final DpPoolFigure figure = new DpPoolFigure();
		// A freeform layout lets the pool's children sit at their own coordinates in the content
		// area.
		figure.getContext().setLayoutManager(new FreeformLayout());
		final ConnectionLayer connLayer = (ConnectionLayer) getLayer(LayerConstants.CONNECTION_LAYER);

		// The router routes connections around the figures inside this pool figure. It is set on
		// the viewer's connection layer, so creating each pool figure replaces whatever router was
		// there before.
		connLayer.setConnectionRouter(new ShortestPathConnectionRouter(figure));
		return figure;

	}

	@Override
	public IFigure getContentPane() {
		return ((DpPoolFigure) getFigure()).getContext();
	}

	@Override
	protected List getModelChildren() {
		return getCastedModel().getChildren();
	}

	@Override
	protected void refreshVisuals() {
		// Pools are stacked vertically: 2 from the top, 10 between preceding pools
		int yPos = 2;
		// For example, if pools of height 100 and 150 come before this one in the diagram's child
		// list, yPos = 2 + (100+10) + (150+10) = 272. Non-pool children add nothing.
		final DpBPMNDiagramEditPart parentPart = (DpBPMNDiagramEditPart) getParent();
		final DpBPMNDiagram diagram = (DpBPMNDiagram) parentPart.getModel();
		final List<DpModelElement> listChildren = diagram.getChildren();
		for (final DpModelElement child : listChildren) {
			if (!(child instanceof DpPoolObject)) {
				continue;
			}
			// The loop stops at this pool. If the pool is not in the list, yPos ends up counting
			// every pool.
			if (child == getCastedModel()) {
				break;
			}

			yPos += ((DpPoolObject) child).getSize().height + 10;

		}
		if (getFigure() instanceof DpPoolFigure) {
			((DpPoolFigure) getFigure()).setText(getCastedModel().getText());
		}

		final Dimension size = getCastedModel().getSize();
		final int width = size.width;
		final int height = size.height;

		// x,y,width,height

		parentPart.setLayoutConstraint(this, getFigure(), new Rectangle(2, yPos, width, height));

	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		final String prop = event.getPropertyName();
		// Only text and size changes trigger a re-layout here, and the event is still passed on to
		// the superclass.
		if ("Pool.Text".equals(prop) || "Pool.Size".equals(prop)) {
			refreshVisuals();
		}
		super.propertyChange(event);
	}

}
