package org.ixvefen.utils;

import java.util.Date;

public interface IDpEventsCalendarSource {

	/**
	 * Retrive array of events (DpCalendarEvent) for given period from start and end parameters 
	 * @return DpCalendarEvent[] Array of events
	 */
	public DpCalendarEvent[] getEventsForPeriod(Date start, Date end);
	
	
}
