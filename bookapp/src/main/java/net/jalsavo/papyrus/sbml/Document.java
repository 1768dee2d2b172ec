package net.jalsavo.papyrus.sbml;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Root section of a parsed document. It also holds the named styles and the anchors of the
 * document. The native document belongs to the book, page or parser run that made it.
 */
public class Document extends Section {

    protected Document(long pNativeDocument) {
        super(pNativeDocument);
    }

    /**
     * The first section, in document order, whose "id" property equals the given id.
     */
    public Section findSectionById(String identifier) {
        return findSectionForKey("id", identifier);
    }

    /**
     * The first section, in document order, whose property key holds value. Null when none does.
     */
    public Section findSectionForKey(String key, String value) {
        if (key == null || value == null) return null;
        long pNativeSection = nativeFindSectionForKey(mNativeNode, key, value);
        return (pNativeSection != 0 ? new Section(pNativeSection) : null);
    }

    /**
     * Maps each anchor name to the text offsets of the elements that carry it, in document order.
     */
    public Map<String, long[]> getAnchorMap() {
        HashMap<String, long[]> anchorMap = new HashMap<String, long[]>();
        for (String name : nativeGetAnchorNames(mNativeNode)) {
            anchorMap.put(name, nativeGetAnchorLocations(mNativeNode, name));
        }
        return anchorMap;
    }

    /**
     * Style names in the order the document declares them.
     */
    public String[] getOrderedStyleNames() {
        return nativeGetStyleNames(mNativeNode);
    }

    /**
     * Offset of the first text that uses the style, or -1 when no text does.
     */
    public long getStyleLocation(String styleName) {
        return nativeGetStyleLocation(mNativeNode, styleName);
    }

    /**
     * A new map on every call; its Style wrappers share the native styles, so a property set
     * through one of them shows in every later map.
     */
    public Map<String, Style> getStyleMap() {
        LinkedHashMap<String, Style> styleMap = new LinkedHashMap<String, Style>();
        for (String name : nativeGetStyleNames(mNativeNode)) {
            long pNativeStyle = nativeGetStyle(mNativeNode, name);
            if (pNativeStyle != 0) styleMap.put(name, new Style(pNativeStyle));
        }
        return styleMap;
    }

    /**
     * The length characters from location on, clamped to the document. Every caller passes a
     * location and a length (a Range), whatever Book.getText names its arguments.
     */
    public String getText(long location, long length) {
        return nativeGetTextInRange(mNativeNode, location, length);
    }

    private native long nativeFindSectionForKey(long pNativeDocument, String key, String value);
    private native String[] nativeGetAnchorNames(long pNativeDocument);
    private native long[] nativeGetAnchorLocations(long pNativeDocument, String name);
    private native String[] nativeGetStyleNames(long pNativeDocument);
    private native long nativeGetStyle(long pNativeDocument, String name);
    private native long nativeGetStyleLocation(long pNativeDocument, String name);
    private native String nativeGetTextInRange(long pNativeDocument, long location, long length);
}
