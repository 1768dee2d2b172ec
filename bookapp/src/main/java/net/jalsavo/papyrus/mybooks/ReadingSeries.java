/*
 * Steps forward and backward through an ordered set of tracks that it does not own. A DataSource
 * supplies the track count and each track by index, and a Delegate is told whenever a track opens
 * and decides about prompting and open-action data. The class keeps only the current index and
 * track, with a sentinel index meaning none is open yet. A caller sets the data source and
 * delegate, then picks a start with setCurrentIndex before prev and next can move.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.HashMap;

public class ReadingSeries {

	public interface DataSource {
		int getNumberOfTracksInReadingSeries(ReadingSeries series);
		ReadingTrack readingSeriesGetTrackAtIndex(ReadingSeries series, int index);
	};
	
	public interface Delegate {
		boolean readingSeriesShouldPromptOpenTrackAtIndex(ReadingSeries series, int index);
		HashMap<String,Object> readingSeriesGetDataDictForActionWhenOpenTrackAtIndex(ReadingSeries series, int index);
		void readingSeriesDidOpenTrackAtIndex(ReadingSeries series, int index);
	};
	
	/**
	 * Sentinel meaning no track. The index helpers return it when there is no neighbour.
	 */
	private final static int InvalidIndex = Integer.MAX_VALUE - 1;
	
	private DataSource mDataSource;
	private Delegate mDelegate;
	private String mIdentifier;
	private int mCurrentIndex = InvalidIndex;
	private ReadingTrack mCurrentTrack;
	private boolean mLoop; 
	
	public ReadingSeries() {}
	
	public void setIdentifier(String id) {
		mIdentifier = id;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public void setCurrentIndex(int currentIndex) {
		// Indexes at or past the track count are ignored. With no data source the count is 0, so
		// every call is ignored.
		if (getNumberOfTracks() > currentIndex) {
			mCurrentIndex = currentIndex;
			mCurrentTrack = getTrackAtIndex(mCurrentIndex);
			// The delegate is called without a null check, so it must be set before an index is
			// chosen.
			mDelegate.readingSeriesDidOpenTrackAtIndex(this, mCurrentIndex);
		}
	}
	
	public int getCurrentIndex() {
		return mCurrentIndex;
	}
	
	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
	
	public Delegate getDelegate() {
		return mDelegate;
	}
	
	public void setDataSource(DataSource dataSource) {
		mDataSource = dataSource;
	}
	
	public DataSource getDataSource() {
		return mDataSource;
	}
	
	public ReadingTrack prev() {
		int index = getPrevIndex();
		if (index == InvalidIndex) {
			// With no neighbour the current track is cleared but the index is kept, so a later
			// call still measures from it.
			mCurrentTrack = null;
			return null;
		}
		mCurrentIndex = index;
		mCurrentTrack = getTrackAtIndex(mCurrentIndex);
		mDelegate.readingSeriesDidOpenTrackAtIndex(this, mCurrentIndex);
		return mCurrentTrack;
	}
	
	public ReadingTrack next() {
		int index = getNextIndex();
		if (index == InvalidIndex) {
			mCurrentTrack = null;
			return null;
		}
		mCurrentIndex = index;
		mCurrentTrack = getTrackAtIndex(mCurrentIndex);
		mDelegate.readingSeriesDidOpenTrackAtIndex(this, mCurrentIndex);
		return mCurrentTrack;
	}
	
	public boolean hasPrevTrack() {
		return getPrevIndex() != InvalidIndex;
	}
	
	public boolean shouldPromptPrevTrack() {
		int index = getPrevIndex();
		if (index != InvalidIndex) {
			return getDelegate().readingSeriesShouldPromptOpenTrackAtIndex(this, index);
		} else {
			// No neighbour also yields true, so this answer only means something after
			// hasPrevTrack.
			return true;
		}
	}
	
	public boolean hasNextTrack() {
		return getNextIndex() != InvalidIndex;
	}
	
	public boolean shouldPromptNextTrack() {
		int index = getNextIndex();
		if (index != InvalidIndex) {
			return getDelegate().readingSeriesShouldPromptOpenTrackAtIndex(this, index);
		} else {
			return true;
		}
	}
	
	public HashMap<String,Object> getDataDictForActionWhenOpen() {
		if (mCurrentIndex == InvalidIndex) {
			return null;
		}
		return getDelegate().readingSeriesGetDataDictForActionWhenOpenTrackAtIndex(this, mCurrentIndex);
	}
	
	/// Internal methods
	
	protected int getNumberOfTracks() {
		if (mDataSource != null) {
			return mDataSource.getNumberOfTracksInReadingSeries(this);
		}
		return 0;
	}
	
	protected ReadingTrack getTrackAtIndex(int index) {
		if (mDataSource != null) {
			return mDataSource.readingSeriesGetTrackAtIndex(this, index);
		}
		return null;
	}
	
	protected int getPrevIndex() {
		if (mCurrentIndex == 0) {
			if (mLoop) {
				return getNumberOfTracks() - 1;
			} else {
				return InvalidIndex;
			}
		}
		if (mCurrentIndex == InvalidIndex) {
			return InvalidIndex;
		}
		return mCurrentIndex - 1;
	}
	
	protected int getNextIndex() {
		// Example with 3 tracks: current 2 equals the last index and gives 0 when looping, or the
		// sentinel otherwise; current 1 gives 2.
		if (mCurrentIndex == getLastIndex()) {
			if (mLoop) {
				return 0;
			} else {
				return InvalidIndex;
			}
		}
		if (mCurrentIndex == InvalidIndex) {
			return InvalidIndex;
		}
		return mCurrentIndex + 1;
	}
	
	protected int getLastIndex() {
		int num = getNumberOfTracks();
		// With no tracks the last index is reported as 0, which the sentinel does not equal, so
		// getNextIndex then falls through to its sentinel check.
		if (num == 0) {
			return 0;
		} else {
			return num - 1;
		}
	}
}
