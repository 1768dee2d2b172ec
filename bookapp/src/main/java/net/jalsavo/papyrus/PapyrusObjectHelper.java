/*
 * Converts the raw string properties that an Impl supplies into typed values, lengths, sides,
 * sizes and fonts. Each typed getter reads the string through valueForProperty and hands a
 * non-empty value to a PapyrusObject converter; otherwise it returns the caller's default.
 * Lengths, sides and sizes pass unit conversion to Impl.resolveLength. Image sizing combines
 * Impl.getImageSize with the content-ratio, width, height and actual-mode properties. Font
 * resolution fills the FontSpec obtained from Impl before passing it to the font factory.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusObjectHelper
{
    /**
     * Callbacks that give the helper the owning object's geometry, raw property strings, fonts,
     * unit resolution and image dimensions. getProperty is expected to return an empty string
     * rather than null for an absent property, because most getters call length() on its result
     * directly.
     */
    public interface Impl {
        Rect getBoundary();
        String getProperty(String property);
        PapyrusFontFactory getFontFactory();
        FontSpec getFontSpec();
        float resolveLength(String property, String value);
        Size getImageSize(String imageName);
    }

    /**
     * Set once by the constructor; every property, font and image lookup goes through it.
     */
    protected final Impl mImpl;

    PapyrusObjectHelper(Impl impl)
    {
        mImpl = impl;
    }

    public Rect getBoundary()
    {
        return mImpl.getBoundary();
    }

    /**
     * A fixed 7 dp converted to pixels for the current display; no property affects it.
     */
    public float getParagraphSpacing()
    {
        return DisplayUtils.DP2PX(7.0f);
    }

    public String valueForProperty(String property)
    {
        return mImpl.getProperty(property);
    }

    /**
     * An empty result counts as absent, so "" yields defaultValue.
     */
    public String valueForProperty(String property, String defaultValue)
    {
        String value = valueForProperty(property);
        return (value.length() > 0) ? value : defaultValue;
    }

    /**
     * Unlike the sibling getters, this one also accepts a null property value and treats it like
     * an empty one.
     */
    public int intValueForProperty(String property, int defaultValue)
    {
        String value = valueForProperty(property);
        return (value != null && value.length() > 0) ? PapyrusObject.intForValue(value) : defaultValue;
    }

    public float floatValueForProperty(String property, float defaultValue)
    {
        String value = valueForProperty(property);
        return (value.length() > 0) ? PapyrusObject.floatForValue(value) : defaultValue;
    }

    public double doubleValueForProperty(String property, double defaultValue)
    {
        String value = valueForProperty(property);
        return (value.length() > 0) ? PapyrusObject.doubleForValue(value) : defaultValue;
    }

    public boolean boolValueForProperty(String property, boolean defaultValue)
    {
        String value = valueForProperty(property);
        return (value.length() > 0) ? PapyrusObject.boolForValue(value) : defaultValue;
    }

    public Rect rectForProperty(String property, Rect defaultValue)
    {
        String value = valueForProperty(property);
        return (value.length() > 0) ? PapyrusObject.rectForValue(value) : defaultValue;
    }

    public Point pointForProperty(String property, Point defaultValue)
    {
        String value = valueForProperty(property);
        return (value.length() > 0) ? PapyrusObject.pointForValue(value) : defaultValue;
    }

    public Size sizeForProperty(String property, Size defaultValue)
    {
        String value = valueForProperty(property);
        return (value.length() > 0) ? PapyrusObject.sizeForValue(value) : defaultValue;
    }

    public BKView.BKContentMode contentModeForProperty(String property, BKView.BKContentMode defaultValue)
    {
        String value = valueForProperty(property);
        return (value.length() > 0) ? PapyrusObject.contentModeForValue(value) : defaultValue;
    }

    public BKView.BKTextAlignment textAlignmentForProperty(String property, BKView.BKTextAlignment defaultValue)
    {
        String value = valueForProperty(property);
        return (value.length() > 0) ? PapyrusObject.textAlignmentForValue(value) : defaultValue;
    }

    public BKView.BKLineBreakMode lineBreakModeForProperty(String property, BKView.BKLineBreakMode defaultValue)
    {
        String value = valueForProperty(property);
        return (value.length() > 0) ? PapyrusObject.lineBreakModeForValue(value) : defaultValue;
    }

    public int colorForProperty(String property, int defaultValue)
    {
        String value = valueForProperty(property);
        return (value.length() > 0) ? PapyrusObject.colorForValue(value) : defaultValue;
    }

    public BKGeometry.BKGravity gravityForProperty(String property, BKGeometry.BKGravity defaultValue)
    {
        String value = valueForProperty(property);
        return (value.length() > 0) ? PapyrusObject.gravityForValue(value) : defaultValue;
    }

    public BKGeometry.BKOrientation orientationForProperty(String property, BKGeometry.BKOrientation defaultValue)
    {
        String value = valueForProperty(property);
        return (value.length() > 0) ? PapyrusObject.orientationForValue(value) : defaultValue;
    }

    public Size getSizeForImageNamed(String imageName)
    {
        // Scales the image by "content-ratio", or else fits it to the given width or height.

        float scale = 0.0f;
        float totalWidth = 0.0f;
        float totalHeight = 0.0f;
        Size size = mImpl.getImageSize(imageName);
        // A non-zero content-ratio is used directly as the scale and overrides width, height and
        // actual-mode; for example, 0.5 turns a 200x100 image into 100x50.
        float contentRatio = floatValueForProperty("content-ratio", 0.0f);

        if (size != null) {
            if (contentRatio != 0.0f) {
                scale = contentRatio;
            } else {
                float width = resolveLengthForProperty("width");
                float height = resolveLengthForProperty("height");
                boolean actualMode = boolValueForProperty("actual-mode", false);

                // Width takes precedence over height when both are positive: a 200x100 image with
                // width 50 gets scale 0.25 and becomes 50x25. With actual-mode on, an image no
                // wider than the width keeps scale 1, so a 40x20 image in width 50 stays 40x20
                // instead of growing to 50x25.
                if ((width > 0.0f && size.width > 0.0f)) {
                    if (actualMode && !(size.width > width)) {
                        scale = 1.0f;
                    } else {
                        scale = width / size.width;
                    }
                } else if ((height > 0.0f && size.height > 0.0f)) {
                    if (actualMode && !(size.height > height)) {
                        scale = 1.0f;
                    } else {
                        scale = height / size.height;
                    }
                } else {
                    // Neither width nor height is usable, so the image keeps its natural size.
                    scale = 1.0f;
                }
            }

            if (size != null) {
                totalWidth = size.width * scale;
                totalHeight = size.height * scale;
            }
        }

        // When Impl reports no image size, the result is 0x0.
        return new Size(totalWidth, totalHeight);
    }

    /**
     * Expects two comma-separated lengths such as "10, 20". Each part is trimmed and resolved by
     * Impl with an empty property name. Any other number of parts, or an empty value, yields 0x0.
     */
    public Size resolveSizeForProperty(String property)
    {
        String value = valueForProperty(property);
        if (value.length() > 0) {
            String[] sizes = value.split(",");
            if (sizes.length == 2) {
                String sval0 = sizes[0].trim();
                String sval1 = sizes[1].trim();
                float fval0 = mImpl.resolveLength("", sval0);
                float fval1 = mImpl.resolveLength("", sval1);
                return new Size(fval0, fval1);
            }
        }
        return new Size(0.0f, 0.0f);
    }

    /**
     * Passes the property name to Impl so the length can be resolved against that property; an
     * empty or null value gives 0.
     */
    public float resolveLengthForProperty(String property)
    {
        String value = valueForProperty(property);
        if (value != null && value.length() > 0) {
            return mImpl.resolveLength(property, value);
        }
        return 0.0f;
    }

    /**
     * Resolves a space-separated shorthand into top, right, bottom and left lengths, then lets
     * per-side properties such as "<property>-left" replace single entries. For "4 8" with a
     * "-left" value of 2, vals becomes 4, 8, 4, 2 before resolution.
     */
    public Side resolveSideForProperty(String property)
    {
        float[] sides = { 0, 0, 0, 0 };
        String value = valueForProperty(property);
        if (value.length() == 0) {
            // An empty shorthand becomes four zeros, so each side resolves from "0" unless a
            // per-side property replaces it.
            value = "0 0 0 0";
        }
        String[] values = value.split(" ");
        String vals[] = new String[4];
        if (values.length < 2) {
            vals[0] = values[0];
            vals[1] = values[0];
            vals[2] = values[0];
            vals[3] = values[0];
        } else if (values.length < 4) {
            vals[0] = values[0];
            vals[1] = values[1];
            vals[2] = values[0];
            vals[3] = values[1];
        } else {
            vals[0] = values[0];
            vals[1] = values[1];
            vals[2] = values[2];
            vals[3] = values[3];
        }

        ArrayList<String> modifierArray = BKArrayList.getArrayWithObjects(new String[] { "-top", "-right", "-bottom", "-left" });
        for (int i = 0; i < 4; i++) {
            String modifier = modifierArray.get(i);
            String format = String.format("%s%s", property, modifier);
            String val = valueForProperty(format);
            if (val != null && val.length() > 0) {
                vals[i] = val;
            }
        }

        sides[0] = mImpl.resolveLength("", vals[0]);
        sides[1] = mImpl.resolveLength("", vals[1]);
        sides[2] = mImpl.resolveLength("", vals[2]);
        sides[3] = mImpl.resolveLength("", vals[3]);

        return new Side(sides[0], sides[1], sides[2], sides[3]);
    }

    /**
     * Builds a font from "<property>-family" and "<property>-size" plus the shared font-no-scale
     * property. A size ending in em scales the size the FontSpec already holds; any other size
     * replaces it.
     */
    public PapyrusFont resolveFontForProperty(String property, String defaultSize)
    {
        String family = fontFamilyForProperty(property);
        String sizex = fontSizeForProperty(property, defaultSize);
        String noScale = valueForProperty("font-no-scale");

        // Sizes of 8 or more are divided by 14, and the conversion drops any em suffix. So "21"
        // becomes "1.5" and is assigned as the spec size, while "1.2em" stays below 8 and
        // multiplies the existing size by 1.2.
        if (atof(sizex) >= 8.0f) {
            sizex = Float.toString(atof(sizex) / 14.0f);
        }

        final PapyrusFontFactory fontFactory = mImpl.getFontFactory();
        // Family and size are written into the spec returned by Impl, so the em case depends on
        // the size that spec already carries.
        final FontSpec fontSpec = mImpl.getFontSpec();
        fontSpec.family = family;

        if (sizex.endsWith("em")) {
            fontSpec.size *= atof(sizex);
        } else {
            fontSpec.size = atof(sizex);
        }
        // noScale changes only when the property is present; otherwise the spec keeps its current
        // value.
        if (noScale != null && noScale.length() > 0) {
            fontSpec.noScale = PapyrusObject.boolForValue(noScale);
        }

        return (PapyrusFont) fontFactory.createFont(fontSpec);
    }

    protected String fontFamilyForProperty(String property)
    {
        String format  = String.format("%s-family", property);
        String family = valueForProperty(format);
        return (family.length() > 0) ? family : "sans-serif";
    }

    protected String fontSizeForProperty(String property, String defaultSize)
    {
        String format  = String.format("%s-size", property);
        // defaultSize applies when the property is empty, and "1" applies when defaultSize is
        // empty too.
        String sizex = valueForProperty(format, defaultSize);
        return (sizex.length() > 0) ? sizex : "1";
    }

    /**
     * Parses an optional leading sign, digits and a decimal point, stopping at the first other
     * character and returning what was read so far; "1.25em" gives 1.25 and "abc" gives 0.
     */
    protected static float atof(String value)
    {
        float sum = 0.0f;
        float fact = 1.0f;
        boolean neg = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A sign after the first character ends parsing, so "3-4" gives 3.
            if (c == '-' || c == '+') {
                if (i != 0) {
                    break;
                }
                if (c == '-') {
                    neg = true;
                } else {
                    neg = false;
                }
                // The sign is treated as a zero digit, so the accumulation step below leaves sum
                // at 0.
                c = '0';
            } else if (c == '.') {
                fact *= 10.0f;
                continue;
            } else if (c < '0' || c > '9') {
                break;
            }
            // fact stays 1 until a point is seen; after that, each digit adds its value divided by
            // fact. For "1.25", the 2 adds 2/10 and the 5 then adds 5/100.
            if (fact == 1.0f) {
                sum = (sum * 10.0f) + (c - '0');
            } else {
                sum += ((float) (c - '0')) / fact;
                fact *= 10.0f;
            }
        }
        if (neg) {
            sum *= -1.0f;
        }
        return sum;
    }

}
