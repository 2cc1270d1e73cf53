/*
 * Records and replays user-interface tests for the application's dialogs, grids, trees and tables.
 * In write mode (bWrite) it saves each dialog's or grid's parameters through TestXmlBuilder, and
 * saves reference ("etalon") snapshots of database tables. In replay mode it reads the saved
 * per-step XML back, fills controls, fires menus and synthetic key events, and has DBTester
 * compare live tables against the etalons. Progress is tracked as a dotted step such as "3.2.1",
 * which maps both to a step_3_2_1 element in steplist.xml and to the nested directory 3/3_2/3_2_1.
 * Most methods share the fields step, currDir, currDlg, stepMap and dlgVec. setStep must run
 * whenever the step changes, because it recomputes currDir and recreates the DB tester. Problems
 * are collected in the errors map and in errors.txt.
 */
package org.ixvefen.tester;

import com.lowagie.text.Table;

import de.kupzog.ktable.KTable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.ixvefen.AlexL.DpGrid.DpGrid;
import org.ixvefen.AlexL.JDBCManager.DBTester;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.DpButton;
import org.ixvefen.DebetApp.DpControls.DpCheck;
import org.ixvefen.DebetApp.DpControls.DpCombo;
import org.ixvefen.DebetApp.DpControls.DpDate;
import org.ixvefen.DebetApp.DpControls.DpRsTree;
import org.ixvefen.DebetApp.DpControls.DpTable;
import org.ixvefen.DebetApp.DpControls.DpTextEx;
import org.ixvefen.DebetApp.DpToolItem;
import org.ixvefen.DebetApp.DpXMLDialog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.update.standalone.InstallCommand;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebTest {
    /**
     * Dialog being replayed; formEdit, presOk and close read this field rather than a parameter,
     * so it must be set (run does this) before they are called.
     */
    DpXMLDialog dialog;
    TestXmlBuilder xmlBldr;
    /**
     * Path of steplist.xml, the XML tree whose nested step_* elements describe every recorded
     * step.
     */
    String listName;
    String testName;
    String testDir;
    String currDir;
    /**
     * Normalised name of the innermost open dialog (slashes turned into dots); it names the DB
     * tester and is the key for stepMap lookups.
     */
    String currDlg;
    String mode = "ADD";
    /**
     * Current step in dotted form; setStep turns any "_" into "." before storing it.
     */
    String step = "1";
    String sOneStep = "0";
    boolean bWrite = false; // получение действительных данных
    boolean bStep = true;
    boolean bReWrite = false;
    boolean bShowMsg = false;
    boolean bAuto = false;
    boolean bTestDlg = false;
    /**
     * Set by stop(); replay entry points, refresh and closeDlg return early once it is true.
     */
    boolean bStop = false;
    /**
     * Keyed by the reporting method (or by step, or by test name and number), so a later error
     * from the same source overwrites the earlier one.
     */
    HashMap <String, String> errors = new HashMap <String, String>();
    ArrayList <String> arrIgnoreFields = new ArrayList <String>();
    /**
     * Dialog name to the step it was opened at, used to return to that step when the dialog
     * closes; in replay it is also filled from steplist ids by fillStepMap.
     */
    HashMap <String, String> stepMap = new HashMap <String, String>();
    /**
     * Stack of open dialog names in opening order; stepClose(String) pops a name and falls back to
     * the last remaining one.
     */
    Vector <String> dlgVec = new Vector <String>();
    /**
     * Dialog file names that stepOpen skips, compared without regard to case.
     */
    ArrayList <String> arrIgnoreDlg = new ArrayList <String>();
    HashMap <String, String> btnMap = new HashMap <String, String>();

    /**
     * A null testName is replaced by the last path component of testDir, and testDir then becomes
     * the test's own folder. Example: path "/t" and name "pay" give testDir "/t/pay" and listName
     * "/t/pay/steplist.xml".
     */
    public DebTest(String testName, String testPath, Boolean isWrite) {
        bWrite = isWrite;
        if(testPath != null)
            testDir = testPath;
        if(testName == null)
            testName = new File(testDir).getName();
        this.testName = testName;
        testDir += "/" + testName;
        currDir = testDir;
        listName = testDir + "/steplist.xml";
        // Mode "new" stops init from writing a step-list entry for the test itself.
        init(testName, "new", null);
        // Truncates errors.txt and message.txt, so every run starts with empty logs.
        createFile(getFileErrors());
        createFile(getFileMsg());
    }

    public boolean init(String sName) {
        return init(sName, "", "");
    }

    /**
     * Prepares the current step for recording or replay: in write mode it creates a new XML
     * builder and records a list entry, then it recomputes currDir from the step, rebuilds the DB
     * tester and makes sure the tables folder exists. It returns false in replay when that folder
     * is missing, or on any exception (logged under DebTest.init).
     */
    public boolean init(String sName, String sMode, String sText) {
        try {
            Boolean bNew = false;
            if(sMode != null)
                bNew = sMode.equals("new");
            // Names containing these markers are accepted without touching directories or the
            // tester.
            if(sName.contains("testApi") || sName.contains("l_testresults"))
                return true;
            if(isWrite()) {
                xmlBldr = new TestXmlBuilder(this);
                // A "new" entry gets no list record; every other mode records the name, mode and
                // text.
                if(!bNew)
                    xmlBldr.saveList(sName, sMode, "", "", sText);
            }
            currDir = testDir + "/" + getStepDir();
            createDBTester();
            File testDir = new File(getTblDir());
            // In replay a missing tables folder means nothing was recorded for this step; only
            // write mode may create it.
            if((!testDir.isDirectory()) && !isWrite())
                return false;
            testDir.mkdirs();
            // The second argument false grants write access to all users, not just the owner.
            testDir.setWritable(true, false);
            return true;
        } catch(Exception e) {
            errors.put("DebTest.init", sName + ":" + e.toString());
            System.err.println("DebTest.init: " + e.toString());
            return false;
        }
    }

    public void createFile(String sFile) {
        File file = new File(sFile);
        try {
            if(file.exists())
                file.delete();
            file.createNewFile();
        } catch(IOException e) {
            errors.put("DebTest.createFile", sFile + ":" + e.toString());
            System.err.println("DebTest.createFile: " + e.toString());
        }
    }

    /**
     * Builds the nested directory path for the step, one level per dotted part. Example: step
     * "3.2.1" becomes "3_2_1", split into [3,2,1], which gives "3", then "3/3_2", then
     * "3/3_2/3_2_1". A single step "4" stays "4".
     */
    private String getStepDir() {
        String sDir = getStep().replace(".", "_");
        String[] arrStep = sDir.split("_");
        if(sDir.contains("_")) {
            sDir = sDir.substring(0, sDir.indexOf("_"));
            String currDir = sDir;
            for(int i = 1; i < arrStep.length; i++) {
                currDir += "_" + arrStep[i];
                sDir += "/" + currDir;
            }
        }
        return sDir;
    }

    /**
     * Replays one dialog: it fills controls from the saved file, then confirms or closes the
     * dialog. If filling throws, the task is closed and the dialog is shut before closeDlg runs;
     * closeDlg then returns early because the shell is disposed.
     */
    public void run(DpXMLDialog dlg) {
        if(isWrite() || bStop)
            return;
        dialog = dlg;
        if(isWrite()) {
            saveParam(dlg);
            return;
        }
        try {
            formEdit(dlg);
        } catch(Exception e) {
            errors.put("DebTest.run(DpXMLDialog)", e.toString());
            System.err.println("DebTest.run(DpXMLDialog) - " + e.toString());
            dialog.getTask().onClose();
            dialog.close();
        }
        closeDlg(dlg);
        dialog = null;
    }

    /**
     * Write-mode dispatcher that records a user action on the given control. Most branches advance
     * the step and call init, so each action gets its own step folder. Replay mode does nothing
     * here.
     */
    public void run(Object oCtrl, String sMode) {
        if((oCtrl instanceof DpGrid) && isWrite()) {
            DpGrid grid = (DpGrid)oCtrl;
            getNextStep();
            init(grid.getData("ID").toString(), sMode, "");
            run(grid, false, grid.getTable().getRowID(), sMode, "");
        }
        // For a tree, nothing is recorded when both the selection and the menu mode equal what the
        // current step already holds.
        if((oCtrl instanceof DpRsTree) && isWrite()) {
            DpRsTree tree = (DpRsTree)oCtrl;
            String treeSel = tree.getSelected();
            if(treeSel == null)
                treeSel = "";
            if(treeSel.equals(getTreePos()) && sMode.equals(getMenuMode()))
                return;
            // Saves the selection on the current step first, then advances and records the new
            // step with the mode. With an empty mode the step is rolled back afterwards, so a bare
            // selection does not use up a step number.
            String currStep = getStep();
            getXmlBuilder().saveList("", "", "", treeSel, "");
            getNextStep();
            init("tree", sMode, "");
            getXmlBuilder().saveList("", sMode, "", treeSel, "");
            if(sMode.equals(""))
                setStep(currStep);
        }
        // A toolbar command opens a dialog: after the step advances, stepOpen registers the
        // command as the current dialog at that step.
        if((oCtrl instanceof DpToolItem) && isWrite()) {
            DpToolItem item = (DpToolItem)oCtrl;
            getNextStep();
            init(item.getCommand(), "", "");
            stepOpen(item.getCommand());
        }
        if((oCtrl instanceof Table) && isWrite()) {
            getNextStep();
            init("table", sMode, "");
        }
        // A string is treated as the dialog name being opened.
        if((oCtrl instanceof String) && isWrite()) {
            stepOpen((String)oCtrl);
        }
    }

    /**
     * Records or replays one grid action. bZaval selects the insert-or-edit path (zaval) instead
     * of running a menu. The table name is normalised, and empty or TMP_TEST_TBL names are
     * skipped.
     */
    public void run(DpGrid grid, boolean bZaval, Object rowID, String menuID, String treePos) {
        if(bStop || grid.getParent().isDisposed())
            return;
        String tblName = getEtalonName(grid.getTable().getTableName());
        if(tblName == null || tblName.equals("") || tblName.indexOf("TMP_TEST_TBL") != -1)
            return;
        if(isWrite()) {
            // A missing row id becomes 0, which later makes saveEtalon snapshot the row with the
            // highest FWID instead of a specific row.
            if(rowID == null) {
                rowID = 0;
            }
            String gridID = grid.getData("ID").toString();
            Integer fId = Integer.valueOf(rowID.toString());
            saveParam(grid, gridID, menuID, treePos);
            // On the zaval path only the parameters are recorded, with no table snapshot.
            if(bZaval)
                return;
            saveEtalon(grid, fId);
            return;
        }
        // Replay wraps the action in refresh calls before and after it.
        try {
            refresh();
            if(!bZaval)
                gridEdit(grid);
            else
                zaval(grid, tblName);
            refresh();
        } catch(Exception e) {
            errors.put("DebTest.run(DpGrid)", e.toString());
            System.err.println("DebTest.run(DpGrid) - " + e.toString());
        }
    }

    /**
     * Replays every child step of the current step against one control, then restores the current
     * step. Child elements are named "step_" plus the step, so substring(5) drops the prefix:
     * "step_3_2_1" gives "3_2_1", and setStep turns that into "3.2.1".
     */
    private void runByStep(Object oCtrl) {
        NodeList stepList = getStepList(getListName(), getStep());
        if(stepList == null) return;
        String currStep = getStep();
        for(int nStep = 0; nStep < stepList.getLength(); nStep++) {
            if(!(stepList.item(nStep) instanceof Element)) continue;
            Element eStep = (Element)stepList.item(nStep);
            String step = eStep.getNodeName().substring(5);
            setStep(step);
            if(oCtrl instanceof DpGrid) {
                DpGrid grid = (DpGrid)oCtrl;
                eStep.getAttribute("id");
                // Element.getAttribute returns an empty string for an absent attribute, so this
                // test passes for every child; gridEdit itself returns when the step has no grid
                // value.
                if(eStep.getAttribute("grid") != null) {
                    gridEdit(grid);
                }
            }
            if(oCtrl instanceof DpRsTree) {
                DpRsTree tree = (DpRsTree)oCtrl;
                if(eStep.getAttribute("id").equals("tree")) {
                    treeEdit(tree);
                }
            }
            if(oCtrl instanceof DpTable) {
                DpTable table = (DpTable)oCtrl;
                if(eStep.getAttribute("id").equals("table")) {
                    tableEdit(table);
                }
            }
        }
        setStep(currStep);
    }

    /**
     * Selects the recorded row in a plain table and runs the recorded menu command. It does
     * nothing when the step has no "grid" position.
     */
    public void tableEdit(DpTable table) {
        if(bStop || table.getCtrl().isDisposed()) return;
        // The "grid" attribute holds the row position as a numeric string.
        Object nPos = getStepPar("grid");
        if((nPos == null) || (nPos.equals(""))) return;
        refresh();
        String sMenuMode = getMenuMode();
        if(sMenuMode != null && !sMenuMode.equals(""))
            mode = sMenuMode;
        try {
            // A non-numeric position throws here; the exception is logged under DebTest.tableEdit.
            table.getCtrl().setSelection(Integer.valueOf((String)nPos));
            refresh();
            if(sMenuMode != null)
                table.menuRun(sMenuMode);
        } catch(Exception ex) {
            errors.put("DebTest.tableEdit", ex.toString());
            System.err.println("DebTest.tableEdit: " + sMenuMode + " - " + ex.toString());
        }
        refresh();
    }

    /**
     * Moves the grid cursor to the recorded row and runs the recorded menu mode on it. Any
     * non-empty mode is also copied into the mode field.
     */
    public void gridEdit(DpGrid grid) {
        if(bStop || grid.getParent().isDisposed())
            return;
        Object nPos = getStepPar("grid");
        if((nPos == null) || (nPos.equals("")))
            return;
        refresh();
        String sMenuMode = getMenuMode();
        if(sMenuMode != null && !sMenuMode.equals(""))
            mode = sMenuMode;
        try {
            setGridCursor(grid);
            refresh();
            setGridCursor(grid);

            // Mode "0" stands for a double click: the menu is shown through a mouse action and the
            // method returns without the final refresh.
            if(sMenuMode != null && sMenuMode.equals("0")) { // DBLCLICK
                grid.setMouseAction(0);
                grid.showMenu();
                return;
            }
            if(sMenuMode != null)
                grid.runGridMenu(sMenuMode);
        } catch(Exception ex) {
            errors.put("DebTest.gridEdit", ex.toString());
            System.err.println("DebTest.gridEdit: " + sMenuMode + " - " + ex.toString());
        }
        refresh();
    }

    /**
     * Reads the row position from the step's "grid" attribute and defaults to row 1 when it is
     * empty.
     */
    private void setGridCursor(DpGrid grid) {
        Object nPos = getStepPar("grid");
        int i = 1;
        if((nPos != null) && (!nPos.equals("")))
            i = Integer.valueOf((String)nPos);
        setGridCursor(grid, i);
    }

    /**
     * Focuses the grid, positions its table at the absolute row and then syncs the visible cursor
     * to it; the order matters because setCursor follows the table position.
     */
    private void setGridCursor(DpGrid grid, int nPos) {
        if(grid.getParent().isDisposed()) return;
        grid.setFocus();
        grid.getTable().setAbsolute(nPos);
        grid.setCursor();
    }

    /**
     * Selects the recorded tree node, then runs the tree menu only if the step recorded a mode.
     */
    public void treeEdit(DpRsTree tree) {
        String sMenuMode = getMenuMode();
        String sTreePos = getStepPar("tree");
        tree.onSelected(sTreePos);
        refresh();
        if(sMenuMode != null && !sMenuMode.equals("")) {
            tree.runTreeMenu(sMenuMode);
        }
        refresh();
    }

    public String getMenuMode() {
        return getStepPar("mode");
    }

    public String getTreePos() {
        return getStepPar("tree");
    }

    public String getStepPar(String sParName) {
        return getStepPar(sParName, getStep());
    }

    /**
     * Reads an attribute of the step's element in steplist.xml. The result is an empty string,
     * never null, when the file, the element or the attribute is missing.
     */
    public String getStepPar(String sParName, String step) {
        String sPar = "";
        Element eStep = getStepElement(step);
        if(eStep != null)
            sPar = eStep.getAttribute(sParName);
        return (sPar != null) ? sPar : "";
    }

    /**
     * Fills the dialog's controls from the values saved for its task in the current step folder,
     * replaying nested steps where a control needs them. The task's list is captured first and put
     * back at the end. When no saved file exists the dialog is closed and nothing is replayed.
     */
    public void formEdit(DpXMLDialog dlg) {
        if(bStop) return;
        DpXMLDialog curDlg = dlg;
        String sFile = getFullFileName(dlg.getTask().getTaskName());
        // Controls and the task list come from the dialog field, so run must have set it to this
        // dialog.
        HashMap <String, Object> ctrlMap = dialog.getDialogBuilder().getControlMap();
        Object list = dialog.getTask().getList();
        // Values come back as trimmed strings keyed by element name, which must match the control
        // keys.
        HashMap <String, Object> valMap = fromXml(sFile);
        if(valMap == null) {
            if(!dlg.getShell().isDisposed())
                dlg.close();
            return;
        }

        refresh();
        Object ctrl, val;
        for(String key: ctrlMap.keySet()) {
            val = valMap.get(key);
            ctrl = ctrlMap.get(key);
            // Missing values, empty values and the placeholder "???" leave the control untouched.
            if((val == null) || (val == (Object)"") || (val.toString().equals("???"))) continue;

            if(ctrl instanceof DpRsTree) {
                DpRsTree tree = (DpRsTree)ctrl;
                tree.onSelected((String)val);
                runByStep(tree);
            }
            if(ctrl instanceof DpTextEx) {
                DpTextEx text = (DpTextEx)ctrl;
                if(!(text.isEnabled())) continue;
                // A saved key+"_btn" value is the step of the dialog that the field's button
                // opens, so the step is switched to it while the button is clicked and restored
                // afterwards.
                if(text.isIsButton() && (valMap.get(key + "_btn")) != null) {
                    String curStep = getStep();
                    setStep((valMap.get(key + "_btn")).toString());
                    text.onBtnClick();
                    setStep(curStep);
                }
                // The FSC and FSU pair is always set together through setSc, whichever of the two
                // keys is met first; normal text handling is skipped for them.
                if(isSchet(key)) {
                    setSc(ctrlMap, valMap, "FSC");
                    setSc(ctrlMap, valMap, "FSU");
                    continue;
                }
                // Only the code before a colon is entered, for example "12:Cash" becomes "12";
                // validation then runs as if the user pressed Enter.
                val = getCodFromContValue(val);
                text.setValue(val);
                runValid(curDlg, key);
            }
            if(ctrl instanceof DpDate) {
                DpDate date = (DpDate)ctrl;
                date.setValue(val);
            }
            // A combo first tries to read the value as a number, so "5" is set as the Double 5.0;
            // text that does not parse is passed on unchanged.
            if(ctrl instanceof DpCombo) {
                DpCombo combo = (DpCombo)ctrl;
                Double dblVal = null;
                try {
                    dblVal = Double.valueOf(val.toString());
                } catch(Exception e) {
                }
                // An Integer hits both this call and the Number call below, because the two tests
                // are separate statements.
                if(val instanceof Integer)
                    combo.setValue(((Number)val).intValue());
                if(val instanceof Number)
                    combo.setValue((Number)val);
                else
                if(dblVal instanceof Double)
                    combo.setValue(dblVal);
                else
                    combo.setValue(val);
            }
            // Only the exact string "true" checks the box; any other value unchecks it.
            if(ctrl instanceof DpCheck) {
                DpCheck check = (DpCheck)ctrl;
                if(val.equals("true")) {
                    val = true;
                } else
                    val = false;
                check.setValue(val);
            }
            if(ctrl instanceof DpTable) {
                DpTable table = (DpTable)ctrl;
                runByStep(table);
            }
            if(ctrl instanceof DpButton) {
                String curStep = getStep();
                setStep(((Object)valMap.get(key)).toString());
                setStep(curStep);
            }
        }
        refresh();
        // After the individual controls, steps recorded on the dialog's first grid are replayed.
        // When the dialog has no grid, runByStep only walks the steps.
        runByStep(getGrid(dlg));
        refresh();
        curDlg.getTask().setList(list);
    }

    /**
     * Keeps the text before the first colon. Example: "101:Sales" gives "101", while a value
     * without a colon is returned unchanged.
     */
    private Object getCodFromContValue(Object val) {
        if(val.toString().indexOf(":") != -1)
            val = val.toString().substring(0, val.toString().indexOf(":"));
        return val;
    }

    /**
     * Replays the insert-or-edit action. If the grid has a current row, the cursor moves to the
     * recorded row and the recorded menu runs; otherwise a synthetic Insert key adds a row. An
     * Enter key is sent last, unless the grid was disposed meanwhile.
     */
    public void zaval(DpGrid grid, String sName) {
        if(grid.getParent().isDisposed()) return;
        Event ent = presKey('E');
        Event ins = presKey('I');
        // Also moves the cursor when it returns true.
        boolean bSel = onGridSel(grid, sName);
        refresh();
        if(!bSel)
            ((KTable)grid.getTableControl()).notifyListeners(ins.type, ins);
        else
            gridEdit(grid);
        refresh();
        if(grid.getParent().isDisposed()) return;
        ((KTable)grid.getTableControl()).notifyListeners(ent.type, ent);
    }

    /**
     * Returns false for a missing table, an empty table or a table at end of file; otherwise it
     * moves the cursor to the step's row and returns true. sName is not used.
     */
    public boolean onGridSel(DpGrid grid, String sName) {
        if((grid.getTable() == null) || (grid.getTable().bIsEmpty) || (grid.getTable().IsEmpty()) || grid.getTable().isEOF())
            return false;
        setGridCursor(grid);
        return true;
    }

    /**
     * Same check, except that a null grid falls back to the dialog's first grid, and false is
     * returned when there is none.
     */
    public boolean onGridSel(DpXMLDialog dlg, DpGrid grid, String sId) {
        if(grid == null)
            grid = getGrid(dlg);
        if(grid == null)
            return false;
        if((grid.getTable() == null) || (grid.getTable().bIsEmpty) || (grid.getTable().IsEmpty()) || grid.getTable().isEOF())
            return false;
        setGridCursor(grid);
        return true;
    }

    /**
     * Finishes a replayed dialog. A form (any DpButton or a btnOk key) is confirmed through onOk,
     * and a null or false result is logged under the current step with the dialog caption. Other
     * dialogs are closed through onClose.
     */
    private void closeDlg(DpXMLDialog dlg) {
        if(bStop || dlg.getShell().isDisposed()) return;
        try {
            Boolean ret = true;
            // onOk's result is cast to Boolean; any other type throws and is logged under
            // DebTest.closeDlg.
            if(isForm(dlg)) {
                ret = (Boolean)dlg.getTask().onOk();
            } else
                dlg.getTask().onClose();
            if(ret == null || !ret)
                errors.put(getStep(), "save: " + dlg.getCaption());
            if(!dlg.getShell().isDisposed())
                dlg.close();
        } catch(Exception e) {
            errors.put("DebTest.closeDlg", e.toString());
            System.err.println("DebTest.closeDlg: " + e.toString());
        }
    }

    /**
     * Confirms the current dialog only when it is a form; it returns whether onOk was called.
     */
    public boolean presOk() {
        if(isForm(dialog)) {
            dialog.getTask().onOk();
            return true;
        } else
            return false;
    }

    /**
     * Builds a synthetic SWT key event from a one-letter code. An unknown letter yields a plain
     * KeyDown with keyCode 0.
     */
    public Event presKey(Character sName) {
        Event e = new Event();
        e.type = SWT.KeyDown;
        e.doit = true;
        e.stateMask = 0;
        switch(sName) {
        case 'E': // enter
            e.keyCode = SWT.CR;
            e.character = SWT.CR;
            break;
        case 'I': // ins
            e.keyCode = SWT.INSERT;
            break;
        case 'R': // f4
            e.keyCode = SWT.F4;
            break;
        case 'D': // del
            e.keyCode = SWT.DEL;
            break;
        case 'L': // key up, arrow down
            e.type = SWT.KeyUp;
            e.keyCode = SWT.ARROW_DOWN;
            break;
        case 'C': // alt + ins
            e.keyCode = SWT.INSERT;
            e.stateMask = SWT.ALT;
            break;
        // Tab sets the raw keyCode, detail and type values directly, which replaces the KeyDown
        // type set above.
        case 'T': // tab
            e.keyCode = 9;
            e.detail = 4;
            e.type = 31;
            break;
        }
        return e;
    }

    /**
     * Focuses the text control by three routes, then sends the tab event built by presKey('T') to
     * its widget.
     */
    public void ctrlTravel(DpTextEx text) {
        text.setFocus();
        text.getCtrl().setFocus();
        text.getCtrl().forceFocus();
        Event e = presKey('T');
        text.getCtrl().notifyListeners(e.type, e);
    }

    /**
     * Simulates Enter on a text control, then asks the dialog to validate it. IDs containing TXT,
     * TEXT or MCOD, in any case, are skipped; for example "edtTextName" is never validated.
     */
    public void runValid(DpXMLDialog dlg, String sID) {
        if((sID.toUpperCase().indexOf("TXT") != -1) || (sID.toUpperCase().indexOf("TEXT") != -1))
            return;
        if(sID.toUpperCase().indexOf("MCOD") != -1)
            return;
        Object ctrl = dlg.getDialogBuilder().getControl(sID);
        Event e = presKey('E');
        if(ctrl instanceof DpTextEx) {
            DpTextEx text = (DpTextEx)ctrl;
            text.setFocus();
            text.getCtrl().notifyListeners(e.type, e);
        }
        dlg.runValid(ctrl);
    }

    public void freeze(int sec) {
        try {
            // The long literal keeps the millisecond product from overflowing int for large second
            // counts.
            Thread.sleep(sec * 1000L);
        } catch(InterruptedException e) {
            System.err.println("DebTest.freeze: " + e.toString());
        }
    }

    /**
     * Reads a flat XML file into a map from each top-level child element's name to its trimmed
     * text. A later element with the same name replaces an earlier one.
     */
    public HashMap <String, Object> fromXml(String sFile) {
        HashMap <String, Object> valMap = new HashMap <String, Object>();
        // Null, rather than an empty map, tells callers that no file was recorded.
        if(!(new File(sFile)).exists())
            return null;
        Document doc = DebetApp.openXmlFile(sFile);

        Element list = doc.getDocumentElement();
        NodeList vars = list.getChildNodes();
        for(int i = 0; i < vars.getLength(); i++) {
            if(!(vars.item(i) instanceof Element))
                continue;
            Element var = (Element)vars.item(i);
            String sVarName = var.getNodeName();
            String sValue = var.getTextContent().trim();
            valMap.put(sVarName, sValue);
        }
        return valMap;
    }

    /**
     * Runs an install command inside a progress operation on the workbench window, with fork and
     * cancel enabled. Exceptions thrown by the command are swallowed; only invocation and
     * interruption failures print a stack trace. It does nothing after stop().
     */
    private void refresh() {
        if(bStop) return;
        try {
            DebetApp.getWindowConfigurer().getWindow().run(true, true, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        InstallCommand command =
                            new InstallCommand("", "", "", null, "false");
                        command.run(monitor);
                        command.applyChangesNow();
                    } catch(Exception e) {
                    }
                }

            });
        } catch(InvocationTargetException e) {
            e.printStackTrace();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    public DpXMLDialog getXmlDlg() {
        return dialog;
    }

    public void setDlg(DpXMLDialog dlg) {
        dialog = dlg;
    }

    public TestXmlBuilder getXmlBuilder() {
        return xmlBldr;
    }

    /**
     * Write mode only: saves the dialog's control values into the current step folder under the
     * task name, rebuilds the DB tester, and snapshots the dialog's first grid, if any.
     */
    public void saveParam(DpXMLDialog dlg) {
        if(!bWrite)
            return;
        String sFile = dlg.getTask().getTaskName();
        sFile = getFullFileName(sFile);
        xmlBldr = new TestXmlBuilder(this);
        xmlBldr.saveParam(dlg, sFile);
        createDBTester();
        DpGrid grid = getGrid(dlg);
        // Row id 0 makes saveEtalon snapshot the row with the highest FWID.
        if(grid != null)
            saveEtalon(grid, 0);
    }

    public void saveParam(DpGrid grid, String sName, String menuID, String treePos) {
        xmlBldr = new TestXmlBuilder(this);
        xmlBldr.saveParam(grid, sName, menuID, treePos);
    }

    public void saveEtalon(DpGrid grid) {
        Object rowId = grid.getTable().getRowID();
        saveEtalon(grid, rowId);
    }

    /**
     * Saves a snapshot of one table row as the etalon file in the tables folder. The row id must
     * be numeric text; a non-numeric id throws before the write-mode check.
     */
    public void saveEtalon(DpGrid grid, Object rowId) {
        Integer id = 0;
        if(rowId != null)
            id = Integer.valueOf(rowId.toString());
        String tableName = grid.getTable().getTableName();
        if(!bWrite || tableName == null)
            return;
        try {
            String sName = getEtalonName(tableName);
            String sFile = getFullEtalonName(sName);
            String sQuery = getSqlQuery(sName);
            // Example: id 17 on table "orders" gives "select * from ^orders where fwid = 17". TMP
            // tables and ANLTK are always taken whole.
            if((id != null) && (id != 0))
                sQuery = getSqlQuery(grid, id);
            xmlBldr = new TestXmlBuilder(this);
            // A null query, when the row lookup found nothing, saves no file.
            if(sQuery != null)
                xmlBldr.saveEtalon(sFile, sName, sQuery);
        } catch(Exception e) {
            System.err.println("DebTest.saveEtalon: " + e.toString());
        }
    }

    /**
     * Returns true when any control key equals btnOk (ignoring case) or any control is a DpButton.
     */
    public boolean isForm(DpXMLDialog dlg) { // если результат возвращает кнопка
        HashMap <String, Object> ctrlMap = dlg.getDialogBuilder().getControlMap();
        for(Iterator iterator = ctrlMap.keySet().iterator(); iterator.hasNext();) {
            String key = (String)iterator.next();
            Object ctrl = ctrlMap.get(key);
            if(key.equalsIgnoreCase("btnOk") || (ctrl instanceof DpButton))
                return true;
        }
        return false;
    }

    /**
     * Returns the first DpGrid met in HashMap iteration; with several grids, which one is found is
     * not fixed.
     */
    public DpGrid getGrid(DpXMLDialog dlg) {
        Object ctrl;
        DpGrid grid = null;
        HashMap <String, Object> ctrlMap = dlg.getDialogBuilder().getControlMap();
        for(String key: ctrlMap.keySet()) {
            ctrl = ctrlMap.get(key);
            if(ctrl instanceof DpGrid) {
                grid = (DpGrid)ctrl;
                break;
            }
        }
        return grid;
    }

    public void setBWrite(boolean bWrite) {
        this.bWrite = bWrite;
    }

    public boolean isWrite() {
        return bWrite;
    }

    public void close() {
        dialog.getTask().getSys().closeTest();
    }

    public String getFileName() {
        return currDlg;
    }

    /**
     * Builds the etalon file path in the tables folder. Example: "tmp_invoice_lines" has more than
     * 10 characters and contains "tmp", so it is cut to "tmp_invoic" and becomes
     * "<tables>/tmp_invoic.xml". The temp/tmp check is case-sensitive and runs before lowercasing.
     */
    public String getFullEtalonName(String sName) {
        if(((sName.indexOf("temp") != -1) || (sName.indexOf("tmp") != -1)) && (sName.length() > 10))
            sName = sName.substring(0, 10);
        sName = getFileName(sName);
        return getTblDir() + "/" + sName;
    }

    public String getFullFileName(String sName) {
        return currDir + "/" + getFileName(sName);
    }

    public String getFileName(File file) {
        return getFileName(file.getName());
    }

    /**
     * Normalises the name with getEtalonName and appends ".xml".
     */
    public String getFileName(String fileName) {
        fileName = getEtalonName(fileName);
        fileName += ".xml";
        return fileName;
    }

    /**
     * Reduces a path or label to a bare lowercase table name. Example: "Dlg/Acc.Orders.xml extra"
     * becomes "acc.orders.xml extra", then "acc.orders.xml" (cut at the space), then "acc.orders",
     * then "orders" (last dot segment). Null or empty input returns null.
     */
    public String getEtalonName(String sName) {
        if(sName == null || sName.equals("")) return null;
        sName = sName.trim();
        sName = sName.toLowerCase();
        // File.getName drops everything up to the last path separator.
        sName = new File(sName).getName();
        if(sName.indexOf(" ") != -1)
            sName = sName.substring(0, sName.indexOf(" "));
        if(sName.indexOf("^") != -1)
            sName = sName.substring(sName.indexOf("^") + 1);
        if(sName.endsWith(".xml"))
            sName = sName.substring(0, sName.length() - 4);
        if(sName.endsWith(".js"))
            sName = sName.substring(0, sName.length() - 3);
        if(sName.contains("."))
            sName = sName.substring(sName.lastIndexOf(".") + 1);
        return sName;
    }

    public String getEtalonName(DpXMLDialog dlg) {
        String sName = null;
        DpGrid grid = getGrid(dlg);
        if(grid != null)
            sName = grid.getTable().getTableName();
        return getEtalonName(sName);
    }

    /**
     * Opens the XML file named by the normalised name and returns the node name of its second
     * child node. bRun is not used. Errors are logged and give null.
     */
    public String getEtalonName(String file, boolean bRun) {
        String tblName = null;
        String sFile = getEtalonName(file);
        if(sFile == null)
            return null;
        try {
            Document doc = DebetApp.openXmlFile(sFile);
            Element dataset = doc.getDocumentElement();
            NodeList vars = dataset.getChildNodes();
            // Only the second child node is examined; if it is not an element, null is returned.
            if(vars.item(1) instanceof Element) {
                Element elem = (Element)vars.item(1); // main
                tblName = elem.getNodeName();
            }
        } catch(Exception e) {
            errors.put("DebTest.getTblName", e.toString());
            System.err.println("DebTest.getTblName: " + e.toString());
        }
        return tblName;
    }

    /**
     * Looks up one value in a flat XML file with the ID matched without regard to case. It returns
     * null when the file or the key is missing.
     */
    public String getPar(String sFile, String sID) {
        String sVal = null;
        try {
            HashMap <String, Object> valMap = fromXml(sFile);
            if(valMap == null)
                return sVal;
            Object val = valMap.get(sID);
            // When several keys differ only by case, the last one in iteration order wins.
            for(String key: valMap.keySet()) {
                if(key.equalsIgnoreCase(sID)) {
                    val = valMap.get(key);
                }
            }
            if(val != null)
                sVal = (String)val;
        } catch(Exception e) {
            errors.put("DebTest.getPar", e.toString());
            System.err.println("DebTest.getPar: " + e.toString());
        }
        return sVal;
    }

    public boolean isSchet(String sID) {
        if(sID.equalsIgnoreCase("FSC") || sID.equalsIgnoreCase("FSU"))
            return true;
        return false;
    }

    /**
     * Finds the control and the value for sID without regard to case, sets the value, then tabs
     * out of the control. If no control matches, ctrlTravel fails on null and the error is logged
     * under DebTest.setSc.
     */
    public void setSc(HashMap <String, Object> ctrlMap, HashMap <String, Object> valMap, String sID) {
        try {
            Object oSc, val;
            oSc = ctrlMap.get(sID);
            for(String key: ctrlMap.keySet()) {
                if(key.equalsIgnoreCase(sID)) {
                    oSc = ctrlMap.get(key);
                }
            }
            DpTextEx text = (DpTextEx)oSc;
            val = valMap.get(sID);
            for(String key: valMap.keySet()) {
                if(key.equalsIgnoreCase(sID)) {
                    val = valMap.get(key);
                }
            }
            if((text != null) && (val != null))
                text.setValue(val);
            ctrlTravel(text);
        } catch(Exception e) {
            errors.put("DebTest.setSc", e.toString());
            System.err.println("DebTest.setSc: " + e.toString());
        }
    }

    public String getCurrDir() {
        return currDir;
    }

    public String getMainDir() {
        return testDir;
    }

    public String getStep() {
        return step;
    }

    /**
     * Advances the step for a new action. With no step list file or no open dialog, the step is
     * left as it is. For a dialog not in stepMap, the last part is incremented (3.2 to 3.3). For a
     * registered dialog in write mode, a new child step is opened after the highest existing
     * child.
     */
    public String getNextStep() {
        if((getMap() == null) || (currDlg == null))
            return getStep();
        String currStep = getStep();
        String dlgName = new File(currDlg).getName();
        if(stepMap.get(dlgName) == null)
            setStep(getNextStep(currStep));
        else {
            // Example: step "3.2" with children step_3_2_1 and step_3_2_4 gives a maximum of 4, so
            // the new step is "3.2.5".
            String maxStep = getMaxStep(getStep());
            if(isWrite())
                setStep(currStep + "." + getNextStep(maxStep));
        }
        setTestTitle();
        return getStep();
    }

    /**
     * Increments the last dotted part. Examples: "7" gives "8", and "3.2" gives "3.3". A
     * non-numeric part throws NumberFormatException.
     */
    public String getNextStep(String currStep) {
        int nStep = 1;
        int p = currStep.lastIndexOf(".");
        if(p == -1)
            return Integer.valueOf(Integer.valueOf(currStep) + 1).toString();
        String step = currStep.substring(0, p + 1);
        nStep = Integer.valueOf(currStep.substring(p + 1)) + 1;
        step += Integer.valueOf(nStep).toString();
        return step;
    }

    /**
     * Registers a dialog as opened at the current step and makes it the current dialog. Names on
     * the ignore list, null names and empty names are skipped.
     */
    public void stepOpen(String sName) {
        if(sName == null || sName.equals("") || containKey(arrIgnoreDlg, new File(sName).getName()))
            return;
        // Slashes become dots, so stepMap keys and dlgVec entries use the same form as stepClose.
        sName = sName.replace("/", ".");
        init(sName);
        stepMap.put(sName, getStep());
        try {
            dlgVec.add(sName);
        } catch(Exception e) {
        }
        currDlg = sName;
    }

    /**
     * Returns to the dialog's step. After an EDIT, write mode saves the current row's etalon, and
     * auto replay compares that row against its etalon.
     */
    public void stepClose(DpGrid grid, String sMenuMode) {
        stepClose();
        if(sMenuMode.equals("EDIT")) {
            if(isWrite())
                saveEtalon(grid);
            else
            if(bAuto)
                testTable(grid, grid.getTable().getRowID());
        }
    }

    /**
     * Returns to the step the current dialog was opened at, or else to the parent of the current
     * step.
     */
    public void stepClose() {
        String step = stepMap.get(currDlg);
        if(step != null)
            setStep(step);
        else
            setStep(getParStep(getStep()));
    }

    /**
     * Closes a dialog, by default the current one: the step moves to the parent, the dialog is
     * removed from the map and the stack, and the previous dialog's step becomes current.
     */
    public void stepClose(String sName) {
        sName = (sName != null) ? sName.replace("/", ".") : null;
        if(sName == null || sName.equals(""))
            sName = currDlg;
        sName = sName.replace("/", ".");
        String step = stepMap.get(sName);
        try {
            setStep(getParStep(getStep()));
            stepMap.remove(sName);
            dlgVec.removeElement(sName);
            // When the stack is empty, lastElement throws and the exception is ignored, which
            // leaves the step at the parent and currDlg unchanged.
            currDlg = dlgVec.lastElement();
            step = stepMap.get(currDlg);
            if(step != null)
                setStep(step);
        } catch(Exception e) {
        }
        createDBTester();
    }

    /**
     * Write mode only: forgets all open dialogs and starts the next top-level step after the
     * highest one in steplist.xml.
     */
    public void stepClear() {
        if(!isWrite())
            return;
        stepMap.clear();
        dlgVec.clear();
        String step = getMaxStep();
        String nextStep = getNextStep(step);
        setStep(nextStep);
    }

    /**
     * Drops the last dotted part. Examples: "3.2.1" gives "3.2", "3_2" gives "3", and "4" stays
     * "4". Null or empty input uses the current step.
     */
    public String getParStep(String currStep) {
        if((currStep == null) || currStep.equals(""))
            currStep = step;
        currStep = currStep.replace("_", ".");
        if(currStep.contains("."))
            currStep = currStep.substring(0, currStep.lastIndexOf("."));
        return currStep;
    }

    public String getMaxStep() {
        return getMaxStep("");
    }

    /**
     * Returns the highest last number among the child step elements of parStep, or "0" when there
     * are none. Example: children step_2_1 and step_2_3 give "3". Names whose last part is not
     * numeric make Integer.valueOf throw.
     */
    public String getMaxStep(String parStep) {
        HashMap <String, String> stepMap = getMap(getListName(), parStep);
        String maxStep = "0";
        String step = "0";
        if(stepMap == null)
            return maxStep;
        for(String sName : stepMap.keySet()) {
            step = sName.substring(sName.lastIndexOf("_") + 1);
            if(Integer.valueOf(step) > Integer.valueOf(maxStep))
                maxStep = step;
        }
        return maxStep;
    }

    public void setBStep(boolean byStep) {
        bStep = byStep;
        setTestTitle();
    }

    public void setStep(String step, boolean reWrite) {
        setStep(step);
        bReWrite = reWrite;
    }

    /**
     * The order matters: currDir is updated before createDBTester so the tester points at the new
     * step's tables folder; the tester's counter is then reset to 1.
     */
    public void setStep(String step) {
        this.step = step.replace("_", ".");
        currDir = testDir + "/" + getStepDir();
        createDBTester();
        getDBTester().setStep(1);
        setTestTitle();
    }

    public boolean isStep() {
        return bStep;
    }

    public void setRewrite(boolean reWrite) {
        bReWrite = reWrite;
    }

    public void setMode(String sMode) {
        mode = sMode;
    }

    public HashMap <String, String> getMap() {
        return getMap(getListName(), "");
    }

    /**
     * Maps each child element name of parStep to its id attribute. It returns null when the list
     * file is missing and an empty map when the step element is not found. A parStep of "3.2" is
     * looked up as "step_3_2".
     */
    public HashMap <String, String> getMap(String listName, String parStep) {
        HashMap <String, String> hMap = new HashMap <String, String>();
        File testFile = new File(listName);
        if(!testFile.exists()) {
            // A name that does not exist as given is retried as an XML file under currDir.
            listName = getFullFileName(listName);
            if(listName != null)
                testFile = new File(listName);
        }
        if(!testFile.exists())
            return null;
        if(!parStep.equals("") && !parStep.contains("step"))
            parStep = "step_" + parStep.replace(".", "_");
        NodeList stepList = getStepList(listName, parStep);
        if(stepList == null) return hMap;
        for(int i = 0; i < stepList.getLength(); i++) {
            if(!(stepList.item(i) instanceof Element))
                continue;
            Element eStep = (Element)stepList.item(i);
            String sName = eStep.getNodeName();
            String sFile = eStep.getAttribute("id");
            hMap.put(sName, sFile);
        }
        return hMap;
    }

    public NodeList getStepList() {
        return getStepList(getListName(), "");
    }

    /**
     * The listName argument is not used; the element is always read from getListName()'s file.
     */
    public NodeList getStepList(String listName, String step) {
        Element eStep = getStepElement(step);
        if(eStep == null) return null;
        NodeList stepList = eStep.getChildNodes();
        return stepList;
    }

    /**
     * Parses steplist.xml on every call. An empty step returns the root element; otherwise the
     * first element named "step_" plus the underscored step, searched at any depth, is returned,
     * or null.
     */
    public Element getStepElement(String step) {
        if(!(new File(getListName())).exists())
            return null;
        String stepName = step.replace(".", "_");
        if(!stepName.equals("") && !stepName.contains("step"))
            stepName = "step_" + stepName;
        Document doc = DebetApp.openXmlFile(getListName());
        Element eTest = doc.getDocumentElement();
        if(step.equals(""))
            return eTest;
        Element eStep = null;
        // getElementsByTagName searches the whole subtree, so nested steps are found without
        // walking the levels.
        if((eTest.getElementsByTagName(stepName).item(0) instanceof Element))
            eStep = (Element)eTest.getElementsByTagName(stepName).item(0);
        return eStep;
    }

    public void fillStepMap() {
        fillStepMap(getStep());
    }

    /**
     * Replay only: fills stepMap from the children of the given step, so dialogs opened during
     * replay return to their recorded steps.
     */
    public void fillStepMap(String step) {
        if(isWrite()) return;
        Element eStep = getStepElement(step);
        if(eStep == null) return;
        fillStepMap(eStep.getChildNodes());
    }

    /**
     * Example: a child <step_3_2 id="acc.orders"> maps "acc.orders" to "3_2". Ids without a dot
     * are skipped.
     */
    public void fillStepMap(NodeList stepList) {
        if(isWrite()) return;
        for(int i = 0; i < stepList.getLength(); i++) {
            if(!(stepList.item(i) instanceof Element))
                continue;
            Element eSubStep = (Element)stepList.item(i);
            String stepName = eSubStep.getAttribute("id");
            if(stepName == null || stepName.equals("") || stepName.indexOf(".") == -1)
                continue;
            String subStep = eSubStep.getNodeName();
            subStep = subStep.replace("step_", "");
            stepMap.put(stepName, subStep);
        }
    }

    public String getMapName() {
        return getListName();
    }

    public void showMsg() {
        setShowMsg(true);
    }

    public void setShowMsg(boolean bShow) {
        bShowMsg = bShow;
    }

    public boolean isMsg() {
        return bShowMsg;
    }

    public void setDlgMode(Boolean isDlg) {
        bTestDlg = isDlg;
    }

    public Boolean isDlg() {
        return bTestDlg;
    }

    public String getListName() {
        return listName;
    }

    public boolean isMenuEdit(String sID) {
        if(sID.equalsIgnoreCase("ADD") || sID.equalsIgnoreCase("EDIT") || sID.equalsIgnoreCase("COPY"))
            return true;
        return false;
    }

    /**
     * Rewrites the main window title: any earlier test suffix is removed, then the test name is
     * appended, followed by the current step when step display is on.
     */
    public void setTestTitle() {
        String title = DebetApp.getDefault().getEclipse().getText();
        if(title.indexOf(": Тест") != -1)
            title = title.substring(0, title.indexOf(": Тест"));
        String step = "";
        if(isStep())
            step = DebetApp.UR(" - Крок | - Шаг ") + getStep();
        title = title.trim() + ": Тест " + testName + step;
        DebetApp.getDefault().getEclipse().setText(title);
    }

    public void clearTitle() {
        String title = DebetApp.getDefault().getEclipse().getText();
        if(title.indexOf(": Тест") != -1)
            title = title.substring(0, title.indexOf(": Тест"));
        DebetApp.getDefault().getEclipse().setText(title.trim());
    }

    public void setOneStep(String step) {
        sOneStep = step;
        setStep(step);
    }

    public String getOneStep() {
        return sOneStep;
    }

    /**
     * Halts replay by raising bStop and removes the test suffix from the window title.
     */
    public void stop() {
        bStop = true;
        clearTitle();
    }

    public boolean isStop() {
        return bStop;
    }

    public String getParFileName() {
        return getMainDir() + "/param.xml";
    }

    public void addIgnoreDlg(String dlgName) {
        arrIgnoreDlg.add(dlgName);
    }

    /**
     * Case-insensitive membership test; it returns false for a null or empty list.
     */
    public boolean containKey(ArrayList <String> arrKey, String sKey) {
        if(arrKey == null || arrKey.size() == 0)
            return false;
        for(String sName: arrKey) {
            if(sName.equalsIgnoreCase(sKey))
                return true;
        }
        return false;
    }

    /**
     * Gives a button outside any grid its own step and remembers that step under the button's id.
     */
    public void addBtn(String sId) { // кнопки вне гридов
        getNextStep();
        btnMap.put(sId, getStep());
    }

    public void testTable(DpGrid grid) {
        if(grid == null) return;
        testTable(grid.getTable().getTableName());
    }

    public void testTable(DpGrid grid, Object rowID) {
        String tblName = getEtalonName(grid.getTable().getTableName());
        String fileName = getFullEtalonName(tblName);
        testTable(tblName, fileName, rowID);
    }

    /**
     * Compares a table using the query stored in its etalon file, or a whole-table select if the
     * file holds none.
     */
    public void testTable(String sName) { // запрос из мета-xml
        String tblName = getEtalonName(sName);
        String fileName = getFullEtalonName(sName);
        String sQuery = getQueryFromXml(fileName, tblName);
        testTable(tblName, fileName, sQuery);
    }

    public void testTable(String sName, int rowID) {
        String tblName = getEtalonName(sName);
        String fileName = getFullEtalonName(sName);
        testTable(tblName, fileName, Integer.valueOf(rowID));
    }

    /**
     * Compares one row, or the whole table when rowID is null. Example: rowID 17 gives "select *
     * from ^orders where fwid=17".
     */
    public void testTable(String tblName, String fileName, Object rowID) {
        String sWhere = "";
        if(rowID != null)
            sWhere = " where fwid=" + Integer.valueOf(rowID.toString());
        String sQuery = "select * from ^" + tblName + sWhere;
        testTable(tblName, fileName, sQuery);
    }

    /**
     * Registers the query with the current DB tester, loads the etalon file and compares. A
     * failing comparison is logged under the table's name.
     */
    public void testTable(String tblName, String fileName, String sQuery) {
        if(tblName.indexOf("TMP_TEST_TBL") != -1 || tblName.equals("")) return;
        if(fileName == null)
            return;
        DBTester tester = getDBTester();
        tester.addTable(tblName, sQuery);
        tester.loadEtalon(fileName);
        try {
            tester.testTable(tblName);
        } catch(Exception e) {
            errors.put("DebTest.testTable: " + tblName, e.toString());
            System.err.println("DebTest.testTable: " + e.toString());
        }
    }

    /**
     * A name without a dot gets the "^" prefix. The query attribute of the first <main> element
     * replaces the default; an absent attribute yields an empty string.
     */
    public String getQueryFromXml(String fileName, String tblName) {
        if(tblName.indexOf(".") == -1)
            tblName = "^" + tblName;
        String sQuery = "select * from " + tblName;
        Document doc = DebetApp.openXmlFile(fileName);
        Element elem = doc.getDocumentElement();
        elem = (Element)elem.getElementsByTagName("main").item(0);
        if(elem != null)
            sQuery = elem.getAttribute("query");
        return sQuery;
    }

    public HashMap <String, String> getErrors() {
        return errors;
    }

    public int getSqlError() {
        return getErrors(null, true);
    }

    /**
     * Reads an errors file (errors.txt by default), counts and prints each non-blank line, and
     * copies the lines into the errors map. bView is not used. Returns the count, or 0 when the
     * file is missing.
     */
    public int getErrors(String sFile, boolean bView) {
        if(sFile == null)
            sFile = getFileErrors();
        File file = new File(sFile);
        String sErr = null;
        int nErr = 0;
        if(!file.exists()) return nErr;
        try {
            FileReader fr = new FileReader(sFile);
            BufferedReader br = new BufferedReader(fr);
            try {
                System.out.println("");
                while((sErr = br.readLine()) != null) {
                    if(sErr.equals(""))
                        continue;
                    nErr++;
                    System.out.println("ERROR " + nErr + " > " + sErr);
                    String testName = this.testName;
                    // A line such as "acc> bad value" is split into test name "acc" and message
                    // "bad value" (two characters are skipped after ">"). It is stored under the
                    // key "acc > 1".
                    if(sErr.indexOf(">") != -1) {
                        testName = sErr.substring(0, sErr.indexOf(">"));
                        sErr = sErr.substring(sErr.indexOf(">") + 2);
                    }
                    errors.put(testName + " > " + nErr, sErr);
                }
                br.close();
                System.out.println("");
            } catch(IOException e) {
                System.err.println("DebTest.getErrors: " + e.toString());
            }
        } catch(FileNotFoundException e) {
            errors.put("DebTest.getErrors", e.toString());
            System.err.println("DebTest.getErrors: " + e.toString());
        }
        return nErr;
    }

    /**
     * Builds the snapshot query for one row. TMP tables and ANLTK always return a whole-table
     * query. It returns null when getSnap returns null for the query.
     */
    public String getSqlQuery(DpGrid grid, Integer id) {
        String sName = getEtalonName(grid.getTable().getTableName());
        String sQuery = "select * from ^" + sName;
        if(sName.toUpperCase().indexOf("TMP") != -1 || sName.toUpperCase().equals("ANLTK")) {
            return sQuery;
        }
        if(id != null && id != 0)
            sQuery += " where fwid = " + id;
        if(DebetApp.getDefault().getSnap(sQuery, false) == null)
            return null;
        return sQuery;
    }

    /**
     * Builds a query for the table's row with the highest FWID; TMP tables and ANLTK are taken
     * whole. Null or unusable names return null.
     */
    public String getSqlQuery(String tableName) {
        if(tableName == null) return null;
        String sName = getEtalonName(tableName);
        if(sName == null) return null;
        String sQuery = "select * from ^" + sName;
        if(sName.toUpperCase().indexOf("TMP") != -1 || sName.toUpperCase().equals("ANLTK")) {
            return sQuery;
        }
        String sql = "select max(FWID) from ^" + sName;
        // The first item of the max(FWID) result is put straight into the where clause.
        Object id = DebetApp.getDefault().getSnap(sql, false).item(0);
        sQuery += " where fwid = " + id;
        return sQuery;
    }

    public Object getMaxId(DpGrid grid) {
        String sName = getEtalonName(grid.getTable().getTableName());
        return getMaxFwid(sName);
    }

    public Object getMaxFwid(String tblName) {
        String sql = "select max(FWID) from ^" + tblName;
        Object id = DebetApp.getDefault().getSnap(sql, false).item(0);
        return id;
    }

    /**
     * Replaces the database tester with a new one set up for the current step folder, dialog,
     * modes and error file. The previous tester's step counter is carried over.
     */
    public DBTester createDBTester() {
        int nTmpNum = 1;
        DBTester tester = DebetApp.getDefault().getDBManager().getTester();
        if(tester != null)
            nTmpNum = tester.getStep();
        tester = DebetApp.getDefault().getDBManager().createDBTester();
        tester.setDir(getTblDir());
        tester.setName((currDlg != null) ? currDlg : testName);
        tester.setBWrite(bWrite);
        tester.setAuto(bAuto);
        tester.setErrFile(getFileErrors());
        tester.setStep(getStep(), nTmpNum);
        // Ignored columns are applied only here, so ignoreField takes effect on the next
        // createDBTester.
        for(String field: arrIgnoreFields) {
            tester.excludeColumn(field);
        }
        return tester;
    }

    /**
     * Recreates the tester so the new auto flag reaches it.
     */
    public void setAuto(boolean isAuto) {
        bAuto = isAuto;
        createDBTester();
    }

    public boolean isAuto() {
        return bAuto;
    }

    /**
     * Example: currDir "/t/pay/3/3_2" gives "/t/pay/3/3_2/tables/", with the trailing slash.
     */
    public String getTblDir() {
        return currDir + "/" + getTblDirName() + "/";
    }

    public String getTblDirName() {
        return "tables";
    }

    public void ignoreField(String sColName) {
        arrIgnoreFields.add(sColName);
    }

    public ArrayList <String> getIgnoreFields() {
        return arrIgnoreFields;
    }

    public DBTester getDBTester() {
        return DebetApp.getDefault().getDBManager().getTester();
    }

    /**
     * Kept in the test's root folder, not in the step folder, so all steps share one file.
     */
    public String getFileErrors() {
        return testDir + "/" + "errors.txt";
    }

    public String getFileMsg() {
        return getMainDir() + "/" + "message.txt";
    }

    /**
     * Replay only: appends "<step> - <message>" to message.txt.
     */
    public void writeMsg(String sMsg) {
        if(isWrite()) return;
        String sFileMsg = getFileMsg();
        sMsg = getStep() + " - " + sMsg;
        writeToFile(sMsg, sFileMsg);
    }

    /**
     * Appends one line to the file, creating the file if needed. Newlines are turned into spaces
     * so each message stays on one line; any failure is ignored.
     */
    public void writeToFile(String sText, String sFile) {
        try {
            File file = new File(sFile);
            if(!file.exists()) file.createNewFile();
            FileWriter fw = new FileWriter(sFile, true);
            BufferedWriter bw = new BufferedWriter(fw);
            sText = sText.replaceAll("\n", " ");
            bw.write(sText);
            bw.newLine();
            bw.close();
        } catch(Exception e) {
        }
    }
}
