// Stand-in for the treasury base module's date utilities.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtils {
    /** The text parsed with the pattern; null when it does not parse. */
    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The day's 00:00:00 when isBegin, else its 23:59:59. */
    public static Date getDataFormat(Date date, boolean isBegin) {
        Calendar day = calendar(date);
        if (!isBegin) {
            day.add(Calendar.DATE, 1);
            day.add(Calendar.SECOND, -1);
        }
        return day.getTime();
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    public static Date truncateDate(Date date) {
        return date == null ? null : calendar(date).getTime();
    }

    /** "beginDate" and "endDate": this week's Monday and Sunday. */
    public static Map<String, Date> getWeekDate() {
        Calendar day = calendar(new Date());
        day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        Map<String, Date> week = new HashMap<>(2);
        week.put("beginDate", day.getTime());
        day.add(Calendar.DATE, 6);
        week.put("endDate", day.getTime());
        return week;
    }

    public static Date getMinMonthDate(Date date) {
        Calendar day = calendar(date);
        day.set(Calendar.DATE, 1);
        return day.getTime();
    }

    public static Date getMaxMonthDate(Date date) {
        Calendar day = calendar(date);
        day.set(Calendar.DATE, day.getActualMaximum(Calendar.DATE));
        return day.getTime();
    }

    /** The date months earlier. */
    public static Date getLastMonth(Date date, int months) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.add(Calendar.MONTH, -months);
        return day.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
