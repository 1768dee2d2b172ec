package net.jalsavo.papyrus.sbml;

/**
 * Box of one line's run of text.
 */
public class TextBox extends Box {

    protected TextBox(long pNativeBox) {
        super(pNativeBox);
    }

    public String getText() {
        return nativeGetText(mNativeBox);
    }

    private native String nativeGetText(long pNativeBox);
}
