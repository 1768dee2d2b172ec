package net.jalsavo.papyrus.cloud;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class CloudProfileImageRegisterRequest extends CloudMultipartRequest {
    private Bitmap mProfileImage;

    public CloudProfileImageRegisterRequest(Bitmap image) {
        mProfileImage   = image;
        // The bitmap is encoded once here, as JPEG at quality 100. Changes made to the bitmap
        // afterwards are not uploaded.
        mBinaryData     = getBitmapToByteArray(image, 100);
    }//CloudProfileImageRegisterRequest

    public Bitmap getProfileImage() {
        return mProfileImage;
    }//getProfileImage

    public String getPathForURL() {
        return String.format("%s/profile", getUserID());
    }//getPathForURL

    /**
     * The quality follows Bitmap.compress and runs from 0 to 100. A null bitmap throws
     * NullPointerException.
     */
    public static byte[] getBitmapToByteArray(Bitmap bitmap, int quality) {
        // create a byte array output stream
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // write the compressed bitmap at the desired quality to the array
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);

        // get a byte array from the array output stream
        byte[] b = stream.toByteArray();

        return b;
    }
}
