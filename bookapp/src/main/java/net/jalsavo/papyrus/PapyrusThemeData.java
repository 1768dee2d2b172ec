/*
 * Holds theme settings for the whole process, read once from themes/theme.bon when the shared
 * instance is first built. Color and status bar lookups read one named theme's map, convert stored
 * strings with PapyrusUtil, and use 0 or Default when a value is missing. Image lookups first try
 * app resources. They then try a PapyrusAssetImageRegistry for the requested theme and size, and
 * finally the same lookup in the "Paper" theme. Registries are created lazily and kept per theme
 * and size name. An asset image is decoded twice: once for its bounds, then into a bitmap that may
 * reuse memory from BitmapCache.
 */
package net.jalsavo.papyrus;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BitmapCache;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusThemeData
{
    private AssetManager mAssetManager;
    /**
     * Stays null when the theme file can't be read or its root isn't a map, since loadThemeInfo
     * swallows every exception.
     */
    private HashMap<String,Object> mThemeInfo;
    /**
     * Two-level cache, keyed first by theme name and then by size name.
     */
    private HashMap<String,HashMap<String,PapyrusAssetImageRegistry>> mImageRegistries;
    /**
     * Created lazily on the first getSharedData call.
     */
    private static PapyrusThemeData sSharedData;

    public static PapyrusThemeData getSharedData()
    {
        if (sSharedData == null)
            sSharedData = new PapyrusThemeData();
        return sSharedData;
    }

    private PapyrusThemeData()
    {
        mAssetManager = BaseKit.getAssetManager();
        mImageRegistries = new HashMap<String,HashMap<String,PapyrusAssetImageRegistry>>();
        loadThemeInfo();
    }

    public int getTextColorForTheme(String theme)
    {
        HashMap<String,Object> obj = null;
        obj = BKHashMap.getSafeDictionaryForKey(mThemeInfo, theme);
        String colorName = BKHashMap.getStringForKey(obj, "text-color");
        // 0 is the color int for fully transparent black, returned when the theme has no
        // "text-color".
        return (colorName != null ? PapyrusUtil.getColorFromString(colorName) : 0);
    }

    public int getBackgroundColorForTheme(String theme)
    {
        HashMap<String,Object> obj = null;
        obj = BKHashMap.getSafeDictionaryForKey(mThemeInfo, theme);
        String colorName = BKHashMap.getStringForKey(obj, "background-color");
        return (colorName != null ? PapyrusUtil.getColorFromString(colorName) : 0);
    }

    public int getLabelColorForTheme(int idx, String theme)
    {
        ArrayList<String> labelColors;
        HashMap<String,Object> obj = null;
        obj = BKHashMap.getSafeDictionaryForKey(mThemeInfo, theme);
        if ((labelColors = BKHashMap.getArrayForKey(obj, "label-colors")) == null)
            return 0;
        // idx picks an entry from the theme's "label-colors" array.
        String label = BKArrayList.<String>getStringAtIndex(labelColors, idx);
        return (label != null ? PapyrusUtil.getColorFromString(label) : 0);
    }

    public int getMenuColorForTheme(int idx, String theme)
    {
        ArrayList<String> menuColors;
        HashMap<String,Object> obj = null;
        obj = BKHashMap.getSafeDictionaryForKey(mThemeInfo, theme);
        if ((menuColors = BKHashMap.getArrayForKey(obj, "menu-colors")) == null)
            return 0;
        String label = BKArrayList.<String>getStringAtIndex(menuColors, idx);
        return (label != null ? PapyrusUtil.getColorFromString(label) : 0);
    }

    public Drawable getImageNamed(String name, String theme, String sizeName)
    {
        Drawable img;
        String nameWithoutExt = BKString.getStringByDeletingPathExtension(name);
        // Resource images are looked up without the extension, so "button.png" is tried as
        // "button" before any theme asset.
        if ((img = ImageUtils.getResourceImageNamed(nameWithoutExt)) == null)
        {
            PapyrusImage spImage = loadImageNamed(name, theme, sizeName, false);
            if (spImage != null)
                img = spImage.getScaledImage().getDrawable();
        }
        // Falls back to the "Paper" theme's assets when the requested theme has none; theme must
        // be non-null for this check.
        if (img == null && !theme.equals("Paper"))
        {
            PapyrusImage spImage = loadImageNamed(name, "Paper", sizeName, false);
            if (spImage != null)
                img = spImage.getScaledImage().getDrawable();
        }
        return img;
    }

    public Drawable getImageNamed(String name, String theme, String sizeName, boolean landscape)
    {
        Drawable img;
        String nameWithoutExt = BKString.getStringByDeletingPathExtension(name);
        // Unlike the other overload, this one looks for resizable resources, passes landscape to
        // the registry, and wraps the final drawable with getResizableImage.
        if ((img = ImageUtils.getResizableImageNamed(nameWithoutExt)) == null)
        {
            PapyrusImage spImage = loadImageNamed(name, theme, sizeName, landscape);
            if (spImage != null)
                img = spImage.getScaledImage().getDrawable();
        }
        if (img == null && !theme.equals("Paper"))
        {
            PapyrusImage spImage = loadImageNamed(name, "Paper", sizeName, landscape);
            if (spImage != null)
                img = spImage.getScaledImage().getDrawable();
        }
        return ImageUtils.getResizableImage(img);
    }

    public BKViewController.BKStatusBarStyle getStatusBarStyleForTheme(String theme)
    {
        HashMap<String,Object> obj = null;
        obj = BKHashMap.getSafeDictionaryForKey(mThemeInfo, theme);
        String statusBarStyle = BKHashMap.getStringForKey(obj, "statusbar-style");
        // Only the exact string "LightContent" selects the light style; any other value or a
        // missing key gives Default.
        return (statusBarStyle != null && statusBarStyle.equals("LightContent") ? BKViewController.BKStatusBarStyle.LightContent : BKViewController.BKStatusBarStyle.Default);
    }

    private void loadThemeInfo()
    {
        InputStream stream = null;
        String filePath = getFilePathForThemeInfo();
        try
        {
            stream = BKFileManager.getResourceStreamWithName(filePath);
            BonValue data;
            // The parsed value is kept only when its root is a map.
            if ((data = BonParser.parse(stream)) != null && data.isMap())
                mThemeInfo = (HashMap)data.toNative();
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    private String getFilePathForThemeInfo()
    {
        return BKString.getStringByAppendingPathComponent("themes", "theme.bon");
    }

    private PapyrusImage loadImageNamed(String name, String theme, String sizeName, boolean landscape)
    {
        PapyrusImage spImage = null;
        PapyrusAssetImageRegistry spImageRegistry = getImageRegistry(theme, sizeName);
        // A null spec means the registry has no matching file, and the method returns null; an
        // IOException while decoding also yields null.
        PapyrusImageSpec specInfo = spImageRegistry.selectImage(name, landscape, false);
        if (specInfo != null)
        {
            try
            {
                String filePath = BKString.getStringByAppendingPathComponent(spImageRegistry.getBasePath(), specInfo.fileName);
                Size szImage = decodeBitmapSize(filePath);
                // Opacity is judged from the file name alone, before any pixels are read.
                boolean opaque = !ImageUtils.hasAlphaInImageNamed(specInfo.fileName);
                BitmapDrawable bitmapDrawable = loadBitmapDrawable(filePath, szImage, opaque);
                spImage = new PapyrusImage(bitmapDrawable, specInfo.scale);
            }
            catch (IOException e)
            {
            }
        }
        return spImage;
    }

    private PapyrusAssetImageRegistry getImageRegistry(String theme, String sizeName)
    {
        HashMap<String,PapyrusAssetImageRegistry> themeRegistries;
        if ((themeRegistries = mImageRegistries.get(theme)) == null)
        {
            themeRegistries = new HashMap<String,PapyrusAssetImageRegistry>();
            mImageRegistries.put(theme, themeRegistries);
        }
        PapyrusAssetImageRegistry registry;
        if ((registry = themeRegistries.get(sizeName)) == null)
        {
            // For theme "Dark" and size "large", the registry's base path is themes/Dark/large.
            registry = new PapyrusAssetImageRegistry(getImagePathForTheme(theme, sizeName));
            themeRegistries.put(sizeName, registry);
        }
        return registry;
    }

    private String getImagePathForTheme(String theme, String sizeName)
    {
        String path = BKString.getStringByAppendingPathComponent("themes", theme);
        return BKString.getStringByAppendingPathComponent(path, sizeName);
    }

    private Size decodeBitmapSize(String path) throws IOException
    {
        InputStream is;
        is = mAssetManager.open(path);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the width and height, without allocating pixel memory.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, opts);
        Size szImage = new Size(opts.outWidth, opts.outHeight);
        is.close();
        return szImage;
    }

    private BitmapDrawable loadBitmapDrawable(String path, Size szImage, boolean opaque) throws IOException
    {
        InputStream is;
        Bitmap bitmapImage = null;
        BitmapDrawable bitmapDrawable = null;
        is = mAssetManager.open(path);

        // Opaque images use RGB_565, two bytes per pixel instead of four.
        Bitmap.Config config = (opaque ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        // Disables density scaling so pixels stay as stored; the spec's scale is handed to
        // PapyrusImage instead.
        opts.inScaled = false;
        opts.inPreferredConfig = config;
        if (szImage != null)
        {
            // Puts the measured size into the options so getReusableBitmap can ask the cache for a
            // bitmap of matching size and config; inSampleSize 1 keeps the full size for that
            // match.
            opts.outWidth = (int) szImage.width;
            opts.outHeight = (int) szImage.height;
            opts.inSampleSize = 1;
            opts.inBitmap = getReusableBitmap(opts);
        }
        bitmapImage = BitmapFactory.decodeStream(is, null, opts);
        if (bitmapImage != null)
            bitmapDrawable = new BitmapDrawable(BaseKit.getResources(), bitmapImage);
        is.close();

        return bitmapDrawable;
    }

    private Bitmap getReusableBitmap(BitmapFactory.Options opts)
    {
        // Clamps to at least 1, so a failed bounds decode that reports -1 still makes a valid
        // request.
        int width = Math.max(opts.outWidth, 1);
        int height = Math.max(opts.outHeight, 1);
        Bitmap.Config config = opts.inPreferredConfig;
        return BitmapCache.getReusableBitmap(width, height, config);
    }
}
