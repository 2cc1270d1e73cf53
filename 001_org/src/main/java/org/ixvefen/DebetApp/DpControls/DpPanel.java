/*
 * Builds a panel with a painted caption strip above a list of collapsible buttons, and forwards
 * button clicks to a script handler. Both constructors run build, which creates the main
 * composite, a canvas that paints a gradient and the caption stored under the "text" data key, and
 * the button list. addItem records every item, but only items flagged as main get a button, whose
 * data holds the item so a click can recover its ID. Clicks go through onSelect, which calls
 * nothing until setSelectHandler has supplied a handler object and function name. openExpandPanel
 * asks the owning bar to close its expand panels, then pops up one listing all items beside this
 * panel.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.Vector;

import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.nebula.widgets.collapsiblebuttons.AbstractSettings;
import org.eclipse.swt.nebula.widgets.collapsiblebuttons.CollapsibleButtons;
import org.eclipse.swt.nebula.widgets.collapsiblebuttons.CustomButton;
import org.eclipse.swt.nebula.widgets.collapsiblebuttons.IButtonListener;
import org.eclipse.swt.nebula.widgets.collapsiblebuttons.IColorManager;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Элемент панели
 * 
 * @see org.ixvefen.DebetApp.DpControls.DpPanelBar
 */
public class DpPanel {

	String icon = null;
	Label lblCaption = null;
	Button btnExpand = null;
	/**
	 * Holds every added item in insertion order, main or not; the expand panel lists all of them,
	 * the button list only the main ones.
	 */
	Vector<DpPanelItem> items = new Vector<DpPanelItem>();
	CollapsibleButtons itemList = null;
	DpPanelBar parent = null;
	DpExpandPanel expandPanel = null;
	Composite main = null;
	SelectionAdapter itemSelAdapter = null;
	MouseAdapter mouseAdapter = null;
	/**
	 * Script object and method name invoked on a click; onSelect skips the call while the handler
	 * is null.
	 */
	private Object selectHandler = null;
	private String selectFunction = "";
	private JSEngine jsEng = new JSEngine();
	private Canvas lblCanvas;
		
	/**
	 * Конструктор
	 * 
	 * @param parent
	 *            родительская панель 
	 */
	public DpPanel(DpPanelBar parent) {
		// Kept for openExpandPanel, which asks the bar to close every expand panel before opening
		// this one.
		this.parent = parent;
		
		// Widgets are built, with style 0, only when the bar's control is a Composite.
		if (parent.getCtrl() instanceof Composite)
			build((Composite)parent.getCtrl(), 0);
	}
	
	/**
	 * Конструктор
	 * 
	 * @param parent
	 *            родительский контрол
	 * @param style
	 *            тип контрола
	 */
	public DpPanel(Composite parent, int style) {
		build(parent, style);
	}
	
	/**
	 * Создает компоненты панели
	 * 
	 * @param parent
	 *            родительский контрол
	 * @param style
	 *            тип контрола
	 */
	private void build(Composite parent, int style) {			
		main = new Composite(parent, SWT.BORDER);
		
		// Zero spacing and margins so the caption canvas and the button list stack with no gaps
		// between them.
		GridLayout gl = new GridLayout();
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginTop = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginHeight = 0;
		gl.marginBottom = 0;
		main.setLayout(gl);
		
		lblCanvas = new Canvas(main, SWT.BORDER);
		GridData gd = new GridData(); // for canvas
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		// Fixes the caption strip at 30 pixels high while it stretches to the full width.
		gd.heightHint = 30;
		lblCanvas.setLayoutData(gd);
		lblCanvas.addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				Rectangle bounds = lblCanvas.getBounds();
				GC gc = e.gc;
				
				gc.setBackground(IColorManager.lightBlueButtonColor[1]);
				gc.setForeground(IColorManager.lightBlueButtonColor[2]);
				gc.fillGradientRectangle(0, 0, bounds.width, bounds.height, true);
				// For centering
				String text = (String) lblCanvas.getData("text");

				if (text == null)
					text = "";

				Point se = gc.stringExtent(text);
				// Centers the text: for a 200x30 canvas and a 80x14 string, left is 60 and top is
				// 8, and the string is drawn at top 7.
				int textTop = (bounds.height - se.y) / 2;
				int textLeft = (bounds.width - se.x) / 2;
				

				// A string wider than the canvas gives a negative left; it is reset to 1 so the
				// text starts at the left edge and is clipped on the right.
				if (textLeft < 0)
					textLeft = 1;

				Font oldFont = gc.getFont();
				
				FontData[] old = oldFont.getFontData();
				// A bold font is built on every paint, disposed after drawing, and the old font
				// restored, so the GC is left as it was received.
				old[0].setStyle(SWT.BOLD);
				Font newFont = new Font(Display.getDefault(), old);
				gc.setFont(newFont);
				String textToUse = text;

				gc.setForeground(org.eclipse.swt.nebula.widgets.collapsiblebuttons.ColorCache.getColor(32, 77, 137));
				gc.drawString(textToUse, textLeft, textTop-1, true);
				
				newFont.dispose();
				gc.setFont(oldFont);
			}
		});
		
		gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginTop = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginHeight = 0;
		gl.marginBottom = 0;
 
		lblCanvas.setLayout(gl);		
		
		itemList = new CollapsibleButtons(main, SWT.NONE, 4, null, new AbstractSettings() {			
			public int getButtonHeight() {
				return 20;
			}
			
			public boolean showToolBar() {
				return false;
			}
		
			public boolean allowButtonResizing() {
				return false;
			}

			public int getToolBarSpacing() {				
				return 3;
			}
		}, null);
		
		itemList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		itemList.addButtonListener(new IButtonListener() {
			public void buttonClicked(CustomButton button, MouseEvent e) {
				String sID = null;
				
				// Data is the DpPanelItem set by addItem or a String; anything else leaves sID
				// null, and onSelect still receives that null.
				Object data = button.getData();
				
				if (data == null) 
					return;
				
				if (data instanceof DpPanelItem) {
					DpPanelItem pitem = (DpPanelItem)data;
					sID = pitem.ID;;
				}
				else if (data instanceof String) {
					sID = (String)data;
				}
				
				onSelect(sID);
			}
			
			public void buttonDoubleClicked(CustomButton button, MouseEvent e) {}
			public void buttonEnter(CustomButton button, MouseEvent e) {}
			public void buttonExit(CustomButton button, MouseEvent e) {}
			public void buttonHover(CustomButton button, MouseEvent e) {}			
		});		
	}
	
	/**
	 * Passes the item ID and this panel to the script handler; being public, it can also be
	 * triggered without a click.
	 */
	public void onSelect(String sID) {
	 	if (selectHandler != null) {
			 jsEng.callObjectMethod(selectHandler, selectFunction, new Object[]{sID, this});
		 } 
	}
	
	/**
	 * Устанавливает заголовок
	 * 
	 * @param text
	 *            текст заголовка
	 */
	public void setCaption(String text) {
		lblCanvas.setData("text", text);
		lblCanvas.redraw();

	}
	
	/**
	 * Получает заголовок
	 * 
	 * @return
	 *            текст заголовка
	 */
	public String getCaption() {
		return (String) lblCanvas.getData("text");
	}
	
	/**
	 * Открывает панель с подробной информацией о группе
	 */
	public void openExpandPanel() {
		parent.closeAllExpandPanel();
		
		if (btnExpand != null)
			btnExpand.setText("<<"); //$NON-NLS-1$
		
		// Opens the popup beside the panel, level with the caption: canvas origin at display (10,
		// 50) and panel width 180 give (190, 50).
		Point p1 = lblCanvas.toDisplay(0, 0);				
		Point point = new Point(p1.x + main.getSize().x, p1.y);
				
		expandPanel = new DpExpandPanel(itemList.getShell(), point, 200, 40);				
		expandPanel.setCaption(getCaption());
		expandPanel.addSelectionListener(itemSelAdapter);
		
		// Non-main items appear here too, so the popup shows the full list.
		for (DpPanelItem item: items) {
			expandPanel.addItem(item.ID, item.text);
		};
		
		expandPanel.open(point, main);
	}
	

	/**
	 * Restores the expand button text; the null and disposed checks let this be called repeatedly
	 * or before any popup was opened.
	 */
	public void closeExpandPanel() {
		if (btnExpand != null)
			btnExpand.setText(">>"); //$NON-NLS-1$
		if (expandPanel != null && !expandPanel.isDisposed()) {
			expandPanel.close();
		}
	}	
	
	/**
	 * Duplicate IDs are not checked; each call adds a new item and, when main, another button.
	 */
	public void addItem(String sID, String sCaption, boolean isMain) {
		DpPanelItem item = new DpPanelItem(sID, sCaption, isMain);
		items.add(item);		
		
		if (isMain) {
			CustomButton btn = itemList.addButton(sCaption, null, null, null);
			btn.setData(item);
		}
	}
	
	public void setSelectHandler(Object handler, String function) {
		selectHandler = handler;
		selectFunction = function;
	}
	
	/**
	 * Disposing main also disposes the canvas and button list; the item list and handler stay as
	 * they are.
	 */
	public void dispose() {
		main.dispose();
	}
	
	class DpPanelItem {
		public String ID;
		public String text;		
		public boolean isMain;
		
		public DpPanelItem(String sID, String sCaption, boolean isMain) {
			ID = sID;
			text = sCaption;
			this.isMain = isMain;
		}
	}
}
