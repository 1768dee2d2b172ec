/*
 * Wraps one node of a tree made of strings, BonArray lists and BonMap maps. It converts that tree
 * to and from plain Java strings, ArrayLists and HashMaps, or renders it as JSON text. fromNative
 * and toNative recurse through the nested collections. toJSON hands the value to an inner builder
 * that walks the same tree, writing maps as objects, arrays as arrays and strings as quoted,
 * escaped text.
 */
package net.jalsavo.papyrus.bon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class BonValue {
    private Object mData = null;

    public BonValue(Object data) {
        // These checks run only when the JVM has assertions enabled; the data is expected to be a
        // non-null String, BonArray or BonMap.
        assert (data != null);
        mData = data;
        assert (isMap() || isArray() || isString());
    }

    /** Public Functions */
    public static BonValue fromNative(Object object) {
        if (object instanceof String) {
            return new BonValue(object);
        }
        else if (object instanceof ArrayList) {
            ArrayList<?> arrayListValue = (ArrayList<?>) object;
            BonArray array = new BonArray();
            for (Object value : arrayListValue) {
                // Elements convert recursively. Because fromNative never returns null, an
                // unsupported element becomes an empty string instead of being dropped by add, so
                // ["a", 5] turns into ["a", ""].
                array.add(fromNative(value));
            }
            return new BonValue(array);
        }
        else if (object instanceof HashMap) {
            HashMap<?, ?> hashMap = (HashMap<?, ?>) object;
            BonMap map = new BonMap();
            for (Map.Entry<?, ?> entry : hashMap.entrySet()) {
                // Entries whose key is not a String are skipped, so the result can hold fewer
                // entries than the source.
                if (entry.getKey() instanceof String) {
                    String key = (String) entry.getKey();
                    BonValue value = fromNative(entry.getValue());
                    map.put(key, value);
                }
            }
            return new BonValue(map);
        }
        // Any other input, including null and numbers, becomes an empty string value.
        return new BonValue("");
    }

    public Object getData() {
        return mData;
    }

    public boolean isArray() {
        return mData instanceof BonArray;
    }

    public boolean isMap() {
        return mData instanceof BonMap;
    }

    public boolean isString() {
        return mData instanceof String;
    }

    public BonArray toArray() {
        return isArray() ? (BonArray) mData : null;
    }

    public String toJSON() {
        JSONBuilder builder = new JSONBuilder();
        builder.appendValue(this);
        return builder.toString();
    }

    public BonMap toMap() {
        return isMap() ? (BonMap) mData : null;
    }

    public Object toNative() {
        // Reverses fromNative for the three supported kinds, building new ArrayList and HashMap
        // containers at each level; data of any other kind gives null.
        if (isString()) {
            return mData;
        }
        else if (isArray()) {
            ArrayList<Object> objects = new ArrayList<Object>();
            ArrayList<BonValue> values = toArray().values();
            for (int i = 0; i < values.size(); i++) {
                objects.add(values.get(i).toNative());
            }
            return objects;
        }
        else if (isMap()) {
            HashMap<String, Object> objectMap = new HashMap<String, Object>();
            BonMap bonMap = toMap();
            Iterator<String> keyIterator = bonMap.keyIterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                objectMap.put(key, bonMap.get(key).toNative());
            }
            return objectMap;
        }
        return null;
    }

    @Override
    public String toString() {
        // Unlike Object.toString, this gives null for arrays and maps, so it serves as the string
        // accessor and callers must handle null.
        return isString() ? (String) mData : null;
    }

    /** JSONBuilder */
    private class JSONBuilder {
        /**
         * Accumulates the text across the recursive appendValue calls; toJSON creates a fresh
         * builder for each call.
         */
        private StringBuilder sb;

        public JSONBuilder() {
            sb = new StringBuilder();
        }

        @Override
        public String toString() {
            return sb.toString();
        }

        private void appendRaw(char c) {
            sb.append(c);
        }

        private void appendRaw(String s) {
            sb.append(s);
        }

        /**
         * Escapes the quote, the backslash and the five named control characters. Other control
         * characters are written as \\u escapes; every other character is copied as it is.
         */
        public void appendText(String s) {
            appendRaw("\"");
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"':
                        appendRaw("\\\"");
                        break;
                    case '\\':
                        appendRaw("\\\\");
                        break;
                    case '\b':
                        appendRaw("\\b");
                        break;
                    case '\f':
                        appendRaw("\\f");
                        break;
                    case '\n':
                        appendRaw("\\n");
                        break;
                    case '\r':
                        appendRaw("\\r");
                        break;
                    case '\t':
                        appendRaw("\\t");
                        break;
                    default:
                        if (c < 0x20) {
                            appendRaw(String.format("\\u%04x", (int) c));
                        }
                        else {
                            appendRaw(c);
                        }
                        break;
                }
            }
            appendRaw("\"");
        }

        public void appendValue(BonValue value) {
            if (value.isMap()) {
                appendRaw("{");
                BonMap map = value.toMap();
                // Keys come out in HashMap iteration order, which is neither sorted nor guaranteed
                // stable.
                Iterator<String> keyIterator = map.keyIterator();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();

                    appendText(key);
                    appendRaw(":");
                    appendValue(map.get(key));
                    // A comma is written only when another key follows, so there is no trailing
                    // comma; keys a and b holding "x" and ["y"] give {"a":"x","b":["y"]}, in
                    // whichever order the keys arrive.
                    if (keyIterator.hasNext()) {
                        appendRaw(",");
                    }
                }

                appendRaw("}");
            }
            else if (value.isArray()) {
                appendRaw("[");
                BonArray array = value.toArray();
                for (int i = 0; i < array.size(); i++) {
                    appendValue(array.get(i));
                    // Arrays follow the same rule, a comma after every element but the last, so an
                    // empty array renders as [].
                    if (i < array.size() - 1) {
                        appendRaw(",");
                    }
                }
                appendRaw("]");
            }
            else if (value.isString()) {
                appendText(value.toString());
            }
            else {
                // Reached only when the data is none of the three kinds.
                appendRaw("null");
            }
        }
    }
}
