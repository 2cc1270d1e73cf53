/*
 * Wraps a Nebula SWT GanttChart as an IDpInputControl. An anonymous DefaultSettings sets the date
 * formats, builds localized tooltip text, keeps the header locked and supplies the delete-menu
 * flag, and a key listener adds Ctrl+plus/minus zoom. Chart events reach script callbacks through
 * DpGanttEventListener instances added by addGanttEventHandler. Callers build content with
 * addSection and addEvent, which hand the wrapped chart to the new section or event. The mask,
 * value, validation and setVisible members do no work here, and their getters return null.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.nebula.widgets.ganttchart.DefaultSettings;
import org.eclipse.nebula.widgets.ganttchart.GanttChart;
import org.eclipse.nebula.widgets.ganttchart.GanttSection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Class provides system gannt chart control using javascript functions as
 * callbacks
 * 
 * 
 */
public class DpGanttChart implements IDpInputControl {
	/**
	 * Created once in the constructor; every other method reaches the SWT widget through this
	 * field.
	 */
	GanttChart ganttChart = null;
	/**
	 * Read by the settings' showDeleteMenuOption each time the chart asks, so the current value is
	 * used rather than one fixed at construction.
	 */
	boolean isShowDeleteMenuOption = false;

	public DpGanttChart(Composite parent, int style) {
		// Dates show as day/month/year with a 24-hour time variant, and the header stays fixed
		// during vertical scrolling.
		DefaultSettings ds = new DefaultSettings() {
			public String getDateFormat() {
				return "dd/MM/yyyy";
			}

			public String getHourDateFormat() {
				return "dd/MM/yyyy HH:mm";
			}

			// Tooltip for events with revised dates: a revised line and a planned line, each with
			// a day count, then percent complete. Labels come from the language manager, and the
			// #...# tokens and backslash codes are passed through unchanged.
			public String getDefaultAdvancedTooltipTextExtended() {

				StringBuffer buf = new StringBuffer();
				buf.append("\\ce");
				buf.append(DpGanttChartLanguageManager.getInstance()
						.getRevisedText());
				buf.append(": #rs# - #re# (#reviseddays# ");
				buf.append(DpGanttChartLanguageManager.getInstance()
						.getDaysPluralText());
				buf.append(")\n");

				buf.append("\\c100100100");
				buf.append(DpGanttChartLanguageManager.getInstance()
						.getPlannedText());
				buf.append(": #sd# - #ed# (#days# ");
				buf.append(DpGanttChartLanguageManager.getInstance()
						.getDaysText());
				buf.append(")\n");

				buf.append("#pc#");
				buf.append(DpGanttChartLanguageManager.getInstance()
						.getPercentCompleteText());

				return buf.toString();
			}

			// Same layout as the extended tooltip without the revised line.
			public String getDefaultAdvancedTooltipText() {

				StringBuffer buf = new StringBuffer();

				buf.append("\\ce");

				buf.append(DpGanttChartLanguageManager.getInstance()
						.getPlannedText());
				buf.append(": #sd# - #ed# (#days# ");
				buf.append(DpGanttChartLanguageManager.getInstance()
						.getDaysPluralText());
				buf.append(")\n");

				buf.append("\\c100100100#pc#");

				buf.append(DpGanttChartLanguageManager.getInstance()
						.getPercentCompleteText());
				return buf.toString();
			}

			public boolean showDeleteMenuOption() {
				return isShowDeleteMenuOption;
			}

			public boolean lockHeaderOnVerticalScroll() {
				return true;
			}
		};
		// The same language manager that supplies the tooltip labels is also handed to the chart
		// itself.
		ganttChart = new GanttChart(parent, style, ds, null, null,
				DpGanttChartLanguageManager.getInstance());
		// The listener sits on the inner Gantt composite, so the zoom keys act only while it has
		// keyboard focus, and both checks need Ctrl in the state mask.
		ganttChart.getGanttComposite().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				boolean isCtrlPress = (e.stateMask & SWT.CTRL) != 0;
				if (isCtrlPress && e.character == '+') {
					zoomIn();
				}
				if (isCtrlPress && e.character == '-') {
					zoomOut();
				}
			}
		});
	}

	public void setLayoutData(GridData ld) {
		if (ganttChart != null)
			ganttChart.setLayoutData(ld);
	}

	/**
	 * Adds event handler to gantt chart control
	 * 
	 * @param handler
	 *            - current object
	 * @param func
	 *            - function for callback
	 */
	public void addGanttEventHandler(Object handler, String func) {
		// creating listeners
		ganttChart.addGanttEventListener(new DpGanttEventListener(handler, func));
	}

	/**
	 * @see IDpInputControl
	 */

	// not supplied for gancC
	public void setMask(String mask) {
	}

	public String getMask() {
		return null;
	}

	// not supplied for gancC
	public void setValidate(boolean doValidate) {

	}

	// not supplied for gancC
	public void setValue(Object obj) {

	}

	// not supplied for gancC
	public void setVisible(boolean en) {

	}

	public Object getValue() {
		return null;
	}

	/**
	 * @return - true or false for control
	 */
	public boolean isEnabled() {

		// Disposal is tested before isEnabled because SWT widgets throw once disposed; a missing
		// or disposed chart counts as disabled.
		if (ganttChart != null && !ganttChart.isDisposed()
				&& ganttChart.isEnabled())
			return true;
		return false;

	}

	/**
	 * @return - is control visible
	 */
	public boolean isVisible() {

		if (ganttChart != null && !ganttChart.isDisposed()
				&& ganttChart.isVisible())
			return true;
		else
			return false;

	}

	/**
	 * Disables/enables control
	 * 
	 * @param en
	 *            - disable/enable flag
	 * 
	 */
	public void setEnabled(boolean en) {
		if (ganttChart != null && !ganttChart.isDisposed())
			ganttChart.setEnabled(en);
	}

	/**
	 * Sets focus to control
	 * 
	 * @return true if focus success, false otherwise
	 */
	public boolean setFocus() {
		if (ganttChart != null && !ganttChart.isDisposed())
			return ganttChart.setFocus();
		else
			return false;
	}

	/**
	 * Returns widget
	 * 
	 * @return widget
	 */
	public Control getCtrl() {
		return ganttChart;
	}

	/**
	 * Returns data attached to control
	 * 
	 * @return associated data
	 */
	public Object getData(String key) {
		// Unlike the state methods, the data accessors have no disposal check, so they throw if
		// the widget has been disposed.
		return getCtrl().getData(key);
	}

	public Object getData() {
		return getCtrl().getData();
	}

	/**
	 * Sets associated data to control
	 * 
	 * @param key
	 *            - data key
	 * @param data
	 *            - associated data
	 */
	public void setData(String key, Object data) {
		getCtrl().setData(key, data);
	}

	public void setData(Object data) {
		getCtrl().setData(data);
	}

	public void removeAll(){
		// Same call as clearChart.
		ganttChart.getGanttComposite().clearChart();
	}
	
	/**
	 * Each Date is copied into a Calendar in the default time zone, and a null date makes setTime
	 * throw NullPointerException. The chart, name, both calendars and the percent value go
	 * unchanged to DpGanttEvent.
	 */
	public DpGanttEvent addEvent(String name,Date bdat,Date edat,int percentComplite){
		Calendar startCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();
		
		startCal.setTime(bdat);
		endCal.setTime(edat);
		
		DpGanttEvent event = new DpGanttEvent(this.ganttChart,name,startCal,endCal,percentComplite);
		return event;
	}
	
	public GanttSection addSection(String text){
		// The section is built against the wrapped chart with the given text.
		return new GanttSection(ganttChart, text);
	}
	
	public void clearChart(){
		ganttChart.getGanttComposite().clearChart();
	}
	
	public void zoomIn(){
		ganttChart.getGanttComposite().zoomIn(true);
	}
	public void zoomOut(){
		ganttChart.getGanttComposite().zoomOut(true);
	}
}
