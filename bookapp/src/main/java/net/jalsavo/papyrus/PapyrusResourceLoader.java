/*
 * Loads and caches images and text, with a lazily created shared instance that uses the shared
 * image and text caches. Images are keyed by name, orientation and sidedness through
 * getImageKeyForName. The same key is used both for the image cache and for thumbnail storage.
 * Several lookups here return null or false or do nothing, so methods built on them, such as
 * loadThumbnailImageNamed and getSizeForImageNamed, yield null or 0 by 0 unless those lookups are
 * overridden. The protected helpers decode streams into strings, bitmap sizes and bitmap
 * drawables, and reuse cached bitmap buffers when a size is known.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BitmapCache;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusResourceLoader {
    private static PapyrusResourceLoader sSharedLoader;

    protected PapyrusImageCache mImageCache;
    protected PapyrusTextCache mTextCache;

    public static PapyrusResourceLoader getSharedLoader() {
        // Created on the first call and returned unchanged on every later call.
        if (sSharedLoader == null) {
            sSharedLoader = new PapyrusResourceLoader();
        }

        return sSharedLoader;
    }

    public PapyrusResourceLoader() {
        // Use the shared caches by default

        mImageCache = PapyrusImageCache.getSharedCache();
        mTextCache = PapyrusTextCache.getSharedCache();
    }

    public void discardCaches() {
    }

    public void clearCaches() {
        // Empties the image and text caches. With the default constructor these are the shared
        // caches, so every loader that uses them is affected.
        mImageCache.clear();
        mTextCache.clear();
    }

    public String getResourcePathWithName(String name) {
        return null;
    }

    public String getResourcePathWithName(String name, String directory) {
        return null;
    }

    public String getDataPathWithName(String name) {
        return null;
    }

    public String getDataPathWithName(String name, String directory) {
        return null;
    }

    public String getStringWithContentsOfFile(String path) {
        return null;
    }

    public String getStringWithContentsOfURL(Uri url) {
        return null;
    }

    public InputStream getStreamWithContentsOfFile(String path) {
        return null;
    }

    public InputStream getStreamWithContentsOfURL(Uri url) {
        InputStream inputStream = null;

        try {
            // Opens the URL with java.net.URL, so only the schemes it supports work. Any failure
            // is printed and null is returned, and the caller owns and must close the returned
            // stream.
            inputStream = new URL(url.toString()).openStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    public PapyrusImage loadImageNamed(String name) {
        // The short overloads default landscape and twoSided to false, which become "p" and "1" in
        // the image key.
        return loadImageNamed(name, false, false);
    }

    public PapyrusImage loadImageNamed(String name, boolean landscape) {
        return loadImageNamed(name, landscape, false);
    }

    public PapyrusImage loadImageNamed(String name, boolean landscape, boolean twoSided) {
        // Returns null in this class, which makes loadThumbnailImageNamed return null and
        // getSizeForImageNamed return 0 by 0.
        return null;
    }

    public PapyrusImageSpec selectImageNamed(String name) {
        return selectImageNamed(name, false, false);
    }

    public PapyrusImageSpec selectImageNamed(String name, boolean landscape) {
        return selectImageNamed(name, landscape, false);
    }

    public PapyrusImageSpec selectImageNamed(String name, boolean landscape, boolean twoSided) {
        return null;
    }

    public void cacheImageForName(PapyrusImage image, String name) {
        cacheImageForName(image, name, false, false);
    }

    public void cacheImageForName(PapyrusImage image, String name, boolean landscape) {
        cacheImageForName(image, name, landscape, false);
    }

    public void cacheImageForName(PapyrusImage image, String name, boolean landscape, boolean twoSided) {
        // The key includes orientation and sidedness, so the same name cached for portrait and for
        // landscape is stored as two separate entries.
        String key = getImageKeyForName(name, landscape, twoSided);
        mImageCache.setImageForKey(key, image);
    }

    public PapyrusImage cachedImageNamed(String name) {
        return cachedImageNamed(name, false, false);
    }

    public PapyrusImage cachedImageNamed(String name, boolean landscape) {
        return cachedImageNamed(name, landscape, false);
    }

    public PapyrusImage cachedImageNamed(String name, boolean landscape, boolean twoSided) {
        String key = getImageKeyForName(name, landscape, twoSided);
        // Only reads the cache; nothing is loaded on a miss.
        return mImageCache.getImageForKey(key);
    }

    public PapyrusImage loadThumbnailImageNamed(String name, Size size) {
        return loadThumbnailImageNamed(name, false, false, size);
    }

    public PapyrusImage loadThumbnailImageNamed(String name, boolean landscape, Size size) {
        return loadThumbnailImageNamed(name, landscape, false, size);
    }

    public PapyrusImage loadThumbnailImageNamed(String name, boolean landscape, boolean twoSided, Size size) {
        PapyrusThumbnailStorage storage = PapyrusThumbnailStorage.getDefaultStorage();
        PapyrusImage thumbnailImage = null;

        // Load image
        PapyrusImage image = loadImageNamed(name, landscape, twoSided);

        // The thumbnail is looked up in storage under the same key as the cached image, with the
        // loaded image as its source and the requested size. When loading fails, storage is not
        // consulted and null is returned.
        if (image != null) {
            String key = getImageKeyForName(name, landscape, twoSided);

            // Get thumbnail image
            thumbnailImage = storage.getThumbnailImageNamed(key, image, size);
        }

        return thumbnailImage;
    }

    public Size getSizeForImageNamed(String name) {
        return getSizeForImageNamed(name, false, false);
    }

    public Size getSizeForImageNamed(String name, boolean landscape) {
        return getSizeForImageNamed(name, landscape, false);
    }

    public Size getSizeForImageNamed(String name, boolean landscape, boolean twoSided) {
        Size size;

        // Load image, and return its size.

        PapyrusImage image = loadImageNamed(name, landscape, twoSided);
        if (image != null) {
            size = image.getSize();
        } else {
            size = new Size(0, 0);
        }

        return size;
    }

    public boolean downloadImageNamed(String name) {
        return downloadImageNamed(name, false, false);
    }

    public boolean downloadImageNamed(String name, boolean landscape) {
        return downloadImageNamed(name, landscape, false);
    }

    public boolean downloadImageNamed(String name, boolean landscape, boolean twoSided) {
        return false;
    }

    public boolean downloadAppIconForIdentifier(String identifier) {
        return false;
    }

    public boolean downloadCoverImageForIdentifier(String identifier) {
        return false;
    }

    public Uri getURLForFileAtPath(String filePath) {
        return URLUtils.getFileURLWithPath(filePath);
    }

    public PapyrusImageRegistry getImageRegistry() {
        return null;
    }

    public void retainImage(PapyrusImage image) {
        mImageCache.retainImage(image);
    }

    public void releaseImage(PapyrusImage image) {
        mImageCache.releaseImage(image);
    }

    public void clearCache() {
        mImageCache.clear();
        mTextCache.clear();
    }

    protected String loadString(InputStream inputStream) throws IOException {
        // Reads the stream as UTF-8, line by line. readLine drops each line ending and a newline
        // is appended after every line, so "a\r\nb" becomes "a\nb\n" and an empty stream becomes
        // an empty string. The stream is closed here on success, but not when reading throws.
        BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder out = new StringBuilder();
        String line;

        while ((line = buffer.readLine()) != null) {
            out.append(line);
            out.append("\n");
        }

        inputStream.close();

        return out.toString();
    }

    /**
     * Closes a stream that may be null, ignoring a failure to close.
     */
    protected static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    protected BitmapDrawable loadBitmapDrawable(InputStream inputStream, Size bitmapSize, boolean hasAlpha) throws IOException {
        BitmapDrawable result = null;

        // Load image (using bitmap buffer if possible)

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Images without alpha use RGB_565, two bytes per pixel instead of four.
        Bitmap.Config config = hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

        options.inPurgeable = true;
        // With inScaled false, the decoded bitmap keeps the file's pixel size instead of being
        // scaled for screen density.
        options.inScaled = false;
        options.inPreferredConfig = config;

        // With a known size, outWidth and outHeight are set here only as inputs to
        // getReusableBitmap, which picks a buffer of that size and config. inSampleSize 1 keeps
        // the decode at full size, matching the buffer.
        if (bitmapSize != null) {
            options.outWidth  = (int) bitmapSize.width;
            options.outHeight = (int) bitmapSize.height;
            options.inSampleSize = 1;
            options.inBitmap = getReusableBitmap(options);
        }

        // decodeStream returns null when the data cannot be decoded, and the method then returns
        // null.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

        // Create drawable with the loaded bitmap
        if (bitmap != null) {
            result = new BitmapDrawable(BaseKit.getResources(), bitmap);
        }

        return result;
    }

    protected Size decodeBitmapSize(InputStream inputStream) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated. The stream is still consumed,
        // so a new one is needed to decode the pixels, and undecodable data leaves both sizes at
        // -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        return new Size(options.outWidth, options.outHeight);
    }

    protected Bitmap getReusableBitmap(BitmapFactory.Options options) {
        Bitmap bitmap;

        // Use bitmap buffer to reuse it

        int width = Math.max(options.outWidth, 1);
        int height = Math.max(options.outHeight, 1);
        Bitmap.Config config = options.inPreferredConfig;

        bitmap = BitmapCache.getReusableBitmap(width, height, config);

        return bitmap;
    }

    protected String getImageKeyForName(String name, boolean landscape, boolean twoSided) {
        // Example: name "cover", landscape and one-sided give "resource:cover:l:1". A loader that
        // returns a different getUniqueKey gets keys that cannot collide with these in a shared
        // cache.
        return String.format("%s:%s:%s:%s", getUniqueKey(), name, landscape ? "l" : "p", twoSided ? "2" : "1");
    }

    protected String getUniqueKey() {
        return "resource";
    }
}
