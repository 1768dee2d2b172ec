/*
 * Turns SBML input into native books and pages. Each compile call passes the fixed SBML version,
 * delegate, font factory and environment variables to native code, which returns a pointer, and
 * the pointer is wrapped as a Book or Page, or null when native code returns 0. The section
 * overload compiles one already parsed node with its own page layout and passes no environment
 * variables.
 */
package net.jalsavo.papyrus.sbml;

import java.util.Vector;

public class Compiler {

    /**
     * Extends the parser delegate, so one object both supplies file text and answers the outline
     * and size questions asked during compilation.
     */
    public interface Delegate extends Parser.Delegate {
        Size getObjectOutline(Compiler compiler, String text, PropMap props, boolean autolayout, Vector<Float> outline);
        Size getObjectSize(Compiler compiler, Rect targetRect, LengthResolver resolver, Node node, String name, PropMap props);
    }

    private final float mSbmlVersion;
    private final Delegate mDelegate;
    private final FontFactory mFontFactory;
    private final PropMap mEnvVariables;

    public Compiler(Delegate delegate, float sbmlVersion, FontFactory fontFactory, PropMap envVariables) {
        mDelegate = delegate;
        mSbmlVersion = sbmlVersion;
        mFontFactory = fontFactory;
        mEnvVariables = envVariables;
    }

    public Book compileBook(BookCompileParams params) {
        long pNativeBook = nativeCompileBook(mSbmlVersion, mDelegate, mFontFactory, mEnvVariables, params);
        // The layout from params is kept by the Book, so getLayout returns the caller's object
        // rather than one read back from native code.
        return (pNativeBook != 0 ? new Book(pNativeBook, params.layout, mFontFactory) : null);
    }

    public Page compilePage(PageCompileParams params) {
        long pNativePage = nativeCompilePage(mSbmlVersion, mDelegate, mFontFactory, mEnvVariables, params);
        return (pNativePage != 0 ? new Page(pNativePage, mFontFactory) : null);
    }

    public Page compilePage(Section section, Page.Layout layout) {
        // Uses the section's native node directly, so the Section must still be alive during this
        // call.
        long pNativePage = nativeCompileSection(mSbmlVersion, mDelegate, mFontFactory, section.mNativeNode, layout);
        return (pNativePage != 0 ? new Page(pNativePage, mFontFactory) : null);
    }

    private native long nativeCompileBook(float sbmlVersion, Delegate delegate, FontFactory fontFactory, PropMap envVariables, BookCompileParams params);
    private native long nativeCompilePage(float sbmlVersion, Delegate delegate, FontFactory fontFactory, PropMap envVariables, PageCompileParams params);
    private native long nativeCompileSection(float sbmlVersion, Delegate delegate, FontFactory fontFactory, long pNativeNode, Page.Layout pageLayout);

}
