package net.jalsavo.papyrus.basekit;

import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.Locale;

import net.jalsavo.papyrus.PapyrusFont;

/**
 * Fonts and colors of the kit's views, from the Fonts.json settings (see LocalizedFonts) keyed by
 * "category/key", then the language code, with "default" standing in for a language not listed.
 */
public class FontUtils {
	private static final String DEFAULT_LANGUAGE = "default";

	/**
	 * The system typeface at a size in points.
	 */
	public static PapyrusFont getSystemFontWithSize(float size) {
		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(DisplayUtils.DP2PX(size));
		return new PapyrusFont(size, paint, false);
	}

	/**
	 * The font set for the view, or null when Fonts.json names none.
	 */
	public static PapyrusFont getLocalizedFont(String category, String key) {
		LocalizedFonts fonts = LocalizedFonts.getLocalizedFonts();
		if (fonts == null) return null;
		String identifier = category + "/" + key;
		String language = getLanguageFor(fonts, identifier);
		String fontName = fonts.getFontName(identifier, language);
		Integer fontSize = fonts.getFontSize(identifier, language);
		if (fontName == null && fontSize == null) return null;

		Typeface typeface = Typeface.DEFAULT;
		if (fontName != null) {
			try {
				typeface = Typeface.createFromAsset(BaseKit.getAssetManager(), "fonts/" + BKString.getStringByIgnoringSpace(fontName));
			} catch (RuntimeException e) {
				typeface = Typeface.create(fontName, Typeface.NORMAL);
			}
		}
		float size = (fontSize != null) ? fontSize : 14;
		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setTypeface(typeface);
		paint.setTextSize(DisplayUtils.DP2PX(size));
		return new PapyrusFont(size, paint, false);
	}

	/**
	 * The "text", "highlight" or "select" color set for the view; 0 when none is set.
	 */
	public static int getFontColor(String category, String key, String type) {
		LocalizedFonts fonts = LocalizedFonts.getLocalizedFonts();
		if (fonts == null) return 0;
		String identifier = category + "/" + key;
		String language = getLanguageFor(fonts, identifier);
		String color;
		if ("highlight".equals(type)) {
			color = fonts.getHighlightColor(identifier, language);
		} else if ("select".equals(type)) {
			color = fonts.getSelectedColor(identifier, language);
		} else {
			color = fonts.getTextColor(identifier, language);
		}
		return (color != null) ? ColorUtils.getColorFromString(color) : 0;
	}

	private static String getLanguageFor(LocalizedFonts fonts, String identifier) {
		String language = Locale.getDefault().getLanguage();
		return (fonts.getObjectAtPath(identifier + "/" + language) != null) ? language : DEFAULT_LANGUAGE;
	}
}
