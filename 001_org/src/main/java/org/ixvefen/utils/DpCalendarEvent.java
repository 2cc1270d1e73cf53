package org.ixvefen.utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistryImpl;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.RRule;

/**
 * Data structure for calendar period
 *
 */
public class DpCalendarEvent
{
	// Recurrence frequency values
	public static final String SECONDLY = "SECONDLY";
	public static final String MINUTELY = "MINUTELY";
	public static final String HOURLY = "HOURLY";
	public static final String DAILY = "DAILY";
	public static final String WEEKLY = "WEEKLY";
	public static final String MONTHLY = "MONTHLY";
	public static final String YEARLY = "YEARLY";
	

	final static TimeZoneRegistryImpl tzr = new TimeZoneRegistryImpl();
	
	String calID = null;

	/**Get calendar ID<br>
	 * ID is used for event ownership<br>
	 * IF ID == null mean all events are public*/
	public String getCalID() {
		return calID;
	}

	/**set calendar ID<br>
	 * ID is used for event ownership<br>
	 * IF ID == null mean all events are public*/
	public void setCalID(String calID) {
		this.calID = calID;
	}
	
	
	boolean isAllDayEvent = false;
	
	/**
	 * check if event is all day event
	 * @return true/false
	 */
	public boolean isAllDayEvent() {
		return isAllDayEvent;
	}

	/**
	 * set is all day event information
	 * @param isAllDayEvents true/false
	 */
	public void setAllDayEvent(boolean isAllDayEvents) {
		this.isAllDayEvent = isAllDayEvents;
	}

	
	/**
	 * Time zone definition
	 * time zone example = "Europe/Minsk"
	 */
	TimeZone timeZone = null;
	

	/**
	 * Get event time Zone
	 */
	public TimeZone getTimeZone() {
		if(timeZone == null)
		{
			timeZone = tzr.getTimeZone(java.util.TimeZone.getDefault().getID());
		}
		
		return timeZone;
	}


	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}


	/**
	 * Description start date - start Time
	 */
	Date start;
	/**
	 * Description end date - end Time
	 */
	Date end;
	

	/**
	 * Get start time for period
	 */
	public Date getStart() {
		return start;
	}
	
	/**
	 * Set start time for period
	 * @param start
	 */
	public void setStart(Date start) {
		this.start = start;
	}

	/**
	 * Get end time for period
	 */
	public Date getEnd() {
		return end;
	}
	/**
	 * Set end time for period
	 * @param end
	 */
	public void setEnd(Date end) {
		this.end = end;
	}

	/**
	 * Unique ID for period identificarion
	 */
	String uid = "";
	
	
	/**
	 * Get period unique ID
	 */
	public String getUID() {
		return uid;
	}

	/**
	 * Set period unique ID
	 * @param uid string value
	 */
	public void setUID(String uid) {
		this.uid = uid;
	}

	
	/**
	 * Period descriptions
	 */
	String text = "";
	/**
	 * Period text
	 */
	String summury = "";
	
	
	public String getSummury() {
		return summury;
	}
	
	public void setSummury(String text) {
		this.summury = text;
	}

	/**
	 * Recurrence frequency
	 */
	String frequency = "";
	
	/**
	 * Get recurrence frequency
	 * @return
	 */
	public String getFrequency() 
	{
		return frequency;
	}


	/**
	 * Set recurrence frequency
	 * @param recurExp string value
	 */
	public void setFrequency(String recurExp) 
	{
		this.frequency = recurExp;
	}

	
	int interval = 0;
	/**
	 * Get Interval of period
	 * @return
	 */
	public int getInterval() {
		return interval;
	}

	/**
	 * Set Interval of period
	 */
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	
	
	/**
	 * Count of period occurrence
	 */
	int count = -1;
	/**
	 * Get Count of period occurrence
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Set Count of period occurrence
	 * @param count numeric value
	 */
	public void setCount(int count) {
		this.count = count;
	}

	String ruleString = null;
	/**
	 * Get recurrence rule string
	 */
	public String getRuleString() {
		return ruleString;
	}

	/**
	 * 
	 * @param ruleString recurrence rule
	 */
	public void setRuleString(String ruleString) {
		this.ruleString = ruleString;
	}



	/**
	 * Check event for date period 
	 * @param start, @end start and end date of period
	 * @return Calendar event date list  
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<DpPeriod> getDatesForPeriod(Date start, Date end)
	{
		// Ritorna la lista delle occorrenze
		ArrayList<DpPeriod> ret = new ArrayList<DpPeriod>();

		try 
		{

			if((ruleString == null) || (ruleString.isEmpty()))
			{
				if((this.start.before(end)) && (this.end.after(start)))
				{
					DpPeriod period = new DpPeriod();
					period.start = this.start;
					period.end = this.end;
					ret.add(period);
				}
				return ret;
			}
			
			System.setProperty("net.fortuna.ical4j.timezone.date.floating", "true"); 
			
			PropertyList pl = new PropertyList();
			
			DtStart propStart = new DtStart();

			propStart.setTimeZone(getTimeZone());
			
			if(isAllDayEvent)
			{
				propStart.setDate(new net.fortuna.ical4j.model.Date(this.start));
			}
			else
			{
				propStart.setDate(new DateTime(this.start));
			}
			
			pl.add(propStart);
			
			DtEnd propEnd = new DtEnd();
			propEnd.setTimeZone(getTimeZone());
			
			if(isAllDayEvent)
			{
				propEnd.setDate(new net.fortuna.ical4j.model.Date(this.end));
			}
			else
			{
				propEnd.setDate(new DateTime(this.end));
			}
			
			pl.add(propEnd);
			
			try {
				RRule rule = new RRule(getRuleString());
				pl.add(rule);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			for(int i=0; i< exDateList.size(); i++)
			{
				 DateList dl = new DateList();
				 dl.add(new net.fortuna.ical4j.model.Date(exDateList.get(i)));
				 ExDate exDate = new ExDate(dl);
				 pl.add(exDate);
				
			}
			
			VEvent event = new VEvent(pl);
			
			PeriodList perList = event.calculateRecurrenceSet(new Period(new DateTime(start), new DateTime(end)));
			
			Iterator<Object> perIterator = perList.iterator();
			while(perIterator.hasNext())
			{
				Period iCalPer = (Period) perIterator.next();
				if((iCalPer.getStart().before(end)) && (iCalPer.getEnd().after(start)))
				{
					DpPeriod period = new DpPeriod();
					period.start = iCalPer.getStart();
					period.end = iCalPer.getEnd();
					ret.add(period);	
				}
				
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
				
		return ret;		
	}
	
	ArrayList<Date> exDateList = new ArrayList<Date>();
	
	public void addExDate(Date dat)
	{
		exDateList.add(dat);
	}
	
	
	
	ArrayList<VAlarm> alarmList = new ArrayList<VAlarm>();
	
	/**
	 * Add new alarm object for event
	 * @param alarm
	 */
	public void addAlarm(VAlarm alarm)
	{
		alarmList.add(alarm);
	}
	
	
	public VAlarm[] getAlarms()
	{
		return alarmList.toArray(new VAlarm[alarmList.size()]);
	}
	
	
	VEvent vEvent = null;
	
	
	
	/**
	 * Get iCal4j vEvent object of calendar event 
	 * @return VEvent
	 */
	public VEvent getVEvent() 
	{
		return vEvent;
	}
	/**
	 * set vEvent for grecor from iCal4j
	 * @param vEvent iCal4j data structure for event description
	 */
	public void setVEvent(VEvent vEvent) 
	{
		this.vEvent = vEvent;
	}
	
}
