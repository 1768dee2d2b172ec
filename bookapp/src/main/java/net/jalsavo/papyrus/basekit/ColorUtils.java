package net.jalsavo.papyrus.basekit;

import android.graphics.Color;

import net.jalsavo.papyrus.PapyrusUtil;

/**
 * Color helpers.
 */
public class ColorUtils {
	/**
	 * "#rrggbbaa", "#rrggbb", "#rgba" or "#rgb", read as PapyrusUtil reads them.
	 */
	public static int getColorFromString(String string) {
		return PapyrusUtil.getColorFromString(string);
	}

	/**
	 * The color with its alpha replaced by the given one (0 to 255).
	 */
	public static int getColorWithAlpha(int color, int alpha) {
		return Color.argb(Math.max(0, Math.min(alpha, 255)), Color.red(color), Color.green(color), Color.blue(color));
	}
}
