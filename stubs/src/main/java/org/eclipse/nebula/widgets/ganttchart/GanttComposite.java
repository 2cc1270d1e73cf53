// Stand-in for Nebula ganttchart's GanttComposite (not served by any registry): draws a date header and one
// row per section or event (bar with its percent complete), selects, moves and resizes bars with the mouse,
// zooms, shows the settings' tooltip and fires the IGanttEventListener events; written from its caller DpGanttChart.
package org.eclipse.nebula.widgets.ganttchart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;

public class GanttComposite extends Canvas {
	private static final long DAY = 24L * 3600 * 1000;
	private static final int HEADER = 24, ROW = 22;
	/**
	 * Zoom here is an index 0 to 5 into these pixel widths of one day; zoomedIn and zoomedOut
	 * report that index, not Nebula's zoom-level constants.
	 */
	private static final int[] DAY_WIDTHS = { 4, 8, 16, 32, 64, 128 };
	private final GanttChart chart;
	private final ArrayList<Object> rows = new ArrayList<Object>();
	private int zoom = 3;
	private GanttEvent selected, dragged;
	private int dragMode, dragX, dragDays;
	private long dragStart, dragEnd, dragOrigin;

	GanttComposite(GanttChart chart) {
		super(chart, SWT.DOUBLE_BUFFERED);
		this.chart = chart;
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.MouseDown, this::mouseDown);
		addListener(SWT.MouseMove, this::mouseMove);
		addListener(SWT.MouseUp, e -> {
			if (dragged != null && dragDays != 0) {
				List<Object> l = Collections.singletonList(dragged);
				for (IGanttEventListener gl : listeners())
					if (dragMode == 1) gl.eventsMoveFinished(l, new MouseEvent(e)); else gl.eventsResizeFinished(l, new MouseEvent(e));
			}
			dragged = null;
		});
		addListener(SWT.MouseDoubleClick, e -> {
			GanttEvent ev = eventAt(e.x, e.y);
			if (ev != null) for (IGanttEventListener gl : listeners()) gl.eventDoubleClicked(ev, new MouseEvent(e));
		});
		addListener(SWT.MouseHover, e -> {
			GanttEvent ev = eventAt(e.x, e.y);
			setToolTipText(ev == null ? null : tooltip(ev));
		});
		addListener(SWT.KeyDown, e -> {
			// Delete requests come only from the Del key here, with a null MouseEvent; Nebula's
			// chart offers Delete in the event's right-click menu when showDeleteMenuOption is
			// true.
			if (e.keyCode == SWT.DEL && selected != null && chart.settings.showDeleteMenuOption())
				for (IGanttEventListener gl : listeners()) gl.eventsDeleteRequest(Collections.singletonList(selected), null);
		});
	}

	private List<IGanttEventListener> listeners() {
		return new ArrayList<IGanttEventListener>(chart.listeners);
	}

	void addRow(Object row) {
		rows.add(row);
		redraw();
	}

	public void clearChart() {
		rows.clear();
		selected = dragged = null;
		redraw();
	}

	public void zoomIn(boolean fire) {
		if (zoom == DAY_WIDTHS.length - 1) return;
		zoom++;
		redraw();
		if (fire) for (IGanttEventListener gl : listeners()) gl.zoomedIn(zoom);
	}

	public void zoomOut(boolean fire) {
		if (zoom == 0) return;
		zoom--;
		redraw();
		if (fire) for (IGanttEventListener gl : listeners()) gl.zoomedOut(zoom);
	}

	/**
	 * Nebula's chart scrolls to any date; this view never scrolls and starts at midnight one day
	 * before the earliest event, or before today with no events, and keeps dragOrigin during a
	 * drag so the view does not shift.
	 */
	private long viewStart() {
		if (dragged != null) return dragOrigin;
		long min = Long.MAX_VALUE;
		for (Object r : rows)
			if (r instanceof GanttEvent) min = Math.min(min, ((GanttEvent) r).start.getTimeInMillis());
		Calendar c = Calendar.getInstance();
		if (min != Long.MAX_VALUE) c.setTimeInMillis(min);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() - DAY;
	}

	private int xOf(long time, long origin) {
		return (int) ((time - origin) * DAY_WIDTHS[zoom] / DAY);
	}

	private Rectangle barOf(GanttEvent ev, int row, long origin) {
		int x1 = xOf(ev.start.getTimeInMillis(), origin), x2 = xOf(ev.end.getTimeInMillis(), origin) + DAY_WIDTHS[zoom];
		return new Rectangle(x1, HEADER + row * ROW + 4, Math.max(x2 - x1, 2), ROW - 8);
	}

	private GanttEvent eventAt(int x, int y) {
		int row = (y - HEADER) / ROW;
		if (y < HEADER || row >= rows.size() || !(rows.get(row) instanceof GanttEvent)) return null;
		GanttEvent ev = (GanttEvent) rows.get(row);
		Rectangle b = barOf(ev, row, viewStart());
		return x >= b.x - 4 && x <= b.x + b.width + 4 ? ev : null;
	}

	private String tooltip(GanttEvent ev) {
		SimpleDateFormat df = new SimpleDateFormat(chart.settings.getDateFormat());
		long days = (ev.end.getTimeInMillis() - ev.start.getTimeInMillis()) / DAY + 1;
		// A plain SWT tooltip replaces Nebula's formatted tooltip pop-up, so the \ce and
		// nine-digit \c codes of its markup are stripped from the text.
		return chart.settings.getDefaultAdvancedTooltipText().replaceAll("\\\\c(e|\\d{9})", "")
				.replace("#name#", ev.getName()).replace("#sd#", df.format(ev.start.getTime()))
				.replace("#ed#", df.format(ev.end.getTime())).replace("#days#", String.valueOf(days))
				.replace("#pc#", String.valueOf(ev.getPercentComplete()));
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		long origin = viewStart();
		int dw = DAY_WIDTHS[zoom];
		SimpleDateFormat df = new SimpleDateFormat(zoom == DAY_WIDTHS.length - 1 ? chart.settings.getHourDateFormat() : chart.settings.getDateFormat());
		int step = Math.max(1, (gc.textExtent(df.format(new java.util.Date())).x + 8) / dw + 1);
		Color grid = getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
		for (int d = 0; d * dw < area.width; d += step) {
			gc.setForeground(grid);
			gc.drawLine(d * dw, HEADER, d * dw, area.height);
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
			gc.drawText(df.format(new java.util.Date(origin + d * DAY)), d * dw + 2, 4, true);
		}
		gc.drawLine(0, HEADER - 1, area.width, HEADER - 1);
		for (int i = 0; i < rows.size(); i++) {
			Object r = rows.get(i);
			int y = HEADER + i * ROW;
			if (r instanceof GanttSection) {
				gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				gc.fillRectangle(0, y, area.width, ROW);
				gc.drawText(((GanttSection) r).name, 4, y + 3, true);
				continue;
			}
			GanttEvent ev = (GanttEvent) r;
			Rectangle b = barOf(ev, i, origin);
			gc.setBackground(getDisplay().getSystemColor(ev == selected ? SWT.COLOR_YELLOW : SWT.COLOR_CYAN));
			gc.fillRectangle(b);
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_CYAN));
			gc.fillRectangle(b.x, b.y + b.height - 4, b.width * Math.max(0, Math.min(100, ev.getPercentComplete())) / 100, 4);
			gc.drawRectangle(b);
			gc.drawText(ev.getName(), b.x + b.width + 6, y + 3, true);
		}
		for (IGanttEventListener gl : listeners())
			gl.lastDraw(gc);
	}

	private void mouseDown(Event e) {
		setFocus();
		MouseEvent me = new MouseEvent(e);
		if (e.y < HEADER) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(viewStart() + (long) e.x / DAY_WIDTHS[zoom] * DAY);
			for (IGanttEventListener gl : listeners()) gl.eventHeaderSelected(c, Collections.singletonList(c));
			return;
		}
		GanttEvent ev = eventAt(e.x, e.y);
		selected = ev;
		redraw();
		if (ev == null) return;
		for (IGanttEventListener gl : listeners()) gl.eventSelected(ev, Collections.singletonList(ev), me);
		if (e.button != 1) return;
		dragOrigin = viewStart();
		Rectangle b = barOf(ev, rows.indexOf(ev), dragOrigin);
		dragged = ev;
		dragMode = Math.abs(e.x - (b.x + b.width)) <= 4 ? 2 : 1;
		dragX = e.x;
		dragDays = 0;
		dragStart = ev.start.getTimeInMillis();
		dragEnd = ev.end.getTimeInMillis();
	}

	private void mouseMove(Event e) {
		if (dragged == null) return;
		int days = Math.round((float) (e.x - dragX) / DAY_WIDTHS[zoom]);
		if (days == dragDays || (dragMode == 2 && dragEnd + days * DAY < dragStart)) return;
		dragDays = days;
		if (dragMode == 1) dragged.start.setTimeInMillis(dragStart + days * DAY);
		dragged.end.setTimeInMillis(dragEnd + days * DAY);
		redraw();
		List<Object> l = Collections.singletonList(dragged);
		for (IGanttEventListener gl : listeners())
			if (dragMode == 1) gl.eventsMoved(l, new MouseEvent(e)); else gl.eventsResized(l, new MouseEvent(e));
	}
}
