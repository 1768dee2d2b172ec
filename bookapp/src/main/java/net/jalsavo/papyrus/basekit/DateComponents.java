package net.jalsavo.papyrus.basekit;

/**
 * Calendar fields of a date, like NSDateComponents: month counts from 1 and weekday from 1
 * (Sunday) to 7 (Saturday). Fields not asked for stay 0.
 */
public class DateComponents {
	public int year;
	public int month;
	public int day;
	public int weekday;
	public int hour;
	public int minute;
	public int second;
}
