/*
 * Schedules Quartz jobs for calendar alarms. The events and alarmMap maps share event-ID keys.
 * initSheduler first deletes every job in the subclass's group. Then, for each event that has
 * alarms and at least one occurrence in the period, it schedules one DpAlarmEvent job per alarm,
 * named by the alarm ID. createTrigger takes the fire time from the alarm's trigger offset and the
 * repeat spacing from its duration, and getStartDate and getEndDate share one Calendar.
 */
package com.ixvefen.events.reminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.ixvefen.utils.DpCalendarEvent;
import org.ixvefen.utils.DpPeriod;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

public abstract class DpEventsReminder {

	HashMap<String, DpCalendarEvent> events = new HashMap<String, DpCalendarEvent>();
	/**
	 * Each key is looked up in events, and keys with no matching event are skipped.
	 */
	HashMap<String,ArrayList<Alarm>> alarmMap = new HashMap<String,ArrayList<Alarm>>();

	protected abstract String getGroupName();
	
	public abstract void loadEvents(Date start, Date end);
	
	/**
	 * Replaces the jobs of this group with triggers for the loaded alarms,
	 * using the first occurrence of each event in the period.
	 * @param scheduler
	 * @param start
	 * @param end
	 */
	public void initSheduler(Scheduler scheduler, Date start, Date end){
		if( scheduler == null ){
			return;
		}
		try {
			// If removal fails, the error is printed and scheduling still goes on.
			removeAllJobs(scheduler);
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
		for(String ID: alarmMap.keySet() ){
			DpCalendarEvent event = events.get(ID);
			if( event == null ){
				continue;
			}
			ArrayList<DpPeriod> periods = event.getDatesForPeriod(start, end);
			if( periods.size() == 0 ){
				continue;
			}
			// Only the first occurrence in the period gets triggers, and later occurrences are
			// ignored.
			DpPeriod period = periods.get(0);
			
			ArrayList<Alarm> alarms = alarmMap.get(ID);
			for( int i=0; i<alarms.size(); i++ ){
				Alarm alarm = alarms.get(i);
				String alarmID = alarm.getID(); 

				SimpleTrigger trigger = createTrigger(alarm, period.start, period.end);
				if(trigger == null ){
					continue;
				}
				JobDetail jd = null;
				boolean isJobExists = false;
				try {
					// removeAllJobs swallows deletion failures, so a job that survived is
					// rescheduled rather than added a second time.
					jd = scheduler.getJobDetail(alarmID, getGroupName());
				} catch (SchedulerException e) {
					e.printStackTrace();
				}
				if( jd == null ){
					jd =  new JobDetail( alarmID,
							// Job name 
							getGroupName(), // Job group
							DpAlarmEvent.class );
				}else{
					isJobExists = true;
				}
				try {
					if( isJobExists ){
						scheduler.rescheduleJob(alarmID, getGroupName(), trigger);
					}else{
						scheduler.scheduleJob(jd, trigger);
					}
				} catch (SchedulerException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	private void removeAllJobs(Scheduler scheduler) throws SchedulerException{
		if( scheduler == null ){
			return;
		}
		String[] jodNames = scheduler.getJobNames( getGroupName() );
		for( int i=0; i<jodNames.length; i++ ){
			try{
				scheduler.deleteJob(jodNames[i], getGroupName());
			}catch(Exception e ){;}
		}
	}
	
	/**
	 * Returns null when the alarm has no trigger offset. A related value of "END" (any case)
	 * offsets from the occurrence end, and any other value offsets from the start.
	 */
	private SimpleTrigger createTrigger(Alarm alarm, Date start, Date end){
		String alarmID = alarm.getID(); 
	    Date startDate =  new Date();
	    Date relDate = start;
	    if( "END".equalsIgnoreCase(alarm.getRelated())){
	    	relDate = end;
	    }
	    startDate = getStartDate( relDate, alarm.getTrigger());
		if( startDate == null ){
			return null;
		}
	    int repeatCount = alarm.getRepeat();
	    long interval = getInterval( alarm.getDuration() );
	    // Example: repeat 3 with interval 300000 ms gives 3 * 300 = 900 seconds after startDate.
	    // The interval is cut to whole seconds before multiplying.
	    Date endDate = getEndDate(startDate, repeatCount, interval);
	    SimpleTrigger trigger = new SimpleTrigger(alarmID,getGroupName(),
	    		alarmID,getGroupName(),
	    		startDate, endDate,
	    		repeatCount,interval );
		return trigger;
	}

	
	/**
	 * Shared by getStartDate and getEndDate, so concurrent calls on one instance would overwrite
	 * each other's time.
	 */
	private Calendar tmpcal = Calendar.getInstance(); 
	
	
	private Date getEndDate(Date start, int count, long interval){
		tmpcal.setTime(start);
		tmpcal.add( Calendar.SECOND, count * (int)(interval/1000) );
		return tmpcal.getTime();
	}
	
	/**
	 * Shifts the event date by a trigger such as "-PT15M", "PT1H" or "PT2D".
	 * @param eventDate
	 * @param trigger
	 * @return null when there is no trigger
	 */
	private Date getStartDate(Date eventDate, String trigger) {
		if(trigger == null || trigger.isEmpty() ){
			return null;
		}
		Date ret = eventDate;
		int koef = 1;
		// Trace for "-PT15M": koef becomes -1, leaving "15M", so the field is MINUTE, delta is 15
		// and the result is 15 minutes before eventDate. "M" always means minutes here, never
		// months.
		if( trigger.startsWith("-") ){
			koef = -1;
			trigger = trigger.substring(1);
		}
		if( trigger.startsWith("PT") ){
			trigger = trigger.substring(2);
		}
		
		int field = -1;
		if( trigger.endsWith("M")){
			field = Calendar.MINUTE;
		}
		if( trigger.endsWith("H")){
			field = Calendar.HOUR_OF_DAY;
		}
		if( trigger.endsWith("D")){
			field = Calendar.DAY_OF_MONTH;
		}
		
		// Drops the last character whatever it is. An unknown suffix or an unparsable number
		// leaves the date unchanged.
		trigger = trigger.substring(0, trigger.length()-1);
		int delta = 0;
		try{
			delta = Integer.parseInt(trigger);
		}catch(Exception e){;}
		if( field != -1 && delta != 0){
			tmpcal.setTime( ret );
			tmpcal.add( field, koef*delta);
			ret = tmpcal.getTime();
		}
		return ret;
	}

	/**
	 * Converts a duration in minutes such as "PT5M" to milliseconds.
	 * @param duration
	 * @return
	 */
	protected long getInterval(String duration) {
		// Example: "PT1H" gives 1 * 3600000 = 3600000 ms. A value with no suffix is read as
		// minutes, and a non-numeric value makes Long.parseLong throw NumberFormatException.
		if(duration == null || duration.isEmpty() ){
			return 0;
		}
		long ret = 0;
		if( duration.startsWith("PT") ){
			duration = duration.substring(2);
		}
		long unit = 60*1000;
		if( duration.endsWith("M")){
			duration = duration.substring(0,duration.length()-1);
		}else if( duration.endsWith("H")){
			unit = 60*60*1000;
			duration = duration.substring(0,duration.length()-1);
		}else if( duration.endsWith("S")){
			unit = 1000;
			duration = duration.substring(0,duration.length()-1);
		}
		ret =  ( Long.parseLong(duration))*unit;
		return ret;
	}
	
	/**
	 * Scans every alarm list and returns the first alarm whose ID matches, or null if none does.
	 * alarmID must not be null.
	 */
	public Alarm getAlarmByID(String alarmID) {
		Alarm ret = null;
		for(String ID: alarmMap.keySet() ){
			DpCalendarEvent event = events.get(ID);
			if( ID == null ){
				continue;
			}
			ArrayList<Alarm> alarms = alarmMap.get(ID);
			for( int i=0; i<alarms.size(); i++ ){
				if( alarmID.equals(alarms.get(i).getID()) ){
					return alarms.get(i);
				}
			}
		}
		return ret;
	}

	
}
