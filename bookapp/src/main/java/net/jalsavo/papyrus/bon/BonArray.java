/*
 * Ordered list of BonValue elements with typed getters that return null, instead of casting, when
 * an element is of another kind.
 */
package net.jalsavo.papyrus.bon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class BonArray {
    private final ArrayList<BonValue> mValues = new ArrayList<BonValue>();

    /** Public Functions */
    public void add(BonValue value) {
        // Null is ignored here rather than stored.
        if (value != null) {
            mValues.add(value);
        }
    }

    public void addAll(BonArray array) {
        // Appends the other array's element objects themselves, so both arrays then share the same
        // BonValue instances.
        mValues.addAll(array.mValues);
    }

    public void clear() {
        mValues.clear();
    }

    public BonValue get(int index) {
        return mValues.get(index);
    }

    public BonArray getArray(int index) {
        BonValue value = mValues.get(index);
        // An element that is not an array gives null; an index out of range throws from
        // ArrayList.get.
        return value != null ? value.toArray() : null;
    }

    public BonMap getMap(int index) {
        BonValue value = mValues.get(index);
        return value != null ? value.toMap() : null;
    }

    public String getString(int index) {
        BonValue value = mValues.get(index);
        return value != null ? value.toString() : null;
    }

    /**
     * Appends to the existing elements rather than replacing them.
     */
    public void setValues(ArrayList<BonValue> values) {
        if (values != null) {
            mValues.addAll(values);
        }
    }

    public int size() {
        return mValues.size();
    }

    public void sort(Comparator<BonValue> comparator) {
        Collections.sort(mValues, comparator);
    }

    public ArrayList<String> stringValues() {
        ArrayList<String> stringValues = new ArrayList<String>();
        for (BonValue value : mValues) {
            // Non-string elements are skipped, so the result can be shorter than size().
            if (value.isString()) {
                stringValues.add(value.toString());
            }
        }
        return stringValues;
    }

    public ArrayList<BonValue> values() {
        // Returns the live backing list, so changes to it change this array.
        return mValues;
    }
}
