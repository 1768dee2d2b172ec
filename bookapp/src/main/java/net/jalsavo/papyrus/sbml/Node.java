package net.jalsavo.papyrus.sbml;

/**
 * Java wrapper around a native document node. The node belongs to its document, so the wrapper
 * frees nothing. Two wrappers of the same handle are equal.
 */
public class Node {

    /**
     * Read directly by Section, Compiler and the other wrappers of this package.
     */
    final protected long mNativeNode;

    protected Node(long pNativeNode) {
        mNativeNode = pNativeNode;
    }

    @Override
    public boolean equals(java.lang.Object object) {
        boolean equal = true;
        if (object != this) {
            // Equality is by handle, as for Style.
            equal = (object instanceof Node) && ((Node)object).mNativeNode == mNativeNode;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return (int)(mNativeNode ^ (mNativeNode >>> 32));
    }

    /**
     * Returns the document that holds this node.
     */
    public Document getDocument() {
        long pNativeDocument = nativeGetDocument(mNativeNode);
        return (pNativeDocument != 0 ? new Document(pNativeDocument) : null);
    }

    /**
     * Text offset of the node's first character in its document.
     */
    public long getOffset() {
        return nativeGetOffset(mNativeNode);
    }

    /**
     * Returns null for the root of a document.
     */
    public Section getParent() {
        long pNativeParent = nativeGetParent(mNativeNode);
        return (pNativeParent != 0 ? new Section(pNativeParent) : null);
    }

    /**
     * Number of text positions the node covers, its closing break included.
     */
    public long getVolume() {
        return nativeGetVolume(mNativeNode);
    }

    private native long nativeGetDocument(long pNativeNode);
    private native long nativeGetOffset(long pNativeNode);
    private native long nativeGetParent(long pNativeNode);
    private native long nativeGetVolume(long pNativeNode);
}
