/*
 * Wraps a DOM Task element and keeps every task property as a string attribute on it, so the
 * element itself is the task's state. The nested DpTaskContent edits the first item element below
 * it, which holds the command, type, par and any named parameters. Construction stamps a creation
 * time, the sender taken from DebetApp, and an ID when none exists, so even loadFromElement
 * changes the element it is given. Dates are written by getTimeAsStr as slash-separated fields and
 * read back by getTimeFromAttr; clone and copyFrom build tasks from a deep copy or from another
 * task's fields.
 */
package com.ixvefen.TaskManager;

import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ixvefen.DebetApp.DebetApp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpMTask {
	/**
	 * Supplies the sender user and host names, the local host name for isLocal, and new IDs.
	 */
	private DebetApp app = DebetApp.getDefault();
	private Element mainElement = null;
	private DpTaskContent taskCont = null;
	/**
	 * Cache written only by getPeriod and setCyclic.
	 */
	private Long period = null;

	private DpMTask(Element task) {
		mainElement = task;
		// Wraps the live item element, not a copy, so edits made through getTaskContent() land
		// directly in mainElement; without an item element the wrapper holds null.
		taskCont = new DpTaskContent(getTaskContent(false));
		setTimeCreate();
		setFrom();
		// Called for its side effect of storing an ID when the element has none.
		getID();
	}
	
	public static DpMTask loadFromElement(Element element) {
		return new DpMTask(element);
	}
	
	/**
	 * Builds a new document with a Task root and one empty item child, and returns null if the
	 * parser cannot be created.
	 */
	public static DpMTask getDefault() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();

			Element item,
					root = doc.createElement("Task");
			doc.appendChild(root);

			item = doc.createElement("item");
			root.appendChild(item);

			// The task receives a parentless deep copy of the root, not the root itself.
			DpMTask t = new DpMTask((Element)root.cloneNode(true));
			return t;
		} catch (Exception e) {

		}
		return null;
	}
	
	/**
	 * DOM getAttribute returns "" for a missing attribute, so an absent ID triggers app.GetUID()
	 * once; storing the result makes later calls return the same value.
	 */
	public String getID() {
		String r = mainElement.getAttribute("ID");
		if (r.equals("")) {
			r = getNewID();
			mainElement.setAttribute("ID", r);
		}
		return r;
	}

	/**
	 * Removing the attribute forces getID to assign a fresh value; clone(true) relies on this.
	 */
	private void reID() {
		mainElement.removeAttribute("ID");
		getID();
	}
	
	/**
	 * With touser "ann" and tohost "srv" the result is "ann@srv"; with no touser it is just "srv".
	 */
	public String getTo() {
		String u = getToUser();
		String h = getToHost();
		if (u.equals("")) return h;
		return u + "@"+h;
	}
	
	/**
	 * Null or empty removes the attribute, so the getter returns "" again; the tohost and name
	 * setters follow the same rule.
	 */
	public void setToUser(String arg) {
		if (arg == null || arg.equals("")) {
			mainElement.removeAttribute("touser");
		} else {
			mainElement.setAttribute("touser", arg);
		}
	}

	public String getToUser() {
		return mainElement.getAttribute("touser");
	}
	
	public void setToHost(String arg) {
		if (arg == null || arg.equals("")) {
			mainElement.removeAttribute("tohost");
		} else {
			mainElement.setAttribute("tohost", arg);
		}
	}

	public String getToHost() {
		return mainElement.getAttribute("tohost");
	}
	
	/**
	 * Only a non-empty user name writes fromuser and fromhost; otherwise fromuser is removed and
	 * any existing fromhost is kept.
	 */
	public void setFrom() {
		String user = app.getUserName();
		if (user == null || user.equals("")) {
			mainElement.removeAttribute("fromuser");
		} else {
			mainElement.setAttribute("fromuser", user);
			mainElement.setAttribute("fromhost", app.getHostName());
		}
	}

	/**
	 * Joins the two attributes unchecked, so a task with neither yields "@".
	 */
	public String getFrom() {
		return mainElement.getAttribute("fromuser") + "@" + mainElement.getAttribute("fromhost");
	}

	
	public void setName(String arg) {
		if (arg == null || arg.equals("")) {
			mainElement.removeAttribute("name");
		} else {
			mainElement.setAttribute("name", arg);
		}
	}

	public String getName() {
		return mainElement.getAttribute("name");
	}
	
	/**
	 * The Boolean is unboxed, so null throws NullPointerException; turning cycling off also drops
	 * the period and caches 0.
	 */
	public void setCyclic(Boolean arg) {
		if (arg) {
			mainElement.setAttribute("repit", "true");
		} else {
			mainElement.removeAttribute("repit");
			mainElement.removeAttribute("period");
			period = 0l;
		}
	}

	public boolean isLocal() {
		return getToHost().equalsIgnoreCase(app.getHostName());
	}

	/**
	 * True only for cyclic tasks with a deltime; a deleted one-off task reports false.
	 */
	public boolean isStoped() {
		if (isCyclic() && getTimeDelete() != null) return true; 
		else return false;
	}
	
	public boolean isCyclic() {
		return mainElement.getAttribute("repit").equalsIgnoreCase("true");
	}
	
	public void setPeriod(long period) {
		mainElement.setAttribute("period", String.valueOf(period));
	}
	
	/**
	 * Reading can rewrite the task: if repit is "true" and period is missing, unparsable or "0",
	 * setCyclic(false) strips repit and period. For example, period "abc" throws
	 * NumberFormatException, the catch clears cycling, and 0 is returned.
	 */
	public long getPeriod() {
		if (!isCyclic()) {
			period = 0l;
		} else {
			try {
				period = Long.parseLong(mainElement.getAttribute("period"));
				if (period == 0l) setCyclic(false);
			} catch (Exception e) {
				setCyclic(false);
			}
		}
		return period;
	}
	
	public void setTask(String command, String type, String par) {
		taskCont.setTask(command, type, par);
	}
	
	public Element getMainElement() {
		return getMainElement(true);
	}
	
	/**
	 * With clone false the caller gets the live element, and changes to it change this task.
	 */
	public Element getMainElement(boolean clone) {
		if (clone) return (Element)mainElement.cloneNode(true);
		else return mainElement;
	}
	
	public DpTaskContent getTaskContent() {
		return taskCont;
	}
	
	/**
	 * getElementsByTagName searches all descendants in document order, so the first item at any
	 * depth is used; when none exists, false returns null and true hits a NullPointerException
	 * that is caught, also returning null.
	 */
	private Element getTaskContent(boolean clone) {
		NodeList nl = mainElement.getElementsByTagName("item");
		try {
			Element el = (Element) nl.item(0);
			if (!clone) return el;
			else return (Element)el.cloneNode(true);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Minutes since the epoch; a missing or unreadable time falls back to Date(0), giving 0.
	 */
	public long getTimeInMinutes() {
		return getTime().getTime() / 60000l;
	}
	
	public Date getTime() {
		return getTimeFromAttr("time", false);
	}

	/**
	 * Null leaves the reason unchanged, while "" removes it.
	 */
	public void setReason(String text) {
		if (text == null) return;
		if (text.equals("")) mainElement.removeAttribute("reason");
		else mainElement.setAttribute("reason", text);
	}
	
	public Long getLastTimeExecInMinutes() {
		// Uses the epoch fallback, so a cyclic task without lasttime gives 0; null only means not
		// cyclic.
		if (isCyclic()) return getTimeFromAttr("lasttime", false).getTime() / 60000l;
		else return null;
	}

	public void setExecTime(Date date) {
		// Recording an execution time also clears lasttime.
		mainElement.removeAttribute("lasttime");
		mainElement.setAttribute("exectime", getTimeAsStr(date));
	}

	public Date getExecTime() {
		return getTimeFromAttr("exectime", true);
	}

	public Date getLastTimeExec() {
		if (isCyclic()) return getTimeFromAttr("lasttime", true);
		else return null;
	}
	
	public void setLastTimeExec(Date date) {
		// Ignored unless the task is already cyclic, so setCyclic(true) must come first.
		if (isCyclic()) mainElement.setAttribute("lasttime", getTimeAsStr(date));
	}
	
	private void setLastTimeEdit(Date date) {
		mainElement.setAttribute("letime", getTimeAsStr(date));
	}
	
	public boolean isDelete() {
		if (getTimeFromAttr("deltime", true) != null) return true;
		else return false;
	}
	
	public Date getTimeDelete() {
		return getTimeFromAttr("deltime", true);
	}

	public void setTimeDelete(Date date) {
		mainElement.setAttribute("deltime", getTimeAsStr(date));
	}
	
	@Override
	public DpMTask clone() {
		// The copy keeps the same ID as this task.
		return clone(false);
	}
	
	public DpMTask clone(boolean newID) {
		// The constructor keeps the copied ID and ctime but rewrites fromuser and fromhost from
		// the current app user.
		DpMTask r = new DpMTask(getMainElement());
		if (newID) r.reID();
		return r;
	}
	
	/**
	 * Copies recipient user, time, period, name and content, and stamps letime; repit is not
	 * copied, so the target's isCyclic decides whether the period is used.
	 */
	public void copyFrom(DpMTask fromTask) {
		setToUser(fromTask.getToUser());
		setTime(fromTask.getTime());
		// Reading the source period may clear the source's cycling flag, and the value is written
		// even when it is 0.
		setPeriod(fromTask.getPeriod());
		setLastTimeEdit(new Date());
		setName(fromTask.getName());
		DpTaskContent tc =  fromTask.getTaskContent();
		setTask(tc.getCommand(), tc.getType(), tc.getPar());
	}
	
	public void setTime(Date date) {
		mainElement.setAttribute("time", getTimeAsStr(date));
	}

	private void setTimeCreate() {
		// Set only when absent, so reloaded and cloned tasks keep their first creation time.
		if (mainElement.getAttribute("ctime").equals("")) mainElement.setAttribute("ctime", getTimeAsStr(new Date()));
	}
	
	private String getNewID() {
		return String.valueOf(app.GetUID());
	}
	
	// Format: year/month/day/hour/minute
	public static String getTimeAsStr(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar months start at 0, hence the +1; only the month is zero-padded, so MONTH 2
		// gives "03" and MONTH 10 gives "11", while day, hour and minute are unpadded, which
		// parsing on "/" accepts.
		return c.get(Calendar.YEAR) + "/" +
				(c.get(Calendar.MONTH) < 9? "0" + (c.get(Calendar.MONTH) + 1) : c.get(Calendar.MONTH) + 1) + "/" +
				c.get(Calendar.DAY_OF_MONTH) + "/" + 
				c.get(Calendar.HOUR_OF_DAY) + "/" + 
				c.get(Calendar.MINUTE);
	}


	/**
	 * A missing attribute splits to a single empty string and parseInt fails, so the catch returns
	 * null when retNull is true and the epoch Date(0) otherwise. The Calendar starts at the
	 * current instant, hence seconds and milliseconds are zeroed explicitly.
	 */
	private Date getTimeFromAttr(String attr, boolean retNull) {
		String[] arrTime = null;
		try {
			arrTime = mainElement.getAttribute(attr).split("/");
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, Integer.parseInt(arrTime[0]));
			c.set(Calendar.MONTH, Integer.parseInt(arrTime[1]) - 1);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(arrTime[2]));
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arrTime[3]));
			c.set(Calendar.MINUTE, Integer.parseInt(arrTime[4]));
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return c.getTime();
		} catch (Exception e) {
			if (retNull) return null;
			else return new Date(0);
		}
	}
	
	
	/**
	 * Inner class instantiated only by DpMTask; its constructor is private.
	 */
	public class DpTaskContent {
		private Element taskElement = null;
		
		private DpTaskContent(Element element) {
			taskElement = element;
		}
		
		public void setTask(String command, String type, String par) {
			setCommand(command);
			setType(type);
			setPar(par);
		}
		
		private void setCommand(String arg) {
			// Unlike the outer setters, "" is stored as an empty attribute and only null removes
			// it; the type and par setters behave the same way.
			if (arg != null) {
				taskElement.setAttribute("command", arg);
			} else {
				taskElement.removeAttribute("command");
			}
		}

		public String getCommand() {
			return taskElement.getAttribute("command");
		}
		
		private void setType(String arg) {
			if (arg != null) {
				taskElement.setAttribute("type", arg);
			} else {
				taskElement.removeAttribute("type");
			}
		}
		
		public String getType() {
			return taskElement.getAttribute("type");
		}
		
		private void setPar(String arg) {
			if (arg != null) {
				taskElement.setAttribute("par", arg);
			} else {
				taskElement.removeAttribute("par");
			}
			
		}
		
		public String getPar() {
			return taskElement.getAttribute("par");
		}
		
		/**
		 * Stores any named attribute on the item element as String.valueOf(value), so it can also
		 * overwrite command, type or par; a null name is ignored and a null value removes the
		 * attribute.
		 */
		public void setParametr(String parName, Object parValue) {
			if (parName == null) return;
			if (parValue == null) {
				taskElement.removeAttribute(parName);
				return;
			}
			String value = String.valueOf(parValue);
			taskElement.setAttribute(parName, value);
		}
		
		public String getParametr(String parName) {
			// Returns null for an absent attribute, so callers can tell it apart from a stored "".
			if (!taskElement.hasAttribute(parName)) return null;
			return taskElement.getAttribute(parName);
		}
	}
}
