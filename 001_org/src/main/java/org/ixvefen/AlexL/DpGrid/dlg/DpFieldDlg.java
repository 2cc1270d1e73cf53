/*
 * Builds an SWT search dialog over a DpGrid's columns and keeps a history of saved search states.
 * Each condition is a DpFieldDlgRow, and a state is a list of maps with FIELD, ACTION, VALUE,
 * LOGIC, SEARCHMODE and EXPRESSION keys. historyMap holds the states by key, historyVec orders
 * auto-saved keys (newest first) and myHistoryVec orders user-named keys. open builds the window,
 * runs an event loop and returns the rows as state maps. storeState writes lastState and both
 * histories to a DOM document, and restoreState reads one back, falling back to a per-viewer XML
 * file; showHistory opens a modal list that applies states via setState.
 */
package org.ixvefen.AlexL.DpGrid.dlg;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ixvefen.AlexL.DpGrid.DpGrid;
import org.ixvefen.AlexL.DpGrid.DpGridColInfo;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.DebetApp.DpControls.DpCheck;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpFieldDlg {
	/**
	 * Bit flags for the comparison actions a row may offer; setActionsAllowed stores their OR and
	 * storeState persists it under actions_allowed.
	 */
	public final static int ALLOWED_NONE		= 0x0;	
	public final static int ALLOWED_EQUAL		= 0x2;
	public final static int ALLOWED_LT			= 0x4;
	public final static int ALLOWED_GT			= 0x8;
	public final static int ALLOWED_NEQUAL		= 0x10;
	public final static int ALLOWED_GTEQUAL		= 0x20;
	public final static int ALLOWED_LTEQUAL		= 0x40;
	/**
	 * Union of every comparison flag above: 0x2|0x4|0x8|0x10|0x20|0x40 = 0x7E (126), while the
	 * update set is equality alone.
	 */
	public final static int ALLOWED_FORSELECT	= 0x7E;
	public final static int ALLOWED_FORUPDATE	= 0x2;

	/**
	 * With INTERACTION_NONE, buildWindow makes one row per accepted column; any other value makes
	 * it restore lastState or start with a single row.
	 */
	public final static int INTERACTION_NONE		= 0x2;
	public final static int INTERACTION_SELECT	= 0x4;
	
	protected	DpGrid	parentGrid;
	/**
	 * ALLOWED_ bitmask, written and read back as actions_allowed by storeState and restoreState.
	 */
	int			actions = 0;
	int			interaction = INTERACTION_NONE;
	/**
	 * When false, buildWindow builds no AND/OR radios, history toolbar or key adapter, and
	 * setKeyListener does nothing.
	 */
	private		boolean bOptions		= false;
	
	private 	IDpFieldFilter	fieldsFilter	= null;
	private 	IDpButtonCreator btnCreator		= null;
	
	/**
	 * Rows currently shown in the dialog, in display order; rebuilt by buildWindow and setState
	 * and read to build a state.
	 */
	protected		ArrayList<DpFieldDlgRow> rows = new ArrayList<DpFieldDlgRow> ();
	/**
	 * State returned by the last open or accepted from the history list; storeState writes it
	 * under rows and files it as the newest auto-history entry.
	 */
	protected		ArrayList<HashMap<String, Object>> lastState = null;
	/**
	 * Maps a state key (derived text or user-chosen name) to its list of row maps; clearing or
	 * deleting keys from the two vectors leaves entries here.
	 */
	public			HashMap<String, ArrayList<HashMap<String, Object>>> historyMap = new HashMap<String, ArrayList<HashMap<String, Object>>> ();
	/**
	 * Auto-saved keys with the newest at index 0; storeState trims it to historyBufSize entries.
	 */
	public			Vector<String>		historyVec = new Vector<String> ();
	/**
	 * User-named keys; saving or renaming a key removes it and appends it, so the most recent ends
	 * up last.
	 */
	public			Vector<String>		myHistoryVec = new Vector<String> ();
	/**
	 * Lower-cased field name to column, rebuilt by getColumnInfos; restored rows whose FIELD is
	 * absent here are skipped.
	 */
	protected		HashMap<String, DpGridColInfo> gridColumnMap = null;
	protected		KeyAdapter	keyAdapter = null;
	/**
	 * Key of the state currently applied to the rows; storeState, history selection and the
	 * setState/setLastState overloads move it.
	 */
	public			String 		sActiveState = null;
			
	/**
	 * Read from HISTORY_AUTOSAVE; when false, storeState leaves the history element empty and does
	 * not trim historyVec.
	 */
	boolean			bAutoSave = true;
	/**
	 * Maximum number of auto-history states storeState writes, read from HISTORY_BUFSIZE and
	 * editable in the history dialog (two digits).
	 */
	int				historyBufSize = 10;
	
	/**
	 * Document last given to setStateDoc or restoreState; the no-argument restoreState and the
	 * history dialog's cancel path reload from it.
	 */
	Document		stateDoc = null;
	
	/**
	 * Window parts set at the end of buildWindow; updateShell and setState resize and refill them,
	 * so they must be built first.
	 */
	protected		Shell		currShell;
	protected		ScrolledComposite srCmp;
	protected		Composite	cmpFld;
	protected		Composite	cmpBtn;
	
	/**
	 * The radio pair exists only when bOptions is set, so readers check chkOR for null or
	 * disposal.
	 */
	protected		Button		chkAND;
	protected		Button		chkOR;
	/**
	 * Tab index 1 is treated as expression mode, where the text in textExpr replaces the row
	 * values in a state's key.
	 */
	protected		TabFolder	tab;		
	protected		Text		textExpr;
	
	/**
	 * Copied from tab and textExpr by beforeClose and setState, and persisted by storeState as
	 * expression and mode.
	 */
	protected		String		searchExpr	= "";
	protected		int			searchMode	= 0;
	
	public DpFieldDlg (DpGrid parGrid) {
		this.parentGrid = parGrid;
	}
	
	public void setActionsAllowed (int new_actions) {
		this.actions = new_actions;
	}

	public void setOptions (boolean sOptions) {
		this.bOptions = sOptions;
	}
	
	public void setInteractionType (int new_int_type) {
		this.interaction = new_int_type;
	}

	public void setFieldFilter (IDpFieldFilter filter) {
		this.fieldsFilter = filter;
	}

	public void setButtonCreator (IDpButtonCreator btnCreator) {
		this.btnCreator = btnCreator;
	}
	
	/**
	 * Returns the configured creator, or a new DefaultButtonCreator on each call when none was
	 * set.
	 */
	public IDpButtonCreator getButtonCreator () {
		if (this.btnCreator != null)
			return this.btnCreator;
		else
			return new DefaultButtonCreator ();
	}
	
	/**
	 * Returns the configured filter, or a new DefaultFieldFilter on each call when none was set.
	 */
	private IDpFieldFilter getFieldFilter () {
		if (this.fieldsFilter != null) {
			return this.fieldsFilter;
		}
		else {
			return new DefaultFieldFilter ();
		}
	}

	/**
	 * Gathers the grid's typed columns followed by its search fields, keeps those the filter
	 * accepts, and rebuilds gridColumnMap from them as a side effect. Two columns with the same
	 * lower-cased field both stay in the array, but the later one wins in the map.
	 */
	DpGridColInfo[] 	getColumnInfos () {
		ArrayList<DpGridColInfo> columns = new ArrayList<DpGridColInfo> ();
		
		ArrayList<DpGridColInfo> allColumns = new ArrayList<DpGridColInfo> ();
		allColumns.addAll (this.parentGrid.getColumnsTyped ());
		allColumns.addAll (this.parentGrid.getSearchFields ());
		
		this.gridColumnMap = new HashMap<String, DpGridColInfo> ();
		
		IDpFieldFilter currentFilter = this.getFieldFilter ();
		for (DpGridColInfo column : allColumns) {
			if (currentFilter.accept (column)) {
				columns.add (column);
				this.gridColumnMap.put (column.getField ().toLowerCase (), column);
			}
		}		
		return columns.toArray (new DpGridColInfo [] {});
	}
	
	protected Shell buildWindow (boolean doRestore) {
		final Shell shell = new Shell (this.parentGrid.getGridControl ().getShell (), SWT.DIALOG_TRIM);
		shell.setLayout (new GridLayout (1, false));
		
		// Rows from an earlier build belonged to a shell that is gone, so the list starts empty
		// before new rows register through addRow.
		rows.clear ();
		
		// Loads the autosave flag and buffer size before the history controls that use them are
		// created.
		readParam ();
		
		if (bOptions) {
			Composite cmpOps = new Composite (shell, SWT.NONE);
			cmpOps.setLayoutData (new GridData (SWT.FILL, SWT.NONE, false, false));
			
			GridLayout gl = new GridLayout (3, false);
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			
			cmpOps.setLayout (gl);
			
			chkAND = new Button (cmpOps, SWT.RADIO);
			chkAND.setText ( DebetApp.UR (Messages.getString ("DpFieldDlg.ALL_COND")));
			chkAND.setSelection (true);
			
			chkOR = new Button (cmpOps, SWT.RADIO);
			chkOR.setText ( DebetApp.UR (Messages.getString("DpFieldDlg.ANY_COND")));
			
			// Kept in a field so setKeyListener attaches this same instance to row controls and
			// can remove it before re-adding.
			keyAdapter = this.getKeyAdapter ();
			chkOR.addKeyListener (keyAdapter);
			chkAND.addKeyListener (keyAdapter);
			shell.addKeyListener (keyAdapter);

			
			ToolBar toolBar = new ToolBar (cmpOps, SWT.FLAT | SWT.RIGHT);
			toolBar.setLayoutData (new GridData (SWT.END, SWT.NONE, true, false));
			
			final ToolItem btnHistroty = new ToolItem (toolBar, SWT.DROP_DOWN);
			btnHistroty.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc ()+"icons/paragraph.gif"));
			btnHistroty.setText ( DebetApp.UR (Messages.getString ("DpFieldDlg.HISTORY")));
			
			toolBar.addKeyListener (this.getKeyAdapter ());
			
			btnHistroty.addSelectionListener (new SelectionAdapter () {
				public void widgetSelected (SelectionEvent e) {
					// Clicking the arrow builds a fresh menu of auto-history keys, then user keys,
					// then commands; clicking the button itself opens the history dialog instead.
					if (e.detail == SWT.ARROW) {
						// Dropdown click
						Menu menu = new Menu (btnHistroty.getParent ());
						MenuItem activeItem = null;
						for ( int i=0; i<historyVec.size (); i++) {
							final String sKey = historyVec.get (i);
													
							// Empty keys and keys with no stored state get no menu item.
							if ("".equals (sKey) || historyMap.get (sKey) == null) continue;
							
							MenuItem historyItem = new MenuItem (menu, SWT.RADIO);
							historyItem.setData ("key", sKey);							
							historyItem.setText (sKey);

							// With no active state yet, the first listed entry is taken as active
							// so one radio item is checked.
							if (sActiveState == null) {
								sActiveState = sKey;
								activeItem = historyItem;
							}
							else if (sKey.equals (sActiveState)) {
								activeItem = historyItem;
							}								
								
							historyItem.addSelectionListener (new SelectionAdapter() {
								public void widgetSelected (SelectionEvent e) {
									MenuItem item = (MenuItem) e.widget;
									
									String sState = item.getData ("key").toString ();
									// Reapplies rows only when a different entry is picked, so
									// choosing the current one leaves any edits in place.
									if (!sState.equals (sActiveState)) {
										sActiveState = sState;
										setState (historyMap.get (sActiveState));
									}
									super.widgetSelected(e);
								}
							});
						}
						
						// The separator depends on the vector size, so it appears even if every
						// auto key was skipped above.
						if (historyVec.size () > 0)
							new MenuItem (menu, SWT.SEPARATOR);
						
						if (myHistoryVec.size () > 0) {
							for ( int i=0; i<myHistoryVec.size (); i++) {
								final String sKey = myHistoryVec.get (i);
								
								if ("".equals (sKey) || historyMap.get (sKey) == null) continue;
								
								MenuItem historyItem = new MenuItem (menu, SWT.RADIO);
								historyItem.setData ("key", sKey);
							
								historyItem.setText (sKey);
	
								if (sActiveState == null) {
									sActiveState = sKey;
									activeItem = historyItem;
								}
								else if (sKey.equals (sActiveState)) {
									activeItem = historyItem;
								}
	
								historyItem.addSelectionListener (new SelectionAdapter() {
									public void widgetSelected (SelectionEvent e) {
										MenuItem item = (MenuItem) e.widget;
										
										String sState = item.getData ("key").toString ();
										if (!sState.equals (sActiveState)) {
											sActiveState = sState;
											setState (historyMap.get (sActiveState));
										}
										super.widgetSelected(e);
									}
								});
							}
							
							new MenuItem (menu, SWT.SEPARATOR);
						}
											
						MenuItem addItem = new MenuItem (menu, SWT.PUSH);
						addItem.setData ("key", "");							
						addItem.setText ( DebetApp.UR (Messages.getString("DpFieldDlg.SAVE_SEARCH")));
						addItem.addSelectionListener (new SelectionAdapter() {
							public void widgetSelected (SelectionEvent e) {
								saveCurrState ();
							}
						});

						
						MenuItem clearItem = new MenuItem (menu, SWT.PUSH);
						clearItem.setData ("key", "");							
						clearItem.setText ( DebetApp.UR (Messages.getString("DpFieldDlg.CLEAR_HISTORY")));
						clearItem.addSelectionListener (new SelectionAdapter() {
							public void widgetSelected (SelectionEvent e) {
								// Empties both key lists; states stay in historyMap but no longer
								// appear in menus or saved history.
								historyVec.clear ();
								myHistoryVec.clear ();
							}
						});
						
						MenuItem settingsItem = new MenuItem (menu, SWT.PUSH);
						settingsItem.setData ("key", "");							
						settingsItem.setText ( DebetApp.UR (Messages.getString("DpFieldDlg.SETTINGS")));
						settingsItem.addSelectionListener (new SelectionAdapter() {
							public void widgetSelected (SelectionEvent e) {
								showHistory ();
								currShell.setFocus ();
							}
						});
						
						if (activeItem != null)
							activeItem.setSelection (true);
						
						// Converts the tool item's top-left to display coordinates and opens the
						// menu just below it.
						ToolItem item = ((ToolItem) e.widget);
						Rectangle  rect = item.getBounds ();
						Point pt = item.getParent ().toDisplay (new Point (rect.x, rect.y));
						menu.setLocation (pt.x, pt.y + rect.height);
						menu.setVisible (true);
					} 
					else {
						showHistory ();
						currShell.setFocus ();
					}
				}
			});			
		}
		
		Label lblHR = new Label( shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblHR.setLayoutData (new GridData (SWT.FILL, SWT.NONE, true, false));
		
		// Rows live in a vertically scrolling composite; updateShell sets its minimum height from
		// the rows' preferred size.
		ScrolledComposite scrollCmp = new ScrolledComposite (shell, SWT.V_SCROLL);		
		scrollCmp.setExpandHorizontal (true);
		scrollCmp.setExpandVertical (true);
	
		Composite cmpFields = new Composite (scrollCmp, SWT.NONE);
		scrollCmp.setContent (cmpFields);

		
		lblHR = new Label( shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblHR.setLayoutData (new GridData (SWT.FILL, SWT.NONE, true, false));

		GridData gridData = new GridData (GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		
		scrollCmp.setLayoutData (gridData);
		
		GridLayout gl = new GridLayout (1, false);
		gl.verticalSpacing = 1;
		gl.marginHeight = 1;
		gl.marginWidth = 1;
		
		cmpFields.setLayout (gl);
		
		// Search mode with no interaction lists every accepted column as its own row.
		if (this.interaction == INTERACTION_NONE) {
			for (DpGridColInfo info : this.getColumnInfos ()) {
				DpFieldDlgRow row = new DpFieldDlgRow (cmpFields, this);
				row.setField (info.getField ());
				this.addRow (row);
			}
		}
		else {
			// Rebuilds the last accepted search; a missing ACTION becomes "=", and any row whose
			// LOGIC is OR switches the radios to OR.
			if (doRestore && this.lastState != null && this.lastState.size () > 0) {
				for (  HashMap<String, Object> rowMap : this.lastState ) {
					
					Object sField = rowMap.get ("FIELD");
					if (sField == null) 
						sField = "";
		
					if (gridColumnMap.get (sField.toString ().toLowerCase ()) == null) continue;
					
					DpFieldDlgRow row = new DpFieldDlgRow (cmpFields, this);
					row.setField ((String)(sField.toString ()));
					
					Object sAction = rowMap.get ("ACTION");
					if (sAction == null) 
						sAction = "=";
					
					row.setAction (sAction.toString ());
					row.setValue (rowMap.get("VALUE"));
					
					Object sLogic = rowMap.get("LOGIC");
					
					if (sLogic != null && "OR".equals (sLogic)) {
						chkOR.setSelection (true);
						chkAND.setSelection (false);
					}
					
					this.addRow (row);
				}
			}			
			else {
				// Starts with one row on the first accepted column, so at least one column must
				// pass the filter or the array index fails.
				DpFieldDlgRow row = new DpFieldDlgRow (cmpFields, this);
				row.setField (this.getColumnInfos () [0].getField ());
				this.addRow (row);
			}
		}
		
		Composite cmpBtn = new Composite( shell, SWT.NONE );
		
		// The button creator fills the bottom strip; its buttons decide how the window closes,
		// which open's loop then handles.
		this.getButtonCreator ().createButtons (cmpBtn);
		cmpBtn.setLayoutData (new GridData (SWT.FILL, SWT.FILL, true, false));
		
		
		this.currShell = shell;
		this.srCmp = scrollCmp;
		this.cmpFld = cmpFields;
		this.cmpBtn = cmpBtn;
		
		// Puts focus on the first row when there is one.
		if (this.rows.size () > 0)
			this.rows.get (0).setFocus ();
			
		return shell;	
	}
	
	/**
	 * Only the exact text "false" turns autosave off, and nothing here turns it back on. A
	 * non-numeric buffer size throws, and the empty catch keeps the previous value.
	 */
	protected void readParam ()	{
		try {
			Object oPar = DebetApp.getDefault ().ReadParameter ("HISTORY_AUTOSAVE");
			if (oPar != null) {
				if (oPar.toString ().equals ("false"))
					bAutoSave = false;	
			}
			
			oPar = DebetApp.getDefault ().ReadParameter ("HISTORY_BUFSIZE");
			if (oPar != null) {
				if (!oPar.toString ().equals (""))
					historyBufSize = Integer.parseInt (oPar.toString ());	
			}

		} 
		catch (Exception e){}
	}
	
	public KeyAdapter getKeyAdapter () {
		return new KeyAdapter () {
			public void keyPressed (KeyEvent e) {
				if (e.stateMask == SWT.CTRL) {
					if (e.character == 'i' || e.keyCode == 'i') {
						showHistory ();
						currShell.setFocus ();
						e.doit = false;
						return;
					}
					else if (e.character == 's' || e.keyCode == 's') {
						saveCurrState ();
						currShell.setFocus ();
						e.doit = false;
						return;
					}
				}
				super.keyPressed (e);
			}			
			public void keyReleased (KeyEvent e) {
				super.keyReleased (e);
			}
		};
	}
	
	/**
	 * Turns the rows into a state and proposes a key. In mode 1 with a non-empty expression the
	 * proposal is that expression; otherwise non-empty values are joined with " && " (AND) or " |
	 * " (OR). Values A and B under OR give "A | B". The user's chosen name then files the state in
	 * historyMap and myHistoryVec, and the name is returned, or null if input is cancelled.
	 */
	protected String saveCurrState () {
		String sState = "";
		String options = "AND";
		if (chkOR != null && !chkOR.isDisposed ()) {
			if (chkOR.getSelection ()) options = "OR";
		}

		ArrayList<HashMap<String, Object>> currState = new ArrayList<HashMap<String, Object>> ();
		for ( DpFieldDlgRow row : rows ) {

			HashMap<String, Object> rowMap = new HashMap<String, Object> ();

			// Rows without a chosen field are left out of the state and the proposed key.
			if (row.getField ().equals (""))
				continue;

			rowMap.put ("FIELD", row.getField ());
			rowMap.put ("ACTION", row.getAction ());
			rowMap.put ("VALUE", row.getValue ());
			rowMap.put ("LOGIC", options);
			
			// Mode and expression are read from the shared widgets, so every row map carries the
			// same pair.
			int mode = tab.getSelectionIndex ();			
			String expr = textExpr.getText ();
			
			rowMap.put ("SEARCHMODE", mode);
			rowMap.put ("EXPRESSION", expr);
			
			currState.add (rowMap);

			if (mode == 1 && !expr.equals ("")) {
				sState = expr;
			}
			else if (row.getValue () != null && !row.getValue ().toString ().trim ().equals ("")) {
				if (!sState.trim ().equals ("")) {
					if ("OR".equals (options)) {
						sState += " | ";
					}
					else {
						sState += " && ";
					}					
				} 
				sState += DpAPI.obj2XmlStr (row.getValue ());
			}
		}
		
		String sCaption = DebetApp.UR ( Messages.getString ("DpFieldDlg.NAME_ENTER"));
		String sMsg = DebetApp.UR(Messages.getString ("DpFieldDlg.NAME"));
		Object name = DebetApp.getDefault ().input (sMsg, sCaption, sState, 250, SWT.NONE);
		
		if (name == null) return null;
		String sKey = name.toString ();
		
		// Removing before adding moves a re-used name to the end instead of listing it twice; the
		// old state under that name is replaced.
		if (myHistoryVec.contains (sKey)) {
			myHistoryVec.remove (sKey);
		}
		
		myHistoryVec.add (sKey);
		historyMap.put (sKey, currState);
		
		// The grid's filter combo is refilled so the new name shows there too.
		this.parentGrid.fillFilterCombo ();
		
		return sKey;
	}
	
	/**
	 * Opens the history dialog over this search dialog, which enables saving the current rows.
	 */
	public void showHistory () {
		this.showHistory (this.currShell);
	}
	
	/**
	 * Set by the history dialog's buttons: true means closed without accepting, so the dispose
	 * listener reloads stateDoc and showHistory returns null.
	 */
	boolean escape = true;
	
	/**
	 * Modal history browser: blocks in its own event loop until closed. Picking or stepping
	 * through entries applies them to the rows at once; Save or Enter or double-click accept,
	 * Cancel reverts to the entry active when it opened (sCurrState). Returns the accepted state
	 * or null.
	 */
	public ArrayList<HashMap<String, Object>> showHistory (final Shell parent) {	
		final String sCurrState = sActiveState;
		
		GridLayout gl = new GridLayout (2, false);
		gl.horizontalSpacing = 2;
		gl.verticalSpacing = 2;
		gl.marginWidth = 5;
		gl.marginHeight = 5;

		
		final Shell shell = new Shell (parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE );
		shell.setText (DebetApp.UR ( Messages.getString ("DpFieldDlg.HISTORY")));
		shell.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/paragraph.gif"));
		shell.setSize (400, 400);
		shell.setLayout (gl);
		
		// When opened from the search dialog, the list is placed to its right so both stay
		// visible.
		if (parent.equals (this.currShell)) {
			Point location = parent.getLocation ();
			shell.setLocation (location.x + parent.getSize ().x, location.y);
		}
		
		final Table list = new Table (shell, SWT.BORDER | SWT.FULL_SELECTION);
		list.setHeaderVisible (false);
		list.setLinesVisible (false);
		list.setLayoutData (new GridData (4, 4, true, true));
		
		readParam ();
		try {
			// HISTORY_FONT holds the list font height last chosen with the zoom buttons or Ctrl
			// +/-; a bad value leaves the default font.
			Object oPar = DebetApp.getDefault ().ReadParameter ("HISTORY_FONT");
			if (oPar != null) {
				if (!oPar.toString ().equals ("")) {
					int size = Integer.parseInt (oPar.toString ());
					FontData font = list.getFont ().getFontData ()[0];
					font.setHeight (size);
					list.setFont (new Font (null, font));
				}
			}
		} catch (Exception e) {}
		
		GridData gd = new GridData (SWT.NONE, SWT.CENTER, false, true);
		
		gl = new GridLayout (1, true);
		gl.horizontalSpacing = 2;
		gl.verticalSpacing = 2;
		gl.marginWidth = 2;
		gl.marginHeight = 2;

		Composite comp = new Composite (shell, SWT.NONE);
		comp.setLayoutData (gd);
		comp.setLayout (gl);
		
		final ToolBar toolBar = new ToolBar (comp, SWT.VERTICAL | SWT.FLAT);
		
		ToolItem btnPrev = new ToolItem (toolBar, SWT.PUSH);
		btnPrev.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/navigate_up.gif"));
		btnPrev.setToolTipText (DebetApp.UR (Messages.getString("DpFieldDlg.PREV")));
		// Previous and next move the selection one step and apply that entry to the rows at once.
		btnPrev.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				int i = list.getSelectionIndex();
				if (i > 0) {
					list.setSelection (i-1);
					TableItem item = list.getSelection ()[0];
					sActiveState = item.getText ();
					setState (historyMap.get (sActiveState));
				}
			}
		});

		ToolItem btnNext = new ToolItem (toolBar, SWT.PUSH);
		btnNext.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/navigate_down.gif"));
		btnNext.setToolTipText (DebetApp.UR (Messages.getString("DpFieldDlg.NEXT")));
		btnNext.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				int i = list.getSelectionIndex();
				if (i < (list.getItemCount () - 1)) {
					list.setSelection (i+1);
					TableItem item = list.getSelection ()[0];
					sActiveState = item.getText ();
					setState (historyMap.get (sActiveState));
				}
			}
		});
		
		new ToolItem (toolBar, SWT.SEPARATOR);

		// Each zoom step changes the font height by one point and saves it so the next opening
		// uses it.
		ToolItem btnZoomin = new ToolItem (toolBar, SWT.PUSH);
		btnZoomin.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/zoom in.gif"));
		btnZoomin.setToolTipText (DebetApp.UR (Messages.getString("DpFieldDlg.ZOOMIN")));
		btnZoomin.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected(SelectionEvent e) {
				FontData font = list.getFont ().getFontData ()[0];
				int size = font.getHeight () + 1;
				font.setHeight (size);
				list.setFont (new Font (null, font));
				DebetApp.getDefault ().WriteParameter ("HISTORY_FONT", Integer.valueOf (size).toString ());
			}
		});

		ToolItem btnZoomout = new ToolItem (toolBar, SWT.PUSH);
		btnZoomout.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/zoom out.gif"));
		btnZoomout.setToolTipText (DebetApp.UR (Messages.getString("DpFieldDlg.ZOOMOUT")));
		btnZoomout.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				FontData font = list.getFont ().getFontData ()[0];
				int size = font.getHeight () - 1;
				font.setHeight (size);
				list.setFont (new Font (null, font));
				DebetApp.getDefault ().WriteParameter ("HISTORY_FONT", Integer.valueOf (size).toString ());
			}
		});
		
		new ToolItem (toolBar, SWT.SEPARATOR);
		
		ToolItem btnAdd = new ToolItem (toolBar, SWT.PUSH);
		btnAdd.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/create.gif"));
		btnAdd.setToolTipText (DebetApp.UR (Messages.getString("DpFieldDlg.SAVE_CUR_SEARCH")));
		// Saving the current rows makes sense only when the parent is the search dialog; from
		// another parent the button stays disabled.
		if (!parent.equals (currShell)) btnAdd.setEnabled (false); 
		btnAdd.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				String sKey = "";
				if (parent.equals (currShell)) {
					sKey = saveCurrState ();
					if (sKey == null) return;
				}
				else {
					String sState = list.getSelection()[0].getText ();
					ArrayList<HashMap<String, Object>> currState = historyMap.get (sState);
					if (currState == null) return;

					String sCaption = DebetApp.UR(Messages.getString("DpFieldDlg.NAME_ENTER"));
					String sMsg = DebetApp.UR(Messages.getString ("DpFieldDlg.NAME"));
					Object name = DebetApp.getDefault ().input (sMsg, sCaption, sState, 250, SWT.NONE);

					if (name == null) return;
					sKey = name.toString ();
					if (myHistoryVec.contains (sKey)) {
						myHistoryVec.remove (sKey);
					}

					myHistoryVec.add (sKey);
					historyMap.put (sKey, currState);
					parentGrid.fillFilterCombo ();
				}	
				
				if (sKey == null || sKey.trim ().equals ("")) return;
				// User-named entries get the light cyan background (150, 250, 250) that marks them
				// apart from auto-saved ones, and the new one is selected as active.
				TableItem item = new TableItem (list, SWT.FILL);
				item.setText (new String [] {sKey});
				item.setBackground (new Color (null, new RGB (150, 250, 250)));
				item.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/list.gif"));
				sActiveState = sKey;
	            int index = list.getItemCount();  
	            list.setSelection (index - 1);
			}
		});

		ToolItem btnEdit = new ToolItem (toolBar, SWT.PUSH);
		btnEdit.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/edit2.gif"));
		btnEdit.setToolTipText (DebetApp.UR (Messages.getString("DpFieldDlg.EDIT_SEARCH")));
		// Edit and copy start disabled when both key lists are empty when the dialog opens.
		if (historyVec.size () == 0 && myHistoryVec.size () == 0) btnEdit.setEnabled (false);
		btnEdit.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				editHistory (list);
			}
		});

		ToolItem btnCopy = new ToolItem (toolBar, SWT.PUSH);
		btnCopy.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/copy3.gif"));
		btnCopy.setToolTipText (DebetApp.UR (Messages.getString("DpFieldDlg.COPY_SEARCH")));
		if (historyVec.size () == 0 && myHistoryVec.size () == 0)btnCopy.setEnabled (false);
		btnCopy.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				// Files the selected state a second time under a new name, appending it to the
				// user list and the table.
				String sState = list.getSelection()[0].getText ();
				ArrayList<HashMap<String, Object>> currState = historyMap.get (sState);
				if (currState == null) return;

				String sCaption = DebetApp.UR(Messages.getString("DpFieldDlg.NAME_ENTER"));
				String sMsg = DebetApp.UR(Messages.getString ("DpFieldDlg.NAME"));
				Object name = DebetApp.getDefault ().input (sMsg, sCaption, sState, 250, SWT.NONE);

				if (name == null) return;

				String sKey = name.toString ();
				if (myHistoryVec.contains (sKey)) 
					myHistoryVec.remove (sKey);

				myHistoryVec.add (sKey);
				historyMap.put (sKey, currState);
				parentGrid.fillFilterCombo ();

				if (sKey == null || sKey.trim ().equals ("")) return;
				TableItem item = new TableItem (list, SWT.FILL);
				item.setText (new String [] {sKey});
				item.setBackground (new Color (null, new RGB (150, 250, 250)));
				item.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/list.gif"));
				sActiveState = sKey;
				int index = list.getItemCount ();
				list.setSelection (index - 1);
			}
		});
		
		ToolItem btnLoadSys = new ToolItem (toolBar, SWT.PUSH);
		btnLoadSys.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/load.gif"));
		btnLoadSys.setToolTipText (DebetApp.UR (Messages.getString("DpFieldDlg.LOAD_SYS_HISTORY")));
		// Loading the shared file is offered only when the per-viewer file exists.
		if (!(new File (getSysStateFile ())).isFile ())btnLoadSys.setEnabled (false);		
		btnLoadSys.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				try {
					// Removes table rows from index n = historyVec.size() onward, the user
					// section, always at n because later rows shift up; with 3 auto and 2 user
					// rows it removes index 3 twice. The file's user states are then merged and
					// that section relisted.
					if (list.getItemCount() > 0) {
						int n = historyVec.size ();
						for (int i=list.getItemCount () - 1; i>=n; i--){
							if (list.getItem (n) == null || list.getItem (n).isDisposed ()) continue;
							list.remove (n);
						}
					}
				}
				catch (Exception ex) {
					System.err.println (ex);
				}
				
				restoreSysState ();
				
				try {
					for (int i=0; i<myHistoryVec.size (); i++) {
						final String sKey = myHistoryVec.get (i);
						TableItem item = new TableItem (list, SWT.FILL);							
						item.setText (new String [] {sKey});
						item.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/list.gif"));
						item.setBackground (new Color (null, new RGB (150, 250, 250)));
						
						if (sKey.equals (sActiveState)) list.setSelection (list.getItemCount () - 1);
					}
				}catch (Exception ex){}					
			}
		});
		
		ToolItem btnDell = new ToolItem (toolBar, SWT.PUSH);
		btnDell.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/delete.gif"));
		btnDell.setToolTipText (DebetApp.UR (Messages.getString("DpFieldDlg.DEL")));
		btnDell.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				// Deleting drops the key from both vectors but keeps its state in historyMap, then
				// selects the entry above.
				if (list.getSelectionCount () <= 0) return;
				String sState = list.getSelection () [0].getText (0);
				historyVec.remove (sState);
				myHistoryVec.remove (sState);
				
				int index = list.getSelectionIndex ();
				list.remove (index);
				if (index > 0) index--;
				list.setSelection (index);
			}
		});

		ToolItem btnClear = new ToolItem (toolBar, SWT.PUSH);
		btnClear.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/clear.gif"));
		btnClear.setToolTipText (DebetApp.UR (Messages.getString ("DpFieldDlg.CLEAR")));
		btnClear.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				// Empties both lists and the table; states remain in historyMap.
				historyVec.clear ();
				myHistoryVec.clear ();
				list.removeAll ();
			}
		});

		
		gd = new GridData (SWT.FILL, SWT.NONE, true, false);
		gd.horizontalSpan = 2;
		comp = new Composite (shell, SWT.NONE);
		comp.setLayoutData (gd);
		
		comp.setLayout (gl = new GridLayout (2, false));
		
		Label label = new Label (comp, SWT.NONE);
		label.setText (DebetApp.UR (Messages.getString ("DpFieldDlg.AUTOSAVE")));
		
		final DpCheck checkAuto = new DpCheck (comp);
		checkAuto.setChecked (bAutoSave);
		 
		label = new Label (comp, SWT.NONE);
		label.setText (DebetApp.UR (Messages.getString ("DpFieldDlg.BUFSIZE")));
		
		// Two-character limit keeps the buffer size within 0 to 99.
		final Text textSize = new Text (comp, SWT.BORDER);
		textSize.setText (Integer.valueOf (historyBufSize).toString ());
		if (!bAutoSave) textSize.setEditable (false);
		
		gd = new GridData ();
		gd.widthHint = 20;
		textSize.setLayoutData (gd);
		textSize.setTextLimit (2);
		textSize.addKeyListener (new KeyAdapter () {
			public void keyPressed (KeyEvent e) {
				// Lets through backspace, delete and keys whose character is a digit; every other
				// key is cancelled.
				if (e.keyCode != SWT.BS && e.keyCode != SWT.DEL && !Character.valueOf (e.character).toString ().replaceAll ("[0-9]", "").equals ("")) {
					e.doit = false;
					return;
				}
				super.keyPressed (e);
			}
		});

		// Buffer size is editable only while autosave is checked.
		checkAuto.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				super.widgetSelected (e);
				if (checkAuto.isChecked ()) {
					textSize.setEditable (true);
				}
				else {
					textSize.setEditable (false);
				}
			}			
		});
		
		gd = new GridData (SWT.CENTER, SWT.NONE, true, false);
		gd.horizontalSpan = 2;
		gl = new GridLayout (3, false);
		gl.horizontalSpacing = 5;
		gl.verticalSpacing = 10;
		gl.marginWidth = 5;
		gl.marginHeight = 10;
		
		comp = new Composite (shell, SWT.NONE); 
		comp.setLayoutData (gd);
		comp.setLayout (gl);
		
		gd = new GridData (GridData.VERTICAL_ALIGN_CENTER);
		gd.widthHint = 90;
		
		Button btnSave = new Button (comp, SWT.PUSH);
		btnSave.setLayoutData (gd);
		btnSave.setText (DebetApp.UR (Messages.getString ("DpFieldDlg.SAVE")));	
		// Saves the autosave flag and buffer size, reapplies the active state, and marks the
		// dialog accepted so the dispose listener calls storeState. A non-numeric size throws and
		// skips the remaining settings, but lastState and closing still happen.
		btnSave.addSelectionListener (new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					bAutoSave = checkAuto.isChecked ();
					DebetApp.getDefault ().WriteParameter ("HISTORY_AUTOSAVE", Boolean.valueOf (bAutoSave).toString ());
					
					historyBufSize = Integer.parseInt (textSize.getText ());
					DebetApp.getDefault ().WriteParameter ("HISTORY_BUFSIZE", Integer.valueOf (historyBufSize).toString ());
										
					if (sActiveState != null && historyMap.get (sActiveState) != null)
						setState (historyMap.get (sActiveState));

					parentGrid.fillFilterCombo ();
					
				} catch (Exception ex) {	}
				
				lastState = historyMap.get (sActiveState);
				escape = false;
				shell.close ();
			}
		});
		
		Button btnSaveSys = new Button(comp, SWT.PUSH);
		btnSaveSys.setText (DebetApp.UR (Messages.getString("DpFieldDlg.SAVE_SYS_HISTORY")));
		// Writes the whole state document to the per-viewer file before saving settings; escape
		// stays true, so closing reloads stateDoc afterwards.
		btnSaveSys.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				saveSysState ();
				try {
					bAutoSave = checkAuto.isChecked ();
					DebetApp.getDefault ().WriteParameter ("HISTORY_AUTOSAVE", Boolean.valueOf (bAutoSave).toString ());

					historyBufSize = Integer.parseInt (textSize.getText ());
					DebetApp.getDefault ().WriteParameter ("HISTORY_BUFSIZE", Integer.valueOf (historyBufSize).toString ());

					if (sActiveState != null && historyMap.get (sActiveState) != null)
						setState (historyMap.get (sActiveState));
				} 
				catch (Exception ex) {}
				
				lastState = historyMap.get (sActiveState);
				
				parentGrid.fillFilterCombo ();
				escape = true;
				shell.close ();
			}
		});
		
		Button btnCancel = new Button (comp, SWT.PUSH);
		btnCancel.setLayoutData (gd);
		btnCancel.setText (DebetApp.UR ( Messages.getString ("DpFindDlg.CANCEL")));
		// Reloads stateDoc, then reapplies the entry that was active when the dialog opened if the
		// user moved away from it.
		btnCancel.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected(SelectionEvent e) {		
				restoreState ();
				
				if (sCurrState != null && !sCurrState.equals (sActiveState)) {		
					setState (historyMap.get (sCurrState));
				}
				
				sActiveState =  sCurrState;
				
				parentGrid.fillFilterCombo ();
				escape = true;
				shell.close ();
			}
		});
		
		// One column whose width tracks the table through the resize listener below.
		TableColumn col = new TableColumn (list, SWT.NONE);
		col.setWidth (345);
		
		TableItem item = null;
		// Auto-saved entries are listed first without colour and user entries after them, each
		// skipped when its key has no stored state.
		for (int i=0; i<historyVec.size (); i++) {
			String sKey = historyVec.get (i);
			if (historyMap.get (sKey) == null) continue;
			item = new TableItem (list, SWT.FILL);							
			item.setText (new String [] {sKey});
			item.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/list.gif"));
			
			if (sKey.equals (sActiveState)) list.setSelection (i);
		}
		
		for (int i=0; i<myHistoryVec.size (); i++) {
			String sKey = myHistoryVec.get (i);
			if (historyMap.get (sKey) == null) continue;
			item = new TableItem (list, SWT.FILL);							
			item.setText (new String [] {sKey});
			item.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/list.gif"));
			item.setBackground (new Color (null, new RGB (150, 250, 250)));
			
			if (sKey.equals (sActiveState)) list.setSelection (list.getItemCount () - 1);
		}
		
		// Double-click accepts the entry already applied by the selection listener.
		list.addMouseListener (new MouseAdapter () {
			public void mouseDoubleClick (MouseEvent e) {
				lastState = historyMap.get (sActiveState);	
				escape = false;
				shell.close ();
			}
			public void mouseDown (MouseEvent e) {	
				super.mouseDown (e);
			}
		});
		
		list.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				super.widgetSelected (e);
				TableItem item = list.getSelection ()[0];
				String sState = item.getText ();
				sActiveState = sState;
				setState (historyMap.get (sState));
			}
		});
		
		// Enter applies and accepts the selection, F4 renames it, Delete removes it, and Ctrl with
		// + or - zooms the font.
		list.addKeyListener (new KeyAdapter () {
			public void keyReleased (KeyEvent e) {
				if (e.character == SWT.CR) {
					TableItem item = list.getSelection ()[0];
					String sState = item.getText ();
					sActiveState = sState;
					setState (historyMap.get (sState));	
					lastState = historyMap.get (sActiveState);				
					escape = false;
					shell.close ();
				}
				if (e.keyCode == SWT.F4) {
					editHistory (list);
				}
				if (e.keyCode == SWT.DEL) {
					if (list.getSelectionCount () <= 0) return;
					String sState = list.getSelection () [0].getText (0);
					historyVec.remove (sState);
					myHistoryVec.remove (sState);
					
					int index = list.getSelectionIndex ();
					list.remove (index);
					if (index > 0) index--;
					list.setSelection (index);
				}
				if (e.stateMask == SWT.CTRL){
					if (e.character == '+') {
						FontData font = list.getFont ().getFontData ()[0];
						int size = font.getHeight () + 1;
						font.setHeight (size);
						list.setFont (new Font (null, font));
						DebetApp.getDefault ().WriteParameter ("HISTORY_FONT", Integer.valueOf (size).toString ());
					}
					if (e.character == '-') {
						FontData font = list.getFont ().getFontData ()[0];
						int size = font.getHeight () - 1;
						font.setHeight (size);
						list.setFont (new Font (null, font));
						DebetApp.getDefault ().WriteParameter ("HISTORY_FONT", Integer.valueOf (size).toString ());
					}					
				}
			}
		});
		
		// On close, lastState falls back to the active entry, then to the newest auto entry. An
		// accepted close then calls storeState; an escaped one reloads stateDoc, and the grid
		// combo is refreshed either way.
		shell.addDisposeListener (new DisposeListener () {			
			public void widgetDisposed (DisposeEvent e) {
				if (lastState == null) {
					if (sActiveState != null) {
						lastState = historyMap.get (sActiveState);
					}
					if (lastState == null && historyVec.size () > 0) {
						lastState = historyMap.get (historyVec.get (0));
					}
				}
				
				if (escape) restoreState ();
				else storeState ();
				
				parentGrid.fillFilterCombo ();
			}
		});

		list.addListener (SWT.Resize, new Listener() {
			public void handleEvent (Event event) {
				list.getColumns () [0].setWidth (list.getSize ().x - 5);
			}
		});
		
		// Called for its side effects: with autosave on, it files lastState under its derived key
		// and trims historyVec to historyBufSize before the list is shown.
		storeState ();

		shell.open ();
		list.getColumns ()[0].setWidth (list.getSize ().x - 5);
		// The nested loop keeps this call blocking until the dialog is closed or hidden.
		while (!shell.isDisposed () && shell.isVisible ()) {
			shell.getDisplay ().readAndDispatch ();
		}	
		if (escape) return null;
		else return historyMap.get (sActiveState);
	}

	/**
	 * Renames the selected user entry: the old key leaves myHistoryVec, the state is filed under
	 * the new name, and the table row moves to the end as the active entry. The old key's state
	 * stays in historyMap, and any exception, such as no selection, ends the call silently.
	 */
	private void editHistory (Table list) {
		try {						
			String sState = list.getSelection()[0].getText ();

			ArrayList<HashMap<String, Object>> currState = historyMap.get (sState);
			if (currState == null) return;

			String sCaption = DebetApp.UR ( Messages.getString ("DpFieldDlg.NAME_ENTER"));
			String sMsg = DebetApp.UR(Messages.getString ("DpFieldDlg.NAME"));
			Object name = DebetApp.getDefault ().input (sMsg, sCaption, sState, 250, SWT.NONE);

			if (name == null) return;

			String sKey = name.toString ();

			myHistoryVec.remove (sState);
			if (myHistoryVec.contains (sKey)) {
				myHistoryVec.remove (sKey);
			}

			myHistoryVec.add (sKey);
			historyMap.put (sKey, currState);

			parentGrid.fillFilterCombo ();

			if (sKey == null || sKey.trim ().equals ("")) return;
			list.remove (list.getSelectionIndex ());
			TableItem item = new TableItem (list, SWT.FILL);
			item.setText (new String [] {sKey});
			item.setBackground (new Color (null, new RGB (150, 250, 250)));
			item.setImage (DebetApp.getImage (DebetApp.getAppPlugLoc () + "icons/list.gif"));
			
			sActiveState = sKey;
			int index = list.getItemCount ();  
			list.setSelection (index - 1);
		} catch (Exception ex) {	}	
	}
	
	public void setStateDoc (Document doc) {
		this.stateDoc = doc;
	}
	
	/**
	 * Makes sKey active and applies its stored state; an unknown key leaves the rows unchanged.
	 */
	public void setState (String sKey) {
		this.sActiveState = sKey;
		this.setState (historyMap.get (sKey));
	}
	
	/**
	 * Replaces the dialog rows with those of the given state; null returns at once. Rows for
	 * fields missing from gridColumnMap are skipped and a missing ACTION becomes "=". LOGIC comes
	 * from the last row read, mode becomes 1 if any row has SEARCHMODE 1, and expr holds the last
	 * row's EXPRESSION. Afterwards the tab, expression text and shell size are updated, and any
	 * exception ends it silently.
	 */
	protected void setState (ArrayList<HashMap<String, Object>> state) {
		if (state == null) return;
		try {
			int rowSize = this.rows.size ();
			// Each pass disposes the first child widget and removes the first row, using the row
			// count taken before the loop started.
			for (int i=0; i<=rowSize; i++) {
				try {
					this.cmpFld.getChildren () [0].dispose ();
				}
				catch (Exception e) {	}
				try {
					this.rows.get (0).remove ();
				}
				catch (Exception e) {	}
			}
			this.rows.clear ();

			int mode = 0;
			String expr = "";
			Object sLogic = "AND";
			
			for (  HashMap<String, Object> rowMap : state ) {
				Object sField = rowMap.get ("FIELD");
				if (sField == null) 
					sField = "";
					

				if (gridColumnMap.get (sField.toString ().toLowerCase ()) == null) continue;

				
				DpFieldDlgRow row = new DpFieldDlgRow (this.cmpFld, this);
				row.setField ((String)(sField.toString ()));

				Object sAction = rowMap.get ("ACTION");
				if (sAction == null) 
					sAction = "=";

				row.setAction (sAction.toString ());
				row.setValue (rowMap.get("VALUE"));

				sLogic = rowMap.get("LOGIC");
				
				if (rowMap.get("SEARCHMODE") != null && rowMap.get("SEARCHMODE").toString ().equals ("1"))
					mode = 1;
				
				if (rowMap.get("EXPRESSION") != null) 
					expr = rowMap.get("EXPRESSION").toString ();
					
				this.addRow (row);
			}

			if (chkOR != null && !chkOR.isDisposed ()) {
				if ("OR".equals (sLogic)) {
					chkOR.setSelection (true);
					chkAND.setSelection (false);
				}
				else {
					chkOR.setSelection (false);
					chkAND.setSelection (true);					
				}
			}

			searchExpr = expr;
			searchMode = mode;
			
			tab.setSelection (mode);
			textExpr.setText (expr);
			
			updateShell ();
		}
		catch (Exception e) { }	
	}
	
	/**
	 * Ignores a row already in the list so a row that registers itself twice is counted once.
	 */
	void addRow (DpFieldDlgRow newRow) {
		if (!this.rows.contains (newRow))
			this.rows.add (newRow);
	}
	
	void removeRow (DpFieldDlgRow delRow) {
		if (this.rows.contains (delRow))
			this.rows.remove (delRow);
	}
	
	/**
	 * Sets the scroll area's minimum height to the rows' preferred height, then fits the shell,
	 * capped at 400 pixels tall; a preferred height of 520 gives 400 and the rest scrolls. Redraw
	 * is suspended during the relayout.
	 */
	void updateShell () {
		this.currShell.setRedraw (false);
		
		this.srCmp.setMinHeight (this.cmpFld.computeSize (SWT.DEFAULT, SWT.DEFAULT).y);
		this.cmpFld.layout (true);
		
		this.currShell.setRedraw (true);
		
		Point shS = this.currShell.computeSize (SWT.DEFAULT, SWT.DEFAULT);
		
		this.currShell.setSize (shS.x, shS.y >= 400 ? 400 : shS.y);
	}
	
	/**
	 * Attaches the Ctrl shortcuts to a composite and descends into its first child only.
	 */
	public void setKeyListener (Composite comp) {
		if (bOptions) {
			try {
				comp.addKeyListener (this.keyAdapter);
				this.setKeyListener ((Object) comp.getChildren () [0]);
			}
			catch (Exception e) {}
		}		
	}
	
	/**
	 * Composites recurse first; the adapter is removed before being added so repeated calls never
	 * attach it twice. Failures, such as a non-control argument, are ignored.
	 */
	public void setKeyListener (Object ctrl) {
		if (bOptions) {
			try {
				if (ctrl instanceof Composite) {
					this.setKeyListener ((Composite) ctrl);
				}				
				((Control) ctrl).removeKeyListener (this.keyAdapter);
				((Control) ctrl).addKeyListener (this.keyAdapter);
			}
			catch (Exception e) {}
		}
	}

	int getRowCount () {
		return this.rows.size ();
	}
	
	/**
	 * Builds, packs and shows the dialog, sleeping between events until it is disposed or hidden.
	 * A disposed shell returns null. A hidden one has its rows collected into state maps, stored
	 * as lastState and returned, and the shell is then disposed. A row that throws is logged and
	 * left out.
	 */
	public ArrayList<HashMap<String, Object>> open (boolean doRestore) {
		Shell shell = this.buildWindow (doRestore);
		shell.pack ();
		shell.open ();
		while (!shell.isDisposed () && shell.isVisible ()) {
			boolean bRet = shell.getDisplay ().readAndDispatch ();
			if (!bRet) {
				shell.getDisplay ().sleep ();
			}
		}
		
		if (shell.isDisposed()) return null;
		else {
			beforeClose ();
			
			ArrayList<HashMap<String, Object>> retArray = new ArrayList<HashMap<String, Object>> ();
			for (  DpFieldDlgRow row : rows ) {
				
				try {
					HashMap<String, Object> rowMap = new HashMap<String, Object> ();
			
					if (row.getField ().equals (""))
						continue;
					
					rowMap.put ("FIELD", row.getField ());
					rowMap.put ("ACTION", row.getAction ());
					rowMap.put ("VALUE", row.getValue ());
					
					// Only one LOGIC applies to a search, so every row carries the radio choice,
					// AND when there are no radios.
					rowMap.put ("LOGIC", chkOR != null && chkOR.getSelection () ? "OR" : "AND");
					
					if (tab != null) {			
						rowMap.put ("SEARCHMODE", tab.getSelectionIndex ());
						rowMap.put ("EXPRESSION", textExpr.getText ());
					}
					
					retArray.add (rowMap);
				}
				catch (Exception e){
					System.err.println ("FpFieldDlg: "+e.toString ());
				}
			}
			
			this.lastState = retArray;
			
			shell.dispose ();
			return retArray;
		}
	}
	
	/**
	 * Copies mode and expression out of the widgets while they still exist, before open disposes
	 * the shell.
	 */
	protected void beforeClose () {
		if (tab != null) {
			searchMode = tab.getSelectionIndex ();
			searchExpr = textExpr.getText ();
		}
	}
	
	/**
	 * Repeats str nCopy times: ("#", 3) gives "###"; zero or a negative count gives "".
	 */
	private String copyStr(String str, int nCopy) {
		String ret = "";
		for (int ni=0; ni<nCopy; ni++) {
			ret += str;
		}
		return ret;
	}
	
	/**
	 * Writes a FieldDialogState document: actions_allowed, interaction_allowed, options (only when
	 * bOptions), expression, mode, rows from lastState, history, and myhistory when user keys
	 * exist. It also makes lastState's derived key active and, with autosave, files it at the
	 * front of historyVec and trims that vector. Returns null only if no document builder can be
	 * made.
	 */
	public Document storeState () {
		Document doc = null;		
		try {
			doc = DocumentBuilderFactory.newInstance ().newDocumentBuilder ().newDocument ();
		}
		catch (Exception e) {
			return null;
		}
		
		Element root = doc.createElement ("FieldDialogState");
		doc.appendChild (root);
		
		Element actionsEl = doc.createElement ("actions_allowed");
		actionsEl.setTextContent (DpAPI.obj2XmlStr (this.actions, 2));
		root.appendChild (actionsEl);		

		Element interactionEl = doc.createElement ("interaction_allowed");
		interactionEl.setTextContent (DpAPI.obj2XmlStr (this.interaction, 2));
		root.appendChild (interactionEl);		
		
		Element ops = doc.createElement ("options");
		// Starts as AND and turns OR when any lastState row has LOGIC OR; it is left out entirely
		// when options are off.
		if (this.bOptions) {
			ops.setTextContent ("AND");
			root.appendChild (ops);
		}
		
		Element expressionEl = doc.createElement ("expression");
		expressionEl.setTextContent (DpAPI.obj2XmlStr (this.searchExpr, 1));
		root.appendChild (expressionEl);

		Element modeEl = doc.createElement ("mode");
		modeEl.setTextContent (DpAPI.obj2XmlStr (searchMode, 2));
		root.appendChild (modeEl);

		Element rowEls = doc.createElement ("rows");
		root.appendChild (rowEls);

		Element history = doc.createElement ("history");
		root.appendChild (history);

		Element state = doc.createElement ("state");
		
		String sState = "";
		
		if (lastState != null)
		for (  HashMap<String, Object> row : lastState ) {
			try {
				Element rowEl = doc.createElement ("row");

				// FIELD and ACTION are cast to String, so a row holding another type throws and is
				// skipped by the catch.
				if (row.get ("FIELD") != null && !"".equals (row.get ("FIELD")))
					rowEl.setAttribute ("field", (String) row.get ("FIELD"));

				if (row.get ("ACTION") != null && !"".equals (row.get ("ACTION")))
					rowEl.setAttribute ("action", (String) row.get ("ACTION"));

				if (row.get ("VALUE") != null)
					rowEl.appendChild (doc.createCDATASection (DpAPI.obj2XmlStr(row.get ("VALUE"))));

				rowEls.appendChild (rowEl);
				
				if ("OR".equals (row.get ("LOGIC")))
					ops.setTextContent ("OR");			
				
				state.appendChild (rowEl.cloneNode (true));

				state.setAttribute ("options", "AND");
				if ("OR".equals (row.get ("LOGIC")))
					state.setAttribute ("options", "OR");
				
				state.setAttribute ("expression", searchExpr);
				state.setAttribute ("mode", "0");
				
				// Same key rule as saveCurrState: with mode 1 and an expression the key is that
				// expression; otherwise values are joined, so values 5 and 7 under AND give "5 &&
				// 7".
				if (searchMode == 1 && !searchExpr.equals ("")) {
					state.setAttribute ("mode", "1");
					sState = searchExpr;
				}
				else if (row.get ("VALUE") != null && !row.get ("VALUE").toString ().trim ().equals ("")) {
					if (!sState.trim ().equals ("")) {
						if ("OR".equals (row.get ("LOGIC"))) {
							sState += " | ";
						}
						else {
							sState += " && ";
						}							
					} 
					sState += DpAPI.obj2XmlStr(row.get ("VALUE"));
				}				
			}
			catch (Exception e) {}
		}
		

		ArrayList<HashMap<String, Object>> arrState = null;
		
		if (this.historyMap == null) {
			this.historyMap = new HashMap<String, ArrayList<HashMap<String, Object>>> ();
		}
		
		if (!"".equals (sState)) {
			this.sActiveState = sState;
		}
		
		try {
			// With autosave, lastState is filed under its key and that key moved to the front, so
			// a repeated search never appears twice.
			if (bAutoSave) {
				if (!"".equals (sState)) {
					this.historyMap.put (sState, lastState);
					
					if (this.historyVec.contains (sState)) {
						this.historyVec.remove (sState);
					}
					
					this.historyVec.add (0, sState);
				}
				
				// Writes states in historyVec order, skipping keys with no stored state. Only
				// states with a non-empty derived key are written and counted, and writing stops
				// at historyBufSize.
				int nState = 0;
				for (int i=0; i<this.historyVec.size (); i++) {
					if (this.historyMap.get (this.historyVec.get (i)) == null) continue;
					String sKey = this.historyVec.get (i);	
					
					state = doc.createElement ("state");
					sState = "";
					
					arrState = this.historyMap.get (sKey);
					
					for (  HashMap<String, Object> row : arrState ) {
						Element rowEl = doc.createElement ("row");
						
						if (row.get ("FIELD") != null && !"".equals (row.get ("FIELD")))
							rowEl.setAttribute ("field", (String) row.get ("FIELD"));
						
						if (row.get ("ACTION") != null && !"".equals (row.get ("ACTION")))
							rowEl.setAttribute ("action", (String) row.get ("ACTION"));
							
						if (row.get ("VALUE") != null)
							rowEl.appendChild (doc.createCDATASection (DpAPI.obj2XmlStr(row.get ("VALUE"))));
						
						state.appendChild (rowEl);
						
						state.setAttribute ("options", "AND");
						if ("OR".equals (row.get ("LOGIC")))
							state.setAttribute ("options", "OR");						
						
						Object mode = row.get ("SEARCHMODE");
						Object expr = row.get ("EXPRESSION");

						if (expr != null)
							state.setAttribute ("expression", expr.toString ());
						
						state.setAttribute ("mode", "0");
						if (mode != null && mode.toString ().equals ("1") && expr != null && !expr.equals ("")) {
							state.setAttribute ("mode", "1");
							sState = expr.toString ();
						}
						else if (row.get ("VALUE") != null && !row.get ("VALUE").toString ().trim ().equals ("")) {
							if (!sState.trim ().equals ("")) {
								if ("OR".equals (row.get ("LOGIC"))) {
									sState += " | ";
								}
								else {
									sState += " && ";
								}							
							} 
							sState += DpAPI.obj2XmlStr (row.get ("VALUE"));
						}						
					}
					
					if (!"".equals (sState)) {
						state.setAttribute ("key", sState);
						history.appendChild (state);
						
						nState ++;
						
						if (nState >= historyBufSize) break;
					}
				}
				
				// Drops vector entries from index nState on: with a buffer of 10 and 12 keys,
				// indexes 10 and 11 go.
				if (nState < this.historyVec.size ()) {
					for (int i=nState; i<this.historyVec.size ();){
						this.historyVec.remove (i);
					}
				}
			}
		}
		catch (Exception e) {}	
		
		try {
			// User states keep their stored name in key rather than a derived one. A name with no
			// stored state throws while iterating, and the catch ends the section there.
			if (myHistoryVec.size () > 0) {
				Element myHistory = doc.createElement ("myhistory");
				root.appendChild (myHistory);

				for (int i=0; i<myHistoryVec.size (); i++) {				
					String sKey = myHistoryVec.get (i);	

					state = doc.createElement ("state");
					sState = "";

					arrState = this.historyMap.get (sKey);

					for (  HashMap<String, Object> row : arrState ) {
						Element rowEl = doc.createElement ("row");

						if (row.get ("FIELD") != null && !"".equals (row.get ("FIELD")))
							rowEl.setAttribute ("field", (String) row.get ("FIELD"));

						if (row.get ("ACTION") != null && !"".equals (row.get ("ACTION")))
							rowEl.setAttribute ("action", (String) row.get ("ACTION"));

						// Unlike the history section, a null value still gets an empty CDATA child
						// here.
						String sVal = "";
						if (row.get ("VALUE") != null)
							sVal = DpAPI.obj2XmlStr (row.get ("VALUE"));
						
						rowEl.appendChild (doc.createCDATASection (sVal));

						state.appendChild (rowEl);

						state.setAttribute ("options", "AND");
						if ("OR".equals (row.get ("LOGIC")))
							state.setAttribute ("options", "OR");						

						Object mode = row.get ("SEARCHMODE");
						Object expr = row.get ("EXPRESSION");

						if (expr != null)
							state.setAttribute ("expression", expr.toString ());
						
						state.setAttribute ("mode", "0");
						if (mode != null && mode.toString ().equals ("1") && expr != null && !expr.equals ("")) {
							state.setAttribute ("mode", "1");
							sState = expr.toString ();
						}
						else if (row.get ("VALUE") != null && !row.get ("VALUE").toString ().trim ().equals ("")) {
							if (!sState.trim ().equals ("")) {
								if ("OR".equals (row.get ("LOGIC"))) {
									sState += " | ";
								}
								else {
									sState += " && ";
								}							
							} 
							sState += DpAPI.obj2XmlStr (row.get ("VALUE"));
						}						
					}
					
					state.setAttribute ("key", sKey);
					myHistory.appendChild (state);
				}
			}
		}
		catch (Exception e) {}	
		
		return doc;
	}

	/**
	 * Asks before overwriting an existing per-viewer file, then writes storeState's document
	 * there, with storeState's history side effects included.
	 */
	private void saveSysState () {
		try {
			String sFile = getSysStateFile ();
			if (new File (sFile).exists ()) {			
				String sMsg = DebetApp.UR (Messages.getString ("DpFieldDlg.SAVE_SYS_CONFIRM"));
				if (!DebetApp.getDefault ().confirm (sMsg)) 
					return;				
			}
			
			Document doc = this.storeState();
			DebetApp.saveXml (doc, sFile);
			
		} catch (Exception e){
			System.err.println ("DpFieldDlg.saveSysState: " + e.toString ());
		}
	}

	/**
	 * Builds workdir + "Source/finddlg/" + viewer id with ':' changed to '_' + ".xml" ("a:b" gives
	 * "a_b.xml"). The folder is created on each call and made writable for all users.
	 */
	private String getSysStateFile () {
		String sPath = DebetApp.getDefault ().getWrkDir ()+ "Source/finddlg/";
		File dir = new File (sPath);
		dir.mkdirs ();
		dir.setWritable (true, false);
		
		return (sPath + this.parentGrid.getViewerID ().replaceAll (":", "_") + ".xml");
	}

	/**
	 * Reloads from the document kept in stateDoc, or from the per-viewer file when there is none.
	 */
	public void restoreState () {
		restoreState (stateDoc);
	}

	
	public void restoreState (Document stateDoc) {
		restoreState (stateDoc, false);
	}	
	
	/**
	 * With bSysState set, only the myhistory section of the document is merged. Otherwise a null
	 * document redirects to the per-viewer file. A real document restores actions, interaction,
	 * mode, expression, lastState and auto history, then loads its myhistory or, without one, the
	 * per-viewer file's. Errors are logged and stop the restore where they occur.
	 */
	public void restoreState (Document stateDoc, boolean bSysState) {
		try {
			// Rows are later matched against gridColumnMap, so it is built first if no window has
			// built it yet.
			if (this.gridColumnMap == null) {
				this.getColumnInfos ();
			}
			
			if (!bSysState && stateDoc == null) {
				restoreSysState ();
				return;
			}

			Element root = stateDoc.getDocumentElement ();
			
			if (bSysState) {
				loadMyHistory (root);
				return;
			}
			
			this.stateDoc = stateDoc;
			
			if (root.getElementsByTagName ("actions_allowed").getLength () > 0) {
				this.actions = ((Number) DpAPI.str2Obj (root.getElementsByTagName ("actions_allowed").item (0).getTextContent (), 2)).intValue ();
			}

			if (root.getElementsByTagName ("interaction_allowed").getLength () > 0) {
				this.interaction = ((Number) DpAPI.str2Obj (root.getElementsByTagName ("interaction_allowed").item (0).getTextContent (), 2)).intValue ();
			}
			
			int    mode = 0;
			String expression = "";
			
			if (root.getElementsByTagName("mode").getLength () > 0) {
				mode = ((Number) DpAPI.str2Obj (root.getElementsByTagName("mode").item(0).getTextContent (), 2)).intValue ();
			}
			
			if (root.getElementsByTagName("expression").getLength () > 0) {
				expression = root.getElementsByTagName("expression").item(0).getTextContent ();
			}
			
			this.searchMode = mode;
			this.searchExpr = expression;
			
			// Row elements are searched only inside the first rows element when there is one.
			NodeList rowEls = root.getElementsByTagName ("rows");
			if (rowEls.getLength () > 0) {
				rowEls = ((Element) rowEls.item (0)).getElementsByTagName ("row");
			}
			
			String options = "AND";
			Element ops = (Element) root.getElementsByTagName ("options").item (0);
			if (ops != null && ops.getTextContent ().equals ("OR"))
				options = "OR";

			String sState = "";
			
			this.lastState = new ArrayList<HashMap<String, Object>> ();
			for (int nRow=0; nRow<rowEls.getLength (); nRow++) {
				Element row = (Element) rowEls.item (nRow);
				HashMap<String, Object> rowMap = new HashMap<String, Object> ();

				rowMap.put ("FIELD", row.getAttribute ("field"));
				// Empty action and value texts become null; buildWindow and setState later treat a
				// null action as "=".
				rowMap.put ("ACTION", "".equals (row.getAttribute ("action")) ? null : row.getAttribute ("action"));
				rowMap.put ("VALUE", "".equals (row.getTextContent ()) ? null : DpAPI.str2Obj (row.getTextContent ()));
				rowMap.put ("LOGIC", options);
				
				rowMap.put ("SEARCHMODE", mode);
				rowMap.put ("EXPRESSION", expression);
				
				if (mode == 1 && expression != null && !expression.equals ("")) {
					sState = expression;
				}
				else if (!"".equals (row.getTextContent ())) {
					if (!sState.trim ().equals ("")) {
						if ("OR".equals (options)) {
							sState += " | ";
						}
						else {
							sState += " && ";
						}					
					}
					
					sState += row.getTextContent ();
				}
				
				this.lastState.add (rowMap);
			}
			
			// The map is replaced, so earlier states are dropped; user keys still in myHistoryVec
			// get their states back only when a myhistory section is loaded.
			this.historyMap = new HashMap<String, ArrayList<HashMap<String, Object>>> ();
			
			if (!sState.trim ().equals ("")) {
				this.sActiveState = sState;
				this.historyMap.put (sState, lastState);
				
				if (!this.historyVec.contains (sState)) {
					// The restored last search goes to the front of the auto list unless already
					// present.
					this.historyVec.add (0, sState);
				}
			}
			
			NodeList history = root.getElementsByTagName ("history");
			if (history != null && history.getLength () > 0) {
				
				ArrayList<HashMap<String, Object>> arrState = null;
				
				NodeList stateList = ((Element) history.item (0)).getElementsByTagName ("state");
				for ( int nState=0; nState < stateList.getLength (); nState ++) {
					Element stateEl = (Element)stateList.item (nState);
					
					// A state's rows are its direct child nodes, each expected to be a row
					// element.
					rowEls = stateEl.getChildNodes ();
					if (rowEls == null || rowEls.getLength () <= 0) continue;
				
					sState = ""; 
					options = stateEl.getAttribute ("options");
					
					if (options == null || options.equals ("")) options = "AND"; 
			
					mode = 0;
					if (stateEl.getAttribute ("mode") != null && stateEl.getAttribute ("mode").equals ("1")) mode = 1;
					
					expression = stateEl.getAttribute ("expression");
					if (expression == null) expression = "";
					
					arrState = new ArrayList<HashMap<String, Object>> ();
					for (int nRow=0; nRow<rowEls.getLength (); nRow++) {
						Element row = (Element) rowEls.item (nRow);
						HashMap<String, Object> rowMap = new HashMap<String, Object> ();
	
						rowMap.put ("FIELD", row.getAttribute ("field"));
						rowMap.put ("ACTION", "".equals (row.getAttribute ("action")) ? null : row.getAttribute ("action"));
						rowMap.put ("VALUE", DpAPI.str2Obj (row.getTextContent ()));
						rowMap.put ("LOGIC", options);
	
						rowMap.put ("SEARCHMODE", mode);
						rowMap.put ("EXPRESSION", expression);
						
						arrState.add (rowMap);
	
						if (mode == 1 && expression != null && !expression.equals ("")) {
							sState = expression;
						}
						else if (!"".equals (row.getTextContent ())) {
							if (!sState.trim ().equals ("")) {
								if ("OR".equals (options)) {
									sState += " | ";
								}
								else {
									sState += " && ";
								}							
							}
							
							sState += row.getTextContent ();
						}
					}
					
					// Auto entries are keyed by their derived text, not by a key attribute, and
					// new keys are appended after existing ones.
					this.historyMap.put (sState, arrState);
					if (!this.historyVec.contains (sState)) {
						this.historyVec.add (sState);
					}
				}
			} // History was read
			
			// A document with its own user history uses that and skips the per-viewer file.
			history = root.getElementsByTagName ("myhistory");
			if (history != null && history.getLength () != 0) {
				loadMyHistory (root);
				return;				
			}
			
			if (bSysState) {
				return;
			}
			else {
				restoreSysState ();
				return;
			}
		} catch (Exception e) {
			System.err.println ("DpFieldDlg.restoreState: "+ e);
		}
	}

	/**
	 * Reads every state under the first myhistory element, filing it under its key attribute and
	 * appending new keys to myHistoryVec. States with an empty key or no children are skipped, and
	 * errors are logged and end the load.
	 */
	private void loadMyHistory (Element root) {
		try {
			NodeList history = root.getElementsByTagName ("myhistory");
			if (history == null || history.getLength () == 0) return;
							
			ArrayList<HashMap<String, Object>> arrState = null;

			NodeList stateList = ((Element) history.item (0)).getElementsByTagName ("state");
			for ( int nState=0; nState < stateList.getLength (); nState ++) {
				Element stateEl = (Element)stateList.item (nState);

				NodeList rowEls = stateEl.getChildNodes ();
				if (rowEls == null || rowEls.getLength () <= 0) continue;

				String sState = ""; 
				String options = ((Element) stateList.item (nState)).getAttribute ("options");

				if (options == null || options.equals ("")) options = "AND"; 

				int mode = 0;
				if (stateEl.getAttribute ("mode") != null && stateEl.getAttribute ("mode").equals ("1")) mode = 1;

				String expression = stateEl.getAttribute ("expression");
				if (expression == null) expression = "";
							
				arrState = new ArrayList<HashMap<String, Object>> ();
				for (int nRow=0; nRow<rowEls.getLength (); nRow++) {
					Element row = (Element) rowEls.item (nRow);
					HashMap<String, Object> rowMap = new HashMap<String, Object> ();

					rowMap.put ("FIELD", row.getAttribute ("field"));
					rowMap.put ("ACTION", "".equals (row.getAttribute ("action")) ? null : row.getAttribute ("action"));
					rowMap.put ("VALUE", DpAPI.str2Obj (row.getTextContent ()));
					rowMap.put ("LOGIC", options);

					rowMap.put ("SEARCHMODE", mode);
					rowMap.put ("EXPRESSION", expression);
					
					arrState.add (rowMap);

					if (mode == 1 && expression != null && !expression.equals ("")) {
						sState = expression;

					}
					else if (!"".equals (row.getTextContent ())) {
						if (!sState.trim ().equals ("")) {
							if ("OR".equals (options)) {
								sState += " | ";
							}
							else {
								sState += " && ";
							}							
						}

						sState += row.getTextContent ();
					}
				}
				
				String sKey = stateEl.getAttribute ("key");
				if (!sKey.equals ("")) {
					this.historyMap.put (sKey, arrState);
					if (!this.myHistoryVec.contains (sKey)) {
						this.myHistoryVec.add (sKey);
					}
				}
			}
		} catch (Exception e) {
			System.err.println ("DpFieldDlg.loadMyHistory: "+ e);
		}
	}
	
	/**
	 * Does nothing when the per-viewer file is missing; otherwise merges only that file's user
	 * history.
	 */
	private void restoreSysState () {
		try {
			String sysFile = getSysStateFile ();
			if (!(new File (sysFile)).isFile ()) return;

			Document stateDoc = DebetApp.openXmlFile (sysFile, false, "");
			restoreState (stateDoc, true);
		} 
		catch (Exception e) {
			System.err.println ("DpFieldDlg.restoreSysState: " + e.toString ());
		}
	}	
	
	/**
	 * Makes sState active and sets lastState to its stored state, or null for an unknown key.
	 */
	public void setLastState (String sState) {
		this.sActiveState = sState;
		this.setLastState (historyMap.get (sState));
	}
	
	public void setLastState (ArrayList<HashMap<String, Object>> state) {
		this.lastState = state;
	}
	
	public ArrayList<HashMap<String, Object>> getLastState () {
		return this.lastState;
	}
	
	public String getActiveStateKey () {
		return this.sActiveState;
	}
	
	public HashMap<String, ArrayList<HashMap<String, Object>>> getHistoryMap () {
		return historyMap;
	}
	
	/**
	 * Maps a column type name, case-insensitively, to an input mask built from '&', '#', '-', '.'
	 * and '+'. The order of tests matters: "char" matches exactly before the parenthesised
	 * char/text rule, and exact "int" comes before the contains-"int " rule. Unknown types such as
	 * "varchar" without a length or "bigint" get 50 '&'.
	 */
	String getMask4Type (String sTypeName) {
		String sMask = sTypeName.toLowerCase ();
		if (sMask.equals ("datetime") || sMask.equals ("timestamp") || sMask.equals ("date")) {
			return "##.##.##";
		}
		else if (sMask.equals ("string") || sMask.equals ("text") || sMask.equals ("ntext") || sMask.equals ("longvarchar") || sMask.equalsIgnoreCase ("longtext")) {
			return copyStr ("&", 255);
		}
		else if (sMask.equalsIgnoreCase ("char")) {
			return "&";
		}
		else if (sMask.contains ("(") && (sMask.contains ("char") || sMask.contains ("text"))) {
			int j = 0;
			try {
				j = Integer.parseInt (sMask.substring (sMask.indexOf ("(")+1, sMask.indexOf (")")));
			}
			catch (Exception e){
				j = 10;
			}

			return copyStr("&", j);
		}
		else if (sMask.equals ("integer") || sMask.equals ("int")) {
			return "-"+copyStr ("#", 10);		
		}
		else if (sMask.equals ("byte")) {
			return "-"+copyStr ("#", 3);
		}
		else if (sMask.equals ("bit") || sMask.equals ("boolean")) {
			return "+";
		}
		else if (sMask.equals ("money") || sMask.equals ("currency") || sMask.equals ("double")|| sMask.equals ("float") || (sMask.equals ("real") && !sMask.contains ("("))) {
			return this.getMask4Type ("number(19,6)");
		}
		else if (sMask.contains ("tinyint") || sMask.contains ("smallint") || sMask.contains ("short")) {
			return "-"+copyStr ("#", 4);
		}
		else if (sMask.contains ("counter") || sMask.contains ("int ")) {
			return copyStr ("#", 20);
		}
		else if (sMask.contains ("numeric")) {
			return this.getMask4Type ("number(10,2)");
		}
		else if (sMask.contains ("number(") && !sMask.contains (",") && !sMask.contains (".")){
			int j = 0;
			try {
				j = Integer.parseInt (sMask.substring (sMask.indexOf ("(")+1, sMask.indexOf (")")));
			}
			catch (Exception e){
				j = 10;
			}

			return "-"+copyStr("#", j);
		}
		else if (sMask.contains ("number(") && (sMask.contains (",") || sMask.contains ("."))){
			sMask.replace (',', '.');
			int j, n;	

			try {
				// Precision and scale may be split by a comma or a dot; unreadable numbers fall
				// back to 10 and 6.
				if (sMask.contains (",")) {					
					j = Integer.parseInt (sMask.substring (sMask.indexOf ("(")+1, sMask.indexOf (",")));
					n = Integer.parseInt (sMask.substring (sMask.indexOf (",")+1, sMask.indexOf (")")));
				}
				else {
					j = Integer.parseInt (sMask.substring (sMask.indexOf ("(")+1, sMask.indexOf (".")));
					n = Integer.parseInt (sMask.substring (sMask.indexOf (".")+1, sMask.indexOf (")")));
				}
			}
			catch (Exception e){
				j = 10;
				n = 6;
			}

			// A zero scale drops the fraction: "number(8,0)" gives "-" and 8 '#', while
			// "number(12,2)" adds "." and 2 '#'.
			if (n==0)
				return "-"+copyStr("#", j);			
			else			
				return "-"+copyStr("#", j)+"."+copyStr("#", n);
		}
		else {
			return copyStr("&", 50);
		}
		
	}	
}
