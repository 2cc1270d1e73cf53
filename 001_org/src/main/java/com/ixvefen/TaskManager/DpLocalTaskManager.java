/*
 * Keeps three XML task lists in one directory (current, executed and not executed), loads each
 * into a DOM document, and mirrors the current tasks in a map keyed by task ID. Tasks are
 * scheduled on a DpTaskExecutor at a time counted in whole minutes since the epoch. Adds, edits,
 * deletes and status changes rewrite the affected XML file at once. They can also notify an
 * optional script handler through JSEngine. The constructor registers itself as the shared static
 * instance. start() reloads the files from disk and reschedules every current task, and stop()
 * halts the executor and saves all three documents.
 */
package com.ixvefen.TaskManager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.JSEngine.JSEngine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpLocalTaskManager {

    /**
     * Static, so it is shared by every instance; only start and stop change it.
     */
    private static boolean running = false;
    /**
     * Assigned in the constructor, so it always holds the most recently constructed manager; it is
     * null until the first construction.
     */
    private static DpLocalTaskManager ltm = null;

    /**
     * Status codes used by the switches below and passed to the handler; NOT_EXECUTED and STOPED
     * both map to the not-executed file.
     */
    private final int NOT_EXECUTED = 0;
    private final int EXECUTED = 1;
    private final int CURRENT = 2;
    private final int STOPED = 3;
    private final int DELETE = 4;
    private static final String fileCurrentTask = "currentTask.xml";
    private static final String fileExecutedTask = "executedTask.xml";
    private static final String fileNotExecutedTask = "notExecutedTask.xml";
    private String dirTask = null;
    private boolean isLoadFile = false;
    /**
     * Holds one task per ID, built from the child elements of actualTask; it is rebuilt by
     * prepareRun and fillTask.
     */
    private HashMap<String, DpMTask> currentTask = null; // текущие задачи по ID
    /**
     * Each root element and its document stay null until loadTaskFiles opens all three files.
     */
    private Element actualTask = null;
    private Document documentAT = null;
    private Element execTask = null;
    private Document documentET = null;
    private Element notExecTask = null;
    private Document documentNET = null;
    private DpTaskExecutor taskExecutor = null;
    private JSEngine jsEng = new JSEngine();

    /**
     * When this is null, callAnswerOnTask and changeStatusTask skip the script notification.
     */
    private Object objAnswerOnTask = null;
    private String funcAnswerOnTask = null;
    private String useUser = null;

    /**
     * If the path is an existing file, its parent directory is used; a missing directory is
     * created and made writable for all users. The files are loaded and the map filled, but
     * nothing is scheduled until start() is called.
     */
    public DpLocalTaskManager(String dirTask) {
        this.dirTask = (getDir(dirTask) != null) ? getDir(dirTask) : new File(dirTask).getAbsolutePath();
        File dir = new File(this.dirTask);
        if (!dir.exists()) {
            dir.mkdirs();
            dir.setWritable(true, false);
        }
        ltm = this;
        loadTaskFiles();
        taskExecutor = new DpTaskExecutor(this);
        useUser = DebetApp.getDefault().getUserName();
        prepareRun();
    }

    /**
     * The dirTask argument is ignored once an instance exists.
     */
    public static DpLocalTaskManager getInstance(String dirTask) {
        if (ltm == null) {
            new DpLocalTaskManager(dirTask);
        }
        return ltm;
    }

    private void prepareRun() {
        currentTask = new HashMap<String, DpMTask>();
        fillTask();
    }

    /**
     * Clears the executor and reloads the documents from disk, so any in-memory DOM change that
     * was not saved is replaced. Cyclic tasks are scheduled at their next occurrence that is not
     * in the past; one-shot tasks are scheduled at their stored time.
     */
    public void start() {
        taskExecutor.removeAllTasks();
        loadTaskFiles();
        prepareRun();
        DpMTask task = null;
        for (String ID : currentTask.keySet()) {
            task = currentTask.get(ID);
            if (task.isCyclic()) {
                taskExecutor.addTask(getActualExecTimeInMinutes(task), task);
            } else {
                taskExecutor.addTask(task.getTimeInMinutes(), task);
            }
        }
        running = true;
        taskExecutor.run();
    }

    public void stop() {
        taskExecutor.stop();
        DebetApp.saveXml(documentAT, dirTask + "/" + fileCurrentTask);
        DebetApp.saveXml(documentET, dirTask + "/" + fileExecutedTask);
        DebetApp.saveXml(documentNET, dirTask + "/" + fileNotExecutedTask);
        running = false;
    }

    public static boolean isRun() {
        return running;
    }

    public static String getStatus() {
        if (isRun()) {
            return "DpLocalTaskManager is run";
        }
        return "DpLocalTaskManager is not run";
    }

    /**
     * "DEL" deletes the task. "EDIT", or any action whose task ID is already current, edits it, so
     * an "ADD" for a known ID becomes an edit. Any other action for a new ID does nothing.
     * Exceptions are only printed.
     */
    public void addTask(DpMTask task, String action) {
        try {
            if (action.equalsIgnoreCase("DEL")) {
                deleteTask(task);
            } else {
                if (action.equalsIgnoreCase("EDIT") || isEdit(task)) {
                    editTask(task);
                } else if (action.equalsIgnoreCase("ADD")) {
                    DpMTask cloneTask = task.clone();
                    // A one-shot task whose minute has already passed goes straight into the
                    // not-executed file and is never scheduled.
                    if (!isActualTime(cloneTask) && !cloneTask.isCyclic()) { // Если задача истекла, записываем ее в список невыполненных задач
                        cloneTask.setReason(DebetApp.UR("Перевищено час виконання|Превышено время выполнения"));
                        notExecTask.appendChild(documentNET.adoptNode(cloneTask.getMainElement()));
                        DebetApp.saveXml(documentNET, dirTask + "/" + fileNotExecutedTask);
                        callAnswerOnTask("ADD", cloneTask, NOT_EXECUTED);
                    } else { // Иначе заносим ее в список текущих задач
                        Element newElem = null;
                        if (cloneTask.isCyclic()) {
                            newElem = (Element) actualTask.appendChild(documentAT.adoptNode(cloneTask.getMainElement()));
                        } else {
                            newElem = (Element) actualTask.appendChild(documentAT.adoptNode(cloneTask.getMainElement()));
                        }
                        DebetApp.saveXml(documentAT, dirTask + "/" + fileCurrentTask);
                        // The handler receives the caller's task here, not the clone.
                        callAnswerOnTask("ADD", task, CURRENT);
                        // The map entry is loaded from the element just adopted into documentAT,
                        // while the executor receives cloneTask.
                        currentTask.put(cloneTask.getID(), DpMTask.loadFromElement(newElem));
                        taskExecutor.addTask(getActualExecTimeInMinutes(cloneTask), cloneTask);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("DpLocalTaskManager.addTask: " + e.getMessage());
        }
    }

    private boolean isEdit(DpMTask task) {
        return currentTask.containsKey(task.getID());
    }

    /**
     * The ID must already be in currentTask. The lock uses the schedule time computed from the
     * stored task before copyFrom overwrites it; the task is then rescheduled at its new time.
     */
    private void editTask(DpMTask task) {
        String ID = task.getID();
        //Прерываем выполнение
        taskExecutor.lockTask(getActualExecTimeInMinutes(currentTask.get(ID)), ID);
        currentTask.get(ID).copyFrom(task);
        DebetApp.saveXml(documentAT, dirTask + "/" + fileCurrentTask);
        DpMTask newTask = currentTask.get(ID).clone();
        callAnswerOnTask("EDIT", newTask, CURRENT);
        //Добавляем задачу
        taskExecutor.addTask(getActualExecTimeInMinutes(newTask), newTask);
    }

    /**
     * The lock time is computed from the passed task, not the stored one. A missing ID makes
     * currentTask.get return null and the removal throws; addTask catches it.
     */
    private void deleteTask(DpMTask task) {
        String ID = task.getID();
        taskExecutor.lockTask(getActualExecTimeInMinutes(task), ID);
        //Удаляем из списка текущих задач
        actualTask.removeChild(currentTask.get(ID).getMainElement(false));
        currentTask.remove(ID);
        DebetApp.saveXml(documentAT, dirTask + "/" + fileCurrentTask);
        int status = DELETE;
        // Остановленные или незавершенные задачи заносим в список невыполненных
        if (task.isStoped() || !task.getFrom().equalsIgnoreCase(task.getTo())) {
            status = STOPED;
            task.setTimeDelete(new Date());
            notExecTask.appendChild(documentNET.adoptNode(task.getMainElement()));
            DebetApp.saveXml(documentNET, dirTask + "/" + fileNotExecutedTask);
        }
        callAnswerOnTask("DEL", task, status);
    }

    public void changeStatusTask(int status, String ID) {
        // An empty reason leaves the task's stored reason unchanged.
        changeStatusTask(status, ID, "");
    }

    /**
     * Runs outside the try block, so an unknown ID throws to the caller. The clone becomes the
     * history record of this run. A status other than NOT_EXECUTED or EXECUTED writes no history
     * entry, but the current file is still saved and the handler is still called.
     */
    public void changeStatusTask(int status, String ID, String reason) {
        DpMTask dpMTask = currentTask.get(ID); //получаем элемент из списка текущих задач
        DpMTask cloneTask = dpMTask.clone(); // клонируем его
        if (!reason.equals("")) {
            cloneTask.setReason(reason);
        }
        // Записываем время выполнения задачи
        Date timeExec = new Date();
        cloneTask.setExecTime(timeExec);
        // Если задача одноразовая, удаляем ее из списка текущих задач
        if (!dpMTask.isCyclic()) {
            actualTask.removeChild(dpMTask.getMainElement(false));
            currentTask.remove(ID);
        } else {
            // Иначе запоминаем время выполнения и планируем следующий запуск
            dpMTask.setLastTimeExec(timeExec);
            // The next run is computed from the last execution time just set, one period ahead.
            taskExecutor.addTask(getNextExecTimeInMinutes(dpMTask), dpMTask.clone());
        }
        try {
            switch (status) {
                case NOT_EXECUTED:
                    notExecTask.appendChild(documentNET.adoptNode(cloneTask.getMainElement()));
                    DebetApp.saveXml(documentNET, dirTask + "/" + fileNotExecutedTask);
                    break;
                case EXECUTED:
                    execTask.appendChild(documentET.adoptNode(cloneTask.getMainElement()));
                    DebetApp.saveXml(documentET, dirTask + "/" + fileExecutedTask);
                    break;
            }
            DebetApp.saveXml(documentAT, dirTask + "/" + fileCurrentTask);
            if (objAnswerOnTask != null) {
                // The handler receives "EDIT" with a pair: the history record and a copy of the
                // task's current state.
                jsEng.callObjectMethod(objAnswerOnTask, funcAnswerOnTask, new Object[]{"EDIT", new Object[]{cloneTask, dpMTask.clone()}, status});
            }

        } catch (Exception e) {
            System.out.print("DpTaskManager: ");
            System.err.println(e.getLocalizedMessage());
        }
    }

    public DpTaskExecutor getExecutor() {
        return taskExecutor;
    }

    /**
     * Entries are grouped by ID, because the history files can hold several records for one ID.
     * Stopped tasks are skipped except when STOPED is requested; STOPED returns every not-executed
     * entry. An unknown status gives an empty map.
     */
    public HashMap<String, Vector<DpMTask>> getTasks(int status) {
        Element root = null;
        switch (status) {
            case NOT_EXECUTED:
            case STOPED:
                root = notExecTask;
                break;
            case EXECUTED:
                root = execTask;
                break;
            case CURRENT:
                root = actualTask;
                break;
        }
        HashMap<String, Vector<DpMTask>> result = new HashMap<String, Vector<DpMTask>>();
        // Неизвестный статус или файлы задач не загружены
        if (root == null) {
            return result;
        }
        NodeList tasks = root.getChildNodes();

        for (int i = 0; i < tasks.getLength(); i++) {
            if (tasks.item(i) instanceof Element) {
                DpMTask task = DpMTask.loadFromElement((Element) tasks.item(i));
                // отсеиваем остановленные задачи
                if (task.isStoped() && status != STOPED) {
                    continue;
                }
                String id = task.getID();

                if (!result.containsKey(id)) {
                    result.put(id, new Vector<DpMTask>());
                }
                result.get(id).add(task);
            }
        }
        return result;
    }

    private void loadTaskFiles() {
        if (dirTask == null) {
            return;
        }
        String actualTaskFile = dirTask + "/" + fileCurrentTask;
        String execTaskFile = dirTask + "/" + fileExecutedTask;
        String notExecTaskFile = dirTask + "/" + fileNotExecutedTask;
        // Each check creates a missing file with an empty Tasks root. Because of short-circuiting,
        // a failed check stops the later files from being checked or created. The documents are
        // opened only when all three exist.
        if (existsFile(actualTaskFile) && existsFile(execTaskFile) && existsFile(notExecTaskFile)) {
            documentAT = DebetApp.openXmlFile(actualTaskFile);
            actualTask = documentAT.getDocumentElement();
            documentET = DebetApp.openXmlFile(execTaskFile);
            execTask = documentET.getDocumentElement();
            documentNET = DebetApp.openXmlFile(notExecTaskFile);
            notExecTask = documentNET.getDocumentElement();
            isLoadFile = true;
        }
    }

    private boolean existsFile(String fileName) {
        // пытаемся найти файл (полное его название с путем)
        File file = new File(fileName);
        if (file.exists()) {
            return true;
        }
        // Если файл не был найден, то создаем его пустым с корневым элементом Tasks
        return createXMLFile(fileName, "Tasks");
    }

    /**
     * Returns false when no document can be created; otherwise it returns the result of saveXml.
     */
    private boolean createXMLFile(String fileName, String rootName) {
        //создаем пустой DOM- Дерево при помощи DebetApp
        Document document = DebetApp.getDefault().createXmlDoc();
        if (document == null) {
            return false;
        }
        // создаем rootName и вставляем в дерево
        Element root = document.createElement(rootName);
        document.appendChild(root);
        // сохраняем документ
        return DebetApp.saveXml(document, fileName);

    }

    /**
     * Expired one-shot tasks are moved to the not-executed list, with their execution time set to
     * their scheduled time. Both files are then saved.
     */
    private void fillTask() {
        // файлы задач не загружены
        if (!isLoadFile) {
            return;
        }
        if (currentTask != null) {
            currentTask.clear();
        }
        // заносим узлы actualTask в текущие задачи, просроченные разовые переносим в невыполненные
        NodeList tasks = actualTask.getChildNodes();
        for (int i = 0; i < tasks.getLength(); i++) {
            if (tasks.item(i) instanceof Element) {
                Element eTask = (Element) tasks.item(i);
                DpMTask task = DpMTask.loadFromElement(eTask);
                if (!task.isCyclic() && !isActualTime(task)) {
                    DpMTask tmp = task.clone();
                    tmp.setReason("Превышено время выполнения");
                    tmp.setExecTime(tmp.getTime());
                    notExecTask.appendChild(documentNET.adoptNode(tmp.getMainElement()));
                    actualTask.removeChild(eTask);
                    // Removing the child shifts the next node into index i of the live NodeList,
                    // so the index is stepped back to avoid skipping it.
                    i--;
                    continue;
                }
                currentTask.put(task.getID(), task);
            }
        }
        DebetApp.saveXml(documentAT, dirTask + "/" + fileCurrentTask);
        DebetApp.saveXml(documentNET, dirTask + "/" + fileNotExecutedTask);
    }

    /**
     * The current time is truncated to the minute. At 10:15:40 the comparison uses 10:15:00, so a
     * task at 10:15 is still actual and a task at 10:14 is not.
     */
    private boolean isActualTime(DpMTask task) {
        Calendar calender = Calendar.getInstance();
        calender.set(Calendar.SECOND, 0);
        calender.set(Calendar.MILLISECOND, 0);
        if (calender.getTime().after(task.getTime())) {
            return false;
        }
        return true;
    }

    private long getActualExecTimeInMinutes(DpMTask task) {
        return getActualExecTime(task).getTime() / (1000 * 60);
    }

    /**
     * Cyclic tasks try candidates at their start time plus i periods, starting with i = 0, until
     * one is not before the current time. A candidate equal to the last execution is skipped.
     * Example: start 9:00, period 30, no last run, at 10:15:40. i = 0 gives 9:00, which has
     * passed. i = 1 steps 9:30, 10:00, 10:30, so the result is 10:30.
     */
    public Date getActualExecTime(DpMTask task) {
        if (!task.isCyclic()) {
            return task.getTime();
        }
        Calendar calender = Calendar.getInstance();
        calender.set(Calendar.SECOND, -1);
        calender.set(Calendar.MILLISECOND, 0);
        Date time = null;
        int i = 0;
        do {
            time = getNextExecTime(task, i);
            if (time.equals(task.getLastTimeExec())) {
                time = getNextExecTime(task, ++i);
            }
            if (!task.isCyclic()) {
                return task.getTime();
            }
            i++;
        } while (getCurrentTime().compareTo(time) > 0);
        return time;
    }

    private long getNextExecTimeInMinutes(DpMTask task) {
        return getNextExecTime(task).getTime() / (1000 * 60);
    }

    public Date getNextExecTime(DpMTask task) {
        return getNextExecTime(task, 1);
    }
    
    /**
     * The period is in minutes. The base is the last execution time, or the start time if there
     * has been none. While the result is before the current time it advances by period × iter;
     * with iter = 0 the base is returned unchanged. Example: last 10:00, period 15, iter 1, at
     * 10:40: 10:15, 10:30, then 10:45.
     */
    private Date getNextExecTime(DpMTask task, int iter) {
        long iPeriod = (long) task.getPeriod() * 60L * 1000L;
        Date lastTime = task.getLastTimeExec();
        if (lastTime == null) {
            lastTime = task.getTime();
        }
        Date ret = new Date(lastTime.getTime() + iPeriod * iter);
        while (iter > 0 && getCurrentTime().compareTo(ret) > 0) { //Продолжаем искать, пока текущая дата после сгенерированной
            ret = new Date(ret.getTime() + iPeriod * iter);
        }
        return ret;
    }

    private Date getCurrentTime() {
        Calendar calender = Calendar.getInstance();
        // The lenient Calendar turns second -1 into the last second of the previous minute. At
        // 10:15:40 this gives 10:14:59, so a time in the current minute does not count as passed.
        calender.set(Calendar.SECOND, -1);
        calender.set(Calendar.MILLISECOND, 0);
        return calender.getTime();
    }

    /**
     * Returns null for a path that does not exist, and the constructor then falls back to that
     * path's absolute form.
     */
    private String getDir(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            return file.getAbsolutePath();
        }
        if (file.isFile()) {
            return file.getParentFile().getAbsolutePath();
        }
        return null;
    }

    private void callAnswerOnTask(String type, DpMTask task, int status) {
        if (objAnswerOnTask != null) {
            jsEng.callObjectMethod(objAnswerOnTask, funcAnswerOnTask, new Object[]{type, task, status});
        }
    }

    /**
     * Only one handler is kept; a new call replaces the previous one.
     */
    public void addAnswerOnTask(Object handler, String sFunc) {
        objAnswerOnTask = handler;
        funcAnswerOnTask = sFunc;
    }

    public void clearAnswerOnTask() {
        objAnswerOnTask = null;
        funcAnswerOnTask = null;
    }

    /**
     * Only a name that differs, ignoring case, restarts the manager: stop saves the files, and
     * start reloads and reschedules them. The same name returns true without restarting, and a
     * null or empty name returns false.
     */
    public boolean setCurrentUser(String userName) {
        if (userName != null && !userName.equals("")) {
            if (!useUser.equalsIgnoreCase(userName)) {
                useUser = userName;
                stop();
                prepareRun();
                start();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null until a manager has been constructed.
     */
    public static DpLocalTaskManager getDefault() {
        return ltm;
    }
}
