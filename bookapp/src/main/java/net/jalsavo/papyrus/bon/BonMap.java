/*
 * String-keyed map of BonValue entries whose typed getters read string values as flags, dates and
 * integers. The getters return null, false or zero when a key is missing or holds a map or an
 * array.
 */
package net.jalsavo.papyrus.bon;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class BonMap {
    private final HashMap<String, BonValue> mValueMap;

    public BonMap() {
        mValueMap = new HashMap<String, BonValue>();
    }

    public BonMap(HashMap<String, BonValue> valueMap) {
        mValueMap = new HashMap<String, BonValue>();
        // Copies the entries into a new HashMap, so later puts or removals on the argument do not
        // affect this map; the BonValue objects themselves are shared.
        mValueMap.putAll(valueMap);
    }

    /** Public Functions */
    public void clear() {
        mValueMap.clear();
    }

    public BonValue get(String key) {
        return mValueMap.get(key);
    }

    public BonArray getArrayForKey(String key) {
        BonValue value = mValueMap.get(key);
        return value != null ? value.toArray() : null;
    }

    public boolean getBoolForKey(String key) {
        String value = getStringForKey(key);
        // Only the exact string "yes" is true; "Yes", "no" or a missing key all give false.
        return value != null && value.equals("yes");
    }

    public boolean getBoolForKey(String key, boolean defValue) {
        String value = getStringForKey(key);
        if (value != null) {
            // Anything other than exactly "yes" or "no", such as "true" or a map value, falls
            // through to defValue.
            if (value.equals("yes")) {
                return true;
            }
            else if (value.equals("no")) {
                return false;
            }
        }
        return defValue;
    }

    public Date getDateForKey(String key) {
        String value = getStringForKey(key);
        if (value != null) {
            long millisecond;
            if (value.length() > 0) {
                // The stored string is whole seconds since the epoch, so "1500" becomes 1,500,000
                // ms; a non-numeric string throws NumberFormatException.
                millisecond = Long.parseLong(value) * 1000;
            }
            else {
                // An empty string maps to the epoch itself rather than to null.
                millisecond = 0;
            }
            return new Date(millisecond);
        }
        else {
            return null;
        }
    }

    public int getIntForKey(String key) {
        String value = getStringForKey(key);
        // Missing keys and non-string values give 0; a non-numeric string throws
        // NumberFormatException.
        return value != null ? Integer.parseInt(value) : 0;
    }

    public BonMap getMapForKey(String key) {
        BonValue value = mValueMap.get(key);
        return value != null ? value.toMap() : null;
    }

    public String getStringForKey(String key) {
        BonValue value = mValueMap.get(key);
        return value != null ? value.toString() : null;
    }

    public boolean hasKey(String key) {
        // True for any stored value, string or not; a key put with a null value counts as absent.
        BonValue value = mValueMap.get(key);
        return value != null;
    }

    public Iterator<String> keyIterator() {
        return mValueMap.keySet().iterator();
    }

    public Set<String> keySet() {
        // A live view of the keys: removing a key from it removes the entry here.
        return mValueMap.keySet();
    }

    public void put(String key, BonValue value) {
        mValueMap.put(key, value);
    }

    public void remove(String key) {
        mValueMap.remove(key);
    }

    public int size() {
        return mValueMap.size();
    }

    public HashMap<String, BonValue> toMap() {
        // Returns the backing HashMap itself, not a copy.
        return mValueMap;
    }
}
