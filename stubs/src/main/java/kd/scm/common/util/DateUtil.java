// Stand-in for the vendor module's date helpers.
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    public static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

    public static Date addMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** The start of the date's day, as "yyyy-MM-dd 00:00:00". */
    public static String getFormatStartDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date) + " 00:00:00";
    }

    public static Date string2date(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern == null ? DATETIME : pattern).parse(text);
        } catch (ParseException e) {
            return host.Values.toDate(text);
        }
    }

    public static String date2str(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern == null ? DATETIME : pattern).format(date);
    }

    public static String date2strByLocalDateTime(Date date, String pattern) {
        return date2str(date, pattern);
    }

    public static Date getPreviousMonthDate(Date date, int months) {
        return addMonth(date, -months);
    }
}
