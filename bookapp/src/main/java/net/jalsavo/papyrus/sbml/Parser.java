/*
 * Parses a set of SBML files into a native Document. The delegate supplies each file's text by ID,
 * and a native result of 0 gives null.
 */
package net.jalsavo.papyrus.sbml;

public class Parser {

    public interface Delegate {
        /**
         * Called with a file ID to get that file's text.
         */
        String getTextWithContentsOfFileNamed(Parser parser, String fileID);
    }

    private final Delegate mDelegate;
    private final float mSbmlVersion;

    public Parser(Delegate delegate, float sbmlVersion) {
        mDelegate = delegate;
        mSbmlVersion = sbmlVersion;
    }

    /**
     * Global properties and variables go to native code together with the file names, and 0 from
     * native code yields null.
     */
    public Document parseFiles(String[] fileNames, PropMap globalProps, PropMap globalVars) {
        long pNativeDocument = nativeParseFiles(mSbmlVersion, mDelegate, globalProps, globalVars, fileNames);
        return (pNativeDocument != 0 ? new Document(pNativeDocument) : null);
    }

    private native long nativeParseFiles(float sbmlVersion, Delegate delegate, PropMap globalProps, PropMap globalVars, String[] fileNames);

}
