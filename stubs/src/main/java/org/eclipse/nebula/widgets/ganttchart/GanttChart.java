// Stand-in for Nebula ganttchart's GanttChart, old API (not served by any registry): the chart widget that
// holds the GanttComposite, its settings and the IGanttEventListeners; written from its callers
// (DpGanttChart, DpGanttEvent). The colour and paint managers are taken but not used.
package org.eclipse.nebula.widgets.ganttchart;

import java.util.ArrayList;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class GanttChart extends Composite {
	final DefaultSettings settings;
	final ArrayList<IGanttEventListener> listeners = new ArrayList<IGanttEventListener>();
	private final GanttComposite composite;

	public GanttChart(Composite parent, int style, DefaultSettings settings, Object colorManager,
			Object paintManager, ILanguageManager languageManager) {
		super(parent, style);
		this.settings = settings != null ? settings : new DefaultSettings();
		setLayout(new FillLayout());
		composite = new GanttComposite(this);
	}

	public GanttComposite getGanttComposite() {
		return composite;
	}

	public void addGanttEventListener(IGanttEventListener listener) {
		listeners.add(listener);
	}
}
