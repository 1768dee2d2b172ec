/*
 * Keeps a pool of mutable bitmaps, held by soft references, so new bitmaps can reuse their memory;
 * BitmapUtils.createBitmap asks it first. initialize must run before any other method. Each method
 * locks on the set, because iterating a synchronized set needs manual locking.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BitmapCache {
	private static Set<SoftReference<Bitmap>> sReusableBitmaps;

	public static void initialize() {
		sReusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
	}

	public static void clear() {
		synchronized (sReusableBitmaps) {
			sReusableBitmaps.clear();
		}
	}

	public static void cacheReusableBitmap(Bitmap bitmap) {
		synchronized (sReusableBitmaps) {
			// Only mutable bitmaps are kept, since reconfigure needs a mutable bitmap.
			if (bitmap.isMutable()) {
				sReusableBitmaps.add(new SoftReference<>(bitmap));
			}
		}
	}

	public static Bitmap getReusableBitmap(int width, int height, Bitmap.Config config) {
		synchronized (sReusableBitmaps) {
			Iterator<SoftReference<Bitmap>> iterator = sReusableBitmaps.iterator();
			Bitmap bitmap = null;

			// The first suitable bitmap wins, and entries whose bitmap was reclaimed are pruned on
			// the way.
			while (iterator.hasNext()) {
				bitmap = iterator.next().get();

				// 참조가 사라진 bitmap은 Set에서 제거
				if (bitmap == null) {
					iterator.remove();
					continue;
				}

				// 적합한 bitmap이면 재사용 가능
				if (isBitmapSuitable(bitmap, width, height, config)) {
					reconfigureBitmap(bitmap, width, height, config);
					// Removed so the same bitmap is never handed out twice.
					iterator.remove();
					return bitmap;
				}
			}
		}

		return null;
	}

	private static boolean isBitmapSuitable(Bitmap bitmap, int width, int height, Bitmap.Config config) {
		// Compares byte counts, not dimensions: 100x100 ARGB_8888 needs 40,000 bytes, so a cached
		// 200x100 RGB_565 bitmap holding 40,000 bytes qualifies.
		int byteCount = width * height * getBytesPerPixel(config);
		return byteCount <= bitmap.getAllocationByteCount();
	}

	private static void reconfigureBitmap(Bitmap bitmap, int width, int height, Bitmap.Config config) {
		bitmap.reconfigure(width, height, config);
	}

	private static int getBytesPerPixel(Bitmap.Config config) {
		if (config == Bitmap.Config.ARGB_8888) {
			return 4;
		} else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
			return 2;
		} else if (config == Bitmap.Config.ALPHA_8) {
			return 1;
		}
		// Any other config is counted as 1 byte per pixel.
		return 1;
	}
}
