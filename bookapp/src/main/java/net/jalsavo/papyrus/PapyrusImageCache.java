/*
 * Keeps one process-wide LRU memory cache of bitmaps under string keys, plus a manual reference
 * count per bitmap and a release pool. setImageForKey stores a bitmap, counts one retain for the
 * cache and puts it in the pool. A later retainImage takes over that retain by leaving the pool
 * rather than counting again. When the LRU drops an entry, a pooled bitmap loses the cache's
 * retain, and a bitmap left with no count goes to BitmapCache for reuse. Each lookup wraps the
 * cached bitmap in a new drawable at scale 1.0.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BitmapCache;

public class PapyrusImageCache {
	
	static private PapyrusImageCache sSharedCache;
	/**
	 * Made on first use with no lock, so first use belongs on one thread.
	 */
	static public PapyrusImageCache getSharedCache() {
		if (sSharedCache == null) {
			sSharedCache = new PapyrusImageCache();
		}
		return sSharedCache;		
	}

	/**
	 * The capacity and sizeOf are both in KB; for example a 256 MB heap gives a 32768 KB cache.
	 */
	private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(getCacheSize()) {

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// KB単位とする
			return value.getByteCount() / 1024;
		}
		
		@Override
		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue){
			if( isScheduledBitmap( oldValue ) == true ) {
				// Remove from the release pool and drop the cache's own retain
				discardScheduledBitmap( oldValue );
				releaseBitmap( oldValue );
			}
			
			// A bitmap still held by users keeps its count and stays with them.
			if( isBitmapFree( oldValue ) == true ) {
				// No one holds the bitmap any more, so hand it over for reuse.
				BitmapCache.cacheReusableBitmap( oldValue );
			}
		}
	};
	private int getCacheSize(){
		// One eighth of the maximum memory, in KB.
        return (int)( Runtime.getRuntime().maxMemory() / 8 / 1024);
	}
	
	// key:bitmap.hashCode() val:ref.count
	private HashMap<Integer, Integer> mRefCounts = new HashMap<Integer, Integer>();
	// used as a set
	private ArrayList<Bitmap> mReleasePool = new ArrayList<Bitmap>();
	
	public PapyrusImageCache() {
		super();
	}
	
	public PapyrusImage getImageForKey(String key) {
		Bitmap bitmap = mMemoryCache.get(key);
        PapyrusImage image = null;
        if (bitmap != null) {
            Drawable drawable = new BitmapDrawable(BaseKit.getResources(), bitmap);
            image = new PapyrusImage(drawable, 1.0f);
        }
		
		return image;
	}
	
	public void setImageForKey(String key, PapyrusImage image) {
        Drawable drawable = image.getDrawable();
        if (drawable instanceof BitmapDrawable) {
        	Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        	mMemoryCache.put(key, bitmap);
        	// The cache's own retain; together with the pool entry below, it lets a user's later
        	// retain take it over.
        	retainBitmap(bitmap);
        	scheduleToReleaseBitmap(bitmap);
        }
	}
	
	public void retainImage(PapyrusImage image) {
        Drawable drawable = image.getDrawable();
        if (drawable instanceof BitmapDrawable) {
        	Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        	// A pooled bitmap is held only by the cache's retain, which the user now takes over.
        	if( isScheduledBitmap( bitmap ) == true ) {
        		// The caller takes over the retain made by the memory cache,
        		// so the scheduled release is dropped instead of retaining again.
        		discardScheduledBitmap( bitmap );
        	} else {
        		retainBitmap(bitmap);        		
        	}
        }
	}
	
	public void releaseImage(PapyrusImage image) {
        Drawable drawable = image.getDrawable();
        if (drawable instanceof BitmapDrawable) {
        	Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        	if( isScheduledBitmap( bitmap ) == true ) {
        		// A bitmap still in the pool has only the cache's retain, so its count is left
        		// alone.
        		Log.w("PapyrusImageCache", "Scheduled bitmap is about to release!" );
        	} else {
        		releaseBitmap(bitmap);
        	}
        }
	}
	
	public void clear() {
		// evictAll comes first, while counts and pool still hold, so each entry goes through
		// entryRemoved; the later clears then forget counts still held by users.
		mMemoryCache.evictAll();
		mRefCounts.clear();
		mReleasePool.clear();
	}
	
	// Private Helper
	private void scheduleToReleaseBitmap(Bitmap disused ) {
		// The pool and the count map each lock on themselves, so the two are never updated as one
		// step.
		synchronized (mReleasePool)
		{
			mReleasePool.add(disused);				
		}
	}
	private void discardScheduledBitmap(Bitmap disused ) {
		synchronized (mReleasePool)
		{
			mReleasePool.remove(disused);				
		}
	}
	private boolean isScheduledBitmap( Bitmap target ) {
		boolean isScheduled = false;
		
		synchronized(mReleasePool) {
			if( mReleasePool.contains( target ) ) {
				isScheduled = true;
			}
		}
		return isScheduled;
	}

	
	private void retainBitmap(Bitmap bitmap) {
		synchronized (mRefCounts) {
			if (mRefCounts.containsKey(bitmap.hashCode())) {
				int refCount = mRefCounts.get(bitmap.hashCode());
				mRefCounts.put(bitmap.hashCode(), refCount + 1);
			} else {
				mRefCounts.put(bitmap.hashCode(), 1);
			}
		}
	}
	
	private void releaseBitmap(Bitmap bitmap) {
		synchronized (mRefCounts) {
			if (mRefCounts.containsKey(bitmap.hashCode())) {
				int refCount = mRefCounts.get(bitmap.hashCode());
				// A count of 1 removes the key, so isBitmapFree turns true; releasing a bitmap
				// with no count does nothing.
				if (refCount > 1) {
					mRefCounts.put(bitmap.hashCode(), refCount - 1);
				} else {
					mRefCounts.remove(bitmap.hashCode());
				}
			}
		}
	}

	private boolean isBitmapFree(Bitmap bitmap) {
		synchronized (mRefCounts) {
			return !mRefCounts.containsKey(bitmap.hashCode());
		}
	}
	
}
