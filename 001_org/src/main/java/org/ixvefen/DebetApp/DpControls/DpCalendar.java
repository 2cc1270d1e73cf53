/*
 * Shows a date in an SWT calendar widget and converts between it and Date, Calendar, dd.MM.yyyy
 * strings and single date fields. A null or unparsable date is stored as day 1 of month index 0 in
 * year 3000, which isNull recognises. The shared cal field is rewritten by getValue, and the field
 * getters and setters then read or set it. Losing focus closes any popup and asks the task to
 * validate. Selection and the optional modify and when handlers call script functions through a
 * script engine.
 */
package org.ixvefen.DebetApp.DpControls;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;

public class DpCalendar implements IDpInputControl{
	
	DateTime cdt;
	
	static boolean stop=false;
	private DpTask task;
	private String sID;
	private String sFormat;
	/**
	 * Parsing and formatting use the fixed dd.MM.yyyy pattern set in the constructor; sFormat is
	 * only stored and returned by the mask methods.
	 */
	private SimpleDateFormat sdf=new SimpleDateFormat();
	/**
	 * Shared scratch calendar: getValue overwrites its date and time, while setTime changes only
	 * the time, so it works on whatever date cal last held.
	 */
	private Calendar cal = Calendar.getInstance();

	/**
	 * Cleared while task.validate runs, so a focus loss fired during validation does not start a
	 * second, nested validation; setValidate lets callers switch validation off.
	 */
	private boolean doValidate=true;
	/**
	 * Created on the first showMessage and reused after that; closed whenever the widget loses
	 * focus.
	 */
	private DpPopUp pop = null;
	
	private Object selHandler=null;
	
	private String onSelFunc=null;

	/**
	 * With this form onSelFunc is null, and that null is passed as is to callObjectMethod on each
	 * selection.
	 */
	public void setSelectionHandler(Object obj){
		selHandler=obj;onSelFunc=null;
	}
	public void setSelectionHandler(Object obj, String func1){
		selHandler=obj;onSelFunc=func1;
	}
	
	
	public DpCalendar(Composite parent, int styleext, String format, DpTask tsk, String sId ) {
		int style=SWT.BORDER | SWT.CALENDAR;
		cdt = new DateTime(parent, style);
		
		sFormat=format;
		task=tsk;
		sID=sId;
		sdf.applyPattern("dd.MM.yyyy");
		cdt.addTraverseListener(new DpTraverseListener());
		cdt.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (pop!=null)
					pop.close();
				if (task!=null && doValidate) {
					doValidate=false;
					task.validate(DpCalendar.this);
					doValidate=true;
				}
			}
		});
		
		cdt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (task!=null&&selHandler!=null) {
					// Runs only when both a task and a handler are set; focus is put back on the
					// calendar after the script returns.
					task.getScriptEngine().callObjectMethod(selHandler, onSelFunc, new Object[]{DpCalendar.this});
					setFocus();
				}
			}
		});
	}
	
	
	public Control getCtrl() {
		return cdt;
	}

	public void setLayoutData(GridData gd) {
		cdt.setLayoutData(gd);
	}
	public void setMask(String sMask) {
		sFormat=sMask;
	}
	public String getMask() {
		return sFormat;
	}
	public void setData(String sID,Object obj) {
		cdt.setData(sID,obj);
	}
	public Object getData(String key) {
		return cdt.getData(key);
	}
	public void setData(Object obj) {
		cdt.setData(obj);
	}
	public Object getData() {
		return cdt.getData();
	}

	
	
	@Override
	public Object getValue() {
		// DateTime months are zero-based like Calendar's, so they pass through unchanged, and
		// hours, minutes and seconds are set to zero; for example, day 9 of month index 2 gives
		// that day at 00:00:00.
		cal.set(cdt.getYear(), cdt.getMonth(), cdt.getDay(),0,0,0);
		return cal.getTime();
	}
	
	public int getYear() {
		try {
			cal.setTime((Date)getValue());
			return cal.get(Calendar.YEAR);
		}catch(Exception e){
			return 1900;
		}
	}
	/**
	 * Converts the zero-based month to 1 to 12, so month index 2 returns 3; the catch returns 1.
	 */
	public int getMonth() {
		try {
			cal.setTime((Date)getValue());
			return cal.get(Calendar.MONTH)+1;
		}catch(Exception e){
			return 1;
		}
	}
	public int getDate() {
		try {
			cal.setTime((Date)getValue());
			return cal.get(Calendar.DAY_OF_MONTH);
		}catch(Exception e){
			return 1;
		}
	}
	/**
	 * Returns the weekday as a Calendar constant from SUNDAY (1) to SATURDAY (7), not the day of
	 * the month that getDate gives.
	 */
	public int getDay() {
		try {
			cal.setTime((Date)getValue());
			return cal.get(Calendar.DAY_OF_WEEK);
		}catch(Exception e){
			return 1;
		}
	}
	/**
	 * getValue sets the time to zero, so this and the two getters after it normally return 0.
	 */
	public int getHours() {
		try {
			cal.setTime((Date)getValue());
			return cal.get(Calendar.HOUR_OF_DAY);
		}catch(Exception e){
			return 1;
		}
	}
	public int getMinutes() {
		try {
			cal.setTime((Date)getValue());
			return cal.get(Calendar.MINUTE);
		}catch(Exception e){
			return 1;
		}
	}
	public int getSeconds() {
		try {
			cal.setTime((Date)getValue());
			return cal.get(Calendar.SECOND);
		}catch(Exception e){
			return 1;
		}
	}
	/**
	 * Year 3000 is the marker that setDate(null) writes for an empty date, so any date in that
	 * year also reads as null.
	 */
	public boolean isNull() {
		if (getYear()==3000)
			return true;
		else
			return false;
	}
	
	@Override
	public boolean isEnabled() {
		if (!cdt.isDisposed()) {
			return cdt.isEnabled();
		} else
			return false;
	}

	
	@Override
	public boolean setFocus() {
		if (cdt.isDisposed()) return false;
		return cdt.setFocus();
	}
	
	@Override
	public void setValidate(boolean doValidate) {
		this.doValidate=doValidate;
	}
	
	
	public void setDateValue(Date d) {
		if (d==null) { setDate(null); return; }
			Calendar cal=Calendar.getInstance();
			cal.setTime(d);
			setDate(cal);
	}
	
	@Override
	public void setValue(Object d) {
		if (d==null) setDate(null);
		if (d instanceof String)
				setStrValue((String)d);
		else if (d instanceof Date)
			setDateValue((Date)d);
	}
	
	/**
	 * The widget takes only year, month and day from cal in setDate.
	 */
	public void setTime(int nHours, int nMinute, int nSeconds, int nMilSec){
		cal.set(Calendar.HOUR_OF_DAY, nHours);
		cal.set(Calendar.MINUTE, nMinute);
		cal.set(Calendar.SECOND, nSeconds);
		cal.set(Calendar.MILLISECOND, nMilSec);
		setDate(cal);
	}

	public void setTime(int nHours, int nMinute, int nSeconds){
		setTime(nHours, nMinute, nSeconds, 0);
	}
	
	public void setTime(int nHours, int nMinute){
		setTime(nHours, nMinute, 0, 0);
	}

	public void setTime(int nHours){
		setTime(nHours, 0, 0, 0);
	}

	
	/**
	 * Text that does not parse as dd.MM.yyyy leaves the widget on the year-3000 empty marker.
	 */
	public void setStrValue(String str) {
		if (str==null) setDate(null);
		try {
			setDateValue(sdf.parse(str));
		}catch( Exception e) {
			setDate(null);
		}
	}
	
	/**
	 * nMonth is 1-based, so 12 becomes Calendar index 11 before the widget is set.
	 */
	public void setDate(int nYear, int nMonth, int nDay){
		cal.set(nYear, nMonth-1, nDay, 0, 0, 0);
		setDate(cal);
	}
	
	public void setDate(java.util.Calendar cal){
		if (cal==null) { cdt.setDate(3000, 0, 1); return; }
		cdt.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	public void addTraverseListener(TraverseListener newTraverseListener) {
		if(cdt.isDisposed()) return;
		cdt.addTraverseListener(newTraverseListener);
	}

	public Object getObjValue() {
		return getValue();
	}
	
	public String getStringValue() {
		return sdf.format(getValue());
	}
	
	public void setBackground(Color bgColor) {
		if(cdt.isDisposed()) return;
		cdt.setForeground(bgColor);
		cdt.setBackground(bgColor);
	}

	public void setFont(Font fnt) {
		if(cdt.isDisposed()) return;
		cdt.setFont(fnt);
	}

	public void setForeground(Color fgColor) {
		if(cdt.isDisposed()) return;
		cdt.setForeground(fgColor);
	}

	public String toString() {
		return cdt.toString();
	}
	

	public void showMessage(String sText,int style){
		if (pop==null)
			pop = new DpPopUp(cdt);
		pop.showPop(sText,style);
	}
	public void showErr(String sText) {
		showMessage(sText, 2);
	}
	
	@Override
	public boolean isVisible() {
		if(cdt.isDisposed()) return false;
		return cdt.isVisible();
	}
	
	@Override
	public void setEnabled(boolean en) {
		if(cdt.isDisposed()) return; 
		cdt.setEnabled(en);
	}

	public void dispose() {
		cdt.dispose();
	}

	@Override
	public void setVisible(boolean en) {
		if(cdt.isDisposed()) return; 
		cdt.setVisible(en);
	}
	
	/**
	 * Each call adds another focus-lost listener. SWT calls listeners in the order they were
	 * added, so this one runs after the validation listener from the constructor, and only when
	 * the control has a task.
	 */
	public void setModifyHandler(final Object oHandler, String sFunc){
		getCtrl().addFocusListener(new FocusAdapter(){
			public void focusLost(FocusEvent e){
				super.focusLost(e);
				if (task!=null)
					task.getScriptEngine().callObjectMethod(oHandler, sFunc, new Object[]{DpCalendar.this});
			}
		});
	}

	/**
	 * On each focus gain the script runs in a new DpTask built from DebetApp.getDefault(), not in
	 * this control's task. The shell holding the control is then activated again.
	 */
	public void setWhen(final Object obj, final String sFunc) {
		getCtrl().addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				DpTask newTask = new DpTask(DebetApp.getDefault());
				newTask.getScriptEngine().callObjectMethod(obj, sFunc, new Object[]{DpCalendar.this});
				getCtrl().getShell().setActive();				
				super.focusGained(e);
			}
		});
	}
}
