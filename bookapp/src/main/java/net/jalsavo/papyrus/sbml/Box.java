package net.jalsavo.papyrus.sbml;

/**
 * Java wrapper around a native layout box of a page. The box belongs to its page, so it must not
 * be used once the page is gone.
 */
public class Box {

    final protected long mNativeBox;

    protected Box(long pNativeBox) {
        mNativeBox = pNativeBox;
    }

    /**
     * A new Rect on every call, in page coordinates: x, y, width, height.
     */
    public Rect getRect() {
        float[] ppvar = nativeGetRect(mNativeBox);
        return new Rect(ppvar[0], ppvar[1], ppvar[2], ppvar[3]);
    }

    /**
     * The section the box belongs to: a SectionBox gives its own section, other boxes the nearest
     * section around their node.
     */
    public Section getSection() {
        long pNativeSection = nativeGetSection(mNativeBox);
        return (pNativeSection != 0 ? new Section(pNativeSection) : null);
    }

    private native float[] nativeGetRect(long pNativeBox);
    private native long nativeGetSection(long pNativeBox);
}
