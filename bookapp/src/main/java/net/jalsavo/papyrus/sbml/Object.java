package net.jalsavo.papyrus.sbml;

/**
 * Box of an embedded object (image, video, web view, ...), as Page.getObjects lists them. Note
 * that inside this package the name Object means this class, not java.lang.Object.
 */
public class Object extends Box {

    protected Object(long pNativeBox) {
        super(pNativeBox);
    }

    /**
     * The object's element. Native code writes a one-character kind into the buffer: 's' gives a
     * Section, 't' a TextNode, anything else an ElementNode.
     */
    public Node getNode() {
        char[] ppch = new char[1];
        long pNativeNode = nativeGetNode(mNativeBox, ppch);
        if ( pNativeNode == 0 ) return null;
        return ( ppch[0] == 's' ? new Section(pNativeNode) :
                 ppch[0] == 't' ? new TextNode(pNativeNode) : new ElementNode(pNativeNode) );
    }

    /**
     * The object's properties, resolved through its element and the styles it names. A new map
     * on every call.
     */
    public PropMap getProps() {
        String[] pairs = nativeGetProps(mNativeBox);
        PropMap props = new PropMap();
        // Native code returns keys and values alternately.
        for ( int i = 0; i + 1 < pairs.length; i += 2 ) {
            props.put(pairs[i], pairs[i + 1]);
        }
        return props;
    }

    /**
     * The object type, for example "image", "web" or "sbml:image".
     */
    public String getType() {
        return nativeGetType(mNativeBox);
    }

    private native long nativeGetNode(long pNativeBox, char[] pResult);
    private native String[] nativeGetProps(long pNativeBox);
    private native String nativeGetType(long pNativeBox);
}
