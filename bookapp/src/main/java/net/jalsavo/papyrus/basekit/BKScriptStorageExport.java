package net.jalsavo.papyrus.basekit;

/**
 * The persistent storage that scripts reach through BKScriptStorage.Bridge.
 */
public interface BKScriptStorageExport {
    public void synchronize(BKScriptContext context);

    public void clear(BKScriptContext context);

    /**
     * Stores a non-null value under the key (and gives null), or reads the key for null.
     */
    public Object scriptValueForKey(BKScriptContext context, String key, Object value);
}
