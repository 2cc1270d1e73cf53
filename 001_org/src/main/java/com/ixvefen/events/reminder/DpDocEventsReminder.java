/*
 * Turns document events stored in the database into reminder alarms. loadEvents empties the
 * inherited alarmMap and events maps, then loadDBEvents selects the events of the period that have
 * at least one alarm row, and loadDBAlarm with createAlarm turns each of that event's alarm rows
 * into an Alarm. Both maps are keyed by the event UID, and an event is added to them only when it
 * yields at least one alarm.
 */
package com.ixvefen.events.reminder;

import java.util.ArrayList;
import java.util.Date;

import org.ixvefen.AlexL.JDBCManager.DBManager;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.utils.DpCalendarEvent;
import org.ixvefen.utils.DpDocEventSource;
import org.ixvefen.utils.DpUtils;

public class DpDocEventsReminder extends DpEventsReminder {

	
	String GROUP_NAME = "dpdoceventsreminder";
	
	
	public DpDocEventsReminder() {
		super();
	}


	/* (non-Javadoc)
	 * @see com.ixvefen.events.reminder.DpEventsReminder#getGroupName()
	 */
	@Override
	protected String getGroupName() {
		return GROUP_NAME;
	}


	@Override
	public void loadEvents(Date start, Date end) {
		// Both maps are cleared first, so a reload replaces the earlier results even when the
		// version check below returns without loading anything.
		alarmMap.clear();
		events.clear();
		loadDBEvents(start, end);
	}


	
	/**
	 * Loads the document events of the period (or repeating ones) that have alarms.
	 * @param start
	 * @param end
	 */
	private void loadDBEvents(Date start, Date end){
		DBManager dpMan = DebetApp.getDefault().getDBManager();
		// Databases older than version 12.0.0 give no document reminders, and the maps stay empty.
		if( DpUtils.compareVersion( dpMan.getDBVersion(), "12.0.0") < 0 ){
			return;
		}		
		ArrayList<DpCalendarEvent> events = new ArrayList<DpCalendarEvent>();
		String emptyRepeatSQL = "e.frepit is not null and e.frepit <> ''"; 
		// When getSUBD() returns 1, a repeat value of a single space counts as empty, instead of
		// an empty string.
		if(dpMan.getSUBD() == 1 ){
			emptyRepeatSQL = "e.frepit is not null and e.frepit <> ' '"; 
		}
		
		// An event qualifies if its span overlaps the period (it begins before end and ends after
		// start) or it has a repeat rule, and if it is also PUBLIC or has an archive row whose
		// upper-cased fmuser equals the current user name.
		String sql = "select e.* from ^event e where (e.fbdate < " + dpMan.sqlTo(end) + 
					 " and e.fedate > " + dpMan.sqlTo(start) + 
					 " or (" + emptyRepeatSQL +")" + 
					 ")" +
					 " and (e.FCONFIDENCE = 'PUBLIC' or exists " +
					 		"( select a.fid_doc from ^archive a where a.fid_doc = e.fwid " +
					 		"and upper(fmuser) = " + dpMan.sqlTo( DebetApp.getDefault().getUserName()) + " )" +
					 ") ";
		sql +=  " AND exists ( select fwid from ^cal_alarm al where al.fid_doc = e.fwid) ";					
		DpXTable tbl = DebetApp.getDefault().OpenTable( "s", sql );
		while( !tbl.isEOF() ){
			DpCalendarEvent event = DpDocEventSource.createEvent( tbl );
			// The event is kept only if loadDBAlarm returns at least one alarm for it.
			ArrayList<Alarm> alarms = loadDBAlarm( event );
			if( alarms.size() > 0 ){
				alarmMap.put( event.getUID(), alarms);
				this.events.put( event.getUID(), event);
			}
			tbl.moveNext();
		}
		tbl.close();
	}

	/**
	 * Loads the alarms of the event; the document id follows the two-character UID prefix.
	 * @param event
	 * @return
	 */
	private ArrayList<Alarm> loadDBAlarm(DpCalendarEvent event){
		ArrayList<Alarm> ret = new  ArrayList<Alarm> ();
		DBManager dbMan = DebetApp.getDefault().getDBManager();
		int ID = -1;
		try{
			// The document id is the UID after its first two characters, so "AB123" gives 123. If
			// that rest is not an integer, ID stays -1.
			ID = Integer.parseInt( event.getUID().substring(2) );
		}catch(Exception e){;	}
		String sql = "select * from ^cal_alarm e where fid_doc =  " + dbMan.sqlTo( ID );
		DpXTable tbl = DebetApp.getDefault().OpenTable( "s", sql );
		while( !tbl.isEOF() ){
			ret.add(  createAlarm( event, tbl ) );
			tbl.moveNext();
		}
		tbl.close();
		return ret;
	}
	

	private Alarm createAlarm(DpCalendarEvent event, DpXTable tbl) {
		// Each column is copied only when it is non-null, so missing values leave that alarm field
		// unset.
		Alarm alarm = new Alarm(event);
		Object obj = tbl.getValue("FDESCRIPTION");
		if( obj != null ){
			alarm.setDescription( obj.toString() );
		}

		obj = tbl.getValue("FWID");
		if( obj != null ){
			alarm.setID(obj.toString() );
		}

		obj = tbl.getValue("FACTION");
		if( obj != null ){
			alarm.setAction( obj.toString() );
		}
		obj = tbl.getValue("FRELATED");
		if( obj != null ){
			alarm.setRelated(  obj.toString() );
		}
		obj = tbl.getValue("FDURATION");
		if( obj != null ){
			alarm.setDuration(  obj.toString() );
		}
		obj = tbl.getValue("FTRIGGER");
		if( obj != null ){
			alarm.setTrigger( obj.toString() );
		}
		obj = tbl.getValue("FREPEAT");
		// A FREPEAT value that is not an integer is ignored, and the repeat count stays unset.
		try{
			if( obj != null ){
				alarm.setRepeat(  Integer.parseInt( obj.toString() ) );
			}
		}catch(Exception e){;}
		return alarm;
	}

	
	
}
