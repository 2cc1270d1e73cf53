/*
 * Shows a dialog that lists the ORG child elements of a configuration element in a table, and lets
 * the user add, edit, delete and reorder them by changing the DOM in place. The constructor builds
 * the widgets and fills the table through readXml. Each action then edits root and rebuilds every
 * row through fillTbl, so the table mirrors the element order. Rows are matched back to elements
 * by the ID attribute, which is kept in a hidden first column. open runs the event loop until onOk
 * or onCnsl disposes the shell, and gerReturnCode then reports which of the two closed it.
 */
package org.ixvefen.DebetApp.custom;

import com.sun.org.apache.xpath.internal.XPathAPI;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpEditBase implements KeyListener {
	Display display;
	Shell shell;

	Composite body;
	Composite contr;
	Composite bott;

	Table tbl;
	Button btnAdd;
	Button btnDel;
	Button btnEdit;
	Button btnOk;
	Button btnCnsl;
	Button btnUp;
	Button btnDown;
	Button btnBr;
	Button btnSys;
	Table tblSys;

	/**
	 * Configuration element whose ORG children are shown. Edits go straight into its document, and
	 * onCnsl only disposes the shell, so it leaves those edits in place.
	 */
	Element root; // конфиг

	/**
	 * The two direction values also serve as the offset that onMove subtracts from its target
	 * index when reselecting: 0 for up, 1 for down.
	 */
	public static int MOVE_UP = 0; // двигаем вверх
	public static int MOVE_DOWN = 1; // двигаем вниз

	/**
	 * Starts as SWT.CANCEL, so closing the window from its title bar also reports a cancel; only
	 * onOk sets SWT.OK.
	 */
	private int retCode = SWT.CANCEL;

	/**
	 * Конструктор
	 * 
	 * @param par
	 *            Parent Shell
	 */
	public DpEditBase(Shell par, Element oRoot) {
		root = oRoot;
		display = Display.getDefault();
		shell = new Shell(par, SWT.DIALOG_TRIM);
		shell.setSize(450, 350);
		shell
				.setText(DebetApp.UR(org.ixvefen.DebetApp.Messages
						.getString("DpEditBase.ORG_SETTINGS"))); //$NON-NLS-1$
		GridLayout layout = new GridLayout();
		// Five grid columns: the table takes four, the button column takes one, and the bottom bar
		// spans all five.
		layout.numColumns = 5;
		shell.setLayout(layout);
		shell.addKeyListener(this);

		tbl = new Table(shell, SWT.FULL_SELECTION | SWT.BORDER);
		// The first column is one pixel wide and holds the ORG ID, so it stays out of sight while
		// still being the key other methods read through getText(0).
		TableColumn colId = new TableColumn(tbl, SWT.LEFT);
		colId.setWidth(1);
		colId.setResizable(false);
		TableColumn colNum = new TableColumn(tbl, SWT.LEFT);
		colNum.setText("N"); //$NON-NLS-1$
		colNum.setWidth(25);
		colNum.setResizable(false);
		TableColumn colSubd = new TableColumn(tbl, SWT.LEFT);
		colSubd
				.setText(DebetApp.UR(org.ixvefen.DebetApp.Messages
						.getString("DpEditBase.SUBD"))); //$NON-NLS-1$
		colSubd.setWidth(70);
		colSubd.setResizable(false);
		TableColumn colName = new TableColumn(tbl, SWT.LEFT);
		colName
				.setText(DebetApp.UR(org.ixvefen.DebetApp.Messages
						.getString("DpEditBase.NAME"))); //$NON-NLS-1$
		colName.setWidth(265);

		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);

		GridData data = new GridData();
		data.widthHint = 345;
		data.horizontalAlignment = SWT.FILL;
		data.verticalAlignment = SWT.FILL;
		data.horizontalSpan = 4;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		tbl.setLayoutData(data);

		tbl.addKeyListener(this);

		contr = new Composite(shell, SWT.NONE);
		RowLayout ctrllayout = new RowLayout();
		ctrllayout.pack = false;
		ctrllayout.marginRight = 1;
		ctrllayout.marginLeft = 1;
		ctrllayout.marginTop = 5;
		ctrllayout.marginHeight = 5;
		ctrllayout.type = SWT.VERTICAL;
		contr.setLayout(ctrllayout);
		data = new GridData();
		data.horizontalAlignment = SWT.FILL;
		data.verticalAlignment = SWT.FILL;
		data.horizontalSpan = 1;
		data.verticalSpan = 2;
		data.grabExcessHorizontalSpace = false;
		data.grabExcessVerticalSpace = false;
		contr.setLayoutData(data);

		// "Добавить"
		btnAdd = new Button(contr, SWT.PUSH);
		btnAdd.setText(DebetApp.UR(org.ixvefen.DebetApp.Messages
				.getString("DpEditBase.ADD"))); //$NON-NLS-1$
		btnAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				btnAddClick();
			}
		});
		// "Изменить"
		btnEdit = new Button(contr, SWT.PUSH);
		btnEdit.setText(DebetApp.UR(org.ixvefen.DebetApp.Messages
				.getString("DpEditBase.EDIT"))); //$NON-NLS-1$
		btnEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onEdit();
			}
		});
		// "Удалить"
		btnDel = new Button(contr, SWT.PUSH);
		btnDel.setText(DebetApp.UR(org.ixvefen.DebetApp.Messages
				.getString("DpEditBase.DEL"))); //$NON-NLS-1$
		btnDel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				btnDelClick();
			}
		});
		btnUp = new Button(contr, SWT.ARROW | SWT.UP);
		RowData rdata = new RowData();
		rdata.height = -1; // SWT.DEFAULT
		rdata.width = 20;
		btnUp.setLayoutData(rdata);
		btnUp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onMove(MOVE_UP);
			}
		});

		btnDown = new Button(contr, SWT.ARROW | SWT.DOWN);
		// Reuses the up arrow's RowData, so both arrows get a width of 20.
		btnDown.setLayoutData(rdata);
		btnDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onMove(MOVE_DOWN);
			}
		});

		bott = new Composite(shell, SWT.NONE);
		data = new GridData();
		data.horizontalAlignment = GridData.CENTER;
		data.verticalAlignment = SWT.FILL;
		data.horizontalSpan = 5;
		bott.setLayoutData(data);
		RowLayout bottlayout = new RowLayout();
		bottlayout.marginLeft = 150;
		bottlayout.spacing = 10;
		bott.setLayout(bottlayout);

		// "Сохранить"
		btnOk = new Button(bott, SWT.PUSH);
		btnOk.setText(DebetApp.UR(org.ixvefen.DebetApp.Messages
				.getString("DpEditBase.OK"))); //$NON-NLS-1$
		rdata = new RowData();
		rdata.width = 70;
		btnOk.setLayoutData(rdata);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onOk();
			}
		});
		// "Отменить"
		btnCnsl = new Button(bott, SWT.PUSH);
		btnCnsl.setText(DebetApp.UR(org.ixvefen.DebetApp.Messages
				.getString("DpEditBase.CANCEL"))); //$NON-NLS-1$
		rdata = new RowData();
		rdata.width = 70;
		btnCnsl.setLayoutData(rdata);
		btnCnsl.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onCnsl();
			}
		});

		// Заполняем данные из конфига
		readXml();
	}

	/**
	 * Открытие окна
	 */
	public void open() {
		// Blocks in this loop until the shell is disposed, so callers should read gerReturnCode
		// only after open returns.
		shell.open();
		shell.layout(true);
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch())
				shell.getDisplay().sleep();
		}
	}

	/**
	 * Возвращает код возврата диалога (SWT.OK, SWT.CANCEL)
	 */
	public int gerReturnCode() {
		return retCode;
	}

	/**
	 * Заполнение данных из конфигурационного файла
	 */
	private void readXml() {
		try {

			// XPath "ORG" selects only the direct ORG children of root; any exception leaves the
			// table empty.
			NodeList orgList = XPathAPI.selectNodeList(root, "ORG");//$NON-NLS-1$
			fillTbl(orgList);
		} catch (Exception e) {
		}
	}

	/**
	 * Заполнение таблицы из списка
	 * 
	 * @param orgList
	 */
	private void fillTbl(NodeList orgList) {

		// Column 1 shows the 1-based position, not the ID: the third element gets 3 whatever its
		// ID attribute says.
		for (int id = 0; id < orgList.getLength(); id++) {
			TableItem tblItem = new TableItem(tbl, SWT.NULL);
			Element tmpEl = (Element) orgList.item(id);
			tblItem
					.setText(new String[] {
							tmpEl.getAttribute("ID"), String.valueOf(id + 1), //$NON-NLS-1$
							tmpEl.getAttribute("SUBD"), //$NON-NLS-1$
							tmpEl.getAttribute("TEXT") }); //$NON-NLS-1$
		}

		tbl.setLinesVisible(true);
		// Selects the first row so that Edit, Delete and the arrows have a target right after
		// filling.
		tbl.setSelection(0);
	}

	/**
	 * Добавить в конфиг новую организацию и отобразить ее в таблице
	 */
	public void btnAddClick() {
		onAdd(root);
		// Rebuilds all rows and selects the last one, where onAdd appended the new element.
		tbl.removeAll();
		fillTbl(root.getElementsByTagName("ORG"));
		tbl.setSelection(tbl.getItemCount() - 1);
	}

	public void btnDelClick() {
		TableItem[] selItm = tbl.getSelection();
		if (selItm.length == 0) {
			return;
		}
		// Column 0 holds the ID. The result of onDel is ignored, and the table is rebuilt whether
		// or not the user confirmed.
		onDel(root, Integer.valueOf(selItm[0].getText(0)).intValue(), shell);
		tbl.removeAll();
		fillTbl(root.getElementsByTagName("ORG"));
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
		if (e.keyCode == SWT.INSERT) {
			// Insert on the main table adds an organization; on the system table it only appends
			// an empty row and selects it.
			if (((Object) e.widget).equals(tbl)) {
				btnAddClick();
				return;
			}

			if (((Object) e.widget).equals(tblSys)) {
				new TableItem(tblSys, SWT.NULL);
				tblSys.setSelection(tblSys.getItemCount() - 1);
			}
		}
		if (e.keyCode == SWT.DEL) {
			if (((Object) e.widget).equals(tbl)) {
				btnDelClick();
			}
			if (((Object) e.widget).equals(tblSys)) {
				// Delete removes the selected system row and selects the one above it.
				int nSel = tblSys.getSelectionIndex();
				tblSys.remove(nSel);
				tblSys.setSelection(nSel - 1);
			}
		}
	}

	/**
	 * Редактировать выбраную организацию
	 */
	private void onEdit() {
		TableItem[] selItm = tbl.getSelection();
		if (selItm.length == 0) {
			return;
		}
		// getText() reads column 0, the hidden ID, which then keys the XPath lookup.
		String sId = selItm[0].getText();

		try {
			Element orgElement = (Element) XPathAPI.selectSingleNode(root, "ORG[@ID='"
					+ sId + "']");
			// DpSetOrgs receives the element itself; the table is rebuilt after its open returns
			// so that it shows the changes.
			DpSetOrgs frmEdit = new DpSetOrgs(orgElement);
			frmEdit.open();
			tbl.removeAll();
			fillTbl(root.getElementsByTagName("ORG"));
			tbl.setSelection(Integer.valueOf(sId).intValue() - 1);
		} catch (Exception e) {
		}

	}

	/**
	 * Удалить запись
	 * 
	 * @param lRoot
	 * @param nId
	 * @param lShell
	 * @return SWT.OK удалено SWT.CANCEL отмена
	 */
	public static int onDel(Element lRoot, int nId, Shell lShell) {
		// Looks up the ORG child whose ID equals nId, asks for confirmation showing its TEXT, and
		// removes it only on OK. Cancel and any exception, such as no element matching, both
		// return SWT.CANCEL.
		String sId = String.valueOf(nId);
		try {
			Element orgElement = (Element) XPathAPI.selectSingleNode(lRoot, "ORG[@ID='"
					+ sId + "']");

			MessageBox msgBox = new MessageBox(lShell, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
			msgBox
					.setMessage(DebetApp.UR(org.ixvefen.DebetApp.Messages
							.getString("DpEditBase.CONFIRM_DEL_MSG"))
							+ orgElement.getAttribute("TEXT") + " ?");
			if (msgBox.open() != SWT.OK) {
				return SWT.CANCEL;
			}

			// Удаляем
			lRoot.removeChild(orgElement);
			return SWT.OK;
		} catch (Exception e) {
		}
		return SWT.CANCEL;
	}
	
	/**
	 * Добавить организацию
	 * 
	 * @param lRoot к какому списку добавить
	 * @return new ID for added org,  0 - не добавилась
	 */
	public static int onAdd(Element lRoot) {
		try {
			Document doc = lRoot.getOwnerDocument();
			// The new element gets empty SUBD and SERVER attributes, a localized default TEXT and
			// USEFORALL=DPBASE.
			Element newOrg = doc.createElement("ORG");
			newOrg.setAttribute("SUBD", "");
			newOrg.setAttribute("SERVER", "");
			newOrg.setAttribute("TEXT", DebetApp.UR(org.ixvefen.DebetApp.Messages
					.getString("DpEditBase.NEW_ORGANIZ")));
			newOrg.setAttribute("USEFORALL", "DPBASE");
			// The new ID is the largest existing ID plus one: with IDs 1, 4 and 2 it is 5, and
			// with no ORG elements it is 1. Every ORG found by getElementsByTagName must have a
			// numeric ID, otherwise parsing throws and onAdd returns 0 without appending.
			NodeList nodes = lRoot.getElementsByTagName("ORG");
			int maxId = 0;
			for (int i = 0; i < nodes.getLength(); i++) {
				Element tmpEl = (Element) nodes.item(i);
				int id = Integer.valueOf(tmpEl.getAttribute("ID")).intValue();
				if (maxId < id)
					maxId = id;
			}
			String newId = String.valueOf(maxId + 1);
			newOrg.setAttribute("ID", newId);

			String[] bases = { "ALL_MDB", "CL_MDB", "MTR", "MTR_OST", "PR_MDB",
					"ZRPU_MDB", "ZRP_MDB", "ZRP_RES", "CDR", "CDR_RES", "UJ",
					"EXT", "UID" };

			// Each name in bases becomes a child element of the same name, with an empty MODE
			// attribute and the name as its text.
			for (int nI = 0; nI < bases.length; nI++) {
				Element nBase = doc.createElement(bases[nI]);
				nBase.setAttribute("MODE", "");
				nBase.setTextContent(bases[nI]);
				newOrg.appendChild(nBase);
			}
			// Empty SYS and SPAR children follow the base entries.
			Element nBase = doc.createElement("SYS");
			nBase.setTextContent("");
			newOrg.appendChild(nBase);

			nBase = doc.createElement("SPAR");
			nBase.setTextContent("");
			newOrg.appendChild(nBase);

			// Appended last, so the new org ends up at the end of root and in the table's last
			// row.
			lRoot.appendChild(newOrg);
			return maxId + 1;
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Передвинуть метку текушей организации вверх или вниз
	 * 
	 * @param nDirect
	 */
	private void onMove(int nDirect) {
		// Moves the selected element in front of a target element in root, then rebuilds the
		// table. Up targets the row above. Down targets the row two below, because inserting
		// before it drops the current row by one place. With four rows and row 1 selected, down
		// targets row 3 and reselects 3 - 1 = 2.
		int goSelection;
		if (nDirect == MOVE_UP && tbl.getSelectionIndex() > 0) {
			goSelection = tbl.getSelectionIndex() - 1;
		} else if (nDirect != MOVE_DOWN
				|| tbl.getSelectionIndex() >= tbl.getItemCount() - 1) {
			// Reached when up is pressed on the first row, down on the last row, or any other
			// direction value is given; nothing changes.
			return;
		} else {
			goSelection = tbl.getSelectionIndex() + 2;
			// When the target would be past the end, the current row is second to last and there
			// is no element to insert before. The current element is then moved to the end of root
			// instead.
			if (goSelection >= tbl.getItemCount()) {

				try {
					String sCurId = tbl.getSelection()[0].getText(0);

					// текущая
					Element curOrg = (Element) XPathAPI.selectSingleNode(root,
							"ORG[@ID='" + sCurId + "']");

					root.removeChild(curOrg);
					root.appendChild(curOrg);
					tbl.removeAll();
					fillTbl(root.getElementsByTagName("ORG"));
					tbl.setSelection(tbl.getItemCount() - 1);
					return;

				} catch (Exception e) {

				}
			}
		}
		try {
			String sCurId = tbl.getSelection()[0].getText(0);
			String sGoId = tbl.getItem(goSelection).getText(0);

			// текущая
			Element curOrg = (Element) XPathAPI.selectSingleNode(root, "ORG[@ID='"
					+ sCurId + "']");
			// идет за ней
			Element goOrg = (Element) XPathAPI.selectSingleNode(root, "ORG[@ID='"
					+ sGoId + "']");

			root.removeChild(curOrg);
			root.insertBefore(curOrg, goOrg);
			tbl.removeAll();
			fillTbl(root.getElementsByTagName("ORG"));
			// Subtracting nDirect gives the moved row's new index: the target index itself when
			// moving up, one before it when moving down.
			tbl.setSelection(goSelection - nDirect);
		} catch (Exception e) {
		}
	}

	/**
	 * опции системы
	 */
	public void onBtnSysClick() {
		// Toggles the system table. Hiding it sets its height hint to 0 and restores the 450x350
		// size. Showing it sets a 100-pixel height and grows the shell to 450x450. The button
		// caption switches between >> and <<.
		GridData data = new GridData();
		data.horizontalAlignment = SWT.FILL;
		data.verticalAlignment = SWT.FILL;
		data.horizontalSpan = 4;
		data.grabExcessHorizontalSpace = true;

		if (tblSys.getVisible()) {
			shell.setSize(450, 350);
			btnSys
					.setText(DebetApp.UR(org.ixvefen.DebetApp.Messages
							.getString("DpEditBase.SYSDB")) + " >>"); //$NON-NLS-1$ //$NON-NLS-2$
			data.heightHint = 0;
			tblSys.setLayoutData(data);
			tblSys.setVisible(false);
			tblSys.setHeaderVisible(false);
			tblSys.setLinesVisible(false);
		} else {
			data.heightHint = 100;
			tblSys.setLayoutData(data);
			tblSys.setVisible(true);
			tblSys.setHeaderVisible(true);
			tblSys.setLinesVisible(true);
			shell.setSize(450, 450);
			btnSys
					.setText(DebetApp.UR(org.ixvefen.DebetApp.Messages
							.getString("DpEditBase.SYSDB")) + " <<"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The relayout makes the changed height hint take effect.
		shell.layout(true);
	}

	private void onCnsl() {
		// Disposing the shell ends the loop in open while retCode stays SWT.CANCEL.
		shell.dispose();
	}

	private void onOk() {
		retCode = SWT.OK;
		shell.dispose();
	}
}
