package net.jalsavo.papyrus.sbml;

/**
 * The box kind that Page.getBoxAt gives for an object; it is also a page Object.
 */
public class ObjectBox extends Object {

    protected ObjectBox(long pNativeBox) {
        super(pNativeBox);
    }

    /**
     * Returns null when the object has no such property.
     */
    public String getProperty(String name) {
        return nativeGetProperty(mNativeBox, name);
    }

    private native String nativeGetProperty(long pNativeBox, String name);
}
