package net.jalsavo.papyrus.basekit;

import java.util.Calendar;
import java.util.Date;

/**
 * NSCalendar operations on java.util.Calendar: splitting a date into components, building a date
 * from components (out-of-range values roll over: month 13 is January of the next year, day 0 the
 * last day of the previous month) and the range of a unit within a larger one.
 */
public class CalendarUtils {
	public static final int CalendarUnitYear    = 1 << 2;
	public static final int CalendarUnitMonth   = 1 << 3;
	public static final int CalendarUnitDay     = 1 << 4;
	public static final int CalendarUnitHour    = 1 << 5;
	public static final int CalendarUnitMinute  = 1 << 6;
	public static final int CalendarUnitSecond  = 1 << 7;
	public static final int CalendarUnitWeekday = 1 << 9;

	/**
	 * A calendar of the default time zone and locale.
	 */
	public static Calendar getCurrentCalendar() {
		return Calendar.getInstance();
	}

	public static DateComponents getComponentsFromDate(Calendar calendar, int units, Date date) {
		Calendar cal = (Calendar)calendar.clone();
		cal.setTime(date);
		DateComponents components = new DateComponents();
		if ((units & CalendarUnitYear) != 0) components.year = cal.get(Calendar.YEAR);
		if ((units & CalendarUnitMonth) != 0) components.month = cal.get(Calendar.MONTH) + 1;
		if ((units & CalendarUnitDay) != 0) components.day = cal.get(Calendar.DAY_OF_MONTH);
		if ((units & CalendarUnitWeekday) != 0) components.weekday = cal.get(Calendar.DAY_OF_WEEK);
		if ((units & CalendarUnitHour) != 0) components.hour = cal.get(Calendar.HOUR_OF_DAY);
		if ((units & CalendarUnitMinute) != 0) components.minute = cal.get(Calendar.MINUTE);
		if ((units & CalendarUnitSecond) != 0) components.second = cal.get(Calendar.SECOND);
		return components;
	}

	/**
	 * The date at the components' year, month, day, hour, minute and second.
	 */
	public static Date getDateFromComponents(Calendar calendar, DateComponents components) {
		Calendar cal = (Calendar)calendar.clone();
		cal.clear();
		cal.setLenient(true);
		cal.set(components.year, components.month - 1, components.day, components.hour, components.minute, components.second);
		return cal.getTime();
	}

	/**
	 * The date moved on by each component (negative values move back).
	 */
	public static Date getDateByAddingComponents(Calendar calendar, DateComponents components, Date date) {
		Calendar cal = (Calendar)calendar.clone();
		cal.setTime(date);
		cal.add(Calendar.YEAR, components.year);
		cal.add(Calendar.MONTH, components.month);
		cal.add(Calendar.DAY_OF_MONTH, components.day);
		cal.add(Calendar.HOUR_OF_DAY, components.hour);
		cal.add(Calendar.MINUTE, components.minute);
		cal.add(Calendar.SECOND, components.second);
		return cal.getTime();
	}

	/**
	 * The values the smaller unit takes within the larger unit that holds the date, e.g. days in
	 * a month give location 1 and length 28 to 31.
	 */
	public static Range getRangeOfUnitInUnit(Calendar calendar, int smaller, int larger, Date date) {
		Calendar cal = (Calendar)calendar.clone();
		cal.setTime(date);
		int field = getField(smaller);
		if (smaller == CalendarUnitDay && larger == CalendarUnitYear) field = Calendar.DAY_OF_YEAR;
		if (smaller == CalendarUnitMonth) return new Range(1, 12);
		int min = cal.getActualMinimum(field);
		int max = cal.getActualMaximum(field);
		return new Range(min, max - min + 1);
	}

	private static int getField(int unit) {
		switch (unit) {
		case CalendarUnitYear: return Calendar.YEAR;
		case CalendarUnitMonth: return Calendar.MONTH;
		case CalendarUnitWeekday: return Calendar.DAY_OF_WEEK;
		case CalendarUnitHour: return Calendar.HOUR_OF_DAY;
		case CalendarUnitMinute: return Calendar.MINUTE;
		case CalendarUnitSecond: return Calendar.SECOND;
		default: return Calendar.DAY_OF_MONTH;
		}
	}
}
