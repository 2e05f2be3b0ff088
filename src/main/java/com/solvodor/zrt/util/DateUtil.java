/*
 * Date helpers over millisecond epoch timestamps, all interpreted in the device's default time
 * zone through Calendar and SimpleDateFormat.
 */
package com.solvodor.zrt.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	public static String formatTime(long time, String format) {
		// A new formatter per call, so concurrent callers share no formatter state; format is a
		// SimpleDateFormat pattern such as "yyyy-MM-dd HH:mm".
		SimpleDateFormat simpleFormat = new SimpleDateFormat(format);
		return simpleFormat.format(new Date(time));
	}

    public static boolean isSameDay(long time1, long time2){
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(time1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(time2);
        // Two timestamps match only if year, month and day of month all agree, so 23:59 and 00:01
        // of the next day count as different days.
        if (calendar1.get(Calendar.YEAR) != calendar2.get(Calendar.YEAR)
                || calendar1.get(Calendar.MONTH) != calendar2.get(Calendar.MONTH)
                || calendar1.get(Calendar.DAY_OF_MONTH) != calendar2.get(Calendar.DAY_OF_MONTH)) {
            return false;
        }
        return true;
    }

    public static int getDayOfMonth(long time){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int getMonth(long time){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Calendar.MONTH is zero-based: January returns 0 and December 11.
        return calendar.get(Calendar.MONTH);
    }
}
