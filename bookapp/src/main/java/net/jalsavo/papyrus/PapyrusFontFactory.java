/*
 * Builds and caches the text paints that the layout engine uses as fonts. It picks a typeface in
 * this order: a custom face embedded in the current book, then the requested families matched by
 * name against bundled assets or system faces, and finally the system serif. Factories are shared
 * per base-size and scale key through getInstance; book callers attach their book with setBook,
 * which clears the per-factory font cache. Typefaces are cached process-wide by asset path or
 * family/style key, and fonts per factory by family, size, weight and style. Bold or italic that
 * no chosen face supplies is emulated.
 */
package net.jalsavo.papyrus;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontFactory;

public class PapyrusFontFactory extends FontFactory {

    /**
     * Shared by createTypefaceFromAsset, keyed by the raw asset path, and by createTypeface, keyed
     * by "family_style", so both kinds of entry live in one map.
     */
    private static final HashMap<String, Typeface> mTypefaceCache = new HashMap<String, Typeface>();
    /**
     * Keyed by the "%f:%f" string of base size and scale, or "default:%f" for the default-document
     * factory. Entries are only ever added, so a factory lives for the rest of the process.
     */
    private static final HashMap<String, PapyrusFontFactory> mInstanceMap = new HashMap<String, PapyrusFontFactory>();

    private float mBaseSize;
    private float mScale;
    private PapyrusBook mBook;
    /**
     * The key does not include the book, so the cache is cleared whenever setBook changes the
     * book.
     */
    private final HashMap<String, PapyrusFont> mFontCache = new HashMap<String, PapyrusFont>();

    /**
     * Public constructor that bypasses mInstanceMap, so a factory made here is not shared by any
     * getInstance call.
     */
    public PapyrusFontFactory(float baseSize, float scale) {
        mBaseSize = baseSize;
        mScale = scale;
    }

    // 기본 문서를 위한 font factory.
    public static PapyrusFontFactory getInstance() {
        // Returns a shared instance kept apart from the book factories, so it never has a book set.
        float defaultFontSize = getDefaultFontSize();
        // With scaledDensity 2.0 the size is 28 and the key is "default:28.000000", which cannot
        // collide with the "%f:%f" keys of the other getInstance overloads.
        String instanceKey = String.format(Locale.US, "default:%f", defaultFontSize);
        PapyrusFontFactory factory;
        synchronized (mInstanceMap) {
            factory = mInstanceMap.get(instanceKey);
            if (factory == null) {
                factory = new PapyrusFontFactory(defaultFontSize, 1.0f);
                mInstanceMap.put(instanceKey, factory);
            }
        }
        return factory;
    }

    /**
     * Same base size as the default factory but looked up under the "%f:%f" key. If that instance
     * last served a book, setBook(null) empties its font cache before it is returned.
     */
    public static PapyrusFontFactory getInstance(float fontScale) {
        PapyrusFontFactory factory = getInstance(getDefaultFontSize(), fontScale);
        factory.setBook(null);
        return factory;
    }

    /**
     * On a tablet in landscape the scale shrinks by 5%, so a book scale of 1.0 becomes 0.95 and
     * maps to a different shared instance than in portrait.
     */
    public static PapyrusFontFactory getInstance(PapyrusBook book, PapyrusBook.Orientation orientation) {
        float fontSize = book.getFontSize();
        float fontScale = book.getFontScale();
        if (BaseKit.isTablet() && orientation == PapyrusBook.Orientation.LANDSCAPE) {
            fontScale *= 0.95f;
        }

        // The instance is shared by every caller with the same size and scale, so attaching this
        // book clears the fonts cached for any other book or for no book.
        PapyrusFontFactory factory = getInstance(fontSize, fontScale);
        factory.setBook(book);
        return factory;
    }

    public static PapyrusFontFactory getInstance(float baseSize, float scale) {
        // A base of 28 and a scale of 1 give "28.000000:1.000000". Floats that print identically
        // at six decimals share one factory.
        String instanceKey = String.format(Locale.US, "%f:%f", baseSize, scale);
        PapyrusFontFactory instance;
        synchronized (mInstanceMap) {
            instance = mInstanceMap.get(instanceKey);
            if (instance == null) {
                instance = new PapyrusFontFactory(baseSize, scale);
                mInstanceMap.put(instanceKey, instance);
            }
        }

        return instance;
    }

    /**
     * 14 scaled by the display's scaledDensity, so 14 × 2.0 gives 28 pixels, and the user's system
     * text-size setting also changes the result.
     */
    public static float getDefaultFontSize() {
        float defaultFontSize = 14.0f;
        DisplayMetrics metrics = BaseKit.getDisplayMetrics();
        return defaultFontSize * metrics.scaledDensity;
    }

    /**
     * The cache is cleared only when the book reference actually changes, so repeated calls with
     * the same book keep the fonts already built.
     */
    private void setBook(PapyrusBook book) {
        if (mBook != book) {
            mFontCache.clear();
        }
        mBook = book;
    }

    public float getBaseSize() {
        return mBaseSize;
    }

    public float getScale() {
        return mScale;
    }

    /**
     * Looks up the per-factory cache first. On a miss it resolves a typeface, wraps it in an
     * anti-aliased TextPaint of the computed size with optional italic skew, and caches it as a
     * PapyrusFont. The bold flag is handed on as the emulation flag.
     */
    @Override
    public Font createFont(String familyList, float relFontSize, int weight, int style, boolean forLayout) {
        // Both flags start as requested and are cleared by whichever branch finds a face that
        // already provides the style.
        boolean needsBoldEmulation = (weight >= Font.WEIGHT_BOLD);
        boolean needsItalicEmulation = ((style & Font.STYLE_ITALIC) != 0);

        // font별로 font instance를 캐시하여 재사용한다.
        float fontSize = mBaseSize * relFontSize * (forLayout ? 1.0f : mScale);

        // The size is multiplied by ten and printed with %f. Weight and style are printed as
        // separate fields.
        String cacheKey = String.format(Locale.US, "%s_%f_%d_%d", familyList, fontSize * 10.0f, weight, style);
        // With base 20 and relative size 1.5, forLayout gives size 30 and a key size field of
        // "300.000000". Without forLayout and with scale 1.2 the size is about 36, so layout and
        // display fonts are cached separately.
        PapyrusFont foundFont = mFontCache.get(cacheKey);
        if (foundFont == null) {
            // The cache key was built from the original empty string, so the empty and explicit
            // "serif" requests are cached apart even though they resolve alike.
            if (familyList.length() == 0) {
                familyList = "serif";
            }

            Typeface typeface = null;
            // Entries are trimmed inside the loop. An empty entry, such as one from a trailing
            // comma, falls through to the asset-name branch.
            String[] families = familyList.split(",");
            String fontName = null;

            // 책에 포함된 custom font를 먼저 찾는다.
            if (mBook != null) {
                // The whole family list and style go to the book, which chooses the matching
                // custom face. Without a book this step is skipped.
                PapyrusFontFace fontFace = mBook.getCustomFontFaceWithFontFamily(familyList, weight, style);
                if (fontFace != null) {
                    fontName = mBook.getFontNameForCustomFontFace(fontFace);
                }
                if (fontName != null) {
                    String resourcePath = mBook.getResourcePathWithName(fontName, "Fonts");
                    // Embedded books read the font through the asset manager and other books from
                    // the file system. Any exception leaves typeface null, so resolution falls
                    // through to the family loop.
                    if (mBook.isEmbedded()) {
                        AssetManager assets = BaseKit.getAssetManager();
                        try {
                            typeface = Typeface.createFromAsset(assets, resourcePath);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            typeface = Typeface.createFromFile(resourcePath);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Families are tried left to right, and the first one that yields a typeface ends the
            // loop.
            if (typeface == null) {
                for (int i = 0; i < families.length; i++) {
                    String family = families[i].trim();
                    // When bold is requested, the bold serif asset is tried first. If it is
                    // missing, the medium asset is used and bold stays emulated. Only if both are
                    // missing is a system face created.
                    if (family.equals("serif")) {
                        // System serif.
                        if (needsBoldEmulation) {
                            typeface = PapyrusFontFactory.createTypefaceFromAsset("KoPubBatangBold.ttf");
                            if (typeface != null) {
                                // 볼드체 대체가 성공했으므로 볼드 강화가 필요없다.
                                needsBoldEmulation = false;
                            }
                        }
                        if (typeface == null) {
                            typeface = PapyrusFontFactory.createTypefaceFromAsset("KoPubBatangMedium.ttf");
                        }
                        if (typeface == null) {
                            // A system face created with Typeface.BOLD already carries the weight,
                            // so emulation is dropped on success.
                            typeface = Typeface.create(family, needsBoldEmulation ? Typeface.BOLD : 0);
                            if (typeface != null) {
                                // 시스템 폰트를 이용할 때는 볼드 강화가 필요없다.
                                needsBoldEmulation = false;
                            }
                        }
                    } else if (family.equals("sans-serif")) {
                        // System sans-serif.
                        if (needsBoldEmulation) {
                            typeface = PapyrusFontFactory.createTypefaceFromAsset("KoPubDotumBold.ttf");
                            if (typeface != null) {
                                // 볼드체 대체가 성공했으므로 볼드 강화가 필요없다.
                                needsBoldEmulation = false;
                            }
                        }
                        if (typeface == null) {
                            typeface = PapyrusFontFactory.createTypefaceFromAsset("KoPubDotumMedium.ttf");
                        }
                        if (typeface == null) {
                            typeface = Typeface.create(family, needsBoldEmulation ? Typeface.BOLD : 0);
                            if (typeface != null) {
                                // 시스템 폰트를 이용할 때는 볼드 강화가 필요없다.
                                needsBoldEmulation = false;
                            }
                        }
                    } else if (family.equals("RixGo L") || family.equals("RixGoL")) {
                        // RixGo L
                        if (needsBoldEmulation) {
                            // Each named family here maps to one bundled asset, picking the
                            // heavier one when bold is requested. Success clears both flags, so
                            // italic requests get no skew for these families.
                            typeface = PapyrusFontFactory.createTypefaceFromAsset("KoPubDotumMedium.ttf");
                        } else {
                            typeface = PapyrusFontFactory.createTypefaceFromAsset("KoPubDotumLight.ttf");
                        }
                        if (typeface != null) {
                            needsBoldEmulation = false;
                            needsItalicEmulation = false;
                        }
                    } else if (family.equals("RixGo M") || family.equals("RixGoM")) {
                        // RixGo M
                        if (needsBoldEmulation) {
                            typeface = PapyrusFontFactory.createTypefaceFromAsset("KoPubDotumBold.ttf");
                        } else {
                            typeface = PapyrusFontFactory.createTypefaceFromAsset("KoPubDotumMedium.ttf");
                        }
                        if (typeface != null) {
                            needsBoldEmulation = false;
                            needsItalicEmulation = false;
                        }
                    } else if (family.equals("RixGo B") || family.equals("RixGoB")) {
                        // RixGo B
                        typeface = PapyrusFontFactory.createTypefaceFromAsset("KoPubDotumBold.ttf");
                        if (typeface != null) {
                            needsBoldEmulation = false;
                            needsItalicEmulation = false;
                        }
                    } else if (family.equals("RixMj M") || family.equals("RixMjM")) {
                        // RixMJ M
                        if (needsBoldEmulation) {
                            typeface = PapyrusFontFactory.createTypefaceFromAsset("KoPubBatangBold.ttf");
                        } else {
                            typeface = PapyrusFontFactory.createTypefaceFromAsset("KoPubBatangMedium.ttf");
                        }
                        if (typeface != null) {
                            needsBoldEmulation = false;
                            needsItalicEmulation = false;
                        }
                    } else if (family.equals("RixMj B") || family.equals("RixMjB")) {
                        // RixMj B
                        typeface = PapyrusFontFactory.createTypefaceFromAsset("KoPubBatangBold.ttf");
                        if (typeface != null) {
                            needsBoldEmulation = false;
                            needsItalicEmulation = false;
                        }
                    } else if (family.equals("eOpenBooks")) {
                        // Matched by the exact family string and always served by one bundled
                        // asset regardless of the requested weight or style.
                        typeface = PapyrusFontFactory.createTypefaceFromAsset("KoPubBatangMedium.ttf");
                        if (typeface != null) {
                            needsBoldEmulation = false;
                            needsItalicEmulation = false;
                        }
                    } else if (family.equals("DroidSansMono")) {
                        typeface = PapyrusFontFactory.createTypefaceFromAsset("KoPubDotumMedium.ttf");
                        if (typeface != null) {
                            needsBoldEmulation = false;
                            needsItalicEmulation = false;
                        }
                    } else if (family.equals("BMJUA")) {
                        typeface = PapyrusFontFactory.createTypefaceFromAsset("BMJUA_ttf.ttf");
                        if (typeface != null) {
                            needsBoldEmulation = false;
                            needsItalicEmulation = false;
                        }
                    } else {
                        // Unrecognised names are tried as bundled assets, first with a .ttf
                        // extension and then with .otf, under the fonts folder.
                        fontName = family + ".ttf";
                        typeface = PapyrusFontFactory.createTypefaceFromAsset(fontName);
                        if (typeface == null) {
                            fontName = family + ".otf";
                            typeface = PapyrusFontFactory.createTypefaceFromAsset(fontName);
                        }
                        if (typeface != null) {
                            needsBoldEmulation = false;
                            needsItalicEmulation = false;
                        }
                    }

                    // A null result moves on to the next family in the list.
                    if (typeface != null) {
                        break;
                    }
                }
            }

            // Reached when the book has no custom face and no listed family resolves, including
            // when the list holds only unknown names.
            if (typeface == null) {
                // "serif"을 기준 폰트로 사용한다.
                typeface = Typeface.SERIF;
            }

            // Anti-aliasing plus subpixel positioning, set once here so every cached font shares
            // these flags.
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(fontSize);
            // A negative skew slants glyphs to the right, standing in for an italic face that none
            // of the branches supplied.
            if (needsItalicEmulation) {
                textPaint.setTextSkewX(-0.25f);
            }

            // Cached under the key built before the empty-list substitution, so a later identical
            // request returns this same instance.
            foundFont = new PapyrusFont(relFontSize, textPaint, needsBoldEmulation);
            mFontCache.put(cacheKey, foundFont);
        }

        return foundFont;
    }

    /**
     * Load failures are not cached, so a missing asset is retried, and logged again, on every
     * call.
     */
    public static Typeface createTypefaceFromAsset(String assetPath) {
        Typeface typeface = mTypefaceCache.get(assetPath);
        if (typeface == null) {
            Log.d("papyrus", String.format("typeface cache missing: %s", assetPath));

            AssetManager assets = BaseKit.getAssetManager();
            try {
                // The folder prefix is added here. The cache key stays the name as passed in.
                typeface = Typeface.createFromAsset(assets, "fonts/" + BKString.getStringByIgnoringSpace(assetPath));
                // Only a successful load reaches this put.
                mTypefaceCache.put(assetPath, typeface);
            } catch (Exception e) {
                typeface = null;
            }
        }

        return typeface;
    }

    /**
     * The key combines the family name and style, so "serif" with style 1 is cached as "serif_1",
     * apart from asset entries.
     */
    public static Typeface createTypeface(String familyName, int faceStyle) {
        String cacheKey = String.format(Locale.US, "%s_%d", familyName, faceStyle);
        Typeface typeface = mTypefaceCache.get(cacheKey);
        if (typeface == null) {
            Log.d("papyrus", String.format("typeface cache missing: %s", cacheKey));
            // Typeface.create is used as returned, so the result is cached under the family/style
            // key.
            typeface = Typeface.create(familyName, faceStyle);
            mTypefaceCache.put(cacheKey, typeface);
        }

        return typeface;
    }
}
