/*
 * Builds an iCalendar file with DpiCalApi and reads it back with DpiCalSource. The file holds one
 * event lasting an hour, repeated weekly three times, with a display alarm 15 minutes ahead. The
 * test checks the event and its alarm, then the occurrences that getDatesForPeriod expands from
 * the recurrence rule. Each occurrence comes back as a DpPeriod with a start and an end.
 */
package org.ixvefen.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Summary;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DpiCalTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void noTimezoneUpdatesFromTheNet() {
		// Runs once before any test, ahead of the time-zone lookups that the ical4j calls below
		// make.
		System.setProperty("net.fortuna.ical4j.timezone.update.enabled", "false");
	}

	/**
	 * Milliseconds for the period arithmetic: HOUR = 3,600,000 and DAY = 86,400,000.
	 */
	static final long HOUR = 3600000L, DAY = 24 * HOUR;

	@Test
	public void repeatingEventWithAlarmIsReadBackFromItsFile() throws Exception {
		DpiCalApi api = new DpiCalApi();
		Calendar cal = DpiCalApi.createCalendar();
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Calendar months count from 0, so 0 is January. Milliseconds are cleared so the start
		// compares exactly with the times read back.
		c.set(2030, 0, 7, 10, 0, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);
		Date start = c.getTime();
		PropertyList props = new PropertyList();
		props.add(new DtStart(api.toICalDateTime(start)));
		props.add(new DtEnd(api.toICalDateTime(new Date(start.getTime() + HOUR))));
		props.add(new DtStamp());
		props.add(new Summary("Meeting"));
		props.add(api.generateUID());
		props.add(new RRule("FREQ=WEEKLY;COUNT=3"));
		VEvent event = api.createVEvent(props);
		// The arguments are days, hours, minutes and seconds, so -15 minutes puts the alarm before
		// the start.
		VAlarm alarm = new VAlarm(new Dur(0, 0, -15, 0));
		alarm.getProperties().add(Action.DISPLAY);
		alarm.getProperties().add(new Description("soon"));
		event.getAlarms().add(alarm);
		assertTrue(DpiCalApi.addComponent(cal, event));
		File file = tmp.newFile("work.ics");
		assertTrue(DpiCalApi.saveCalendar(cal, file.getPath()));

		DpiCalSource source = new DpiCalSource();
		assertNotNull(source.addCalendar(file.getPath()));
		// The period from one day before the start to 60 days after covers all three weekly
		// occurrences, yet the single recurring event comes back once.
		DpCalendarEvent[] events = source.getEventsForPeriod(new Date(start.getTime() - DAY), new Date(start.getTime() + 60 * DAY));
		assertEquals(1, events.length);
		assertEquals("Meeting", events[0].getSummury());
		assertEquals(1, events[0].getAlarms().length);

		// Starting the period one day after the first start leaves out the first of the COUNT=3
		// occurrences.
		ArrayList<DpPeriod> dates = events[0].getDatesForPeriod(new Date(start.getTime() + DAY), new Date(start.getTime() + 60 * DAY));
		assertEquals("the occurrences after the first", 2, dates.size());
		// The second occurrence starts 7 days after the first and keeps the one-hour length set by
		// DTEND.
		assertEquals(start.getTime() + 7 * DAY, dates.get(0).start.getTime());
		assertEquals(start.getTime() + 7 * DAY + HOUR, dates.get(0).end.getTime());
	}
}
