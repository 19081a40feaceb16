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

    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The same day at 23:59:59; null stays null. */
    public static Date formatEndDate(Date date) {
        return date == null ? null : string2date(new SimpleDateFormat("yyyy-MM-dd").format(date) + " 23:59:59", null);
    }

    /** The start of a one-month window ending at the date. */
    public static Date getDefaultPreviousMonthDate(Date date) {
        return addMonth(date, -1);
    }

    /** The given day of the previous calendar month (by the host's clock), at the end of that day. */
    public static Date getPreviousNatureMonthDate(int day) {
        Calendar c = Calendar.getInstance();
        c.setTime(kd.bos.servicehelper.TimeServiceHelper.now());
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return formatEndDate(c.getTime());
    }

    /** The date less the months, as "yyyy-MM-dd HH:mm:ss". */
    public static String getPreviousSomeMonthStingDate(Date date, int months) {
        return date2str(addMonth(date, -months), DATETIME);
    }
}
