/*
 * Creates bitmaps sized from a drawable, bitmap, rect, size, view or explicit dimensions; each
 * overload reduces to the int version. That version reuses a pooled bitmap from BitmapCache when
 * one is large enough and otherwise allocates a new one. Only the size is taken; nothing is drawn
 * into the result.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BitmapUtils {

	public static Bitmap createBitmap(Drawable drawable, Bitmap.Config config) {
		// Sizes are clamped to at least 1 because Bitmap.createBitmap rejects zero or negative
		// dimensions; a drawable without an intrinsic size reports -1 and gets 1x1.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);

		return createBitmap(width, height, config);
	}

	public static Bitmap createBitmap(Bitmap bitmap, Bitmap.Config config) {
		int width = Math.max(bitmap.getWidth(), 1);
		int height = Math.max(bitmap.getHeight(), 1);

		return createBitmap(width, height, config);
	}

	public static Bitmap createBitmap(Rect rect, Bitmap.Config config) {
		// Fractional sizes are truncated, so 10.9 becomes 10.
		int width = Math.max((int)rect.width, 1);
		int height = Math.max((int)rect.height, 1);

		return createBitmap(width, height, config);
	}

	public static Bitmap createBitmap(Size size, Bitmap.Config config) {
		int width = Math.max((int)size.width, 1);
		int height = Math.max((int)size.height, 1);

		return createBitmap(width, height, config);
	}

	public static Bitmap createBitmap(View view, Bitmap.Config config) {
		int width = Math.max(view.getWidth(), 1);
		int height = Math.max(view.getHeight(), 1);

		return createBitmap(width, height, config);
	}

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		Bitmap bitmap = BitmapCache.getReusableBitmap(width, height, config);
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, height, config);
		}

		return bitmap;
	}
}
