/*
 * Runs a countdown that fires the configured expiry action and script, then optionally repeats.
 * The expire timer fires every mTime milliseconds, and handleExpireTimer counts firings against
 * the repeat settings. "pause" saves the elapsed time; a later "start" schedules a one-shot pause
 * timer for what remains, which can hand over to a repeating expire timer. A separate 100 ms
 * update timer runs while the control is active and not suspended, refreshing linked "time" labels
 * and progress views. mStartDate and mElapsedTime are the shared state from which remaining time
 * is derived.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTimer extends PapyrusInputControl {
	
	/**
	 * Non-null only while the expire timer runs; each handler re-checks it, so a message delivered
	 * after a stop is dropped.
	 */
	protected Timer mExpireTimer;
	/**
	 * Records whether the running expire timer was scheduled as repeating; handleExpireTimer
	 * cancels it only in that case.
	 */
	protected boolean mRepeatsExpiring;
	protected Timer mUpdateTimer;
	/**
	 * One-shot timer for the time left after a pause; non-null from startPauseTimer until it fires
	 * or is stopped.
	 */
	protected Timer mPauseTimer;
	
	/**
	 * Firings since the last startExpireTimer, compared against mRepeatCount to decide whether to
	 * stop.
	 */
	protected int mExpireCount;
	/**
	 * Milliseconds already run at the last pause; 0 makes "start" begin a fresh interval instead
	 * of resuming.
	 */
	protected long mElapsedTime;
	/**
	 * When the current interval began, back-dated on resume; null when stopped, and updateControls
	 * then falls back to mElapsedTime.
	 */
	protected Date mStartDate;
	
	protected ArrayList<PapyrusProgressView> mTimeProgressViews;
	protected ArrayList<PapyrusLabel> mTimeLabels;
	
	/**
	 * Treated as milliseconds by the scheduling and display code below.
	 */
	private long mTime;
	private int mRepeatCount;
	private boolean mRepeats;
	
	/**
	 * Always returns a zero size, so the timer takes no layout space of its own.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
		return new Size(0, 0);
	}
	
	public PapyrusTimer(Context context, Rect bounds) {
		super(context, bounds);
	}

	protected void initAttributes() {
		super.initAttributes();
		
		mTimeProgressViews = new ArrayList<PapyrusProgressView>();
		mTimeLabels = new ArrayList<PapyrusLabel>();
	}
	
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
		
		// Defaults are a repeat count of 0 and no repeating, which gives a single firing.
		mTime = timeIntervalForProperty("time");
		mRepeatCount = intValueForProperty("repeat-count", 0);
		mRepeats = boolValueForProperty("repeat", false);
	}
	
	public void setTime(long time) {
		mTime = time;
	}
	
	public long getTime() {
		return mTime;
	}
	
	public void setRepeatCount(int repeatCount) {
		mRepeatCount = repeatCount;
	}
	
	public int getRepeatCount() {
		return mRepeatCount;
	}
	
	public void setRepeats(boolean repeats) {
		mRepeats = repeats;
	}
	
	public boolean isRepeats() {
		return mRepeats;
	}
	
	public void updateStatus() {
		super.updateStatus();
		updateControls();
	}
	
	protected void didActivate() {
		super.didActivate();
		
		// Autostart defaults to true. The update timer starts either way, so linked controls show
		// the full interval before any start.
		if (this.boolValueForProperty("autostart", true)) {
			this.startExpireTimer();
		}
		
		this.configureControls();
		this.startUpdateTimer();
	}
	
	protected void didDeactivate() {
		super.didDeactivate();
		
		// The null checks matter because the stop methods dereference their timer.
		if (mExpireTimer != null) this.stopExpireTimer();
		this.resetControls();
		if (mUpdateTimer != null) this.stopUpdateTimer();
	}
	
	protected void didSuspend() {
		// Only the display refresh stops while suspended; expiry scheduling keeps running.
		super.didSuspend();
		this.stopUpdateTimer();
	}
	
	protected void didResume() {
		super.didResume();
		this.startUpdateTimer();
	}

	public void setProperties(HashMap<String,Object> properties) {
		super.setProperties(properties);
		
		// Only "time", "repeats" and "repeat-count" are read here; the parsed time is scaled by
		// 1000 to match mTime's millisecond use.
		for (String property : properties.keySet()) {
			String value = BKHashMap.getStringForKey(properties, property);
			if (property.equals("time")) {
				mTime = 1000*BKString.toTimeInterval(value);
			}
			else if (property.equals("repeats")) {
				mRepeats = PapyrusObject.boolForValue(value);
			}
			else if (property.equals("repeat-count")) {
				mRepeatCount = BKString.getIntegerValue(value);
			}
		}
	}
	
	public void performAction(String action, PapyrusActionParams params) {
		if (action.equals("start")) {
			// A fresh start happens only when no timer is running, so repeated "start" actions
			// don't stack timers. A nonzero elapsed value means the timer was paused, so it
			// resumes.
			if (mElapsedTime == 0) {
				if (mExpireTimer == null && mPauseTimer == null) {
					this.startExpireTimer();
				}
			}
			else {
				this.startPauseTimer();
			}
		}
		else if (action.equals("pause")) {
			// Example: with mTime 10000 and a start 4000 ms ago, mElapsedTime becomes 4000, and a
			// later "start" schedules a 6000 ms pause timer.
			mElapsedTime = mStartDate != null ? new Date().getTime() - mStartDate.getTime() : 0;
			if (mExpireTimer != null) this.stopExpireTimer();
			if (mPauseTimer != null) this.stopPauseTimer();
		}
		else if (action.equals("restart")) {
			if (mExpireTimer != null) this.stopExpireTimer();
			if (mPauseTimer != null) this.stopPauseTimer();
			// Starts a full interval with the count reset, whatever state came before.
			this.startExpireTimer();
		}
		else if (action.equals("expire")) {
			// Timers stop first so that no scheduled firing follows this immediate one.
			if (mExpireTimer != null) this.stopExpireTimer();
			if (mPauseTimer != null) this.stopPauseTimer();
			this.performActionWhenExpired();
			this.performScriptWhenExpired();
		}
		else if (action.equals("cancel")) {
			if (mExpireTimer != null) this.stopExpireTimer();
			if (mPauseTimer != null) this.stopPauseTimer();
		}
		else if (action.equals("time")) {
			mTime = params.timeIntervalForProperty("time");
			// While running, the count and start date reset so the display counts the new length
			// from now. When idle, any paused progress is discarded.
			if (mExpireTimer != null || mPauseTimer != null) {
				mExpireCount = 0;
				mStartDate = new Date();
			}
			else {
				mElapsedTime = 0;
			}
		}
		else {
			super.performAction(action, params);
		}
	}
	
	protected void startExpireTimer() {
		// A repeat count above 1 forces a repeating timer. Example: repeat-count 3 with repeats
		// false fires three times, then handleExpireTimer stops it.
		boolean repeats = mRepeatCount > 1 ? true : mRepeats;
		// The handler is on the main looper, so expiry actions and UI updates run on the main
		// thread.
		mExpireTimer = TimerUtils.createScheduledTimer(mTime, repeats, false, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message message) {
				if (mExpireTimer != null) {
					handleExpireTimer();
				}
			}
		});
		mRepeatsExpiring = repeats;
		mExpireCount = 0;
		mStartDate = new Date();
	}
	
	protected void stopExpireTimer() {
		// Cancel the timer whether or not it repeats. Clearing the field makes an already posted
		// message be ignored by the handler check.
		mExpireTimer.cancel();
		mExpireTimer = null;
		mStartDate = null;
	}
	
	protected void handleExpireTimer() {
		// A destroyed view skips the actions, but the firing still counts.
		if (!this.destroyed()) {
			this.performActionWhenExpired();
	    	this.performScriptWhenExpired();
		}
    	mExpireCount++;
    	// Without repeats, a count of 0 or 1 ends at the first firing. Otherwise mStartDate
    	// restarts so the display counts down again.
    	if (!mRepeats && mExpireCount >= mRepeatCount) {
    		if (mRepeatsExpiring) mExpireTimer.cancel();
        	mExpireTimer = null;
    	}
    	else {
    		mStartDate = new Date();
    	}
	}
	
	protected void startPauseTimer() {
		// Clamped at 0. Example: mTime 10000 with 4000 elapsed gives 6000.
		long expireTime = Math.max(mTime - mElapsedTime, 0);
		mPauseTimer = TimerUtils.createScheduledTimer(expireTime, false, false, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message message) {
				if (mPauseTimer != null) {
					handlePauseTimer();
				}
			}
		});
		// Back-dating the start keeps updateControls' elapsed value continuous. Clearing
		// mElapsedTime marks the timer as no longer paused.
		mStartDate = new Date(new Date().getTime() - mElapsedTime);
		mElapsedTime = 0;
	}
	
	protected void stopPauseTimer() {
		mPauseTimer.cancel();
		mPauseTimer = null;
		mStartDate = null;
	}
	
	protected void handlePauseTimer() {
		if (!this.destroyed()) {
			this.performActionWhenExpired();
	    	this.performScriptWhenExpired();
		}
    	mExpireCount++;
    	// mExpireCount is not reset on resume, so firings before the pause still count toward
    	// mRepeatCount.
    	if (mRepeats || mExpireCount < mRepeatCount) {
    		mExpireTimer = TimerUtils.createScheduledTimer(mTime, true, false, new Handler(Looper.getMainLooper()) {
    			public void handleMessage(Message message) {
    				if (mExpireTimer != null) {
    					handleExpireTimer();
    				}
    			}
    		});
    		mStartDate = new Date();
    	}
    	// Cleared last; the handler's non-null check has already passed by this point.
    	mPauseTimer = null;
	}
	
	protected void configureControls() {
		String owner = this.getIdentifier();
		// Controls are linked by owner matching this object's identifier; an empty identifier
		// links nothing.
		if (owner.length() > 0) {
			ArrayList<PapyrusObjectView> objectViews = this.getDelegate().objectViewGetObjectViewsForOwner(this, owner);
			if (objectViews.size() > 0) this.configureControlsForObjectViews(objectViews);
		}
	}
	
	protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
		for (PapyrusObjectView objectView : objectViews) {
			// Only labels and progress views whose "type" is "time" are tracked; other views are
			// ignored.
			if (objectView instanceof PapyrusLabel) {
				PapyrusLabel label = (PapyrusLabel)objectView;
				String type = label.valueForProperty("type");
				if (type.equals("time")) {
					mTimeLabels.add(label);
				}
			}
			else if (objectView instanceof PapyrusProgressView) {
				PapyrusProgressView progressView = (PapyrusProgressView)objectView;
				String type = progressView.valueForProperty("type");
				if (type.equals("time")) {
					mTimeProgressViews.add(progressView);
				}
			}
		}
	}
	
	protected void resetControls() {
		// Drops the links without changing the views themselves.
		mTimeProgressViews.clear();
		mTimeLabels.clear();
	}
	
	protected void updateControls() {
		// Elapsed time is live while a timer runs, else the paused value. Example: mTime 10000
		// running 2500 ms gives expireTime 7500, a progress position of 7.5 out of 10.
		long elapsed = mStartDate != null ? (new Date().getTime() - mStartDate.getTime()) : mElapsedTime;
		long expireTime = Math.max(mTime - elapsed, 0);
		
		for (PapyrusProgressView progressView : mTimeProgressViews) {
			if (!progressView.destroyed()) {
				// Nothing here un-hides a view once it is hidden at expiry.
				if (expireTime == 0 && progressView.boolValueForProperty("hides-when-expired", false)) {
					progressView.setHidden(true);
				}
				progressView.setMinValue(0);
				progressView.setMaxValue((float)mTime/1000);
				progressView.setPosition((float)expireTime/1000);
			}
		}
		
		for (PapyrusLabel timeLabel : mTimeLabels) {
			if (!timeLabel.destroyed()) {
				boolean invertsValue = timeLabel.boolValueForProperty("inverts-value", false);
				String format = timeLabel.valueForProperty("format", "auto");
				// "inverts-value" shows time counted up instead of time remaining.
				long displayTime = invertsValue ? elapsed : expireTime;
				if (expireTime == 0 && timeLabel.boolValueForProperty("hides-when-expired", false)) {
					timeLabel.setHidden(true);
				}
				// Example: 7500 ms becomes (7500+999)/1000*1000 = 8000 and shows "0:08"; only
				// exactly 0 shows "0:00".
				if (!format.contains(".")) {
					// round up to whole seconds when the format shows no fractions
					displayTime = (displayTime+999)/1000*1000;
				}
				timeLabel.setText(this.getStringFromTime(displayTime, format));
			}
		}
	}
	
	protected void startUpdateTimer() {
		// Runs every 100 ms and repeats until stopUpdateTimer.
		mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message message) {
				if (mUpdateTimer != null) {
					handleUpdateTimer();
				}
			}
		});
	}
	
	protected void stopUpdateTimer() {
		mUpdateTimer.cancel();
		mUpdateTimer = null;
	}
	
	protected void handleUpdateTimer() {
		this.updateControls();
	}
	
	public void performActionWhenExpired() {
		// Nothing is fired unless "action-when-expired" is set; its params are parsed from
		// "params-when-expired".
		String actionWhenExpired = this.valueForProperty("action-when-expired", null);
		if (actionWhenExpired != null) {
			HashMap<String,Object> paramsDictionary = this.paramsForProperty("params-when-expired");
			PapyrusActionParams params = new PapyrusDataActionParams(paramsDictionary);
			this.getDelegate().objectViewDidFireAction(this, actionWhenExpired, params);
		}
	}
	
	public void performScriptWhenExpired() {
		// "form-when-expired" is optional and passed as null when absent.
		String scriptWhenExpired = this.valueForProperty("script-when-expired", null);
		if (scriptWhenExpired != null) {
			String formWhenExpired = this.valueForProperty("form-when-expired", null);
			this.getDelegate().objectViewDidRequestToPerformScript(this, scriptWhenExpired, formWhenExpired);
		}
	}
	
	protected String getStringFromTime(long timeInterval, String format) {
		String display = null;
		
		// A non-"auto" format formats the interval as a date from the epoch in GMT, so the
		// pattern's time fields show the duration with no zone offset.
		if (!format.equals("auto")) {
			DateFormatter dateFormatter = new DateFormatter();
			Date displayDate = new Date(timeInterval);
			dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			dateFormatter.setDateFormat(format);
			display = dateFormatter.getStringFromDate(displayDate);
		}
		else {
			display = this.getStringFromTime(timeInterval);
		}
		
		return display;
	}
	
	protected String getStringFromTime(long timeInterval) {
		// Example: 3725000 ms gives 1 h, 2 min, 5 s, shown as "1:02:05"; 65000 ms shows "1:05".
		// Hours are not wrapped at 24.
		int timeInHours = (int)(timeInterval/1000)/3600;
		int timeInMinutes = (int)(timeInterval/1000/60)%60;
		int timeInSeconds = (int)(timeInterval/1000)%60;
		String display = null;
		
		if (timeInHours > 0) 
			display = String.format("%d:%02d:%02d", timeInHours, timeInMinutes, timeInSeconds);
		else
			display = String.format("%d:%02d", timeInMinutes, timeInSeconds);
		
		return display;
	}
	
}
