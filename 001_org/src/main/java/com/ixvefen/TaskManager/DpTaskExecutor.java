/*
 * Runs scheduled tasks on a background thread that checks the clock every 20 seconds. Callers
 * register tasks with addTask under a minute number (epoch milliseconds divided by 60000), may
 * reserve skips with lockTask, and then call run. On each check, the loop takes the tasks for the
 * current minute, starts one thread per task, and then drops that minute's tasks and locks. Each
 * task that is not skipped is cloned and passed to execute, and the result code goes to the task
 * manager.
 */
package com.ixvefen.TaskManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.widgets.Display;

public class DpTaskExecutor {
	private DebetApp app = DebetApp.getDefault();
	private DpLocalTaskManager taskManager = null;
	private HashMap<Long, Vector<DpMTask>> currentTask = null;
	/**
	 * Maps a minute number to a count, per task ID, of how many coming runs of that ID to skip.
	 */
	private HashMap<Long, HashMap<String, Integer>> lockTask = null;
	private boolean running = false;
	protected Thread mainThread = null;
	
	public DpTaskExecutor(DpLocalTaskManager tm) {
		taskManager = tm;
		currentTask = new HashMap<Long, Vector<DpMTask>>();
		lockTask = new HashMap<Long, HashMap<String,Integer>>();
	}
	
	public void addTask(long time, DpMTask task) {
		if (!currentTask.containsKey(time)) {
			currentTask.put(time, new Vector<DpMTask>());
		}
		currentTask.get(time).add(task);
	}

	public void removeAllTasks() {
		currentTask.clear();
		lockTask.clear();
	}

	/**
	 * Each call adds one skip for the ID in that minute. It returns false only if updating the map
	 * throws.
	 */
	public boolean lockTask(long time, String id) {
		try {
			if (!lockTask.containsKey(time)) {
				lockTask.put(time, new HashMap<String,Integer>());
			}
			HashMap<String,Integer> mapTask = lockTask.get(time);
			if (!mapTask.containsKey(id)) {
				mapTask.put(id, 1);
			} else {
				mapTask.put(id, mapTask.get(id) + 1);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
}

	public void run() {
		mainThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (running && DpLocalTaskManager.isRun()) {
					try {
						String sTime = (new Date()).getHours() + ":" + (new Date()).getMinutes();
						// Uses integer division, so every check within the same minute gets the
						// same key: 125,000 ms gives minute 2.
						long currentTime = (new Date()).getTime() / 60000;
						System.out.println("DpTaskWatcher(CHECK TASK): TIME= " + sTime);
						if (hasTaskOnTime(currentTime)) {
							for (final DpMTask task : currentTask.get(currentTime)) {
								final String ID = task.getID(); 
								// The lock is used up here, before the thread starts, so each
								// entry of the same ID uses one skip.
								final boolean locked = isLocked(currentTime, ID);
								Thread taskThread = new Thread(new Runnable() {
									@Override
									public void run() {
										if (locked) {
											System.out.println("DpTaskWatcher(LOCK TASK): ID=" + ID);
											return;
										}
										System.out.println("DpTaskWatcher(RUN TASK): ID=" + ID + " TIME= " + sTime);
										taskManager.changeStatusTask(execute(task.clone()), ID);
									}
								});
								try {
									taskThread.start();
								} catch (Exception e) {
									System.err.println("DpTaskWatcher(ERROR ON RUN TASK): ID=" + ID + ", ERROR: " + e.getMessage());
								}
							}
							// Removing the minute stops later checks within that same minute from
							// starting its tasks again.
							currentTask.remove(currentTime);
							lockTask.remove(currentTime);
						}
						// A 20-second sleep means each minute is checked at least once.
						Thread.sleep(20 * 1000);
					} catch (Exception e) {
						System.err.println("DpTaskWatcher(ERROR LISTENER): " + e.getMessage());
					}
				}
			}
		});
		// Must be set before start, because with running false the loop would exit at once.
		running = true;
		mainThread.start();
	}
	
	/**
	 * Returns EXECUTED as soon as the work is queued with asyncExec, before the task has run.
	 */
	public int execute(DpMTask task) {
		if (app == null) return DpTaskDistributor.NOT_EXECUTED;
		final 	DpMTask.DpTaskContent tcont = task.getTaskContent();
        Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
		        DpTask dpTask = new DpTask(app);
		        dpTask.setMenuMode(tcont.getPar());
		        dpTask.runTask(tcont.getType(), tcont.getCommand());	
			}
        });

        return DpTaskDistributor.EXECUTED;
	}
	
	public void stop() {
		if (currentTask != null) currentTask.clear();
		running = false;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	private boolean hasTaskOnTime(long time) {
		return currentTask.containsKey(time);
	}
	
	/**
	 * Uses up one skip. A count of 2 returns true and leaves 1. A count of 1 returns true and
	 * removes the entry. A count of zero or less removes the entry and returns false.
	 */
	private boolean isLocked(long time, String id) {
		HashMap<String,Integer> mapTask = lockTask.get(time);
		if (mapTask == null) return false;
		Integer count = mapTask.get(id);
		if (count == null) return false;
		if (count > 0 ) {
			count--;
			if (count > 0) mapTask.put(id, count);
			else mapTask.remove(id);
			return true;
		}
		else {
			mapTask.remove(id);
			return false;
		}
	}

}
