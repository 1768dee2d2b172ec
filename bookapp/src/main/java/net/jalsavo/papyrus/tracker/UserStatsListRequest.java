/*
 * GET request for one user's stats over a period and a range. Its parameters travel in the query
 * string, and the response is parsed as JSON by the parent before the agent hands it to the
 * handler.
 */
package net.jalsavo.papyrus.tracker;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;

public class UserStatsListRequest extends TrackerDataRequest {

	private String mPeriod;
	public String getPeriod() {
		return mPeriod;
	}

	private Range mRange;

	private RunBlock mHandler;
	public RunBlock getHandler() {
		return mHandler;
	}

	public ArrayList<TrackRecord> mTracks;

	@Override
	public String getPathForURL() {
		// With user ID "u1" this gives "stats/users/u1", or "stats/users/anonymous" when no
		// session is set.
		return String.format("stats/users/%s", getUserID());
	}


	@Override
	public String getHttpMethod() {
		return "GET";
	}

	/**
	 * The range must not be null, because its location and length are read here and sent as
	 * strings beside the period.
	 */
	public UserStatsListRequest(String period, Range range, RunBlock handler) {
		mPeriod = period;
		mRange = range;
		mHandler = handler;
		setValueForKey("period", mPeriod);
		setValueForKey("location", String.valueOf(mRange.location));
		setValueForKey("length", String.valueOf(mRange.length));
	}

	public ArrayList<TrackRecord> getTracks() {
		return mTracks;
	}

}
