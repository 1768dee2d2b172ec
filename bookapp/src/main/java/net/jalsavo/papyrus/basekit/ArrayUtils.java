/*
 * Static helpers over plain Java arrays that return sorted or reversed copies, fill a typed array
 * from a list, search by identity, and swap a null array for a fallback; none of them changes the
 * array passed in.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ArrayUtils {
    public static <T> T[] getReverseArray(T[] array) {
            T[] arr = Arrays.copyOf(array, array.length);
            // Arrays.asList is a write-through view, so reversing it reverses the copy in place
            // while the caller's array stays as it was.
            Collections.reverse(Arrays.asList(arr));
            return arr;
    }

    public static <T> T[] getSortedArray(T[] array, Comparator<T> comparator) {
            T[] arr = Arrays.copyOf(array, array.length);
            Arrays.sort(arr, comparator);
            return arr;
    }

    public static <T> T[]  toArray(ArrayList<T> arrayList, T[] emptyArray) {
        // The empty array only supplies the runtime element type; copyOf sizes it to the list and
        // pads it with nulls, which the loop then overwrites.
        T[] itemArray = Arrays.copyOf(emptyArray, arrayList.size());
        for(int i=0; i<arrayList.size(); i++) {
            itemArray[i] = arrayList.get(i);
        }
        return itemArray;
    }

    public static <T> int getIndexOfObject(T[] array, T obj) {
        for(int i=0;i<array.length;i++) {
            T item = array[i];
            // Matches by identity (==), not equals, so an equal but distinct object gives
            // BaseKit.NotFound.
            if(item == obj) {
                return i;
            }
        }
        // Not found
        return BaseKit.NotFound;
    }

    public static <T> T[] safeArray(T[] array, T[] defaultArray) {
        if(array == null) {
            return defaultArray;
        }
        return array;
    }
}
