/*
 * Holds a begin and end time pair; getFullTime lazily builds one shared instance with both times
 * set to 0 and returns that same object on every call, so any change made to it is seen by all
 * callers.
 */
package net.jalsavo.papyrus.basekit;

public class BKMediaTime {
	private static BKMediaTime sFullTime;
	private long mBeginTime;
	private long mEndTime;
	
	public static BKMediaTime getFullTime() {
		if (sFullTime == null) {
			sFullTime = new BKMediaTime();
			sFullTime.setBeginTime(0);
			sFullTime.setEndTime(0);
		}
		return sFullTime;
	}
	
	public void setBeginTime(long beginTime) {
		mBeginTime = beginTime;
	}
	
	public long getBeginTime() {
		return mBeginTime;
	}
	
	public void setEndTime(long endTime) {
		mEndTime = endTime;
	}
	
	public long getEndTime() {
		return mEndTime;
	}
}
