package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.FileOutputStream;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Drawable helpers in the manner of UIImage: sizes, images from colors and views, resource images
 * by name, and drawing into a rectangle by content mode. Sizes are in pixels.
 */
public class ImageUtils {
	/**
	 * The intrinsic size; 0x0 for null or a drawable without one (a color).
	 */
	public static Size getImageSize(Drawable image) {
		if (image == null) return new Size(0, 0);
		return new Size(Math.max(image.getIntrinsicWidth(), 0), Math.max(image.getIntrinsicHeight(), 0));
	}

	/**
	 * A drawable resource of the app by name (without extension), or null.
	 */
	public static Drawable getResourceImageNamed(String name) {
		if (name == null) return null;
		// Callers give the name with or without its file extension; a resource has none.
		int resID = BaseKit.getResources().getIdentifier(BKString.getStringByDeletingPathExtension(name), "drawable", BaseKit.getPackageName());
		if (resID <= 0) return null;
		try {
			return BaseKit.getResources().getDrawable(resID, null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A resource image that stretches to any size: a nine-patch resource keeps its borders, a
	 * plain bitmap is scaled.
	 */
	public static Drawable getResizableImageNamed(String name) {
		Drawable image = getResourceImageNamed(name);
		return (image != null) ? getResizableImage(image) : null;
	}

	/**
	 * Android drawables stretch to the bounds they are given; the drawable is returned as it is,
	 * set to fill them.
	 */
	public static Drawable getResizableImage(Drawable image) {
		if (image instanceof BitmapDrawable) {
			((BitmapDrawable)image).setFilterBitmap(true);
		}
		return image;
	}

	/**
	 * An image of the given size (at least 1x1 pixel) filled with the color.
	 */
	public static Drawable getImageWithColor(int color, Size size) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max((int)Math.ceil(size.width), 1), Math.max((int)Math.ceil(size.height), 1), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return new BitmapDrawable(BaseKit.getResources(), bitmap);
	}

	/**
	 * A snapshot of the view as it is drawn now.
	 */
	public static Drawable getImageWithView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return new BitmapDrawable(BaseKit.getResources(), bitmap);
	}

	/**
	 * Judged from the file name: JPEG files have no alpha, other formats (PNG, GIF, WebP) may.
	 */
	public static boolean hasAlphaInImageNamed(String name) {
		String extension = BKString.getPathExtension(name);
		return !(extension != null && (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")));
	}

	/**
	 * JPEG at quality 90, PNG and WebP as the format gives; false on failure.
	 */
	public static boolean writeImageToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		if (bitmap == null || path == null) return false;
		try {
			String directory = BKString.getStringByDeletingLastPathComponent(path);
			if (directory.length() > 0 && !BKFileManager.fileExistsAtPath(directory)) {
				BKFileManager.createDirectoryAtPath(directory, true);
			}
			FileOutputStream out = new FileOutputStream(path);
			try {
				return bitmap.compress(format, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The size the image takes in rect: FIT keeps the aspect ratio inside, FILL covers the rect,
	 * SCALE is the rect's size, CENTER the image's own size, AUTOMATIC fills when rect and image
	 * are both landscape or both portrait and fits otherwise. With actualSize the image is never
	 * enlarged past its own size.
	 */
	public static Size getBoundingSize(Drawable image, Rect rect, BKView.BKContentMode contentMode, boolean actualSize) {
		Size imageSize = getImageSize(image);
		if (imageSize.width <= 0 || imageSize.height <= 0) {
			return new Size(rect.width, rect.height);
		}
		Size size;
		BKView.BKContentMode mode = contentMode;
		if (mode == BKView.BKContentMode.AUTOMATIC) {
			boolean rectLandscape = rect.width >= rect.height;
			boolean imageLandscape = imageSize.width >= imageSize.height;
			mode = (rectLandscape == imageLandscape) ? BKView.BKContentMode.FILL : BKView.BKContentMode.FIT;
		}
		if (mode == BKView.BKContentMode.FIT) {
			size = BKImageView.getSizeAspectFit(rect, imageSize);
		} else if (mode == BKView.BKContentMode.FILL) {
			size = BKImageView.getSizeAspectFill(rect, imageSize);
		} else if (mode == BKView.BKContentMode.SCALE) {
			size = new Size(rect.width, rect.height);
		} else {
			size = imageSize;
		}
		if (actualSize && (size.width > imageSize.width || size.height > imageSize.height)) {
			size = imageSize;
		}
		return size;
	}

	/**
	 * Draws the image centered in rect at its bounding size.
	 */
	public static void drawInRect(Drawable image, Canvas canvas, Rect rect, BKView.BKContentMode contentMode, boolean actualSize) {
		if (image == null) return;
		Size size = getBoundingSize(image, rect, contentMode, actualSize);
		float x = rect.x + (rect.width - size.width) / 2;
		float y = rect.y + (rect.height - size.height) / 2;
		canvas.save();
		canvas.clipRect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
		image.setBounds(Math.round(x), Math.round(y), Math.round(x + size.width), Math.round(y + size.height));
		image.draw(canvas);
		canvas.restore();
	}
}
