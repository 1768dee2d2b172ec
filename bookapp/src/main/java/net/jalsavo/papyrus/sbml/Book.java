/*
 * Wraps a compiled book held in native memory and exposes its pages, section lists, document text
 * and offset-to-page mapping. The Compiler builds it from a native handle, and that handle is
 * passed into every native call until finalize disposes it. Page and section objects are new Java
 * wrappers around native pointers. The layout and font factory come in with the constructor, and
 * one DrawableFactory is shared by every Page this book returns.
 */
package net.jalsavo.papyrus.sbml;

import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.DrawableFactory;

public class Book {

    /**
     * Values for Layout.pageDirection: 0 lays pages left to right, 1 right to left.
     */
    public final static int PAGE_DIRECTION_L2R = 0;
    public final static int PAGE_DIRECTION_R2L = 1;

    /**
     * Native handle that every call below uses; finalize frees it, so it must not be used after
     * this object is collected.
     */
    final private long mNativeBook;

    private Document mDocument = null;
    /**
     * Section arrays are rebuilt from native data on every getter call, so each call returns a new
     * array with new Section wrappers.
     */
    private Section[] mTocSections = null;
    private Section[] mEpisodeSections = null;
    private Section[] mReadingTrackSections = null;
    private Section[] mAudioTrackSections = null;
    private Section[] mExamSections = null;

    private final Layout mLayout;
    private final FontFactory mFontFactory;

    /**
     * Created once per book and passed to each Page from getPageAt, so all pages share one
     * factory.
     */
    private final DrawableFactory mDrawableFactory = new DrawableFactory();

    /**
     * Protected so that books are built through Compiler.compileBook, which supplies a non-zero
     * handle and the layout used for compiling.
     */
    protected Book(long pNativeBook, Layout layout, FontFactory fontFactory) {
        mNativeBook = pNativeBook;
        mLayout = layout;
        mFontFactory = fontFactory;
    }

    /**
     * Frees the native book when the garbage collector finalizes this object; the Document and
     * Pages taken from it are separate Java wrappers.
     */
    protected void finalize() throws Throwable {
        nativeDisposeBook(mNativeBook);
    }

    public int convertOffsetToPageIndex(long offset) {
        return nativeConvertOffsetToPageIndex(mNativeBook, offset);
    }

    public long convertPageIndexToOffset(int pageIndex) {
        return nativeConvertPageIndexToOffset(mNativeBook, pageIndex);
    }

    /**
     * Asks native code for the audio track section pointers and wraps each one in a Section in the
     * same order; an empty native array gives an empty result.
     */
    public Section[] getAudioTrackSections() {
        long[] pNativeSections = nativeGetAudioTrackSections(mNativeBook);
        mAudioTrackSections = new Section[pNativeSections.length];
        for ( int i = 0; i < pNativeSections.length; i++ ) {
            mAudioTrackSections[i] = new Section(pNativeSections[i]);
        }
        return mAudioTrackSections;
    }

    /**
     * The Document wrapper is made on first use and cached, so later calls, getText and getVolume
     * included, share one instance.
     */
    public Document getDocument() {
        if (mDocument == null) {
            long pNativeDocument = nativeGetDocument(mNativeBook);
            mDocument = new Document(pNativeDocument);
        }
        return mDocument;
    }

    public Section[] getEpisodeSections() {
        long[] pNativeSections = nativeGetEpisodeSections(mNativeBook);
        mEpisodeSections = new Section[pNativeSections.length];
        for ( int i = 0; i < pNativeSections.length; i++ ) {
            mEpisodeSections[i] = new Section(pNativeSections[i]);
        }
        return mEpisodeSections;
    }

    public Section[] getExamSections() {
        long[] pNativeSections = nativeGetExamSections(mNativeBook);
        mExamSections = new Section[pNativeSections.length];
        for ( int i = 0; i < pNativeSections.length; i++ ) {
            mExamSections[i] = new Section(pNativeSections[i]);
        }
        return mExamSections;
    }

    public Layout getLayout() {
        return mLayout;
    }

    /**
     * A native pointer of 0 means no page at that index, and the result is null.
     */
    public Page getPageAt(int pageIndex) {
        long pNativePage = nativeGetPageAt(mNativeBook, pageIndex);
        return (pNativePage != 0 ? new Page(pNativePage, mFontFactory, mDrawableFactory) : null);
    }

    public PageBackgroundContext getPageBackgroundContext(int pageIndex) {
        return nativeGetPageBackgroundContext(mNativeBook, pageIndex);
    }

    public int getPageCount() {
        return nativeGetPageCount(mNativeBook);
    }

    public Drawable[] getPageDrawables(int pageIndex, boolean autolayout, String blankText, int width, int height, Selection[] selections) {
        return getPageDrawables(pageIndex, autolayout, blankText, width, height, selections, null);
    }

    /**
     * Forwards every argument to native code; the shorter overload passes null for contents.
     */
    public Drawable[] getPageDrawables(int pageIndex, boolean autolayout, String blankText, int width, int height, Selection[] selections, String[] contents) {
        return nativeGetPageDrawables(mNativeBook, pageIndex, autolayout, blankText, width, height, selections, contents);
    }

    public Section[] getReadingTrackSections() {
        long[] pNativeSections = nativeGetReadingTrackSections(mNativeBook);
        mReadingTrackSections = new Section[pNativeSections.length];
        for ( int i = 0; i < pNativeSections.length; i++ ) {
            mReadingTrackSections[i] = new Section(pNativeSections[i]);
        }
        return mReadingTrackSections;
    }

    /**
     * Delegates to the cached Document, so the first call here also creates it.
     */
    public String getText(long beginOffset, long endOffset) {
        return getDocument().getText(beginOffset, endOffset);
    }

    public Section[] getTocSections() {
        long[] pNativeSections = nativeGetTocSections(mNativeBook);
        mTocSections = new Section[pNativeSections.length];
        for ( int i = 0; i < pNativeSections.length; i++ ) {
            mTocSections[i] = new Section(pNativeSections[i]);
        }
        return mTocSections;
    }

    public long getVolume() {
        return getDocument().getVolume();
    }

    public long searchText(String text, long flags) {
        return nativeSearchText(mNativeBook, text, flags);
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------

    public static class Layout {
        /**
         * Filled by the caller and passed to the compiler through BookCompileParams; the defaults
         * are single-sided, left to right, with zero size and margins.
         */
        public boolean isTwoSided = false;
        public int pageDirection = PAGE_DIRECTION_L2R;
        public float pageWidth = 0;
        public float pageHeight = 0;
        public float pageMarginTop = 0;
        public float pageMarginBottom = 0;
        public float pageMarginLeft = 0;
        public float pageMarginRight = 0;
        public float pageGutterLeft = 0;
        public float pageGutterRight = 0;
        public float statusBarHeight = 0;
        public float edgeBottom = 0;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------

    private native void nativeDisposeBook(long pNativeBook);
    private native Layout nativeGetLayout(long pNativeBook);
    private native long nativeGetDocument(long pNativeBook);
    private native long[] nativeGetTocSections(long pNativeBook);
    private native long[] nativeGetEpisodeSections(long pNativeBook);
    private native long[] nativeGetReadingTrackSections(long pNativeBook);
    private native long[] nativeGetAudioTrackSections(long pNativeBook);
    private native long[] nativeGetExamSections(long pNativeBook);
    private native int nativeGetPageCount(long pNativeBook);
    private native long nativeGetPageAt(long pNativeBook, int pageIndex);
    private native int nativeConvertOffsetToPageIndex(long pNativeBook, long offset);
    private native long nativeConvertPageIndexToOffset(long pNativeBook, int pageIndex);
    private native long nativeSearchText(long pNativeBook, String text, long flags);
    private native PageBackgroundContext nativeGetPageBackgroundContext(long pNativeBook, int pageIndex);
    private native Drawable[] nativeGetPageDrawables(long pNativeBook, int pageIndex, boolean autolayout, String blankText, int width, int height, Selection[] selections, String[] contents);

}
