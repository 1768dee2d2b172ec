/*
 * Holds app settings parsed from the bundled Settings.json resource and reads typed values out of
 * them by key path. The first getSharedSettings call parses the file into a nested map and keeps
 * one shared instance. Each getter resolves the path through BKHashMap.getObjectAtPath and then
 * checks the type of what it finds. A missing value or one of the wrong type gives null, 0, false,
 * or the caller's default.
 */
package net.jalsavo.papyrus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.JsonParser;

public class PapyrusSettings {

    private static PapyrusSettings sSharedSettings = null;
    private HashMap<String, Object> mDataDict;

    /**
     * Lazy singleton: if parsing yields null, no instance is stored, null is returned, and the
     * next call parses again.
     */
    public static PapyrusSettings getSharedSettings() {
        if (sSharedSettings == null) {
            InputStream stream = BKFileManager.getResourceStreamWithName("Settings.json");
            HashMap<String, Object> temp = (HashMap<String, Object>) JsonParser.parseStream(stream);
            if (temp != null) {
                sSharedSettings = new PapyrusSettings(temp);
            }
        }

        return sSharedSettings;
    }

    public PapyrusSettings(HashMap<String, Object> dataDict) {
        mDataDict = dataDict;
    }

    public HashMap<String,Object> getDictionaryAtPath(String keyPath) {
        Object temp = BKHashMap.getObjectAtPath(mDataDict, keyPath);
        return temp instanceof HashMap ? (HashMap<String,Object>)temp : null;
    }

    public ArrayList<Object> getArrayAtPath(String keyPath) {
        Object temp = BKHashMap.getObjectAtPath(mDataDict, keyPath);
        return temp instanceof ArrayList ? (ArrayList<Object>)temp : null;
    }

    /**
     * The list elements are not checked; the cast is unchecked, so a non-String element fails only
     * when it is read as a String.
     */
    public ArrayList<String> getStringArrayAtPath(String keyPath) {
        Object temp = BKHashMap.getObjectAtPath(mDataDict, keyPath);
        return temp instanceof ArrayList ? (ArrayList<String>)temp : null;
    }

    public String getStringAtPath(String keyPath) {
        Object temp = BKHashMap.getObjectAtPath(mDataDict, keyPath);
        return temp instanceof String ? (String)temp : null;
    }

    public Object getObjectAtPath(String keyPath) {
        Object temp = BKHashMap.getObjectAtPath(mDataDict, keyPath);
        return temp != null ? temp : null;
    }

    /**
     * Numbers are truncated by intValue, so 3.7 becomes 3; numeric strings are converted by
     * BKString.
     */
    public int getIntValueAtPath(String keyPath) {
        Object temp = BKHashMap.getObjectAtPath(mDataDict, keyPath);
        if (temp instanceof Number) return ((Number) temp).intValue();
        if (temp instanceof String) return BKString.getIntegerValue((String)temp);
        return 0;
    }

    /**
     * The default applies only when the value is neither a Number nor a String; an unparsable
     * string still goes through BKString.getIntegerValue.
     */
    public int getIntValueAtPath(String keyPath, int defaultValue) {
        Object temp = BKHashMap.getObjectAtPath(mDataDict, keyPath);
        if (temp instanceof Number) return ((Number) temp).intValue();
        if (temp instanceof String) return BKString.getIntegerValue((String)temp);
        return defaultValue;
    }

    public float getFloatValueAtPath(String keyPath) {
        Object temp = BKHashMap.getObjectAtPath(mDataDict, keyPath);
        if (temp instanceof Number) return ((Number) temp).floatValue();
        if (temp instanceof String) return BKString.getFloatValue((String)temp);
        return 0;
    }

    public float getFloatValueAtPath(String keyPath, float defaultValue) {
        Object temp = BKHashMap.getObjectAtPath(mDataDict, keyPath);
        if (temp instanceof Number) return ((Number) temp).floatValue();
        if (temp instanceof String) return BKString.getFloatValue((String)temp);
        return defaultValue;
    }

    /**
     * Only the exact lowercase string "yes" counts as true, so "YES" or "true" read as false.
     */
    public boolean getBoolValueAtPath(String keyPath) {
        Object temp = BKHashMap.getObjectAtPath(mDataDict, keyPath);
        if (temp instanceof Boolean) return (Boolean)temp;
        if (temp instanceof String) return temp.equals("yes");
        return false;
    }

    /**
     * As above, the default is used only for values that are neither Boolean nor String, including
     * missing ones.
     */
    public boolean getBoolValueAtPath(String keyPath, boolean defaultValue) {
        Object temp = BKHashMap.getObjectAtPath(mDataDict, keyPath);
        if (temp instanceof Boolean) return (Boolean)temp;
        if (temp instanceof String) return temp.equals("yes");
        return defaultValue;
    }

}
