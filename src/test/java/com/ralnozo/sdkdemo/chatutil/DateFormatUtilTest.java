/*
 * Checks that a time from exactly one year ago at 09:05 is shown by its date rather than by clock
 * time. The short form must be the month and day, and the full form adds HH:mm.
 */
package com.ralnozo.sdkdemo.chatutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateFormatUtilTest {

    @Test
    public void aMessageFromThisDayLastYearShowsItsDateNotTodaysClock() {
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        lastYear.set(Calendar.HOUR_OF_DAY, 9);
        lastYear.set(Calendar.MINUTE, 5);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastYear.getTime());
        // Calendar months start at zero, so one is added; a March date gives 3.
        String date = (lastYear.get(Calendar.MONTH) + 1) + "月" + lastYear.get(Calendar.DATE) + "日";

        assertEquals(date, DateFormatUtil.formatShortTime(time));
        assertEquals(date + "09:05", DateFormatUtil.formatFullTime(time));
    }
}
