/*
 * Supplies the Nebula Gantt chart's tooltip texts. Each text is passed as a "Ukrainian|Russian"
 * pair to DebetApp.UR, which picks the variant for the program language.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.nebula.widgets.ganttchart.ILanguageManager;

/**
 * Texts of the DpGanttChart tooltips in the program's language
 */
public class DpGanttChartLanguageManager implements ILanguageManager {
	/**
	 * Created on the first getInstance() call and shared after that.
	 */
	private static DpGanttChartLanguageManager instance = null;

	public static DpGanttChartLanguageManager getInstance() {
		if (instance == null)
			instance = new DpGanttChartLanguageManager();
		return instance;
	}

	public String getRevisedText() {
		return DebetApp.UR("Змінено|Изменено");
	}

	public String getPlannedText() {
		return DebetApp.UR("Заплановано|Запланировано");
	}

	public String getDaysText() {
		return DebetApp.UR("дн.|дн.");
	}

	public String getDaysPluralText() {
		return DebetApp.UR("днів|дней");
	}

	public String getPercentCompleteText() {
		return DebetApp.UR("% виконано|% выполнено");
	}
}
