/*
 * Computes the size that a source of given proportions takes inside a destination. FIT scales it
 * to lie entirely inside, FILL scales it to cover the destination, and any other mode keeps the
 * destination size.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Matrix;

import net.jalsavo.papyrus.sbml.Size;

public class MatrixUtils {

	public static void setScaleMode(Matrix matrix, Size destSize, Size srcSize, BKView.BKContentMode scaleMode) {
		Size scaledSize = getScaledSize(destSize, srcSize, scaleMode);
	}

	private static Size getScaledSize(Size destSize, Size srcSize, BKView.BKContentMode scaleMode) {
		Size scaledSize = destSize;
		if (scaleMode == BKView.BKContentMode.FIT) {
			scaledSize = getSizeAspectFit(destSize, srcSize);
		} else if (scaleMode == BKView.BKContentMode.FILL) {
			scaledSize = getSizeAspectFill(destSize, srcSize);
		}
		return scaledSize;
	}

	private static Size getSizeAspectFit(Size destSize, Size srcSize) {
		// The width starts from the full destination height. For a 200x100 source in a 100x100
		// destination, the width of 200 exceeds 100, so the result becomes 100x50.
		float ratio = srcSize.width / srcSize.height;
		float width = destSize.height * ratio;
		float height;

		if (width > destSize.width) {
			width = destSize.width;
			height = width / ratio;
		} else {
			height = destSize.height;
		}

		return new Size(width, height);
	}

	private static Size getSizeAspectFill(Size destSize, Size srcSize) {
		float ratio = srcSize.width / srcSize.height;
		float width = destSize.height * ratio;
		float height;

		// For the same 200x100 source in 100x100, a width of 200 already covers the destination,
		// giving 200x100.
		if (width < destSize.width) {
			width = destSize.width;
			height = width / ratio;
		} else {
			height = destSize.height;
		}

		return new Size(width, height);
	}
}
