/*
 * Runs a modal SWT dialog that edits one DpToolItem as a menu: its two names, its icon, the
 * systems it is shown for, and its ordered list of child items. doCreate and doEdit load the item
 * into useToolItem and build a fresh shell with initControls. They then copy values into the
 * widgets with fillCtrl and block in open() until the shell is disposed. Every control stores an
 * integer under "ACTION" and shares one listener from createSelectionAdapter, which changes the
 * children of useToolItem, rebuilds the table and resets button states. Child menus are edited by
 * a nested instance of this class and other children by DpToolButtonEditor; closing without saving
 * sets useToolItem to null so callers can detect a cancel.
 */
package org.ixvefen.DebetApp.custom;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpSysItem;
import org.ixvefen.DebetApp.DpToolItem;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is an editor for DpToolItem(menu)
 * 
 */
public class DpToolMenuEditor {

	/**
	 * Action used when the event source is not a Button, MenuItem or Table; it falls to the
	 * default branch and does nothing.
	 */
	private final int NONE = -9999999;
	/**
	 * The up and down codes are -1 and +1 because they serve both as the direction passed to
	 * moveItem and as the offset added to the selected row index.
	 */
	private final int BUTTON_UP = -1;
	private final int BUTTON_DOWN = 1;
	private final int CHANGE_ICON = 10;
	private final int ADD_MENU = 11;
	private final int ADD_BUTTON = 12;
	private final int ADD_SEPARATOR = 13;
	private final int EDIT = 14;
	private final int DELETE = 15;
	private final int ON_TBL_CLICK = 16;
	private final int CANCEL = 0;
	private final int SAVE = 99;

	/**
	 * Set only by save(); the close listener reads it to decide whether the edited item is kept or
	 * dropped.
	 */
	private boolean isSave = false;
	Shell shell;
	DebetApp app;
	Shell parent;
	private Table tbl;
	private Button btnUp;
	private Button btnDown;
	private Button btnAddButton;
	private Button btnEditButton;
	private Button btnDelButton;
	private Label icon;
	Button btnSysAll;
	ArrayList<Button> chkSys;
	/**
	 * The item under edit; in doEdit it is a clone of the caller's item, and it becomes null when
	 * the dialog closes without saving.
	 */
	DpToolItem useToolItem = null;
	/**
	 * Icon name without file extension, written into the item by save().
	 */
	String imageFile = null;
	/**
	 * Given to new menus so their image name is not empty, since an empty image name is what marks
	 * a separator.
	 */
	String defaultImageFile = "blank"; //$NON-NLS-1$
	private final String SEPARETOR_TEXT = "---------------------"; //$NON-NLS-1$
	Text txtUA;
	Text txtRU;

	private DpToolButtonEditor btnEditor;

	/**
	 * Nested editor for child menus, created in open() with this dialog's shell as its parent.
	 */
	private DpToolMenuEditor menuEditor;

	/**
	 * Only stores its arguments; no widgets exist until doCreate or doEdit runs.
	 */
	public DpToolMenuEditor(Shell parent, DebetApp app) {
		this.parent = parent;
		this.app = app;
		// One button editor per instance, reused by addButton and editButton.
		btnEditor = new DpToolButtonEditor(shell, app);

	}

	/**
	 * Rebuilds the whole dialog; disposing any earlier shell means repeated doCreate/doEdit calls
	 * on one instance never leave an old dialog behind.
	 */
	private void initControls() {
		isSave = false;
		if ((shell != null) && (!shell.isDisposed())) {
			shell.dispose();
		}
		if (chkSys != null) {
			// Cleared here because fillSys allocates a new list for the checkboxes of the new
			// shell.
			chkSys = null;
		}
		// APPLICATION_MODAL blocks input to the parent while this dialog is open.
		shell = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.EDIT_MENU"))); //$NON-NLS-1$
		// Covers both the title-bar close and the Cancel button: without a prior save, useToolItem
		// is cleared, so doCreate returns null and doEdit returns the caller's item unchanged.
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				if (!isSave) {
					useToolItem = null;
				}
				super.shellClosed(e);
			}
		});
		Composite cmpCtrls = new Composite(shell, SWT.NONE);
		cmpCtrls.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		addControls(cmpCtrls);
		Composite cmpButtons = new Composite(shell, SWT.NONE);
		cmpButtons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		addButtons(cmpButtons);
	}

	/**
	 * Two buttons in a three-column grid; Save grabs the spare width and aligns to its end,
	 * pushing both buttons to the right.
	 */
	private void addButtons(Composite cmp) {
		cmp.setLayout(new GridLayout(3, false));
		GridData gd = new GridData(SWT.END, SWT.CENTER, true, true);
		gd.widthHint = 80;
		Button btnOk = new Button(cmp, SWT.PUSH);
		btnOk.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.SAVE"))); //$NON-NLS-1$
		btnOk.setData("ACTION", SAVE); //$NON-NLS-1$
		btnOk.addSelectionListener(createSelectionAdapter(btnOk));
		btnOk.setLayoutData(gd);

		gd = new GridData(SWT.END, SWT.CENTER, false, true);
		gd.widthHint = 80;
		Button btnCncl = new Button(cmp, SWT.PUSH);
		btnCncl.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.CANCEL"))); //$NON-NLS-1$
		btnCncl.setData("ACTION", CANCEL); //$NON-NLS-1$
		btnCncl.addSelectionListener(createSelectionAdapter(btnCncl));
		btnCncl.setLayoutData(gd);
	}

	/**
	 * Builds, top to bottom, the names group, the icon row, the systems group, a "submenu" header
	 * and the child table with its move and add/edit/delete buttons.
	 */
	private void addControls(Composite cmp) {
		cmp.setLayout(new GridLayout(1, false));
		Group grpName = new Group(cmp, SWT.SHADOW_ETCHED_IN);
		grpName.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.NAME"))); //$NON-NLS-1$
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		grpName.setLayoutData(gd);
		grpName.setLayout(new GridLayout(2, false));

		Label lbl = new Label(grpName, SWT.NONE);
		lbl.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.NAME_UA"))); //$NON-NLS-1$
		txtUA = new Text(grpName, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.widthHint = 200;
		txtUA.setLayoutData(gd);
		lbl = new Label(grpName, SWT.NONE);
		lbl.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.NAME_RU"))); //$NON-NLS-1$
		txtRU = new Text(grpName, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		txtRU.setLayoutData(gd);

		// composite for icon
		Composite grpImg = new Composite(cmp, SWT.NONE);
		grpImg.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1,
				1));
		grpImg.setLayout(new GridLayout(3, false));
		Label lIcon = new Label(grpImg, SWT.NONE);
		lIcon.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.ICON"))); //$NON-NLS-1$
		// Shows the current icon; fillCtrl and changeIcon replace its image.
		icon = new Label(grpImg, SWT.NONE);
		Button butt = new Button(grpImg, SWT.PUSH);
		butt.setText(DebetApp.UR("...")); //$NON-NLS-1$
		butt.setData("ACTION", CHANGE_ICON); //$NON-NLS-1$
		butt.addSelectionListener(createSelectionAdapter(butt));

		Group grpSys = new Group(cmp, SWT.SHADOW_ETCHED_IN);
		grpSys.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.SUSSYS"))); //$NON-NLS-1$
		grpSys.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		fillSys(grpSys);

		Composite cmpContent = new Composite(cmp, SWT.NONE);
		cmpContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));
		cmpContent.setLayout(new GridLayout(3, false));
		lbl = new Label(cmpContent, SWT.NONE);
		lbl.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.SUBMENU"))); //$NON-NLS-1$
		lbl = new Label(cmpContent, SWT.SEPARATOR | SWT.HORIZONTAL);
		lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		cmpContent = new Composite(cmp, SWT.NONE);
		cmpContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				3, 1));
		cmpContent.setLayout(new GridLayout(3, false));
		// SINGLE keeps at most one selected row, which the handlers read through
		// getSelection()[0]; CHECK gives each row a box mirroring the child's used flag.
		tbl = new Table(cmpContent, SWT.SINGLE | SWT.BORDER | SWT.CHECK
				| SWT.FULL_SELECTION | SWT.V_SCROLL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		gd.widthHint = 200;
		gd.heightHint = 150;
		tbl.setLayoutData(gd);
		tbl.setData("ACTION", ON_TBL_CLICK); //$NON-NLS-1$
		tbl.addSelectionListener(createSelectionAdapter(tbl));

		Composite cmpUpDown = new Composite(cmpContent, SWT.NONE);
		cmpUpDown.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1,
				2));
		cmpUpDown.setLayout(new GridLayout(1, false));
		btnUp = new Button(cmpUpDown, SWT.ARROW);
		btnUp.setAlignment(SWT.UP);
		btnUp.setLayoutData(new GridData(SWT.FILL, SWT.END, true, true));
		btnUp.setData("ACTION", BUTTON_UP); //$NON-NLS-1$
		btnUp.addSelectionListener(createSelectionAdapter(btnUp));

		btnDown = new Button(cmpUpDown, SWT.ARROW);
		btnDown.setAlignment(SWT.DOWN);
		btnDown.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		btnDown.setData("ACTION", BUTTON_DOWN); //$NON-NLS-1$
		btnDown.addSelectionListener(createSelectionAdapter(btnDown));

		Composite cmpAddEdi = new Composite(cmpContent, SWT.NONE);
		cmpAddEdi.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				2));
		cmpAddEdi.setLayout(new GridLayout(1, false));
		btnAddButton = new Button(cmpAddEdi, SWT.PUSH);
		btnAddButton.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.ADD"))); //$NON-NLS-1$
		gd = new GridData(SWT.FILL, SWT.TOP, false, false);
		gd.widthHint = 110;
		btnAddButton.setLayoutData(gd);
		// The Add button builds a new popup menu on each click with three choices, each routed
		// through the shared adapter by its ACTION code.
		btnAddButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Menu menu = new Menu(btnAddButton);
				MenuItem mi = new MenuItem(menu, SWT.CASCADE);
				mi.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.MENU"))); //$NON-NLS-1$
				mi.setData("ACTION", ADD_MENU); //$NON-NLS-1$
				mi.addSelectionListener(createSelectionAdapter(mi));
				mi = new MenuItem(menu, SWT.CASCADE);
				mi.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.BUTTON"))); //$NON-NLS-1$
				mi.setData("ACTION", ADD_BUTTON); //$NON-NLS-1$
				mi.addSelectionListener(createSelectionAdapter(mi));
				mi = new MenuItem(menu, SWT.CASCADE);
				mi.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.SEPARATOR"))); //$NON-NLS-1$
				mi.setData("ACTION", ADD_SEPARATOR); //$NON-NLS-1$
				mi.addSelectionListener(createSelectionAdapter(mi));
				// Places the popup 4 pixels left of and 12 pixels below the button's top-left
				// corner.
				menu.setLocation(getLocationPopMenu(btnAddButton, -4, 12));
				menu.setVisible(true);

			}

		});

		btnEditButton = new Button(cmpAddEdi, SWT.PUSH);
		btnEditButton.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.EDIT"))); //$NON-NLS-1$
		btnEditButton.setData("ACTION", EDIT); //$NON-NLS-1$
		btnEditButton.addSelectionListener(createSelectionAdapter(btnEditButton));
		gd = new GridData(SWT.NONE, SWT.TOP, false, false);
		gd.widthHint = 110;
		btnEditButton.setLayoutData(gd);

		btnDelButton = new Button(cmpAddEdi, SWT.PUSH);
		btnDelButton.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.DEL"))); //$NON-NLS-1$
		btnDelButton.setData("ACTION", DELETE); //$NON-NLS-1$
		btnDelButton.addSelectionListener(createSelectionAdapter(btnDelButton));
		gd = new GridData(SWT.NONE, SWT.TOP, false, false);
		gd.widthHint = 110;
		btnDelButton.setLayoutData(gd);

	}

	/**
	 * One Adapter for all Controls of this shell
	 * 
	 * @param object
	 *            control holding the "ACTION" data
	 */
	private SelectionAdapter createSelectionAdapter(Object object) {
		final Object obj = object;
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int action = NONE;
				int selIndex = 0;
				// Reads the action code from whichever of the three control types raised the
				// event.
				if (obj instanceof Button) {
					Button o = (Button) obj;
					action = (Integer) o.getData("ACTION"); //$NON-NLS-1$
				}
				if (obj instanceof MenuItem) {
					MenuItem o = (MenuItem) obj;
					action = (Integer) o.getData("ACTION"); //$NON-NLS-1$
				}
				if (obj instanceof Table) {
					Table o = (Table) obj;
					action = (Integer) o.getData("ACTION"); //$NON-NLS-1$
				}
				switch (action) {
				case BUTTON_UP:
				case BUTTON_DOWN:
					// The row index is read before the move because fillTable resets the selection
					// to row 0; adding the action keeps the moved item selected, e.g. row 3 moved
					// up (-1) is reselected at row 2.
					selIndex = tbl.indexOf(tbl.getSelection()[0]);
					onMovedButtClick(action);
					fillTable(tbl);
					setSelectionTbl(tbl, selIndex + action);
					doEnableButtons();
					break;
				// No break: after saving, the CANCEL branch closes the shell, and because isSave
				// is now true the close listener keeps useToolItem.
				case SAVE:
					save();
				case CANCEL:
					shell.close();
					break;
				case CHANGE_ICON:
					changeIcon();
					break;
				case ADD_MENU:
					addMenu();
					fillTable(tbl);
					// After an add, the selection moves to the last row.
					setSelectionTbl(tbl, tbl.getItemCount() - 1);
					doEnableButtons();
					break;
				case ADD_BUTTON:
					addButton();
					fillTable(tbl);
					setSelectionTbl(tbl, tbl.getItemCount() - 1);
					doEnableButtons();
					break;
				case ADD_SEPARATOR:
					addSeparator();
					fillTable(tbl);
					setSelectionTbl(tbl, tbl.getItemCount() - 1);
					doEnableButtons();
					break;
				case EDIT:
					selIndex = tbl.indexOf(tbl.getSelection()[0]);
					editButton();
					fillTable(tbl);
					// The old index is reused; after a delete setSelectionTbl clamps it, so
					// deleting index 2 of 3 rows selects index 1.
					setSelectionTbl(tbl, selIndex);
					doEnableButtons();
					break;
				case DELETE:
					selIndex = tbl.indexOf(tbl.getSelection()[0]);
					deleteButton();
					fillTable(tbl);
					setSelectionTbl(tbl, selIndex);
					doEnableButtons();
					break;
				case ON_TBL_CLICK:
					// detail is SWT.CHECK only when a row's checkbox was toggled rather than the
					// row selected; then the child's used flag follows the box.
					if (e.detail == SWT.CHECK) {
						TableItem ti = (TableItem) e.item;
						DpToolItem item = getDpToolItem(ti);
						item.setUsed(ti.getChecked());

					}
					doEnableButtons();

					break;
				default:
					break;
				}

			}

		};
	}

	/**
	 * Lays out label/checkbox pairs: one "for all" box first, then one pair per system. The column
	 * count equals (n/5 + 1) * 2 with integer division, e.g. 7 systems give 4 columns, 10 give 6
	 * and 0 give 2.
	 */
	private void fillSys(Composite cmp) {
		ArrayList<DpSysItem> sysList = app.getOrgManager().getSysList();
		int nCols = ((sysList.size() + 5 - sysList.size() % 5) / 5) * 2;
		cmp.setLayout(new GridLayout(nCols, false));
		chkSys = new ArrayList<Button>();
		// Empty label filling the icon cell beside the "for all" box so the pairs stay aligned.
		Label lbl = new Label(cmp, SWT.NONE);
		btnSysAll = new Button(cmp, SWT.CHECK);
		btnSysAll.setText(DebetApp.UR(Messages.getString("DpToolMenuEditor.FOR_ALL"))); //$NON-NLS-1$
		btnSysAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doEnableSys();
			}

		});
		// An empty FILTER value matches the empty filter string that stands for all systems.
		btnSysAll.setData("FILTER", ""); //$NON-NLS-1$ //$NON-NLS-2$
		Iterator<DpSysItem> iter = sysList.iterator();
		while (iter.hasNext()) {
			DpSysItem sItem = iter.next();
			// The system icon is shown only when its file exists; otherwise the label stays empty
			// but still holds its grid cell.
			File f = new File(sItem.iconFile);
			lbl = new Label(cmp, SWT.NONE);
			if (f.exists()) {
				Image img = DebetApp.getImage(sItem.iconFile);
				lbl.setImage(img);
			}
			Button chkS = new Button(cmp, SWT.CHECK | SWT.LEFT);
			chkS.setText(DebetApp.UR(sItem.name));
			// The system label stored here is what getFilter writes into the filter and what
			// fillCtrl tests against.
			chkS.setData("FILTER", sItem.label); //$NON-NLS-1$
			chkSys.add(chkS);
		}

	}

	/**
	 * While "for all" is checked the single-system boxes are disabled; their checked state is kept
	 * but getFilter ignores it.
	 */
	private void doEnableSys() {
		boolean bUseAll = btnSysAll.getSelection();
		Iterator<Button> iter = chkSys.iterator();
		while (iter.hasNext()) {
			Button btnSys = iter.next();
			btnSys.setEnabled(!bUseAll);
		}
	}

	/**
	 * Does nothing on an empty table and clamps an index past the end to the last row, e.g. index
	 * 5 on 3 rows selects row 2.
	 */
	private void setSelectionTbl(Table tbl, int selIndex) {
		if (tbl.getItemCount() <= 0) {
			return;
		}
		if ((tbl.getItemCount() - 1) < selIndex) {
			selIndex = tbl.getItemCount() - 1;
		}
		tbl.setSelection(selIndex);
	}

	/**
	 * Enabled / disabled all buttons to edit Menu-structure
	 */
	private void doEnableButtons() {
		boolean bUp = true;
		boolean bDown = true;
		boolean bDel = true;
		boolean bEdit = true;
		boolean bAdd = true;
		if (tbl.getItemCount() <= 0) {
			bDel = false;
			bEdit = false;
			bDown = false;
			bUp = false;
		} else {

			int selIndex = tbl.getSelectionIndex();
			bUp = selIndex > 0;
			bDown = (selIndex + 1) < tbl.getItemCount();
			if (isSeparator(getDpToolItemBySelectTI())) {
				bEdit = false;
			}
		}
		btnUp.setEnabled(bUp);
		btnDown.setEnabled(bDown);
		btnAddButton.setEnabled(bAdd);
		btnEditButton.setEnabled(bEdit);
		btnDelButton.setEnabled(bDel);

	}

	/**
	 * Requires a non-null useToolItem and widgets built by initControls. An empty filter checks
	 * "for all" and clears each system box; otherwise each box asks the toolbar manager whether
	 * the filter shows that system's label.
	 */
	private void fillCtrl() {
		txtUA.setText(useToolItem.getUA());
		txtRU.setText(useToolItem.getRU());
		if ("".equalsIgnoreCase(useToolItem.getFilter())) { //$NON-NLS-1$
			btnSysAll.setSelection(true);
			Iterator<Button> chkIter = chkSys.iterator();
			while (chkIter.hasNext()) {
				chkIter.next().setSelection(false);
			}

		} else {
			Iterator<Button> chkIter = chkSys.iterator();
			while (chkIter.hasNext()) {
				Button bSys = chkIter.next();
				bSys.setSelection(app.getToolBarManager().isShow(
						useToolItem.getFilter(),
						bSys.getData("FILTER").toString())); //$NON-NLS-1$
			}
		}
		// Seeds imageFile from the item so saving without picking a new icon keeps the old one.
		imageFile = useToolItem.getImage();
		icon.setImage(useToolItem.getImageDescriptor().createImage());
		fillTable(tbl);
		// Runs last so the enabled state of the system boxes matches the loaded "for all" box.
		doEnableSys();
	}

	/**
	 * A separator is recognised only by an empty image name; null counts as not a separator.
	 */
	private boolean isSeparator(DpToolItem dpti) {
		if (dpti == null) {
			return false;
		}
		return dpti.getImage().equals(""); //$NON-NLS-1$
	}

	private boolean isContainer(DpToolItem dpti) {
		if (dpti == null) {
			return false;
		}

		// && binds tighter than ||: true when the item has children, or when command and type are
		// empty while the image is not; a new empty menu with the "blank" image therefore counts
		// as a container, a separator does not.
		if (((dpti.getItems().length > 0)
				|| ("".equals(dpti.getCommand())) && ("".equals(dpti.getType())) && !("".equals(dpti.getImage())))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return true;
		}
		return false;

	}

	/**
	 * Row text for non-separators, e.g. names "A" and "B" on a container give "  | A|B   >>"
	 * before UR conversion.
	 */
	private String getTextItem(DpToolItem item) {
		String result = new StringBuilder("  | ").append(DebetApp.UR((item.getUA() + "|" + item.getRU()))).toString(); //$NON-NLS-1$
		if (isContainer(item)) {
			result += "   >>"; //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Name used in the delete prompt: the localized separator word, or the two names quoted, e.g.
	 * "'A|B'".
	 */
	private String getItemName(DpToolItem item) {
		if (isSeparator(item)) {
			return DebetApp.UR(Messages.getString("DpToolMenuEditor.SEPARATOR")); //$NON-NLS-1$
		}
		return new StringBuilder("'").append( //$NON-NLS-1$
				DebetApp.UR((item.getUA() + "|" + item.getRU()))).append("'") //$NON-NLS-1$
				.toString();
	}

	/**
	 * Rebuilds every row from the children of useToolItem; the ID stored on each row is the only
	 * link back to its DpToolItem, and the first row ends up selected.
	 */
	private void fillTable(final Table tbl) {
		tbl.removeAll();
		if (useToolItem == null) {
			return;
		}
		for (DpToolItem subItem : useToolItem.getItems()) {
			TableItem ti = new TableItem(tbl, SWT.NONE);
			if (isSeparator(subItem)) {
				// Separator rows get the fixed dashed text and no image.
				ti.setText(SEPARETOR_TEXT);
			} else {
				ti.setText(getTextItem(subItem));
				if (subItem.getImageDescriptor() != null) {
					ti.setImage(subItem.getImageDescriptor().createImage());
				}
			}
			ti.setData("ID", subItem.getID()); //$NON-NLS-1$
			ti.setChecked(subItem.getUsed());
		}
		if (tbl.getItemCount() > 0) {
			tbl.setSelection(0);
		}
	}

	/**
	 * The icon picker is told the current icon; a null result leaves icon and imageFile unchanged.
	 * The name is cut at its first dot, e.g. "save.png" becomes "save" and "a.b.png" becomes "a".
	 */
	private void changeIcon() {
		DpIconContainer dpic = new DpIconContainer(shell);
		dpic.setAlreadyUseIcon(imageFile);
		File fileIcon = dpic.open();
		if (fileIcon != null) {
			ImageData id = new ImageData(fileIcon.getAbsolutePath());
			icon.setImage(ImageDescriptor.createFromImageData(id).createImage());
			imageFile = fileIcon.getName().substring(0,
					fileIcon.getName().indexOf(".")); //$NON-NLS-1$
		}

	}

	private void onMovedButtClick(int action) {
		int index = tbl.getSelectionIndex();
		// Passes the selected index and the direction, -1 for up or +1 for down.
		useToolItem.moveItem(index, action);
	}

	/**
	 * Returned Location for a PopupMenu
	 */
	private Point getLocationPopMenu(Control parent, int x, int y) {
		// toDisplay converts the control's own 0,0 to screen coordinates, which Menu.setLocation
		// expects.
		Point result = parent.toDisplay(0, 0);
		result.y += y;
		result.x += x;
		return result;
	}

	/**
	 * Returns null when no row is selected, which doEnableButtons and editButton rely on.
	 */
	private DpToolItem getDpToolItemBySelectTI() {
		if (tbl.getSelection().length <= 0) {
			return null;
		}
		return getDpToolItem(tbl.getSelection()[0]);
	}

	private DpToolItem getDpToolItem(TableItem ti) {
		// The "ID" data is set on every row by fillTable.
		String ID = ti.getData("ID").toString(); //$NON-NLS-1$
		return getDpToolItem(ID);
	}

	private DpToolItem getDpToolItem(String sID) {
		if (sID == null) {
			return null;
		}
		return useToolItem.getItemByID(sID);
	}

	/**
	 * Builds the prompt from the localized text, the item name and "?", and returns the user's
	 * answer.
	 */
	private boolean confirmOnDel(DpToolItem item) {
		return DebetApp.getDefault().confirm(
				DebetApp.UR(Messages.getString("DpToolMenuEditor.DEL2")) + getItemName(item) + "?"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private String createID(String type) {
		return new StringBuilder("U").append(type) //$NON-NLS-1$
				.append(String.valueOf(Math.round(Math.random() * 100000)))
				.toString();
	}

	/**
	 * The item gets its ID before the nested editor opens; that editor's doCreate returns null on
	 * cancel, so nothing is added. menuEditor exists only after open() has run.
	 */
	private void addMenu() {
		if (useToolItem == null) {
			return;
		}
		DpToolItem ret = new DpToolItem();
		ret.setID(createID("M")); //$NON-NLS-1$

		ret = menuEditor.doCreate(ret);
		if (ret != null) {
			useToolItem.addItem(ret);
		}
	}

	private void addButton() {

		// The ID is assigned only after the button editor returns an item, and only when there is
		// a menu to add it to.
		DpToolItem ret = btnEditor.doAdd();
		if (ret != null) {
			if (useToolItem != null) {
				ret.setID(createID("I")); //$NON-NLS-1$
				useToolItem.addItem(ret);
			}
		}
	}

	/**
	 * Containers go to the nested menu editor, whose doEdit copies saved changes into eItem itself
	 * through getUpDateMenu, so the return value is not needed; other items go to the button
	 * editor.
	 */
	private void editButton() {
		DpToolItem eItem = getDpToolItemBySelectTI();
		if (eItem == null) {
			return;
		}
		if (isContainer(eItem)) {
			menuEditor.doEdit(eItem);
		} else {
			btnEditor.doEdit(eItem);
		}
	}

	/**
	 * Asks for confirmation with the selected row's name; declining leaves the children unchanged.
	 */
	private void deleteButton() {
		if (useToolItem != null) {
			TableItem ti = tbl.getSelection()[0];
			if (!confirmOnDel(useToolItem.getItemByID(ti.getData("ID") //$NON-NLS-1$
					.toString()))) {
				return;
			}
			useToolItem.delItem(getDpToolItem(ti));
		}
	}

	private void addSeparator() {

		if (useToolItem != null) {
			// No image is set here, and isSeparator recognizes separators by an empty image name;
			// the filter is copied from the parent menu so the separator is shown for the same
			// systems.
			DpToolItem separator = new DpToolItem();
			separator.setID(createID("S")); //$NON-NLS-1$
			separator.setFilter(useToolItem.getFilter());
			useToolItem.addItem(separator);
		}
	}

	/**
	 * Blocks until the dialog closes; returns the same object after Save, or null after Cancel.
	 * The "blank" image keeps the new menu from being taken for a separator.
	 */
	public DpToolItem doCreate(DpToolItem menu) {
		useToolItem = menu;
		useToolItem.setImage(defaultImageFile);
		initControls();
		fillCtrl();
		open();
		return useToolItem;
	}

	/**
	 * Copies each field from the edited clone back into the caller's item and replaces its
	 * children with the clone's list, so anyone holding the original sees the saved changes.
	 */
	private DpToolItem getUpDateMenu(DpToolItem menu) {
		menu.setUA(useToolItem.getUA());
		menu.setRU(useToolItem.getRU());
		menu.setHotKey(useToolItem.getHotKey());
		menu.setCommand(useToolItem.getCommand());
		menu.setType(useToolItem.getType());
		menu.setFilter(useToolItem.getFilter());
		menu.setImage(useToolItem.getImage());
		menu.setPars(useToolItem.getPars());
		menu.removeItems();
		for (DpToolItem item : useToolItem.getItems()) {
			menu.addItem(item);
		}
		return menu;
	}

	public DpToolItem doEdit(DpToolItem menu) {
		// Editing a clone means Cancel leaves the caller's item untouched; either way the caller's
		// own object is returned.
		useToolItem = (DpToolItem) menu.clone();
		initControls();
		fillCtrl();
		open();
		return (useToolItem == null) ? menu : getUpDateMenu(menu);
	}

	/**
	 * Returns "" for all systems, otherwise either the checked labels joined by "_" or "!" plus
	 * the unchecked ones. The checked list is used only when at least one box, and fewer than half
	 * of them by integer division, is checked. With six systems a–f, checking a and b gives "a_b";
	 * checking d, e and f gives "!a_b_c"; checking all six gives "", the same as "for all".
	 */
	private String getFilter() {
		if (btnSysAll.getSelection()) {
			return ""; //$NON-NLS-1$
		}
		int maxLength = chkSys.size();
		int realLength = 0;
		String filter = ""; //$NON-NLS-1$
		String unFilter = "!"; //$NON-NLS-1$
		Iterator<Button> iter = chkSys.iterator();
		while (iter.hasNext()) {
			Button check = iter.next();
			if (check.getSelection()) {
				filter += check.getData("FILTER") + "_"; //$NON-NLS-1$ //$NON-NLS-2$
				realLength++;
			} else {
				unFilter += check.getData("FILTER") + "_"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (realLength > 0 && realLength < (maxLength / 2)) {
			return filter.substring(0, filter.length() - 1);
		}
		return unFilter.substring(0, unFilter.length() - 1);

	}

	/**
	 * isSave is set after the item is updated; the close listener that runs next reads it.
	 */
	private void save() {
		useToolItem.setUA(txtUA.getText());
		useToolItem.setRU(txtRU.getText());
		useToolItem.setFilter(getFilter());
		useToolItem.setImage(imageFile);
		isSave = true;

	}

	/**
	 * The nested editor is created here with this shell as its parent, so dialogs it opens sit
	 * over this one.
	 */
	private void open() {
		menuEditor = new DpToolMenuEditor(shell, app);
		if (tbl.getItemCount() > 0) {
			tbl.setSelection(0);
		} else {
			doEnableButtons();
		}
		shell.pack();
		shell.open();
		boolean bRet = false;
		// Local event loop: readAndDispatch returns false when no event is pending, and sleep then
		// waits for the next one. An exception from a handler is printed and the loop goes on, so
		// the dialog stays open.
		while (!shell.isDisposed()) {
			try {
				bRet = shell.getDisplay().readAndDispatch();
			} catch (Exception ex) {
				System.err.println(ex.getMessage());
			}
			if (!bRet) {
				shell.getDisplay().sleep();
			}
		}

	}

	@SuppressWarnings("unused")
	private void showTree() {
		DpMenuAsTree dptc = new DpMenuAsTree(shell, true);
		Element element = dptc.open();
		if (element != null) {
			useToolItem = buildMenu(element);
			fillCtrl();
			fillTable(tbl);
			setSelectionTbl(tbl, tbl.getItemCount() - 1);
			doEnableButtons();
		}

	}

	@SuppressWarnings("unused")
	private DpToolItem buildMenu(Element element) {
		DpToolItem ti = new DpToolItem();
		NodeList nl = element.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i) instanceof Element) {
				Element el = (Element) nl.item(i);
				if (el.getNodeName().equals("menu") || el.getNodeName().equals("item")) { //$NON-NLS-1$ //$NON-NLS-2$
					ti.addItem(buildMenu(el));
				}
			}
		}
		ti.setUA(element.getAttribute("ua")); //$NON-NLS-1$
		ti.setRU(element.getAttribute("ru")); //$NON-NLS-1$
		ti.setFilter(element.getAttribute("filter")); //$NON-NLS-1$
		ti.setType(element.getAttribute("type")); //$NON-NLS-1$
		ti.setPars(element.getAttribute("par")); //$NON-NLS-1$
		ti.setCommand(element.getAttribute("command")); //$NON-NLS-1$
		if (!ti.getUA().equals("") || !ti.getRU().equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
			ti.setImage(defaultImageFile);
		}
		ti.setID(createID(element.getNodeName().substring(0, 1).toUpperCase()));
		return ti;
	}

}
