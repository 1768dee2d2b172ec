/*
 * Wraps a Drawable with a scale factor and makes derived images by drawing it into new ARGB_8888
 * bitmaps: scaled, cropped, tinted, overlaid, resized, rotated and mirrored. Each derived image is
 * a new PapyrusImage wrapping a BitmapDrawable. The scaled and resized ones get scale 1.0, while
 * the others keep the source scale. Width and height convert the intrinsic size by display density
 * divided by scale. Every derivation changes the bounds of the shared source drawable, so anyone
 * drawing that drawable must set its bounds first. The nested Suffix class reduces display metrics
 * to one-letter codes for screen size, aspect ratio, orientation, page side count and density.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BitmapUtils;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusImage {

	/**
	 * Holds one letter per category; the same letter means different things in different
	 * categories, such as 'u', 'h' and 'x'.
	 */
	public static class Suffix {
		public static final char DISPLAY_DENSITY_UNDEFINED = '\0';
		public static final char DISPLAY_DENSITY_LDPI = 'l'; // 120dpi
		public static final char DISPLAY_DENSITY_MDPI = 'm'; // 160dpi
		public static final char DISPLAY_DENSITY_HDPI = 'h'; // 240dpi
		public static final char DISPLAY_DENSITY_XHDPI = 'x'; // 320dpi
		public static final char DISPLAY_DENSITY_UHDPI = 'u'; // above 320dpi

		public static final char ASPECT_RATIO_UNIVERSAL = 'u';
		public static final char ASPECT_RATIO_16_9 = 'h';
		public static final char ASPECT_RATIO_5_3 = 'w';
		public static final char ASPECT_RATIO_4_3 = 'x';
		public static final char ASPECT_RATIO_3_2 = 'v';

		public static final char SCREEN_SIZE_PHONE = 'f';
		public static final char SCREEN_SIZE_TABLET = 'p';
		public final static char SCREEN_SIZE_UNIVERSAL = 'u';

		public static final char ORIENTATION_UNIVERSAL = 'u';
		public static final char ORIENTATION_LANDSCAPE = 'l';
		public static final char ORIENTATION_PORTRAIT = 'p';
		
		public static final char PAGE_SIDE_COUNT_UNIVERSAL = '0';
		public static final char PAGE_SIDE_COUNT_1 = '1';
		public static final char PAGE_SIDE_COUNT_2 = '2';

		/**
		 * All five codes are final, fixed by a constructor.
		 */
		public final char screenSize;		// 'p', 'f'
		public final char aspectRatio;		// 'u', 'h', 'w', 'v' , 'x', 
		public final char orientation;		// 'u', 'l', 'p'
		public final char pageSideCount;	// '1', '2'
		public final char displayDensity;	// 'l', 'm', 'h', 'x' (, and 'u')

		/**
		 * Works in physical inches; a tablet needs its shorter side above 5 inches, so 1200x1920
		 * pixels at 213 dpi (5.6 by 9.0 inches) gives 'p'.
		 */
		static public char calcScreenSizeChar(DisplayMetrics dispMetrics) {
			double inchWidth = dispMetrics.widthPixels / dispMetrics.xdpi;
			double inchHeight = dispMetrics.heightPixels / dispMetrics.ydpi;
			return (Math.min(inchWidth, inchHeight) > 5.0) ? Suffix.SCREEN_SIZE_TABLET : Suffix.SCREEN_SIZE_PHONE;
		}

		static public double calcAspectRatio(DisplayMetrics dispMetrics) {
			// Sides are ordered so the ratio is at most 1; for example 1080x1920 gives 0.5625
			// either way round.
			double w = dispMetrics.widthPixels, h = dispMetrics.heightPixels;
			if (w > h) {
				double temp = w;
				w = h;
				h = temp;
			}
			return w / h; // min_side / max_side.
		}
		
		static public char calcAspectRatioChar(DisplayMetrics dispMetrics)
		{
			// Picks the known aspect ratio closest to the device's.
			char knownAspectRatioChars[] = { 
					Suffix.ASPECT_RATIO_16_9,	Suffix.ASPECT_RATIO_5_3, 		Suffix.ASPECT_RATIO_3_2,		Suffix.ASPECT_RATIO_4_3 
			};
			// Ratios are short side over long side to match calcAspectRatio, in the same order as
			// the letters above.
			double knownAspectRatios[] = { 
					9.0/16.0,	3.0/5.0, 	2.0/3.0,					3.0/4.0 
			};

			double deviceAspectRatio = calcAspectRatio(dispMetrics);
			double aspectRatioMinDiff = Double.MAX_VALUE;
			// The density "undefined" letter only marks that no ratio has been chosen yet.
			char aspectRatio = Suffix.DISPLAY_DENSITY_UNDEFINED;
			for (int i=0; i<knownAspectRatios.length; i++) {
				double diff = Math.abs(deviceAspectRatio - knownAspectRatios[i]);
				// The strict comparison keeps the earlier entry on a tie; 800x1280 gives 0.625,
				// nearest 3/5 (diff 0.025), so 'w'.
				if (aspectRatioMinDiff > diff) {
					aspectRatioMinDiff = diff;
					aspectRatio = knownAspectRatioChars[i];
					if (diff == 0) { 
						break;
					}
				}
			}
			// This check only runs when Java assertions are enabled.
			assert(aspectRatio != DISPLAY_DENSITY_UNDEFINED);
			return aspectRatio;
		}

		public Suffix(DisplayMetrics dispMetrics) {
			// Defaults to portrait with one page side.
			this(dispMetrics, Suffix.ORIENTATION_PORTRAIT, Suffix.PAGE_SIDE_COUNT_1);
		}
		
		public Suffix(DisplayMetrics dispMetrics, char orientation, char pageSideCount) {
			this.screenSize = calcScreenSizeChar(dispMetrics);
			this.aspectRatio = calcAspectRatioChar(dispMetrics);
			this.orientation = orientation;
			this.pageSideCount = pageSideCount;

			// Calculate display density char.
			if (dispMetrics.densityDpi <= 120) {
				displayDensity = DISPLAY_DENSITY_LDPI;
			} else if (dispMetrics.densityDpi <= 160) {
				displayDensity = DISPLAY_DENSITY_MDPI;
			} else if (dispMetrics.densityDpi <= 240) {
				displayDensity = DISPLAY_DENSITY_HDPI;
			} else if (dispMetrics.densityDpi <= 320) {
				displayDensity = DISPLAY_DENSITY_XHDPI;
			} else {
				displayDensity = DISPLAY_DENSITY_UHDPI;
			}
		}
		
		public Suffix(char screenSize, char aspectRatio, char orientation, char pageSideCount, char displayDensity) {
			this.screenSize = screenSize;
			this.aspectRatio = aspectRatio;
			this.orientation = orientation;
			this.pageSideCount = pageSideCount;
			// 'l' is not in this list, so an ldpi code, like any other unknown letter, is stored
			// as undefined.
			switch (displayDensity) {
			case DISPLAY_DENSITY_UNDEFINED:
			case DISPLAY_DENSITY_MDPI:
			case DISPLAY_DENSITY_HDPI:
			case DISPLAY_DENSITY_XHDPI:
			case DISPLAY_DENSITY_UHDPI:
				this.displayDensity = displayDensity;
				break;
			default:
				this.displayDensity = DISPLAY_DENSITY_UNDEFINED;
				break;
			}
		}
	}
	
	private Drawable mDrawable;
	private float mScale;

	public PapyrusImage(Drawable drawable, float scale) {
		mDrawable = drawable;
		mScale = scale;
	}

	public Drawable getDrawable() {
		return mDrawable;
	}
	
	public void setDrawable(Drawable drawable) {
		mDrawable = drawable;
	}
	
	public float getScale() {
		return mScale;
	}
	
	public Size getSize() {
		return new Size(getWidth(), getHeight());
	}
	
	/**
	 * Rounds to the nearest pixel; for example intrinsic 24, density 2.0 and scale 1.0 give 48.5,
	 * which truncates to 48.
	 */
	public float getWidth() {
		// The intrinsic size is taken as at least 1 so the result is never zero.
		return (float)((int)(Math.max(mDrawable.getIntrinsicWidth(), 1) * (DisplayUtils.getDensity() / mScale) + 0.5));
	}
	
	/**
	 * Computed the same way as getWidth, from the intrinsic height.
	 */
	public float getHeight() {
		return (float)((int)(Math.max(mDrawable.getIntrinsicHeight(), 1) * (DisplayUtils.getDensity() / mScale) + 0.5));
	}

	public boolean isBitmapDrawable() {
		return (mDrawable instanceof BitmapDrawable);
	}

	public PapyrusImage getScaledImage() {
		// The drawable is stretched into a bitmap of its display size, and the copy is marked
		// scale 1.0.
		Bitmap scaledBitmap = BitmapUtils.createBitmap((int)getWidth(), (int)getHeight(), Bitmap.Config.ARGB_8888);
		Canvas scaledCanvas = new Canvas(scaledBitmap);

		mDrawable.setBounds(0, 0, scaledCanvas.getWidth(), scaledCanvas.getHeight());
		mDrawable.draw(scaledCanvas);

		BitmapDrawable scaledDrawable = new BitmapDrawable(BaseKit.getResources(), scaledBitmap);
		return new PapyrusImage(scaledDrawable, 1.0f);
	}

	public PapyrusImage getCroppedImage(Rect cropRect) {
		Bitmap croppedBitmap = BitmapUtils.createBitmap(cropRect, Bitmap.Config.ARGB_8888);
		Canvas croppedCanvas = new Canvas(croppedBitmap);

		// The rectangle's origin is moved to the bitmap's top left.
		croppedCanvas.translate(-cropRect.x, -cropRect.y);
		// The source is drawn at intrinsic size, so cropRect is in intrinsic pixels, not display
		// pixels.
		mDrawable.setBounds(0, 0, Math.max(mDrawable.getIntrinsicWidth(), 1), Math.max(mDrawable.getIntrinsicHeight(), 1));
		mDrawable.draw(croppedCanvas);

		BitmapDrawable croppedDrawable = new BitmapDrawable(BaseKit.getResources(), croppedBitmap);
		return new PapyrusImage(croppedDrawable, mScale);
	}
	
	public PapyrusImage getBlendedImage(int color, PorterDuff.Mode mode) {
		Bitmap blendedBitmap = BitmapUtils.createBitmap(mDrawable, Bitmap.Config.ARGB_8888);
		Canvas blendedCanvas = new Canvas(blendedBitmap);

		mDrawable.setBounds(0, 0, blendedCanvas.getWidth(), blendedCanvas.getHeight());
		mDrawable.draw(blendedCanvas);
		// The color covers the whole bitmap in the given mode; with MULTIPLY a white pixel takes
		// the color and transparent pixels stay transparent.
		blendedCanvas.drawColor(color, mode);

		BitmapDrawable blendedDrawable = new BitmapDrawable(BaseKit.getResources(), blendedBitmap);
		return new PapyrusImage(blendedDrawable, mScale);
	}
	
	public PapyrusImage getBlendedImage(PapyrusImage image) {
		Bitmap blendedBitmap = BitmapUtils.createBitmap(mDrawable, Bitmap.Config.ARGB_8888);
		Canvas blendedCanvas = new Canvas(blendedBitmap);

		mDrawable.setBounds(0, 0, blendedCanvas.getWidth(), blendedCanvas.getHeight());
		mDrawable.draw(blendedCanvas);

		// The other image is stretched over the same bounds and drawn on top of this one.
		image.getDrawable().setBounds(0, 0, blendedCanvas.getWidth(), blendedCanvas.getHeight());
		image.getDrawable().draw(blendedCanvas);

		BitmapDrawable blendedDrawable = new BitmapDrawable(BaseKit.getResources(), blendedBitmap);
		return new PapyrusImage(blendedDrawable, mScale);
	}
	
	public PapyrusImage getResizedImageWithSize(Size size) {
		Bitmap resizedBitmap = BitmapUtils.createBitmap((int)size.width, (int)size.height, Bitmap.Config.ARGB_8888);
		Canvas resizedCanvas = new Canvas(resizedBitmap);
		
		// Width and height are stretched separately, so the aspect ratio is not kept.
		mDrawable.setBounds(0, 0, (int)size.width, (int)size.height);
		mDrawable.draw(resizedCanvas);
		
		BitmapDrawable resizedDrawable = new BitmapDrawable(BaseKit.getResources(), resizedBitmap);
		return new PapyrusImage(resizedDrawable, 1.0f);
	}

	public PapyrusImage getRotatedImage(float degrees) {
		int w = Math.max(mDrawable.getIntrinsicWidth(), 1), h = Math.max(mDrawable.getIntrinsicHeight(), 1);
		// A quarter turn swaps width and height.
		boolean swapsSides = (Math.round(Math.abs(degrees)) % 180 == 90);
		Bitmap rotatedBitmap = BitmapUtils.createBitmap(swapsSides ? h : w, swapsSides ? w : h, Bitmap.Config.ARGB_8888);
		Canvas rotatedCanvas = new Canvas(rotatedBitmap);

		// The rotation pivots on the image's center, placed at the bitmap's center.
		rotatedCanvas.translate(rotatedCanvas.getWidth() / 2f, rotatedCanvas.getHeight() / 2f);
		rotatedCanvas.rotate(degrees);
		// Moving back by half the source size puts the source's center on the pivot.
		rotatedCanvas.translate(-w / 2f, -h / 2f);
		mDrawable.setBounds(0, 0, w, h);
		mDrawable.draw(rotatedCanvas);

		BitmapDrawable rotatedDrawable = new BitmapDrawable(BaseKit.getResources(), rotatedBitmap);
		return new PapyrusImage(rotatedDrawable, mScale);
	}
	
	public PapyrusImage getMirroredImage() {
		Bitmap mirroredBitmap = BitmapUtils.createBitmap(mDrawable, Bitmap.Config.ARGB_8888);
		Canvas mirroredCanvas = new Canvas(mirroredBitmap);

		// The flip is around the bitmap's vertical center line.
		mirroredCanvas.scale(-1f,1f, mirroredCanvas.getWidth() / 2f, 0f);
		mDrawable.setBounds(0, 0, mirroredCanvas.getWidth(), mirroredCanvas.getHeight());
		mDrawable.draw(mirroredCanvas);

		BitmapDrawable mirroredDrawable = new BitmapDrawable(BaseKit.getResources(), mirroredBitmap);
		return new PapyrusImage(mirroredDrawable, mScale);
	}

	public PapyrusImage getHalfImageWithGravity(BKGeometry.BKGravity gravity) {
		// Returns this same image whatever the gravity is.
		return this;
	}
}
