/*
 * Tracks one catalog file: its local place (base directory plus filename), where it comes from,
 * how much has arrived, and what to do once it is done. The two size fields feed getFileProgress.
 * getPath is the one place the local path is built, and it creates the base directory when it is
 * missing. isValid and discard both go through getPath, so either call can create that directory
 * as a side effect.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;

public class StoreFile {

	private Uri mURL;
	private boolean mNeedsUnzip;
	/**
	 * Total and received sizes both start at 0 until set; getFileProgress treats a total of 0 as
	 * no progress.
	 */
	private long mFileSize;
	private long mReceivedSize;
	/**
	 * The four follow-up values are only stored and returned here; nothing in this class acts on
	 * them.
	 */
	private String mActionWhenDone;
	private HashMap<String, Object> mParamsWhenDone;
	private String mScriptWhenDone;
	private String mSubViewWhenDone;
	
	private StoreCatalog mCatalog;
	private String mBasePath;
	private String mFilename;
	
	public StoreFile(String filename, String basePath, StoreCatalog catalog) {
		mCatalog = catalog;
		mBasePath = basePath;
		mFilename = filename;
	}

	public StoreCatalog getCatalog() {
		return mCatalog;
	}

	public String getBasePath() {
		return mBasePath;
	}

	public String getFilename() {
		return mFilename;
	}
	
	public void setURL(Uri URL) {
		mURL = URL;
	}

	public Uri getURL() {
		return mURL;
	}

	public void setNeedsUnzip(boolean needsUnzip) {
		mNeedsUnzip = needsUnzip;
	}

	public boolean isNeedsUnzip() {
		return mNeedsUnzip;
	}

	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}
	
	public long getFileSize() {
		return mFileSize;
	}
	
	public void setReceivedSize(long receivedSize) {
		mReceivedSize = receivedSize;
	}
	
	public long getReceivedSize() {
		return mReceivedSize;
	}
	
	public void setActionWhenDone(String actionWhenDone) {
		mActionWhenDone = actionWhenDone;
	}
	
	public String getActionWhenDone() {
		return mActionWhenDone;
	}
	
	public void setParamsWhenDone(HashMap<String, Object> paramsWhenDone) {
		mParamsWhenDone = paramsWhenDone;
	}
	
	public HashMap<String, Object> getParamsWhenDone() {
		return mParamsWhenDone;
	}
	
	public void setScriptWhenDone(String scriptWhenDone) {
		mScriptWhenDone = scriptWhenDone;
	}
	
	public String getScriptWhenDone() {
		return mScriptWhenDone;
	}
	
	public void setSubviewWhenDone(String subviewWhenDone) {
		mSubViewWhenDone = subviewWhenDone;
	}
	
	public String getSubviewWhenDone() {
		return mSubViewWhenDone;
	}
	
	public String getPath() {
		// Checks and creates the directory on every call, so callers never have to prepare it
		// before asking for the path.
		if (! BKFileManager.fileExistsAtPath(mBasePath)) {
			BKFileManager.createDirectoryAtPath(mBasePath, true);
		}
		return BKString.getStringByAppendingPathComponent(mBasePath, mFilename);
	}
	
	public float getFileProgress() {
		// Returns received over total, e.g. 250 of 1000 gives 0.25. A total of 0 or less returns 0
		// rather than dividing by zero. The result is not capped at 1.
		return (mFileSize > 0) ? (float)mReceivedSize / mFileSize : 0;
	}
	
	/**
	 * Valid means only that a file exists at the path; its size is not compared with mFileSize.
	 */
	public boolean isValid() {
		String path = getPath();
		return BKFileManager.fileExistsAtPath(path);
	}
	
	public void discard() {
		String path = getPath();
		// Removal happens only when the file exists, so calling discard on an already removed file
		// does nothing.
		if (BKFileManager.fileExistsAtPath(path)) {
			BKFileManager.removeItemAtPath(path);
		}
	}
}
