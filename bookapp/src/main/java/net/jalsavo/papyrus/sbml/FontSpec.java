package net.jalsavo.papyrus.sbml;

/**
 * The arguments of FontFactory.createFont, kept together. size is relative to the factory's base
 * size (1 is the base size).
 */
public class FontSpec {
    public String family;
    public float size;
    public int weight;
    public int style;
    public boolean noScale;

    public FontSpec(String family, float size, int weight, int style, boolean noScale) {
        this.family = family;
        this.size = size;
        this.weight = weight;
        this.style = style;
        this.noScale = noScale;
    }
}
