package net.jalsavo.papyrus.basekit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers.
 */
public class DateUtils {
	public static final long SECOND_IN_MILLIS = 1000;
	public static final long MINUTE_IN_MILLIS = 60 * SECOND_IN_MILLIS;

	/**
	 * The date written in the format (SimpleDateFormat patterns), or null when it does not parse.
	 */
	public static Date getDateWithString(String string, String format) {
		if (string == null || format == null) return null;
		try {
			return new SimpleDateFormat(format, Locale.US).parse(string);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 0 for Sunday up to 6 for Saturday.
	 */
	public static int getDayOfWeek(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	/**
	 * Milliseconds from the first date to the second.
	 */
	public static long getTimeInterval(Date fromDate, Date toDate) {
		return toDate.getTime() - fromDate.getTime();
	}
}
