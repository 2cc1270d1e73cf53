package com.ixvefen.events.reminder;

import org.ixvefen.utils.DpCalendarEvent;

/**
 * An alarm of a calendar event (from a VALARM of an .ics file or a row of ^cal_alarm):
 * its action, text, trigger ("-PT15M"), relation to the event start or end, repeat count
 * and the duration between repeats ("PT5M").
 */
public class Alarm {

	private DpCalendarEvent event;
	private String ID;
	private String description;
	private String action = "DISPLAY";
	private String related;
	private String duration;
	private String trigger;
	private int repeat = 0;

	public Alarm(DpCalendarEvent event){
		this.event = event;
	}

	public DpCalendarEvent getEvent() { return event; }

	public String getID() { return ID; }
	public void setID(String ID) { this.ID = ID; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	/**
	 * @return the action, "DISPLAY" unless one is set; never null
	 */
	public String getAction() { return action; }
	public void setAction(String action) { this.action = (action == null) ? "" : action; }

	public String getRelated() { return related; }
	public void setRelated(String related) { this.related = related; }

	public String getDuration() { return duration; }
	public void setDuration(String duration) { this.duration = duration; }

	public String getTrigger() { return trigger; }
	public void setTrigger(String trigger) { this.trigger = trigger; }

	public int getRepeat() { return repeat; }
	public void setRepeat(int repeat) { this.repeat = repeat; }
}
