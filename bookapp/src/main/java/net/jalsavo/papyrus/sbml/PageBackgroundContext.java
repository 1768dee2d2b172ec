package net.jalsavo.papyrus.sbml;

/**
 * Background of a page as its top section declares it. A color of 0 means none; imageName is null
 * when there is no background image, and imageMethod is "stretch" or "pattern".
 */
public class PageBackgroundContext {
    public int color;
    public String imageName;
    public String imageMethod;

    public PageBackgroundContext(int color, String imageName, String imageMethod) {
        this.color = color;
        this.imageName = imageName;
        this.imageMethod = (imageMethod != null ? imageMethod : "stretch");
    }
}
