/*
 * Turns a string into a barcode bitmap. The data, format and encoding type go into Intent extras,
 * which QRCodeEncoder reads along with a pixel size. On a WriterException the error is logged and
 * null is returned.
 */
package kr.co.obrinex.common.barcode.generator.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.WriterException;

import eco.app.libropia.v2.common.util.LibropiaLog;

public class EcoBarcodeGenerator {
	public Bitmap getBarcodeImage(Activity activity, String barcodeStr,String format) {

		Bitmap bitmap = null;

		String target_contents =barcodeStr;
		String encoding_type = "CODE_128";
		int Width =140;
		int Height =140;
		// Only QR_CODE, in any letter case, gets TEXT_TYPE at 100x100; any other format, or null,
		// keeps CODE_128 at 140x140.
		if(format != null && format.equalsIgnoreCase("QR_CODE")){
			encoding_type = "TEXT_TYPE";
			Width =100;
			Height =100;
		}
		Intent intent = new Intent();
		intent.putExtra("ENCODE_FORMAT", format);
		intent.putExtra("ENCODE_TYPE", encoding_type);
		intent.putExtra("ENCODE_DATA", target_contents);

		try
		{
			QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(activity, intent,Width,Height);
			bitmap = qrCodeEncoder.encodeAsBitmap();

		}
		catch(WriterException e)
		{
			LibropiaLog.show(e.getMessage());
		}

		return bitmap;
	}
}
