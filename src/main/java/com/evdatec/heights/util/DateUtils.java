/*
 * Formats and parses dates with SimpleDateFormat pinned to the GMT+8 zone, and turns the gap
 * between two dates into a short relative label. Each call builds its own formatter, so no
 * formatter instance is shared between calls or threads.
 */
package com.evdatec.heights.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	
	public static String PATTERN1 = "yyyy-MM-dd HH:mm:ss";
	public static String PATTERN2 = "yyyy-MM-dd";
	public static String PATTERN3 = "yyyy/MM/dd";
	public static String PATTERN4 = "yyyy-MM-dd HH:mm:ss.0";

	  public static String getDateFormat(Date date, String pattern){
	    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
	    return sdf.format(date);
	  }
	  
	  public static Date parseDateString(String time, String pattern) throws ParseException{
		    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		    sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		    Date date = sdf.parse(time);
		    return date;
	  }
	  
	  public static String getDateTime(long dateTime,  String pattern) {
		  String ret = "";
		  // Zero or negative epoch milliseconds count as missing and yield "N/A" rather than a
		  // 1970 date.
		  if(dateTime <= 0){
			  ret = "N/A";
		  }else {
			  Date date = new Date(dateTime);
			  SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			  formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			  String dateFormatted = formatter.format(date);
			  ret = dateFormatted;
		  }

		  return ret;
	  }
	  
	/**
	 * Returns only the largest nonzero unit. For example, 90061 seconds splits into d=1, h=1, m=1,
	 * s=1 and returns "1d". At 30 days or more it returns the start date as yyyy-MM-dd. A zero or
	 * negative gap leaves every unit at or below zero and returns an empty string.
	 */
	public static String dateDiff( Date startDate, Date endDate ) {
		long diff = (endDate.getTime() - startDate.getTime()) / 1000;

		// d h m s
		long[] times = new long[4];
		times[3] = diff >= 60 ? diff % 60 : diff;
		diff /= 60;
		times[2] = diff >= 60 ? diff % 60 : diff;
		diff /= 60;
		times[1] = diff >= 24 ? diff % 24 : diff;
		diff /= 24;
		times[0] = diff;
		return (times[0] > 0 ? (times[0] / 30 > 0 ? getDateFormat(startDate, PATTERN2) : times[0] + "d") : (times[1] > 0 ? times[1] + "h" : (
				times[2] > 0 ? times[2] + "m" : (times[3] > 0 ? times[3] + "s" : ""))));
	}

}
