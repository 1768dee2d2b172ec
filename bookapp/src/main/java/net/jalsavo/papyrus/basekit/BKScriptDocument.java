/*
 * A locked string-keyed store that scripts read and write through a Bridge object exposing one
 * value function. The bridge converts the script argument to a native object and passes both to
 * scriptValueForKey, which writes when an object is given and reads otherwise.
 */
package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class BKScriptDocument implements BKScriptDocumentExport
{
    /**
     * Every accessor locks this map itself.
     */
    protected HashMap<String, Object> mDataDict = new HashMap<String, Object>();

    public void clear()
    {
        synchronized (mDataDict) {
            mDataDict.clear();
        }
    }

    public void setValueForKey(String key, Object value)
    {
        synchronized (mDataDict) {
            mDataDict.put(key, value);
        }
    }

    public Object getValueForKey(String key)
    {
        synchronized (mDataDict) {
            return mDataDict.get(key);
        }
    }

    public interface Export {
        @SuppressWarnings("unused")
        Object value(String key, JSValue object);
    }

    public static class Bridge extends JSObject implements Export
    {
        private BKScriptDocument mDocument;

        public Bridge(BKScriptContext context, BKScriptDocument document)
        {
            super(context, Export.class);
            mDocument = document;
        }

        @Override
        public Object value(String key, JSValue object)
        {
            return mDocument.scriptValueForKey((BKScriptContext)getContext(), key, toNative(object));
        }

        private Object toNative(JSValue value)
        {
            // A missing argument stays null, which scriptValueForKey treats as a lookup.
            return value != null ? JSValueUtils.toNative(value) : null;
        }
    }

    // BKScriptDocumentExport

    @Override
    public Object scriptValueForKey(BKScriptContext context, String key, Object object) {
        Object value = null;

        // A non-null object is stored and null returned; for example scriptValueForKey(context,
        // "page", 3) stores 3, and a later call with a null object returns it. A key cannot be set
        // to null this way.
        if (object != null) {
            setValueForKey(key, object);
        }
        else {
            value = getValueForKey(key);
        }

        return value;
    }
}
