/*
 * Stores one answer handler object with a function name, and reports a running status from a flag
 * shared by all instances.
 */
package com.ixvefen.TaskManager;

import org.ixvefen.JSEngine.JSEngine;

public class DpExternalTaskManager {

	private static boolean isRun = false;
	private JSEngine jsEng = new JSEngine();

	private Object objAnswerOnTask = null;
	private String funcAnswerOnTask = null;
	
	public void start(){};

	public void stop(){};

	/**
	 * A later call replaces both stored values, so only one handler is kept at a time.
	 */
	public void addAnswerOnTask(Object handler, String sFunc) {
		objAnswerOnTask = handler;
		funcAnswerOnTask = sFunc;
	}

	public void clearAnswerOnTask() {
		objAnswerOnTask = null;
		funcAnswerOnTask = null;
	}
	public static boolean isRun() {
		return isRun;
	}
	
	/**
	 * The text depends only on the static flag, so every instance reports the same status.
	 */
	public static String getStatus(){
		if (isRun()) return "DpExternalTaskManager is run";
		return "DpExternalTaskManager is not run";
	}
}
