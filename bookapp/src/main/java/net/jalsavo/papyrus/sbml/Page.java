/*
 * Wraps one compiled page held in native memory and offers its boxes, drawables, layout,
 * properties and hit testing from text offsets or points. Pages come from Compiler or
 * Book.getPageAt, and the native handle is freed in finalize. The Document and Layout are read
 * from native code once and then cached. Boxes are typed by a one-character tag that native code
 * writes into an output array.
 */
package net.jalsavo.papyrus.sbml;

import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.DrawableFactory;

public class Page {

    /**
     * Values for the flags argument of getProperty and getSectionForProperty.
     */
    public static final int PROPGET_ORDER_FIRST = 0;
    public static final int PROPGET_DEPTH_FIRST = 1;

    final private long mNativePage;

    private Document mDocument = null;
    private Layout mLayout = null;

    private final FontFactory mFontFactory;
    private final DrawableFactory mDrawableFactory;

    protected Page(long pNativePage, FontFactory fontFactory) {
        this(pNativePage, fontFactory, null);
    }

    /**
     * Pages built without a factory, as Compiler does, get a new DrawableFactory of their own, so
     * mDrawableFactory is never null.
     */
    protected Page(long pNativePage, FontFactory fontFactory, DrawableFactory drawableFactory) {
        if ( drawableFactory == null ) drawableFactory = new DrawableFactory();
        mNativePage = pNativePage;
        mFontFactory = fontFactory;
        mDrawableFactory = drawableFactory;
    }

    protected void finalize() throws Throwable {
        nativeDisposePage(mNativePage);
    }

    public boolean containsLocation(long location) {
        return nativeContainsLocation(mNativePage, location);
    }

    public PageBackgroundContext getBackgroundContext() {
        return nativeGetBackgroundContext(mNativePage);
    }

    public Box getBoxAt(int index) {
        // One-element output array that native code fills with a type tag for the box.
        char[] ppch = new char[1];
        long pNativeBox = nativeGetBoxAt(mNativePage, index, ppch);
        if ( pNativeBox == 0 ) return null;
        // Tag 's' gives a SectionBox, 't' a TextBox, 'o' an ObjectBox, and any other tag a plain
        // Box.
        return ( ppch[0] == 's' ? new SectionBox(pNativeBox) :
                 ppch[0] == 't' ? new TextBox(pNativeBox) :
                 ppch[0] == 'o' ? new ObjectBox(pNativeBox) : new Box(pNativeBox) );
    }

    public int getBoxCount() {
        return nativeGetBoxCount(mNativePage);
    }

    public Document getDocument() {
        if (mDocument == null) {
            long pNativeDocument = nativeGetDocument(mNativePage);
            mDocument = new Document(pNativeDocument);
        }
        return mDocument;
    }

    public Drawable[] getDrawables(Selection[] selections) {
        return getDrawables(selections, null);
    }

    public Drawable[] getDrawables(Selection[] selections, String[] contents) {
        return nativeGetDrawables(mNativePage, selections, contents);
    }

    public float getFitHeight() {
        return nativeGetFitHeight(mNativePage);
    }

    public float getFitWidth() {
        return nativeGetFitWidth(mNativePage);
    }

    /**
     * Read once from native code as 8 floats in fixed order: width, height, top, bottom, left and
     * right margins, status bar height, bottom edge; later calls return the cached object.
     */
    public Layout getLayout() {
        if (mLayout == null) {
            float[] ppvar = nativeGetLayout(mNativePage);
            mLayout = new Layout();
            mLayout.width = ppvar[0];
            mLayout.height = ppvar[1];
            mLayout.marginTop = ppvar[2];
            mLayout.marginBottom = ppvar[3];
            mLayout.marginLeft = ppvar[4];
            mLayout.marginRight = ppvar[5];
            mLayout.statusBarHeight = ppvar[6];
            mLayout.edgeBottom = ppvar[7];
        }
        return mLayout;
    }

    public Object[] getObjects() {
        return nativeGetObjects(mNativePage);
    }

    public String getProperty(String key, int flags) {
        return nativeGetProperty(mNativePage, key, flags);
    }

    public Section getSectionForProperty(String key, int flags) {
        long pNativeSection = nativeGetSectionForProperty(mNativePage, key, flags);
        return (pNativeSection != 0 ? new Section(pNativeSection) : null);
    }

    public TextRect[] getTextRects(long beginOffset, long endOffset) {
        return nativeGetTextRects(mNativePage, beginOffset, endOffset);
    }

    /**
     * Finds the text offset near the point first; an offset of -1 means nothing was hit within the
     * threshold, and the result is null.
     */
    public TextRect[] getWordRects(float x, float y, float threshold) {
        long wordOffset = queryLocationForPoint(x, y, threshold);
        return ( wordOffset != -1 ? nativeGetWordRects(mNativePage, wordOffset) : null );
    }

    /**
     * The same -1 rule applies, so an offset from queryLocationForPoint can be passed here
     * unchecked.
     */
    public TextRect[] getWordRects(long wordOffset) {
        return ( wordOffset != -1 ? nativeGetWordRects(mNativePage, wordOffset) : null );
    }

    public boolean intersectsWithRange(long beginOffset, long endOffset) {
        return nativeIntersectsWithRange(mNativePage, beginOffset, endOffset);
    }

    public long queryLocationForPoint(float fx, float fy, float threshold) {
        return nativeQueryLocationForPoint(mNativePage, fx, fy, threshold);
    }

    public Style queryStyleForProperty(String name, float fx, float fy, float threshold) {
        // A native pointer of 0 means no style matched at that point.
        long pNativeStyle = nativeQueryStyleForProperty(mNativePage, name, fx, fy, threshold);
        return ( pNativeStyle != 0 ? new Style(pNativeStyle) : null );
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------

    public static class Layout {
        public float width = 0;
        public float height = 0;
        public float marginTop = 0;
        public float marginBottom = 0;
        public float marginLeft = 0;
        public float marginRight = 0;
        public float statusBarHeight = 0;
        public float edgeBottom = 0;
        /**
         * Page size minus side margins: width 600 with margins 40 and 40 gives 520.
         */
        public float contentWidth() { return width - marginLeft - marginRight; }
        /**
         * Page size minus top and bottom margins: height 800 with margins 50 and 30 gives 720.
         */
        public float contentHeight() { return height - marginTop - marginBottom; }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------

    private native void nativeDisposePage(long pNativePage);
    private native float[] nativeGetLayout(long pNativePage);
    private native long nativeGetDocument(long pNativePage);
    private native long nativeGetBoxAt(long pNativePage, int index, char[] pResult);
    private native int nativeGetBoxCount(long pNativePage);
    private native Object[] nativeGetObjects(long pNativePage);
    private native String nativeGetProperty(long pNativePage, String key, int flags);
    private native long nativeGetSectionForProperty(long pNativePage, String key, int flags);
    private native long nativeQueryLocationForPoint(long pNativePage, float fx, float fy, float threshold);
    private native Drawable[] nativeGetDrawables(long pNativePage, Selection[] selections, String[] contents);
    private native float nativeGetFitWidth(long pNativePage);
    private native float nativeGetFitHeight(long pNativePage);
    private native boolean nativeContainsLocation(long pNativePage, long location);
    private native TextRect[] nativeGetTextRects(long pNativePage, long beginOffset, long endOffset);
    private native TextRect[] nativeGetWordRects(long pNativePage, long wordOffset);
    private native boolean nativeIntersectsWithRange(long pNativePage, long beginOffset, long endOffset);
    private native PageBackgroundContext nativeGetBackgroundContext(long pNativePage);
    private native long nativeQueryStyleForProperty(long pNativePage, String name, float fx, float fy, float threshold);
}
