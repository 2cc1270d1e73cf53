/*
 * A modal SWT dialog for editing toolbar schemas held by a DpToolbarManager: the upper table lists
 * the manager's bars and the lower table lists the items inside whichever bar is selected. Each
 * widget gets an "ACTION" code in its data, and one shared listener from createSelectionAdapter
 * dispatches on that code. Edits go straight to the manager's DpToolItem objects, and then the
 * tables are rebuilt from the model. Because a rebuild resets the selection to row 0, each handler
 * saves the selected index first and restores it afterwards. Save writes through the manager and
 * Cancel reloads it without saving; both close the shell, which ends the loop in open.
 */
package org.ixvefen.DebetApp.custom;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpToolItem;
import org.ixvefen.DebetApp.DpToolbarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class DpToolbarEditor {
	/**
	 * Up and down double as the step added to the selected row index when the selection is
	 * restored after a move, so they must stay -1 and +1.
	 */
	private final int BUTTON_UP = -1;
	private final int BUTTON_DOWN = 1;
	
	private final int RESTORE_SCHEMA = 10;
	private final int REMOVE_SCHEMA = 11;
	private final int RENAME_SCHEMA = 12;
	private final int CREATE_SCHEMA = 12;
	private final int RESTORE_ALL_SCHEMA = 13;
	
	private final int ON_TBL_SCHEMA_CLICK = 14;
	private final int ON_TBL_BUTTONS_CLICK = 15;
	
	private final int ADD_MENU = 16;
	private final int ADD_BUTTON = 17;
	private final int ADD_SEPARATOR = 18;
	private final int EDIT_ITEM = 19;
	private final int REMOVE_ITEM = 20;
	
	private final int CANCEL = 0;
	private final int SAVE = 100;
	
	/**
	 * A sentinel index for upDateTables meaning "select the last schema row"; it is negative so it
	 * cannot clash with a real row index.
	 */
	private final int MAX_SELECT = -99;
	
	private final String SEPARETOR_TEXT = "---------------------";
	
	private Shell shell;
	private Shell parShell;
	/**
	 * The manager that owns the bars being edited; every lookup, edit, save and restore goes
	 * through it.
	 */
	private DpToolbarManager parMng;
	
	/**
	 * Lists the manager's bars (schemas); each row stores its bar ID under the data key "ID".
	 */
	private Table tblSchemas;
	/**
	 * Lists the child items of the bar selected in tblSchemas; each row stores the child's ID
	 * under "ID".
	 */
	private Table tbl;
	
	private Button btnCreate;
	private Button btnEdit;
	
	private Button btnUp;
	private Button btnDown;
	
	private Button btnAddButton;
	private Button btnEditButton;
	
	private Button btnDelButton;
	
	private DpToolButtonEditor btnEditor;
	private DpToolMenuEditor 	 menuEditor;
	

	/**
	 * The sub-editors are created after initControls because they need the new shell as their
	 * parent.
	 */
	public DpToolbarEditor(Shell parShell, DpToolbarManager mng) {
		super();
		
		this.parShell = parShell;
		this.parMng = mng;
		
		this.initControls();
		
		this.btnEditor = new DpToolButtonEditor(shell, DebetApp.getDefault());
		this.menuEditor = new DpToolMenuEditor(shell, DebetApp.getDefault());
	}
	
	/**
	 * Selecting and loading the first schema before packing lets the shell size itself to real
	 * content. The loop then dispatches events until Save or Cancel disposes the shell, so open
	 * returns only after the dialog closes; an exception thrown while dispatching is printed and
	 * the loop carries on.
	 */
	public void open() {
		if (this.tblSchemas.getItemCount() > 0) {
			this.tblSchemas.setSelection(0);
			this.onTblSchemasClick();
		} else {
			this.doEnableButtons();
		}

		this.shell.pack();
		this.shell.setVisible(true);

		boolean bRet = false;

		while (!this.shell.isDisposed()) {
			try{
				bRet = this.shell.getDisplay().readAndDispatch();
			} catch (Exception ex) {
				System.err.println(ex.getMessage());
			}
			if (!bRet) {
				this.shell.getDisplay().sleep();
			}
		}
	}
	
	/**
	 * Builds the shell with two stacked composites: the schema and content editors on top and the
	 * Save/Cancel row below.
	 */
	private void initControls() {
		this.shell = new Shell(this.parShell, 67680);
		this.shell.setLayout(new GridLayout(1, false));
		this.shell.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.EDIT_PANEL")));
		
		Composite cmpCtrls = new Composite(this.shell, 0);
		cmpCtrls.setLayoutData(new GridData(4, 4, true, true));
		this.addControls(cmpCtrls);
		
		Composite cmpButtons = new Composite(this.shell, 0);
		cmpButtons.setLayoutData(new GridData(4, 4, true, true));
		this.addButtons(cmpButtons);
	}
	
	private void addButtons(Composite cmp) {
		cmp.setLayout(new GridLayout(3, false));
		
		GridData gd = new GridData(SWT.END, SWT.CENTER, true, true);
		gd.widthHint = 80;
		
		Button btnOk = new Button(cmp, 8);
		btnOk.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.SAVE")));
		btnOk.setLayoutData(gd);
		
		// Save and Cancel are told apart only by their "ACTION" data, which the shared adapter
		// reads.
		btnOk.setData("ACTION", Integer.valueOf(SAVE));
		btnOk.addSelectionListener(this.createSelectionAdapter(btnOk));
		
		gd = new GridData(SWT.END, SWT.CENTER, false, true);
		gd.widthHint = 80;
		
		Button btnCncl = new Button(cmp, 8);
		btnCncl.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.CANCEL")));
		btnCncl.setLayoutData(gd);
		
		btnCncl.setData("ACTION", Integer.valueOf(CANCEL));
		btnCncl.addSelectionListener(this.createSelectionAdapter(btnCncl));
	}
	
	/**
	 * Lays out the schema table with its create and change buttons, the restore-all button, a
	 * heading row, and then the item table with the up/down and add/edit/delete columns. Every
	 * button except the two pop-up menu buttons is wired through createSelectionAdapter.
	 */
	private void addControls(Composite cmp) {
		cmp.setLayout(new GridLayout(3, false));
		
		Label lbl = new Label(cmp, 0);
		lbl.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.CONTROL_PANEL")));
		
		lbl = new Label(cmp, 258);
		
		GridData gd = new GridData(4, 4, true, true);
		gd.widthHint = 300;
		gd.horizontalSpan = 2;
		gd.verticalSpan = 2;
		this.tblSchemas = new Table(cmp, 68132);
		this.tblSchemas.setLayoutData(gd);
		this.fillBarTbl(this.tblSchemas);
		
		this.tblSchemas.setData("ACTION", Integer.valueOf(ON_TBL_SCHEMA_CLICK));
		this.tblSchemas.addSelectionListener(this.createSelectionAdapter(this.tblSchemas));
		
		Composite composite = new Composite(cmp, 0);
		composite.setLayoutData(new GridData(4, 4, true, true, 1, 2));
		composite.setLayout(new GridLayout(1, false));
		
		gd = new GridData(4, 128, false, false);
		gd.widthHint = 90;
		this.btnCreate = new Button(composite, 8);
		this.btnCreate.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.CREATE")));
		this.btnCreate.setLayoutData(gd);
		
		this.btnCreate.setData("ACTION", Integer.valueOf(CREATE_SCHEMA));
		this.btnCreate.addSelectionListener(this.createSelectionAdapter(this.btnCreate));
		
		gd = new GridData(4, 128, false, false);
		gd.widthHint = 90;
		this.btnEdit = new Button(composite, 8);
		this.btnEdit.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.CHANGE")));
		this.btnEdit.setLayoutData(gd);
		
		// The rename/delete/restore menu is rebuilt on every click and placed just above and left
		// of the button; its items carry ACTION codes that are handled in the MenuItem branch of
		// the shared adapter.
		this.btnEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Menu mnu = new Menu(DpToolbarEditor.this.btnEdit);
				
				MenuItem mi = new MenuItem(mnu, 64);
				mi.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.RENAME")));
				mi.setData("ACTION", RENAME_SCHEMA);
				mi.addSelectionListener(DpToolbarEditor.this.createSelectionAdapter(mi));
				
				mi = new MenuItem(mnu, 64);
				mi.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.DEL")));
				mi.setData("ACTION", REMOVE_SCHEMA);
				mi.addSelectionListener(DpToolbarEditor.this.createSelectionAdapter(mi));
				
				mi = new MenuItem(mnu, 2);
				
				mi = new MenuItem(mnu, 64);
				mi.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.RESTORE_DEF")));
				mi.setData("ACTION", RESTORE_SCHEMA);
				mi.addSelectionListener(DpToolbarEditor.this.createSelectionAdapter(mi));
				
				mnu.setLocation(DpToolbarEditor.this.getLocationPopMenu(DpToolbarEditor.this.btnEdit, -4, -12));
				mnu.setVisible(true);
			}
		});
		
		Button btnRestore = new Button(cmp, 8);
		btnRestore.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.RESTORE_ALL")));
		gd = new GridData(4, 0, true, true, 3, 1);
		
		btnRestore.setData("ACTION", Integer.valueOf(RESTORE_ALL_SCHEMA));
		btnRestore.addSelectionListener(this.createSelectionAdapter(btnRestore));	
		//== содержимое панели!!!!!!!!!!!!!!!!!!!!
		Composite cmpContent = new Composite(cmp, 0);
		cmpContent.setLayoutData(new GridData(4, 4, true, true, 3, 1));
		cmpContent.setLayout(new GridLayout(3, false));
		
		lbl = new Label(cmpContent, 0);
		lbl.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.CONTENT")));
		
		lbl = new Label(cmpContent, 258);
		lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		//== содержимое панели!!!!!!!!!!!!!!!!!!!!
		cmpContent = new Composite(cmp, 0);
		cmpContent.setLayoutData(new GridData(4, 4, true, true, 3, 1));
		cmpContent.setLayout(new GridLayout(3, false));
		
		this.tbl = new Table(cmpContent, 68132);
		gd = new GridData(4, 4, true, true, 1, 2);
		gd.widthHint = 300;
		gd.heightHint = 300;
		this.tbl.setLayoutData(gd);
		
		this.tbl.setData("ACTION", Integer.valueOf(ON_TBL_BUTTONS_CLICK));
		this.tbl.addSelectionListener(this.createSelectionAdapter(this.tbl));
		
		Composite cmpUpDown = new Composite(cmpContent, 0);
		cmpUpDown.setLayoutData(new GridData(4, 4, false, true, 1, 2));
		cmpUpDown.setLayout(new GridLayout(1, false));
		
		this.btnUp = new Button(cmpUpDown, 4);
		this.btnUp.setAlignment(128);
		this.btnUp.setLayoutData(new GridData(SWT.FILL, SWT.END, true, true));
		
		this.btnUp.setData("ACTION", Integer.valueOf(BUTTON_UP));
		this.btnUp.addSelectionListener(this.createSelectionAdapter(this.btnUp));
		
		this.btnDown = new Button(cmpUpDown, 4);
		this.btnDown.setAlignment(1024);
		this.btnDown.setLayoutData(new GridData(4, 128, true, true));
		
		this.btnDown.setData("ACTION", Integer.valueOf(BUTTON_DOWN));
		this.btnDown.addSelectionListener(this.createSelectionAdapter(this.btnDown));
		
		Composite cmpAddEdi = new Composite(cmpContent, 0);
		cmpAddEdi.setLayoutData(new GridData(4, 4, true, true, 1, 2));
		cmpAddEdi.setLayout(new GridLayout(1, false));
		
		this.btnAddButton = new Button(cmpAddEdi, 8);
		this.btnAddButton.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.ADD")));
		gd = new GridData(4, 128, false, false);
		gd.widthHint = 110;
		this.btnAddButton.setLayoutData(gd);
		
		// Builds a fresh menu/button/separator pop-up on each click, placed just below the button,
		// with one ACTION code per entry.
		this.btnAddButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Menu menu = new Menu(DpToolbarEditor.this.btnAddButton);
				
				MenuItem mi = new MenuItem(menu, 64);
				mi.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.MENU")));
				mi.setData("ACTION", ADD_MENU);
				mi.addSelectionListener(DpToolbarEditor.this.createSelectionAdapter(mi));
				
				mi = new MenuItem(menu, 64);
				mi.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.BUTTON")));
				mi.setData("ACTION", ADD_BUTTON);
				mi.addSelectionListener(DpToolbarEditor.this.createSelectionAdapter(mi));
				
				mi = new MenuItem(menu, 64);
				mi.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.DIFFER")));
				mi.setData("ACTION", ADD_SEPARATOR);
				mi.addSelectionListener(DpToolbarEditor.this.createSelectionAdapter(mi));
				
				menu.setLocation(DpToolbarEditor.this.getLocationPopMenu(DpToolbarEditor.this.btnAddButton, -4, 12));
				menu.setVisible(true);
			}

		});
		
		this.btnEditButton = new Button(cmpAddEdi, 8);
		this.btnEditButton.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.EDIT2")));
		gd = new GridData(0, 128, false, false);
		gd.widthHint = 110;
		this.btnEditButton.setLayoutData(gd);
		
		this.btnEditButton.setData("ACTION", Integer.valueOf(EDIT_ITEM));
		this.btnEditButton.addSelectionListener(this.createSelectionAdapter(this.btnEditButton));
		
		this.btnDelButton = new Button(cmpAddEdi, 8);
		this.btnDelButton.setText(DebetApp.UR(Messages.getString("DpToolbarEditor.DEL")));
		gd = new GridData(0, 128, false, false);
		gd.widthHint = 110;
		this.btnDelButton.setLayoutData(gd);
		
		this.btnDelButton.setData("ACTION", Integer.valueOf(REMOVE_ITEM));
		this.btnDelButton.addSelectionListener(this.createSelectionAdapter(this.btnDelButton));
	}
	
	/**
	 * One listener type serves buttons, menu items and tables; it branches on the source's class
	 * and then on the Integer stored under "ACTION". The same code number can therefore mean
	 * different things in different branches, because each switch sees only its own kind of
	 * widget.
	 */
	private SelectionAdapter createSelectionAdapter(final Object obj) {
		final Object object = obj;
		
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				
				if (object instanceof Button) {
					Button o = (Button) object;
					int selIndex = 0;
					int action = ((Integer) o.getData("ACTION")).intValue();
					
					switch (action) {
					case BUTTON_UP:
					case BUTTON_DOWN:
						// The index is taken before the refill, because fillTable removes all rows
						// and selects row 0.
						selIndex = DpToolbarEditor.this.tbl.indexOf(DpToolbarEditor.this.tbl.getSelection()[0]);
						
						DpToolbarEditor.this.onMovedButtClick(action);
						
						DpToolbarEditor.this.fillTable(DpToolbarEditor.this.tbl, DpToolbarEditor.this.tblSchemas.getSelection()[0].getData("ID").toString());
						
						// For example, with row 2 selected and Up pressed, moveItem(2, -1) runs
						// and row 2 + (-1) = 1 is selected, so the moved item stays highlighted.
						DpToolbarEditor.this.setSelectionTbl(DpToolbarEditor.this.tbl, selIndex + action);
						DpToolbarEditor.this.doEnableButtons();
						
						break;
					case CANCEL:
						// Cancel reloads the manager with false and does not save, so any edits
						// made in the dialog are dropped.
						DpToolbarEditor.this.parMng.setTypeLoad(false);
						DpToolbarEditor.this.parMng.reload(false);
						
						DpToolbarEditor.this.shell.close();
						
						break;
					case CREATE_SCHEMA:
						DpToolbarEditor.this.createSchema();
		
						break;
					case EDIT_ITEM:
						selIndex = DpToolbarEditor.this.tbl.indexOf(DpToolbarEditor.this.tbl.getSelection()[0]);
						
						DpToolbarEditor.this.editButton();
						
						DpToolbarEditor.this.fillTable(DpToolbarEditor.this.tbl, DpToolbarEditor.this.tblSchemas.getSelection()[0].getData("ID").toString());
						
						// The edited item keeps its position, so the same index is selected again
						// after the refill.
						DpToolbarEditor.this.setSelectionTbl(DpToolbarEditor.this.tbl, selIndex);
						DpToolbarEditor.this.doEnableButtons();
		
						break;
					case REMOVE_ITEM:
						selIndex = DpToolbarEditor.this.tbl.indexOf(DpToolbarEditor.this.tbl.getSelection()[0]);
						
						DpToolbarEditor.this.deleteButton();
						
						DpToolbarEditor.this.fillTable(DpToolbarEditor.this.tbl, DpToolbarEditor.this.tblSchemas.getSelection()[0].getData("ID").toString());
						
						// After a delete the same index points at the next item; setSelectionTbl
						// pulls it back to the last row when the deleted item was at the end.
						DpToolbarEditor.this.setSelectionTbl(DpToolbarEditor.this.tbl, selIndex);
						DpToolbarEditor.this.doEnableButtons();
		
						break;
					case RESTORE_ALL_SCHEMA:
						DpToolbarEditor.this.restoreAll();
		
						break;
					case SAVE:
						// Save runs before reload(true) so that the reload picks up the state that
						// was just saved.
						DpToolbarEditor.this.parMng.save();
						DpToolbarEditor.this.parMng.setTypeLoad(false);
						DpToolbarEditor.this.parMng.reload(true);
						
						DpToolbarEditor.this.shell.close();
						
						break;
					default:
						break;
					}
				}
				
				if (object instanceof MenuItem) {
					MenuItem o = (MenuItem) object;
					int action = ((Integer) o.getData("ACTION")).intValue();
					
					switch (action) {
					case RENAME_SCHEMA:
						DpToolbarEditor.this.renameSchema();
						break;
					case REMOVE_SCHEMA:
						DpToolbarEditor.this.removeSchema();
		
						break;
					case RESTORE_SCHEMA:
						DpToolbarEditor.this.restoreSchema();
		
						break;
					case ADD_BUTTON:
						DpToolbarEditor.this.addButton();
						
						DpToolbarEditor.this.fillTable(DpToolbarEditor.this.tbl, DpToolbarEditor.this.tblSchemas.getSelection()[0].getData("ID").toString());
						
						// New items are selected on the last row because addItem is expected to
						// append them.
						DpToolbarEditor.this.setSelectionTbl(DpToolbarEditor.this.tbl, DpToolbarEditor.this.tbl.getItemCount() - 1);
						DpToolbarEditor.this.doEnableButtons();
		
						break;
					case ADD_MENU:
						DpToolbarEditor.this.addMenu();
						
						DpToolbarEditor.this.fillTable(DpToolbarEditor.this.tbl, DpToolbarEditor.this.tblSchemas.getSelection()[0].getData("ID").toString());
						
						DpToolbarEditor.this.setSelectionTbl(DpToolbarEditor.this.tbl, DpToolbarEditor.this.tbl.getItemCount() - 1);
						DpToolbarEditor.this.doEnableButtons();
		
						break;
					case ADD_SEPARATOR:
						DpToolbarEditor.this.addSeparator();
						
						DpToolbarEditor.this.fillTable(DpToolbarEditor.this.tbl, DpToolbarEditor.this.tblSchemas.getSelection()[0].getData("ID").toString());
						
						DpToolbarEditor.this.setSelectionTbl(DpToolbarEditor.this.tbl, DpToolbarEditor.this.tbl.getItemCount() - 1);
						DpToolbarEditor.this.doEnableButtons();
						
						break;
					default:
						break;
					}
				}
				
				if (object instanceof Table) {
					Table o = (Table) object;
					int action = ((Integer) o.getData("ACTION")).intValue();
					
					switch (action) {
					case ON_TBL_SCHEMA_CLICK:
						// check box of the row was toggled
						if (e.detail == 32) {
							TableItem ti = (TableItem) e.item;
							
							DpToolItem schema = DpToolbarEditor.this.getDpToolItem(ti);
							schema.setUsed(ti.getChecked());
						}
						
						DpToolbarEditor.this.onTblSchemasClick();
		
						break;
					case ON_TBL_BUTTONS_CLICK:
						// check box of the row was toggled
						if (e.detail == 32) {
							TableItem ti = (TableItem) e.item;
							
							DpToolItem item = DpToolbarEditor.this.getDpToolItem(ti);
							item.setUsed(ti.getChecked());
						}
						
						DpToolbarEditor.this.doEnableButtons();
		
						break;
					default:
						break;
					}
				}
			}
		};
	}
	
	
	/**
	 * A separator is any item that is not a container and has an empty image string.
	 */
	private boolean isSeparator(DpToolItem dpti) {
		if (dpti != null) {
			if (!this.isContainer(dpti)) {
				return dpti.getImage().equals("");
			}
		}
		
		return false;
	}
	
	/**
	 * Any item with children is a container. A childless item counts as a container only if its
	 * command and type are both empty and its image is not empty, which lets an empty menu still
	 * show as a menu.
	 */
	private boolean isContainer(DpToolItem dpti) {
		if (dpti == null) {
			return false;
		}
		if (dpti.getItems().length <= 0) {
			if ((!"".equals(dpti.getCommand())) || 
					(!"".equals(dpti.getType())) || 
					("".equals(dpti.getImage()))) return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null when nothing is selected, so callers can guard without touching
	 * getSelection()[0].
	 */
	private DpToolItem getDpToolItemBySelectTI(Table table) {
		if (table.getSelection().length <= 0) {
			return null;
		}
		
		return this.getDpToolItem(table.getSelection()[0]);
	}
	
	/**
	 * Which lookup runs depends on which table owns the row: a row from tblSchemas is a bar, and
	 * any other row is a child of the currently selected bar.
	 */
	private DpToolItem getDpToolItem(TableItem ti) {
		String id = ti.getData("ID").toString();
		
		if (ti.getParent().equals(this.tblSchemas)) {
			return this.getDpToolItem(id, null);
		}
		
		return this.getDpToolItem(null, id);
	}
	
	/**
	 * A null item ID looks up a bar; a null bar ID looks up an item inside the bar selected in
	 * tblSchemas; with both set, the given bar is searched. The second form needs a schema to be
	 * selected.
	 */
	private DpToolItem getDpToolItem(String sID, String iID) {
		if (iID == null) {
			return this.parMng.getItemByID(sID);
		}
		if (sID == null) {
			return this.parMng.getItemByID(this.tblSchemas.getSelection()[0].getData("ID").toString()).getItemByID(iID);
		}
		if ((sID != null) && (iID != null)) {
			return this.parMng.getItemByID(sID).getItemByID(iID);
		}
		
		return null;
	}
	
	/**
	 * Turns the control's top-left corner into display coordinates and adds the offsets; for
	 * example, a button at (200,300) with offsets (-4,-12) gives (196,288).
	 */
	private Point getLocationPopMenu(Control parent, int x, int y) {
		Point result = parent.toDisplay(0, 0);
		result.y += y;
		result.x += x;

		return result;
	}
	
	/**
	 * Moves the selected child by the given step inside the selected bar's model; the caller
	 * refills the table afterwards.
	 */
	private void onMovedButtClick(int action) {
		int index = this.tbl.getSelectionIndex();
		
		DpToolItem schema = this.getDpToolItemBySelectTI(this.tblSchemas);
		schema.moveItem(index, action);
	}
	
	private boolean confirmOnDel(DpToolItem item) {
		return DebetApp.getDefault().confirm(
				DebetApp.UR(Messages.getString("DpToolbarEditor.DEL2")) + this.getItemName(item) + "?");
	}
	//<<<<<<<<<<<<<<<<<<<<<ВЫДЕЛЕНИЕ ЭЛЕМЕНТА>>>>>>>>>>>>>>>>>>>.
	private void setSelectionTbl(Table tbl, int selIndex) {
		// Does nothing on an empty table and pulls an index past the end back to the last row; for
		// example, with 4 rows an index of 4 becomes 3.
		if (tbl.getItemCount() <= 0) {
			return;
		}
		if (tbl.getItemCount() - 1 < selIndex) {
			selIndex = tbl.getItemCount() - 1;
		}
		tbl.setSelection(selIndex);
	}
	
	/**
	 * Rebuilds the schema table, picks a row (the last row for MAX_SELECT), and then reloads the
	 * item table through onTblSchemasClick.
	 */
	private void upDateTables(int selIndex) {
		this.fillBarTbl(this.tblSchemas);
		
		if (selIndex == MAX_SELECT) {
			selIndex = this.tblSchemas.getItemCount() - 1;
		}
		
		setSelectionTbl(this.tblSchemas, selIndex);
		
		this.onTblSchemasClick();
	}
	
	/**
	 * With no schemas, the item table is cleared and the buttons are disabled, so no code later
	 * reads getSelection()[0] on an empty table.
	 */
	private void onTblSchemasClick() {
		if (this.tblSchemas.getItemCount() <= 0) {
			this.fillTable(this.tbl, "");
			this.doEnableButtons();
			
			return;
		}
		
		TableItem ti = this.tblSchemas.getSelection()[0];
		
		this.fillTable(this.tbl, ti.getData("ID").toString());
		this.doEnableButtons();
	}
	
	/**
	 * Up is enabled only when the selection is above the first row, and Down only when it is below
	 * the last; for example, with 3 rows and row 2 selected, Down is off because 2 + 1 < 3 is
	 * false. Separators cannot be edited. With no schemas every item action is off, and the schema
	 * change button follows the Add state.
	 */
	private void doEnableButtons() {
		boolean bUp = true;
		boolean bDown = true;
		boolean bDel = true;
		boolean bEdit = true;
		boolean bAdd = true;
		
		if (this.tbl.getItemCount() <= 0) {
			bDel = false;
			bEdit = false;
			bDown = false;
			bUp = false;
		} else {
			int selIndex = this.tbl.getSelectionIndex();
			
			bUp = selIndex > 0;
			bDown = selIndex + 1 < this.tbl.getItemCount();
			
			if (this.isSeparator(this.getDpToolItemBySelectTI(this.tbl))) {
				bEdit = false;
			}
		}
		
		if (this.tblSchemas.getItemCount() <= 0) {
			bAdd = false;
			bDel = false;
			bEdit = false;
			bDown = false;
			bUp = false;
		}
		
		this.btnUp.setEnabled(bUp);
		this.btnDown.setEnabled(bDown);
		this.btnAddButton.setEnabled(bAdd);
		this.btnEditButton.setEnabled(bEdit);
		this.btnDelButton.setEnabled(bDel);
		this.btnEdit.setEnabled(bAdd);
	}
	
	/**
	 * Rows show "  | UA|RU", and containers get a trailing "   >>" marker.
	 */
	private String getTextItem(DpToolItem item) {
		String result = "  | " + DebetApp.UR(new StringBuilder().append(item.getUA()).append("|").append(item.getRU()).toString());
		
		if (this.isContainer(item)) {
			result = result + "   >>";
		}
		
		return result;
	}
	
	/**
	 * Builds the name used in the delete confirmation: the separator label for separators,
	 * otherwise the quoted UA|RU text.
	 */
	private String getItemName(DpToolItem item) {
		if (this.isSeparator(item)) {
			return DebetApp.UR(Messages.getString("DpToolbarEditor.DIFFER"));
		}
		return "'" + DebetApp.UR(new StringBuilder().append(item.getUA()).append("|").append(item.getRU()).toString()) + "'";
	}
	
	/**
	 * Rebuilds the rows from the bar's children in model order. Each row stores the child's ID and
	 * shows its used flag as the check box; separators show a dashed line instead of text and an
	 * image. If no bar matches sID, the table is left empty.
	 */
	private void fillTable(Table tbl, String sID) {
		tbl.removeAll();
		
		DpToolItem itm = this.getDpToolItem(sID, null);
		if (itm == null) {
			return;
		}
		
		for (DpToolItem subItem : itm.getItems()) {
			TableItem ti = new TableItem(tbl, 0);
			if (this.isSeparator(subItem)) {
				ti.setText("---------------------");
			} else {
				ti.setText(this.getTextItem(subItem));
				
				if (subItem.getImageDescriptor() != null) {
					ti.setImage(subItem.getImageDescriptor().createImage());
				}
			}
			ti.setData("ID", subItem.getID());
			ti.setChecked(subItem.getUsed());
		}
		
		// Every refill ends with row 0 selected, which is why callers restore their own index
		// afterwards.
		if (tbl.getItemCount() > 0) {
			tbl.setSelection(0);
		}
	}
	
	/**
	 * The schema table is rebuilt from parMng.getBars() in the manager's order, with each bar's
	 * used flag shown as its check box.
	 */
	private void fillBarTbl(Table tbl) {
		tbl.removeAll();
		
		for (DpToolItem itm : this.parMng.getBars()) {
			TableItem ti = new TableItem(tbl, 0);
			ti.setText(DebetApp.UR(new StringBuilder().append(itm.getUA()).append("|").append(itm.getRU()).toString()));
			ti.setData("ID", itm.getID());
			ti.setChecked(itm.getUsed());
		}
		
		if (tbl.getItemCount() > 0) {
			tbl.setSelection(0);
		}
	}
	
	/* << Condition of SCHEMA >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> */
	private void createSchema() {
		// Null is passed to doEdit in place of an existing ID; a true result refreshes the tables
		// and selects the last schema row.
		DpSchemaEditor editor = new DpSchemaEditor(this.parMng, this.shell);
		
		if (editor.doEdit(null)) {
			this.upDateTables(MAX_SELECT);
		}
	}
	
	private void renameSchema() {
		if (this.tblSchemas.getSelectionCount() <= 0) {
			return;
		}
		
		TableItem ti = this.tblSchemas.getSelection()[0];
		
		DpSchemaEditor editor = new DpSchemaEditor(this.parMng, this.shell);
		
		// indexOf(ti) is evaluated as the argument, before fillBarTbl clears the rows, so the old
		// position is captured while ti is still valid.
		if (editor.doEdit(ti.getData("ID").toString())) {
			this.upDateTables(this.tblSchemas.indexOf(ti));
		}
	}
	
	private void removeSchema() {
		if (this.tblSchemas.getSelectionCount() <= 0) {
			return;
		}
		
		TableItem ti = this.tblSchemas.getSelection()[0];
		
		// The bar is removed only after the user confirms the prompt built from getItemName.
		if (!this.confirmOnDel(this.getDpToolItem(ti))) {
			return;
		}
		
		this.parMng.removeBarItem(ti.getData("ID").toString());
		
		// The index is captured before the refill; for example, removing row 3 of 4 leaves 3 rows,
		// and the selection is pulled back to row 2.
		this.upDateTables(this.tblSchemas.indexOf(ti));
	}
	
	private void restoreSchema() {
		if (this.tblSchemas.getSelectionCount() <= 0) {
			return;
		}
		
		TableItem ti = this.tblSchemas.getSelection()[0];
		
		this.parMng.restoreBar(ti.getData("ID").toString());
		
		this.upDateTables(this.tblSchemas.indexOf(ti));
	}
	
	private void restoreAll() {
		// After everything is restored, the first schema is selected.
		this.parMng.restoreAll();
		this.upDateTables(0);
	}
	/* <<<< Condition of BUTTONS >>>>>>>>>>>>>>>>>>>>>>>> */
	private void addMenu() {
		DpToolItem parItm = this.getDpToolItemBySelectTI(this.tblSchemas);
		if (parItm == null) {
			return;
		}
		// The menu gets its "M" ID before the editor runs. A null result from doCreate adds
		// nothing, and the caller still refills the table.
		DpToolItem ret = new DpToolItem();
		ret.setID(createID("M"));
		ret = this.menuEditor.doCreate(ret);
		if (ret != null) {
			parItm.addItem(ret);
		}
	}
	
	private void addButton() {
		// Unlike addMenu, the button editor runs first and the "I" ID is assigned only if it
		// returns an item and a bar is selected.
		DpToolItem ret = this.btnEditor.doAdd();
		if (ret != null) {
			DpToolItem parItm = this.getDpToolItemBySelectTI(this.tblSchemas);
			if (parItm != null) {
				ret.setID(createID("I"));
				parItm.addItem(ret);
			}
		}
	}
	
	private void editButton() {
		DpToolItem eItem = this.getDpToolItemBySelectTI(this.tbl);
		if (eItem == null) {
			return;
		}
		
		// Containers open in the menu editor and everything else opens in the button editor; the
		// caller blocks separators by disabling Edit.
		if (this.isContainer(eItem)) {
			this.menuEditor.doEdit(eItem);
		} else {
			this.btnEditor.doEdit(eItem);
		}
	}
	
	private void deleteButton() {
		DpToolItem parItem = this.getDpToolItemBySelectTI(this.tblSchemas);
		if (parItem == null) {
			return;
		}
		
		// The selection read here is safe only while Delete is enabled, which doEnableButtons
		// allows only when the item table has rows.
		TableItem ti = this.tbl.getSelection()[0];
		if (!confirmOnDel(this.getDpToolItem(ti))) {
			return;
		}
		
		parItem.delItem(this.getDpToolItem(ti));
	}
	
	private void addSeparator() {
		DpToolItem parItem = this.getDpToolItemBySelectTI(this.tblSchemas);
		if (parItem == null) {
			return;
		}
		
		// The separator shares the bar's filter, and it is recognised later by isSeparator from
		// its image value.
		DpToolItem separator = new DpToolItem();
		separator.setID(createID("S"));
		separator.setFilter(parItem.getFilter());
		
		parItem.addItem(separator);
	}
	
	/**
	 * Returns "U", then the type letter, then Math.random() * 100000 rounded; for example,
	 * 0.123456 gives 12345.6, which rounds to 12346, so the result is "UM12346".
	 */
	private String createID(String type) {
		return "U" + type + String.valueOf(Math.round(Math.random() * 100000.0D));
	}
}
