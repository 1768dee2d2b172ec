package net.jalsavo.papyrus.sbml;

public class TextNode extends Node {

    protected TextNode(long pNativeNode) {
        super(pNativeNode);
    }

    public String getText() {
        return nativeGetText(mNativeNode);
    }

    private native String nativeGetText(long pNativeNode);
}
