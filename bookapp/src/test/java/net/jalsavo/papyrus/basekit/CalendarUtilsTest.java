/*
 * Checks date arithmetic in CalendarUtils, DateUtils and DateFormatter: rollover of out-of-range
 * parts, the length of a month, the weekday and a round trip through a format.
 */
package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class CalendarUtilsTest {
    /**
     * A mask that asks for only the year, month and day parts.
     */
    private static final int YMD = CalendarUtils.CalendarUnitYear | CalendarUtils.CalendarUnitMonth | CalendarUtils.CalendarUnitDay;

    @Test
    public void outOfRangeComponentsRollOver() {
        Calendar calendar = CalendarUtils.getCurrentCalendar();
        DateComponents components = new DateComponents();
        components.year = 2023;
        // Month 13 of 2023 rolls over to January 2024. Day 0 is then the day before January 1,
        // which is 2023-12-31.
        components.month = 13;
        components.day = 0;
        DateComponents result = CalendarUtils.getComponentsFromDate(calendar, YMD,
                CalendarUtils.getDateFromComponents(calendar, components));
        assertEquals(2023, result.year);
        assertEquals(12, result.month);
        assertEquals(31, result.day);
    }

    @Test
    public void daysOfAMonthAreItsLength() {
        DateComponents components = new DateComponents();
        components.year = 2024;
        components.month = 2;
        components.day = 10;
        Calendar calendar = CalendarUtils.getCurrentCalendar();
        Date date = CalendarUtils.getDateFromComponents(calendar, components);
        // The days of February 2024, a leap year, run from 1 with length 29.
        Range range = CalendarUtils.getRangeOfUnitInUnit(calendar, CalendarUtils.CalendarUnitDay, CalendarUtils.CalendarUnitMonth, date);
        assertEquals(1, range.location);
        assertEquals(29, range.length);
        // 2024-02-10 is a Saturday, which this numbering gives as 6.
        assertEquals(6, DateUtils.getDayOfWeek(date));
    }

    @Test
    public void dateFormatterWritesAndReadsItsFormat() {
        DateFormatter formatter = new DateFormatter();
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = formatter.getDateFromString("2024-03-05 10:20:30");
        assertEquals("2024-03-05 10:20:30", formatter.getStringFromDate(date));
        // Text that does not fit the format gives null, not an exception.
        assertEquals(null, formatter.getDateFromString("5 March"));
    }
}
