/*
 * Formats epoch-millisecond strings with SimpleDateFormat patterns, choosing a today, yesterday or
 * older pattern by calendar day in the default time zone.
 */
package com.garmerel.boutir.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeFormatUtils {
    private TimeFormatUtils () {}

    /**
     * date must be a decimal millisecond count; a non-numeric string throws NumberFormatException
     * to the caller.
     */
    public static String format (String date, String format) {
        SimpleDateFormat simpleFormat = new SimpleDateFormat(format);
        return simpleFormat.format(Long.parseLong(date));
    }

    public static String formatInDay (String date, String todayFormat, String yesterdayFormat, String passDayFormat) {
        long time = Long.parseLong(date);
        long today = Calendar.getInstance().getTimeInMillis();

        Date tempDate = new Date(time);
        Date tempToday = new Date(today);
        // For example, today the 15th and a date on the 14th of the same month give sub 1; a later
        // date in the same month gives a negative sub, which is formatted as today.
        int sub = tempToday.getDate() - tempDate.getDate();

        // Day-of-month difference is only meaningful within the same month
        if (tempToday.getMonth() != tempDate.getMonth() || tempToday.getYear() != tempDate.getYear()) {
            Calendar dayAfter = Calendar.getInstance();
            dayAfter.setTimeInMillis(time);
            dayAfter.add(Calendar.DATE, 1);
            Calendar todayCalendar = Calendar.getInstance();
            todayCalendar.setTimeInMillis(today);
            boolean isYesterday = dayAfter.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)
                    && dayAfter.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR);
            // A timestamp after now becomes 0 (today). Otherwise, if one day after it falls on
            // today's day of year, as with Jan 31 against Feb 1, the result is 1, and anything
            // older is 2.
            sub = time > today ? 0 : (isYesterday ? 1 : 2);
        }

        SimpleDateFormat simpleFormat = new SimpleDateFormat();

        if (sub < 1) {
            simpleFormat.applyPattern(todayFormat);
            return simpleFormat.format(Long.parseLong(date));
        } else if (sub == 1) {
            simpleFormat.applyPattern(yesterdayFormat);
            return simpleFormat.format(Long.parseLong(date));
        } else {
            simpleFormat.applyPattern(passDayFormat);
            return simpleFormat.format(Long.parseLong(date));
        }
    }
}
