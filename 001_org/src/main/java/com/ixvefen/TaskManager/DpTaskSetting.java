/*
 * Holds a static directory prefix, builds the paths of the three task XML files from it, and reads
 * a file's top-level task elements. The prefix and file name are joined by plain concatenation, so
 * "tasks/" gives "tasks/currentTask.xml" while "tasks" gives "taskscurrentTask.xml".
 */
package com.ixvefen.TaskManager;

import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpTaskSetting {
	private static String dirName = "";
	private static final String fileCurrentTask = "currentTask.xml";
	private static final String fileExecutedTask = "executedTask.xml";
	private static final String fileNotExecutedTask = "notExecutedTask.xml";

	public static void setDir(String dirName) {
		DpTaskSetting.dirName = dirName;
	}
	
	public static String getDir() {
		return dirName;
	}
	
	public static String getCurrentTaskFile() {
		return getDir() + fileCurrentTask;
	}
	
	public static String getExecutedTaskFile() {
		return getDir() + fileExecutedTask;
	}
	
	public static String getNotExecutedTaskFile() {
		return getDir() + fileNotExecutedTask;
	}
	
	public static Element[] getTasks(String fileName) {
		Document document = DebetApp.openXmlFile(fileName);
		Vector<Element> result = new Vector<Element>();
		Element root = document.getDocumentElement();
		NodeList tasks = root.getChildNodes();
		// Only Element children of the root are kept, in document order, which skips text and
		// comment nodes between tasks.
		for (int i = 0; i < tasks.getLength(); i++) {
			if (tasks.item(i) instanceof Element) 
				result.add((Element)tasks.item(i));
		}
		
		return result.toArray(new Element[0]);
	}
}
