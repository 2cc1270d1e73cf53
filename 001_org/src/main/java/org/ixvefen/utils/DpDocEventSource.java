/*
 * Loads calendar events from the event table for a date range. getEventsForPeriod builds a SQL
 * query for rows that overlap the period or carry a repeat rule, keeping only public rows or rows
 * that the current user has in the archive. The query is narrowed further by the nops set through
 * setNops. Each row is turned into a DpCalendarEvent by createEvent, which also parses exclusion
 * dates with the shared static yyyyMMdd formatter.
 */
package org.ixvefen.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.ixvefen.AlexL.JDBCManager.DBManager;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;

public class DpDocEventSource implements IDpEventsCalendarSource {

	private static SimpleDateFormat sdf = new SimpleDateFormat();
	static {
		sdf.applyPattern("yyyyMMdd");
	}

	int[] arrNops;

	@Override
	public DpCalendarEvent[] getEventsForPeriod(Date start, Date end) {
		ArrayList<DpCalendarEvent> events = new ArrayList<>();
		DBManager dpMan = DebetApp.getDefault().getDBManager();
		/*-------------------------------
		 * Тут выбираются документы которые потенциально могут повторятся (у которых указано правило)
		 * или находятся в периоде отображения календаря.
		 */
		String emptyRepeatSQL = "e.frepit is not null and e.frepit <> ''";
		// When SUBD is 1, which the code marks as Oracle, the non-empty rule test compares FREPIT
		// against a single space instead.
		if (dpMan.getSUBD() == 1) {
			// oracle.
			emptyRepeatSQL = "e.frepit is not null and e.frepit <> ' '";
		}
		// A row overlaps when it begins before end and ends after start, so an event on days 3–5
		// matches a period covering days 4–10; rows with a rule are taken regardless of their
		// dates because their repeats may fall in the period.
		String sql = "select e.* from ^event e where (e.fbdate < " + dpMan.sqlTo(end) + " and e.fedate > "
				+ dpMan.sqlTo(start) + " or ("
				+ emptyRepeatSQL + "))"
                + " and (e.FCONFIDENCE = 'PUBLIC' or exists "
                + "( select a.fid_doc from ^archive a where a.fid_doc = e.fwid and upper(fmuser) = " 
				+ dpMan.sqlTo(DebetApp.getDefault().getUserName()) + " )) ";
		// A null or empty array leaves the query unfiltered; {1, 5} appends " AND FNOP IN(1,5) ".
		if (arrNops != null && arrNops.length > 0) {
			String nops = "";
			for (int i = 0; i < arrNops.length; i++) {
				if (i > 0) {
					nops += ",";
				}
				nops += arrNops[i];
			}
			sql += " AND FNOP IN(" + nops + ") ";
		}
		DpXTable tbl = DebetApp.getDefault().OpenTable("s", sql);
		while (!tbl.isEOF()) {
			events.add(createEvent(tbl));
			tbl.moveNext();
		}
		tbl.close();
		// An empty array is returned when no rows match.
		return events.toArray(new DpCalendarEvent[events.size()]);
	}

	public void setNops(int[] nops) {
		this.arrNops = nops;
	}

	/**
	 *  Превращаем табличную запись в событие 
	 */
	public static DpCalendarEvent createEvent(DpXTable tbl) {
		DpCalendarEvent event = new DpCalendarEvent();
		event.setUID("DP" + String.valueOf((Object) tbl.getValue("FWID")));
		// FFULLDAY counts as all-day when it is null or of another type; a Number counts as
		// all-day when it is nonzero.
		Boolean allDay = true;
		Object obj = tbl.getValue("FFULLDAY");
		if (obj instanceof Boolean) {
			allDay = (Boolean) obj;
		} else if (obj instanceof Number) {
			allDay = ((Number) obj).intValue() != 0;
		}
		event.setAllDayEvent(allDay);
		Date start = (Date) tbl.getValue("FBDATE");
		event.setStart(start);
		Date end = (Date) tbl.getValue("FEDATE");
		event.setEnd(end);
		event.setSummury(String.valueOf((Object) tbl.getValue("FSUBJECT")));
		obj = tbl.getValue("FREPIT");
		if (obj != null && !obj.toString().isEmpty()) {
			String repeat = obj.toString();
			event.setRuleString(repeat);
		}
		obj = tbl.getValue("FEXDATES");
		if (obj != null && !obj.toString().isEmpty()) {
			String exDates = obj.toString().trim();
			String[] arrStrDate = exDates.split(",");
			for (int i = 0; i < arrStrDate.length; i++) {
				String strDate = arrStrDate[i].trim();
				// Each comma-separated value is trimmed first, and a value that fails to parse is
				// printed and skipped while the rest are still added.
				try {
					Date dat = sdf.parse(strDate);
					event.addExDate(dat);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return event;
	}
}
