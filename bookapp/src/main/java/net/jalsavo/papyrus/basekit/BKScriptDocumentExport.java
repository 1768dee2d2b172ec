package net.jalsavo.papyrus.basekit;

/**
 * The document store that scripts reach through BKScriptDocument.Bridge.
 */
public interface BKScriptDocumentExport {
    /**
     * Stores a non-null object under the key (and gives null), or reads the key for null.
     */
    public Object scriptValueForKey(BKScriptContext context, String key, Object object);
}
