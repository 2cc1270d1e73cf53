// Stand-in for Nebula ganttchart's GanttSection (not served by any registry): a titled row band of the chart;
// the events created after it are drawn under it; written from its caller DpGanttChart.
package org.eclipse.nebula.widgets.ganttchart;

public class GanttSection {
	final String name;

	public GanttSection(GanttChart chart, String name) {
		this.name = name;
		chart.getGanttComposite().addRow(this);
	}
}
