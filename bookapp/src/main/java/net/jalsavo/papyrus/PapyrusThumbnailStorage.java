/*
 * Keeps thumbnails as files in a "Thumbnails" folder under the cache directory.
 * getThumbnailImageNamed maps a name to "thumbnail_<name>". It builds and writes the thumbnail
 * only when that file is missing, then decodes the file from disk and returns it at scale 1.0.
 * Thumbnails are resized to aspect-fill the target size and written as PNG or JPEG, depending on
 * the file extension.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusThumbnailStorage
{
    private String mBasePath;

    /**
     * Scales the source to cover the target on both axes. Target 100x100 with source 200x100:
     * ratio 2 gives 200x100. With source 100x200: ratio 0.5 gives width 50, which is too narrow,
     * so the width becomes 100 and the height 200.
     */
    public static Size sizeAspectFill(Size szTarget, Size szSource)
    {
        float ratio = szSource.width / szSource.height;
        float newHeight = szTarget.height;
        float newWidth = ratio * newHeight;
        if (newWidth < szTarget.width)
        {
            newWidth = szTarget.width;
            newHeight = newWidth / ratio;
        }
        return new Size(newWidth, newHeight);
    }

    private static PapyrusThumbnailStorage sDefaultStore = null;

    /**
     * Created lazily on first use; the constructor creates the folder if it is absent.
     */
    public static PapyrusThumbnailStorage getDefaultStorage()
    {
        if (sDefaultStore == null)
        {
            String basePath = BaseKit.getPathForCacheDirectory();
            basePath = BKString.getStringByAppendingPathComponent(basePath, "Thumbnails");
            sDefaultStore = new PapyrusThumbnailStorage(basePath);
        }
        return sDefaultStore;
    }

    public PapyrusThumbnailStorage(String basePath)
    {
        mBasePath = basePath;
        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);
    }

    public PapyrusImage getThumbnailImageNamed(String imageName, PapyrusImage image, Size szTarget)
    {
        String prefixName = String.format("thumbnail_%s", imageName);
        String path = BKString.getStringByAppendingPathComponent(mBasePath, prefixName);

        // The file name is the only cache key, so an existing thumbnail is reused even if szTarget
        // or the source image differ.
        if (!BKFileManager.fileExistsAtPath(path))
            saveThumbnailToPath(path, image, szTarget);

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        BitmapDrawable drawable = new BitmapDrawable(BaseKit.getResources(), bitmap);

        return new PapyrusImage(drawable, 1.0f);
    }

    private void saveThumbnailToPath(String path, PapyrusImage image, Size szTarget)
    {
        PapyrusImage thumb = generateThumbnailWithImage(image, szTarget);
        String ext = "";

        // The extension is everything after the last dot in the file name, ignoring the base
        // directory.
        String exts[] = path.substring(path.lastIndexOf('/') + 1).split("\\.");
        // For "thumbnail_a.b.png" the extension is "png"; a name with no dot gives "" and is saved
        // as JPEG.
        if (exts.length > 1)
            ext = exts[exts.length - 1];

        // Only lowercase "png" selects PNG; every other extension, including "PNG", is written as
        // JPEG.
        if (ext.equals("png"))
        {
            Bitmap bitmap = ((BitmapDrawable)thumb.getDrawable()).getBitmap();
            if (bitmap != null)
                ImageUtils.writeImageToFile(bitmap, path, Bitmap.CompressFormat.PNG);
        }
        else if (ext.equals("jpg"))
        {
            Bitmap bitmap = ((BitmapDrawable)thumb.getDrawable()).getBitmap();
            if (bitmap != null)
                ImageUtils.writeImageToFile(bitmap, path, Bitmap.CompressFormat.JPEG);
        }
        else
        {
            Bitmap bitmap = ((BitmapDrawable)thumb.getDrawable()).getBitmap();
            if (bitmap != null)
                ImageUtils.writeImageToFile(bitmap, path, Bitmap.CompressFormat.JPEG);
        }
    }

    private PapyrusImage generateThumbnailWithImage(PapyrusImage image, Size szTarget)
    {
        Size szNew = sizeAspectFill(szTarget, image.getSize());
        return image.getResizedImageWithSize(szNew);
    }
}
