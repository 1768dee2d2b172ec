/*
 * Exposes store, lookup and clear calls for text keyed by string; as written they keep no state
 * and lookups return null.
 */
package net.jalsavo.papyrus.basekit;

public class BKTextCache {

    public BKTextCache() {
    }

    @SuppressWarnings("UnusedParameters")
    public void setTextForKey(String text, String key) {

    }

    @SuppressWarnings("UnusedParameters")
    public String getTextForKey(String key) {
        return null;
    }

    public void clear() {
    }
}
