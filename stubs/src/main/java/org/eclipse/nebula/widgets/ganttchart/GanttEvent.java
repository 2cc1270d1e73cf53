// Stand-in for Nebula ganttchart's GanttEvent (not served by any registry): a named bar from a start to an
// end date with its percent complete, placed in the chart's next row; written from its callers
// (DpGanttChart, DpGanttEvent, DpGanttEventListener).
package org.eclipse.nebula.widgets.ganttchart;

import java.util.Calendar;

public class GanttEvent {
	private final String name;
	Calendar start, end;
	private final int percentComplete;

	public GanttEvent(GanttChart chart, String name, Calendar start, Calendar end, int percentComplete) {
		this.name = name;
		this.start = start;
		this.end = end;
		this.percentComplete = percentComplete;
		chart.getGanttComposite().addRow(this);
	}

	public String getName() {
		return name;
	}

	public Calendar getStartDate() {
		return start;
	}

	public Calendar getEndDate() {
		return end;
	}

	public int getPercentComplete() {
		return percentComplete;
	}
}
