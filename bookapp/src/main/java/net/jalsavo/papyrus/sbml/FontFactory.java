package net.jalsavo.papyrus.sbml;

/**
 * Makes the fonts that the compiler measures text with and that text drawables carry. Native code
 * calls createFont(String, float, int, int, boolean) during layout and drawing.
 */
public abstract class FontFactory {

    /**
     * relFontSize is relative to the factory's base size. forLayout set means the factory's scale
     * is not applied (a size that does not follow the user's text scale).
     */
    abstract public Font createFont(String familyList, float relFontSize, int weight, int style, boolean forLayout);

    public Font createFont(FontSpec spec) {
        return createFont(spec.family != null ? spec.family : "", spec.size, spec.weight, spec.style, spec.noScale);
    }
}
