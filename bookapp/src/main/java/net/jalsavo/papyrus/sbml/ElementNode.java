/*
 * Represents an element node backed by native data, with tag and property lookups passed to native
 * code and an inherited lookup that walks up the parent chain.
 */
package net.jalsavo.papyrus.sbml;

public class ElementNode extends Node {

    protected ElementNode(long pNativeNode) {
        super(pNativeNode);
    }

    /**
     * Returns the first non-null value found on this node or its ancestors; if a grandparent alone
     * sets the property, its value is returned, and null if no node up to the root has it.
     */
    public String getDeepProperty(String name) {
        ElementNode node = this;
        String value = null;
        while ( node != null ) {
            value = node.getProperty(name);
            if ( value != null ) break;
            node = (ElementNode)node.getParent();
        }
        return value;
    }

    public String getProperty(String name) {
        return nativeGetProperty(mNativeNode, name);
    }

    public String getTag() {
        return nativeGetTag(mNativeNode);
    }

    private native String nativeGetTag(long pNativeNode);
    private native String nativeGetProperty(long pNativeNode, String name);

}
