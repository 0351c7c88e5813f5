/*
 * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into a chat label relative to now: the clock time for
 * today, "昨天" for yesterday, a weekday name for earlier days of the current week, and month and
 * day otherwise. Both public formatters parse the string in the default time zone. They compare
 * its local day number from dayNumber and its week start from weekStart against a fresh Calendar
 * for the present, then take the first branch that matches. formatFullTime also appends the
 * "HH:mm" from formatClock, and if parsing fails either method returns the input string unchanged.
 */
package com.ralnozo.sdkdemo.chatutil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期显示工具类
 */
public class DateFormatUtil {

    /**
     * 格式化短时间显示
     *
     * @param stringTime
     *            the string time
     * @return String
     */
    public static String formatShortTime(String stringTime) {
        String date = stringTime;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = sdf.parse(stringTime);
            Calendar srcCal = Calendar.getInstance();
            srcCal.setTime(d);
            Calendar dstCal = Calendar.getInstance();
            // The differences count calendar days and weeks, across years too.
            int nDay = (int) (dayNumber(dstCal) - dayNumber(srcCal));
            // Example with Monday as the locale's first weekday: a Sunday message seen on the next
            // Tuesday has week starts seven days apart, so nWeek is 1 and the label shows month
            // and day although nDay is only 2.
            int nWeek = (int) ((weekStart(dstCal) - weekStart(srcCal)) / 7);
            // Branches are checked in order, so yesterday shows "昨天" even when it also falls in
            // the current week.
            if (0 == nDay) {
                date = formatClock(srcCal);
            } else if (1 == nDay) {
                date = "昨天";
            } else if (0 == nWeek) {
                int weekDay = srcCal.get(Calendar.DAY_OF_WEEK);
                switch (weekDay) {
                    case Calendar.MONDAY:
                        date = "周一";
                        break;
                    case Calendar.TUESDAY:
                        date = "周二";
                        break;
                    case Calendar.WEDNESDAY:
                        date = "周三";
                        break;
                    case Calendar.THURSDAY:
                        date = "周四";
                        break;
                    case Calendar.FRIDAY:
                        date = "周五";
                        break;
                    case Calendar.SATURDAY:
                        date = "周六";
                        break;
                    case Calendar.SUNDAY:
                        date = "周日";
                        break;
                    default:
                        break;
                }
            } else if (0 != nWeek) {
                // Calendar months are zero-based, hence the +1; March 5 gives "3月5日".
                int nMonth = srcCal.get(Calendar.MONTH) + 1;
                int nDdate = srcCal.get(Calendar.DATE);
                date = nMonth + "月" + nDdate + "日";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /** Days since the epoch in the calendar's own time zone. */
    private static long dayNumber(Calendar cal) {
        // Adding the zone and DST offsets shifts epoch milliseconds to local wall time before
        // dividing by 86,400,000, so days change at local midnight. For example, 00:30 on Jan 2 in
        // UTC+8 is 16:30 UTC on Jan 1, but it counts as Jan 2 here.
        return (cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 86400000L;
    }

    /** The day number of the first day of the calendar's week. */
    private static long weekStart(Calendar cal) {
        // Steps back from the day number to the week's first day. With Sunday first (1) and a
        // Wednesday (4), (4 - 1 + 7) % 7 = 3 days back; the +7 keeps the operand non-negative when
        // the weekday number is below the first weekday.
        return dayNumber(cal) - (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
    }

    /**
     * Zero-pads hour (0–23) and minute to "HH:mm", so 9 and 5 become "09:05".
     */
    private static String formatClock(Calendar cal) {
        String date = "";
        try{
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            String strHour = "" + hour;
            String strMin = "" + min;
            if (hour < 10) {strHour = "0" +   strHour;}
            if (min < 10) {strMin = "0" +   strMin;}
            date = strHour + ":" +   strMin;
        }catch (Exception e){
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 格式化详细时间显示
     *
     * @param stringTime
     *            the stirng time
     * @return String
     */
    public static String formatFullTime(String stringTime) {
        // Same branch choice as formatShortTime, but each label gets the clock time with no
        // separator, e.g. "昨天09:05", "周三14:30" or "3月5日14:30".
        String date = stringTime;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = sdf.parse(stringTime);
            Calendar srcCal = Calendar.getInstance();
            srcCal.setTime(d);
            Calendar dstCal = Calendar.getInstance();
            int nDay = (int) (dayNumber(dstCal) - dayNumber(srcCal));
            int nWeek = (int) ((weekStart(dstCal) - weekStart(srcCal)) / 7);
            if (0 == nDay) {
                date = formatClock(srcCal);
            } else if (1 == nDay) {
                date = "昨天" + formatClock(srcCal);
            } else if (0 == nWeek) {
                int weekDay = srcCal.get(Calendar.DAY_OF_WEEK);
                switch (weekDay) {
                    case Calendar.MONDAY:
                        date = "周一";
                        break;
                    case Calendar.TUESDAY:
                        date = "周二";
                        break;
                    case Calendar.WEDNESDAY:
                        date = "周三";
                        break;
                    case Calendar.THURSDAY:
                        date = "周四";
                        break;
                    case Calendar.FRIDAY:
                        date = "周五";
                        break;
                    case Calendar.SATURDAY:
                        date = "周六";
                        break;
                    case Calendar.SUNDAY:
                        date = "周日";
                        break;
                    default:
                        break;
                }

                date += formatClock(srcCal);
            } else if (0 != nWeek) {
                int nMonth = srcCal.get(Calendar.MONTH) + 1;
                int nDdate = srcCal.get(Calendar.DATE);
                date = nMonth + "月" + nDdate + "日" + formatClock(srcCal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }
}
