/*
 * Tracks which reading series were opened, most recent first, and hands out a HistoryList for each
 * series that records the items read in it. The series order is kept in series-list.xml under the
 * base path and written through the shared asynchronous writer. HistoryList objects are created on
 * demand and cached by series id. Instances are shared per identifier through a static registry in
 * which each get call locks a reference and didRelease removes the entry.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.HistoryList;

public class ReadingHistory extends BKSingleInstance {
	
	/**
	 * Keyed by identifier, or "__MAIN__" when it is null.
	 */
	private static HashMap<String,ReadingHistory> sMainHistories = null;
	
	static public ReadingHistory getMainHistoryForIdentifier(String identifier) {
		ReadingHistory mainHistory;
		
        if (sMainHistories == null) {
        	sMainHistories = new HashMap<String,ReadingHistory>();
        }
        String key;
        if (identifier != null) {
        	key = identifier;
        } else {
        	key = "__MAIN__";
        }
        mainHistory = sMainHistories.get(key);
		// A new instance lives under the History folder for the main key, or directly under the
		// library directory named by the identifier.
		if (mainHistory == null) {
			String parentPath = BaseKit.getPathForLibraryDirectory();
			String basePath;
			basePath = BKString.getStringByAppendingPathComponent(parentPath, "History");
			if (identifier != null) {
				basePath = BKString.getStringByAppendingPathComponent(parentPath, identifier);
			}
			mainHistory = new ReadingHistory(basePath, identifier);
			sMainHistories.put(key, mainHistory);
		}
		mainHistory.lockRef();
		return mainHistory;
	}
	
	static public ReadingHistory getMainHistory() {
		return getMainHistoryForIdentifier(null);
	}
	
	static public void releaseMainHistory(ReadingHistory mainHistory) {
		mainHistory.unlockRef();
	}
	
	private String mBasePath;
	private String mIdentifier;
	
	/**
	 * Per-series history lists built so far; a series can be cached here without appearing in
	 * mSeriesList.
	 */
	protected HashMap<String,HistoryList> mSeriesCache;
	/**
	 * Series ids ordered most recent first; index 0 is the latest.
	 */
	protected ArrayList<String> mSeriesList;
	protected boolean mSeriesAltered;
	
	public ReadingHistory(String basePath, String identifier) {
		mBasePath = basePath;
		mIdentifier = identifier;
		if (BKFileManager.directoryExistsAtPath(basePath) == false) {
			BKFileManager.createDirectoryAtPath(basePath, true);
		}
		mSeriesCache = new HashMap<String,HistoryList>();
		loadSeriesList();
	}
	
	public String getBasePath() {
		return mBasePath;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public ArrayList<String> getSeriesList() {
		return new ArrayList<String>(mSeriesList);
	}
	
	public void synchronize() {
		if (mSeriesAltered == true) {
			saveSeriesList();
		}
	}
	
	public void resetHistory() {
		// Cached lists are discarded before the maps are cleared, and the emptied series list is
		// written at once rather than waiting for synchronize.
		for (HistoryList list : mSeriesCache.values()) {
			list.discard();
		}
		mSeriesCache.clear();
		mSeriesList.clear();
		saveSeriesList();
	}
	
	public HistoryList getSeriesHistoryForIdentifier(String seriesId) {
		HistoryList history = mSeriesCache.get(seriesId);
		if (history == null) {
			history = new HistoryList(seriesId, this.mBasePath);
			mSeriesCache.put(seriesId, history);
		}
		return history;
	}
	
	public boolean containsSeriesForIdentifier(String seriesId) {
		return mSeriesList.contains(seriesId);
	}
	
	/**
	 * True only when seriesId is the first entry, which is the series recorded last.
	 */
	public boolean isRecentSeriesForIdentifier(String seriesId) {
		if (mSeriesList.size() > 0) {
			String latestId = mSeriesList.get(0);
			if (seriesId.equals(latestId)) {
				return true;
			}
		}
		return false;
	}
	
	public void recordReadingItem(MyBooksItem item) {
		// For each series of the item, the item is recorded in that series' history and saved
		// immediately, and the series id then moves to the front. Example: list [A, B, C] and an
		// item in series C gives [C, A, B]. The series list itself is only marked altered.
		for (String seriesId : BKArrayList.safeArray(item.getSeries())) {
			HistoryList list = getSeriesHistoryForIdentifier(seriesId);
			list.recordItem(item.getIdentifier());
			list.synchronize();
			mSeriesList.remove(seriesId);
			mSeriesList.add(0, seriesId);
			mSeriesAltered = true;
		}
	}
	
	public void removeSeriesForIdentifier(String seriesId) {
		// Removing an absent id still marks the list altered.
		mSeriesList.remove(seriesId);
		mSeriesAltered = true;
	}
	
	private void loadSeriesList() {
		ArrayList<String> seriesArray = BKArrayList.getArrayWithContentsOfFile(getPathForSeriesList());
		mSeriesList = new ArrayList<String>(seriesArray.size());
		if (seriesArray.isEmpty() == false) {
			mSeriesList.addAll(seriesArray);
		}
		mSeriesAltered = false;
	}
	
	private void saveSeriesList() {
		BKAsyncWriter writer = BKAsyncWriter.getSharedWriter();
		writer.writeToFileWithObject(getPathForSeriesList(), mSeriesList);
		mSeriesAltered = false;
	}
	
	private String getPathForSeriesList() {
		return BKString.getStringByAppendingPathComponent(mBasePath, "series-list.xml");
	}
	
	@Override
	public void didRelease() {
		super.didRelease();
		synchronized(sMainHistories) {
			String key;
			if (mIdentifier != null) {
				key = mIdentifier;
			} else {
				key = "__MAIN__";
			}
			sMainHistories.remove(key);
		}
	}
}
