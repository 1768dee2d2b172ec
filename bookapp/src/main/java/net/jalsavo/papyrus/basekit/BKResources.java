/*
 * Static helpers that fetch localized strings, fonts and font colours through BaseKit and
 * FontUtils, substituting caller-supplied defaults when nothing is found.
 */
package net.jalsavo.papyrus.basekit;

import net.jalsavo.papyrus.PapyrusFont;

public class BKResources
{
    public static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    public static final String PAPYRUS_NAMESPACE = "http://schemas.android.com/apk/lib/net.jalsavo.papyrus";

    public static String getLocalizedString(int resourceID, String comment)
    {
        return BaseKit.getLocalizedString(resourceID, comment);
    }

    public static PapyrusFont getLocalizedFont(String category, String key, PapyrusFont defaultFont)
    {
        PapyrusFont font = FontUtils.getLocalizedFont(category, key);
        // A null font from FontUtils means no entry, so the given default is returned.
        if (font == null) {
            font = defaultFont;
        }
        return font;
    }

    public static int getFontColor(String category, String key, String type, int defaultColor)
    {
        int color = FontUtils.getFontColor(category, key, type);
        // A colour of 0 from FontUtils counts as not set and is replaced by the default, so a
        // configured value of 0 is never returned.
        if (color == 0) {
            color = defaultColor;
        }
        return color;
    }

    public static int getTextColor(String category, String key, int defaultColor)
    {
        // The text, highlight and select variants differ only in the type string passed to
        // getFontColor.
        return getFontColor(category, key, "text", defaultColor);
    }

    public static int getHighlightColor(String category, String key, int defaultColor)
    {
        return getFontColor(category, key, "highlight", defaultColor);
    }

    public static int getSelectColor(String category, String key, int defaultColor)
    {
        return getFontColor(category, key, "select", defaultColor);
    }
}
