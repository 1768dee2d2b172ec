/*
 * Keeps a key-value dictionary for scripts. It is loaded from storage.xml in the given directory
 * at construction and written back through the shared asynchronous writer, but only when
 * synchronize finds the altered flag set. Reads and writes lock on the dictionary. The nested
 * Bridge exposes synchronize, clear and value to JavaScript and forwards them to the
 * context-taking methods.
 */
package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class BKScriptStorage implements BKScriptStorageExport {
    /**
     * Set by every mutation and cleared by load and save; synchronize uses it to skip writes when
     * nothing changed.
     */
    protected boolean mDataAltered;
    /**
     * Also serves as the lock. It is assigned by loadData, which the constructor runs before the
     * object is used.
     */
    protected HashMap<String, Object> mDataDict;

    private String mBasePath;

    public BKScriptStorage(String basePath) {
        mBasePath = basePath;

        /* create directory if needed */
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        loadData();
    }

    public void synchronize() {
        synchronized (mDataDict) {
            if (mDataAltered) {
                saveData();
            }
        }
    }

    public void clear() {
        synchronized (mDataDict) {
            mDataDict.clear();
            // Marks the storage altered so that the next synchronize writes out the empty
            // dictionary.
            mDataAltered = true;
        }
    }

    public void setValueForKey(String key, Object value) {
        synchronized (mDataDict) {
            mDataDict.put(key, value);
            mDataAltered = true;
        }
    }

    public Object getValueForKey(String key) {
        synchronized (mDataDict) {
            return mDataDict.get(key);
        }
    }

    protected void loadData() {
        HashMap<String, Object> dict;

        dict = BKHashMap.getDictionaryWithContentsOfFile(getPathForDataFile());
        // A missing or unreadable file starts the storage with an empty dictionary.
        mDataDict = (dict != null ? dict : new HashMap<String, Object>());
        mDataAltered = false;
    }

    protected void saveData() {
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForDataFile(), mDataDict);
        mDataAltered = false;
    }

    protected String getPathForDataFile() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "storage.xml");
    }

    @Override
    public void synchronize(BKScriptContext context) {
        synchronize();
    }

    @Override
    public void clear(BKScriptContext context) {
        clear();
    }

    @Override
    public Object scriptValueForKey(BKScriptContext context, String key, Object value) {
        // A non-null value makes this a setter: value("k", 5) stores 5 and returns null.
        // value("k") reads the key instead, so a script cannot store null or undefined through
        // this call.
        if (value != null) {
            setValueForKey(key, value);
            /* a setter call returns nothing */
            value = null;
        } else {
            value = getValueForKey(key);
        }

        return value;
    }

    /* exported methods to JavaScript environment */
    public interface Export {
        void synchronize();

        void clear();

        Object value(String key, JSValue value);
    }

    public static class Bridge extends JSObject implements Export {
        private BKScriptStorage mStorage;

        public Bridge(BKScriptContext context, BKScriptStorage storage) {
            super(context, Export.class);
            mStorage = storage;
        }

        @Override
        public void synchronize() {
            mStorage.synchronize((BKScriptContext) context);
        }

        @Override
        public void clear() {
            mStorage.clear((BKScriptContext) context);
        }

        @Override
        public Object value(String key, JSValue value) {
            return mStorage.scriptValueForKey((BKScriptContext) context, key, toNative(value));
        }

        /* utility method */
        private Object toNative(JSValue value) {
            // Converts the script value to a native Java object before it is stored.
            return (value != null ? JSValueUtils.toNative(value) : null);
        }
    }
}
