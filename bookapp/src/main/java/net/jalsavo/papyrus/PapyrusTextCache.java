/*
 * Keeps a map from string keys to text that the whole process can share through getSharedCache,
 * which creates that instance lazily under the class lock. Each read, write and clear locks the
 * map, so threads can use one cache; an absent key reads as null.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

public class PapyrusTextCache {

    private static PapyrusTextCache sSharedCache;

    private HashMap<String, String> mTextDict;

    public static synchronized PapyrusTextCache getSharedCache() {
        if (sSharedCache == null) {
            sSharedCache = new PapyrusTextCache();
        }
        return sSharedCache;
    }

    public PapyrusTextCache() {
        mTextDict = new HashMap<String, String>();
    }

    public String getTextForKey(String key) {
        synchronized (mTextDict) {
            return mTextDict.get(key);
        }
    }

    public void setTextForKey(String key, String text) {
        synchronized (mTextDict) {
            mTextDict.put(key, text);
        }
    }

    public void clear() {
        synchronized (mTextDict) {
            mTextDict.clear();
        }
    }

}
