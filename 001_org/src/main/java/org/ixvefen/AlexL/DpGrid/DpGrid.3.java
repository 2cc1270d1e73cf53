package org.ixvefen.AlexL.DpGrid;
import java.util.ArrayList;
import java.util.HashMap;
import org.ixvefen.AlexL.DpGrid.dlg.DpFindDlg;
import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class DpGrid implements DragSourceListener {
	//////////////////////////////////////////////////
	// панель меню
	//////////////////////////////////////////////////
	Composite main;
	// CoolBar
	CoolBar coolBar = null;
	// панель ToolBar
	Composite toolBarComposite;
	// ToolBar
	ToolBar toolBar = null;
	// true, если панель инструментов видна
	boolean isToolbarVisible = true;
	// диалог поиска
	private DpFindDlg findDataDlg = null;
	// данные поиска (для поиска по полю)
	ArrayList<SearchKey> searchVec = new ArrayList<SearchKey>();
	// кнопка фильтра на панели
	ToolItem filterBtn = null;
	// признак того, что установлен фильтр
	boolean isFilter = false;
	// Комбо с запросами
	Combo filterCombo = null;
	// признак того, что надо показывать комбо с фильтрами
	boolean bShowFilterCombo = true;
	// убрать панель меню
	public void destroyToolBar() {
		if (toolBarComposite == null || toolBarComposite.isDisposed()) return;
		GridData gd = new GridData();
		gd.heightHint = 0;
		toolBarComposite.setLayoutData(gd);
		toolBarComposite.setVisible(false);
		toolBarComposite.dispose();
		this.main.layout(true, true);
		isToolbarVisible = false;
	}
	// показать панель меню
	public void showToolBar() {
		// показать composite
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		toolBarComposite.setLayoutData(data);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		toolBarComposite.setLayout(gl);
		toolBarComposite.setVisible(true);
		// layout
		this.main.layout(true, true);
		isToolbarVisible = true;
		// для поиска по полю
		createFindPanel();
	}
	// создать разные панели
	protected void createToolBar(boolean bShowRefreshPanel, boolean bShowEditPanel, boolean bShowFilterPanel, boolean bShowFindPanel) {

		////////////////////////////
		// кнопки перехода к след. или пред. объекту
		////////////////////////////
		if(bShowRefreshPanel) createRefreshPanel();

		////////////////////////////
		// кнопки редактирования записи: new, edit, copy, view, del, print
		////////////////////////////
		if(bShowEditPanel) createEditPanel();
		////////////////////////////
		// для фильтрации
		////////////////////////////
		if(bShowFilterPanel) createFilterPanel();

		////////////////////////////
		// для поиска по полю
		////////////////////////////
		if(bShowFindPanel) createFindPanel();
	}

	public void createCoolItem() {
		// CoolItem
		createCoolItem(toolBar);
	}
	public void createCoolItem(ToolBar toolBar) {
		createCoolItem(toolBar, toolBar.getSize().x);
	}
	public void createCoolItem(ToolBar toolBar, int size) {
		try {
			CoolItem coolItem = new CoolItem(coolBar, SWT.DROP_DOWN);
			coolItem.setControl(toolBar);
			// получить размеры
			Point p = toolBar.computeSize(-1, -1);
			// установить размеры
			coolItem.setMinimumSize(size, p.y);
			coolItem.setPreferredSize(p.x+20, p.y);
			coolItem.setSize(p.x+20, p.y);
			// обработчик кнопки
			coolItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// при нажатии на ">>"
					if (e.detail == SWT.ARROW) {
						// Create the dropdown menu
						Menu menu = new Menu(toolBar.getShell());
						ToolItem[] items = toolBar.getItems();
						Rectangle client = toolBar.getClientArea();
						for (int i = 0; i < items.length; i++) {
							Rectangle rect1 = items[i].getBounds();
							Rectangle rect2 = rect1.intersection(client);
							if (!rect1.equals(rect2)) {
								MenuItem item = new MenuItem(menu, items[i].getStyle());
								Object sID = items[i].getData("ID");
								if (sID != null) setCoolMenuHandler(item, sID.toString()); // set menu handler
								// set caption
								if (items[i].getToolTipText() != null) {
									item.setText(items[i].getToolTipText());
								}
								// set icon
								if (items[i].getImage() != null)
									item.setImage(items[i].getImage());
							}
						}
						// position the menu below the cool item
						Rectangle rect = coolItem.getBounds();
						Point pt = new Point(rect.x + rect.width - 20, rect.y + rect.height);
						pt = coolBar.toDisplay(pt);
						menu.setLocation(pt.x, pt.y);
						menu.setVisible(true);
					}
				}
			});
		} catch (Exception e) {
			System.err.println("DpGrid.createCoolItem: "+ e.toString());
		}
	}

	public void createRefreshPanel() {
		try {
			// ToolBar
			ToolBar toolBar = new ToolBar(coolBar, SWT.FLAT);
			// Cтрелки
			ToolItem prevBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(prevBtn, "PREVIOUS");

			ToolItem nextBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(nextBtn, "NEXT");

			ToolItem refBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(refBtn, "REFRESH");
			// CoolItem
			createCoolItem(toolBar,0);
		} catch (Exception e) {
			System.err.println("DpGrid.createRefreshPanel: "+ e.toString());
		}
	}
	public void createEditPanel() {
		try {
			// ToolBar
			toolBar = new ToolBar(coolBar, SWT.FLAT);
			// Ins
			ToolItem addBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(addBtn, "ADD");
			// Edit
			ToolItem editBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(editBtn, "EDIT");
			// Copy
			ToolItem copyBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(copyBtn, "COPY");
			// View
			ToolItem viewBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(viewBtn, "VIEW");
			// Del
			ToolItem delBtn = new ToolItem(toolBar, SWT.PUSH);
			setButtonHandler(delBtn, "DEL");
			// печать, если есть доступ
			if (!"R".equals(getAccess("BAN_PRINT"))) {
				new ToolItem(toolBar, SWT.SEPARATOR);
				// печать
				ToolItem printBtn = new ToolItem(toolBar, SWT.PUSH);
				setButtonHandler(printBtn, "TOOLBAR_PRINT");
			}
			// CoolItem
			createCoolItem(toolBar,30);
		} catch (Exception e) {
			System.err.println("DpGrid.createEditPanel: "+ e.toString());
		}
	}
	//////////////////////////////////////////////////
	// ф-я, создающая панель поиска
	//////////////////////////////////////////////////
	public void createFilterPanel() {
		try {
			// CoolItem
			CoolItem coolItem = new CoolItem(coolBar, SWT.NONE);
			// Composite
			final Composite filterComp = new Composite(coolBar, SWT.NONE);
			filterComp.setLayoutData(new GridData(SWT.BEGINNING, SWT.NONE, true, false));
			GridLayout gl = new GridLayout(3, false);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			gl.horizontalSpacing = 2;
			filterComp.setLayout(gl);
			// ToolBar
			ToolBar filterBar = new ToolBar(filterComp, SWT.FLAT | SWT.DROP_DOWN);
			// поиск
			ToolItem findBtn = new ToolItem(filterBar, SWT.DROP_DOWN);
			setFindHandler(findBtn, "FIND");
			// фильтр
			filterBtn = new ToolItem(filterBar, SWT.DROP_DOWN);
			setFindHandler(filterBtn, "FILTER");
			if (bShowFilterCombo) {
				// поместить комбо для быстрого выбора
				GridData gd = new GridData();
				gd.widthHint = 100;
				filterCombo = new Combo(filterComp, SWT.READ_ONLY | SWT.DROP_DOWN);
				filterCombo.setLayoutData(gd);
				filterCombo.setData("PAR", coolItem);
				filterCombo.setVisibleItemCount(15);
				filterCombo.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// выполнить фильтр
						String sState = filterCombo.getText();
						ArrayList<HashMap<String, Object>> state =
							findDataDlg.historyMap.get(sState);
						if (state == null) {
							if (isFilter) runGridMenu("FILTER");
						} else {
							if (findDataDlg != null) findDataDlg.sActiveState = sState;
							searchHistorySel(state, "FILTER");
						}
						setFocus();
					}
				});
			}
			// Set the CoolItem content
			coolItem.setControl(filterComp);
			// получить размеры
			Point p = filterComp.computeSize(-1, -1);
			// установить размеры
			coolItem.setPreferredSize(p.x, p.y);
			coolItem.setMinimumSize(p.x, p.y);
			coolItem.setSize(p.x, p.y);
		} catch (Exception e) {
			System.err.println("DpGrid.createFilterPanel: "+ e.toString());
		}
	}
	//////////////////////////////////////////////////
	// запустить фильтр с именем sState
	//////////////////////////////////////////////////
	public void runFilterState(String sState) {
		runFilterState(sState, true);
	}
	public void runFilterState(String sState, boolean showMessage) {
		// выполнить фильтр
		ArrayList<HashMap<String, Object>> state =
			findDataDlg != null ? findDataDlg.historyMap.get(sState) : null;
		if (state != null) {
			if (findDataDlg != null) findDataDlg.sActiveState = sState;
			searchHistorySel(state, "FILTER", showMessage);
		}
	}
	//////////////////////////////////////////////////
	// заполнение комбо для фильтров
	//////////////////////////////////////////////////
	public void fillFilterCombo() {
		try {
			if (filterCombo == null || filterCombo.isDisposed()) return;
			if (findDataDlg == null) {
				findDataDlg = new DpFindDlg(this);
				findDataDlg.restoreState();
			}
			filterCombo.removeAll();
			// если нет своих запросов, то скрыть комбо
			if (findDataDlg.myHistoryVec.size() <= 0) {
				filterCombo.setVisible(false);
				return;
			}
			if (!filterCombo.isVisible()) {
				filterCombo.setVisible(true);
			}
			// добавить запросы из истории
			for (int i = 0; i < findDataDlg.myHistoryVec.size(); i++) {
				String sKey = findDataDlg.myHistoryVec.get(i);
				if ("".equals(sKey))
					continue;
				if (findDataDlg.historyMap.get(sKey) == null)
					continue;
				if (filterCombo.indexOf(sKey) == -1) filterCombo.add(sKey);
			}
			// признак "выкл. фильтра"
			String sText = getTextCaption(Messages.getString("DpGrid.FILTEROFF"));
			filterCombo.add(sText);
		} catch (Exception e) {
			System.err.println("DpGrid.fillFilterCombo: "+ e.toString());
		}
	}
	//////////////////////////////////////////////////
	// ф-я, очищающая Composite для ToolBar-ов
	//////////////////////////////////////////////////
	public void clearToolButtons() {
		Control[] ctrls = toolBarComposite.getChildren();
		for (int i = 0; i < ctrls.length; i++) ctrls[i].dispose();
		toolBarComposite.layout(true, true);
	}
	//////////////////////////////////////////////////
	// ф-я, обрабатывающая добавление кнопки ToolBar
	//////////////////////////////////////////////////
	public void addToolButton(final String ID, String caption, final String icon) {
		ToolItem btn = new ToolItem(toolBar, SWT.PUSH);
		btn.setData("ID", ID);
		btn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				syncRecordset();
				runGridMenu(ID);
				super.widgetSelected(e);
			}
		});
		// set caption
		btn.setToolTipText(getTextCaption(caption));
		// set icon
		try {
			Image img = getImageRegistry().get(icon);
			if (img == null) {
				ImageData id = new ImageData(DebetApp.getAppPlugLoc() + "icons/"+ icon);
				img = new Image(null, id);
				getImageRegistry().put(icon, img);
			}
			btn.setImage(img);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		this.main.layout(true, true);
	}
	//////////////////////////////////////////////////
	// ф-я, обрабатывающая выбор пункта меню
	//////////////////////////////////////////////////
	private void setCoolMenuHandler(MenuItem item, final String sID) {
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				syncRecordset();
				runGridMenu(sID);
				super.widgetSelected(e);
			}
		});
	}
	//////////////////////////////////////////////////
	// ф-я, устанавливающая иконки на кнопки в меню
	//////////////////////////////////////////////////
	private void setCoolMenuIcon(MenuItem btn, String sIconFile) {
		try {
			Image img = getImageRegistry().get(sIconFile);
			if (img == null) {
				ImageData id = new ImageData(DebetApp.getAppPlugLoc() + "icons/"+ sIconFile.toLowerCase() +".gif");
				img = new Image(null, id);
				getImageRegistry().put(sIconFile, img);
			}
			btn.setImage(img);
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}
	public void addToolButton(final String ID, String caption) {
		addToolButton(ID, caption, ID.toLowerCase() + ".gif");
	}
	//////////////////////////////////////////////////
	// ф-я, обрабатывающая нажатие кнопки ToolBar
	//////////////////////////////////////////////////
	private void setButtonHandler(ToolItem btn, final String sID) {
		btn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// неявно синхронизировать данные
				syncRecordset();
				// выполнить команду
				runGridMenu(sID);
				super.widgetSelected(e);
			}
		});
		// set id
		btn.setData("ID", sID);
		// set icon
		setIconOnButton(btn, sID);
		// set tooltip
		setToolTipText(btn, sID);
	}
	//////////////////////////////////////////////////
	// ф-я, устанавливающая пояснение к кнопке
	//////////////////////////////////////////////////
	private void setToolTipText(ToolItem btn, String sID) {
		String sText = "";
		if (sID.equals("ADD")) sText = getTextCaption(Messages.getString("DpGrid.ADD"));
		else if (sID.endsWith("EDIT")) sText = getTextCaption(Messages.getString("DpGrid.EDIT"));
		else if (sID.endsWith("COPY")) sText = getTextCaption(Messages.getString("DpGrid.COPY"));
		else if (sID.endsWith("VIEW")) sText = getTextCaption(Messages.getString("DpGrid.VIEW"));
		else if (sID.endsWith("DEL")) sText = getTextCaption(Messages.getString("DpGrid.DEL"));
		else if (sID.endsWith("FIND")) sText = getTextCaption(Messages.getString("DpGrid.FIND"));
		else if (sID.endsWith("TOOLBAR_PRINT")) sText = getTextCaption(Messages.getString("DpGrid.TOOLBAR_PRINT"));
		else if (sID.endsWith("REFRESH")) sText = getTextCaption(Messages.getString("DpGrid.REFRESH"));
		else if (sID.endsWith("PREVIOUS")) sText = getTextCaption(Messages.getString("DpGrid.PREVIOUS"));
		else if (sID.endsWith("NEXT")) sText = getTextCaption(Messages.getString("DpGrid.NEXT"));
		else if (sID.endsWith("FILTER")) sText = getTextCaption(Messages.getString("DpGrid.FILTER"));
		btn.setToolTipText(sText);
	}
	//////////////////////////////////////////////////
	// ф-я, устанавливающая иконки на кнопки
	//////////////////////////////////////////////////
	private void setIconOnButton(ToolItem btn, String sIconFile) {
		try {
			Image img = getImageRegistry().get(sIconFile);
			if (img == null) {
				ImageData id = new ImageData(DebetApp.getAppPlugLoc() + "icons/"+ sIconFile.toLowerCase() +".gif");
				img = new Image(null, id);
				getImageRegistry().put(sIconFile, img);
			}
			btn.setImage(img);
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}
	//////////////////////////////////////////////////
	// ф-я, обрабатывающая нажатие кнопки ToolBar
	//////////////////////////////////////////////////
	private void setFindHandler(final ToolItem btn, final String sID) {
		final DpGrid grid = this; // так как это innerclass, хранить сам объект
		btn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// сохранить изменения и перейти на строку
				syncRecordset();
				// если была нажата стрелка выпадающего меню
				if (e.detail == SWT.ARROW) {
					// если ранее не был вызван диалог поиска, создать его
					if (findDataDlg == null) {
						findDataDlg = new DpFindDlg(grid);
						findDataDlg.restoreState();
					}
					MenuItem activeItem = null;
					// создать меню
					Menu menu = new Menu(btn.getParent());
					// заполнить меню из списка
					for (int i = 0; i < findDataDlg.historyVec.size(); i++) {
						String sKey = findDataDlg.historyVec.get(i);
						if ("".equals(sKey))
							continue;
						if (findDataDlg.historyMap.get(sKey) == null)
							continue;
						final MenuItem historyItem = new MenuItem(menu, SWT.RADIO);
						historyItem.setData("key", sKey);
						historyItem.setText(sKey);
						if (activeItem == null && sKey.equals(findDataDlg.sActiveState)) {
							activeItem = historyItem;
						}
						historyItem.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								super.widgetSelected(e);
								MenuItem item = (MenuItem) e.widget;
								String sState = item.getData("key").toString();
								findDataDlg.sActiveState = sState;
								ArrayList<HashMap<String, Object>> state =
									findDataDlg.historyMap.get(sState);
								searchHistorySel(state, sID);
							}
						});
					}
					// разделитель, если что-то уже есть
					if (findDataDlg.historyVec.size() > 0)
						new MenuItem(menu, SWT.SEPARATOR);
					// добавить свои запросы
					if (findDataDlg.myHistoryVec.size() > 0) {
						for (int i = 0; i < findDataDlg.myHistoryVec.size(); i++) {
							String sKey = findDataDlg.myHistoryVec.get(i);
							if ("".equals(sKey))
								continue;
							if (findDataDlg.historyMap.get(sKey) == null)
								continue;
							final MenuItem historyItem = new MenuItem(menu, SWT.RADIO);
							historyItem.setData("key", sKey);
							historyItem.setText(sKey);
							if (activeItem == null && sKey.equals(findDataDlg.sActiveState)) {
								activeItem = historyItem;
							}
							historyItem.addSelectionListener(new SelectionAdapter() {
								public void widgetSelected(SelectionEvent e) {
									super.widgetSelected(e);
									MenuItem item = (MenuItem) e.widget;
									String sState = item.getData("key").toString();
									findDataDlg.sActiveState = sState;
									ArrayList<HashMap<String, Object>> state =
										findDataDlg.historyMap.get(sState);
									searchHistorySel(state, sID);
								}
							});
						}
						// разделитель, если что-то уже есть
						new MenuItem(menu, SWT.SEPARATOR);
					}
					// включить активный
					if (activeItem != null) activeItem.setSelection(true);
					// показываем только для обычного поиска
					if (sID.equals("FIND")) {
						if (searchVec.size() > 0) {
							MenuItem nextItem = new MenuItem(menu, SWT.PUSH);
							nextItem.setData("key", "");
							nextItem.setText(DebetApp.UR(Messages.getString("DpGrid.FIND_NEXT")));
							nextItem.addSelectionListener(new SelectionAdapter() {
								public void widgetSelected(SelectionEvent e) {
									findRow(true);
								}
							});
						}
					}
					// настройки
					final MenuItem settingsItem = new MenuItem(menu, SWT.PUSH);
					settingsItem.setData("key", "");
					settingsItem.setText(DebetApp.UR(Messages.getString("DpGrid.MENU_HISTORY")));
					settingsItem.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							// показать диалог настройки запроса
							ArrayList<HashMap<String, Object>> state =
								findDataDlg.showHistory(btn.getParent().getShell());
							if(state == null) return;
							searchHistorySel(state, sID);
						}
					});
					// position the menu below the drop down item
					final ToolItem item = (ToolItem) e.widget;
					Rectangle rect = item.getBounds();
					Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));
					menu.setLocation(pt.x, pt.y + rect.height);
					// показать меню, если есть запросы
					if (findDataDlg.historyMap.size() > 0) menu.setVisible(true);
		        } else {
					// если нажат "фильтр", а фильтр не включен, то быстро применить
					// активный запрос или первый из истории
					if ("FILTER".equals(sID) && !isFilter && findDataDlg != null) {
						// взять первый запрос из истории, если нет активного
						String sState = findDataDlg.sActiveState;
						if (sState == null || findDataDlg.historyMap.get(sState) == null) {
							if (!findDataDlg.historyVec.isEmpty()) {
								sState = findDataDlg.historyVec.get(0);
							}
						}
						ArrayList<HashMap<String, Object>> state = findDataDlg.historyMap.get(sState);
						// если есть активный запрос, то запустить его
						if (state != null) {
							searchHistorySel(state, sID);
							return;
						}
					}
					// выполнить команду
					runGridMenu(sID);
		        }
				super.widgetSelected(e);
			}
		});

		if ("FILTER".equals(sID)) {
			btn.getParent().addMouseMoveListener(new MouseMoveListener() {
				public void mouseMove(MouseEvent e) {
					if (!isFilter) {
						String tt = DebetApp.UR(Messages.getString("DpGrid.FILTER"));
						if (findDataDlg != null && findDataDlg.sActiveState != null) {
							tt += ": " + findDataDlg.sActiveState;
						}
						btn.setToolTipText(tt);
					}
				}
			});
		}

		setIconOnButton(btn, sID);
		setToolTipText(btn, sID);
	}
	private void searchHistorySel(ArrayList<HashMap<String, Object>> state, String sMode) {
		searchHistorySel(state, sMode, true);
	}

}
