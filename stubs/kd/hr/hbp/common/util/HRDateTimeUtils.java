/*
 * Stand-in for the host platform's kd.hr.hbp.common.util.HRDateTimeUtils: the date helpers the
 * validators call, on yyyy-MM-dd days in the machine's time zone.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {
    public static Date addDay(Date date, long days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, (int) days);
        return calendar.getTime();
    }

    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * True when the first date's day is later than the second's; false when either is null.
     */
    public static boolean dayAfter(Date first, Date second) {
        return first != null && second != null && formatDate(first).compareTo(formatDate(second)) > 0;
    }

    public static Date getNowDate() {
        return new Date();
    }
}
