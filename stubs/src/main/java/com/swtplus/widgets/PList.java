// Stand-in for swtplus PList (not served by any registry): a single-selection list of items with
// image and text, drawn by its list strategy, firing Selection events; written from its callers
// (DebetAppView, DpExpandPanel, JDpOrgManager).
package com.swtplus.widgets;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.TypedListener;

import com.swtplus.widgets.list.SimpleListStrategy;

public class PList extends Canvas {
	final ArrayList<PListItem> items = new ArrayList<PListItem>();
	private final SimpleListStrategy strategy;
	private int selection = -1;

	public PList(Composite parent, int style, SimpleListStrategy strategy) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		this.strategy = strategy;
		addListener(SWT.Paint, e -> {
			int y = 0;
			for (int i = 0; i < items.size(); i++) {
				int h = strategy.getItemHeight(e.gc, items.get(i));
				strategy.paintItem(e.gc, items.get(i), new Rectangle(0, y, getClientArea().width, h), i == selection);
				y += h;
			}
		});
		addListener(SWT.MouseDown, e -> {
			int i = indexAt(e.y);
			if (i < 0) return;
			selection = i;
			redraw();
			Event ev = new Event();
			ev.item = items.get(i);
			notifyListeners(SWT.Selection, ev);
		});
		addListener(SWT.MouseDoubleClick, e -> {
			int i = indexAt(e.y);
			if (i < 0) return;
			Event ev = new Event();
			ev.item = items.get(i);
			notifyListeners(SWT.DefaultSelection, ev);
		});
	}

	private int indexAt(int y) {
		GC gc = new GC(this);
		try {
			int top = 0;
			for (int i = 0; i < items.size(); i++) {
				top += strategy.getItemHeight(gc, items.get(i));
				if (y < top) return i;
			}
			return -1;
		} finally {
			gc.dispose();
		}
	}

	public PListItem getItem(int index) {
		checkWidget();
		return items.get(index);
	}

	public int getSelectionIndex() {
		checkWidget();
		return selection;
	}

	public void removeAll() {
		checkWidget();
		for (PListItem item : new ArrayList<PListItem>(items))
			item.dispose();
		items.clear();
		selection = -1;
		redraw();
	}

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		if (listener == null) return;
		TypedListener tl = new TypedListener(listener);
		addListener(SWT.Selection, tl);
		addListener(SWT.DefaultSelection, tl);
	}

	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		int w = 0, h = 0;
		for (PListItem item : items) {
			w = Math.max(w, strategy.getItemWidth(gc, item));
			h += strategy.getItemHeight(gc, item);
		}
		gc.dispose();
		Rectangle trim = computeTrim(0, 0, wHint == SWT.DEFAULT ? Math.max(w, 20) : wHint, hHint == SWT.DEFAULT ? Math.max(h, 20) : hHint);
		return new Point(trim.width, trim.height);
	}
}
