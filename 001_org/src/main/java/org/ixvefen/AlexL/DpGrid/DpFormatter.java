/*
 * Turns a grid cell value into display text. Dates use a shared SimpleDateFormat, integers use
 * toString, and floating and BigDecimal values use a shared DecimalFormat. That DecimalFormat's
 * pattern comes from a printf-like format string or, for a BigDecimal with no format, from the
 * value's scale. Derived patterns are cached by format string, and the "z" attribute blanks zero
 * numbers.
 */
package org.ixvefen.AlexL.DpGrid;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DpFormatter {
  /**
   * These formatters are static and shared by every call; each branch reapplies its pattern before
   * formatting, so an earlier call's pattern never reaches the result.
   */
  static Calendar cal = Calendar.getInstance();
  static SimpleDateFormat sdf = new SimpleDateFormat();
  static DecimalFormat defo = new DecimalFormat();
  static{ 
	sdf.applyPattern("dd.MM.yyyy");
  }
  
  /**
   * Maps a format string to its DecimalFormat pattern; only successful parses in
   * getNumberPutternFormat are stored.
   */
  static HashMap<String,String> formatMap = new HashMap<String, String>();

  // the "z" attribute shows zero values as an empty string
  public static String convFieldtoString(Object oVal,String sFormat,String attrs) {
		if(oVal==null) return("");
		// sFormat must be non-null here; an empty string falls back to dd.MM.yyyy.
		if( oVal instanceof java.sql.Date || oVal instanceof java.util.Date ) {
			java.util.Date ts=(java.util.Date) oVal;
			cal.setTime(ts);
			int year=cal.get(java.util.Calendar.YEAR);
			if(!sFormat.equals("")) sdf.applyPattern(sFormat); else sdf.applyPattern("dd.MM.yyyy");
			// the year 3000 is shown as an empty date
			if(year==3000) return("");
			return(sdf.format(oVal));
		}
		// attrs must be non-null for every numeric branch.
		if( oVal instanceof Integer || oVal instanceof Long) {
			if(attrs.contains("z") && ((Number)oVal).intValue()==0) return(new String(""));
		    return(oVal.toString());
		}
		if( oVal instanceof Float || oVal instanceof Double ) {
			Double dblobj = null;
			if (oVal instanceof Float) dblobj = new Double(((Float)oVal).doubleValue()); else dblobj=(Double)oVal;
			// NaN, infinities and negative zero all become 0, so they print as zero or, with "z",
			// as empty.
			if (dblobj.isNaN() || dblobj.isInfinite() || dblobj.doubleValue() == 0)
				dblobj = new Double(0);
			if(attrs.contains("z") && dblobj.compareTo(new Double(0))==0) return(new String(""));
			defo.setGroupingSize(3);
			defo.setGroupingUsed(true);
			String sPattern=getNumberPutternFormat(sFormat);
			defo.applyPattern(sPattern);  
			return(defo.format(dblobj));
		}
		if (oVal instanceof BigDecimal ) {
			double dbl=0;
			try {
				dbl = ((BigDecimal)oVal).doubleValue();
			} catch (Exception e) {}
			if(attrs.contains("z") && dbl==0) return(new String(""));
			defo.setGroupingSize(3);
			defo.setGroupingUsed(true);
			// With an empty format the pattern follows the value's scale, e.g. 12.345 (scale 3)
			// gives ##,##0.000.
			String sPattern=getBigDecPutternFormat(sFormat,(BigDecimal)oVal);
			defo.applyPattern(sPattern);  
			return(defo.format(dbl));
		}
		return(oVal.toString());
	}

	private static String getNumberPutternFormat(String sForm) {
		try {
			if(sForm==null || sForm.isEmpty()) return("##,##0.00");
			String format=formatMap.get(sForm);
			if( format != null ) return(format);
			format="##,##0.00";
			char simvol = sForm.charAt(0);
			String simvol2 = ""; 
			String strc = new String();
			String strd = new String();
			int f,tojka=0,drobnoe=0,celoe=0,start=0,end;  
			// Example: "%10.2f" gives start 1, dot at 3 and f at 5, so integer part "10" and
			// fraction "2" yield ##,##0.00; "5" gives ####0, that is celoe-1 '#' before the 0.
			tojka = sForm.indexOf(".");
			f = sForm.indexOf("f");
			if(f!=-1) end=f; else end=sForm.length();
			if(sForm.length()>=2) simvol2 = sForm.substring(1,2);
			if(Character.isDigit(simvol)) start=0;  
			else  {
				String str=String.valueOf(simvol);
				if(str.equals("%")) { 
					start=1;
					// A d or c anywhere after the % gives an all-# pattern, and %i gives #.
					if(sForm.indexOf("d")>0 || sForm.indexOf("c")>0) {
						format="##############";
						formatMap.put(sForm,format);
						return(format);
					}
					if(simvol2.equals("i")) {
						format="#";
						formatMap.put(sForm,format);
						return(format);
					}
				}
			}
			if(tojka==-1) {
				strc = sForm.substring(start,end);
			} else {
				strc = sForm.substring(start,tojka);
				strd= sForm.substring(tojka+1,end);
			}
			celoe = Integer.parseInt(strc);
			if(!strd.isEmpty()) drobnoe = Integer.parseInt(strd);
			StringBuffer sbc=new StringBuffer("0");
			StringBuffer sbd=new StringBuffer();
			for(int i=1;i<celoe;i++) sbc.insert(0,"#");
			for(int j=0;j<drobnoe;j++) sbd.append("0");
			if(tojka!=-1 && drobnoe!=0) {
				format="##,##0."+sbd;
			} else {
				format=sbc.toString();
			}
			formatMap.put(sForm,format);
			return(format);
		} catch (Exception ex) {
			return( "#0.00");
		}
	}

	private static String getBigDecPutternFormat(String sFormat,BigDecimal bd) {
		if(sFormat!=null && !sFormat.equals("")) 
		{ 
			return(getNumberPutternFormat(sFormat));
		} else {
			// A scale of 5 or more is capped at five decimals; zero or negative scale gives #0.
			int nScale=bd.scale();
			if(nScale>=5) 
				{ return("##,##0.00000"); }
				else if(nScale>0) {
					sFormat="##,##0.";
					for(int i=0;i<nScale;i++){
						sFormat=sFormat+"0";   }
			return(sFormat);
		} else if (nScale<=0) { return("#0"); }
			return(sFormat);
	}
}
}
