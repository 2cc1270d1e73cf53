/*
 * Routes tasks to a local or an external manager by comparing the task's tohost with this
 * machine's host name, which the constructor captures once with the address and canonical name.
 * Both managers are injected by setters and may be null, so each operation checks them and falls
 * back to false, null or an empty map. start and stop drive both managers and a static isRun flag
 * shared by every instance, which getStatus reports together with the managers' own status.
 */
package com.ixvefen.TaskManager;

import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class DpTaskDistributor {
	/**
	 * Status codes accepted by getTasks; DELETE has no case there.
	 */
	public static final int NOT_EXECUTED = 0;
	public static final int EXECUTED = 1;
	public static final int CURRENT = 2;
	public static final int STOPED = 3;
	public static final int DELETE = 4;
	
	private String hostAddress;
	private String hostName;
	private String canonicalHostName;

	private DpLocalTaskManager ltm = null;
	private DpExternalTaskManager etm = null;
	
	private static boolean isRun = false;
	
	/**
	 * InetAddress lookups can throw UnknownHostException, which propagates to the caller.
	 */
	public DpTaskDistributor() throws Exception {
		hostAddress = InetAddress.getLocalHost().getHostAddress();
		hostName = InetAddress.getLocalHost().getHostName();
		canonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
	}
	
	public boolean addTask(DpMTask task) {
		return addTask(task, "ADD");
	}
	
	/**
	 * Rejects a task with neither recipient user nor host, and forwards a local task to ltm along
	 * with the action; a non-local task returns false only when no external manager is set.
	 */
	public boolean addTask(DpMTask task, String action) {
		if (task.getToUser().equals("") && task.getToHost().equals("")) {
			System.out.println("DpTaskDistributor: Задача (ID=" +
					task.getID() + ") не имеет адреса и получателя");
			return false;
		}
		if (isLocalTask(task)) {
			if (ltm == null) {
				System.out.println("DpTaskDistributor: Отсутствует локальный менеджер задач");
				return false;
			}
			ltm.addTask(task, action);
		}
		else {
			if (etm == null) {
				System.out.println("DpTaskDistributor: Отсутствует внешний менеджер задач");
				return false;
			}
		}
		return true;
	}
	
	public void setLocalTaskManager(DpLocalTaskManager ltm) {
		this.ltm = ltm;
	}
	
	public DpLocalTaskManager getLocalTaskManager() {
		return ltm;
	}

	public void setExternalTaskManager(DpExternalTaskManager etm) {
		this.etm = etm;
	}

	public DpExternalTaskManager getExternalTaskManager() {
		return etm;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public String getHostName() {
		return hostName;
	}

	public String getCanonicalHostName() {
		return canonicalHostName;
	}

	public void start() {
		// Each manager is started only if its class reports it is not already running.
		if (ltm != null && !DpLocalTaskManager.isRun()) ltm.start();
		if (etm != null && !DpExternalTaskManager.isRun()) etm.start();
		isRun = true;
	}
	
	public void stop() {
		if (ltm != null) ltm.stop();
		if (etm != null) etm.stop();
		isRun = false;
	}
	
	public Date getActualExecTime(DpMTask task) {
		if (isLocalTask(task)) {
			if (ltm != null) return ltm.getActualExecTime(task);
			else return null;
		} else {
			return null;
		}
	}
	
	/**
	 * DELETE and unknown codes get a new empty map, as does any code when no local manager is set.
	 */
	public HashMap<String, Vector<DpMTask>> getTasks(int status) {
		switch (status) {
		case DpTaskDistributor.NOT_EXECUTED: case DpTaskDistributor.EXECUTED: 
		case DpTaskDistributor.CURRENT: case DpTaskDistributor.STOPED: {
			if (ltm != null) return ltm.getTasks(status);
			else return new HashMap<String, Vector<DpMTask>>();
		}
		default: return new HashMap<String, Vector<DpMTask>>();
		}
	}
	
	public DpMTask getDefaultTask() {
		return DpMTask.getDefault();
	}
	
	public void addAnswerOnTask(Object handler, String sFunc) {
		if (ltm != null) ltm.addAnswerOnTask(handler, sFunc);
	}

	public void clearAnswerOnTask() {
		if (ltm != null) ltm.clearAnswerOnTask();
	}

	public static boolean isRun() {
		return isRun;
	}
	
	/**
	 * When not running, returns the single line; otherwise appends each manager's status on its
	 * own tab-indented line.
	 */
	public static String getStatus() {
		String r = "";
		if (isRun()) {
			r = "DpTaskDistributor is run";
		} else {
			r = "DpTaskDistributor is not run";
			return r;
		}
		
		r += "\n\t" + DpLocalTaskManager.getStatus();
		r += "\n\t" + DpExternalTaskManager.getStatus();
		
		return r;
	}
	
	/**
	 * Case-insensitive match against the name from InetAddress, not against DebetApp's host name
	 * used by DpMTask.isLocal.
	 */
	private boolean isLocalTask(DpMTask task) {
		return task.getToHost().equalsIgnoreCase(hostName);
	}
	
}
