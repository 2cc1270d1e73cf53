// Stand-in for Nebula ganttchart's DefaultSettings (not served by any registry): the settings the chart reads
// (date formats, tooltip template, delete option); written from its caller DpGanttChart, which overrides them.
package org.eclipse.nebula.widgets.ganttchart;

public class DefaultSettings {
	public String getDateFormat() {
		return "MM/dd/yyyy";
	}

	public String getHourDateFormat() {
		return "MM/dd/yyyy HH:mm";
	}

	public String getDefaultAdvancedTooltipText() {
		return "#name#\n#sd# - #ed# (#days#)\n#pc#%";
	}

	public boolean showDeleteMenuOption() {
		return true;
	}
}
