/*
 * Holds a native image registry built from a list of file names; names can be added later, lookups
 * go through native selection, and finalize frees the native object.
 */
package net.jalsavo.papyrus.sbml;

public class ImageRegistry {

    final private long mNativeImageRegistry;

    public ImageRegistry(String[] fileNames) {
        mNativeImageRegistry = nativeCreateImageRegistry(fileNames);
        // Checked only when Java assertions are enabled.
        assert(mNativeImageRegistry != 0);
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDisposeImageRegistry(mNativeImageRegistry);
    }

    public void addFileName(String fileName) {
        nativeAddFileName(mNativeImageRegistry, fileName);
    }
    
    /**
     * pResult is an output array that native code may fill alongside the returned ImageSpec.
     */
    public ImageSpec selectImage(String path, char[] pResult) {
        return nativeSelectImage(mNativeImageRegistry, path, pResult);
    }

    private native long nativeCreateImageRegistry(String[] fileNames);
    private native void nativeDisposeImageRegistry(long pNativeImageRegistry);
    private native ImageSpec nativeSelectImage(long pNativeImageRegistry, String path, char[] pResult);
    private native void nativeAddFileName(long pNativeImageRegistry, String fileName);
}
