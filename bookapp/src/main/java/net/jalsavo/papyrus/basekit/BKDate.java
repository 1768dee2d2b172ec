package net.jalsavo.papyrus.basekit;

import java.util.Date;

/**
 * Date helpers for sorting.
 */
public class BKDate {
	/**
	 * Earlier dates sort first; null sorts before any date.
	 */
	public static int compareTo(Date date, Date otherDate) {
		if (date == null) return (otherDate == null) ? 0 : -1;
		if (otherDate == null) return 1;
		return date.compareTo(otherDate);
	}
}
