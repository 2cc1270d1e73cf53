/*
 * Wraps a ThinWire drop-down date box, exchanging its text in the MM/dd/yyyy pattern for Date
 * values.
 */
package org.ixvefen.DebetApp.web.controls;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

import thinwire.ui.DropDownDateBox;

public class DpDateTime extends DpBaseCtrl {

	
	DropDownDateBox date = new DropDownDateBox();
	@Override
	public Object getCtrl() {
		return date;
	}

	/**
	 * Accepts a Date, or a Rhino script object that converts to one. Other types and failed
	 * conversions leave the text unchanged.
	 */
	@Override
	public void setValue(Object obj) {
		SimpleDateFormat df = new SimpleDateFormat();
		df.applyPattern("MM/dd/yyyy");
		if (obj instanceof Date) {
			date.setText(df.format((Date) obj));
		} else if (obj instanceof ScriptableObject) {
			try {
				obj = Context.jsToJava(obj, Date.class);
				if (obj instanceof Date) {
					date.setText(df.format((Date) obj));
				}
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Text that does not parse yields the current date and time.
	 */
	@Override
	public Object getValue() {
		SimpleDateFormat df = new SimpleDateFormat();
		df.applyPattern("MM/dd/yyyy");
		Date dat = new Date();
		try {
			dat = df.parse(date.getText());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dat;
	}

}
