/*
 * Keeps a per-grid record of which columns are shown, in what order and at what width, and
 * rebuilds the grid from it. updateInfo(true) snapshots the grid's full column list and field
 * groups, and every later rebuild filters and reorders that snapshot. The visibility and order
 * arrays are shared by the edit dialog, removeColumn, load and store. Settings are kept in an XML
 * file named after the viewer, with one grid element per grid ID, toolbar layout and free-form
 * name/value params.
 */
package org.ixvefen.AlexL.DpGrid;

import com.sun.org.apache.xpath.internal.XPathAPI;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.rowDragger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpGridStructHolder {

	/**
	 * Snapshot taken by updateInfo(true): every column and group, shown or hidden, indexed by
	 * their position at snapshot time (the static index).
	 */
	private Vector<FieldGroup> statGroups;
	private Vector<DpGridColInfo> statColsInfo;

	private Vector<FieldGroup> currGroups;
	private Vector<DpGridColInfo> currColsInfo;

	/**
	 * Indexed by static column index.
	 */
	private boolean[] shownCols;

	/**
	 * Indexed by display position, holding a static column index; for example {2,0,1} shows static
	 * column 2 first.
	 */
	private int colOrder[];

	private DpGrid grid = null;
	private Document doc = null;
	private String gridID = "undefined";
	private final String path = DebetApp.getDefault().getUserDirectory()
			+ "grid/";
	private String FILE = null;
	private HashMap<String, String> paramMap = new HashMap<String, String>();
	private boolean loaded = false;

	public DpGridStructHolder(DpGrid grid) {
		this.grid = grid;
	}

	public String getGridID() {
		return gridID;
	}

	public void setGridID(String newID) {
		gridID = newID;
		doc = null;
	}

	/**
	 * Cached until setGridID clears it; also sets FILE, so store relies on calling this before
	 * saving. A viewer ID "a:b" gives "a_b.xml", and an empty or null ID gives "default.xml". A
	 * missing or unreadable file yields a fresh document with a GridData root that is only written
	 * out by store.
	 */
	private Document getDoc() {
		if (doc != null)
			return doc;

		FILE = grid.getViewerID();
		if ("".equals(FILE) || FILE == null)
			FILE = "default";
		FILE = FILE.replaceAll(":", "_");

		FILE += ".xml";
		if (!(new File(path + FILE)).exists()) {
			File dir = new File(path);
			dir.mkdirs();
			dir.setWritable(true, false);
			doc = DebetApp.getDefault().createXmlDoc();
			doc.appendChild(doc.createElement("GridData"));

		} else {
			doc = DebetApp.openXmlFile(path + FILE);
			if (doc == null) {
				doc = DebetApp.getDefault().createXmlDoc();
				doc.appendChild(doc.createElement("GridData"));
			}
		}
		return doc;
	}

	// работает напрямую с DpGrid
	public void removeColumn(int nCol) {
		// Needs an earlier updateInfo(true), since the statics are only filled there; the grid's
		// visible index is mapped back to the static index before hiding.
		DpGridColInfo colToDel = grid.getColumn(nCol);
		if (colToDel == null)
			return;

		int nInd = statColsInfo.indexOf(colToDel);
		if (nInd == -1)
			return;

		shownCols[nInd] = false;
		refreshGrid();

	}

	/**
	 * Copies a snapshot group for the current layout: drops hidden static indices, recurses into
	 * children, discards a group left with no fields, then maps static indices to positions in
	 * currColsInfo. Example: static columns A,B,C, B hidden, order {2,0,1} gives currColsInfo
	 * [C,A], so fieldInd [0,1,2] becomes [0,2] and then [1,0].
	 */
	protected FieldGroup prepareGroup(FieldGroup fgEta) {
		FieldGroup fg = new FieldGroup(grid, fgEta.getText());
		if (fgEta.getGroup() != null)
			fg.setGroup(fgEta.getGroup());

		fg.fieldInd = new Vector<Integer>(fgEta.getFieldInd());
		fg.setRowCount(fgEta.getRowCount());

		// Removal must happen before remapping, because removeElement matches static indices.
		for (int n = 0; n < colOrder.length; n++)
			if (!shownCols[colOrder[n]])
				fg.getFieldInd().removeElement(new Integer(colOrder[n]));

		// Each child remaps its own indices inside its recursive call; this loop only attaches the
		// results.
		for (FieldGroup chldGroup : fgEta.getGroups()) {
			FieldGroup newChildGroup = prepareGroup(chldGroup);
			if (newChildGroup != null)
				fg.addGroup(newChildGroup);
		}

		// Counts child fields too, so a group whose own fields are all hidden survives if a child
		// still has some.
		if (fg.getFullFieldInd().size() <= 0)
			return null;

		for (int nInd = 0; nInd < fg.getFieldInd().size(); nInd++) {
			Integer newInd = currColsInfo.indexOf(statColsInfo
					.get(((Integer) fg.getFieldInd().get(nInd)).intValue()));
			fg.getFieldInd().setElementAt(newInd, nInd);
		}

		return fg;
	}

	@SuppressWarnings("unchecked")
	protected void formColsNGroups() {

		currColsInfo = new Vector<DpGridColInfo>();
		currGroups = new Vector<FieldGroup>();

		try {
			for (int nCol = 0; nCol < colOrder.length; nCol++) {
				if (shownCols[colOrder[nCol]]) {
					currColsInfo.add(statColsInfo.get(colOrder[nCol]));
				}
			}
			grid.setColumns(currColsInfo);

		} catch (Exception e) {
			System.err
					.println("DpGridStructHolder.formColsNGroups: "
							+ e.toString());
		}

		try {
			for (int nGrp = 0; nGrp < statGroups.size(); nGrp++) {
				FieldGroup fg = prepareGroup(statGroups.get(nGrp));
				if (fg != null) {
					fg.refreshChild();
					currGroups.add(fg);
				}
			}
			grid.getHeader().setFieldGroups(currGroups);

		} catch (Exception e) {
			System.err
					.println("DpGridStructHolder.formColsNGroups: "
							+ e.toString());
		}
	}

	/**
	 * With doLoad true, takes a fresh snapshot from the grid, sizes the arrays and marks the
	 * holder loaded. Either way it resets to all columns shown in natural order, then applies
	 * saved settings when loading, then rebuilds. A first call with false finds the arrays
	 * unallocated.
	 */
	public boolean updateInfo(boolean doLoad) {
		if (doLoad) {
			statGroups = new Vector<FieldGroup>(grid.getHeader()
					.getFieldGroups());

			statColsInfo = new Vector<DpGridColInfo>(grid.getColumns());

			shownCols = new boolean[statColsInfo.size()];
			colOrder = new int[statColsInfo.size()];
			loaded = doLoad;
		}

		for (int nCol = 0; nCol < shownCols.length; nCol++) {
			shownCols[nCol] = true;
			colOrder[nCol] = nCol;
		}

		if (doLoad)
			load();

		return refreshGrid();

	}

	// перерисовываем данные с учетом видимости и порядка
	public boolean refreshGrid() {

		grid.Lock();
		grid.DeletePages();
		formColsNGroups();
		boolean ret = grid._build();
		grid.UnLock();

		return ret;

	}

	// всплывающее окошко
	public void edit() {
		final Shell shell = new Shell(DebetApp.getDefault().getEclipse(),
				SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.RESIZE);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(DebetApp.UR(Messages
				.getString("DpGridStructHolder.CHOOSE_COLUMN_UR")));
		String imageFile = DebetApp.getAppPlugLoc() + "icons/param.gif";
		shell.setImage(DebetApp.getImage(imageFile));

		Composite scrCompos = new Composite(shell, SWT.BORDER);
		scrCompos.setLayout(new FillLayout());

		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);

		gd.widthHint = 110;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;

		final Table tbl = new Table(scrCompos, SWT.CHECK | SWT.SINGLE
				| SWT.FULL_SELECTION);
		// Далее включаем возможность перетаскивания записей
		new rowDragger(tbl);
		final TableColumn tc = new TableColumn(tbl, SWT.LEFT);
		tc.setText(DebetApp.UR(Messages
				.getString("DpGridStructHolder.COLUMN")));
		tc.setWidth(100);

		GC gc = new GC(tbl);

		// The column grows to the widest caption plus 15 px, ignoring captions 700 px or wider;
		// the layout width hint follows with 10 px more.
		for (int nCol = 0; nCol < statColsInfo.size(); nCol++) {
			TableItem ti = new TableItem(tbl, SWT.NONE);
			ti.setData(colOrder[nCol]);
			ti.setText(statColsInfo.get(colOrder[nCol]).getFullCaption()
					.replace('\n', ' '));
			ti.setChecked(shownCols[colOrder[nCol]]);
			int width = gc.stringExtent(ti.getText()).x;
			width += 15;
			if (width < 700 && width > tc.getWidth()) {
				tc.setWidth(width);
				gd.widthHint = width + 10;
			}
		}
		gc.dispose();
		int tableHeight = 0;
		try {
			tableHeight = tbl.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		} catch (Exception e1) {
		}
		// Height is the table's natural height, at least 200 and at most the monitor's client
		// height minus 200. For example, a 1000 px monitor caps a 900 px table at 800, and 550 is
		// used if the monitor query fails.
		gd.heightHint = 200 > tableHeight ? 200 : tableHeight;

		int displHeight = 0;
		int max = 550;
		try {
			displHeight = Display.getDefault().getPrimaryMonitor()
					.getClientArea().height;
			max = displHeight - 200;
		} catch (Exception e1) {
		}

		if (gd.heightHint > max)
			gd.heightHint = max;

		scrCompos.setLayoutData(gd);

		Composite btnCmp = new Composite(shell, SWT.NONE);
		btnCmp.setLayout(new GridLayout(2, false));
		gd = new GridData(GridData.FILL, GridData.FILL, true, true);

		btnCmp.setLayoutData(new GridData());

		final Button btnOk = new Button(btnCmp, SWT.PUSH);
		btnOk.setText("   Ok   ");

		final Button btnCnsl = new Button(btnCmp, SWT.PUSH);
		btnCnsl.setText(DebetApp.UR(Messages
				.getString("DpGridStructHolder.CANCEL_UR")));

		shell.pack(true);

		btnCnsl.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();

			}
		});

		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean isOk = false;

				// Refuses to apply a choice with no column checked.
				for (int nCol = 0; nCol < tbl.getItems().length; nCol++)
					isOk |= tbl.getItem(nCol).getChecked();

				if (!isOk) {
					DebetApp.getDefault().alert(
							DebetApp.UR(Messages
									.getString("DpGridStructHolder.NOT_CHOOSED_ANY_COLUMN_UR")));
					return;
				}

				// Row position becomes display position, so any reordering of rows by rowDragger
				// becomes the new colOrder, while visibility is stored by static index.
				for (int nCol = 0; nCol < tbl.getItemCount(); nCol++) {
					TableItem ti = tbl.getItem(nCol);
					shownCols[(Integer) ti.getData()] = ti.getChecked();
					colOrder[nCol] = (Integer) ti.getData();
				}

				refreshGrid();
				shell.dispose();

			}
		});

		// Centers vertically only when the monitor height was obtained.
		if (displHeight != 0) {
			Point p = shell.getLocation();
			Point pSize = shell.getSize();
			p.y = (displHeight - pSize.y) / 2;
			shell.setLocation(p);
		}
		shell.open();
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch())
				shell.getDisplay().sleep();
		}

	}

	/**
	 * Does nothing and reports success until updateInfo(true) has run. It replaces only this grid
	 * ID's element, so other grids saved in the same file are kept. Returns false if the XPath
	 * lookup throws.
	 */
	public boolean store() {
		if (!loaded)
			return true;

		Document storeDoc = getDoc();
		Element elRoot = storeDoc.getDocumentElement();
		Element curGridEl;
		try {
			curGridEl = (Element) XPathAPI.selectSingleNode(elRoot, "grid[@id='"
					+ gridID + "']");
		} catch (Exception e) {
			return false;
		}

		if (curGridEl != null)
			elRoot.removeChild(curGridEl);

		curGridEl = getXMLGrid(storeDoc);
		elRoot.appendChild(curGridEl);

		DebetApp.saveXml(storeDoc, path + FILE);
		return true;
	}

	/**
	 * Writes the grid attributes, the toolbar layout when the toolbar is visible, one col element
	 * per static column and every param. Any exception yields null.
	 */
	public Element getXMLGrid(Document xmlDoc) {
		try {
			Element curGridEl = xmlDoc.createElement("grid");
			curGridEl.setAttribute("id", gridID);
			curGridEl.setAttribute("fixcol", String.valueOf(grid
					.getFixColCount()));
			curGridEl.setAttribute("hidetoolbar", String.valueOf(!grid
					.isToolbarVisible()));

			try {
				if (grid.isToolbarVisible()) {
					Element toolbar = xmlDoc.createElement("ToolBar");
					curGridEl.appendChild(toolbar);
					CoolItem[] items = grid.coolBar.getItems();
					int[] orders = grid.coolBar.getItemOrder();
					Point[] sizes = grid.coolBar.getItemSizes();

					// Each cool item stores its width and order, with a wrap index of always 0; an
					// item that fails is skipped silently.
					for (int i = 0; i < items.length; i++) {
						try {
							Element item = xmlDoc.createElement("item");
							toolbar.appendChild(item);
							item.setAttribute("size", ((Integer) (sizes[i].x))
									.toString());
							item.setAttribute("order",
									((Integer) (orders[i])).toString());
							item.setAttribute("index", "0");
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}

			// col id is the static index; order holds colOrder at the position equal to that id,
			// which load reads back by element position.
			for (int nCol = 0; nCol < shownCols.length; nCol++) {
				Element oCol = xmlDoc.createElement("col");
				oCol.setAttribute("id", String.valueOf(nCol));
				oCol.setAttribute("visible", String.valueOf(shownCols[nCol]));
				oCol.setAttribute("order", String.valueOf(colOrder[nCol]));

				int wdt = statColsInfo.elementAt(nCol).getWidth();
				oCol.setAttribute("width", String.valueOf(wdt));
				curGridEl.appendChild(oCol);
			}

			String[] parKeys = listParams();
			for (int nPar = 0; nPar < parKeys.length; nPar++) {
				Element elPar = xmlDoc.createElement("param");
				String sName = parKeys[nPar];
				String sValue = paramMap.get(sName);
				elPar.setAttribute("name", sName);
				elPar.setTextContent(sValue);
				curGridEl.appendChild(elPar);
			}

			return curGridEl;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns false when the lookup throws or no element matches this grid ID, leaving the
	 * defaults set by updateInfo in place.
	 */
	public boolean load() {
		Document loadDoc = getDoc();
		Element elRoot = loadDoc.getDocumentElement();
		Element curGridEl = null;
		try {
			curGridEl = (Element) XPathAPI.selectSingleNode(elRoot, "grid[@id='"
					+ gridID + "']");
		} catch (Exception e) {
			return false;
		}

		return load(curGridEl);
	}

	/**
	 * Applies the saved element to the grid and the arrays; each section has its own exception
	 * handling, so a bad section does not block the others.
	 */
	public boolean load(Element curGridEl) {
		if (curGridEl == null)
			return false;

		NodeList nlCols = curGridEl.getElementsByTagName("col");

		try {
			// A missing attribute reads as "", which makes parseInt throw, so the fixed column
			// count stays unchanged.
			int nFixCol = Integer.parseInt(curGridEl.getAttribute("fixcol"));
			if (curGridEl.getAttribute("fixcol") != null
					&& nFixCol != grid.nFixColCount)
				grid.setFixColCount(nFixCol);
		} catch (Exception e) {
		}
		try {
			// setting toolbar
			NodeList toolbar = curGridEl.getElementsByTagName("ToolBar");
			// getElementsByTagName returns a list even when empty; with no ToolBar element,
			// item(0) is null and the outer catch leaves the cool bar layout untouched.
			if (toolbar != null) {
				int[] itemOrder = new int[grid.coolBar.getItemCount()];
				int[] wrapIndices = new int[grid.coolBar.getItemCount()];
				Point[] sizes = new Point[grid.coolBar.getItemCount()];
				NodeList itemList = ((Element) toolbar.item(0))
						.getElementsByTagName("item");
				// Each item first gets defaults (its own position, no wrap, zero width, toolbar
				// height), which stay in place if its attributes fail to parse.
				for (int i = 0; i < itemList.getLength(); i++) {

					itemOrder[i] = i;
					wrapIndices[i] = 0;
					sizes[i] = new Point(0, grid.toolBar.getSize().y);

					try {
						String size = ((Element) itemList.item(i))
								.getAttribute("size");
						String order = ((Element) itemList.item(i))
								.getAttribute("order");
						String index = ((Element) itemList.item(i))
								.getAttribute("index");

						sizes[i] = new Point(Integer.parseInt(size), grid.toolBar
								.getSize().y);
						itemOrder[i] = Integer.parseInt(order);
						wrapIndices[i] = Integer.parseInt(index);

					} catch (Exception e) {
					}
				}
				grid.coolBar.setItemLayout(itemOrder, wrapIndices, sizes);
			}

		} catch (Exception e) {
		}

		try {
			String hidetlb = curGridEl.getAttribute("hidetoolbar");
			// Hides the toolbar only for "true", compared case-insensitively; any other value
			// leaves it as it is.
			if ("true".equalsIgnoreCase(hidetlb))
				grid.hideToolBar();
		} catch (Exception e) {
		}

		for (int nCol = 0; nCol < nlCols.getLength(); nCol++) {
			Element curCol = (Element) nlCols.item(nCol);
			Integer nID = Integer.parseInt(curCol.getAttribute("id"));
			Boolean isVisible = true;
			String sVisible = curCol.getAttribute("visible");
			String ord = curCol.getAttribute("order");

			int order = nCol;
			// An absent visible attribute keeps the column shown.
			if (!"".equals(sVisible))
				isVisible = Boolean.parseBoolean(sVisible);

			// Ignores entries whose id is beyond the current snapshot, for example after the grid
			// lost columns.
			if (nID != null && isVisible != null
					&& shownCols.length >= (nID + 1)) {
				shownCols[nID] = isVisible;
				try {
					if (!"".equals(ord))
						order = Integer.parseInt(ord);

					// An order beyond the array keeps the element's own position.
					if (order < colOrder.length)
						colOrder[nCol] = order;

					Integer colWdt = Integer.parseInt(curCol.getAttribute("width"));
					// Only widths from 2 to 99 are applied, to the column at the element's
					// position.
					if (colWdt > 1 && colWdt < 100)
						statColsInfo.elementAt(nCol).setWidth(colWdt);

				} catch (Exception e) {
				}
			}

		}

		// Saved params replace all in-memory ones; names are trimmed, empty names are skipped, and
		// values are the element text.
		paramMap.clear();
		NodeList nlParams = curGridEl.getElementsByTagName("param");
		for (int nPar = 0; nPar < nlParams.getLength(); nPar++) {
			Element curPar = (Element) nlParams.item(nPar);
			String name = curPar.getAttribute("name").trim();
			String sValue = curPar.getTextContent();
			if (!"".equals(name))
				paramMap.put(name, sValue);

		}

		return true;
	}

	/**
	 * Changes only memory; the value reaches the file on the next store.
	 */
	public void setPar(String name, String value) {
		paramMap.put(name, value);
	}

	/**
	 * An absent name gives "", not null.
	 */
	public String getPar(String name) {
		if (paramMap.containsKey(name))
			return paramMap.get(name);

		return "";
	}

	public String[] listParams() {
		return paramMap.keySet().toArray(new String[paramMap.size()]);
	}

}
