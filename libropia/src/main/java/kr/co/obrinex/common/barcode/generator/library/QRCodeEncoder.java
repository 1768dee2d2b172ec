/*
 * Turns a string taken from an Intent into a black-and-white barcode Bitmap through zxing. The
 * constructor fixes the content, size and format once, and encodeAsBitmap encodes and converts the
 * resulting bit matrix into ARGB pixels, so it can be called again with the same result.
 */
package kr.co.obrinex.common.barcode.generator.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws the ENCODE_DATA of the intent as a barcode bitmap of the given size. ENCODE_FORMAT names
 * the zxing format; without a valid one, ENCODE_TYPE TEXT_TYPE gives a QR code and anything else
 * CODE_128.
 */
final class QRCodeEncoder {

	/**
	 * Opaque ARGB colors for set and unset modules; the 0xFF alpha byte keeps every pixel fully
	 * opaque.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private final String contents;
	private final BarcodeFormat format;
	private final int width;
	private final int height;

	QRCodeEncoder(Activity activity, Intent intent, int width, int height) {
		this.contents = intent.getStringExtra("ENCODE_DATA");
		this.width = width;
		this.height = height;
		BarcodeFormat f = null;
		String formatName = intent.getStringExtra("ENCODE_FORMAT");
		if (formatName != null) {
			try {
				// BarcodeFormat.valueOf is case-sensitive, so the name is upper-cased first, e.g.
				// "qr_code" becomes QR_CODE; an unknown name throws and falls through to the
				// ENCODE_TYPE choice below.
				f = BarcodeFormat.valueOf(formatName.toUpperCase());
			} catch (IllegalArgumentException e) {
				f = null;
			}
		}
		if (f == null) {
			f = "TEXT_TYPE".equals(intent.getStringExtra("ENCODE_TYPE")) ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128;
		}
		this.format = f;
	}

	Bitmap encodeAsBitmap() throws WriterException {
		if (contents == null || contents.length() == 0) {
			return null;
		}
		Map<EncodeHintType, Object> hints = null;
		for (int i = 0; i < contents.length(); i++) {
			// A char above 0xFF cannot fit in one Latin-1 byte, so the UTF-8 hint is added; text
			// made only of such bytes passes null hints and keeps zxing's default charset.
			if (contents.charAt(i) > 0xFF) {
				hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
				hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
				break;
			}
		}
		BitMatrix result;
		try {
			result = new MultiFormatWriter().encode(contents, format, width, height, hints);
		} catch (IllegalArgumentException e) {
			// unsupported format or contents
			return null;
		}
		// The matrix can differ from the requested width and height, so the bitmap is sized from
		// the matrix itself.
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Row-major layout: pixel (x, y) sits at y * w + x, e.g. (3, 2) in a 200-wide matrix
			// is index 403, which matches the stride w given to setPixels.
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
