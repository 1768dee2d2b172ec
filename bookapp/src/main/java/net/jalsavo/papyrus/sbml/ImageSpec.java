package net.jalsavo.papyrus.sbml;

/**
 * The image file that ImageRegistry picked for a name, and the scale to draw it at.
 */
public class ImageSpec {
    public String fileName;
    public float scale;

    public ImageSpec(String fileName, float scale) {
        this.fileName = fileName;
        this.scale = scale;
    }
}
