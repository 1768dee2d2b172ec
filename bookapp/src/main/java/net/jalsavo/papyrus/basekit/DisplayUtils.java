package net.jalsavo.papyrus.basekit;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Converts between density-independent points (the iOS unit the layouts are written in) and
 * device pixels, with the display metrics that BaseKit keeps.
 */
public class DisplayUtils {
	public static float getDensity() {
		DisplayMetrics dm = null;
		try {
			dm = BaseKit.getDisplayMetrics();
		} catch (RuntimeException e) {
			// BaseKit not initialized yet (static initializers): the system metrics stand in.
		}
		if (dm == null || dm.density <= 0) {
			dm = Resources.getSystem().getDisplayMetrics();
		}
		return dm.density;
	}

	public static float DP2PX(float dp) {
		return dp * getDensity();
	}

	public static float PX2DP(float px) {
		return px / getDensity();
	}

	/**
	 * Rounds a pixel length to the nearest whole device pixel.
	 */
	public static float PXROUND(float px) {
		return Math.round(px);
	}
}
