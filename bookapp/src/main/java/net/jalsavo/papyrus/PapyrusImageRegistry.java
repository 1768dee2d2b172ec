/*
 * Picks the image file that best fits the device and the page layout for a markup name. On
 * construction it builds a five-character target suffix from the display metrics and loads the
 * file list that the subclass enumerates into an sbml ImageRegistry. selectImage then fills in the
 * layout slots for each call, asks that registry, and wraps any hit in a PapyrusImageSpec.
 */
package net.jalsavo.papyrus;

import android.util.DisplayMetrics;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.ImageRegistry;
import net.jalsavo.papyrus.sbml.ImageSpec;

public abstract class PapyrusImageRegistry {
    protected String mBasePath;
    protected ImageRegistry mImpl;

    public PapyrusImageRegistry(String basePath) {
        mBasePath = basePath;
        // Both steps run inside this constructor, so a subclass's enumerateImageFiles is called
        // before that subclass's own fields are initialized.
        initTargetSuffix();
        refreshImageList();
    }

    /**
     * Slots 0, 1 and 4 hold device values that are set once; slots 2 and 3 are left unset here and
     * are filled on a copy for each call.
     */
    private final char[] mTargetSuffix = new char[5];

    private void initTargetSuffix() {
        DisplayMetrics dispMetrics = BaseKit.getDisplayMetrics();
        PapyrusImage.Suffix targetSuffix = new PapyrusImage.Suffix(dispMetrics);
        mTargetSuffix[0] = targetSuffix.screenSize;
        mTargetSuffix[1] = targetSuffix.aspectRatio;
        mTargetSuffix[4] = targetSuffix.displayDensity;
    }

    public String getBasePath() {
        return mBasePath;
    }

    public PapyrusImageSpec selectImage(String markupName, boolean landscape, boolean twoSided) {
        // Cloning keeps the shared template free of one call's orientation and sidedness; for
        // example, a landscape two-sided call sends 'l' and '2' in slots 2 and 3.
        char[] targetSuffix = mTargetSuffix.clone();
        targetSuffix[2] = landscape ? 'l' : 'p';
        targetSuffix[3] = twoSided ? '2' : '1';
        ImageSpec imageSpec = mImpl.selectImage(markupName, targetSuffix);
        return (imageSpec != null) ? new PapyrusImageSpec(imageSpec) : null;
    }

    public void refreshImageList() {
        ArrayList<String> list = enumerateImageFiles();
        String[] fileNames = list.toArray(new String[list.size()]);
        // Replacing the registry drops any names added through addFileName that the enumeration
        // does not return.
        mImpl = new ImageRegistry(fileNames);
    }

    public void addFileName(String fileName) {
        mImpl.addFileName(fileName);
    }

    protected abstract ArrayList<String> enumerateImageFiles();
}
