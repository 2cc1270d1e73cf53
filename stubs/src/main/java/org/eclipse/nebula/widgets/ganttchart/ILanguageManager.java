// Stand-in for Nebula ganttchart's ILanguageManager (not served by any registry): the texts of the event
// tooltips; written from its implementer DpGanttChartLanguageManager.
package org.eclipse.nebula.widgets.ganttchart;

public interface ILanguageManager {
	String getRevisedText();

	String getPlannedText();

	String getDaysText();

	String getDaysPluralText();

	String getPercentCompleteText();
}
