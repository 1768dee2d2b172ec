/*
 * Stores string properties in a HashMap, with getters that fall back to an empty string, zero or a
 * given default for missing keys.
 */
package net.jalsavo.papyrus.sbml;

import java.util.HashMap;
import java.util.Iterator;

public class PropMap {

    private final HashMap<String, String> mMap = new HashMap<String, String>();

    public PropMap() {}

    /**
     * Entries are copied into this object's own map, so later changes to the argument do not show
     * here.
     */
    public PropMap(HashMap<String, String> map) {
        mMap.putAll(map);
    }

    public String get(String key) {
        String value = mMap.get(key);
        // A missing key gives "" rather than null.
        return ( value == null ? "" : value );
    }

    public String get(String key, String defaultValue) {
        String value = mMap.get(key);
        return ( value != null ? value : defaultValue );
    }

    public float getFloat(String key) {
        String value = mMap.get(key);
        // A missing key gives 0.0f; a value that is not a number makes Float.parseFloat throw
        // NumberFormatException.
        return ( value == null ? 0.0f : Float.parseFloat(value) );
    }

    public float getFloat(String key, float defaultValue) {
        String value = mMap.get(key);
        return ( value != null ? Float.parseFloat(value) : defaultValue );
    }

    /**
     * Iterates over the live key set, so remove on the iterator deletes the entry from the map.
     */
    public Iterator<String> keyIterator() {
        return mMap.keySet().iterator();
    }

    public void put(String key, String value) {
        mMap.put(key, value);
    }

    public void putAll(HashMap<String, String> map) {
        mMap.putAll(map);
    }

}
