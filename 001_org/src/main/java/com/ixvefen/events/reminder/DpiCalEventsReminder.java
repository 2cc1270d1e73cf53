/*
 * Builds reminder alarms from iCalendar files. loadEvents clears the inherited maps and gives
 * every .ics file in the user's "iCals" folder to a fresh DpiCalSource. It then asks the source
 * for the events of the period and keeps only events that have VALARM components, and createAlarm
 * copies each VAlarm's fields into an Alarm. Both maps are keyed by event UID, and each alarm list
 * follows the order of the event's VAlarms.
 */
package com.ixvefen.events.reminder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.Repeat;
import net.fortuna.ical4j.model.property.Trigger;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.utils.DpCalendarEvent;
import org.ixvefen.utils.DpiCalSource;

public class DpiCalEventsReminder extends DpEventsReminder {

	String GROUP_NAME = "dpdicaleventsreminder";
	
	public DpiCalEventsReminder() {
		super();
	}


	/* (non-Javadoc)
	 * @see com.ixvefen.events.reminder.DpEventsReminder#getGroupName()
	 */
	@Override
	protected String getGroupName() {
		return GROUP_NAME;
	}

	
	private Calendar tmpcal;
	private DpiCalSource sourse = new DpiCalSource();
	
	
	
	
	
	/**
	 * Loads the events with alarms from the .ics files of the user's iCals directory.
	 */
	@Override
	public void loadEvents(Date start, Date end) {
		alarmMap.clear();
		events.clear();
		// A new source is created on each load, so calendars added by earlier loads are not
		// carried over.
		sourse = new DpiCalSource();
		
		String iCalDir = DebetApp.getDefault().getUserDirectory() + "iCals";
		
		File dir = new File(iCalDir);
		// If the folder is missing, the maps stay empty after the clears above.
		if( !dir.exists() ){
			return;
		}
		
		File[] files = dir.listFiles();
		for(int i=0;i<files.length; i++){
			if( files[i].isDirectory() ){
				continue;
			}
			// Subfolders are skipped, and only names ending exactly in ".ics" are added, so
			// "x.ICS" is not read.
			if(files[i].getName().endsWith(".ics") ){
				sourse.addCalendar(files[i].getAbsolutePath());
			}
		}

		DpCalendarEvent[] events = sourse.getEventsForPeriod(start, end);
		
		for( int i=0; i<events.length; i++ ){
			DpCalendarEvent event = events[i];
			VAlarm[] alarms = event.getAlarms();
			if( alarms.length == 0 ){
				continue;
			}
			this.events.put(event.getUID(), event );
			ArrayList<Alarm> arrAlarms = new ArrayList<Alarm>(); 
			for( int j=0; j<alarms.length; j++ ){
				Alarm alarm = createAlarm(event, alarms[j], j);
				arrAlarms.add( alarm );
			}
			alarmMap.put(event.getUID(), arrAlarms); 
		}
	}


	
	
	/**
	 * Builds an alarm whose ID is the event UID and the alarm index joined by "|".
	 * @param vAlarm
	 * @return
	 */
	private Alarm createAlarm(DpCalendarEvent event, VAlarm vAlarm, int idx) {
		Alarm alarm = new Alarm(event);
		Description descr = vAlarm.getDescription();
		if( descr != null ){
			alarm.setDescription( descr.getValue() );
		}
		// The index keeps IDs unique within an event: the second alarm of event "abc" gets
		// "abc|1".
		String ID = event.getUID() + "|" + idx;
		if(ID != null ){
			alarm.setID(ID);
		}

		Action action = vAlarm.getAction();
		if( action != null ){
			alarm.setAction(action.getValue());
		}

		Duration dur = vAlarm.getDuration();
		if( dur != null ){
			alarm.setDuration(dur.getValue());
		}

		Trigger trigger = vAlarm.getTrigger();
		if( trigger != null ){
			alarm.setTrigger( trigger.getValue() );
			// The trigger's RELATED parameter, when present, becomes the alarm's related value;
			// without a trigger, neither the trigger nor the related value is set.
			Parameter related = trigger.getParameter("RELATED");
			if( related != null ){
				alarm.setRelated( related.getValue() );
			}
		}

		Repeat repeat = vAlarm.getRepeat();
		// A repeat count that cannot be read is ignored, and repeat stays unset.
		try{
			if( repeat != null ){
				alarm.setRepeat( repeat.getCount() );
			}
		}catch(Exception e){;}

		return alarm;
	}

	
	
	
}
