/*
 * Wraps a native section node by its handle and reads its children, its section-only children, its
 * text and its ancestry through native calls. A zero child handle becomes null; any other handle
 * is wrapped in a new Java object on each call.
 */
package net.jalsavo.papyrus.sbml;

public class Section extends ElementNode  {

    protected Section(long nativeNode) {

        super(nativeNode);
    }

    /**
     * The native call writes the child's type code into mNodeType, a one-slot buffer allocated
     * once per instance and reused: 's' yields a Section, 't' a TextNode, anything else a plain
     * Node.
     */
    public Node getChildNodeAt(int index) {

        if (mNodeType == null) {

            mNodeType = new char[1];
        }

        long childNode = nativeGetChildNodeAt(mNativeNode, index, mNodeType);

        return (childNode != 0) ? ((mNodeType[0] == 's') ? new Section(childNode) : ((mNodeType[0] == 't') ? new TextNode(childNode) : new Node(childNode))) : null;
    }
    public int getChildNodeCount() {

        return nativeGetChildNodeCount(mNativeNode);
    }

    public Section getChildSectionAt(int index) {

        long childSection = nativeGetChildSectionAt(mNativeNode, index);

        return (childSection != 0) ? new Section(childSection) : null;
    }

    public int getChildSectionCount() {

        return nativeGetChildSectionCount(mNativeNode);
    }

    public String getText() {

        return nativeGetText(mNativeNode);
    }

    /**
     * A null argument throws NullPointerException when its handle is read.
     */
    public boolean isAncestorOf(Node descendentNode) {

        return nativeIsAncestorOf(mNativeNode, descendentNode.mNativeNode);
    }

    private char[] mNodeType = null;

    private native long nativeGetChildNodeAt(long nativeSection, int index, char[] nodeType);
    private native int nativeGetChildNodeCount(long nativeSection);
    private native long nativeGetChildSectionAt(long nativeSection, int index);
    private native int nativeGetChildSectionCount(long nativeSection);
    private native String nativeGetText(long nativeSection);
    private native boolean nativeIsAncestorOf(long nativeNode, long nativeDescendentNode);
}
