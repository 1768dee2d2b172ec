/*
 * Displays a QR code rendered from the text property as this image view's image. Encoding and
 * bitmap building run in the background through BaseKit. The finished image is passed to setImage
 * on the main thread, unless the view has been destroyed by then. setObject and a later text
 * update through setProperties both start this same path.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusQrCodeView extends PapyrusImageView {
    private String mText;
    private float mScale;

    public PapyrusQrCodeView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // A null text means no text property, so nothing is generated. Scale defaults to 1.
        mText = valueForProperty("text", null);
        mScale = floatValueForProperty("scale", 1.0f);

        // Generate QR code if text property is set.

        if (mText != null) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    // mText is read when the task runs, not when it is queued, so a text set in
                    // between is the one that gets encoded.
                    final PapyrusImage image = generateQrCodeWithText(mText);

                    // A failed encoding yields null and leaves the current image. The destroyed
                    // check keeps a late result from reaching a view that is gone.
                    if (image != null && !destroyed()) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                setImage(image);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        for (String property : properties.keySet()) {
            String value = BKHashMap.getStringForKey(properties, property);

            if (property.equals("text")) {
                // Each text key starts a new background task. If two tasks finish out of order,
                // the one that finishes last sets the image.
                mText = value;

                // Generate QR code with given text.

                BaseKit.performBlockInBackground(new Runnable() {
                    @Override
                    public void run() {
                        final PapyrusImage image = generateQrCodeWithText(mText);

                        if (image != null && !destroyed()) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    setImage(image);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    protected PapyrusImage generateQrCodeWithText(String text) {
        PapyrusImage image;

        try {
            MultiFormatWriter matrixWriter = new MultiFormatWriter();
            // The requested size is the view bounds times the scale: bounds of 100 by 80 with
            // scale 2 ask ZXing for a 200 by 160 matrix. ZXing may return a larger matrix when the
            // code does not fit, so the real width and height are read back below.
            BitMatrix bitMatrix = matrixWriter.encode(text, BarcodeFormat.QR_CODE, (int) (getBounds().width * mScale),
                    (int) (getBounds().height * mScale), null);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int bmpPixels[] = new int[width * height];

            for (int y = 0; y < height; y++) {
                // Pixels are stored row by row, so pixel (x, y) sits at y * width + x. Set modules
                // become opaque black and the rest opaque white.
                int offset = y * width;

                for (int x = 0; x < width; x++) {
                    int pixel = bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
                    bmpPixels[offset + x] = pixel;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(bmpPixels, 0, width, 0, 0, width, height);
            final BitmapDrawable drawable = new BitmapDrawable(BaseKit.getResources(), bitmap);
            // Any exception during encoding or bitmap creation, including the one ZXing raises for
            // empty text, makes the result null.
            image = new PapyrusImage(drawable, mScale);
        } catch (Exception e) {
            // Do nothing.
            image = null;
        }

        return image;
    }
}
