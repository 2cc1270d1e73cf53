/*
 * Groups tasks by a minute key and polls on a background thread every 20 seconds, running the
 * group whose key equals the current minute since the epoch and then dropping it. run starts the
 * loop and stop clears the flag, which the loop checks before each pass, so it ends after the
 * current sleep. Keys must be minutes since the epoch, as from DpMTask.getTimeInMinutes, or they
 * never match.
 */
package com.ixvefen.TaskManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class DpTaskWatcher {
	private DpLocalTaskManager taskManager = null;
	private HashMap<Long, Vector<DpMTask>> currentTask = null;
	private boolean running = false;
	
	public DpTaskWatcher(DpLocalTaskManager tm) {
		taskManager = tm;
		currentTask = new HashMap<Long, Vector<DpMTask>>();
	}
	
	/**
	 * Tasks due in the same minute share one Vector.
	 */
	public void addTask(long time, DpMTask task) {
		if (!currentTask.containsKey(time)) {
			currentTask.put(time, new Vector<DpMTask>());
		}
		currentTask.get(time).add(task);
	}
	
	public void run() {
		Thread mainThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (running) {
					try {
						// Integer division turns milliseconds into whole minutes; polling every 20
						// seconds normally checks each minute at least twice.
						long currentTime = (new Date()).getTime() / 60000;
						System.out.println("DpTaskWatcher(CHECK TASK): RUN");
						if (hasTaskOnTime(currentTime)) {
							for (final DpMTask task : currentTask.get(currentTime)) {
								Thread taskThread = new Thread(new Runnable() {
									@Override
									public void run() {
										System.out.println("DpTaskWatcher(RUN TASK): ID=" + task.getID());
										
									}
								});
								try {
									// Calling run() directly executes the body on the watcher
									// thread, one task after another.
									taskThread.run();
								} catch (Exception e) {
									System.err.println("DpTaskWatcher(ERROR ON RUN TASK): ID=" + task.getID() + ", ERROR: " + e.getMessage());
								}
							}
							// Removing the group after it runs keeps repeated checks within the
							// same minute from running it again.
							currentTask.remove(currentTime);
						}
						System.out.println("DpTaskWatcher(SLEEP): RUN");
						Thread.sleep(20 * 1000);
					} catch (Exception e) {
						System.err.println("DpTaskWatcher(ERROR LISTENER): " + e.getMessage());
					}
				}
			}
		});
		// The flag is set before start() so the new thread's first loop check sees true.
		running = true;
		mainThread.start();
	}
	
	public void stop() {
		running = false;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	private boolean hasTaskOnTime(long time) {
		return currentTask.containsKey(time);
	}

}
