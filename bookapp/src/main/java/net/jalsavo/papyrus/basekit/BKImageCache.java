/*
 * Keyed store of bitmap drawables whose methods keep nothing; getDrawableForKey returns null for
 * any key.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.drawable.BitmapDrawable;

public class BKImageCache {
	public BKImageCache() {
		
	}
	
	public void setDrawableForKey(BitmapDrawable drawable, String key) {
		
	}

	public BitmapDrawable getDrawableForKey(String key) {
		return null;
	}

	public void clear() {
		
	}
}
