/*
 * Turns iCalendar files into DpCalendarEvent objects for a requested time window. Each calendar is
 * parsed with ical4j and stored in calMap under an ID. getEventsForPeriod then filters the VEVENT
 * components of every stored calendar by the window. It converts each match through createEvent,
 * so a calendar must be added before its events can be returned. The ID a calendar was stored
 * under is carried onto each of its events.
 */
package org.ixvefen.utils;

import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.filter.Filter;
import net.fortuna.ical4j.filter.PeriodRule;
import net.fortuna.ical4j.filter.Rule;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.RRule;

public class DpiCalSource implements IDpEventsCalendarSource {

	/**
	 * Map of loaded calendar
	 */
	HashMap<String, Calendar> calMap = new HashMap<String, Calendar>();
	
	ArrayList<DpCalendarEvent> vecEvents = new ArrayList<DpCalendarEvent>();
	
	/**
	 * Retrive array of events (DpCalendarEvent) for given period from start and end parameters 
	 * @return DpCalendarEvent[] Array of events
	 */
	@SuppressWarnings("unchecked")
	public DpCalendarEvent[] getEventsForPeriod(Date start, Date end) {
		
		ArrayList<DpCalendarEvent> ret = new ArrayList<DpCalendarEvent>(); 
		
		Period period = new Period(new DateTime(start.getTime()), new DateTime(end.getTime()));
		Filter filter = new Filter(new Rule[] { new PeriodRule(period) }, Filter.MATCH_ALL);
		

		// Results follow HashMap key order, so events from different calendars come back in no
		// fixed order; each event is tagged with the key it was stored under.
		for (String file : calMap.keySet()) {
			
			Calendar calendar = calMap.get(file);
			
			// Keeps only the components that the PeriodRule built from the start and end arguments
			// matches.
			Collection eventsToday = filter.filter(calendar.getComponents(Component.VEVENT));

			for (Iterator iterator = eventsToday.iterator(); iterator.hasNext();) {
				Object object = iterator.next();

				// The filter returns a raw Collection, so each element is checked before the cast.
				if (object instanceof VEvent) {
					ret.add(createEvent((VEvent) object, file));
				}

			}
		}
		
		return ret.toArray(new DpCalendarEvent[ret.size()]);
	}

	/**
	 * iCal file is loaded and added in calMap
	 * @param file iCal file
	 * @return loaded calendar
	 */
	public Calendar addCalendar(String file) {
		// The path doubles as the ID, so loading the same path again replaces the earlier
		// calendar.
		return addCalendar(file, file);
	}
	
	public Calendar addCalendar(String ID, String file) {
		
		// Try-with-resources closes the stream whether or not parsing succeeds.
		try (FileInputStream fin = new FileInputStream(file)) {
			CalendarBuilder builder = new CalendarBuilder();
			Calendar calendar = builder.build(fin);
			return addCalendar(ID, calendar);
			
		} catch (Exception e) {
			// Any open or parse failure prints only its message and returns null, leaving calMap
			// unchanged.
			System.out.println(e.getMessage());
		}

		return null;
	}
	
	/**
	 * Calendar is added in calMap
	 * @param ID
	 * @param calendar
	 * @return Calendar
	 */
	public Calendar addCalendar(String ID, Calendar calendar) {
		// An existing entry with the same ID is replaced.
		calMap.put(ID, calendar);
		return calendar;
	}
	
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	
	@SuppressWarnings("unchecked")
	protected DpCalendarEvent createEvent(VEvent ve, String calID) {
		DpCalendarEvent event = new DpCalendarEvent();
		event.setVEvent(ve);
		event.setCalID(calID);
		event.setUID(ve.getUid().getValue());
		String value = ve.getStartDate().getValue();
		Date start = ve.getStartDate().getDate();
		event.setTimeZone(ve.getStartDate().getTimeZone());
		// a date-only value (yyyyMMdd) marks an all-day event
		if (value != null && value.length() == 8) {
			try {
				// The eight-character value is parsed to midnight in the JVM default time zone. If
				// parsing fails, the library's date is kept and the all-day flag stays unset.
				start = sdf.parse(value);
				event.setAllDayEvent(true);
			} catch (ParseException e) {
			}

		}
		event.setStart(start);
		
		Date end = ve.getEndDate().getDate();
		value = ve.getEndDate().getValue();
		// The end is handled the same way but sets no flag, so the all-day state depends on the
		// start value alone.
		if (value != null && value.length() == 8) {
			try {
				end = sdf.parse(value);
			} catch (ParseException e) {
			}

		}
		event.setEnd(end);
		
		if (ve.getSummary() != null) {
			event.setSummury(ve.getSummary().getValue());
		}
		
		Property prop = ve.getProperty("RRULE");
		if (prop != null && prop instanceof RRule) {
			RRule rule = (RRule) prop;
			// Copies the raw rule text plus the frequency, interval and count that ical4j's Recur
			// reports for it.
			event.setRuleString(rule.getValue());
			event.setFrequency(rule.getRecur().getFrequency());
			event.setInterval(rule.getRecur().getInterval());
			event.setCount(rule.getRecur().getCount());

		}
		
		
		
		
		PropertyList props = ve.getProperties("EXDATE");
		// Every date of every EXDATE property is added, in property order, then date order.
		for (int i = 0; i < props.size(); i++) {
			Object propDate = props.get(i);
			
			if (propDate instanceof ExDate) {
				ExDate exDate = (ExDate) props.get(i);
				
				DateList listDate = exDate.getDates();
				for (int j = 0; j < listDate.size(); j++) {
					event.addExDate((Date)listDate.get(j));
				}
			}
			
		}
		
		//Attendee
		PropertyList propsAttendee = ve.getProperties("ATTENDEE");
		for (int i = 0; i < propsAttendee.size(); i++) {
			Object propAttendee = propsAttendee.get(i);
			
			if (propAttendee instanceof Attendee) {
				Attendee attendee = (Attendee) propsAttendee.get(i);
				
			}
			
		}		
		
		//Alarms
		ComponentList alarmList = ve.getAlarms();
		
		
		for (int i = 0; i < alarmList.size(); i++) {
			// The cast assumes every component returned by getAlarms is a VAlarm.
			VAlarm va = (VAlarm) alarmList.get(i);
			
			event.addAlarm(va);
		}
		
		return event;
	}
	
	
}
