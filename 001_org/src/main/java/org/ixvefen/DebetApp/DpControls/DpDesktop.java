/*
 * Shows a grid of icon items, each an image with a label of up to two lines, on a double-buffered
 * SWT canvas, and passes open, move and menu actions to script handler objects through a JSEngine.
 * The constructor creates the canvas and registers its listeners. A resize runs layout(), which
 * sets each item's curXPos/curYPos in layout coordinates. Paint then draws the background, the
 * wallpaper, the items in the clipped range and, during a drag, a translucent copy of the dragged
 * item. The items list, each item's selected flag, the drag fields and the main-axis offset
 * translate are shared by the mouse, key, layout and paint code.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.ArrayList;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.contextmenu.DpMenu;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class DpDesktop {
	private static final int FONT_ITEMS_SIZE = 8;
	private static final String EMPTY_STRING = "";
	Canvas main = null;
	Cursor hyperlinkCursor = null;
	Cursor stdCursor = null;
	/**
	 * Applied in paint() only when the GC accepts advanced graphics mode.
	 */
	int antialias = SWT.ON;
	int interpolation = SWT.HIGH;
	/**
	 * minMargin is the gap between items along the flow axis, and also the offset of the first
	 * item on that axis; margin is the spacing used on the cross axis.
	 */
	protected int minMargin;
	protected int margin ;

	/**
	 * List order decides each item's grid slot, the keyboard neighbours, hit-test priority and
	 * paint order; selection is stored as a flag on each item.
	 */
	ArrayList<DpDesktopItem> items = new ArrayList<DpDesktopItem>();

	/**
	 * Both popups stay null until setItemMenu/setDesktopMenu is called; a right-button release
	 * picks one by whether an item is under the pointer.
	 */
	Menu itemMenu = null;
	Menu desktopMenu = null;
	private Color foregroundColor;
	private Color backgroundColor;
	private Color selectionForegroundColor;
	private Color selectionBackgroundColor;
	boolean showRoundedSelectionCorners = true;
	int selectionRadius = 8;

	/**
	 * When true, items fill rows left to right and the rows stack downward; when false, items fill
	 * columns top to bottom and the columns stack to the right.
	 */
	boolean vertical = false;


	private JSEngine jsEng = new JSEngine();

	public boolean isVertical() {
		return vertical;
	}

	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}

	/**
	 * When false, an item whose xPos and yPos are both positive keeps that position in layout(),
	 * and a drop commits the new position through the move handler.
	 */
	private boolean isAutoArrange = true;


	public boolean isAutoArrange() {
		return isAutoArrange;
	}

	public void setAutoArrange(boolean isAutoArrange) {
		this.isAutoArrange = isAutoArrange;
	}

	/**
	 * Items per row (hCount) and per column (vCount) as set by the last layout() that had items;
	 * the arrow-key methods step through indexes using these counts.
	 */
	private int hCount = 10;
	private int vCount = 10;



	/**
	 * Offset along the flow axis: added to pointer coordinates before hit-testing and subtracted
	 * from layout coordinates before drawing.
	 */
	protected int translate = 0;
	private int itemWidth = 72;
	private int itemHeight = 72;
	private boolean autoMargin = false;
	/**
	 * When true, moving the mouse selects the hovered item and shows the hand cursor, and a
	 * left-button release opens the item; double-click then does nothing.
	 */
	private boolean active = false;
	private Color shadowForegroundColor;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * The cursors made here are freed by the dispose listener; the colours are system colours and
	 * are not disposed. Listeners are added only after main exists, because each of them uses it.
	 */
	public DpDesktop(Composite parent, int style) {

		shadowForegroundColor = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);

		foregroundColor = Display.getDefault().getSystemColor(SWT.COLOR_LIST_FOREGROUND);
		backgroundColor = Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		selectionForegroundColor = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
		selectionBackgroundColor = Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION);
		// Display.getCurrent() returns null off the UI thread, so the constructor must run on the
		// SWT UI thread.
		hyperlinkCursor = new Cursor(Display.getCurrent(),SWT.CURSOR_HAND);
		stdCursor = new Cursor(Display.getCurrent(),SWT.CURSOR_ARROW);

		// Double buffering keeps the many redraws caused by hover, selection and drag from
		// flickering.
		main = new Canvas(parent, SWT.DOUBLE_BUFFERED ); 


		_addPaintListeners();
		_addControlListeners();

		_addMouseListeners();
		_addDisposeListeners();
		_addKeyListeners();

	}


	public Control getCtrl() {
		return main;
	}

	/**
	 * Frees only what this class creates: both cursors, the scaled wallpaper copy and the derived
	 * icon font. The caller's wallpaper image is not freed here.
	 */
	private void _addDisposeListeners() {
		main.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				hyperlinkCursor.dispose();
				stdCursor.dispose();
				disposeWallpaperImage();
				if(iconFont!=null) iconFont.dispose();
			}
		});
		;
	}

	private void _addControlListeners() {


		main.addControlListener(new ControlListener() {

			// How many items fit on a line depends on the client area, so each resize recomputes
			// every item position before repainting.
			public void controlResized(ControlEvent e) {
				layout();
				main.redraw();
			}

			public void controlMoved(ControlEvent e) {

			}
		});


	}

	private void _addPaintListeners() {


		main.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paint(e.gc);
			}
		});

	}

	/**
	 * Two move listeners are registered, and both run on every move: the first handles hover
	 * selection and the cursor, the second handles dragging through onMouseMove.
	 */
	private void _addMouseListeners() {

		// Hover sets the tooltip to the text of the item under the pointer, or clears it over
		// empty space.
		main.addListener (SWT.MouseHover, new Listener () {
			public void handleEvent (Event e) {
				DpDesktopItem item = getItem(new Point(e.x, e.y));

				if(item != null) {
					main.setToolTipText(item.getTooltipText());
				} else {
					main.setToolTipText("");
				}
			}
		});



		main.addMouseMoveListener(new MouseMoveListener() {

			public void mouseMove(MouseEvent e) {
				// Clearing on every move stops the previous item's tooltip from staying visible;
				// the next hover event sets it again.
				main.setToolTipText("");
				if(!isActive()) return;
				DpDesktopItem item = getItem(new Point(e.x, e.y));
				if (item != null) {
					main.setCursor(hyperlinkCursor);
				} else {
					main.setCursor(stdCursor);
				}

				if(item != null) {
					// setSelectedItem loops over all items and redraws, so it is called only when
					// the selection actually changes.
					if (!item.isSelected()) {
						setSelectedItem(item);
					}
				}

			}
		});

		main.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
				onMouseDoubleClick(e);
			}

			public void mouseDown(MouseEvent e) {
				onMouseDown(e);
			}

			public void mouseUp(MouseEvent e) {
				onMouseUp(e);

			}
		});

		main.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				onMouseMove(e);
			}
		});

	}

	protected void _addKeyListeners() {
		main.addKeyListener(new KeyListener() {

			public void keyReleased(KeyEvent e) {
	
			}

			public void keyPressed(KeyEvent e) {
				onKeyPress(e);
			}
		});
	}


	/**
	 * Enter opens the selected item. Escape during a drag puts the item back at its saved origin
	 * and sets dragCancelled, so the following mouse-up neither commits nor opens. Arrow keys move
	 * the selection through getNextItem. With nothing selected, any key selects item 0, because
	 * getNextItem ignores the key in that case.
	 */
	protected void onKeyPress(KeyEvent e) {
		DpDesktopItem oldSel = getSelectedItem();
		if(e.character == SWT.CR && oldSel != null) handleOpen(oldSel);
		//Escape cancels a running drag
		if(e.character == SWT.ESC && dragItem != null && isDragMode) {
			isDragMode = false;
			dragItem.xPos = dragOrigX;
			dragItem.yPos = dragOrigY;
			dragCancelled = true;
			dragItem = null;
			main.redraw();
		}
		// Selection is read again because the Escape branch above may have redrawn, though it does
		// not change selection; a null or unchanged neighbour means no move.
		DpDesktopItem di = getNextItem(getSelectedItem(),e.keyCode);
		if(di == null || di == oldSel) return;
		setSelectedItem(di);
	}

	/**
	 * Drag mode ends on every release. A release after a cancelled drag only repaints.
	 */
	protected void onMouseUp(MouseEvent e) {
		isDragMode = false;
		if(dragCancelled) {
			dragCancelled = false;
			main.redraw();
			return;
		}
		// With auto-arrange on, a drop only clears dragItem; the item keeps drawing at its grid
		// slot, because layout and drawItem use curXPos/curYPos rather than xPos/yPos.
		if(dragItem != null) {
			if(!isAutoArrange) {
				dragItem.curXPos = dragItem.xPos;
				dragItem.curYPos = dragItem.yPos;
				handleItemMove(dragItem);
			}

			dragItem = null;

		} else {
        // Reached only when no drag began, meaning there was a press but no move over an item.
        if(isActive()) {
		if(e.button == 1) {

			DpDesktopItem item = getItem(new Point(e.x, e.y));
			if(item != null) handleOpen(item);
		}
		}
		// onMouseDown has already selected the item under the pointer for any button, so the
		// item-menu handler receives that item through getSelectedItem().
		if(e.button == 3) {

			DpDesktopItem item = getItem(new Point(e.x, e.y));
			if(item == null && desktopMenu!=null && !desktopMenu.isDisposed()) {
				desktopMenu.setVisible(true);
			}
			else if(item != null && itemMenu!=null && !itemMenu.isDisposed()) {
				itemMenu.setVisible(true);
			}


		}
		}
		main.redraw();
	}

	/**
	 * Any button press over an item arms drag mode; dragItem itself is chosen on the first move. A
	 * press on empty space clears the selection, because setSelectedItem(null) deselects every
	 * item.
	 */
	protected void onMouseDown(MouseEvent e) {
		DpDesktopItem item = getItem(new Point(e.x, e.y));
		if(item != null) {
			isDragMode = true;
		}
		setSelectedItem(item);
		main.redraw();
	}


	/**
	 * Drag state: isDragMode is set between press and release, dragItem is the item being moved,
	 * dragOrigX/Y is its position before the drag for Escape, and dragCancelled tells the next
	 * mouse-up to skip its actions.
	 */
	protected boolean isDragMode = false;
	protected DpDesktopItem dragItem = null;
	private int dragOrigX = 0;
	private int dragOrigY = 0;
	private boolean dragCancelled = false;



	/**
	 * The first move after a press over an item picks that item and saves its origin. Later moves
	 * place its top-left 5 pixels above and left of the pointer: a pointer at (100,40) gives xPos
	 * 95 and yPos 35.
	 */
	protected void onMouseMove(MouseEvent e) {
		if(!isDragMode) return;
		if(dragItem == null) {
			dragItem = getItem(new Point(e.x, e.y));
			if(dragItem != null) {
				dragOrigX = dragItem.xPos;
				dragOrigY = dragItem.yPos;
			}
		}

		if(dragItem != null) {
			dragItem.xPos = e.x - 5;
			dragItem.yPos = e.y - 5;
			main.redraw();
		}



	}

	/**
	 * Keeps at most one selection: each item is selected only if it is the same object as the
	 * argument, so null or an item not in the list deselects everything.
	 */
	public void setSelectedItem(DpDesktopItem item) {
		for(int i = 0; i<items.size(); i++) {
			items.get(i).setSelected(items.get(i) == item);
		}
		main.redraw();
	}

	/**
	 * Returns the first selected item in list order, or null.
	 */
	public DpDesktopItem getSelectedItem() {
		for(DpDesktopItem item: items) {
			if(item.isSelected()) return item; 
		}
		return null;
	}


	protected void onMouseDoubleClick(MouseEvent e) {
		if(isActive()) return;
		DpDesktopItem item = getItem(new Point(e.x, e.y));
		if(item != null) handleOpen(item);
	}

	/**
	 * Asks jsEng to call selectionFunc on selectionHandler with the item as the only argument;
	 * does nothing until setSelectionHandler is called.
	 */
	protected void handleOpen(DpDesktopItem item) {
		if(selectionHandler!=null) {
			jsEng.callObjectMethod(selectionHandler, selectionFunc, new Object[]{item} );
		}
	}

	Object selectionHandler = null;
	String selectionFunc = null;

	public void setSelectionHandler(Object selectionHandler, String selectionFunc) {
		this.selectionHandler = selectionHandler;
		this.selectionFunc = selectionFunc;
	}
	
	Object moveItemHandler = null;
	String moveItemFunc = null;

	public void setItemMoveHandler(Object moveItemHandler, String moveItemFunc) {
		this.moveItemHandler = moveItemHandler;
		this.moveItemFunc = moveItemFunc;
	}

	
	/**
	 * Called only on a drop with auto-arrange off, after curXPos/curYPos have taken the dropped
	 * position.
	 */
	protected void handleItemMove(DpDesktopItem item) {
		if(moveItemHandler!=null) {
			jsEng.callObjectMethod(moveItemHandler, moveItemFunc, new Object[]{item} );
		}
	}

	/**
	 * Builds a new popup from objMenu each time it is called. Choosing an entry calls funcName on
	 * objHandler with the entry's "ID" data and the current selection; entries without ID data are
	 * ignored.
	 */
	public void setItemMenu(DpMenu objMenu, final Object objHandler,final String funcName) {
		itemMenu = new Menu(main.getShell(),SWT.POP_UP);
		DpControlHelper.buildMenu(itemMenu, objMenu, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(e.getSource() instanceof MenuItem ) {
					Object data = ((MenuItem)e.getSource()).getData("ID");
					if(data!=null) {
						jsEng.callObjectMethod(objHandler, funcName, new Object[]{(String )data, getSelectedItem()} );
					}
				}
			}
		});

	}

	/**
	 * Same as the item menu, except the handler receives only the entry ID, since no item is
	 * involved.
	 */
	public void setDesktopMenu(DpMenu objMenu, final Object objHandler,final String funcName) {
		desktopMenu = new Menu(main.getShell(),SWT.POP_UP);
		DpControlHelper.buildMenu(desktopMenu, objMenu, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(e.getSource() instanceof MenuItem ) {
					Object data = ((MenuItem)e.getSource()).getData("ID");
					if(data!=null) {
						jsEng.callObjectMethod(objHandler, funcName, new Object[]{(String )data} );
					}
				}
			}
		});

	}

	/**
	 * Converts canvas coordinates to layout coordinates by adding translate on the flow axis. For
	 * example, horizontal with translate 50: a click at (30,10) is tested as (80,10).
	 */
	public DpDesktopItem getItem(Point coords) {
		int pos = vertical ? coords.y + translate : coords.x + translate;
		return _getItem(new Point(vertical ? coords.x : pos, vertical ? pos : coords.y), minMargin);



	}

	/**
	 * Returns the first item in list order whose cell contains the point. drawItems paints lower
	 * indexes last, so the item that is hit is the one drawn on top where cells overlap.
	 */
	protected DpDesktopItem _getItem(Point coords, int offsetY) {
		for(int i = 0; i<items.size(); i++) {

			if(getItemRect(items.get(i)).contains(coords)) return items.get(i);
		}
		return null;
	}

	/**
	 * Uses the laid-out position, not a dragged xPos/yPos, with the common item size.
	 */
	public Rectangle getItemRect(DpDesktopItem item) {
		Rectangle rect = new Rectangle(item.curXPos,item.curYPos,itemWidth, itemHeight);
		return rect;
	}

	public void setLayoutData(Object layoutData) {
		main.setLayoutData(layoutData);
	}

	/**
	 * Loads the image through DebetApp.getImage before adding the item.
	 */
	public DpDesktopItem addItem(String imgFileName, String text) {
		return addItem(DebetApp.getImage(imgFileName),text);
	}

	/**
	 * Appends at the end, so the new item takes the next grid slot; lays out and redraws at once
	 * and returns the item for further setup.
	 */
	public DpDesktopItem addItem(Image img, String text) {
		DpDesktopItem item = new DpDesktopItem();
		item.setText(text);
		item.setImage(img);
		items.add(item);
		layout();
		main.redraw();
		return item;

	}

	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	public DpDesktopItem getItem(int index) {
		try {
			return items.get(index);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * layout() returns at once with no items, so clearing only leads to an empty repaint.
	 */
	public void removeAll() {
		items.clear();	
		layout();
		main.redraw();
	}

	/**
	 * Keeps the index of each item whose span on the flow axis touches the clip range shifted by
	 * translate; the cross axis is not tested. Horizontal, clip x 0 to 100, itemWidth 72: curXPos
	 * 150 is skipped (150 > 100), -80 is skipped (-80 + 72 = -8 < 0), and 20 is kept.
	 */
	private int[] getVisibleItems(Rectangle clipping) {
		if(items == null) return null;
		int start = vertical ? clipping.y + translate  : clipping.x + translate ;
		int end = vertical ? clipping.y + clipping.height + translate : clipping.x + clipping.width + translate;
		ArrayList<Integer> al = new ArrayList<Integer>();

		DpDesktopItem item = null;
		for(int index = 0; index<items.size(); index++ ) {

			item = items.get(index);
			if((vertical? item.curYPos : item.curXPos) > end) continue;
			if((vertical? (item.curYPos+itemHeight) : item.curXPos + itemWidth) < start ) continue;
			al.add(new Integer(index));

		}

		int[] result = new int[al.size()];
		for(int i = 0;i<al.size(); i++) {
			result[i] = al.get(i).intValue();
		}

		return result;
	}

	/**
	 * Counts items per line from the client area, then places each item by its index. An empty
	 * list leaves hCount/vCount from the previous layout.
	 */
	public void layout() {
		int itemCount = items.size();
		Rectangle clientRect = main.getClientArea();
		if(itemCount == 0) return;

		Point p = new Point(1,1);

		// Vertical mode fits items across the width, giving items per row in hCount; horizontal
		// mode fits them down the height, giving items per column in vCount.
		if(isVertical()) {
			p = gridLayout(clientRect.width, itemCount,  itemWidth);
			hCount = p.x;
			vCount = p.y;
		} else {
			p = gridLayout(clientRect.height, itemCount, itemHeight);
			vCount = p.x;
			hCount = p.y;
		}
		
		int offsetY = minMargin;

		// Vertical example with width 400, minMargin 8, itemWidth 72: four items per row, so index
		// 6 is column 2, row 1. Horizontal mode swaps the roles and uses vCount.
		for(int index = 0; index < items.size(); index++ ) {
			int posX,posY;
			if(isVertical()) {
				posX = index % hCount;
				posY = (index - posX)/hCount;
			} else {
				posY = index % vCount;
				posX = (index - posY)/vCount;
			}
			DpDesktopItem item = items.get(index);
			if(item == null) return;
			DpDesktopItem gItem = item;
			// A manual position counts only if both coordinates are above 0; an item dropped at 0
			// or less on either axis falls back to its grid slot.
			if(!isAutoArrange && gItem.xPos > 0 && gItem.yPos > 0) {
				gItem.curXPos = gItem.xPos;
				gItem.curYPos = gItem.yPos;
			} else {
				if(isVertical()) {
					int xPixelPos = posX * (itemWidth + margin) + margin;
					// The -translate here and the +translate below cancel out, so stored positions
					// do not depend on translate. With margin 0, minMargin 8 and itemHeight 72,
					// index 6 gets curX 144 and curY 1*80+8 = 88.
					int yPixelPos = posY * (itemHeight + minMargin) - translate + offsetY;
					gItem.curXPos = xPixelPos;
					gItem.curYPos = yPixelPos + translate;
				} else {
					int xPixelPos = posX * (itemWidth + minMargin) - translate + offsetY;
					int yPixelPos = posY * (itemHeight + margin) + margin;
					gItem.curXPos = xPixelPos  + translate;
					gItem.curYPos = yPixelPos;
				}

			}
		}

	}

	/**
	 * Each item takes itemSize+minMargin, plus one leading minMargin: (400-8)/(72+8) gives 4 per
	 * line, and 10 items need ceil(10/4) = 3 lines. If none fit, one item per line is used, so the
	 * line count equals nbItems.
	 */
	protected Point gridLayout(int size, int nbItems, int itemSize) {
		int x = 0;
		int y = 0;

		if(nbItems == 0) return new Point(x, y);
 
		x = (size - minMargin ) / (itemSize + minMargin);

		if( x > 0) {
			y = (int) Math.ceil(((double)nbItems) / x);
		} else {
			y = nbItems;
			x = 1;
		}

		return new Point (x, y);
	}

	/**
	 * Painting order: background, wallpaper, visible items, then the drag copy last so it is on
	 * top. Exceptions are printed so they do not escape the paint listener.
	 */
	protected void paint(GC gc) {
		try {
			gc.setAdvanced(true);
			if(gc.getAdvanced()) {
				gc.setAntialias(antialias);
				gc.setInterpolation(interpolation);
			}

			Rectangle clipping = gc.getClipping();
			Rectangle previousClipping = new Rectangle(clipping.x,clipping.y,clipping.width,clipping.height);
			gc.setClipping(clipping);
			gc.setBackground(main.getBackground());
			main.drawBackground(gc, clipping.x, clipping.y, clipping.width, clipping.height);
			drawWallpaper(gc);
			int[] indexes = getVisibleItems(clipping);
			drawItems(gc, indexes);
			if(dragItem != null) {
				drawDragItem(gc, dragItem);
			}
			gc.setClipping(previousClipping);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * The caller owns this image; only the scaled copy below is created and disposed here.
	 */
	Image wallPaper = null;

	public Image getWallPaper() {
		return wallPaper;
	}

	/**
	 * Dropping the cached copy makes the next paint rescale from the new image.
	 */
	public void setWallPaper(Image wallPaper) {
		this.wallPaper = wallPaper;
		disposeWallpaperImage();
		main.redraw();
	}

	Image wallPaperScaled = null;
	/**
	 * Control size used for the cached scaled wallpaper; a different size forces a rescale.
	 */
	Point oldSize = new Point(0,0);

	private void disposeWallpaperImage() {
		if(wallPaperScaled != null && !wallPaperScaled.isDisposed()) wallPaperScaled.dispose();
		wallPaperScaled = null;
	}

	/**
	 * Stretches the wallpaper to the full control size without keeping its aspect ratio, and draws
	 * it at 0,0 regardless of translate. It is rescaled only when the size changes or the cache
	 * was dropped.
	 */
	protected void drawWallpaper(GC gc) {

		if(wallPaper == null) return;

		Point size = main.getSize();

		if(wallPaperScaled == null || size.x != oldSize.x || size.y != oldSize.y ) {

			disposeWallpaperImage();

			ImageData id = wallPaper.getImageData();

			id = id.scaledTo(size.x, size.y);
			wallPaperScaled = new Image(null,id);

			oldSize = size;
		}

		gc.drawImage(wallPaperScaled, 0, 0);

	}

	protected void drawItems(GC gc, int[] indexes) {
		if(indexes == null || indexes.length <= 0) return;

		// Runs backwards so lower indexes are painted last and appear on top, matching the
		// hit-test order of _getItem.
		for(int i = indexes.length-1; i>=0; i--) {
			boolean selected = items.get(indexes[i]).isSelected();
			drawItem(gc, indexes[i], selected, minMargin);

		}
	}

	/**
	 * Converts layout coordinates to canvas coordinates by subtracting translate on the flow axis,
	 * and clips to the cell so the image and label cannot paint outside it.
	 */
	protected void drawItem(GC gc, int index, boolean selected, int offsetY ) {
		if(index >= items.size()) return;
		DpDesktopItem gItem = items.get(index);
		if(gItem==null) return;

		int xPixelPos, yPixelPos;
		if(isVertical()) {
			xPixelPos = gItem.curXPos;
			yPixelPos = gItem.curYPos - translate;
		} else {
			xPixelPos = gItem.curXPos - translate;
			yPixelPos = gItem.curYPos ;
		}

		Rectangle oldClipping = gc.getClipping();
		gc.setClipping(oldClipping.intersection(new Rectangle(xPixelPos, yPixelPos,itemWidth, itemHeight)));
		__drawItem(gc, gItem , xPixelPos, yPixelPos, itemWidth, itemHeight  );
		gc.setClipping(oldClipping);

	}

	/**
	 * Draws at the dragged xPos/yPos with alpha 128 of 255, then restores the previous alpha and
	 * clip.
	 */
	protected void drawDragItem(GC gc, DpDesktopItem gItem) {
		if(gItem==null) return;
		int alpha = gc.getAlpha();
		gc.setAlpha(128);
		int xPixelPos, yPixelPos;
		if(isVertical()) {
			xPixelPos = gItem.xPos;
			yPixelPos = gItem.yPos - translate ;
		} else {
			xPixelPos = gItem.xPos - translate;
			yPixelPos = gItem.yPos ;
		}

		Rectangle oldClipping = gc.getClipping();
		gc.setClipping(oldClipping.intersection(new Rectangle(xPixelPos, yPixelPos,itemWidth, itemHeight)));
		__drawItem(gc, gItem , xPixelPos, yPixelPos, itemWidth, itemHeight  );
		gc.setClipping(oldClipping);
		gc.setAlpha(alpha);
	}


	/**
	 * The cell is split into an image area of useableHeight on top and label lines below it. For
	 * example, height 72 and a two-line extent of 30 give useableHeight 72-32 = 40. The image is
	 * fitted by getBestSize into that area less 6 pixels (66x34 for width 72) and centred with
	 * getShift.
	 */
	public void __drawItem(GC gc, DpDesktopItem item, int x, int y, int width, int height) {
		Image _drawImage= item.getImage();

		Color _drawForegroundColor = getForeground(item);

		gc.setFont(getFont(item));

		// reserves room for two lines of label text
		String testText = "L\nL";
		int useableHeight = height;

		if(item.getText() != null && !EMPTY_STRING.equals(item.getText())) {
			gc.getFontMetrics().getHeight();

			useableHeight -= gc.textExtent(testText).y+2;
		}


		int imageWidth=0 , imageHeight = 0 ,xShift = 0, yShift = 0;
		Point size = null;
		if(_drawImage != null) {
			Rectangle itemImageBounds = _drawImage.getBounds();

			
			imageWidth = itemImageBounds.width;
			imageHeight = itemImageBounds.height;

			size = DpDesktopRendererHelper.getBestSize(imageWidth, imageHeight, width - 6, useableHeight - 6);

			xShift = DpDesktopRendererHelper.getShift(width, size.x);


			yShift = DpDesktopRendererHelper.getShift(useableHeight, size.y);

		}

		boolean selected = item.isSelected();
		boolean _drawBackground = selected;
		Color _drawBackgroundColor = null;


		String text = DpDesktopRendererHelper.createLabel(item.getText(), gc, width, true);
		Point p = gc.textExtent(text);
		int textWidth = p.x;
		int textHeight = p.y;

		// In rounded mode the fill covers only the image area, and the label gets its own rounded
		// strip below; in square mode a single fill covers the whole cell.
		if(_drawBackground) {
			if (selected){
				gc.setBackground(selectionBackgroundColor);
				gc.setForeground(selectionBackgroundColor);
			} else if(_drawBackgroundColor != null) {
				gc.setBackground(_drawBackgroundColor);
			}
			if (showRoundedSelectionCorners) {
				gc.fillRoundRectangle(x, y, width, useableHeight, selectionRadius, selectionRadius);
			} else {
				gc.fillRectangle(x, y, width, height);
			}
			if(item.getText() != null && !EMPTY_STRING.equals(item.getText())) {
				gc.fillRoundRectangle(x, y + (useableHeight+2) , width, textHeight, selectionRadius, selectionRadius);
			}
		}

		if (_drawImage != null && size != null && size.x > 0 && size.y > 0) {

			gc.drawImage(_drawImage, 0, 0, imageWidth, imageHeight, x + xShift , y + yShift , size.x, size.y);
		}

		if(item.getText() != null && !EMPTY_STRING.equals(item.getText())) {
			if (selected) {
				gc.setForeground(selectionForegroundColor);
				gc.setBackground(selectionBackgroundColor);
			} else {
				if(_drawBackgroundColor != null) {
					gc.setBackground(_drawBackgroundColor);
				} else {
					gc.setBackground(backgroundColor);
				}
				if(_drawForegroundColor != null) {
					gc.setForeground(_drawForegroundColor);
				} else {
					
					// Text colour comes from getForeground, which in this class never returns
					// null.
					gc.setForeground(wallPaper != null ? selectionForegroundColor :foregroundColor);
				}
			}


			

	
			// createLabel may wrap the text onto two lines separated by a newline; each line is
			// centred on its own width. textHeight covers the whole block, so half of it is one
			// line's height.
			String[] arrText = text.split("\n");
			
			int shadowShift = 1;
			if(arrText.length == 2) {
				String sText = arrText[0];
				// The centring width of the first line is measured with a trailing "..." shortened
				// to "..", while the line itself is drawn in full.
				if(sText.endsWith("...")) {
					sText = sText.substring(0, sText.length()-3) + "..";
				}
				textWidth = gc.stringExtent(sText).x;
				int textxShift = DpDesktopRendererHelper.getShift(width, textWidth);

				// Over a wallpaper, unselected labels first get a black copy offset by one pixel
				// as a shadow.
				if(wallPaper != null && !selected) {
					Color cl = gc.getForeground();
					gc.setForeground(shadowForegroundColor);
					gc.drawText(arrText[0], x + textxShift + shadowShift, y + useableHeight + 2+shadowShift, true);
					gc.setForeground(cl);
				}
				gc.drawText(arrText[0], x + textxShift, y + useableHeight + 2, true);
				
				// The underline shows only when the item is selected and the desktop is active;
				// this first one sits near the bottom of the first line.
				int lineYPos = y + (useableHeight + 2) + textHeight/2 - 2;
				if (selected && isActive()) {
					gc.drawLine(x + textxShift, lineYPos, x + textxShift + textWidth, lineYPos);
				}

				textWidth = gc.stringExtent(arrText[1]).x;
				textxShift = DpDesktopRendererHelper.getShift(width, textWidth);

				if(wallPaper != null && !selected) {
					Color cl = gc.getForeground();
					gc.setForeground(shadowForegroundColor);
					gc.drawText(arrText[1], x + textxShift + shadowShift, y + useableHeight + 2 + textHeight/2 + shadowShift, true);
					gc.setForeground(cl);
				}
				gc.drawText(arrText[1], x + textxShift, y + useableHeight + 2 + textHeight/2, true);
				
				lineYPos += textHeight/2;
				if (selected && isActive()) {
					gc.drawLine(x + textxShift, lineYPos, x + textxShift + textWidth, lineYPos);
				}
			} else {
				int textxShift = DpDesktopRendererHelper.getShift(width, textWidth);
				if(wallPaper != null && !selected) {
					Color cl = gc.getForeground();
					gc.setForeground(shadowForegroundColor);
					gc.drawText(text, x + textxShift + shadowShift, y + useableHeight + 2 + shadowShift, true);
					gc.setForeground(cl);
				}
				gc.drawText(text, x + textxShift, y + useableHeight+2, true);

				
				// For a single line, the underline sits 2 pixels above the bottom of the text.
				int lineYPos = y + (useableHeight + 2) + textHeight - 2;
				if (selected && isActive()) {
					gc.drawLine(x + textxShift, lineYPos, x + textxShift + textWidth, lineYPos);
				}
			}
		}

	}

	/**
	 * With a wallpaper, labels use selectionForegroundColor; otherwise they use the canvas
	 * foreground.
	 */
	protected Color getForeground(DpDesktopItem item) {
		Color foregroundColor = wallPaper != null?  selectionForegroundColor : main.getForeground();
		return foregroundColor;
	}

	Font iconFont = null;

	/**
	 * On first use, builds an 8-point copy of the canvas font and caches it until dispose.
	 * Changing the canvas font after the first paint does not affect the labels.
	 */
	protected Font getFont(DpDesktopItem item) {
		if(iconFont == null) {
			iconFont = main.getFont();
			FontData[] fd = iconFont.getFontData();
			for(int i = 0; i<fd.length; i++) {
				fd[i].setHeight(FONT_ITEMS_SIZE);
			}
			iconFont = new Font(null, fd);
		}
		return iconFont;
	}

	public boolean isShowRoundedSelectionCorners() {
		return showRoundedSelectionCorners;
	}

	public void setShowRoundedSelectionCorners(boolean showRoundedSelectionCorners) {
		this.showRoundedSelectionCorners = showRoundedSelectionCorners;
	}


	public int getMinMargin() {
		return minMargin;
	}


	public int getItemWidth() {
		return itemWidth;
	}


	/**
	 * Each size or margin setter re-lays out and redraws at once.
	 */
	public void setItemWidth(int itemWidth) {
		this.itemWidth = itemWidth;
		updateDesktop();
	}


	public int getItemHeight() {
		return itemHeight;
	}


	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
		updateDesktop();
	}


	private void updateDesktop() {
		if(main!=null) {
			layout();
			main.redraw();
		}
	}

	public void refresh() {
		updateDesktop();
	}

	public void setItemSize(int width, int height) {
		itemHeight = height;
		itemWidth = width;
		updateDesktop();
	}

	public void setMinMargin(int minMargin) {
		this.minMargin = minMargin;
		updateDesktop();
	}


	public boolean isAutoMargin() {
		return autoMargin;
	}


	public void setAutoMargin(boolean autoMargin) {
		this.autoMargin = autoMargin;
		updateDesktop();
	}

	protected int calculateMargins(int size, int count, int itemSize) {
		int margin = minMargin;

		margin += Math.round((float)(size - minMargin - count * (itemSize + minMargin)) / (count + 1));

		return margin;
	} 

	/**
	 * Steps by index, since items fill the grid in list order. Vertical: up and down move by
	 * hCount, left and right by one, so right from the end of a row goes to the next row.
	 * Horizontal: up and down move by one, left and right by vCount; with vCount 3, index 4 goes
	 * left to 1. Other keys and steps past either end return null.
	 */
	public DpDesktopItem getNextItem(DpDesktopItem item, int key) {
		if(items.size() == 0) return null;
		if(item==null) {
			if(items.size()>0) return items.get(0);
			else return null;
		}
		int pos = items.indexOf(item);
		DpDesktopItem next = null;
		switch(key) {
		case SWT.ARROW_UP: next = goUp(pos);break;
		case SWT.ARROW_DOWN: next = goDown(pos);break;
		case SWT.ARROW_LEFT: next = goLeft(pos);break;
		case SWT.ARROW_RIGHT: next = goRight(pos);break;
		}
		return next;
	}

	private DpDesktopItem goUp(int posParam) {
		int pos = posParam;
		if(isVertical()) {
			if(pos-hCount>=0) return getItem(pos-hCount);
		} else {
			if(pos-1>=0) return getItem(pos-1);
		}
		return null;
	}

	private DpDesktopItem goDown(int posParam) {
		int pos = posParam;
		if(isVertical()) {
			if(pos+hCount<items.size()) return getItem(pos+hCount);
		} else {
			if(pos+1<items.size()) return getItem(pos+1);
		}
		return null;
	}
	private DpDesktopItem goLeft(int posParam) {
		int pos = posParam;
		if(isVertical()) {
			if(pos-1>=0) return getItem(pos-1);
		} else {
			if(pos-vCount>=0) return getItem(pos-vCount);
		}
		return null;
	}

	private DpDesktopItem goRight(int posParam) {
		int pos = posParam;
		if(isVertical()) {
			if(pos+1<items.size()) return getItem(pos+1);
		} else {
			if(pos+vCount<items.size()) return getItem(pos+vCount);
		}
		return null;
	}

	private int getMaxVisibleLines() {
		if(isVertical()) {
			return main.getClientArea().height / itemHeight;
		}
		return main.getClientArea().width / itemWidth;
	}
}
