/*
 * Book subclass for articles that keeps its resources, data and cache below the app cache
 * directory in Articles/<identifier>. Each path getter builds its path on first call, creates the
 * directory if needed and stores it in the inherited field. The static discardAllCache deletes
 * every entry under Articles.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusArticle extends PapyrusBook {
	
	public PapyrusArticle(String identifier) {
		super(identifier);
	}
	
	public String getResourcePath() {
		// The directory is created only on first call; later calls return the stored path even if
		// the directory has since been removed, for instance by discardAllCache.
		if (mResourcePath == null) {
			mResourcePath = BaseKit.getPathForCacheDirectory();
			mResourcePath = BKString.getStringByAppendingPathComponent(mResourcePath, "Articles");
			mResourcePath = BKString.getStringByAppendingPathComponent(mResourcePath, this.getIdentifier());
			
			if ( !BKFileManager.directoryExistsAtPath(mResourcePath) ) {
				BKFileManager.createDirectoryAtPath(mResourcePath, true);
			}
		}
		return mResourcePath;
	}
	
	public String getDataPath() {
		// Resource and data paths resolve to the same folder, so both getters share one directory
		// per article.
		if (mDataPath == null) {
			mDataPath = BaseKit.getPathForCacheDirectory();
			mDataPath = BKString.getStringByAppendingPathComponent(mDataPath, "Articles");
			mDataPath = BKString.getStringByAppendingPathComponent(mDataPath, getIdentifier());
			
			if (!BKFileManager.directoryExistsAtPath(mDataPath)) {
				BKFileManager.createDirectoryAtPath(mDataPath, true);
			}
		}
		return mDataPath;
	}
	
	public String getCachePath() {
		if (mCachePath == null) {
			mCachePath = BaseKit.getPathForCacheDirectory();
			mCachePath = BKString.getStringByAppendingPathComponent(mCachePath, "Articles");
			mCachePath = BKString.getStringByAppendingPathComponent(mCachePath, getIdentifier());
			// Cache is a subfolder of the article's folder, so deleting the article folder also
			// removes its cache.
			mCachePath = BKString.getStringByAppendingPathComponent(mCachePath, "Cache");
			
			if (!BKFileManager.directoryExistsAtPath(mCachePath)) {
				BKFileManager.createDirectoryAtPath(mCachePath, true);
			}
		}
		return mCachePath;
	}
	
	public static void discardAllCache() {
		String articlePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Articles");
		
		// The empty array given as fallback makes the loop run zero times when the listing yields
		// nothing, such as before any article exists.
		for (String path : ArrayUtils.safeArray(BKFileManager.getContentsOfDirectoryAtPath(articlePath), new String[0])) {
			path = BKString.getStringByAppendingPathComponent(articlePath, path);
			BKFileManager.removeItemAtPath(path);
		}
	}
}
