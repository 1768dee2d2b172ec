/*
 * Copies the file name and scale of an sbml ImageSpec into public fields.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.sbml.ImageSpec;

public class PapyrusImageSpec {
    public String fileName;
    public float scale;

    public PapyrusImageSpec(ImageSpec imageSpec) {
        fileName = imageSpec.fileName;
        scale = imageSpec.scale;
    }
}
