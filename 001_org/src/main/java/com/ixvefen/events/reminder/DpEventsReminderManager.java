/*
 * Ties the document and iCal reminder sources to one Quartz scheduler. getDefault creates a single
 * shared manager on first use; it builds both reminders and gets the default scheduler. start
 * loads each source for the window from now to one month ahead, registers their alarms on the
 * shared scheduler, and starts the scheduler if it is not running. The reload methods repeat this
 * loading for both sources or for one.
 */
package com.ixvefen.events.reminder;

import java.util.Calendar;
import java.util.Date;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class DpEventsReminderManager {

	Scheduler scheduler = null;
	DpDocEventsReminder docReminder = null;
	DpiCalEventsReminder iCalReminder = null;
	
	private static DpEventsReminderManager singletonRem = null;
	
	protected DpEventsReminderManager(){
		docReminder =  new DpDocEventsReminder();
		iCalReminder = new DpiCalEventsReminder();
		try {
			// If getting the scheduler fails, the exception is printed and scheduler stays null.
			scheduler = StdSchedulerFactory.getDefaultScheduler();
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}

	public static DpEventsReminderManager getDefault(){
		if( singletonRem == null ){
			singletonRem = new DpEventsReminderManager();
		}
		return singletonRem;
	}
	
	/**
	 * Schedules the alarms of the next month and starts the scheduler.
	 * @return
	 */
	public boolean start(){
		Date start = new Date();

		Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		// The window is one calendar month, and Calendar clamps the day, so a window starting on
		// 31 January ends on the last day of February.
		cal.add(Calendar.MONTH, 1 );
		
		Date end = cal.getTime(); 

		docReminder.loadEvents(start, end);
		docReminder.initSheduler(scheduler, start, end);
		
		iCalReminder.loadEvents(start, end);
		iCalReminder.initSheduler(scheduler, start, end);
		
		try {
			// The isStarted guard lets start run again through reload.
			if( !scheduler.isStarted() )
				  scheduler.start();
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
		return true;
	}

	public void reload(){
		start();
	}

	/**
	 * Refreshes only the document alarms over the same one-month window and does not change
	 * whether the scheduler is running.
	 */
	public void reloadDocEvents(){
		Date start = new Date();
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		cal.add(Calendar.MONTH, 1 );
		
		Date end = cal.getTime(); 
		
		docReminder.loadEvents(start, end);
		docReminder.initSheduler(scheduler, start, end);
		
	}

	public void reloadiCalEvents(){
		Date start = new Date();
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		cal.add(Calendar.MONTH, 1 );
		
		Date end = cal.getTime(); 
		
		iCalReminder.loadEvents(start, end);
		iCalReminder.initSheduler(scheduler, start, end);
		
	}
	
	public Alarm getAlarmByID(String alarmID){
		Alarm ret = null;
		// Document alarms are searched first, and the iCal reminder is asked only when no document
		// alarm matches.
		ret = docReminder.getAlarmByID(alarmID);
		if(  ret != null ){
			return ret;
		}
		ret = iCalReminder.getAlarmByID(alarmID);
		return ret;
	}


	
}
