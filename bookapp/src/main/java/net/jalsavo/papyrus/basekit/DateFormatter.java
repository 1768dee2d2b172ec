package net.jalsavo.papyrus.basekit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts dates to and from text, like NSDateFormatter: a SimpleDateFormat pattern
 * ("yyyy-MM-dd HH:mm:ss" unless set), the default locale and time zone unless set.
 */
public class DateFormatter {
	private String mDateFormat = "yyyy-MM-dd HH:mm:ss";
	private Locale mLocale = Locale.getDefault();
	private TimeZone mTimeZone = TimeZone.getDefault();

	public void setDateFormat(String dateFormat) {
		mDateFormat = dateFormat;
	}

	public String getDateFormat() {
		return mDateFormat;
	}

	public void setLocale(Locale locale) {
		mLocale = locale;
	}

	public void setTimeZone(TimeZone timeZone) {
		mTimeZone = timeZone;
	}

	private SimpleDateFormat getFormat() {
		SimpleDateFormat format = new SimpleDateFormat(mDateFormat, mLocale);
		format.setTimeZone(mTimeZone);
		return format;
	}

	/**
	 * Null for a null date.
	 */
	public String getStringFromDate(Date date) {
		return (date != null) ? getFormat().format(date) : null;
	}

	/**
	 * Null when the text does not follow the format.
	 */
	public Date getDateFromString(String string) {
		if (string == null) return null;
		try {
			return getFormat().parse(string);
		} catch (Exception e) {
			return null;
		}
	}
}
