/*
 * Runs a search dialog for a grid, built on the inherited field-filter dialog, with a tab of
 * field/condition rows and a tab for a free-form expression. `openDialog` takes the caller's last
 * action code, loads saved state from a per-viewer XML file on first use, and opens the window. It
 * then writes the state back and returns the action code. Each button and the window-close control
 * store their action in `lastAction` and hide the shell. `beforeClose` copies the chosen tab and
 * the expression text into fields that the two getters expose.
 */
package org.ixvefen.AlexL.DpGrid.dlg;

import java.io.File;
import java.util.HashMap;

import org.ixvefen.AlexL.DpGrid.DpGrid;
import org.ixvefen.AlexL.DpGrid.DpGridColInfo;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.DpCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.w3c.dom.Document;

/**
 * Поисковый диалог грида, в расширение диалога задания фильтра
 * 
 * 
 */
public class DpFindDlg extends DpFieldDlg {
	/**
	 * Action codes returned by `openDialog`; every code except cancel is a distinct bit, and
	 * cancel is zero, so it has no bit of its own.
	 */
	public static final int ACTION_CANCEL = 0;
	public static final int ACTION_SELECT = 0b000010;
	public static final int ACTION_DESELECT = 0b000100;
	public static final int ACTION_FIND = 0b001000;
	public static final int ACTION_NEXT = 0b010000;

	/**
	 * Set from the caller in `openDialog` before the window is built, read by `createButtons` to
	 * choose the default button, then overwritten by whichever button or close event ends the
	 * dialog.
	 */
	private int lastAction = ACTION_CANCEL;

	/**
	 * Field picker on the expression tab; item keys are column field names and item labels are
	 * full column captions.
	 */
	private DpCombo fieldsCombo;

	/**
	 * Конструктор диалога
	 * 
	 * @param parGrid
	 *            - грид-владелец
	 */
	public DpFindDlg(DpGrid parGrid) {
		super(parGrid);
		// Columns whose attribute string contains "!s" are left out of the dialog; a null
		// attribute string counts as searchable, and "x!s" is rejected.
		setFieldFilter(new IDpFieldFilter() {

			@Override
			public boolean accept(DpGridColInfo colInfo) {
				// не доступно для поиска
				String sAttr = colInfo.getAttributes();
				if (sAttr != null && sAttr.indexOf("!s") != -1)
					return false;
				return true;
			}
		});
		// The button creator must be registered here, before any window is built, because
		// `buildWindow` calls `getButtonCreator().createButtons`.
		init();
		setActionsAllowed(126);
		setInteractionType(4);
		setOptions(true);
	}

	/**
	 * Инициализация поискового диалога (создание кнопок и их действий)
	 */
	private void init() {
		setButtonCreator(new IDpButtonCreator() {

			@Override
			public void createButtons(final Composite cmpButt) {
				// Setting `doit` to false stops the window-close request, so closing from the
				// title bar only hides the shell and reports cancel, like the Cancel button.
				cmpButt.getShell().addShellListener(new ShellAdapter() {
					public void shellClosed(ShellEvent e) {
						lastAction = ACTION_CANCEL;
						cmpButt.getShell().setVisible(false);
						e.doit = false;
					}
				});

				// The window icon is set only when the image file exists under the application
				// location.
				File fImg = new File(DebetApp.getAppPlugLoc() + "icons/find.gif");
				if (fImg.exists()) {
					cmpButt.getShell().setImage(DebetApp.getImage(DebetApp.getAppPlugLoc() + "icons/find.gif"));
				}

				// The first button is created with GridData that grabs horizontal space and aligns
				// to END, which pushes the whole button row to the right.
				GridLayout gl = new GridLayout(6, false);
				gl.marginHeight = 1;

				cmpButt.setLayout(gl);

				final Button btnFind = new Button(cmpButt, SWT.PUSH);
				btnFind.setText(DebetApp.UR(Messages.getString("DpFindDlg.FIND"))); //$NON-NLS-1$
				GridData gd = new GridData(SWT.END, SWT.NONE, true, false);
				btnFind.setLayoutData(gd);

				// Each button records its own action code and hides the shell rather than
				// disposing it.
				btnFind.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						lastAction = ACTION_FIND;
						btnFind.getShell().setVisible(false);
					}
				});
				// Tests the incoming code with a bit mask: when the caller passed FIND, Enter
				// triggers Find and the title changes. The checks below run in order, so if
				// several bits were set, the last matching one decides the default button and
				// title.
				if ((lastAction & ACTION_FIND) != 0) {
					btnFind.getShell().setDefaultButton(btnFind);
					btnFind.getShell().setText(DebetApp.UR(Messages.getString("DpFindDlg.SEARCH"))); //$NON-NLS-1$
				}

				final Button btnNext = new Button(cmpButt, SWT.PUSH);
				btnNext.setText(DebetApp.UR(Messages.getString("DpFindDlg.NEXT"))); //$NON-NLS-1$
				btnNext.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT));
				btnNext.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						lastAction = ACTION_NEXT;
						btnNext.getShell().setVisible(false);
					}
				});
				if ((lastAction & ACTION_NEXT) != 0) {
					btnNext.getShell().setDefaultButton(btnNext);
					btnNext.getShell().setText(DebetApp.UR(Messages.getString("DpFindDlg.FIND_NEXT"))); //$NON-NLS-1$
				}

				final Button btnSelect = new Button(cmpButt, SWT.PUSH);
				btnSelect.setText(DebetApp.UR(Messages.getString("DpFindDlg.TO_CANCEL"))); //$NON-NLS-1$
				btnSelect.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT));
				btnSelect.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						lastAction = ACTION_SELECT;
						btnSelect.getShell().setVisible(false);
					}
				});
				if ((lastAction & ACTION_SELECT) != 0) {
					btnNext.getShell().setDefaultButton(btnSelect);
					btnNext.getShell().setText(DebetApp.UR(Messages.getString("DpFindDlg.SELECT"))); //$NON-NLS-1$
				}

				final Button btnDeselect = new Button(cmpButt, SWT.PUSH);
				btnDeselect.setText(DebetApp.UR(Messages.getString("DpFindDlg.DESELECT"))); //$NON-NLS-1$
				btnDeselect.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT));
				btnDeselect.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						lastAction = ACTION_DESELECT;
						btnDeselect.getShell().setVisible(false);
					}
				});
				if ((lastAction & ACTION_DESELECT) != 0) {
					btnDeselect.getShell().setDefaultButton(btnDeselect);
					btnDeselect.getShell().setText(DebetApp.UR(Messages.getString("DpFindDlg.SELECT"))); //$NON-NLS-1$
				}

				final Button btnCancel = new Button(cmpButt, SWT.PUSH);
				btnCancel.setText(DebetApp.UR(Messages.getString("DpFindDlg.CANCEL"))); //$NON-NLS-1$
				btnCancel.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT));
				btnCancel.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						lastAction = ACTION_CANCEL;
						btnCancel.getShell().setVisible(false);
					}
				});
				if ((lastAction & ACTION_CANCEL) != 0) {
					btnCancel.getShell().setDefaultButton(btnCancel);
				}

			}
		});
	}

	/**
	 * путь к файла настроек диалога (stateDoc) У каждого вьюера свой файл
	 */
	private String getStateFilePath() {
		// The directory is created on every call and made writable for all users because
		// `ownerOnly` is false.
		String sPath = DebetApp.getDefault().getUserDirectory() + "finddlg/";
		// Создаем директорию
		File dir = new File(sPath);
		dir.mkdirs();
		dir.setWritable(true, false);
		// Each viewer gets its own file, with colons in its ID replaced by underscores; a viewer
		// "a:b" maps to "finddlg/a_b.xml" in the user directory.
		sPath += parentGrid.getViewerID().replaceAll(":", "_") + ".xml";

		return sPath;
	}

	/**
	 * Чтение файла настроек диалога (stateDoc)
	 * @return- документ stateDoc
	 */
	private Document getStateDoc() {
		// Reads the state document from the per-viewer path built by `getStateFilePath`.
		return DebetApp.openXmlFile(getStateFilePath(), false, "");
	}

	/* (non-Javadoc)
	 * @see org.ixvefen.AlexL.DpGrid.dlg.DpFieldDlg#storeState()
	 */
	public Document storeState() {
		// The parent builds the state document; this override also writes it to the per-viewer
		// file and returns the same document.
		Document doc = super.storeState();
		DebetApp.saveXml(doc, getStateFilePath());
		return doc;
	}

	/**
	 * Восстановление параметров последней операции формы (из файла настроек stateDoc)
	 */
	public void restoreState() {
		restoreState(getStateDoc());
	}

	/**
	 * Открыть диалог поиска
	 * 
	 * @param iPar
	 *            - последнее состояние 
	 */
	public int openDialog(int iPar) 
	{
		// `lastAction` must be set before `open`, because `createButtons` reads it while the
		// window is built. The file is read only when no state is in memory, so later openings
		// reuse `lastState`, while `storeState` writes the file after every opening.
		lastAction = iPar;
		if (lastState == null) {
			restoreState(getStateDoc());
		}
		open(true);
		storeState();
		return lastAction;
	}

	/**
	 * Конструирование окна диалога
	 * 
	 * @param doRestore
	 *            - признак восстановления формы
	 */
	protected Shell buildWindow(boolean doRestore) {
		// `rows` is inherited and would still hold rows from an earlier window, so it is emptied
		// before new rows are added.
		Shell shell = new Shell(parentGrid.getGridControl().getShell(), SWT.DIALOG_TRIM);
		shell.setLayout(new GridLayout(1, false)); // окно с одной колонкой

		rows.clear(); // поля пустые!
		readParam(); // значения по умолчанию

		Composite cmpOps = new Composite(shell, SWT.NULL);
		cmpOps.setLayoutData(new GridData(SWT.FILL, SWT.NULL, false, false));
		GridLayout gl = new GridLayout(3, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		cmpOps.setLayout(gl);

		chkAND = new Button(cmpOps, SWT.RADIO);
		chkAND.setText(DebetApp.UR(Messages.getString("DpFieldDlg.ALL_COND"))); //$NON-NLS-1$
		chkAND.setSelection(true);

		chkOR = new Button(cmpOps, SWT.RADIO);
		chkOR.setText(DebetApp.UR(Messages.getString("DpFieldDlg.ANY_COND"))); //$NON-NLS-1$

		// The same key adapter is attached to both radio buttons and the shell, so key handling
		// works whichever of them has focus.
		keyAdapter = getKeyAdapter();
		chkOR.addKeyListener(keyAdapter);
		chkAND.addKeyListener(keyAdapter);
		shell.addKeyListener(keyAdapter);

		ToolBar toolBar = new ToolBar(cmpOps, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.END, SWT.NULL, true, false));
		final ToolItem btnHistroty = new ToolItem(toolBar, SWT.DROP_DOWN);
		btnHistroty.setImage(DebetApp.getImage(DebetApp.getAppPlugLoc() + "icons/paragraph.gif"));
		btnHistroty.setText(DebetApp.UR(Messages.getString("DpFieldDlg.HISTORY")));
		toolBar.addKeyListener(getKeyAdapter());
		btnHistroty.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clicking the arrow of the drop-down item builds a fresh menu of saved searches
				// each time; clicking the item's body opens the history settings directly.
				if (e.detail == SWT.ARROW) { // drop down hit
					Menu menu = new Menu(btnHistroty.getParent());
					MenuItem activeItem = null;
					// Entries from `historyVec` come first, then those from `myHistoryVec`; empty
					// keys and keys with no entry in `historyMap` are skipped. If no state is
					// active yet, the first listed entry becomes active just by opening the menu.
					for (int i = 0; i < historyVec.size(); i++) {
						String sKey = historyVec.get(i);
						if ("".equals(sKey))
							continue;
						if (historyMap.get(sKey) != null) {
							MenuItem historyItem = new MenuItem(menu, SWT.RADIO);
							historyItem.setData("key", sKey);
							historyItem.setText(sKey);
							if (sActiveState == null) {
								sActiveState = sKey;
								activeItem = historyItem;
							} else {
								if (sKey.equals(sActiveState))
									activeItem = historyItem;
							}
							historyItem.addSelectionListener(new SelectionAdapter() {
								@Override
								public void widgetSelected(SelectionEvent e) {
									MenuItem item = (MenuItem) e.widget;
									String sState = item.getData("key").toString();
									// Choosing the entry that is already active does not reapply
									// its state.
									if (!sState.equals(sActiveState)) {
										sActiveState = sState;
										setState(historyMap.get(sState));
									}
									super.widgetSelected(e);
								}
							});
						}
					}
					// The separator is added whenever `historyVec` is non-empty, even if all of
					// its entries were skipped.
					if (historyVec.size() > 0)
						new MenuItem(menu, SWT.SEPARATOR);
					if (myHistoryVec.size() > 0) {
						for (int i = 0; i < myHistoryVec.size(); i++) {
							String sKey = myHistoryVec.get(i);
							if ("".equals(sKey))
								continue;
							if (historyMap.get(sKey) != null) {
								MenuItem historyItem = new MenuItem(menu, SWT.RADIO);
								historyItem.setData("key", sKey);
								historyItem.setText(sKey);
								if (sActiveState == null) {
									sActiveState = sKey;
									activeItem = historyItem;
								} else {
									if (sKey.equals(sActiveState))
										activeItem = historyItem;
								}
								historyItem.addSelectionListener(new SelectionAdapter() {
									@Override
									public void widgetSelected(SelectionEvent e) {
										MenuItem item = (MenuItem) e.widget;
										String sState = item.getData("key").toString();
										if (!sState.equals(sActiveState)) {
											sActiveState = sState;
											setState(historyMap.get(sState));
										}
										super.widgetSelected(e);
									}
								});
							}
						}
						new MenuItem(menu, SWT.SEPARATOR);
					}

					// Action items carry an empty "key" so they cannot match a history key.
					MenuItem addItem = new MenuItem(menu, SWT.PUSH);
					addItem.setData("key", "");
					addItem.setText(DebetApp.UR(Messages.getString("DpFieldDlg.SAVE_SEARCH"))); //$NON-NLS-1$
					addItem.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							saveCurrState();
						}
					});

					MenuItem clearItem = new MenuItem(menu, SWT.PUSH);
					clearItem.setData("key", "");
					clearItem.setText(DebetApp.UR(Messages.getString("DpFieldDlg.CLEAR_HISTORY"))); //$NON-NLS-1$
					clearItem.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Only the two key lists are cleared; the saved states in `historyMap`
							// remain.
							historyVec.clear();
							myHistoryVec.clear();
						}
					});

					MenuItem settingsItem = new MenuItem(menu, SWT.PUSH);
					settingsItem.setData("key", "");
					settingsItem.setText(DebetApp.UR(Messages.getString("DpFieldDlg.SETTINGS"))); //$NON-NLS-1$
					settingsItem.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							showHistory();
							currShell.setFocus();
						}
					});

					if (activeItem != null)
						activeItem.setSelection(true);

					// The item's bounds are converted to display coordinates so the menu opens
					// just below the toolbar button.
					ToolItem item = (ToolItem) e.widget;
					Rectangle rect = item.getBounds();
					Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));
					menu.setLocation(pt.x, pt.y + rect.height);
					menu.setVisible(true);
				} else {
					showHistory();
					currShell.setFocus();
				}
			}

		});

		tab = new TabFolder(shell, SWT.TOP);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		tab.setLayoutData(gridData);

		TabItem fieldsTi = new TabItem(tab, SWT.NULL);
		fieldsTi.setText(DebetApp.UR(Messages.getString("DpFindDlg.FIELDS"))); //$NON-NLS-1$
		// The fields tab scrolls only vertically, and its content composite is expanded in both
		// directions to fill the scroll area.
		ScrolledComposite scrollCmp = new ScrolledComposite(tab, SWT.V_SCROLL);
		scrollCmp.setExpandHorizontal(true);
		scrollCmp.setExpandVertical(true);
		fieldsTi.setControl(scrollCmp);
		Composite cmpFields = new Composite(scrollCmp, SWT.NULL);
		scrollCmp.setContent(cmpFields);

		TabItem exprTi = new TabItem(tab, SWT.NULL);
		exprTi.setText(DebetApp.UR(Messages.getString("DpFindDlg.EXPR"))); //$NON-NLS-1$
		Composite cmpExpr = new Composite(tab, SWT.NULL);
		exprTi.setControl(cmpExpr);
		cmpExpr.setLayout(new GridLayout(4, false));

		// The expression box spans all four columns of its tab, so the four combos sit in one row
		// beneath it.
		textExpr = new Text(cmpExpr, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData grData = new GridData();

		grData.grabExcessHorizontalSpace = true;
		grData.grabExcessVerticalSpace = true;
		grData.verticalAlignment = GridData.FILL;
		grData.horizontalAlignment = GridData.FILL;
		grData.widthHint = 450;
		grData.horizontalSpan = 4;
		textExpr.setLayoutData(grData);
		textExpr.setText(searchExpr);

		fieldsCombo = new DpCombo(cmpExpr, SWT.DROP_DOWN | SWT.READ_ONLY);
		fieldsCombo.setLayoutData(new GridData());

		// Every column from `getColumnsArray` is offered here, unfiltered. The first column is
		// preselected before the modify listener exists, so that preselection inserts nothing.
		DpGridColInfo[] cis = parentGrid.getColumnsArray();

		for (int i = 0; i < cis.length; i++) {
			String fieldName = cis[i].getFullCaption();
			fieldsCombo.addItem(cis[i].getField(), fieldName);
			if (i == 0)
				fieldsCombo.setValue(cis[i].getField());
		}
		fieldsCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String text = fieldsCombo.getValue().toString();
				// Keys starting with "=" are inserted in parentheses without the sign, and all
				// other keys get a "^" prefix. For example, "=a+b" becomes "(a+b)" and "SUM"
				// becomes "^SUM".
				if (text.startsWith("=")) {
					text = "(" + text.substring(1) + ")";
				} else {
					text = "^" + text;
				}
				appendTextExpr(text);
				textExpr.setFocus();
			}
		});

		// Each combo shows its first item before its listener is attached; picking an item later
		// inserts that item's text at the caret of the expression box.
		Combo operCombo = new Combo(cmpExpr, SWT.DROP_DOWN | SWT.READ_ONLY);
		operCombo.setLayoutData(new GridData());
		operCombo.add("+");
		operCombo.setText("+");
		operCombo.add("-");
		operCombo.add("==");
		operCombo.add("!=");
		operCombo.add("*");
		operCombo.add("/");
		operCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				appendTextExpr(((Combo) e.widget).getText());
				textExpr.setFocus();
			}
		});

		Combo constCombo = new Combo(cmpExpr, SWT.DROP_DOWN | SWT.READ_ONLY);
		constCombo.setLayoutData(new GridData());
		constCombo.add("true");
		constCombo.setText("true");
		constCombo.add("false");
		constCombo.add("d00");
		constCombo.add("d00min");
		constCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				appendTextExpr(((Combo) e.widget).getText());
				textExpr.setFocus();
			}
		});

		Combo funcCombo = new Combo(cmpExpr, SWT.DROP_DOWN | SWT.READ_ONLY);
		funcCombo.setLayoutData(new GridData());
		funcCombo.add("()");
		funcCombo.setText("()");
		funcCombo.add("round");
		funcCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				appendTextExpr(((Combo) e.widget).getText());
				textExpr.setFocus();
			}
		});

		// Reopens on the tab that was active when the dialog last closed, as stored by
		// `beforeClose`.
		tab.setSelection(searchMode);
		
		GridLayout gl1 = new GridLayout(1, false);
		gl1.verticalSpacing = 1;
		gl1.marginHeight = 1;
		gl1.marginWidth = 1;
		cmpFields.setLayout(gl1);

		// In this mode the dialog shows one empty row for every column returned by
		// `getColumnInfos`.
		if (interaction == 2) { // есть ограничения в интерактиве от
								// грида						
			for (DpGridColInfo info : getColumnInfos()) {
				DpFieldDlgRow row = new DpFieldDlgRow(cmpFields, this);
				row.setField(info.getField());
				addRow(row);
			}
		} else { 			
			// Saved rows are restored only when the caller asked for a restore and state exists. A
			// row whose FIELD, lowercased, is not in `gridColumnMap` is dropped, and a missing
			// ACTION defaults to "=".
			if (doRestore && lastState != null && lastState.size() > 0) {
				Object sField;
				for (HashMap<String, Object> rowMap : lastState) {
					sField = rowMap.get("FIELD");
					if (sField == null)
						sField = "";
					if (gridColumnMap.get(sField.toString().toLowerCase()) == null)
						continue;
					DpFieldDlgRow row = new DpFieldDlgRow(cmpFields, this);
					row.setField(sField.toString());

					Object sAction = rowMap.get("ACTION");
					if (sAction == null)
						sAction = "=";
					row.setAction(sAction.toString());
					row.setValue(rowMap.get("VALUE"));

					// Any one restored row with LOGIC "OR" switches the whole dialog to the
					// any-condition mode.
					Object sLogic = rowMap.get("LOGIC");
					if (sLogic != null && "OR".equals(sLogic)) {
						chkOR.setSelection(true);
						chkAND.setSelection(false);
					}

					addRow(row);
				}
			} else { // нет сохраненного состояния поиска, добавляем поле
					 // грида по-умолчанию

				DpFieldDlgRow row = new DpFieldDlgRow(cmpFields, this);
				// With no saved rows, one row is added for the first column from `getColumnInfos`.
				row.setField(getColumnInfos()[0].getField());
				addRow(row);
			}
		}

		Composite cmpBtn = new Composite(shell, SWT.NULL);
		// The buttons are created last, after the rows, and the current `lastAction` decides which
		// one is the default.
		getButtonCreator().createButtons(cmpBtn);
		cmpBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// The new widgets are stored in inherited fields for the rest of the dialog's code.
		currShell = shell;
		srCmp = scrollCmp;
		cmpFld = cmpFields;
		this.cmpBtn = cmpBtn;
		
		if(rows.size()>0)
		{
			// Focus goes to the first condition row when there is one.
			rows.get(0).setFocus();
		}
		
		return shell;
	}

	/**
	 * Replaces the selected range of the expression with `text` and puts the caret right after it.
	 * With "abcd" and the caret at 2 (no selection), inserting "+" gives "ab+cd" with the caret at
	 * 3.
	 */
	private void appendTextExpr(String text) {
		Point p = textExpr.getSelection();
		String oldText = textExpr.getText();
		String newText = oldText.substring(0, p.x) + text + oldText.substring(p.y);
		textExpr.setText(newText);
		textExpr.setSelection(p.x + text.length());
	}

	/* (non-Javadoc)
	 * @see org.ixvefen.AlexL.DpGrid.dlg.DpFieldDlg#beforeClose()
	 */
	@Override
	protected void beforeClose() {
		searchExpr = "";
		// Captures the open tab index and the expression text before the window goes away, so
		// `getSearchMode` and `getSearchExpr` can be read once the dialog has closed.
		searchMode = tab.getSelectionIndex();
		searchExpr = textExpr.getText();
	}

	/**
	 * @return строка с генеренным условием поиска для диалога
	 */
	public String getSearchExpr() {
		return searchExpr;
	}

	/**
	 * @return номер открытой закладки 
	 */
	public int getSearchMode() {
		return searchMode;
	}
}
