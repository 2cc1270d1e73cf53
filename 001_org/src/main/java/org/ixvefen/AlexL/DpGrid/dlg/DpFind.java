/*
 * Builds a quick-search panel for a DpGrid inside a CoolBar item: a label, an optional field
 * chooser, a clear button, an editable search combo that keeps a history, and a toolbar with find,
 * select, reset and option buttons. Typed keys, buttons and menu entries all lead into the
 * FindInPotok overloads. These build the list of field names and a bit mask of search flags, then
 * either call the grid's quikFind directly or schedule FindJob to call it on the UI thread 100 ms
 * later. Option flags are loaded from the application's parameter store at construction and
 * written back whenever a menu entry toggles them. The chosen field and the search history go to a
 * per-viewer XML file when the field changes or the panel is disposed, and restoreState reads them
 * back. strFields and xmlHT must be filled by htComboSetItems before a search; slot 0 of both is
 * the "allfields" entry, so combo index i stands for grid column i-1.
 */
package org.ixvefen.AlexL.DpGrid.dlg;

import java.awt.event.FocusAdapter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ixvefen.AlexL.DpGrid.DpGrid;
import org.ixvefen.AlexL.DpGrid.DpGridColInfo;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.progress.UIJob;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpFind
{
   private Combo comboFields = null;
   private Combo findText = null;
   /**
    * Static, so it is shared by every DpFind instance. It is set while the search combo has focus
    * or after run(char), and cleared on focus loss, Escape and the arrow keys.
    */
   private static boolean isActive = false;
   /**
    * Maps a field name to its TypeText (type and display caption). The key "allfields" holds the
    * entry for searching every field.
    */
   private Hashtable<String, TypeText> xmlHT = new Hashtable<String, TypeText>(10);
   /**
    * Index 0 is always "allfields", followed by the grid's column field names in column order. The
    * length is columns + 1, so combo index = column index + 1.
    */
   private String[] strFields;
   DpGrid myDpGrid = null;
   FocusAdapter fa;
   private String sallfields = Messages.getString("DpFind.ALL_FIELDS"); //$NON-NLS-1$
   boolean bibin = true;
   boolean Aain = true;

   /**
    * Bit values ORed into the search mask passed to quikFind; being distinct powers of two they
    * combine, e.g. TblFirst with TblIgnoreCase gives 5.
    */
   public final static int TblFirst = 1;
   public final static int TblStrFirst = 2;
   public final static int TblIgnoreCase = 4;

   /**
    * Search option toggles. Ignore case, instant search (bTblEmmid) and cyclic start as true;
    * loadParam overwrites any of them for which a stored value exists.
    */
   private boolean bTblFirst = false;
   private boolean bTblStrFirst = false;
   private boolean bTblIgnoreCase = true;
   private boolean bTblEmmid = true;
   private boolean bTblSel = false;
   private boolean bTblCyclic = true;
   private boolean bActiveCol = false;

   /**
    * Keys under which each option is read and written in the parameter store, all under the level
    * "FIND".
    */
   String sParTblFirst = "FIND_TBLFIRST";
   String sParStrFirst = "FIND_STRFIRST";
   String sParIgnoreCase = "FIND_IGNORECASE";
   String sParTblEmmid = "FIND_TBLEMMID";
   String sParTblSel = "FIND_TBLSEL";
   String sParCyclic = "FIND_CYCLIC";
   String sParActiveCol = "FIND_ACTIVECOL";

   /**
    * Script object and function name invoked by clearFilter through the grid's script engine; set
    * by setClearFilterHandler.
    */
   private Object clearFilterHandler = null;
   private String clearFilterFunc = "";
   /**
    * Column index searched when a single field is chosen; -1 corresponds to the all-fields combo
    * entry at index 0.
    */
   private int selCol = 0;
   boolean bFindRecord = false;

   /**
    * Created once in the constructor and rescheduled for every instant search, so a pending run
    * can be cancelled by the next keystroke.
    */
   FindJob findJob = null;
   /**
    * Preferred width of the panel when the CoolItem was created; the chevron menu uses it to work
    * out which toolbar items are cut off.
    */
   int width = 0;

   ToolBar toolBar = null;
   Composite parent;

   //********************************************************************
   /**
    * Конструктор
    * 
    * @param grid
    *           Главный компонент
    * @param coolBar
    *           CoolBar, куда хотим добавить CoolItem
    */
   public DpFind(DpGrid grid, CoolBar coolBar)
   {
      // Order matters here. loadParam runs before buildFindWidget so instant mode and the menu
      // check states use stored values. htComboSetItems needs the field combo that buildFindWidget
      // creates. createCoolItem measures the panel, so it must come after all children exist.
      parent = new Composite(coolBar, SWT.NONE);
      GridLayout gl = new GridLayout(5, false);
      gl.marginWidth = 0;
      gl.marginHeight = 0;
      gl.horizontalSpacing = 2;
      parent.setLayout(gl);
      GridData gd = new GridData();
      gd.grabExcessHorizontalSpace = true;
      gd.horizontalAlignment = GridData.END;
      parent.setLayoutData(gd);
      myDpGrid = grid;
      findJob = new FindJob("Find");
      loadParam();
      buildFindWidget();
      htComboSetItems(myDpGrid.getColumns()); // Меняем данные в Combo
      createCoolItem(coolBar);
   }

   private void createCoolItem(final CoolBar coolBar)
   {
      // SWT.DROP_DOWN gives the cool item a chevron arrow, which is handled by the selection
      // listener below.
      final CoolItem coolItem = new CoolItem(coolBar, SWT.DROP_DOWN);
      coolItem.setControl(parent);
      Point p = parent.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      // Allowing the item to shrink 90 pixels below its preferred width lets trailing toolbar
      // buttons be hidden. The chevron menu then offers those buttons.
      coolItem.setMinimumSize(p.x - 90, p.y);
      coolItem.setPreferredSize(p.x, p.y);
      coolItem.setSize(p.x, p.y);
      width = p.x;

      // add a selection listener on the dropdown arrow
      coolItem.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            // SWT.ARROW means the chevron was pressed rather than the item body.
            if (e.detail == SWT.ARROW) {
               // get the menu
               Menu menu = new Menu(toolBar.getShell());
               // fill the menu
               ToolItem[] items = toolBar.getItems();
               // Builds a clip rectangle in toolbar coordinates. width - toolbar width is the
               // space taken left of the toolbar at creation, and what remains of the current
               // client width, plus 10 pixels, is the visible part of the toolbar. Example: width
               // 400, toolbar 120, client 340 gives 280, then 340 - 280 + 10 = 70, so items not
               // entirely within the first 70 pixels go into the menu.
               Rectangle client = parent.getClientArea();
               int x = width - toolBar.getSize().x;
               x = client.width - x + 10;
               client.width = x;
               for (int i = 0; i < items.length; i++) {
                  try {
                     Rectangle rect1 = items[i].getBounds();
                     Rectangle rect2 = rect1.intersection(client);
                     // An item whose bounds change when clipped is partly or fully hidden and
                     // needs a menu entry.
                     if (!rect1.equals(rect2)) {
                        // Only items tagged with an "ID" get an entry. The clear button lives on a
                        // separate toolbar and so never appears here.
                        Object sID = items[i].getData("ID");
                        if (sID != null) {
                           MenuItem item = null;
                           // The options button becomes a cascade holding the same check items as
                           // its toolbar dropdown; other items copy the tool item's style.
                           if (sID.equals("OPTION")) {
                              item = new MenuItem(menu, SWT.CASCADE);
                              final Menu menuOption = new Menu(parent.getShell(), SWT.DROP_DOWN);
                              item.setMenu(menuOption);
                              fillMenuOption(menuOption);
                              setCoolMenuHandler(item, sID.toString());
                           }
                           else {
                              item = new MenuItem(menu, items[i].getStyle());
                              setCoolMenuHandler(item, sID.toString());
                           }
                        }
                     }
                  }
                  catch (Exception e1) {
                     System.err.println(e1.toString());
                  }
               }
               // position the menu
               Rectangle rect = coolItem.getBounds();
               Point pt = new Point(rect.x + rect.width - 20, rect.y + rect.height);
               pt = coolBar.toDisplay(pt);
               menu.setLocation(pt.x, pt.y);
               menu.setVisible(true);
            }

         }
      });
   }

   private void setCoolMenuHandler(MenuItem item, final String sID)
   {
      // The label comes from the message key "DpFind." plus the ID, matching the keys used for the
      // toolbar tooltips.
      item.setText(DebetApp.UR(Messages.getString("DpFind." + sID))); //$NON-NLS-1$
      {
         // Picks the same icon the toolbar uses for each ID. Only CLOSE_PANEL and FIND are chained
         // with else, and an unknown ID leaves the bare icon directory as the path.
         String sIcon = DebetApp.getAppPlugLoc() + "icons/"; //$NON-NLS-1$
         if (sID.equals("SELECT")) { //$NON-NLS-1$
            sIcon += "findsel.gif"; //$NON-NLS-1$
         }
         if (sID.equals("CLEAR")) { //$NON-NLS-1$
            sIcon += "clear.gif"; //$NON-NLS-1$
         }
         if (sID.equals("RESET")) { //$NON-NLS-1$
            sIcon += "undo.gif"; //$NON-NLS-1$
         }
         if (sID.equals("OPTION")) { //$NON-NLS-1$
            sIcon += "hammer.gif"; //$NON-NLS-1$
         }
         
         if (sID.equals("CLOSE_PANEL")) { //$NON-NLS-1$
            sIcon += "quit.gif"; //$NON-NLS-1$
         }
         else
            if (sID.equals("FIND")) { //$NON-NLS-1$
               sIcon += "BINOKL.gif"; //$NON-NLS-1$
            }
         Image im = DebetApp.getImage(sIcon);
         item.setImage(im);
      }

      // Repeats the toolbar button actions for the chevron menu. OPTION has nothing to do here
      // because its cascade submenu carries the option items.
      item.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            super.widgetSelected(e);
            if (sID.equals("FIND")) {
               String findstr = findText.getText();
               FindInPotok(findstr, true);
               myDpGrid.getTableControl().setFocus();
            }
            else
               if (sID.equals("CLOSE_PANEL")) {
                  // Same behaviour as closeAdapter: hide the grid's toolbar, then show the caption
                  // and hint both through the application and on its status line.
                  myDpGrid.hideToolBar();

                  // Показываем подсказку для пользователя
                  String sCapt = DebetApp.UR(Messages.getString("DpFind.HELP_CAPTION")); //$NON-NLS-1$
                  String sMsg = DebetApp.UR(Messages.getString("DpFind.HOW_OPEN_TOOLBAR")); //$NON-NLS-1$
                  DebetApp.getDefault().WAIT(sCapt, sMsg);
                  DebetApp.getDefault().setStatusMassage(sCapt + ": " + sMsg); //$NON-NLS-1$
               }
               else
                  if (sID.equals("SELECT")) { //$NON-NLS-1$
                     runSelection();
                  }
                  else
                     if (sID.equals("CLEAR")) { //$NON-NLS-1$
                        findText.setText("");
                        findText.setFocus();
                     }
                     else {
                        if (sID.equals("RESET")) { //$NON-NLS-1$
                           clearFilter();
                        }
                        else {
                           if (sID.equals("OPTION")) { //$NON-NLS-1$
                           }
                        }
                     }
         }
      });

   }

   private void buildFindWidget()
   {
      // ************************************************
      // Загружаем картинки
      String sIconDir = DebetApp.getAppPlugLoc() + "icons/"; //$NON-NLS-1$
      String IQUIT = sIconDir + "quit.gif"; //$NON-NLS-1$
      String IFIND = sIconDir + "BINOKL.gif"; //$NON-NLS-1$
      String IOPTION = sIconDir + "hammer.gif"; //$NON-NLS-1$
      String ISELECT = sIconDir + "findsel.gif"; //$NON-NLS-1$
      String ICLEAR = sIconDir + "clear.gif"; //$NON-NLS-1$
      String IRETURN = sIconDir + "undo.gif"; //$NON-NLS-1$

      DebetApp.getImage(IQUIT);
      Image ImFIND = DebetApp.getImage(IFIND);
      Image ImOPTION = DebetApp.getImage(IOPTION);
      Image ImSELECT = DebetApp.getImage(ISELECT);
      Image ImCLEAR = DebetApp.getImage(ICLEAR);
      Image ImRETURN = DebetApp.getImage(IRETURN);

      // The single GridData, with a 100-pixel width hint, is given to both the field combo and the
      // search combo.
      GridData gd = new GridData();
      gd.widthHint = 100;

      Label findLabel = new Label(parent, SWT.NONE);
      findLabel.setText(DebetApp.UR(Messages.getString("DpFind.FIND")) + ": "); //$NON-NLS-1$ //$NON-NLS-2$

      // The field chooser exists only when the grid asks for it. Otherwise comboFields stays null,
      // and comboGetItem falls back to searching all fields.
      if (myDpGrid.bShowFindFieldsCombo) { // Панель с полями для поиска
         comboFields = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
         comboFields.setToolTipText(Messages.getString("DpFind.SEARCHFIELD")); //$NON-NLS-1$
         comboFields.setLayoutData(gd);
         comboFields.setVisibleItemCount(15);
         comboFields.setBackground(parent.getBackground());
         comboFields.addKeyListener(new KeyAdapter() {

            // Escape in the field chooser hands focus back to the grid and marks the panel
            // inactive.
            public void keyPressed(KeyEvent e) {
               if (e.keyCode == SWT.ESC) {
                  if (myDpGrid != null) {
                     myDpGrid.setFocus();
                  }
                  isActive = false;
               }
            }
         });

         comboFields.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
               super.widgetSelected(e);
               // Converts combo index to column index: entry 0 (all fields) gives -1, and entry 3
               // gives column 2. The choice is saved to the state file at once.
               selCol = comboFields.getSelectionIndex() - 1;
               storeState();
               myDpGrid.getTableControl().setFocus();
            }
         });
      }

      // The first toolbar holds only the clear button. The field is then reassigned to the second
      // toolbar, so the chevron menu only ever inspects the find/select/reset/option buttons.
      toolBar = new ToolBar(parent, SWT.FLAT);
      ToolItem btnClear = new ToolItem(toolBar, SWT.FLAT);
      btnClear.setImage(ImCLEAR);
      btnClear.setToolTipText(DebetApp.UR(Messages.getString("DpFind.CLEAR"))); //$NON-NLS-1$

      // Editable combo: the text is the search string and the list is the search history filled by
      // saveFindStr and restoreFindStr.
      findText = new Combo(parent, SWT.DROP_DOWN);
      findText.setToolTipText(Messages.getString("DpFind.SEARCHSTRING")); //$NON-NLS-1$
      findText.setLayoutData(gd);
      findText.setVisibleItemCount(15);
      findText.setText(""); //$NON-NLS-1$

      toolBar = new ToolBar(parent, SWT.FLAT);
      toolBar.addKeyListener(getKeyAdapter());
      
      ToolItem btnFind = new ToolItem(toolBar, SWT.FLAT);
      btnFind.setImage(ImFIND);
      btnFind.setToolTipText(DebetApp.UR(Messages.getString("DpFind.FIND"))); //$NON-NLS-1$
      // The "ID" data tags each button so the chevron menu can rebuild it as a MenuItem with the
      // same action.
      btnFind.setData("ID", "FIND"); //$NON-NLS-1$ //$NON-NLS-2$

      ToolItem btnSel = new ToolItem(toolBar, SWT.FLAT);
      btnSel.setImage(ImSELECT);
      btnSel.setToolTipText(DebetApp.UR(Messages.getString("DpFindDlg.SELECT"))); //$NON-NLS-1$
      btnSel.setData("ID", "SELECT"); //$NON-NLS-1$ //$NON-NLS-2$

      ToolItem btnReset = new ToolItem(toolBar, SWT.FLAT);
      btnReset.setImage(ImRETURN);
      btnReset.setToolTipText(DebetApp.UR(Messages.getString("DpFind.RESET"))); //$NON-NLS-1$
      btnReset.setData("ID", "RESET"); //$NON-NLS-1$ //$NON-NLS-2$

      ToolItem btnOption = new ToolItem(toolBar, SWT.FLAT);
      btnOption.setToolTipText(DebetApp.UR(Messages.getString("DpFind.OPTION"))); //$NON-NLS-1$
      btnOption.setImage(ImOPTION);
      btnOption.setData("ID", "OPTION"); //$NON-NLS-1$ //$NON-NLS-2$

      parent.addKeyListener(getKeyAdapter());

      // Saving on dispose keeps the field choice and history for the next panel built for the same
      // viewer.
      parent.addDisposeListener(new DisposeListener() {
         public void widgetDisposed(DisposeEvent e) {
            storeState();
         }
      });

      // Picking a history entry searches for it straight away, continuing from the next record.
      findText.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            super.widgetSelected(e);
            String findstr = findText.getText();
            FindInPotok(findstr, true);
         }
      });

      findText.addFocusListener(new FocusListener() {

         public void focusGained(FocusEvent e) {
            setActive();
         }

         // Leaving the combo records the current text in the history and releases the grid's
         // focus-control reference set by setActive.
         public void focusLost(FocusEvent e) {
            saveFindStr(findText.getText());
            myDpGrid.setFocusControl(null);
            isActive = false;
         }
      });

      findText.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent e)
         {
            // Enter always searches. In instant mode, letters, digits, Delete and Backspace also
            // search on each key.
            if (e.character == SWT.CR || (bTblEmmid && (Character.isLetterOrDigit(e.character) || e.keyCode == SWT.DEL || e.keyCode == SWT.BS))) {
               String findstr = findText.getText();
               // The text read here does not yet contain the key just pressed, so a typed
               // character is appended by hand; for example, "ab" plus 'c' searches "abc". For
               // Delete and Backspace the text before the deletion is used.
               if (bTblEmmid && e.character != SWT.CR && e.character != SWT.BS && e.keyCode != SWT.DEL) {
                  findstr = findstr + e.character;
               }

               boolean bNext = false;
               // Enter on an empty combo re-runs the table's query 0 and refreshes the grid
               // instead of searching. Otherwise Enter searches from the next record and records
               // the string, while instant typing uses bNext false.
               if (e.character == SWT.CR) {
                  if (findstr.equals("")) { //$NON-NLS-1$
                     String sQuery = myDpGrid.getTable().getQuery(0);
                     myDpGrid.getTable().requery(sQuery);
                     myDpGrid.refresh();
                     return;
                  }
                  bNext = true;
               }
               FindInPotok(findstr, bNext);
            }
            else {
               // Keys that do not trigger a search go to onKeyPress, which handles Escape and the
               // up and down arrows.
               onKeyPress(e);
            }
         }
      });

      // Cancels every traversal, so keys such as Tab and Return stay in the combo and reach the
      // key listener above.
      findText.addTraverseListener(getTraverseListener());

      btnClear.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            findText.setText(""); //$NON-NLS-1$
            findText.setFocus();
         }
      });

      btnFind.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            String findstr = findText.getText();
            FindInPotok(findstr, true);
            myDpGrid.getTableControl().setFocus();
         }
      });

      btnSel.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            runSelection();
         }
      });

      btnReset.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            clearFilter();
         }
      });

      // The option menu is rebuilt on each click, so its check marks always reflect the current
      // flag values.
      btnOption.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            Menu menu = new Menu(parent);
            fillMenuOption(menu);
            menu.setVisible(true);
         }
      });
   }

   private void fillMenuOption(Menu menu)
   {
      // Each check item shows its flag's current value. Selecting it flips the flag, stores it
      // through setPar and returns focus to the table. The flags are: ignore case, match from word
      // start, search from table start, cyclic, instant search, select matches, and follow the
      // active column.
      MenuItem mi = new MenuItem(menu, SWT.CHECK);
      mi.setText(DebetApp.UR(Messages.getString("DpFind.IGNORREG"))); //$NON-NLS-1$
      mi.setSelection(bTblIgnoreCase);
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            super.widgetSelected(e);
            bTblIgnoreCase = !bTblIgnoreCase;
            setPar(sParIgnoreCase, bTblIgnoreCase);
            myDpGrid.getTableControl().setFocus();
         }
      });

      mi = new MenuItem(menu, SWT.CHECK);
      mi.setText(DebetApp.UR(Messages.getString("DpFind.FROMSTARTWORD"))); //$NON-NLS-1$
      mi.setSelection(bTblStrFirst);
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            super.widgetSelected(e);
            bTblStrFirst = !bTblStrFirst;
            setPar(sParStrFirst, bTblStrFirst);
            myDpGrid.getTableControl().setFocus();
         }
      });

      mi = new MenuItem(menu, SWT.CHECK);
      mi.setText(DebetApp.UR(Messages.getString("DpFind.FROMSTARTTABLE"))); //$NON-NLS-1$
      mi.setSelection(bTblFirst);
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            super.widgetSelected(e);
            bTblFirst = !bTblFirst;
            setPar(sParTblFirst, bTblFirst);
            myDpGrid.getTableControl().setFocus();
         }
      });

      mi = new MenuItem(menu, SWT.CHECK);
      mi.setText(DebetApp.UR(Messages.getString("DpFind.CYCLIC"))); //$NON-NLS-1$
      mi.setSelection(bTblCyclic);
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            super.widgetSelected(e);
            bTblCyclic = !bTblCyclic;
            setPar(sParCyclic, bTblCyclic);
            myDpGrid.getTableControl().setFocus();
         }
      });

      mi = new MenuItem(menu, SWT.CHECK);
      mi.setText(DebetApp.UR(Messages.getString("DpFind.FASTSEARCH"))); //$NON-NLS-1$
      mi.setSelection(bTblEmmid);
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            super.widgetSelected(e);
            bTblEmmid = !bTblEmmid;
            setPar(sParTblEmmid, bTblEmmid);
            myDpGrid.getTableControl().setFocus();
         }
      });

      mi = new MenuItem(menu, SWT.CHECK);
      mi.setText(DebetApp.UR(Messages.getString("DpFind.QUICKSEL"))); //$NON-NLS-1$
      mi.setSelection(bTblSel);
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            super.widgetSelected(e);
            bTblSel = !bTblSel;
            setPar(sParTblSel, bTblSel);
            myDpGrid.getTableControl().setFocus();
         }
      });

      mi = new MenuItem(menu, SWT.CHECK);
      mi.setText(DebetApp.UR(Messages.getString("DpFind.BYACTIVECOL"))); //$NON-NLS-1$
      mi.setSelection(bActiveCol);
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            super.widgetSelected(e);
            bActiveCol = !bActiveCol;
            setPar(sParActiveCol, bActiveCol);
            myDpGrid.getTableControl().setFocus();
         }
      });

   }

   private void runSelection()
   {
      String strFind = findText.getText();
      // With a blank search text and focus elsewhere, the value of the grid's active column in the
      // current row becomes the search string. null becomes two quote characters, a Date is
      // formatted as dd.MM.yyyy, and anything else uses toString.
      if (findText.getText().trim().equals("") && !findText.isFocusControl()) { //$NON-NLS-1$
         selCol = myDpGrid.getActiveCol();
         // Column n's field name sits at strFields[n + 1] because slot 0 is "allfields"; active
         // column 2 reads strFields[3].
         String strfindName = strFields[selCol + 1];
         Object obj = myDpGrid.getTable().getValue(strfindName);
         if (obj == null) {
            strFind = "\"\""; //$NON-NLS-1$
         }
         else
            if (obj instanceof Date) {
               SimpleDateFormat df = new SimpleDateFormat();
               df.applyPattern("dd.MM.yyyy"); //$NON-NLS-1$
               strFind = df.format((Date)obj);
            }
            else {
               strFind = obj.toString();
            }
         findText.setText(strFind);

         // Only the "allfields" entry present means the columns were never hashed, so they are
         // loaded before the combo is synced.
         if (xmlHT.size() <= 1) { // ищем во всех полях или данные чего-то не
                                  // хватает?!
            htComboSetItems(myDpGrid.getColumns()); // Хешируем список полей
         }

         if ((comboFields != null) && !comboFields.isDisposed()) {
            comboFields.select(selCol + 1);
         }
      }

      // Searches with selection on and bNext off. The incremental flag comes from bTblEmmid, so in
      // instant mode the search runs in FindJob 100 ms later, after moveFirst below. The job reads
      // the text set above.
      FindInPotok(strFind, true, false); // Ищем в зависимости от выбора юзера
      myDpGrid.getTableControl().setFocus();
      myDpGrid.getTable().moveFirst();
      saveFindStr(strFind);
   }

   private TraverseListener getTraverseListener()
   {
      return new TraverseListener() {
         public void keyTraversed(TraverseEvent e)
         {
            e.doit = false;
         }
      };
   }

   // *******************************************************************
   /**
    * Функция добавляет данный char в FindText, а также позицирует курсор в конец
    * строки в FindText
    * 
    * @param cVar
    *           - char
    */
   protected void addchar(char cVar)
   {
      String textsost = findText.getText();
      textsost = textsost + cVar;
      {
         // Focus comes first, then the text is set. An empty selection at the text length puts the
         // caret after the last character, so further typing extends the string.
         findText.setFocus();
         findText.setText(textsost);
         Point p = findText.getSelection();
         p.x = textsost.length();
         p.y = textsost.length();
         findText.setSelection(p);
      }

      // In instant mode the new character starts a search at once, without moving to the next
      // record.
      if (bTblEmmid) {
         FindInPotok(findText.getText(), false);
      }
   }

   private KeyAdapter getKeyAdapter()
   {
      return new KeyAdapter() {
         public void keyPressed(KeyEvent e)
         {
            onKeyPress(e);
         }
      };
   }

   // ******************************************************
   /**
    * Начинает поиск с данного символа; если панель уничтожена, строит её
    * заново
    * 
    * @param cVar
    *           - char
    */
   public void run(char cVar)
   {
      // A disposed panel is rebuilt before the character is applied.
      if (parent.isDisposed()) { // Панель грохнута?
         buildFindWidget(); // Стороим её туть
      }
      // The previous text is cleared, so the character starts a new search string rather than
      // extending the old one.
      findText.setText(""); //$NON-NLS-1$
      isActive = true;
      addchar(cVar); // Добавляем данный char
   }

   // ********************************************************************
   /**
    * Функция заполняет хеш-таблицу данными в виде: Имя поля_BD, полный string,
    * тип (String)
    * 
    * @param vecCol
    *           - Vector, хранит ссылки на все видимые колонки
    */
   private void htComboSetItems(Vector<DpGridColInfo> vecCol)
   {
      try {
         // One extra slot for "allfields", filled by setallfields. j is pre-incremented, so column
         // 0 lands in strFields[1].
         strFields = new String[vecCol.size() + 1];
         setallfields(Messages.getString("DpFind.ALL_FIELDS")); //$NON-NLS-1$
         int i, j = 0;
         for (i = 0; i < vecCol.size(); i++) {
            String fieldstr = vecCol.elementAt(i).getField();
            String textstr = vecCol.elementAt(i).getFullCaption();
            // Multi-line captions are flattened to one line so they fit a combo entry.
            textstr = textstr.replace("\n", " "); //$NON-NLS-1$ //$NON-NLS-2$
            textstr = textstr.trim();
            
            if (textstr.toLowerCase().contains(Messages.getString("DpFind.DATE"))) { //$NON-NLS-1$
               String s = "Date"; //$NON-NLS-1$
            }
            // Every column entry is given the type "String".
            String typestr = "String"; //$NON-NLS-1$

            TypeText typeText = new TypeText(typestr, textstr);
            strFields[++j] = fieldstr;
            // Entries are keyed by field name, so a field seen again overwrites its earlier entry.
            xmlHT.put(fieldstr, typeText);
         }

         comboSetItems();
      }
      catch (Exception e) {
         System.err.println("DpFind.htComboSetItems: " + e.toString()); //$NON-NLS-1$
      }
   }

   // **************************************************************
   /**
    * Функция заносит итемы (названия колонок) в комбо-бокс
    */
   private void comboSetItems()
   {
      try {
         // Without a field chooser there is nothing to fill; the hashed data is still used by the
         // searches.
         if ((comboFields == null) || comboFields.isDisposed())
            return;

         if (xmlHT.size() > 0) { // Если мы что-то нашли....
            TypeText StrArray[] = new TypeText[strFields.length];
            String strComboItems[] = new String[strFields.length];
            // Builds captions parallel to strFields, so combo index i always matches strFields[i].
            // A field with no entry gets an empty caption.
            for (int i = 0; i < strFields.length; i++) { // пробегаем по
                                                         // strFields.length
               if ((strFields[i] != null)
                        && (xmlHT.get(strFields[i]) != null)) {
                  StrArray[i] = xmlHT.get(strFields[i]);
                  strComboItems[i] = StrArray[i].gettext();
               }
               else {
                  strComboItems[i] = ""; //$NON-NLS-1$
               }
            }
            comboFields.setItems(strComboItems);
            // Shows the first caption, the all-fields text, before any earlier column choice is
            // re-applied.
            comboFields.setText(strComboItems[0]);
         }
         else {
            comboFields.setItem(0, ""); //$NON-NLS-1$
            comboFields.setText(""); //$NON-NLS-1$
         }
         // Only a column index above 0 is re-selected. For -1 or 0 the combo keeps the selection
         // set by setText above.
         if (selCol > 0) { // Проверяем порядок
            comboFields.select(selCol + 1);
         }
      }
      catch (Exception e) {
         System.err.println("DpFind.comboSetItems: " + e.toString()); //$NON-NLS-1$
      }
   }

   // ******************************************************************************
   /**
    * Возвращает имя поля, выбранного в комбо-боксе
    * 
    * @return string
    */
   private String comboGetItem()
   {
      // No chooser, or nothing selected, means searching every field.
      if ((comboFields == null) || comboFields.isDisposed())
         return "allfields"; //$NON-NLS-1$

      if (comboFields.getSelectionIndex() == -1)
         return "allfields"; //$NON-NLS-1$

      String strcomboitem = comboFields.getItem(comboFields.getSelectionIndex());

      // Maps the selected caption back to its field name by a case-insensitive comparison in
      // strFields order. The first match wins, so two columns with the same caption resolve to the
      // earlier one, and index 0 yields "allfields".
      for (int i = 0; i < strFields.length; i++) {
         String strNameHT = xmlHT.get(strFields[i]).gettext();
         if (strNameHT.equalsIgnoreCase(strcomboitem)) {
            return strFields[i];
         }
      }
      return "allfields"; // Будем искать везде //$NON-NLS-1$
   }

   // *******************************************************************
   /**
    * Заносим в sallfields строчку
    * 
    * @param allFields
    */
   protected void setallfields(String allFields)
   {
      // Puts the all-fields entry in both structures under the key "allfields". strFields must
      // already be allocated.
      this.sallfields = allFields;
      strFields[0] = "allfields"; //$NON-NLS-1$
      TypeText typeText = new TypeText("allfields", sallfields); //$NON-NLS-1$
      xmlHT.put("allfields", typeText); //$NON-NLS-1$
   }

   // *********************************************************************************
   /**
    * Внешняя команда вызова поиска
    * 
    * @param str4find
    * @param bSelect
    *           - нужно ли выделение
    */
   public void run(String str4find, boolean bSelect)
   {
      // Searches all fields (-1) from the next record, synchronously.
      run(str4find, -1, bSelect, true);
   }

   // *********************************************************************************
   /**
    * Внешняя команда вызова поиска
    * 
    * @param str4find
    * @param nCol
    *           - колонка для поиска -1 - все
    * @param bSelect
    *           - нужно ли выделение
    * @param bNext
    *           - искать со следующего
    */
   public void run(String str4find, int nCol, boolean bSelect, boolean bNext)
   {
      // Expects the field chooser to exist. Column nCol becomes combo index nCol + 1, and -1
      // selects all fields. The search is synchronous because bIncr is false.
      comboFields.select(nCol + 1); // Инициализация поля поиска
      selCol = nCol;
      FindInPotok(str4find, bSelect, bNext, false);
   }

   // ************************************************************************
   /**
    * Выполняем поиск
    * 
    * @param str4find
    * @param bNext
    *           искать дальше
    */
   private void FindInPotok(String str4find, boolean bNext)
   {
      // Takes the select flag from the "select matches" option.
      FindInPotok(str4find, bTblSel, bNext);
   }

   // ************************************************************************
   /**
    * Выполняем поиск
    * 
    * @param str4find
    * @param bSelect
    *           - нужно ли выделение
    * @param bNext
    *           искать дальше
    */
   private void FindInPotok(String str4find, boolean bSelect, boolean bNext)
   {
      // Takes the incremental flag from the instant-search option.
      FindInPotok(str4find, bSelect, bNext, bTblEmmid);
   }

   // ************************************************************************
   /**
    * Выполняем поиск
    * 
    * @param str4find
    * @param bSelect
    *           - нужно ли выделение
    * @param bNext
    *           искать дальше
    * @param bIncr
    *           - поиск в фоновом задании
    */
   private void FindInPotok(String str4find, boolean bSelect, boolean bNext, boolean bIncr)
   {
      // Lazily hashes the grid's columns if only the all-fields entry is present.
      if (xmlHT.size() <= 1) { // ищем во всех полях или данные чего-то не
                               // хватает?!
         htComboSetItems(myDpGrid.getColumns()); // Хешируем список полей
      }

      // Only searches that move to the next record are recorded in the history, so instant
      // keystrokes do not fill it with partial strings.
      if (bNext) {
         saveFindStr(str4find);
      }

      Vector<String> vc = new Vector<String>();
      String strPole = comboGetItem();
      // All-fields mode passes every column field name, skipping slot 0; otherwise the vector
      // holds just the chosen field.
      if (strPole.equalsIgnoreCase("allfields")) { //$NON-NLS-1$ //Ищем всюду
         for (int i = 1; i < strFields.length; i++) {
            vc.add(strFields[i]);
         }
      }
      else { // Ищем по полю strPole
         vc.add(strPole);
      }

      // Example: ignore case and search from table start give 4 | 1 = 5.
      int yslovie = 0;
      if (bTblFirst) {
         yslovie |= TblFirst;
      }

      if (bTblStrFirst) {
         yslovie |= TblStrFirst;
      }

      if (bTblIgnoreCase) {
         yslovie |= TblIgnoreCase;
      }

      // Cancelling before rescheduling means a burst of keystrokes less than 100 ms apart leads to
      // one search. The job reads the combo's text when it runs, not str4find.
      if (bIncr) {
         findJob.cancel();
         findJob.setSelect(bSelect);
         findJob.setNext(bNext);
         findJob.setSearhPar(yslovie);
         findJob.setFieldVec(vc);
         findJob.schedule(100);
      }
      else {
         // The direct path searches for str4find with the current selCol.
         myDpGrid.quikFind(vc, str4find, yslovie, selCol, bSelect, bNext); // Ищем
      }
   }

   // ************************************************************************
   /**
    * Возвращает массив полей по каторым ведётся поиск
    * @return Vector
    */
   public Vector<String> getFindFieldsVec()
   {
      // A copy of every column field name, excluding the "allfields" slot.
      Vector<String> vc = new Vector<String>();
      for (int i = 1; i < strFields.length; i++) {
         vc.add(strFields[i]);
      }
      return vc;
   }

   // ****************************************************************************
   public String getText()
   {
      if (findText.getText() != null) {
         return findText.getText();
      }
      else {
         return ""; //$NON-NLS-1$
      }
   }

   // *******************************************************
   public static boolean isActive()
   {
      return isActive;
   }

   // *******************************************************
   public void setActive()
   {
      // Registers the combo with the grid as its focus control and moves the caret to the end of
      // the text, so typing appends.
      findText.setFocus();
      myDpGrid.setFocusControl(findText);
      String stext = findText.getText();
      Point p = findText.getSelection();
      p.x = stext.length();
      p.y = stext.length();
      findText.setSelection(p);
      isActive = true;
   }

   // *************************************************
   public void onKeyPress(KeyEvent e)
   {
      // Escape first cancels any scheduled search.
      if (e.keyCode == SWT.ESC) {
         cancel();
      }

      // Escape and the up and down arrows return focus to the grid. Setting doit to false stops
      // the arrows from also stepping through the combo's history list.
      if (e.keyCode == SWT.ESC
               || e.keyCode == SWT.ARROW_DOWN
               || e.keyCode == SWT.ARROW_UP) {
         if (myDpGrid != null) {
            myDpGrid.setFocusControl(null);
            myDpGrid.setFocus();
         }
         isActive = false;
         e.doit = false;
      }
   }

   // ****************************************************************
   /**
    * Класс описывающий компонент, который хранит имя поля Тип данных из базы
    * Полное имя поля
    */
   private class TypeText
   {
      private String typestr = ""; //$NON-NLS-1$
      private String textstr = ""; //$NON-NLS-1$

      TypeText(String Stype, String Stext) {
         typestr = Stype;
         textstr = Stext;
      }

      String gettype()
      {
         return this.typestr;
      }

      String gettext()
      {
         return this.textstr;
      }
   }

   /**
    * A UIJob, so runInUIThread executes on the display thread and may touch widgets. The setters
    * must be called before schedule, and the outer FindInPotok does this.
    */
   protected class FindJob extends UIJob
   {

      public FindJob(String str) {
         super(str);
      }

      int searchPar = 0;
      boolean bSelect = false;
      boolean bNext = false;
      Vector<String> fldVec = null;

      public void setSearhPar(int par)
      {
         searchPar = par;
      }

      public void setFieldVec(Vector<String> vec)
      {
         fldVec = vec;
      }

      public IStatus runInUIThread(IProgressMonitor monitor)
      {
         try {
            // Reads the search text and selCol from the panel at run time, so changes made after
            // scheduling are seen.
            myDpGrid.quikFind(fldVec, findText.getText(),
                     searchPar, selCol, bSelect, bNext); // Ищем
         }
         catch (Exception e) {
         }
         // Exceptions from the search are swallowed, and the job always reports OK.
         return Status.OK_STATUS;
      }

      public void setSelect(boolean bSelect)
      {
         this.bSelect = bSelect;
      }

      public void setNext(boolean bNext)
      {
         this.bNext = bNext;
      }

   }

   // ==========================================================
   protected class closeAdapter extends SelectionAdapter
   {

      /**
       * Hides the grid's toolbar, then shows the caption and the hint on reopening it, both
       * through the application and on its status line.
       */
      public void widgetSelected(SelectionEvent e)
      {
         myDpGrid.hideToolBar();

         // Показываем подсказку для пользователя
         String sCapt = DebetApp.UR(Messages.getString("DpFind.HELP_CAPTION")); //$NON-NLS-1$
         String sMsg = DebetApp.UR(Messages.getString("DpFind.HOW_OPEN_TOOLBAR")); //$NON-NLS-1$
         DebetApp.getDefault().WAIT(sCapt, sMsg);
         DebetApp.getDefault().setStatusMassage(sCapt + ": " + sMsg); //$NON-NLS-1$
      }

   }

   /**
    * Stores one option under the "FIND" level. Errors are ignored, so the flag still changes in
    * memory.
    */
   private void setPar(String sPar, Object oVal)
   {
      try {
         String[] levels = new String[1];
         levels[0] = "FIND";
         DebetApp.getDefault().WriteParameter(sPar, oVal, levels);
      }
      catch (Exception e) {
      }
   }

   /**
    * Accepts either the string form or a Boolean. Any other value gives null, and loadParam then
    * keeps the field's default.
    */
   private Boolean getPar(String sPar)
   {
      String[] levels = new String[1];
      levels[0] = "FIND";
      Object oVal = DebetApp.getDefault().ReadParameter(sPar, levels);
      // A null value from ReadParameter throws here; loadParam's catch then stops, and the options
      // not yet read keep their defaults.
      if (oVal.equals("true") || oVal.equals(true)) { //$NON-NLS-1$
         return true;
      }
      else {
         if (oVal.equals("false") || oVal.equals(false)) { //$NON-NLS-1$
            return false;
         }
         else {
            return null;
         }
      }
   }

   /**
    * Each option is changed only when a stored value exists, so options never saved keep the
    * defaults set on the fields.
    */
   private void loadParam()
   {
      try {
         Boolean par = getPar(sParTblFirst);
         if (par != null) {
            bTblFirst = par;
         }

         par = getPar(sParStrFirst);
         if (par != null) {
            bTblStrFirst = par;
         }

         par = getPar(sParIgnoreCase);
         if (par != null) {
            bTblIgnoreCase = par;
         }

         par = getPar(sParTblEmmid);
         if (par != null) {
            bTblEmmid = par;
         }

         par = getPar(sParTblSel);
         if (par != null) {
            bTblSel = par;
         }

         par = getPar(sParCyclic);
         if (par != null) {
            bTblCyclic = par;
         }

         par = getPar(sParActiveCol);
         if (par != null) {
            bActiveCol = par;
         }

      }
      catch (Exception e) {
         System.err.println("DpFind.loadParam: " + e.getMessage()); //$NON-NLS-1$
      }
   }

   /* ------------------------------------------------------------------------- */
   private String getStateFilePath()
   {
      // Ensures the quickfind directory under the user directory exists and is writable by
      // everyone. The file is named after the viewer ID with colons replaced, so an ID "main:grid"
      // gives "main_grid.xml".
      String sPath = DebetApp.getDefault().getUserDirectory()
               + "quickfind/"; //$NON-NLS-1$
      File dir = new File(sPath);
      dir.mkdirs();
      dir.setWritable(true, false);
      return sPath + myDpGrid.getViewerID().replaceAll(":", "_") + ".xml"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
   }

   public Document storeState()
   {
      try {
         // Writes FindDialogState with the field combo index and five option flags, followed by
         // the history. The field element stays empty when there is no chooser. The document is
         // returned, or null on any failure.
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                  .newDocument();
         Element root = doc.createElement("FindDialogState"); //$NON-NLS-1$
         doc.appendChild(root);
         Element e = doc.createElement("field"); //$NON-NLS-1$
         if (comboFields != null && !comboFields.isDisposed()) {
            e.setTextContent(DpAPI.obj2XmlStr(comboFields.getSelectionIndex(),
                     2));
         }
         root.appendChild(e);
         e = doc.createElement("ignorecase"); //$NON-NLS-1$
         e.setTextContent(DpAPI.obj2XmlStr(bTblIgnoreCase, 5));
         root.appendChild(e);
         e = doc.createElement("strfirst"); //$NON-NLS-1$
         e.setTextContent(DpAPI.obj2XmlStr(bTblStrFirst, 5));
         root.appendChild(e);
         e = doc.createElement("tblfirst"); //$NON-NLS-1$
         e.setTextContent(DpAPI.obj2XmlStr(bTblFirst, 5));
         root.appendChild(e);
         e = doc.createElement("instant"); //$NON-NLS-1$
         e.setTextContent(DpAPI.obj2XmlStr(bTblEmmid, 5));
         root.appendChild(e);
         e = doc.createElement("select"); //$NON-NLS-1$
         e.setTextContent(DpAPI.obj2XmlStr(bTblSel, 5));
         root.appendChild(e);
         storeFindStr(doc, root);
         DebetApp.saveXml(doc, getStateFilePath());
         return doc;
      }
      catch (Exception e) {
      }
      return null;
   }

   public void setGrid(DpGrid grid)
   {
      myDpGrid = grid;
   }

   public void restoreState(DpGrid grid)
   {
      myDpGrid = grid;
      restoreState();
   }

   public void restoreState()
   {
      try {
         // The columns are hashed before the file is checked, so the chooser is filled even when
         // no saved state exists.
         htComboSetItems(myDpGrid.getColumns());
         
         String sFile = getStateFilePath();
         if (!new File(sFile).exists()) {
            return;
         }
         Document stateDoc = DebetApp.openXmlFile(sFile, false, ""); //$NON-NLS-1$
         Element root = stateDoc.getDocumentElement();
         // Only the field index and the history are read back; the option flags come from the
         // parameter store via loadParam. The stored value is a combo index, so selCol is that
         // index minus 1.
         Object field = DpAPI.str2Obj(root.getElementsByTagName("field").item(0) //$NON-NLS-1$
                  .getTextContent());
         if (field instanceof Number) {
            int nField = ((Number)field).intValue();
            if (comboFields != null && !comboFields.isDisposed()) {
               comboFields.select(nField);
            }
            selCol = nField - 1;
         }
         restoreFindStr(root);
      }
      catch (Exception e) {
         System.err.println("DpFind.restoreState: " + e.getMessage()); //$NON-NLS-1$
      }
   }

   private void storeFindStr(Document doc, Element root)
   {
      try {
         Element eFinds = doc.createElement("finds"); //$NON-NLS-1$
         // The counter is tested after each append, so at most 31 history entries are written: the
         // break fires once the 31st has been added.
         int n = 1;
         for (String str : findText.getItems()) {
            Element e = doc.createElement("find"); //$NON-NLS-1$
            e.setTextContent(str);
            eFinds.appendChild(e);
            if (n++ > 30) {
               break;
            }
         }
         root.appendChild(eFinds);
      }
      catch (Exception e) {
      }
   }

   private void restoreFindStr(Element root)
   {
      try {
         NodeList finds = root.getElementsByTagName("find"); //$NON-NLS-1$
         for (int i = 0; i < finds.getLength(); i++) {
            if (finds.item(i) instanceof Element) {
               String str = ((Element)finds.item(i)).getTextContent();
               // Entries are inserted at their file position, and strings already in the list are
               // skipped.
               if (findText.indexOf(str) == -1)
                  findText.add(str, i);
            }
         }
      }
      catch (Exception e) {
      }
   }

   //******************************************************************
   /**
    * @param bFind
    *           - устанавливаем признак поиска записи
    */
   public void setFind(boolean bFind)
   {
      // Only stores the flag for isFind; nothing in this class reads it.
      this.bFindRecord = bFind;
   }

   public boolean isFind()
   {
      return bFindRecord;
   }

   public boolean isCyclic()
   {
      return bTblCyclic;
   }

   public void setFocus()
   {
      setActive();
   }

   public Combo getCntrl()
   {
      return findText;
   }

   private void saveFindStr(String str)
   {
      try {
         // Newlines are removed and the text trimmed. Strings shorter than two characters and
         // exact duplicates are not stored, and new entries go to the top. Example: "  ab\n" is
         // stored as "ab", while "a" is ignored.
         str = str.replace("\n","").trim(); //$NON-NLS-1$
         if (str.length() > 1 && findText.indexOf(str) == -1) {
            findText.add(str, 0);
         }
      }
      catch (Exception e) {
      }
   }

   private void clearFilter()
   {
      try {
         // Clears the text and the grid's filter. If a script handler is registered, its function
         // is then called with no arguments; any failure is ignored.
         findText.setText(""); //$NON-NLS-1$
         myDpGrid.clearFilter();
         if (clearFilterHandler != null) {
            myDpGrid.getJsEng().callObjectMethod(
                     clearFilterHandler, clearFilterFunc, new Object[0]);
         }
      }
      catch (Exception e) {
      }
   }

   public void setClearFilterHandler(Object obj, String func)
   {
      clearFilterHandler = obj;
      clearFilterFunc = func;
   }

   public void cancel()
   {
      try {
         // Stops a scheduled instant search that has not run yet.
         if (findJob != null) {
            findJob.cancel();
         }
      }
      catch (Exception e) {
      }
   }

   public void setGridAcvtiveCol()
   {
      try {
         // Follows the grid's active column only when that option is on and the user is not typing
         // in the search combo.
         if (bActiveCol && !findText.isFocusControl()) {
            selCol = myDpGrid.getActiveCol();
            if (comboFields != null && !comboFields.isDisposed()) {
               comboFields.select(selCol + 1);
            }
         }
      }
      catch (Exception e) {
      }
   }

   public void setFindField(int nField)
   {
      // Applies only while the chooser is on all fields (index 0) or has no selection, so an
      // explicit user choice is kept. nField 2 selects combo entry 3.
      if (nField >= 0 && (comboFields != null)
               && !comboFields.isDisposed()
               && comboFields.getSelectionIndex() <= 0) {
         comboFields.select(nField + 1);
         selCol = nField;
      }
   }

   /** Возвращает индекс поля учитывая, что элемент 0 - все поля */
   public int getFindField()
   {
      // 0 without a chooser, which matches the all-fields entry.
      if (comboFields == null || comboFields.isDisposed()) {
         return 0;
      }
      return comboFields.getSelectionIndex();
   }

   public String getFindFieldName()
   {
      if (comboFields == null || comboFields.isDisposed()) {
         return ""; //$NON-NLS-1$
      }
      return comboFields.getText();
   }
}
