/*
 * Gantt chart bar that passes its name, start and end dates and percent complete straight to
 * GanttEvent.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.Calendar;

import org.eclipse.nebula.widgets.ganttchart.GanttChart;
import org.eclipse.nebula.widgets.ganttchart.GanttEvent;

/**
 * Event (bar) of the DpGanttChart
 */
public class DpGanttEvent extends GanttEvent {
	public DpGanttEvent(GanttChart chart, String name, Calendar start, Calendar end, int percentComplete) {
		super(chart, name, start, end, percentComplete);
	}
}
