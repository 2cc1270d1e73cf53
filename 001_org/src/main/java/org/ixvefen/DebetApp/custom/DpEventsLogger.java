/*
 * Writes application events as rows into an events table through the application's database
 * manager. getDefault lazily creates one shared logger, and its createEvent methods return DpEvent
 * objects. A caller sets the event's fields and then calls write, which builds and runs a single
 * insert statement.
 */
package org.ixvefen.DebetApp.custom;

import java.util.Date;

import org.ixvefen.AlexL.JDBCManager.DBManager;
import org.ixvefen.DebetApp.DebetApp;

public class DpEventsLogger {

	/**
	 * Shared instance, created on the first getDefault call.
	 */
	private static DpEventsLogger logger; // logger for fact events

	/**
	 * The constructor.
	 */
	public DpEventsLogger() {
	}

	/**
	 * Get default events logger
	 * 
	 * @return events logger
	 */
	public static DpEventsLogger getDefault() {
		if (logger == null) {
			logger = new DpEventsLogger();
		}

		return logger;
	}

	public DpEvent createEvent() {
		return new DpEvent();
	}

	public DpEvent createEvent(String type) {
		DpEvent event = new DpEvent();
		event.setType(type);
		return event;
	}

	public class DpEvent {

		/**
		 * Host, user and time are captured when the event is created, not when it is written;
		 * setTime can replace the time.
		 */
		private String host = DebetApp.getDefault().getHostName();
		private String user = DebetApp.getDefault().getUserName();
		private Date timeEvent = new Date();
		private String type = ""; //$NON-NLS-1$
		private String task = ""; //$NON-NLS-1$
		private String taskType = ""; //$NON-NLS-1$
		private String param = ""; //$NON-NLS-1$
		private String rem = ""; //$NON-NLS-1$

		public Date getTime() {
			return timeEvent;
		}

		public void setTime(Date timeEvent) {
			this.timeEvent = timeEvent;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getTask() {
			return task;
		}

		public void setTask(String task) {
			this.task = task;
		}

		public String getTaskType() {
			return taskType;
		}

		public void setTaskType(String task_type) {
			this.taskType = task_type;
		}

		public String getParam() {
			return param;
		}

		public void setParam(String param) {
			this.param = param;
		}

		public String getRem() {
			return rem;
		}

		public void setRem(String rem) {
			this.rem = rem;
		}

		public void write() {
			try {
				String values = ""; //$NON-NLS-1$
				DBManager dm = DebetApp.getDefault().getDBManager();
				// Without a database manager the event is dropped silently; any failure while
				// writing is also swallowed.
				if (dm == null) {
					return;
				}
				// Each value passes through dm.sqlTo before being joined into the values list, in
				// the same order as the column list of the insert below.
				values = dm.sqlTo(host) + ", " //$NON-NLS-1$
						+ dm.sqlTo(user) + " , " //$NON-NLS-1$
						+ dm.sqlTo(type) + ", " //$NON-NLS-1$
						+ dm.sqlTo(task) + " , " //$NON-NLS-1$
						+ dm.sqlTo(taskType) + ", " //$NON-NLS-1$
						+ dm.sqlTo(param) + " , " //$NON-NLS-1$
						+ dm.sqlTo(rem) + ", " //$NON-NLS-1$
						+ dm.sqlTo(timeEvent, true);

				String sSQL = "insert into ^events(fhost, fuser, ftype, ftask, Ftask_type, fparam, frem, ftime ) values ( " + values + ") "; //$NON-NLS-1$ //$NON-NLS-2$
				dm.ExecuteSQL(sSQL, false);
			} catch (Exception e) {
			}
		}
	}
}
