/*
 * Wraps iCal4j so script code can build, load, edit and save iCalendar data. createCalendar starts
 * a calendar with a product id, version 2.0, Gregorian scale and the JVM default time zone.
 * Components are then added, or replaced or removed by UID. saveCalendar writes the result to a
 * file and openCalendar parses one back. Instance helpers build the dates, UIDs, date lists and
 * parameters that scripts need to assemble events.
 */
package org.ixvefen.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.component.CalendarComponent;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.Related;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.util.UidGenerator;

public class DpiCalApi {

	@SuppressWarnings("unchecked")
	public static Calendar createCalendar(){

		Calendar calendar = new Calendar();
		calendar.getProperties().add(new ProdId("-//DebetPlusV12//iCal4j 1.0"));
		calendar.getProperties().add(Version.VERSION_2_0);
		calendar.getProperties().add(CalScale.GREGORIAN);

		// Create the calendar builder
		CalendarBuilder builder = new CalendarBuilder();
		// Try and retrieve a registered timezone from timezone registry
		TimeZoneRegistry registry = builder.getRegistry();
		// Takes the VTIMEZONE definition for the JVM's default zone id from the builder's
		// registry, so the calendar carries the zone its local times refer to.
		VTimeZone tz = registry.getTimeZone(TimeZone.getDefault().getID()).getVTimeZone();
		// add timezone to components..
		calendar.getComponents().add(tz);

		return calendar;
	}


	public static boolean saveCalendar(Calendar calendar, final String fileName){
		return saveCalendar(calendar, fileName, true);
	}

	/**
	 * Creates the file, then streams the calendar through CalendarOutputter; if writing throws,
	 * the partly written file is deleted and false is returned.
	 */
	public static boolean saveCalendar(Calendar calendar, final String fileName, boolean isValidating){
		File f = new File(fileName);
		try {
			f.createNewFile();
		} catch(Exception e){
			System.err.println(e.getMessage());
		}
		try{
			FileOutputStream fout = new FileOutputStream(fileName);
			// Create a calendar outputter
			CalendarOutputter outputter = new CalendarOutputter();
			outputter.output(calendar, fout);
		} catch(Exception e){
			f.delete();
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Parses the whole file with CalendarBuilder; a missing file or malformed content prints the
	 * message and returns null.
	 */
	public static Calendar openCalendar(final String fileName){
		try {
			FileInputStream fin = new FileInputStream(fileName);

			CalendarBuilder builder = new CalendarBuilder();
			Calendar calendar = builder.build(fin);

			return calendar;
		} catch(Exception e){
			System.out.println(e.getMessage());
		}
		return null;
	}


	/**
	 * UIDs are compared case-insensitively, components without a UID property are skipped, and
	 * only the first match is removed.
	 */
	public static boolean removeComponent(Calendar calendar, String UID){
		ComponentList comps = calendar.getComponents();

		for(int i = 0; i < comps.size(); i++){
			Object obj = comps.get(i);
			if(obj instanceof CalendarComponent){
				CalendarComponent comp = (CalendarComponent)obj;
				Uid uid = (Uid) comp.getProperty("UID");
				if(uid != null && UID.equalsIgnoreCase(uid.getValue())){
					comps.remove(i);
					return true;
				}
			}
		}
		return true;
	}


	/**
	 * Returns false only when newComp has no UID; otherwise the first component whose UID matches
	 * case-insensitively is overwritten in place, keeping its list position.
	 */
	public static boolean replaceComponent(Calendar calendar, CalendarComponent newComp){
		ComponentList comps = calendar.getComponents();
		Uid newUid = (Uid)newComp.getProperty("UID");

		if(newUid == null)
			return false;

		for(int i = 0; i < comps.size(); i++){
			Object obj = comps.get(i);
			if(obj instanceof CalendarComponent){
				CalendarComponent comp = (CalendarComponent)obj;
				Uid uid = (Uid) comp.getProperty("UID");
				if(uid != null && newUid.getValue() != null && newUid.getValue().equalsIgnoreCase(uid.getValue())){
					comps.set(i, newComp);
					return true;
				}
			}
		}
		return true;
	}


	public static boolean addComponent(Calendar calendar, CalendarComponent newComp){
		ComponentList comps = calendar.getComponents();
		comps.add(newComp);
		return true;
	}


	public Date toICalDate(final java.util.Date date){
		// System.setProperty changes the setting for the whole JVM, not only for this call.
		System.setProperty("net.fortuna.ical4j.timezone.date.floating",  "true");
		new Date(date);
		return new Date(date);
	}

	/**
	 * Parses an iCalendar DATE string in eight-digit yyyyMMdd form; a parse failure prints the
	 * stack trace and returns null.
	 */
	public Date toICalDate(final String date){
		System.setProperty("net.fortuna.ical4j.timezone.date.floating",  "true");
		try {
			new Date(date);
			return new Date(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}



	public DateTime toICalDateTime(final java.util.Date date){
		return new DateTime(date);
	}


	public VEvent createVEvent(final PropertyList properties){
		return new VEvent(properties);
	}


	public DateList createDateList(final String propName){
		// Only the exact name "DATE" gives a list of all-day DATE values; any other name, null
		// included, gives DATE-TIME values.
		return new DateList("DATE".equals(propName) ? Value.DATE : Value.DATE_TIME);
	}

	/**
	 * The one-argument UidGenerator looks up local host information and can throw; the fallback
	 * builds the generator with null host info instead.
	 */
	public Uid generateUID(){
		try{
			UidGenerator ug = new UidGenerator("DPV12");
			Uid uid = ug.generateUid();
			return uid ;
		} catch(Exception e){
			UidGenerator ug = new UidGenerator(null, "DPV12");
			Uid uid = ug.generateUid();
			return uid;
		}
	}

	public Uid getUID(final String sUID){
		Uid uid = new Uid(sUID);
		return uid;
	}


	public ExDate createExDate(DateList dList){
		return new ExDate(dList);
	}


	/**
	 * Any value other than exactly "END", null included, yields START.
	 */
	public Related getRelated(final String type)
	{
		if("END".equals(type))
			return Related.END;
		return Related.START;
	}

	public Cn getCn(final String name)
	{
		return new Cn(name);
	}

	/**
	 * Matching is exact and case-sensitive, so a value such as "chair" or an unknown role yields
	 * null.
	 */
	public Role getRole(final String role){
		if("CHAIR".equals(role)){
			return Role.CHAIR;
		} else if("NON-PARTICIPANT".equals(role)){
			return Role.NON_PARTICIPANT;
		} else if("OPT-PARTICIPANT".equals(role)){
			return Role.OPT_PARTICIPANT;
		} else if("REQ-PARTICIPANT".equals(role)){
			return Role.REQ_PARTICIPANT;
		} else 
			return null;
	}
}
