/*
 * Abstract font metrics that subclasses supply, plus a line height derived from ascent and
 * descent.
 */
package net.jalsavo.papyrus.sbml;

public abstract class Font {

    // attributes
    public static int WEIGHT_NORMAL = 400;
    public static int WEIGHT_BOLD = 700;

    // attributes
    public static int STYLE_ITALIC = 1;

    abstract public float ascent();
    abstract public float descent();
    /**
     * With a negative descent the terms add: ascent 12 and descent -4 give 16.
     */
    public float lineHeight() { return ascent() - descent(); }
    abstract public float measureText(String str);

}
