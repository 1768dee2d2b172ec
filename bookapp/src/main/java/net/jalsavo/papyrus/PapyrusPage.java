/*
 * Wraps an sbml Page together with its orientation, font factory and resource loader. Resource,
 * data-path and image calls pass straight to the loader. Style reads and edits look up named
 * styles in the page document's style map, and getBackgroundColor picks an image or color drawable
 * from the page's background context.
 */
package net.jalsavo.papyrus;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageBackgroundContext;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.sbml.Style;

public class PapyrusPage
{
    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    protected Page mImpl;
    protected Orientation mOrientation;
    protected PapyrusFontFactory mFontFactory;
    protected PapyrusResourceLoader mResourceLoader;

    /**
     * Returns a new empty map on every call.
     */
    public static HashMap<String, String> getBaseProperties()
    {
        HashMap<String, String> properties = new HashMap<String, String>();

        return properties;
    }

    public PapyrusPage(Page pageImpl, Orientation orientation, PapyrusFontFactory fontFactory, PapyrusResourceLoader resourceLoader)
    {
        mImpl = pageImpl;
        mOrientation = orientation;
        mFontFactory = fontFactory;
        mResourceLoader = resourceLoader;
    }

    /**
     * Takes the page at pageKey from the book's sbml implementation and converts the book's
     * orientation by constant name, so valueOf throws IllegalArgumentException if that name is not
     * PORTRAIT or LANDSCAPE.
     */
    public PapyrusPage(PapyrusBook book, int pageKey)
    {
        mImpl = book.getImpl().getPageAt(pageKey);
        mOrientation = Orientation.valueOf(book.getOrientation().name());
        mFontFactory = book.getFontFactory();
        mResourceLoader = book.getResourceLoader();
    }

    public Page getImpl()
    {
        return mImpl;
    }

    public Orientation getOrientation()
    {
        return mOrientation;
    }

    public PapyrusFontFactory getFontFactory()
    {
        return mFontFactory;
    }

    public PapyrusResourceLoader getResourceLoader()
    {
        return mResourceLoader;
    }

    public String getResourcePathWithName(String name)
    {
        return mResourceLoader.getResourcePathWithName(name);
    }

    public String getResourcePathWithName(String name, String extension)
    {
        return mResourceLoader.getResourcePathWithName(name, extension);
    }

    public String getDataPathWithName(String name)
    {
        return mResourceLoader.getDataPathWithName(name);
    }

    public String getDataPathWithName(String name, String extension)
    {
        return mResourceLoader.getDataPathWithName(name, extension);
    }

    public PapyrusImage getImageNamed(String name)
    {
        return mResourceLoader.loadImageNamed(name);
    }

    public PapyrusImage getImageNamed(String name, boolean checkExist)
    {
        return mResourceLoader.loadImageNamed(name, checkExist);
    }

    public PapyrusImage getThumbnailImageNamed(String name, Size size)
    {
        return mResourceLoader.loadThumbnailImageNamed(name, size);
    }

    public boolean downloadImageNamed(String name)
    {
        return mResourceLoader.downloadImageNamed(name);
    }

    public boolean downloadImageNamed(String name, boolean checkDownloads)
    {
        return mResourceLoader.downloadImageNamed(name, checkDownloads);
    }

    public Section getSectionNodeForIdentifier(String identifier)
    {
        return mImpl.getDocument().findSectionById(identifier);
    }

    /**
     * Returns a background only when the page has no boxes or its first box belongs to the
     * document section itself; pages starting inside a nested section get null. A background image
     * takes priority over a color, and a color of 0 counts as none, so the result can still be
     * null.
     */
    public Drawable getBackgroundColor()
    {
        Drawable backgroundColor = null;

        if (mImpl.getBoxCount() > 0) {
            Section topOfTopSection = mImpl.getBoxAt(0).getSection();
            if (!topOfTopSection.equals(mImpl.getDocument())) {
                return backgroundColor;
            }
        }

        PageBackgroundContext pbCtx = mImpl.getBackgroundContext();
        // If the image does not load, the color is tried instead.
        if (pbCtx != null && pbCtx.imageName != null) {
            PapyrusImage image = getImageNamed(pbCtx.imageName);
            if (image != null) {
                BitmapDrawable backgroundImage = (BitmapDrawable) image.getDrawable();
                // Any method other than "stretch" tiles the bitmap in both directions; the
                // drawable must be a BitmapDrawable, and imageMethod must be non-null here.
                if (!pbCtx.imageMethod.equals("stretch")) {
                    backgroundImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
                return backgroundImage;
            }
        }
        if (pbCtx != null && pbCtx.color != 0) {
            backgroundColor = new ColorDrawable(pbCtx.color);
        }

        return backgroundColor;
    }

    /**
     * Returns null when no style has that name.
     */
    public String getValueForProperty(String property, String styleName)
    {
        Style style = getStyleNamed(styleName);
        return (style != null) ? style.getProperty(property) : null;
    }

    /**
     * Does nothing when the named style does not exist.
     */
    public void setValueForProperty(String value, String property, String styleName)
    {
        Style style = getStyleNamed(styleName);
        if (style != null) {
            style.setProperty(property, value);
        }
    }

    public void removeProperty(String property, String styleName)
    {
        Style style = getStyleNamed(styleName);
        if (style != null) {
            style.removeProperty(property);
        }
    }

    /**
     * Hit-tests the page at the point, using the default tolerance, for a style that sets the
     * property, and returns that style's name or null.
     */
    public String getStyleForProperty(String property, Point point)
    {
        Style style = mImpl.queryStyleForProperty(property, point.x, point.y, BaseKit.getDefaultTolerance());
        return (style != null) ? style.getName() : null;
    }

    /**
     * Null when the document has no style map or no style of that name.
     */
    private Style getStyleNamed(String styleName)
    {
        Style style = null;
        Map<String, Style> styles = getImpl().getDocument().getStyleMap();
        if (styles != null) {
            style = styles.get(styleName);
        }
        return style;
    }

}
