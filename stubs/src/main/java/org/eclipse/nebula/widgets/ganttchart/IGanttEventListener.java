// Stand-in for Nebula ganttchart's IGanttEventListener in its old 13-method form (not served by any
// registry); written from its implementer DpGanttEventListener.
package org.eclipse.nebula.widgets.ganttchart;

import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public interface IGanttEventListener {
	void eventDoubleClicked(GanttEvent event, MouseEvent me);

	void eventHeaderSelected(Calendar newlySelectedDate, List allSelectedDates);

	void eventPropertiesSelected(List events);

	void eventSelected(GanttEvent event, List allSelectedEvents, MouseEvent me);

	void eventsDeleteRequest(List events, MouseEvent me);

	void eventsMoveFinished(List events, MouseEvent me);

	void eventsMoved(List events, MouseEvent me);

	void eventsResizeFinished(List events, MouseEvent me);

	void eventsResized(List events, MouseEvent me);

	void lastDraw(GC gc);

	void zoomReset();

	void zoomedIn(int newZoomLevel);

	void zoomedOut(int newZoomLevel);
}
