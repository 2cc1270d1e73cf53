// Stand-in for Nebula collapsiblebuttons' CollapsibleButtons, old package (not served by any registry): a
// vertical stack of CustomButtons of the settings' height that fire IButtonListener events (click, double
// click, enter, exit, hover) and keep one selected, with the project's own setTogle; written from its
// callers (DebetAppView, DpPanel, DpSystemPanel).
package org.eclipse.swt.nebula.widgets.collapsiblebuttons;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;

/**
 * Stacks the buttons vertically at the settings' height and never collapses them, unlike Nebula's
 * CollapsibleButtons, where the user can drag the stack down so buttons move into a row of small
 * icons below it; in this stub the theme, colour manager and language settings passed to the
 * constructor are ignored.
 */
public class CollapsibleButtons extends Composite {
	final AbstractSettings settings;
	private final ArrayList<CustomButton> buttons = new ArrayList<CustomButton>();
	private final ArrayList<IButtonListener> listeners = new ArrayList<IButtonListener>();
	private CustomButton selection;
	private boolean togle;
	private Font boldFont;

	public CollapsibleButtons(Composite parent, int style, int theme, IColorManager colorManager,
			AbstractSettings settings, Object languageSettings) {
		super(parent, style);
		this.settings = settings != null ? settings : new AbstractSettings() {};
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = gl.marginHeight = gl.verticalSpacing = 0;
		setLayout(gl);
		addListener(SWT.Dispose, e -> {
			if (boldFont != null) boldFont.dispose();
		});
	}

	Font getBoldFont() {
		if (boldFont == null) {
			FontData fd = getFont().getFontData()[0];
			boldFont = new Font(getDisplay(), fd.getName(), fd.getHeight(), SWT.BOLD);
		}
		return boldFont;
	}

	public CustomButton addButton(String text, String toolTip, Image image, Image hoverImage) {
		final CustomButton btn = new CustomButton(this, text, toolTip, image, hoverImage);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.heightHint = settings.getButtonHeight();
		btn.setLayoutData(gd);
		btn.setMenu(getMenu());
		btn.addListener(SWT.MouseEnter, e -> {
			btn.hover = true;
			btn.redraw();
			fire(0, btn, e);
		});
		btn.addListener(SWT.MouseExit, e -> {
			btn.hover = false;
			btn.redraw();
			fire(1, btn, e);
		});
		btn.addListener(SWT.MouseHover, e -> fire(2, btn, e));
		btn.addListener(SWT.MouseUp, e -> {
			if (e.button != 1) return;
			if (togle) selectItem(btn);
			fire(3, btn, e);
		});
		btn.addListener(SWT.MouseDoubleClick, e -> fire(4, btn, e));
		buttons.add(btn);
		layout(true);
		if (isLayoutDeferred()) // a deferred layout is not handed down by GTK's ExpandBar: redone when the display is free
			getDisplay().asyncExec(() -> {
				if (!isDisposed()) layout(true);
			});
		return btn;
	}

	private void fire(int kind, CustomButton btn, Event e) {
		MouseEvent me = new MouseEvent(e);
		for (IButtonListener l : new ArrayList<IButtonListener>(listeners)) {
			switch (kind) {
			case 0: l.buttonEnter(btn, me); break;
			case 1: l.buttonExit(btn, me); break;
			case 2: l.buttonHover(btn, me); break;
			case 3: l.buttonClicked(btn, me); break;
			default: l.buttonDoubleClicked(btn, me);
			}
			if (btn.isDisposed()) return;
		}
	}

	public void addButtonListener(IButtonListener listener) {
		listeners.add(listener);
	}

	public void setTogle(boolean togle) {
		this.togle = togle;
	}

	public void selectItem(CustomButton button) {
		for (CustomButton b : buttons) {
			b.selected = b == button;
			b.redraw();
		}
		selection = button;
	}

	public CustomButton getSelection() {
		return selection;
	}

	public void removeAllButtons() {
		for (CustomButton b : buttons) {
			b.setMenu(null); // the shared menu would be disposed with the button
			b.dispose();
		}
		buttons.clear();
		selection = null;
		layout(true);
	}

	public void setMenu(Menu menu) {
		super.setMenu(menu);
		for (CustomButton b : buttons)
			b.setMenu(menu);
	}
}
