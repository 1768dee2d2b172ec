/*
 * Wraps a native style handle and forwards name lookup and property reads, writes and removals by
 * name to native code.
 */
package net.jalsavo.papyrus.sbml;

public class Style {

    /**
     * The assert runs only when assertions are enabled, so otherwise a zero handle is accepted.
     */
    protected Style(long nativeStyle) {

        assert(nativeStyle != 0);
        mNativeStyle = nativeStyle;
    }

    /**
     * Two Style objects are equal only when they wrap the same native handle, whatever their
     * properties; null and other types are unequal.
     */
    @Override
    public boolean equals(java.lang.Object object) {

        boolean equal = true;

        if (object != this) {

            if (object instanceof Style) {

                equal = (((Style)object)).mNativeStyle == mNativeStyle;
            }
            else {

                equal = super.equals(object);
            }
        }

        return equal;
    }

    public String getName() {

        return nativeGetName(mNativeStyle);
    }

    public String getProperty(String name) {

        return nativeGetProperty(mNativeStyle, name);
    }

    public void removeProperty(String name) {

        nativeRemoveProperty(mNativeStyle, name);
    }

    public void setProperty(String name, String value) {

        nativeSetProperty(mNativeStyle, name, value);
    }

    private final long mNativeStyle;

    private native String nativeGetName(long nativeStyle);
    private native String nativeGetProperty(long nativeStyle, String name);
    private native void nativeRemoveProperty(long nativeStyle, String name);
    private native void nativeSetProperty(long nativeStyle, String name, String value);
}
